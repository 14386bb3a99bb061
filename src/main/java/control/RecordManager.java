/*
 * Keeps one Record per market data subscription and indexes it two ways: by a key built from the
 * contract, an optional parent and a position context, and by the record's server id. Records are
 * created on demand under a lock and turned into MarketRequest lists for subscribing or
 * unsubscribing. onMarketData feeds them by splitting each incoming message per server id and
 * routing each part to the matching record here or in Control's snapshot managers. Messages may
 * also carry BBO exchange maps, which are parsed and stored in Control.
 */
package control;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.tags.FixTags;

import mktdata.MarketDataMessage;
import mktdata.MarketRequest;
import mktdata.UDataFlagMask;

import utils.S;

public class RecordManager
{
	/**
	 * Keyed by the composite key built in getRecord; the values are Record objects.
	 */
	public final Map m_recordByConidExMap = new ConcurrentHashMap();
	/**
	 * Keyed by each record's serverId, as read once at creation.
	 */
	public final Map m_recordByServerIdMap = new ConcurrentHashMap();
	
	/**
	 * Guards creation only; reads go straight to the concurrent maps.
	 */
	public final Object LOCK = new Object();

	
	public Record getRecord(ConidEx conIdExchange, ConidEx parentConidEx, String positionContext)
	{
		String key;
		// A child contract gets "conid|parent conIdExchange", so the same contract alone and under
		// a parent maps to different records. A position context is appended after ':'.
		if (parentConidEx != null && parentConidEx.isParentOf(conIdExchange)) {// generate records parented and not parented into different classed records)
			key = Integer.toString(conIdExchange.conid()) + '|' + parentConidEx.conIdExchange();
		}
		else {
			key = conIdExchange.conIdExchange();
		}
		if (BaseUtils.isNotNull(positionContext)){
			key = key + ':' + positionContext;
		}
		// The map is checked once without the lock and again inside it, so two threads asking for
		// a new key still share one record and both maps are filled together. The parent and
		// context are set only on creation; a parent that is not a parent of this contract is left
		// out of the key but still stored on the record created first.
		Record result = (Record) m_recordByConidExMap.get(key);
		// if there is no record, create it. otherwise just return the existing record
		if (result == null) {
			synchronized (LOCK) {
				result = (Record) m_recordByConidExMap.get(key);
				if (result == null) {
					result = createRecord(conIdExchange);
					result.positionContextRequest(positionContext);
					result.parentConidExch(parentConidEx);
					m_recordByConidExMap.put(key, result);
					m_recordByServerIdMap.put( result.serverId(), result);
				}
			}
		}
		return result;
	}
	/**
	 * Public and non-final, so a subclass can supply its own Record type.
	 */
	public Record createRecord(ConidEx conIdExchange) {
		return new Record( conIdExchange);
	}

	public Record getRecordByServerId(String serverId) {
		return (Record)m_recordByServerIdMap.get( serverId);
	}
	
	public List createMarketRequestsList()
	{
		List result = new ArrayList();
		// Iteration follows ConcurrentHashMap order, not creation order; records that need no
		// request are skipped.
		for(Iterator itor = m_recordByConidExMap.values().iterator();itor.hasNext();)
		{
			Record record = (Record) itor.next();
			MarketRequest rec = record.createMktDataRequest();
			if ( rec != null)
				result.add( rec);
		}
		return result;
	}
	
	public List createMarketRequest(String serverId)
	{
		// Returns zero or one request. An unknown serverId is logged and yields an empty list, and
		// a record needing no request is unsubscribed only when it has a conidExch.
		List result = new ArrayList();

		Record record = (Record) m_recordByServerIdMap.get( serverId);
		if ( record != null) {
			MarketRequest rec = record.createMktDataRequest();
			if ( rec != null) {
				result.add( rec);
			}
			else if ( BaseUtils.isNotNull( record.conidExch())) { // no request needed, send unsubscribe
				MarketRequest marketRequest = new MarketRequest( serverId, record.conidExch(), UDataFlagMask.UNSUBSCRIBE, null, null
				, record.positionContextRequest());
				marketRequest.isSortingSnapshot( record.isSortingSnapshot());
				result.add( marketRequest);
			}
		}
		else { 
			S.err( "Unable to find record serverId for add mkt data:" + serverId);
		}
		return result;
	}
	/**
	 * creates market data requests for the leg records, with an unsubscribe
	 * request for each record that needs no request
	 */
	public List createMarketRequestListForLegs( List records,ConidEx comboConIdEx)
	{
		List result = new ArrayList();
		// Every record yields exactly one request, each tagged with the combo's conIdExchange or
		// null.
		for ( Iterator iter = records.iterator(); iter.hasNext();) {
			Record record = (Record) iter.next();
			MarketRequest marketRequest = record.createMktDataRequest();
			if ( marketRequest == null) { // no request needed, so just put unsubscribe flag
				marketRequest = new MarketRequest( record.serverId(), record.conidExch(),
				UDataFlagMask.UNSUBSCRIBE, null, null, record.positionContextRequest());
			}
			marketRequest.parentComboConidEx( comboConIdEx == null ? null : comboConIdEx.conIdExchange());
			result.add( marketRequest);
		}
		return result;
	}

