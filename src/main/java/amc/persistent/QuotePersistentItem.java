/*
 * Holds one watchlist row's contract data and converts it to and from a keyed config-map string.
 * An item is made in one of three ways: by decoding a persisted string, from a Builder (a bare
 * ConidEx goes through a Builder), or from a JSON object through createItem. updateFromRecord
 * later merges values from a live Record. encode refills m_data and returns its encoding, which
 * the string constructor reads back. Display helpers choose a symbol or exchange string by
 * security type, and equality depends only on the ConidEx.
 */
package amc.persistent;

import android.content.Context;

import fenlemex.WatchlistStorageMessage;
import fenlemex.WatchlistStorageMessage.WatchlistRowType;

import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractDetails;
import contract.SecType;

import control.Control;
import control.IConidExSecTypeProvider;
import control.Record;
import control.SharedAbstractRecordData;

import org.json.JSONException;
import org.json.JSONObject;

import persistent.AbstractConfigMap;
import persistent.IEncodable;

import utils.S;
import utils.StringUtils;

public class QuotePersistentItem implements IEncodable, IConidExSecTypeProvider
{
	/**
	 * Counter shared by every item and read only by getOrCreateUniqueId. The post-increment there
	 * makes the first id handed out "1".
	 */
	public static int s_requestId = 1;

	/**
	 * Keys under which fields are stored in m_data. Encoded strings are read back by these
	 * numbers, so changing a value would send stored data into the wrong fields.
	 */
	public static final Integer CONID						= new Integer( 1);
	public static final Integer EXCHANGE					= new Integer( 2);
	public static final Integer UNDERLYING					= new Integer( 3);
	public static final Integer COMPANY_NAME				= new Integer( 4);
	public static final Integer SEC_TYPE					= new Integer( 5);
	public static final Integer CHART_PERIOD				= new Integer( 6);
	public static final Integer SYMBOL						= new Integer( 7);
	public static final Integer DESCRIPTION_1				= new Integer( 8);
	public static final Integer DESCRIPTION_2				= new Integer( 9);
	public static final Integer LISTING_EXCHANGE			= new Integer(10);
	public static final Integer DESCRIPTION_3				= new Integer(11);
	public static final Integer DESCRIPTION_4				= new Integer(12);
	public static final Integer AVAILABLE_COMBO_TYPES		= new Integer(13);
	public static final Integer CONIDEX					= new Integer(14);
	public static final Integer EXPIRY_TYPE				= new Integer(15);
	public static final Integer JSON_META_DATA				= new Integer(16);
	public static final Integer EXT_POS_HOLDER				= new Integer(17);
	public static final Integer IS_EVENT_TRADING			= new Integer(18);
	public static final Integer DIRECTED_EXCHANGE			= new Integer(19);
	public static final Integer US_OVERNIGHT_TRADING		= new Integer(20);

	/**
	 * Set by the string constructor and null for Builder-made items until encode creates it.
	 * encode clears it and reuses it on every call.
	 */
	public AbstractConfigMap m_data;

	public String m_chartPeriods;
	public String m_symbol;
	public String m_availableComboTypes;
	public String m_underlying;
	public String m_companyName; 
	public String m_desc1;
	public String m_desc2;
	public String m_desc3;
	public String m_desc4;
	public String m_secType;
	public String m_extPosHolder;
	public String m_listingExch;
	public String m_directedExchange;
	public boolean m_usOvernightTrading;
	public final ConidEx m_conIdEx;
	public final String m_jsonMetaData;
	public SecType m_secTypeObj;
	public String m_uniqueId;
	public int m_expiryType;
	public String m_impactBackendSymbol;
	
	/**
	 * Selection and sort order are UI state that encode does not write, so a decoded item always
	 * starts unselected with sort order -1.
	 */
	public boolean m_selected = false;
	public int m_sortOrder		= -1;
	public final String m_hiddenRowDescription;
	public String m_truncatedDescription;
	public final WatchlistRowType m_rowType;
	public boolean m_isEventTrading;

