package feature.fyi.lib.model;

import feature.fyi.lib.FYIFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Model used in the FYI Engine. It includes de list of disclaimers and the list of notifications received.
 */
public class FYIModel
{
    /**
     * Main engine
     */
    public FYIEngine m_fyiEngine;
    /**
     * List of listener
     */
    public final List m_notificationListener = new CopyOnWriteArrayList();
    /**
     * map with all the notifications received
     * Notice the map is ordered by ids
     */
    public final SortedMap m_fyiNotifications = Collections.synchronizedSortedMap(new TreeMap());
    /**
     * Map with the disclaimers
     */
    public final Map<FYIType, DisclaimerMessage> m_disclaimers = new HashMap<FYIType, DisclaimerMessage>();
    /**
     * unread count
     */
    public int m_unreadCount = 0;

    /**
     * Constructor, it requires the main engine
     *
     * @param fyiEngine main engine
     */
    public FYIModel(final FYIEngine fyiEngine)
    {
        m_fyiEngine = fyiEngine;
    }

    /**
     * Boolean return true if any listener has been added.
     *
     * @return
     */
    public boolean hasNotificationListeners()
    {
        return !m_notificationListener.isEmpty();
    }

    /**
     * Method called everytime a notification reception is processed for notify
     * the listeners.
     *
     * @param type type of update performed
     * @param fyiNotifications notification list
     */
    public void notificationsReceived(final IFYINotificationListener.NotficationTypeUpdate type, final List fyiNotifications)
    {
        FYINotification fyiNotification = null;
        for (Object fyiNotification1 : fyiNotifications)
        {
            fyiNotification = (FYINotification) fyiNotification1;
            m_fyiNotifications.put(fyiNotification.id(), fyiNotification);
        }
        // clone collection
        final List notificationsCopy = new ArrayList(fyiNotifications);
        // now process
        m_fyiEngine.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                for (final Object aM_notificationListener : m_notificationListener)
                {
                    final IFYINotificationListener listener = (IFYINotificationListener) aM_notificationListener;
                    try
                    {
                        listener.notificationsReceived(type, notificationsCopy);
                    }
                    catch (final Exception e)
                    {
                        FYIFacade.instance().logger().log(e);
                    }
                }
                // clear
                notificationsCopy.clear();
            }
        });
    }

    /**
     * Returns the id of the newest notification or null if there is none.
     * @return
     */
    public String newestId()
    {
        return m_fyiNotifications.isEmpty() ? null : (String) m_fyiNotifications.lastKey();
    }

    /**
     * Method called everytime an unread count update is processed for notify
     * the listeners.
     *
     * @param countType update unread count
     * @param type type of update performed
     * @param version subscription update version
     * @param unreadCount unread count obtained
     */
    public void notificationUnreadCountUpdate(final IFYINotificationListener.CountUpdateType countType, final IFYINotificationListener.NotficationTypeUpdate type, final int version, final int unreadCount)
    {
        if (unreadCount != Integer.MAX_VALUE)
        {
            m_unreadCount = unreadCount;
            m_fyiEngine.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    for (final Object aM_notificationListener : m_notificationListener)
                    {
                        final IFYINotificationListener listener = (IFYINotificationListener) aM_notificationListener;
                        try
                        {
                            listener.updateUnreadCount(countType, type, version, unreadCount);
                        }
                        catch (final Exception e)
                        {
                            FYIFacade.instance().logger().log(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Method called everytime a notification update is received. It updates locally and notifies the listeners
     *
     * @param fyiNotification notification to be updated
     */
    public void notificationUpdateReceived(final FYINotification fyiNotification)
    {
        final FYINotification fyiNotificationOld = (FYINotification) m_fyiNotifications.get(fyiNotification.id());
        if (fyiNotificationOld != null)
        {
            if (fyiNotificationOld.update(fyiNotification))
            {
                m_fyiEngine.schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (final Object aM_notificationListener : m_notificationListener)
                        {
                            final IFYINotificationListener listener = (IFYINotificationListener) aM_notificationListener;
                            try
                            {
                                listener.notificationUpdated(IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION, fyiNotificationOld);
                            }
                            catch (final Exception e)
                            {
                                FYIFacade.instance().logger().log(e);
                            }
                        }
                    }
                });
            }
            else
            {
                FYIFacade.instance().logger().log("Update received but there are no changes, updated skipped: " + fyiNotification.type());
            }
        }
        else
        {
            FYIFacade.instance().logger().log("Update received for a notification which has not be processed yet: " + fyiNotification.type());
        }
    }

    /**
     * Adds notification listener. A listener already added is moved to the end.
     *
     * @param notificationListener notification listener to be added
     */
    public void addNotificationListener(final IFYINotificationListener notificationListener)
    {
        m_notificationListener.remove(notificationListener);
        m_notificationListener.add(notificationListener);
    }

    /**
     * Releases the listeners of this model.
     */
    public void destroy()
    {
        m_notificationListener.clear();
    }

    /**
     * Checks whether the disclaimers for the list of types have been received or not.
     *
     * @param types list of types to be checked
     * @return true when all the types' disclaimers are available
     */
    public boolean hasDisclaimers(final List types)
    {
        boolean hasDisclaimers = !types.isEmpty();
        for (Object type1 : types)
        {
            FYIType type = (FYIType) type1;
            if (!m_disclaimers.containsKey(type))
            {
                hasDisclaimers = false;
                break;
            }
        }
        return hasDisclaimers;
    }

    /**
     * Returns a disclaimer message list containing the disclaimer wrapping the "fyi type"
     *
     * @param types list of types to be retrieved
     * @return
     */
    public DisclaimerMessageList disclaimers(final List types)
    {
        DisclaimerMessageList disc = DisclaimerMessageList.response();
        for (Object type1 : types)
        {
            FYIType type = (FYIType) type1;
            DisclaimerMessage disclaimerMessage = m_disclaimers.get(type);
            if (disclaimerMessage != null)
            {
                disc.list().add(disclaimerMessage);
            }
        }
        return disc;
    }

    /**
     * Processes the disclaimer message list received.
     *
     * @param message disclaimers
     */
    public void process(final DisclaimerMessageList message)
    {
        for (Object aList : message.list())
        {
            DisclaimerMessage disclaimerMessage = (DisclaimerMessage) aList;
            m_disclaimers.put(disclaimerMessage.fyiType(), disclaimerMessage);
        }
    }
}
