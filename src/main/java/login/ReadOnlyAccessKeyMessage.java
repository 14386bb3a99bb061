/*
 * Builds an "E" request with read-only access management and read-only encryption both set to 1,
 * plus a request id and the caller's timeout.
 */
package login;

import messages.BaseMessage;
import messages.tags.FixTags;

public class ReadOnlyAccessKeyMessage extends BaseMessage
{
	public ReadOnlyAccessKeyMessage(long timeout)
	{
		super("E");
		add(FixTags.READ_ONLY_ACCESS_MANAGEMENT.mkTag(1));
		add(FixTags.READ_ONLY_ENCRYPTION.mkTag(1));
		addRequestId();
		timeout(timeout);

	}
}