	/**
	 * Integer.MAX_VALUE is the same sentinel the string constructor uses when the stored conid
	 * cannot be parsed.
	 */
	public int conid()               {return !ConidEx.isNull( m_conIdEx) ? m_conIdEx.conid() : Integer.MAX_VALUE;}
	public String getConidExch()     {return m_conIdEx.conIdExchange();}
	/**
	 * Keeps the string and SecType forms in step. Truncation only fills in a description that is
	 * still null, so an earlier truncated value survives this call.
	 */
	public void secType( String val) { m_secType = val; m_secTypeObj = SecType.get(val); truncateDescIfNeeded(); }

	/**
	 * Merges a live record into this item. A string field is overwritten only when the record's
	 * value passes BaseUtils.isNotNull, so a partial record does not erase stored data. The symbol
	 * and extPosHolder fields are never touched here.
	 */
	public void updateFromRecord( Record r) {
		ContractDetails details = r.contractDetails();
		if( details != null) {
			String  underlying = details.underlying();
			if (BaseUtils.isNotNull(underlying)) {
				m_underlying = underlying;
			}
			String companyName = details.companyName();
			if( BaseUtils.isNotNull( companyName) ) {
				m_companyName = companyName;
			}
			String listingExchange = details.listingExchange();
			if( BaseUtils.isNotNull( listingExchange)) {
				m_listingExch = listingExchange;
			}
		}
		String  desc1 = r.contractDescription1();
		if( BaseUtils.isNotNull( desc1)) { 
			m_desc1 = desc1;
		}
		String  desc2 = r.contractDescription2();
		if( BaseUtils.isNotNull( desc2)) {
			m_desc2 = desc2;
		}
		String  desc3 = r.contractDescription3();
		if( BaseUtils.isNotNull( desc3)) {
			m_desc3 = desc3;
		}
		String  desc4 = r.contractDescription4();
		if( BaseUtils.isNotNull( desc4)) {
			m_desc4 = desc4;
		}
		// An unknown sec type from the record leaves the existing string and object forms as they
		// were.
		SecType secType = SecType.get( r.secType() );
		if( SecType.UNKNOWN != secType) {
			m_secType = secType.key();
			m_secTypeObj = secType;
		}
		String truncatedDescription = r.truncatedDescription();
		if( BaseUtils.isNotNull( truncatedDescription)){
			m_truncatedDescription = truncatedDescription;
		}
		Integer expiryType = r.expiryType();
		if( expiryType != null) {
			m_expiryType = expiryType;
		}
		String availChartPeriods = r.availChartPeriods();
		if( BaseUtils.isNotNull( availChartPeriods)) {
			m_chartPeriods = availChartPeriods;
		}
		String availComboTypes = r.availComboTypes();
		if( BaseUtils.isNotNull( availComboTypes)) {
			m_availableComboTypes = availComboTypes;
		}
		
		String impactBackendSymbol = r.impactBackendSymbol();
		if (BaseUtils.isNotNull(impactBackendSymbol)){
			m_impactBackendSymbol = impactBackendSymbol;
		}
		String directedExchange = r.directedExchange();
		if( BaseUtils.isNotNull( directedExchange)) {
			m_directedExchange = directedExchange;
		}
		// The two flags are copied without a check, so a record reporting false clears a
		// previously true value.
		m_usOvernightTrading = r.usOvernightTrading();
		m_isEventTrading = r.isEventTrading();
	}

