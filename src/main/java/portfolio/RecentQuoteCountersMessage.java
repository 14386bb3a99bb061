/*
 * Builds the "CO" request for recent quote counters, whose replies RecentQuoteCountersCommand
 * parses.
 */
package portfolio;

import messages.BaseMessage;
import messages.tags.FixTags;

public class RecentQuoteCountersMessage extends BaseMessage {
	public RecentQuoteCountersMessage() {
		super("CO");
	}
	
	/**
	 * Adds a request id, an IS_OK flag that is false for delayed requests, and the flag for
	 * counting FX positions.
	 */
	public static RecentQuoteCountersMessage createClientRequest(final boolean isDelayed, final boolean countFxPositions) {
		final RecentQuoteCountersMessage m = new RecentQuoteCountersMessage();
		m.addRequestId();
		m.add(FixTags.IS_OK.mkTag(!isDelayed));
		m.add(FixTags.COUNT_FX_POSITIONS.mkTag(countFxPositions));
		return m;
	}
}
