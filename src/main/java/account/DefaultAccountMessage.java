package account;

import java.util.function.Function;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.Optional;

/**
 * query default account from server or set new one
 */
public class DefaultAccountMessage extends BaseMessage {
	
    public DefaultAccountMessage(){
        super("DP");
    }

    /**
     * get default from server message
     * @return request to server
     */
    public static DefaultAccountMessage createGetMessage() {
        return createInner();
    }

    /**
     * set default message, to server
     * @param opt
     * @return
     */
    public static DefaultAccountMessage createSetMessage(Optional opt) {
        DefaultAccountMessage result = createInner();
        result.add(FixTags.REQUESTED_ACCT.mkTag((String) opt.map((Function<Account, String>) Account::allocationId).orElse(null)));
        return result;
    }


    /**
     * Every message gets a new request id so the reply can be matched.
     */
    public static DefaultAccountMessage createInner() {
        DefaultAccountMessage request = new DefaultAccountMessage();
        request.addRequestId();
        return request;
    }
}