	public QuotePersistentItem( String persistedData) {		
		m_data = createConfigMap( persistedData);

		// Prefers the combined CONIDEX entry. The CONID and EXCHANGE keys are used only when it is
		// absent.
		String exchConId = m_data.getStr( CONIDEX);
		if( BaseUtils.isNotNull( exchConId) ) {			
			m_conIdEx = new ConidEx( exchConId);
		}else {
			// fall back to the separately stored conid and exchange
			int conId = Integer.MAX_VALUE;
			// If the stored conid cannot be parsed, conId stays Integer.MAX_VALUE, which conid()
			// also returns for a null ConidEx.
			try {
				conId = m_data.getInt( CONID);
			}catch( NumberFormatException nfe) {}
			m_conIdEx = new ConidEx( conId, m_data.getStr( EXCHANGE) );
		}

		m_underlying = m_data.getStr( UNDERLYING);
		m_companyName = m_data.getStr( COMPANY_NAME);

		m_secType = m_data.getStr( SEC_TYPE);
		m_secTypeObj  = SecType.get( m_secType);

		m_chartPeriods = m_data.getStr( CHART_PERIOD);
		m_symbol = m_data.getStr( SYMBOL);		
		m_desc1 = m_data.getStr( DESCRIPTION_1);
		m_desc2 = m_data.getStr( DESCRIPTION_2);
		m_listingExch = m_data.getStr( LISTING_EXCHANGE);
		m_directedExchange = m_data.getStr( DIRECTED_EXCHANGE);
		// The boolean keys are passed as int, and encode writes them with intValue() as well, so
		// both sides use the same key form.
		m_usOvernightTrading = m_data.getBool( US_OVERNIGHT_TRADING.intValue());
		
		m_desc3 = m_data.getStr( DESCRIPTION_3);
		m_desc4 = m_data.getStr( DESCRIPTION_4);
		m_availableComboTypes = m_data.getStr( AVAILABLE_COMBO_TYPES);
		m_expiryType = m_data.getInt( EXPIRY_TYPE);

		m_extPosHolder = m_data.getStr( EXT_POS_HOLDER);
		m_isEventTrading = m_data.getBool( IS_EVENT_TRADING.intValue());
		// When no metadata was stored, a JSON object holding only the CONIDEX parameter is built.
		// The row type and hidden description are derived from this string, so they must be
		// computed after it.
		m_jsonMetaData = buildJsonMetaDataIfNeeded( m_data.getStr( JSON_META_DATA), m_conIdEx);
		
		m_rowType = WatchlistStorageMessage.detectRowType( m_jsonMetaData);
		m_hiddenRowDescription = WatchlistStorageMessage.detectHiddenRowDescription( m_rowType, m_jsonMetaData);
		
		// Runs last because it reads both m_secType and m_desc1, which are only loaded above.
		truncateDescIfNeeded();
	}

	/**
	 * Every field other than the ConidEx stays null or false, and the metadata is built from the
	 * ConidEx.
	 */
	public QuotePersistentItem( ConidEx conIdEx) {
		this( new Builder( conIdEx) );
	}
	
	/**
	 * m_conIdEx and m_secType are assigned before description1() because that call reads both,
	 * through the continuous-future check and through truncation. No expiry type is set here, so
	 * it stays 0, and m_data stays null until encode.
	 */
	public QuotePersistentItem( Builder builder) {
		m_conIdEx = builder.m_conIdEx;
		m_underlying = builder.m_underlying;
		m_companyName = builder.m_companyName;
		m_secType = builder.m_secType;
		m_secTypeObj  = SecType.get( m_secType);
		m_chartPeriods = builder.m_chartPeriods;
		m_symbol = builder.m_symbol;
		description1( builder.m_desc1);
		m_desc2 = builder.m_desc2;
		m_desc3 = builder.m_desc3;
		m_desc4 = builder.m_desc4;
		m_listingExch = builder.m_listingExch;
		m_directedExchange = builder.m_directedExchange;
		m_usOvernightTrading = builder.m_usOvernightTrading;
		m_availableComboTypes = builder.m_availableComboTypes;
		m_extPosHolder = builder.m_extPosHolder;
		// A builder without metadata gets the same single-key JSON that the string constructor
		// builds.
		m_jsonMetaData = builder.m_jsonMetaData != null ? builder.m_jsonMetaData : buildJsonMetaDataIfNeeded( null, m_conIdEx);
		// An explicit row type from the builder, as set by createItem, takes priority over
		// detection from the metadata.
		m_rowType = builder.m_rowType != null ? builder.m_rowType : WatchlistStorageMessage.detectRowType( m_jsonMetaData);
		m_hiddenRowDescription = WatchlistStorageMessage.detectHiddenRowDescription( m_rowType, m_jsonMetaData);
		m_isEventTrading = builder.m_isEventTrading;
	}
	