	public void onMarketData(MarketDataMessage msg)
	{
		// One message may carry updates for several records; it is split at each SERVER_ID tag,
		// and parts without a server id are skipped.
		List dataMessages = FixParsingHelper.splitByMarkerToList( FixTags.SERVER_ID.fixId(),msg);
		
		int numUpdates = dataMessages.size();
		for (int index = 0; index < numUpdates; index++)
		{
			BaseMessage dataMsg = (BaseMessage)dataMessages.get( index);
			String serverId = FixTags.SERVER_ID.get( dataMsg);
			if ( BaseUtils.isNotNull(serverId)) {
				// if we got bbo exchanges info, then load it into the map in control
				String bboExchMap = FixTags.BBO_EXCHANGE_MAP.get( dataMsg);
				// This runs before the record lookup, so the BBO map is stored even when no record
				// matches.
				setupBBOExchangeMap( bboExchMap);

				Record record = (Record) m_recordByServerIdMap.get( serverId);
				if(record == null) {// if not found in record manager then it may be sorting snapshot
					Control control = Control.instance();
					record = control.getSortingSnapshotRecordManager().getRecordByServerId( serverId);
					if(record == null) {// then try the static snapshot record
						record = control.getSnapshotRecordManager().getRecordByServerId(serverId);
					}
				}
				if ( record != null) {
					Boolean unsubscribeFlag = FixTags.UNSUBSCRIBE_FLAG.get( dataMsg);
					// Snapshot records keep their data when the unsubscribe flag is set; other
					// records are cleared with clear(false).
					if ( unsubscribeFlag != null && unsubscribeFlag.booleanValue()) {
						if (!SnapshotRecordManager.isSnapshotRecord( record)) {
							S.log( "wipe market data requested for (serverId="  + record.serverId() + ") " + record);
							record.clear( false);
						}
						else {
							S.warning( "wipe market data ignored for snapshot(serverId="  + record.serverId()
							+ ") for " + record);
						}
					}
					else {
						// Each update gets its own MktDataChangesSet.
						record.onMarketData( dataMsg, new MktDataChangesSet());
					}
				}
			}
		}
	}
	
	public void cleanMktData(boolean force)
	{
		// Covers only this manager's records, not those of the snapshot managers.
		for (Iterator iter = m_recordByConidExMap.values().iterator(); iter.hasNext();) {
			Record record  = (Record) iter.next();
			record.clear( force);
		}
	}
	/**
	 * resets all records on account change
	 */
	public void clearOnAccountChange() {

		for (Iterator iter = m_recordByConidExMap.values().iterator(); iter.hasNext();) {
			Record record  = (Record) iter.next();
			record.clearOnAccountChange( );
		}
	}
	
	// parse a bbo exchange map string and put into the map in control
	public static void setupBBOExchangeMap( String bboExchMap) {
		// Expects "smart:exchange/bbo,exchange/bbo": "X:A/B,C/D" stores {A=B, C=D} under "X" in
		// insertion order. Text after a second colon is ignored, and pairs missing either side are
		// skipped. An empty map is still stored when the first split yields two parts.
		if( BaseUtils.isNotNull( bboExchMap)) {
			String[] parts = bboExchMap.split( ":");
			if( parts.length > 1) {
				String smartExchange = parts[ 0];
				String mapStr = parts[ 1];
				Map map = new LinkedHashMap();
				String[] subparts = mapStr.split( ",");
				for( int i = 0; i < subparts.length; i++) {
					String[] fin = subparts[ i].split( "/");
					if( fin.length > 1) {
						String exchange = fin[ 0];
						String bboEx = fin[ 1];
						if( BaseUtils.isNotNull( exchange) && BaseUtils.isNotNull( bboEx)) {
							map.put( exchange, bboEx);
						}
					}
				}
				Control.instance().putBBOExchangesMap( smartExchange, map); 
			}
		}
	}
	
	   
}
