/*
 * A notification list reply. Its payload's element array becomes one NotificationMessage per
 * element, alongside the subtype, badge count and more flag. notifications converts the stored
 * messages into FYINotification objects.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;
import feature.fyi.lib.json.JSONMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NotificationMessageList extends JSONMessage
{
    public static final JSONBaseField[] INNER_FIELDS_LIST = { FYIFields.JSON_SUBTYPE, FYIFields.ELEMENTS, FYIFields.BADGE_NUM, FYIFields.MORE_FLAG };
    /**
     * Filled only by addSubMessageFor and read by notifications.
     */
    public List m_list = new ArrayList();

    public NotificationMessageList(int version, JSONObject payload)
    {
        this(version, payload, FYIMessageType.FYIMessageTypeEnum.NOTIFICATION);
    }

    public NotificationMessageList(int version, JSONObject payload, FYIMessageType.FYIMessageTypeEnum messageType)
    {
        super(messageType, version);
        setFields(payload, INNER_FIELDS_LIST);
    }

    @Override
    public IJSONMessageTypeValue routingType() {
        return type();
    }

    public Integer unread()
    {
        return  get(FYIFields.BADGE_NUM);
    }

    public IFYINotificationListener.NotficationTypeUpdate updateType()
    {
        // A missing more flag defaults to false, so the list is treated as a SUBSCRIPTION update.
        // A true flag marks it as MORE.
        Boolean more = get(FYIFields.MORE_FLAG, false);

        return more ? IFYINotificationListener.NotficationTypeUpdate.MORE
                : IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION;
    }

    @Override
    public void addSubMessageFor(JSONBaseField.JSONArrayField field, JSONObject message)
    {
        // Every element becomes a NotificationMessage with this list's version; the array field
        // argument is not consulted.
        m_list.add(new NotificationMessage(version(), message));
    }

    public List notifications()
    {
        // Builds a new list on each call, so every call converts all the stored messages again.
        List notifications = new ArrayList(m_list.size());
        for(Iterator itr =m_list.iterator(); itr.hasNext();)
        {
            NotificationMessage message = (NotificationMessage)itr.next();
            notifications.add(message.createNotification());
        }
        return notifications;
    }

    /**
     * Same parsing as a notification list, but typed BADGE_NUMBER so badge replies route
     * separately.
     */
    public static class BadgeNotificationMessage extends NotificationMessageList
    {
        public BadgeNotificationMessage(int version, JSONObject payload)
        {
            super(version, payload, FYIMessageType.FYIMessageTypeEnum.BADGE_NUMBER);
        }
    }
}
