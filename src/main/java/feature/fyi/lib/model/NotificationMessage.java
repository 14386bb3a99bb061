/*
 * Holds one notification parsed from a JSON payload by copying a fixed list of fields.
 * createNotification converts it into a FYINotification. fyiType resolves and caches the
 * notification's type, and createNotification relies on it.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;
import feature.fyi.lib.json.JSONMessage;

import java.util.Date;

import org.json.JSONObject;

public class NotificationMessage extends JSONMessage
{
    /**
     * Copied from the payload by setNotificationFields, in this order, for every notification and
     * update.
     */
    public static final JSONBaseField[] NOTIFICATION_FIELDS = {
            FYIFields.NOTIFICATION_ID,
            FYIFields.NOTIFICATION_DATE,
            FYIFields.FYI_TYPE_CODE,
            FYIFields.FYI_TYPE_NAME,
            FYIFields.FYI_TYPE_DESCRIPTION,
            FYIFields.MESSAGE_SUMMARY,
            FYIFields.MESSAGE_DETAILS,
            FYIFields.CONIDS,
            FYIFields.READ_FLAG,
            FYIFields.DEVICE_ID,
            FYIFields.BADGE_NUM,
            FYIFields.HAS_EXTENDED_HTML
    };

    public FYIType m_fyiType;

    public NotificationMessage(int version, JSONObject payload)
    {
        super(FYIMessageType.FYIMessageTypeEnum.NOTIFICATION, version);
        setNotificationFields(this, payload);
    }

    public NotificationMessage(int version, FYIMessageType.FYIMessageTypeEnum messageType, JSONObject payload) {
        super(messageType, version);
        setNotificationFields(this, payload);
    }

    @Override
    public IJSONMessageTypeValue routingType()
    {
        return type();
    }

    /**
     * Tries the type already registered for the code first. Only if that gives nothing does it
     * create one from name and description, and both must be non-empty.
     */
    public FYIType fyiType()
    {
        if(m_fyiType == null)
        {
            String code = FYIFields.FYI_TYPE_CODE.get(this);
            if(code != null)
            {
                m_fyiType = FYIType.getFYTypeInstance(code);
            }
            if(m_fyiType == null)
            {
                String name =  get(FYIFields.FYI_TYPE_NAME);
                String description =  get(FYIFields.FYI_TYPE_DESCRIPTION);
                if(name != null && !name.isEmpty() && description != null && !description.isEmpty())
                {
                    // Reached only when the lookup by code found nothing; code may be null at this
                    // point.
                    m_fyiType = FYIType.getOrCreateFYITypeInstance(code, name, description);
                }
            }
        }
        return m_fyiType;
    }

    public Integer unreadCount()
    {
        return FYIFields.BADGE_NUM.get(this);
    }

    public FYINotification createNotification()
    {
        FYIType type = fyiType();
        String typeCode = FYIFields.FYI_TYPE_CODE.get(this);
        // The delegate wraps the resolved type when there is one, and otherwise only the raw type
        // code.
        FYITypeDelegate typeDelegate = type != null ? new FYITypeDelegate(type):new FYITypeDelegate(typeCode);
        Integer date = FYIFields.NOTIFICATION_DATE.get(this);
        // the date is sent in seconds
        Date notificationDate = date != null ? new Date(date.longValue() * 1000L) : null;
        String summary = FYIFields.MESSAGE_SUMMARY.get(this);
        String details = FYIFields.MESSAGE_DETAILS.get(this);
        Boolean read = FYIFields.READ_FLAG.get(this);
        // A missing read flag counts as unread; only an explicit true marks it read.
        Boolean isRead = read == Boolean.TRUE;
        String notificationId = FYIFields.NOTIFICATION_ID.get(this);
        FYIFields.CONIDS.get(this);
        String deviceId =  FYIFields.DEVICE_ID.get(this);
        Boolean extendedHtmlFlag =FYIFields.HAS_EXTENDED_HTML.get(this);
        // A missing flag likewise means no extended HTML.
        boolean hasExtendedHtml = extendedHtmlFlag == Boolean.TRUE;
        return new FYINotification(version(), typeDelegate, notificationId, notificationDate, summary, details, isRead, deviceId, hasExtendedHtml);
    }
    /**
     * Static so that any JSONMessage can receive the notification fields. Each field's set reads
     * its own value from the payload.
     */
    public static void setNotificationFields(JSONMessage message, JSONObject payload)
    {
        for(JSONBaseField field : NOTIFICATION_FIELDS)
        {
            field.set(message, payload);
        }
    }

    /**
     * Carries the same fields as a notification but is typed UPDATE, so it routes as an update.
     */
    public static class NotificationUpdate extends NotificationMessage
    {
        public NotificationUpdate(int version, JSONObject payload)
        {
            super(version, FYIMessageType.FYIMessageTypeEnum.UPDATE, payload);
        }
    }
}
