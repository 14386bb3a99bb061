/*
 * Sends an "S" message that carries the given JSON under the custom key SPRDIDS, with a request id
 * and no completion command attached.
 */
package notify;

import control.Control;

import messages.BaseMessage;
import messages.tags.FixTags;

public class SuppressedIdsNotifyMessage extends BaseMessage
{
	public SuppressedIdsNotifyMessage()
	{
		super("S");
	}

	public static void sendSuppressedIds(String json)
	{
		BaseMessage msg = new SuppressedIdsNotifyMessage();
		msg.addRequestId();

		msg.add(FixTags.CUSTOM_STRING_KEY.mkTag("SPRDIDS"));
		msg.add(FixTags.CUSTOM_STRING_VALUE.mkTag(json));

		Control.instance().sendMessage(msg, null);
	}
}
