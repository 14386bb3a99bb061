/*
 * Keeps market-data records for one-off snapshot requests, keyed by conidExch, alongside a
 * callback and an availability value for each key. subscribe stores both, then uses the record's
 * snapshotRequestSent flag so only the first caller actually subscribes; cleanMktData later resets
 * that flag, so the next subscribe sends again. Record changes arrive through onRecordChanged and
 * are forwarded to the callback stored for that record. createMarketRequestsList builds requests
 * only for keys whose availability is not SNAPSHOT and whose record is held in the inherited
 * m_recordByConidExMap.
 */
package control;

import contract.ConidEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mktdata.FlagsHolder;
import mktdata.MarketRequest;
import mktdata.MktDataField;

public class SnapshotRecordManager extends RecordManager implements IRecordListener {
	public static final FlagsHolder FLAGS = new FlagsHolder(
		MktDataField.SYMBOL ,
		MktDataField.CHANGE_PRICE ,
		MktDataField.CHANGE_PERCENT ,
		MktDataField.LAST_PRICE ,
		MktDataField.BID_PRICE ,
		MktDataField.ASK_PRICE ,
		MktDataField.BID_SIZE ,
		MktDataField.ASK_SIZE ,
		MktDataField.AVG_DAILY_VOLUME ,
		MktDataField.VOLUME ,
		MktDataField.HIGH ,
		MktDataField.HIGH_52_WEEK ,
		MktDataField.LOW ,
		MktDataField.LOW_52_WEEK ,
		MktDataField.LAST_SIZE,
		MktDataField.IS_ZERO_COMMISSION_SECURITY,
		MktDataField.EXIT_STRATEGY_TOOL_AVAILABILITY,
		MktDataField.ESTIMATED_PRICE_RANGE_AVAILABILITY,
		MktDataField.ALLOW_RECURRING_INV,
		MktDataField.MULTIPLIER
	);

	public static final FlagsHolder EXCHANGES_FLAGS = new FlagsHolder(
		MktDataField.BID_NBBO_EXCHANGE_CODES ,
		MktDataField.ASK_NBBO_EXCHANGE_CODES ,
		MktDataField.LAST_NBBO_EXCHANGE_CODES ,
		MktDataField.BBO_EXCHANGE_MAP
	);

	/**
	 * Union of the quote fields and the exchange-code fields; this is what flags() reports.
	 */
	public static final FlagsHolder ALL = new FlagsHolder( FLAGS, EXCHANGES_FLAGS);

	/**
	 * Static, so server ids keep rising across all instances; the "QS" prefix is what
	 * isSnapshotRecord tests for.
	 */
	public static int s_serverIdCounter = 1;

	public static boolean isSnapshotRecord(Record record) {
		return record != null && record.serverId().startsWith( "QS");
	}

	/**
	 * Both maps are keyed by conidExch: this one holds IRecordCallback values, the next
	 * MktDataAvailability values.
	 */
	public final Map m_callbacks = new ConcurrentHashMap();
	public final Map m_snapshotAvailabilityMap = new ConcurrentHashMap();

	public Record getRecord(String conid) {
		return getRecord( new ConidEx( conid), null, null);
	}

	public Record createRecord(ConidEx conidEx) {
		String serverId = "QS" + ( s_serverIdCounter++);
		Record record = new Record(conidEx, serverId );
		record.keepDataOnUnsubscribe( true);
		return record;
	}

	/**
	 * Returns false only when a request was already pending for this record. Passing a null
	 * callback or availability unsubscribes and drops the callback but leaves the availability
	 * entry, which cleanMktData still consults; that path returns true.
	 */
	public boolean subscribe(Record record, IRecordCallback callback, MktDataAvailability availability) {
		boolean send = true;
		if (callback != null && availability != null) {
			final String conidExch = record.conidExch();
			m_snapshotAvailabilityMap.put( conidExch, availability);
			m_callbacks.put( conidExch, callback);
			send = record.snapshotRequestSent().compareAndSet( false, true);
			if ( send) {
				record.subscribe( this, true);
				record.snapshotRequestSent().compareAndSet( false, true);
			}
		} else {
			record.unsubscribe( this, true);
			m_callbacks.remove( record.conidExch());
		}
		return send;
	}

	/**
	 * SNAPSHOT entries are skipped, as are keys with no stored record and records that produce no
	 * request.
	 */
	public List createMarketRequestsList() {
		List requests = new ArrayList();
		for (Iterator iterator = m_snapshotAvailabilityMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			if ( !MktDataAvailability.SNAPSHOT.equals( entry.getValue())) {
				Record record = (Record) m_recordByConidExMap.get( entry.getKey());
				if (record != null) {
					MarketRequest request = record.createMktDataRequest();
					if ( request != null) {
						requests.add( request);
					}
				}
			}
		}
		return requests;
	}

	/**
	 * Swaps the callback and immediately pushes the record's current state to it.
	 */
	public void updateSnapshotCallback(Record record, IRecordCallback callback) {
		m_callbacks.put( record.conidExch(), callback);
		onRecordChanged( record);
	}

	public void onRecordChanged(Record record) {
		IRecordCallback callback = (IRecordCallback) m_callbacks.get( record.conidExch());
		if (callback != null) {
			callback.onRecordChanged( record);
		}
	}

	/**
	 * Records with no availability entry count as not SNAPSHOT and are always cleared. A SNAPSHOT
	 * record is cleared only if its request flag was set; getAndSet turns the flag off so the next
	 * subscribe resends, and the callback then sees the emptied record.
	 */
	public void cleanMktData(boolean qos2) {
		for (Iterator iterator = m_recordByConidExMap.values().iterator(); iterator.hasNext();) {
			Record record = (Record) iterator.next();

			if ( !MktDataAvailability.SNAPSHOT.equals( m_snapshotAvailabilityMap.get( record.conidExch()))) {
				record.clear( qos2);
			} else {
				if ( record.snapshotRequestSent().getAndSet( false)) {
					record.clear( qos2);
					onRecordChanged( record);
				}
			}
		}
	}

	public FlagsHolder flags() { return ALL; }
}
