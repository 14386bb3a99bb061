/*
 * Decodes a wizard trigger notice from a FIX message, keeping its WARNING_MESSAGE id and its
 * trigger.
 */
package notify;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

public class AsyncWizardMessage
{
	public String m_messageId;
	public String m_trigger;

	public AsyncWizardMessage( String messageId, String trigger )
	{
		m_messageId = messageId;
		m_trigger = trigger;
	}

	public static AsyncWizardMessage createMessage( MessageProxy msg )
	{
		final MapIntToString idMap = msg.idMap();
		String messageId = FixTags.WARNING_MESSAGE.fromStream( idMap );
		// The trigger is carried in the TEXT tag rather than a dedicated tag.
		String trigger = FixTags.TEXT.fromStream( idMap );

		return new AsyncWizardMessage( messageId, trigger );
	}

	public String messageId()
	{
		return m_messageId;
	}

	public String trigger()
	{
		return m_trigger;
	}


}
