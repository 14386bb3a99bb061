/*
 * Builds "EX" messages, each with a request id, that carry a contract id; the exit message is the
 * entry message with an unsubscribe flag set to true.
 */
package orders;

import messages.BaseMessage;
import messages.tags.FixTags;

public class OrderScreenInfoMessage extends BaseMessage {
    public OrderScreenInfoMessage() {
        super( "EX");
        addRequestId();
    }

    public static OrderScreenInfoMessage createOrderScreenEntryMessage( final String conid) {

        final OrderScreenInfoMessage m = new OrderScreenInfoMessage();
        m.add( FixTags.CONIDEX.mkTag( conid));
        return m;
    }

    /**
     * Reuses the entry builder so entry and exit carry the same contract id and differ only in the
     * flag.
     */
    public static OrderScreenInfoMessage createOrderScreenExitMessage( final String conid) {

        final OrderScreenInfoMessage m = createOrderScreenEntryMessage( conid);
        m.add( FixTags.UNSUBSCRIBE_FLAG.mkTag( true));
        return m;
    }
}
