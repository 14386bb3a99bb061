/*
 * Holds a market-data update for the underlying: last price, change, percent change and
 * market-data availability, all read as strings from the reply tags.
 */
package pdf;

import messages.MapIntToString;
import messages.tags.FixTags;

public class PdfMktUpdate extends PdfBaseReply {
	/**
	 * PdfManager.isMarketUpdate matches this type, and for these replies the key check skips the
	 * expiry and compares the symbol alone.
	 */
	public static String TYPE = "PR";

	public final String m_last;

	public final String m_change;

	public final String m_changePrct;

	public final String m_mktDataStatus;

	public PdfMktUpdate(final MapIntToString tagMap) {
		super(tagMap);
		m_last = FixTags.LAST_PRICE.fromStream(tagMap);
		m_change = FixTags.CHANGE_PRICE.fromStream(tagMap);
		m_changePrct = FixTags.CHANGE_PERCENT.fromStream(tagMap);
		m_mktDataStatus = FixTags.MARKET_DATA_AVAILABILITY.fromStream(tagMap);
	}

	public String change() {
		return m_change;
	}

	public String changePrct() {
		return m_changePrct;
	}

	public String last() {
		return m_last;
	}

	public String mktDataStatus() {
		return m_mktDataStatus;
	}

}
