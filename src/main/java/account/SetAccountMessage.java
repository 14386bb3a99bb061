/*
 * Builds a request of message type "b" that carries a new request id and the given account string
 * in its ACCOUNT tag.
 */
package account;

import messages.BaseMessage;
import messages.tags.FixTags;

public class SetAccountMessage extends BaseMessage {

    public SetAccountMessage() {
        super("b"); //$NON-NLS-1$
    }

    public static BaseMessage createMessage( String account ) {
        BaseMessage result = new SetAccountMessage();
        result.addRequestId();
        result.add(FixTags.ACCOUNT.mkTag(account));
        return result;
    }

}
