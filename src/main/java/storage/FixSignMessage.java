/*
 * Builds outgoing bulk sign requests and parses their replies. createBulkRequest makes a message
 * of type N with a request id, whose extra body is each SignRequest in list order.
 * parseBulkResponse cuts the reply at the payload and text tags and turns each segment into a
 * SignResponse, keeping segment order.
 */
package storage;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;

public abstract class FixSignMessage extends BaseMessage {
	public static ArrayList parseBulkResponse(MessageProxy proxy) {
		ArrayList out = new ArrayList();
		ArrayList segments = FixParsingHelper.splitByMarkersMap(SPLIT_MARKERS, proxy.message());
		int segNum = segments.size();
		for (int i = 0; i < segNum; ++i) {
			out.add(new SignResponse((MapIntToString)segments.get(i)));
		}
		return out;
	}

	public static FixSignMessage createBulkRequest(final ArrayList signRequests) {
		// signRequests is read when addExtra runs, not here, so later changes to the list appear
		// in the output.
		FixSignMessage o = new FixSignMessage() {
			@Override
			public void addExtra(StringBuffer result) {
				SignRequest.saveToStream(signRequests, result);
			}
		};
		o.addRequestId();
		return o;
	}

	public static final int[] SPLIT_MARKERS = new int[]{
			FixTags.STORAGE_SIGN_PAYLOAD.fixId(), FixTags.TEXT.fixId()
	};

	public FixSignMessage() {
		super("N");
	}
}
