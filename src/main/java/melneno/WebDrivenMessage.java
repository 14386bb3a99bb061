package melneno;

import messages.BaseMessage;
import messages.tags.FixTags;

/**
 * "JP" message of a web-driven screen: JSON data for the screen instance and sub-message type;
 * replies are routed back to the WebDrivenCommand registered under the same pair.
 */
public class WebDrivenMessage extends BaseMessage {
    public final boolean m_encrypt;

    /**
     * A null instance id is not sent; the server then answers to the first command of the sub
     * message type.
     */
    public static WebDrivenMessage createSendDataMessage(String instanceId, String data, String subMsgType, boolean encrypt) {
        WebDrivenMessage message = new WebDrivenMessage(encrypt);
        message.addRequestId();
        message.add(FixTags.SUBMSG_TYPE.mkTag(subMsgType));
        if (instanceId != null) {
            message.add(FixTags.JSON_SESSION_ID.mkTag(instanceId));
        }
        message.add(FixTags.JSON_PAYLOAD.mkTag(data));
        return message;
    }

    public WebDrivenMessage(boolean encrypt) {
        super("JP");
        m_encrypt = encrypt;
    }

    @Override
    public boolean isEncryptRequired() {
        return m_encrypt;
    }
}
