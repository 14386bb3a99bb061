/*
 * Builds an "et" request with a request id and sub-message type "S"; TopVolumeMessage uses the
 * same message type with another sub-type.
 */
package contract;

import messages.BaseMessage;
import messages.tags.FixTags;

public class SwapHoldingsMessage extends BaseMessage {

    public SwapHoldingsMessage() {
        super("et");
    }

    public static SwapHoldingsMessage createClientRequest() {
        SwapHoldingsMessage m = new SwapHoldingsMessage();
        m.addRequestId();
        m.add(FixTags.SUBMSG_TYPE.mkTag("S"));
        return m;
    }
    
}
