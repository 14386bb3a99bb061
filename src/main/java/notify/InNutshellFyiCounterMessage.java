/*
 * Reads a counter and an optional start flag from a FIX message. The count falls back to -1 when
 * absent, and showIBot treats a missing flag as false.
 */
package notify;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class InNutshellFyiCounterMessage {
	public int m_count;
	public final Boolean m_startIBot;

	public boolean showIBot() {
		return m_startIBot == null ? false : m_startIBot;
	}

	public InNutshellFyiCounterMessage(MessageProxy msg) {
		m_count = S.safeUnbox(FixTags.LIST_SIZE.fromStream(msg.idMap()), -1);
		m_startIBot = FixTags.IBOT_START_ACTION.fromStream(msg.idMap());
	}

	public int count()
	{
		return m_count;
	}
}
