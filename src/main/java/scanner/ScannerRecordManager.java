/*
 * Keeps the current list of scanner result records and routes live data to them. onScanData
 * rebuilds the whole list from a scan-data response by splitting the message at each SERVER_ID tag
 * and building and initialising one ScannerRecord per group. onMarketData splits a market-data
 * message the same way and passes each group to the record whose server id matches, found by a
 * linear search in getRecord.
 */
package scanner;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Control;
import control.MktDataChangesSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.tags.FixTags;

import mktdata.MarketDataMessage;

import utils.ArrayList;

public class ScannerRecordManager {
	public ScannerRecordManager() {}
	public String columnName() { return m_columnName; }
	public String lastColumnName() { return m_lastColumnName; }
	public List records() { return m_records; }
	public void onScanData(ScanDataResponseMessage message) {
		// Clearing first means records from an earlier scan stop receiving market data.
		m_records.clear();
		m_columnName = FixTags.COLUMN_NAME.get(message);
		m_lastColumnName = FixTags.LAST_COLUMN_NAME.get(message);
		utils.ArrayList list = FixParsingHelper.splitByMarkerToList(FixTags.SERVER_ID.fixId(), message);
		for (int i = 0; i < list.size(); i++) {
			BaseMessage raw = (BaseMessage) list.elementAt(i);
			ScannerRecord rec = new ScannerRecord( new ConidEx(FixTags.CONIDEX.get(raw)), FixTags.SERVER_ID.get(raw));
			rec.init(raw);
			m_records.add(rec);
		}
	}
	public void onMarketData(MarketDataMessage msg) {
		utils.ArrayList groups = FixParsingHelper.splitByMarkerToList(FixTags.SERVER_ID.fixId(), msg);
		Control.instance().marketDataAvailabilityListener();
		for (int i = 0, count = groups.size(); i < count; i++) {
			BaseMessage rspnMsg = (BaseMessage) groups.elementAt(i);
			String serverId = FixTags.SERVER_ID.get(rspnMsg);
			// Groups without a server id, or with one that matches no current record, are dropped.
			if (BaseUtils.isNotNull(serverId)) {
				ScannerRecord rec = getRecord(serverId);
				if (rec != null)
					rec.onMarketData(rspnMsg, new MktDataChangesSet());
			}
		}
	}
	/**
	 * Gives the conidExes in message order without creating records or touching m_records.
	 */
	public static List createConidList(ScanDataResponseMessage message) {
		List list = new java.util.ArrayList();
		utils.ArrayList groups = FixParsingHelper.splitByMarkerToList(FixTags.SERVER_ID.fixId(), message);
		for (int i = 0, count = groups.size(); i < count; i++) {
			BaseMessage rspnMsg = (BaseMessage) groups.elementAt(i);
			list.add(new ConidEx(FixTags.CONIDEX.get(rspnMsg)));
		}
		return list;
	}
	/**
	 * Returns the first record with an equal server id, or null when there is none.
	 */
	public final ScannerRecord getRecord(String serverId) {
		for (int i = 0; i < m_records.size(); i++) {
			ScannerRecord rec = (ScannerRecord)m_records.get(i);
			if (BaseUtils.equals(rec.serverId(), serverId))
				return rec;
		}
		return null;
	}

	public final List	m_records = new CopyOnWriteArrayList();
	public String		m_columnName;
	public String		m_lastColumnName;
}