	public void description1(String description1) {
		// For a continuous-future ConidEx the infinity symbol is inserted before storing. Other
		// contracts store the text unchanged.
		m_desc1 = m_conIdEx != null && m_conIdEx.isContinuousFuture() ? StringUtils.insertInfinitySymbol(description1) : description1;
		truncateDescIfNeeded();
	}

	public final AbstractConfigMap createConfigMap(String persistedData) {
		return new AbstractConfigMap(persistedData);
	}


	/**
	 * Items created from a bare ConidEx stay uninitialized until a sec type is set, for example
	 * through updateFromRecord.
	 */
	public boolean isInitialized() { return !SecType.isUnknown( m_secType); } // at least the sec type is known

	public String getSymbolString() { return getSymbolString( true); }
	/**
	 * The result depends on the sec type. STK gives getName(). FUT, when futures disambiguation is
	 * not allowed, gives the truncated description or else desc1. CASH and CFD give desc1. IOPT
	 * with the flag gives underlying, a space and desc2, so "ABC" and "X" become "ABC X". Every
	 * other case gives the underlying.
	 */
	public String getSymbolString(boolean addDesc2ToIOpt) {
		if( SecType.STK == m_secTypeObj) {
			return getName();
		}else if( SecType.FUT == m_secTypeObj && !Control.instance().allowedFeatures().allowFuturesDisambiguation() ) {
			return BaseUtils.isNotNull( m_truncatedDescription) ? m_truncatedDescription : m_desc1;
		}else if( SecType.CASH == m_secTypeObj || SecType.CFD == m_secTypeObj) return m_desc1;
		else if( SecType.IOPT ==  m_secTypeObj && addDesc2ToIOpt){
			return m_underlying + " " + m_desc2;
		}else{
			return m_underlying;
		}
	}

	/**
	 * Starts from the details' underlying. STK replaces it with desc1 only when desc1 is non-null,
	 * while FUT and CASH always take desc1. Unlike the instance method, this version has no
	 * feature check and no CFD branch.
	 */
	public static String getSymbolString( Record r) {
		if( r == null) {
			return null;
		}
		String result = (r.contractDetails() != null) ? r.contractDetails().underlying() : null;
		SecType secType = r.secTypeObj();
		if( SecType.STK == secType) {
			if( r.contractDescription1() != null) result = r.contractDescription1();
		}else if( SecType.FUT == secType || SecType.CASH == secType){
			result = r.contractDescription1();
		} else if (SecType.IOPT == secType) {
			result += " " + r.contractDescription2();
		} 
		return result;
	}

	/**
	 * Returns the directed exchange if set, otherwise resolves the conidex exchange against the
	 * listing exchange (or "SMART" when no listing exchange is known and the default is requested).
	 */
	public String getExchangeOrListingExchange() { return getExchangeOrListingExchange( true); }
	public String getExchangeOrListingExchange( boolean defaultIsSmart) {
		// With no ConidEx an empty exchange is passed to the shared helper rather than null.
		String exch = m_conIdEx != null ? m_conIdEx.exchange() : "";
		String listingExch = BaseUtils.isNotNull( m_listingExch) ? m_listingExch : defaultIsSmart ? "SMART" : "";
		// A directed exchange, when present, bypasses the resolution entirely.
		return m_directedExchange == null ? SharedAbstractRecordData.getExchangeOrListingExchange( exch, listingExch) : m_directedExchange;
	}
	
	public CharSequence getExchangeForDisplay(Context context) {
		String confidExch = null; 
		// Unlike getExchangeOrListingExchange, a missing ConidEx gives a null exchange here.
		if (conidExchObj() != null) {
			confidExch = conidExchObj().exchange();
		} 
		return BaseUIUtil.getExchangeForDisplay(context, secTypeObj(), confidExch, listingExchange(), directedExchange());
	}
	
