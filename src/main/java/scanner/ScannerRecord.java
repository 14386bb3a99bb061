/*
 * Holds one row of scanner results, identified by a conidEx and a server id. init seeds the row
 * from its group in a scan-data response, and onMarketData then applies live updates to it. For
 * each known FIX tag present in an update, onMarketData records an old/new pair in the caller's
 * change set, stores the new value, and after all tags notifies the optional listener once. Bid,
 * ask and scan data are kept in this class's own fields, and the other values go through accessors
 * inherited from AbstractRecord.
 */
package scanner;

import contract.ConidEx;

import control.AbstractRecord;
import control.MktDataChangesSet;
import control.SharedAbstractRecordData;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.MktDataField;

public class ScannerRecord extends AbstractRecord {
	public ScannerRecord(ConidEx conidEx, String serverId) {
		super(conidEx, serverId);
	}

	@Override
	public void onMarketData(BaseMessage response, MktDataChangesSet changes) {
		// A null result means the tag is absent from this update and the field keeps its value.
		// changes.add runs before the setter so that the old value it reads is still the previous
		// one; the same holds for every tag below.
		FixTags.StringTagDescription fld = FixTags.LAST_PRICE; String newVal = fld.get(response);
		if (newVal != null) {
			changes.add(fld.fixId(), MktDataField.LAST_PRICE
						, lastPrice()							// old
						, newVal);								// new
			lastPrice(newVal);
		}
		FixTags.IntTagDescription field = FixTags.TICKER; Integer ticker = field.get(response);
		if (ticker != null) {
			changes.add(field.fixId(), MktDataField.TICKER
						, tickerDirection()						// old
						, ticker);								// new
			tickerDirection(ticker);
		}
		fld = FixTags.BID_PRICE; newVal = fld.get(response);
		if (newVal != null) {
			changes.add(fld.fixId(), MktDataField.BID_PRICE
						, m_bidPrice							// old
						, newVal);								// new
			m_bidPrice = newVal;
		}
		fld = FixTags.ASK_PRICE; newVal = fld.get(response);
		if (newVal != null) {
			changes.add(fld.fixId(), MktDataField.ASK_PRICE
						, m_askPrice							// old
						, newVal);								// new
			m_askPrice = newVal;
		}
		fld = FixTags.MARKET_DATA_AVAILABILITY; newVal = fld.get(response);
		if (newVal != null) {
			changes.add(fld.fixId(), MktDataField.MARKET_DATA_AVAILABILITY
						, mktDataAvailability()					// old
						, newVal);								// new
			mktDataAvailability(newVal);
		}
		fld = FixTags.SCAN_DATA; newVal = fld.get(response);
		if (newVal != null) {
			changes.add(fld.fixId(), MktDataField.SCAN_DATA
						, m_scanData							// old
						, newVal);								// new
			m_scanData = newVal;
		}
		// No previous value is kept for these attributes, so the change is logged with null as the
		// old value and the number is handed to processWhitePriceAttribs.
		FixTags.LongTagDescription field1 = FixTags.WIDE_PRICE_ATTRIBUTES; Long whitePriceAttribs = field1.get(response);
		if (whitePriceAttribs != null) {
			changes.add(field1.fixId(), MktDataField.WIDE_PRICE_ATTRIBUTES
						, null											// old
						, whitePriceAttribs);							// new
			processWhitePriceAttribs(whitePriceAttribs);
		}
		fld = FixTags.AVAILABLE_COMBO_TYPES; newVal = fld.get(response);
		if (newVal != null) {
			changes.add(fld.fixId(), MktDataField.COMBO_CAPABILITIES
						, availComboTypes()						// old
						, newVal);								// new
			availComboTypes(newVal);
		}
		// The listener is called once per message, even when none of the tags above was present.
		if (m_listener != null)
			m_listener.onRecordChanged(this);
	}

	/**
	 * Copies the initial and static values from one scan-data group without touching a change set
	 * or the listener. Absent tags leave existing values alone. SEC_TYPE is written both to the
	 * contract details and to the record.
	 */
	public void init(BaseMessage msg) {
		String s = FixTags.SCAN_DATA.get(msg);
		if (s != null)
			m_scanData = s;
		s = FixTags.LISTING_EXCHANGE.get(msg);
		if (s != null)
			getOrCreateContractDetails().listingExchange(s);
		s = FixTags.SYMBOL.get(msg);
		if (s != null)
			getOrCreateContractDetails().underlying(s);
		s = FixTags.COMPANY_NAME.get(msg);
		if (s != null)
			getOrCreateContractDetails().companyName(s);
		s = FixTags.CONTRACT_DESCRIPTION_1.get(msg);
		if (s != null)
			contractDescription1(s);
		s = FixTags.CONTRACT_DESCRIPTION_2.get(msg);
		if (s != null)
			contractDescription2(s);
		s = FixTags.AVAILABLE_CHART_PERIODS.get(msg);
		if (s != null)
			setChartCapabilities(s);
		s = FixTags.SEC_TYPE.get(msg);
		if (s != null) {
			getOrCreateContractDetails().secType(s);
			secType(s);
		}
		s = FixTags.LAST_PRICE.get(msg);
		if (s != null)
			lastPrice(s);
		s = FixTags.AVAILABLE_COMBO_TYPES.get(msg);
		if (s != null)
			availComboTypes(s);
		s = FixTags.BID_PRICE.get(msg);
		if (s != null)
			m_bidPrice = s;
		s = FixTags.ASK_PRICE.get(msg);
		if (s != null)
			m_askPrice = s;
		Long l = FixTags.WIDE_PRICE_ATTRIBUTES.get(msg);
		if (l != null)
			processWhitePriceAttribs(l);
	}

	public String scanData() { return m_scanData; }
	public void listener(IScannerRecordListener listener) { m_listener = listener; }
	@Override public String loggerPrefix() { return "ScannerRecord with conidEx '" + conidExch() + "'"; }
	/**
	 * Returns a new instance on every call, so nothing is shared through it here.
	 */
	@Override public SharedAbstractRecordData getSharedData(ConidEx conidEx) { return new SharedAbstractRecordData(conidEx); }

	public String m_bidPrice;
	public String m_askPrice;
	public String m_scanData;
	/**
	 * Set through listener(); while it is null, onMarketData updates the fields silently.
	 */
	public IScannerRecordListener	m_listener;
}
