/*
 * Builds type "n" account-data requests. createRequest returns an anonymous subclass whose
 * addExtra writes the account, the sub-message type and message version 1. A request ID is
 * assigned before the message is returned.
 */
package account;

import messages.BaseMessage;
import messages.tags.FixTags;

public abstract class AccountDataMessage extends BaseMessage
{
    public AccountDataMessage()
    {
        super("n");
    }

    public static AccountDataMessage createRequest(final String account, final String type)
    {
        AccountDataMessage request = new AccountDataMessage()
        {
            @Override
            public void addExtra(StringBuffer buffer)
            {
                FixTags.ACCOUNT.toStream(buffer, account);
                FixTags.SUBMSG_TYPE.toStream(buffer, type);
                FixTags.MESSAGE_VERSION.toStream(buffer, 1);
            }
        };
        request.addRequestId();
        return request;
    }
}
