/*
 * Builds a "JP" features request with a fresh request id and submessage type "FEATURES".
 */
package connect;

import messages.BaseMessage;
import messages.tags.FixTags;

public class FeaturesMessage extends BaseMessage {

    /**
     * Creates a features request message
     * @return
     */
    public static FeaturesMessage createSendMessage() {
        FeaturesMessage result = new FeaturesMessage();
        result.addRequestId();
        result.add(FixTags.SUBMSG_TYPE.mkTag("FEATURES"));
        return result;
    }

    public FeaturesMessage() {
        super("JP");
    }
}
