package dividends;

import messages.BaseMessage;
import messages.tags.FixTags;

public class ContractAdjustmentMessage extends BaseMessage {

	public ContractAdjustmentMessage() {
		super("ca");
	}

	/**
	 * Builds a "ca" request carrying a fresh request id and the given contract type.
	 */
	public static BaseMessage createRequest(String contractType) {
		BaseMessage obj = new ContractAdjustmentMessage();

		obj.addRequestId();
		obj.add(FixTags.CONIDEX.mkTag(contractType));
		return obj;
	}

}
