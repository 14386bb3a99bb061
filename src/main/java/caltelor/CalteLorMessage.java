/*
 * Builds the request for one conidEx, tagged as a BAG with FUT legs, message version 2, with a
 * request id.
 */
package caltelor;

import messages.BaseMessage;
import messages.tags.FixTags;

public class CalteLorMessage extends BaseMessage {

	public CalteLorMessage() {
		super( "Q");
	}

	public static CalteLorMessage createClientRequest(String conidEx) {
		CalteLorMessage req = new CalteLorMessage();
		req.addRequestId();
		req.add( FixTags.CONIDEX.mkTag(conidEx) );
		req.add( FixTags.SEC_TYPE.mkTag("BAG") );
		req.add( FixTags.COMBO_LEG_SECTYPE.mkTag("FUT") );
		req.add( FixTags.MESSAGE_VERSION.mkTag(2) );
		return req;
	}
}
