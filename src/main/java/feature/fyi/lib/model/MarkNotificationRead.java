/*
 * Builds the outgoing request that sets a notification's read flag. It carries the notification id
 * and the flag, and it routes by its own message type.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONMessage;

public class MarkNotificationRead extends JSONMessage
{
    public MarkNotificationRead(String id, boolean read)
    {
        this(id, read, FYIMessageType.FYIMessageTypeEnum.MARK_READ);
    }

    /**
     * The three-argument form sends the same body under another message type; the two-argument
     * form uses MARK_READ. The version is fixed at 1.
     */
    public MarkNotificationRead(String id, boolean read, IJSONMessageTypeValue messageType)
    {
        super(messageType, 1, false);

        set(FYIFields.NOTIFICATION_ID, id);
        set(FYIFields.READ_FLAG, read);
    }

    @Override
    public IJSONMessageTypeValue routingType() {
        return type();
    }
}
