/*
 * create builds a "z" message with submessage type "M", the allow flag carried in the IS_OK tag,
 * and a fresh request id; the bare constructor sets only the message type.
 */
package connect;

import messages.BaseMessage;
import messages.tags.FixTags;

public class AutoAllowedFeaturesMessage extends BaseMessage {

    public static AutoAllowedFeaturesMessage create(boolean allow) {
        AutoAllowedFeaturesMessage result = new AutoAllowedFeaturesMessage();
        result.add(FixTags.SUBMSG_TYPE.mkTag("M"));
        result.add(FixTags.IS_OK.mkTag(allow));
        result.addRequestId();
        return result;
    }

    public AutoAllowedFeaturesMessage() {
        super("z");
    }
}
