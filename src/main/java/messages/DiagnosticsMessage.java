/*
 * Builds "z" messages whose sub-message type tag selects the diagnostic: a disconnect carrying
 * text and a reconnect flag, a reconnect with text "ccp", or an account-approval request.
 */
package messages;

import messages.tags.FixTags;

public class DiagnosticsMessage extends BaseMessage
{
	public DiagnosticsMessage(String submessageType)
	{
		super("z");

		add(FixTags.SUBMSG_TYPE.mkTag(submessageType));
	}

	public static DiagnosticsMessage createDisconnect(String text, boolean tryToReconnect)
	{
		DiagnosticsMessage diagnosticsMsg = new DiagnosticsMessage("D");

		diagnosticsMsg.add(FixTags.TEXT.mkTag(text));
		diagnosticsMsg.add(FixTags.RECONNECT.mkTag(tryToReconnect));

		return diagnosticsMsg;
	}

	public static DiagnosticsMessage reconnectCCP() { return createDisconnect("ccp", true); }

	public static DiagnosticsMessage createAccountApprovalMsg() { return new DiagnosticsMessage("J"); }
}
