/*
 * Builds the outgoing request: createRequest adds account, a new request id, contract id and
 * exchange, and the caller reads that id back from REQUEST_ID.
 */
package alrafen;

import messages.BaseMessage;
import messages.tags.FixTags;

public class AlraFenMessage extends BaseMessage {
	
	private static final String MSG_TYPE = new String(new byte[] {(byte)0x79});
	
	public AlraFenMessage() {
		super(MSG_TYPE);
	}
	
	public static BaseMessage createRequest(String account, Integer conid, String exchange) {
		BaseMessage req = new AlraFenMessage();
		req.add(FixTags.ACCOUNT.mkTag(account));
		req.addRequestId();
		req.add(FixTags.CONID.mkTag(conid));
		req.add(FixTags.EXCHANGE.mkTag(exchange));
		return req;
	}
}
