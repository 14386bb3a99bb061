/*
 * Builds a request message of type "g" that carries a request id, the given conidEx and the data
 * flags.
 */
package contract;

import messages.BaseMessage;
import messages.tags.FixTags;

public class ContractDetailsMessage extends BaseMessage {
	
	public ContractDetailsMessage() {
		super( "g" );
	}
	
	public static ContractDetailsMessage createClientRequest(String conidEx, String dataFlags) {
		final ContractDetailsMessage res = new ContractDetailsMessage();
		res.addRequestId();
		res.add( FixTags.CONIDEX.mkTag(conidEx) );
		res.add( FixTags.DATA_FLAGS_EXTENDED.mkTag( dataFlags ) );
		return res;
	}
	
}
