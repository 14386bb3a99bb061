package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;
import feature.fyi.lib.json.JSONMessage;

/**
 * Class to bind the HTML request message.
 */
public class HtmlMsgReq extends JSONMessage
{
    /**
     * Inner fields
     */
    public static final JSONBaseField[] INNER_FIELDS = new JSONBaseField[]
            {
                FYIFields.NOTIFICATION_ID
            };

    @Override
    public IJSONMessageTypeValue routingType()
    {
        return type();
    }
    
    /**
     * Main constructor dealing with the original notification id.
     * @param notificationId
     */
    public HtmlMsgReq(final String notificationId)
    {
        super(FYIMessageType.FYIMessageTypeEnum.HTML, 1, false);
        set(FYIFields.NOTIFICATION_ID, notificationId);
    }
}