	@Override
	public String encode() {
		// Clearing first matters because put() skips null values. Without it, a field that became
		// null would keep its old encoded value.
		if( m_data == null) {
			m_data = createConfigMap( null);
		}else {
			m_data.clear();
		}

		// Written directly, so a null ConidEx would fail here.
		m_data.put( CONIDEX, m_conIdEx.toString());
		put( SYMBOL, m_symbol);
		put( UNDERLYING, m_underlying);
		put( COMPANY_NAME, m_companyName);
		put( LISTING_EXCHANGE, m_listingExch);
		put( DIRECTED_EXCHANGE, m_directedExchange);

		put( CHART_PERIOD, m_chartPeriods);

		put( DESCRIPTION_1, m_desc1);
		put( DESCRIPTION_2, m_desc2);
		put( SEC_TYPE, m_secType);
		put( DESCRIPTION_3, m_desc3);
		put( DESCRIPTION_4, m_desc4);
		put( AVAILABLE_COMBO_TYPES, m_availableComboTypes);
		put( EXT_POS_HOLDER, m_extPosHolder);

		// These entries are written even when they hold default values.
		m_data.put( EXPIRY_TYPE, m_expiryType);
		m_data.put( JSON_META_DATA, m_jsonMetaData);
		m_data.put( IS_EVENT_TRADING.intValue(), m_isEventTrading);
		m_data.put( US_OVERNIGHT_TRADING.intValue(), m_usOvernightTrading);
		
		// the conid and exchange are also written under their separate keys
		m_data.put( CONID, m_conIdEx.conid());
		m_data.put( EXCHANGE, BaseUtils.notNull( m_conIdEx.exchange()));

		return m_data.encode();
	}

	/**
	 * Values failing BaseUtils.isNotNull are not written, so their keys are absent from the
	 * encoding.
	 */
	public final void put(Object key, String value){
		if(BaseUtils.isNotNull(value)){
			m_data.put(key, value);
		}
	}

	/**
	 * Computes the value only once: once non-null, it is never recomputed, so a later
	 * description1() change does not update it. Nothing is computed at all when futures
	 * disambiguation is allowed.
	 */
	public final void truncateDescIfNeeded(){
		if (BaseUtils.isNull( m_truncatedDescription) && !Control.instance().allowedFeatures().allowFuturesDisambiguation()) {
			m_truncatedDescription = StringUtils.truncateDescription( m_secType, m_desc1);
		}
	}

	/**
	 * The row type is detected from the JSON, and only CONIDEX rows get a real ConidEx. Other rows
	 * get ConidEx.NULL. The whole JSON becomes the metadata, so buildJsonMetaDataIfNeeded is not
	 * used for these items.
	 */
	public static QuotePersistentItem createItem(JSONObject jsonObject) {
		WatchlistRowType rowType = WatchlistStorageMessage.detectRowType( jsonObject);
		ConidEx conidEx = ConidEx.NULL;
		if (rowType == WatchlistRowType.CONIDEX) {
			String conidExString = jsonObject.optString( rowType.jsonParamName() );
			conidEx = new ConidEx( conidExString);
		}
		Builder builder = new Builder( conidEx)
				.jsonMetaData( jsonObject.toString() )
				.rowType( rowType);
		return builder.build();
	}

	/**
	 * Returns stored metadata unchanged. Otherwise it builds an object with the single CONIDEX
	 * parameter, set to "" when conidEx is null. A JSONException is only logged, and the possibly
	 * empty object is still returned.
	 */
	public static String buildJsonMetaDataIfNeeded( String readMetaData, ConidEx conidEx) {
		String result = readMetaData;
		if (BaseUtils.isNull(readMetaData)) {
			JSONObject metaData = new JSONObject();
			try {
				metaData.put( WatchlistRowType.CONIDEX.jsonParamName(),
						conidEx != null ? conidEx.toString(): "");
			} catch (JSONException e) {
				S.err( e);
			}
			result = metaData.toString();
		}
		return result;
	}

