/*
 * Builds the cash positions message; only a subscribe request carries a request id.
 */
package beltevia;

import messages.BaseMessage;

public class CashPositionsMessage extends BaseMessage {

	public CashPositionsMessage() {
		super( "CP");
	}

	public static CashPositionsMessage createMessage(boolean subscribe) {
		CashPositionsMessage msg = new CashPositionsMessage();
		if (subscribe)
			msg.addRequestId();
		return msg;
	}

}
