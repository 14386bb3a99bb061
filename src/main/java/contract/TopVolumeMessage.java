/*
 * Builds an "et" request with a request id and sub-message type "V", the same message type as
 * SwapHoldingsMessage.
 */
package contract;

import messages.BaseMessage;
import messages.tags.FixTags;

public class TopVolumeMessage extends BaseMessage {

    public TopVolumeMessage() {
        super("et");
    }

    public static TopVolumeMessage createClientRequest() {
        TopVolumeMessage m = new TopVolumeMessage();
        m.addRequestId();
        m.add(FixTags.SUBMSG_TYPE.mkTag("V"));
        return m;
    }
}
