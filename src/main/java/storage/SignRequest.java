/*
 * One entry of a bulk sign request, written as tags appended to a shared StringBuffer.
 */
package storage;

import messages.tags.FixTags;

import utils.ArrayList;

public class SignRequest {
	public final String	m_payload;
	public final boolean m_usePaperUser;

	public static void saveToStream(final ArrayList requests, final StringBuffer result) {
		int num = requests.size();
		// Each element must be a SignRequest or the cast throws; entries are written in list
		// order.
		for (int i = 0; i < num; ++i) {
			((SignRequest)requests.get(i)).saveToStream(result);
		}
	}

	public SignRequest(final String payload, final boolean usePaperUser) {
		m_payload = payload;
		m_usePaperUser = usePaperUser;
	}

	public final void saveToStream(final StringBuffer result) {
		FixTags.STORAGE_SIGN_PAYLOAD.toStream(result, m_payload);
		// A false flag writes no tag at all, leaving only the payload tag.
		if (m_usePaperUser) {
			FixTags.USE_PAPER_USER.toStream(result, m_usePaperUser);
		}
	}
}
