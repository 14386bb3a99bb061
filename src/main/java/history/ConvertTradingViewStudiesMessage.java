/*
 * Builds a client request of type "tv" that carries a request id, a "studies" sub-message tag and
 * one STUDY_ID tag per list entry, in list order. A null list gives a request with no study tags,
 * and each entry must be a String.
 */
package history;

import java.util.Iterator;
import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

public class ConvertTradingViewStudiesMessage extends BaseMessage {

	public ConvertTradingViewStudiesMessage() {
		super("tv");
	}

	public static ConvertTradingViewStudiesMessage createClientRequest(List studies) {
		ConvertTradingViewStudiesMessage msg = new ConvertTradingViewStudiesMessage();
		msg.addRequestId();
		msg.add(FixTags.SUBMSG_TYPE.mkTag("studies"));
		if (studies != null) {
			for (Iterator iter = studies.iterator(); iter.hasNext();) {
				String studyId = (String) iter.next();
				msg.add(FixTags.STUDY_ID.mkTag(studyId));
			}
		}
		return msg;
	}

}
