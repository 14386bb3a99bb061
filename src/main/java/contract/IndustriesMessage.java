/*
 * Builds a message of type "et". createClientRequest adds a request id and sets the sub-message
 * type tag to "i".
 */
package contract;

import messages.BaseMessage;
import messages.tags.FixTags;

public class IndustriesMessage extends BaseMessage {
	public IndustriesMessage() {
		super("et");
	}
	
	public static IndustriesMessage createClientRequest() {
		IndustriesMessage message = new IndustriesMessage();
		message.addRequestId();
		message.add(FixTags.SUBMSG_TYPE.mkTag("i"));

		return message;
	}
}