	/**
	 * The id is assigned lazily and then kept. If the counter is 5, the first call stores "5" and
	 * moves the counter to 6, and later calls return "5" again.
	 */
	public String getOrCreateUniqueId() {
		if( BaseUtils.isNull( m_uniqueId)) {
			m_uniqueId = s_requestId++ +"";
		}
		return m_uniqueId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("QuotePersistentItem [");
		if (m_conIdEx != null) builder.append("m_conIdEx=").append(m_conIdEx).append(", ");
		if (m_underlying != null) builder.append("m_underlying=").append(m_underlying).append(", ");
		if (m_secType != null) builder.append("m_secType=").append(m_secType).append(", ");
		if (m_desc1 != null) builder.append("m_desc1=").append(m_desc1).append(", ");
		if (m_desc2 != null) builder.append("m_desc2=").append(m_desc2).append(", ");
		if (m_desc3 != null) builder.append("m_desc3=").append(m_desc3).append(", ");
		if (m_desc4 != null) builder.append("m_desc4=").append(m_desc4).append(", ");
		builder.append("m_expiryType=").append(m_expiryType).append("]");
		return builder.toString();
	}

	@Override
	public boolean equals( Object obj) {
		if( this == obj) return true;
		if( obj == null || getClass() != obj.getClass() ) return false;
		QuotePersistentItem other = (QuotePersistentItem)obj;
		return BaseUtils.equals( m_conIdEx, other.conidEx() );
	}

	@Override
	public int hashCode() {
		return m_conIdEx != null ? m_conIdEx.conid() : 0;
	}

	public String availableComboTypes() {
		return m_availableComboTypes;
	}

	public void availableComboTypes( String availableComboTypes) {
		m_availableComboTypes = availableComboTypes;
	}
	public String companyName() {
		return m_companyName;
	}

	public void companyName(String companyName) {
		m_companyName = companyName;
	}

	public ConidEx conidEx() {
		return m_conIdEx;
	}

	@Override
	public ConidEx conidExchObj() {
		return m_conIdEx;
	}

	public String description1() {
		return m_desc1;
	}

	public String description2() {
		return m_desc2;
	}

	public String description3() {
		return m_desc3;
	}

	public String description4() {
		return m_desc4;
	}

	public String directedExchange() {
		return m_directedExchange;
	}

	public int expiryType() {
		return m_expiryType;
	}

	public void expiryType( int expiryType) {
		m_expiryType = expiryType;
	}

	public String extPosHolder() {
		return m_extPosHolder;
	}

	/**
	 * Falls back to the underlying only when desc1 is null. An empty desc1 is still returned.
	 */
	public String getName() {
		return m_desc1 == null ? m_underlying : m_desc1;
	}

	public String hiddenRowDescription() {
		return m_hiddenRowDescription;
	}
	
	public boolean isEventTrading() {
		return m_isEventTrading;
	}

	public String jsonMetaData() {
		return m_jsonMetaData;
	}

	public String listingExchange() {
		return m_listingExch;
	}

	public void listingExchange( String listingExch) {
		m_listingExch = listingExch;
	}

	public WatchlistRowType rowType() {
		return m_rowType;
	}

	public String secType() {
		return m_secType;
	}

	@Override
	public SecType secTypeObj() {
		return m_secTypeObj;
	}

	public void selected( boolean selected) {
		m_selected = selected;
	}

	public boolean selected() {
		return m_selected;
	}

	public int sortOrder() {
		return m_sortOrder;
	}
	public void sortOrder( int sortOrder) {
		m_sortOrder = sortOrder;
	}

	public String symbol() {
		return m_symbol;
	}

	public void symbol( String symbol) {
		m_symbol = symbol;
	}

	public String underlying() {
		return m_underlying;
	}

	public void underlying( String underlying) {
		m_underlying = underlying;
	}
	public String uniqueId() {
		return m_uniqueId;
	}

