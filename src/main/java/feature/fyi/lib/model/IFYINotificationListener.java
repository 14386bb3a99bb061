package feature.fyi.lib.model;

import java.util.List;

/**
 * Notification listener to be set up to get fyi notifications from
 * the server filter by the configuration.
 */
public interface IFYINotificationListener
{
    /**
     * Unread count type updated
     */
    public static enum CountUpdateType
    {
        /**
         * Update because a sequence of notifications is processed
         */
        NOTIFICATION,
        /**
         * Update because of a badge message
         */
        BADGE
    }
    
    
    /**
     * Method called everytime a notification reception is processed just for notify
     * the listeners.
     *
     * @param type type of update performed
     * @param fyiNotifications notification list
     */
    public void notificationsReceived(final NotficationTypeUpdate type, final List fyiNotifications);

    /**
     * Method called everytime a notification update is received. It just
     * notifies the listeners since the update itself has been already done.     
     *
     * @param type type of update performed
     * @param fyiNotification updated notification
     */
    public void notificationUpdated(final NotficationTypeUpdate type, final FYINotification fyiNotification);
    
    
    /**
     * Method called everytime an update of the unread count has been processed for the subscription.
     *
     * @param countUpdate update unread count
     * @param type type of update performed
     * @param version version subscription update version 
     * @param unreadCount new unread count obtained
     */
    public void updateUnreadCount(final CountUpdateType countUpdate, final NotficationTypeUpdate type, final int version, final int unreadCount);

    public enum NotficationTypeUpdate
    {
        /**
         * Update because of user subscriptions
         */
        SUBSCRIPTION,
        /**
         * More notification from the existing subscriptions
         */
        MORE
    }
}
