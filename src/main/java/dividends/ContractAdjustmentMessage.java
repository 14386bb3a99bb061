/*
 * Builds the request for contract adjustments: a "ca" message carrying a request id and the given
 * contract type under the CONIDEX tag.
 */
package dividends;

import messages.BaseMessage;
import messages.tags.FixTags;

public class ContractAdjustmentMessage extends BaseMessage {

	public ContractAdjustmentMessage() {
		super("ca");
	}

	public static BaseMessage createRequest(String contractType) {
		BaseMessage message = new ContractAdjustmentMessage();

		message.addRequestId();
		message.add(FixTags.CONIDEX.mkTag(contractType));
		return message;
	}

}