	public boolean usOvernightTrading() { return m_usOvernightTrading;}


	/**
	 * All fields are public and unset ones stay null or false. build() hands the builder to the
	 * item constructor, which derives the SecType, metadata, row type and hidden description.
	 */
	public static class Builder {
		public ConidEx m_conIdEx;
		public String m_jsonMetaData;
		public String m_secType;
		public WatchlistRowType m_rowType;
		public String m_chartPeriods;
		public String m_desc1;
		public String m_desc2;
		public String m_desc3;
		public String m_desc4;
		public String m_availableComboTypes;
		public String m_underlying;
		public String m_companyName;
		public String m_listingExch;
		public String m_directedExchange;
		public String m_symbol;
		public String m_extPosHolder;
		public boolean m_usOvernightTrading;
		public boolean m_isEventTrading;

		public Builder( ConidEx conIdEx) { m_conIdEx = conIdEx; }

		public QuotePersistentItem build() { return new QuotePersistentItem( this); }

		/**
		 * Copies the persisted fields only. Selection, sort order, unique id, truncated
		 * description and expiry type are not carried over, and the SecType object is re-derived
		 * from m_secType in the constructor.
		 */
		public Builder copyFrom( QuotePersistentItem other) {
			m_conIdEx = other.m_conIdEx;
			m_underlying = other.m_underlying;
			m_companyName = other.m_companyName;
			m_secType = other.m_secType;
			m_chartPeriods = other.m_chartPeriods;
			m_symbol = other.m_symbol;
			m_desc1 = other.m_desc1;
			m_desc2 = other.m_desc2;
			m_desc3 = other.m_desc3;
			m_desc4 = other.m_desc4;
			m_availableComboTypes = other.m_availableComboTypes;
			m_listingExch = other.m_listingExch;
			m_directedExchange = other.m_directedExchange;
			m_usOvernightTrading = other.m_usOvernightTrading;
			m_jsonMetaData = other.m_jsonMetaData;
			m_rowType = other.m_rowType;
			m_extPosHolder = other.m_extPosHolder;
			m_isEventTrading = other.m_isEventTrading;
			return this;
		}

		public Builder availableComboTypes( String availableComboTypes) {
			m_availableComboTypes = availableComboTypes;
			return this;
		}

		public Builder chartPeriods( String chartPeriods) {
			m_chartPeriods = chartPeriods;
			return this;
		}

		public Builder companyName( String companyName) {
			m_companyName = companyName;
			return this;
		}

		public Builder conidEx( ConidEx conIdEx) {
			m_conIdEx = conIdEx;
			return this;
		}

		/**
		 * Sets all four descriptions at once, so passing null for one clears it.
		 */
		public Builder description( String desc1, String desc2, String desc3, String desc4) {
			m_desc1 = desc1;
			m_desc2 = desc2;
			m_desc3 = desc3;
			m_desc4 = desc4;
			return this;
		}

		public Builder directedExchange( String directedExch) {
			m_directedExchange = directedExch;
			return this;
		}

		public Builder extPosHolder( String extPosHolder) {
			m_extPosHolder = extPosHolder;
			return this;
		}

		public Builder isEventTrading( boolean isEventTrading) {
			m_isEventTrading = isEventTrading;
			return this;
		}

		public Builder jsonMetaData( String jsonMetaData) {
			m_jsonMetaData = jsonMetaData;
			return this;
		}

		public Builder listingExch( String listingExch) {
			m_listingExch = listingExch;
			return this;
		}

		/**
		 * A row type set here skips detection from the metadata in the item constructor.
		 */
		public Builder rowType( WatchlistRowType rowType) {
			m_rowType = rowType;
			return this;
		}

		public Builder secType( String secType) {
			m_secType = secType;
			return this;
		}

		public Builder symbol( String symbol) {
			m_symbol = symbol;
			return this;
		}

		public Builder underlying( String underlying) {
			m_underlying = underlying;
			return this;
		}
	}


}
