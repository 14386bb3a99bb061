package melneno;

import messages.BaseMessage;
import messages.tags.FixTags;

/**
 * "et" message carrying the sub message type to subscribe responses to
 */
public class WebDrivenExploreTopMessage extends BaseMessage {
    /**
     * Builds an "et" message with a request id, telling the server which sub-message type to route
     * responses to.
     */
    public WebDrivenExploreTopMessage(String subMsgTypeToSubscribeToResponses) {
        super("et");
        addRequestId();
        add(FixTags.SUBMSG_TYPE.mkTag(subMsgTypeToSubscribeToResponses));
    }
}
