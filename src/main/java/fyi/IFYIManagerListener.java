package fyi;

import feature.fyi.lib.configuration.FYIConfiguration;
import feature.fyi.lib.model.FYINotification;

import java.util.List;

/**
 * Callback set for FYI notification events coming from the server.
 */
public interface IFYIManagerListener {

    /**
     * Called when active config is received/changed
     * @param activeConfigs
     */
    public void activeConfigUpdated(List<FYIConfiguration> activeConfigs);

    /**
     * Called when we receive a newly published notification
     * @param fyis : List of FYINotification
     */
    public void notificationReceived(List<FYINotification> fyis);

    /**
     * Called once we receive an update on an existing notification
     * @param fyi : Updated FYINotification
     * @param activeConfigs List of active configs that match this notification
     */
    public void notificationUpdated(FYINotification fyi, List<FYIConfiguration> activeConfigs);

    /**
     * Called once we receive unread count from server
     * @param unreadCount -int - current count unread notifications
     */
    public void updateUnreadCount(int unreadCount);

    /**
     * Called when we receive empty list of FYI's from server - no new notifications
     */
    public void noMoreNotifications();


}
