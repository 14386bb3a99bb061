/*
 * Builds an "AP" message; createClientRequest adds a request id, aConId under CONIDEX, and the
 * account's accountOrAllocId under REQUESTED_ACCT, or null there when no account is given.
 */
package orders;

import account.Account;

import messages.BaseMessage;
import messages.tags.FixTags;

public class PositionForAccountMessage extends BaseMessage
{
	public static PositionForAccountMessage createClientRequest(String aConId, Account aAccount)
	{
		PositionForAccountMessage m = new PositionForAccountMessage();
		m.addRequestId();
		m.add(FixTags.CONIDEX.mkTag(aConId));
		m.add(FixTags.REQUESTED_ACCT.mkTag(aAccount != null ? aAccount.accountOrAllocId() : null));

		return m;
	}

	public PositionForAccountMessage()
	{
		super("AP");
	}
}
