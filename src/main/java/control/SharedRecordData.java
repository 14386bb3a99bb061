/*
 * Keeps one mutable record per ConidEx of contract reference attributes (bond, ASX, exchange
 * location, trading eligibility, chart scaling) and updates it from market-data messages.
 * getOrCreate hands out a single registered instance per key from a shared map. onMarketDataImpl
 * reads each tag from a message and, when present, records the old and new values in the change
 * set before storing the new one. clear and clearOnAccountChange reset subsets of the fields, and
 * only the second reports what it cleared. parseBondData and parseAsxProductData pull string
 * values out of the stored JSON and return null when the data or a key is missing.
 */
package control;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import java.util.HashMap;
import java.util.Map;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.MktDataField;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class SharedRecordData extends SharedAbstractRecordData {
	/**
	 * Registry filled by getOrCreate, which synchronizes on this map for both the lookup and the
	 * insert; other code that reads or writes it needs the same lock to see consistent contents.
	 */
	public static final Map<ConidEx, SharedRecordData> s_map = new HashMap<ConidEx, SharedRecordData>();
	
	public SharedRecordData( ConidEx conidEx ) {
		super( conidEx);
	}

	/**
	 * Returns the single shared instance for conidEx, creating and registering it on first use.
	 * The lookup and the put both run inside the lock, which keeps two threads from each putting
	 * their own instance; the one created first stays in the map.
	 */
	public static SharedRecordData getOrCreate(ConidEx conidEx) {		
		SharedRecordData data;
		synchronized (s_map) {
			data = s_map.get(conidEx);
			if (data == null) {
				data = new SharedRecordData(conidEx);
				s_map.put(conidEx, data);					
			}
		}
			
		return data;
	}
	
	public String m_bondRating;
	public String m_bondType;
	public String m_debtClass;
	public String m_isin;
	public String m_orgType;
	public String m_calendarDaysToLtd;
	/**
	 * Integer.MAX_VALUE marks the hint as not yet received; onMarketDataImpl uses the same value
	 * to detect an absent tag, so the field keeps it until a message carries a real hint.
	 */
	public int m_priceRenderingHint = Integer.MAX_VALUE;
	public Boolean m_swapAllowed;
	public String m_stateCode;
	public String m_impactEffect;
	public String m_impactFlag;
	public String m_extPosHolder;
	public String m_exchangeLocationIcon;
	public String m_exchangeLocation;
	public String m_directedExchange;
	public String m_assetClass;
	public Boolean m_usOvernightTrading;
	public Boolean m_exitStrategyAvailable;
	public Boolean m_estimatedPriceRangeAvailable;
	public Boolean m_supportsPhysicalDelivery;
	/**
	 * Primitive field, so it reads 0 until the first message with this tag arrives; the Integer
	 * tag value is unboxed into it.
	 */
	public int m_researchCapabilities;
	public JSONObject m_bondData;
	public JSONObject m_asxProductData;
	
	public String m_minMov;
	public String m_minMov2;
	public String m_priceScale;
	public String m_futuresExchanges;
	public Boolean m_restrictChart;
	public String m_financialLensAlignment;
	public String m_financialLensFlags;
	public String m_contractClarificationType;
	public Boolean m_canTrade;
	/**
	 * Stays null until a message carries the tag, and clear(true) sets it back to null.
	 */
	public Integer m_hasTradingPermission;
	public String[] m_tradingIneligibilityReasons;
	
	/**
	 * when this flag is true ASX product data will be substituted with simulated data
	 */
	public static boolean s_simulateAsxProductData = false;
	
	/**
	 * Each call parses the literal again and returns a new object, so a caller that modifies its
	 * copy does not affect later callers.
	 */
	public static JSONObject getSimulatedAsxProductData() {
		try {
			return new JSONObject("{"
					+ "\"economic_value_rule_name\":\"aussie90DayBill\","
					+ "\"approximation_multiplier\":\"2465\","
					+ "\"settlement_method\":\"Cash\""
					+ "}");
		} catch (JSONException e) {			
			return null;
		}
	}
	
	/**
	 * When the static flag is set, every instance returns the simulated object, even one whose
	 * stored m_asxProductData is null; the stored field itself is left unchanged.
	 */
	public JSONObject asxProductData() {
		return s_simulateAsxProductData ? getSimulatedAsxProductData() : m_asxProductData;		
	}
	
	/**
	 * Null means the flag has not arrived yet or was cleared, and that counts as tradable; only an
	 * explicit false gives false. Before any CAN_BE_TRADED tag arrives, this returns true.
	 */
	public Boolean canTrade() {
		return m_canTrade == null || m_canTrade;
	}

	@Override
	public void onMarketDataImpl(BaseMessage mktData, MktDataChangesSet changes) {
		// Base-class fields are applied first and put their entries into the same change set,
		// ahead of the entries added below.
		super.onMarketDataImpl(mktData, changes);		
		
		// The payload is parsed before anything is recorded, so malformed JSON only logs an error;
		// m_bondData keeps its previous object and no change entry is added.
		String bondData = FixTags.BOND_FIXED_DATA.get( mktData);
		if (bondData != null) {
			try {
				JSONObject json = new JSONObject(bondData);
				// The old value must be passed before the assignment on the next line; swapping
				// the two lines would record the new object as both the old and the new value.
				changes.add(FixTags.BOND_FIXED_DATA.fixId(), MktDataField.BOND_FIXED_DATA, m_bondData, json);
				m_bondData = json;
			} catch (JSONException e) {
				S.err("Invalid Bond Data JSON: " + e.getMessage() );
			}
		}
		
		String br = FixTags.BOND_RATING.get( mktData);
		if (br != null) {
			changes.add(FixTags.BOND_RATING.fixId(), MktDataField.BOND_RATING, m_bondRating, br);
			m_bondRating = br;
		}

		String bt = FixTags.BOND_TYPE.get( mktData);
		if (bt != null) {
			changes.add(FixTags.BOND_TYPE.fixId(), MktDataField.BOND_TYPE, m_bondType, bt);
			m_bondType = bt;
		}

		String dbc = FixTags.DEBT_CLASS.get( mktData);
		if (dbc != null) {
			changes.add(FixTags.DEBT_CLASS.fixId(), MktDataField.DEBT_CLASS, m_debtClass, dbc);
			m_debtClass = dbc;
		}
		
		String isin = FixTags.ISIN.get( mktData);
		if (isin != null) {
			changes.add(FixTags.ISIN.fixId(), MktDataField.ISIN, m_isin, isin);
			m_isin = isin;
		}		
		
		String orgType = FixTags.ORGANIZATION_TYPE.get( mktData);
		if (orgType != null) {
			changes.add(FixTags.ORGANIZATION_TYPE.fixId(), MktDataField.ORGANIZATION_TYPE, m_orgType, orgType);
			m_orgType = orgType;
		}
		
		String stateCode = FixTags.STATE_CODE.get( mktData);
		if (stateCode != null) {
			changes.add(FixTags.STATE_CODE.fixId(), MktDataField.STATE_CODE, m_stateCode, stateCode);
			m_stateCode = stateCode;
		}
		
		String calendarDaysToLtd = FixTags.CALENDAR_DAYS_TO_LTD.get( mktData);
		if (calendarDaysToLtd != null) {
			changes.add(FixTags.CALENDAR_DAYS_TO_LTD.fixId(), MktDataField.CALENDAR_DAYS_TO_LTD, m_calendarDaysToLtd, calendarDaysToLtd);
			m_calendarDaysToLtd = calendarDaysToLtd;
		}
		
		// This tag is read as a primitive int, and Integer.MAX_VALUE stands for "absent" instead
		// of null, so an incoming value equal to MAX_VALUE is ignored.
		int priceRenderingHint = FixTags.PRICE_RENDIRING_HINT.getInt(mktData);
		if (priceRenderingHint != Integer.MAX_VALUE) {
			changes.add(FixTags.PRICE_RENDIRING_HINT.fixId(), MktDataField.PRICE_RENDIRING_HINT, m_priceRenderingHint, priceRenderingHint);
			m_priceRenderingHint = priceRenderingHint;
		}
		
		// Unboxed into the int field on assignment; the change set receives the previous primitive
		// value, 0 on first receipt.
		Integer researchCapabilities = FixTags.RESEARCH_CAPABILITIES.get( mktData);
		if (researchCapabilities != null) {
			changes.add(FixTags.RESEARCH_CAPABILITIES.fixId(), MktDataField.CONTRACT_RESEARCH_CAPABILITY, m_researchCapabilities, researchCapabilities);
			m_researchCapabilities = researchCapabilities;
		}
		
		Boolean exitStrategyAvailability = FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY.get( mktData);
		if (exitStrategyAvailability != null) {
			changes.add(FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY.fixId(), MktDataField.EXIT_STRATEGY_TOOL_AVAILABILITY, m_exitStrategyAvailable, exitStrategyAvailability);
			m_exitStrategyAvailable = exitStrategyAvailability;
		}
		
		Boolean estimatedRangeAvailability = FixTags.ESTIMATED_PRICE_RANGE_AVAILABILITY.get( mktData);
		if (estimatedRangeAvailability != null) {
			changes.add(FixTags.ESTIMATED_PRICE_RANGE_AVAILABILITY.fixId(), MktDataField.ESTIMATED_PRICE_RANGE_AVAILABILITY, m_estimatedPriceRangeAvailable, estimatedRangeAvailability);
			m_estimatedPriceRangeAvailable = estimatedRangeAvailability;
		}
		
		Boolean supportsPhysicalDelivery = FixTags.IS_PHYSICAL_DELIVERY_CONTRACT.get( mktData);
		if (supportsPhysicalDelivery != null) {
			changes.add(FixTags.IS_PHYSICAL_DELIVERY_CONTRACT.fixId(), MktDataField.IS_PHYSICAL_DELIVERY_CONTRACT, m_supportsPhysicalDelivery, supportsPhysicalDelivery);
			m_supportsPhysicalDelivery = supportsPhysicalDelivery;
		}
		
		Boolean swapAllowed = FixTags.SWAP_ALLOWED.get( mktData);
		if (swapAllowed != null) {
			changes.add(FixTags.SWAP_ALLOWED.fixId(), MktDataField.SWAP_ALLOWED, m_swapAllowed, swapAllowed);
			m_swapAllowed = swapAllowed;
		}

		String impactEffect = FixTags.IMPACT_EFFECT.get( mktData);
		if (impactEffect != null) {
			changes.add(FixTags.IMPACT_EFFECT.fixId(), MktDataField.IMPACT_EFFECT, m_impactEffect, impactEffect);
			m_impactEffect = impactEffect;
		}

		String impactFlgas = FixTags.IMPACT_FLAGS.get( mktData);
		if (impactFlgas != null) {
			changes.add(FixTags.IMPACT_FLAGS.fixId(), MktDataField.IMPACT_FLAG, m_impactFlag, impactFlgas);
			m_impactFlag = impactFlgas;
		}
		
		String extPosHolder = FixTags.EXTERNAL_POSITION_HOLDER.get( mktData);
		if (extPosHolder != null) {
			changes.add(FixTags.EXTERNAL_POSITION_HOLDER.fixId(), MktDataField.EXTERNAL_POSITION_HOLDER, m_extPosHolder, extPosHolder);
			m_extPosHolder = extPosHolder;
		}
		
		String directedExchange = FixTags.DIRECTED_EXCHANGE.get( mktData);
		if (directedExchange != null) {
			changes.add(FixTags.DIRECTED_EXCHANGE.fixId(), MktDataField.DIRECTED_EXCHANGE, m_directedExchange, directedExchange);
			m_directedExchange = directedExchange;
		}

		Boolean usOvernightTrading = FixTags.US_OVERNIGHT_TRADING.get( mktData);
		if (usOvernightTrading != null) {
			changes.add(FixTags.US_OVERNIGHT_TRADING.fixId(), MktDataField.US_OVERNIGHT_TRADING, m_usOvernightTrading, usOvernightTrading);
			m_usOvernightTrading = usOvernightTrading;
		}

		String contractClarificationType = FixTags.CONTRACT_CLARIFICATION_TYPE.get( mktData);
		if (contractClarificationType != null) {		
			changes.add(FixTags.CONTRACT_CLARIFICATION_TYPE.fixId(), MktDataField.CONTRACT_CLARIFICATION_TYPE, m_contractClarificationType, contractClarificationType);
			m_contractClarificationType = contractClarificationType;
		}
		
		// Handled like the bond data: a parse failure keeps the previous object and adds no
		// change, and the log line includes the raw payload.
		String ASX_PRODUCT_DATA = FixTags.ASX_PRODUCT_DATA.get( mktData);
		if (ASX_PRODUCT_DATA != null) {
			try {
				JSONObject json = new JSONObject(ASX_PRODUCT_DATA);
				changes.add(FixTags.ASX_PRODUCT_DATA.fixId(), MktDataField.ASX_PRODUCT_DATA, m_asxProductData, json);
				m_asxProductData = json;
			} catch (JSONException e) {
				S.err("Invalid ASX Product JSON: " + e.getMessage() + ": " + ASX_PRODUCT_DATA );
			}
		}

		String exchangeLocationIcon = FixTags.EXCHANGE_LOCATION_ICON.get( mktData);
		if (exchangeLocationIcon != null) {
			changes.add(FixTags.EXCHANGE_LOCATION_ICON.fixId(), MktDataField.EXCHANGE_LOCATION_ICON, m_exchangeLocationIcon, exchangeLocationIcon);
			m_exchangeLocationIcon = exchangeLocationIcon;
		}

		String exchangeLocation = FixTags.EXCHANGE_LOCATION.get( mktData);
		if (exchangeLocation != null) {
			changes.add(FixTags.EXCHANGE_LOCATION.fixId(), MktDataField.EXCHANGE_LOCATION, m_exchangeLocation, exchangeLocation);
			m_exchangeLocation = exchangeLocation;
		}

		String assetClass = FixTags.ASSET_CLASS.get( mktData);
		if (assetClass != null) {
			changes.add(FixTags.ASSET_CLASS.fixId(), MktDataField.ASSET_CLASS, m_assetClass, assetClass);
			m_assetClass = assetClass;
		}
		
		String financialLensAlignment = FixTags.FINANCIAL_LENS_ALIGNMENT.get( mktData);
		if (financialLensAlignment != null) {			
			changes.add(FixTags.FINANCIAL_LENS_ALIGNMENT.fixId(), MktDataField.FINANCIAL_LENS_ALIGNMENT, m_financialLensAlignment, financialLensAlignment);			
			m_financialLensAlignment = financialLensAlignment;
		}
		
		String financialLensFlags = FixTags.FINANCIAL_LENS_FLAGS.get( mktData);
		if (financialLensFlags != null) {
			changes.add(FixTags.FINANCIAL_LENS_FLAGS.fixId(), MktDataField.FINANCIAL_LENS_FLAGS, m_financialLensFlags, financialLensFlags);
			m_financialLensFlags = financialLensFlags;
		}
		
		Boolean mqlCanBeTraded = FixTags.CAN_BE_TRADED.get( mktData);
		if (mqlCanBeTraded != null) {
			// On first receipt the recorded old value is null, which canTrade() treats as
			// tradable.
			changes.add(FixTags.CAN_BE_TRADED.fixId(), MktDataField.CAN_BE_TRADED, m_canTrade, mqlCanBeTraded);
			m_canTrade = mqlCanBeTraded;
		}
		
		Integer mqlHasTradingPermission = FixTags.HAS_TRADING_PERMISSION.get( mktData);
		if (mqlHasTradingPermission != null) {
			changes.add(FixTags.HAS_TRADING_PERMISSION.fixId(), MktDataField.HAS_TRADING_PERMISSION, m_hasTradingPermission, mqlHasTradingPermission);
			m_hasTradingPermission = mqlHasTradingPermission;
		}
		
		String ineligibilityReasons = FixTags.TRADING_INELIGIBILITY_REASONS.get( mktData);
		if (ineligibilityReasons != null) {
			// String.split treats FLD_SEP as a regular expression and drops trailing empty
			// strings. Two reasons joined by the separator give a two-element array, and an empty
			// tag value gives one empty string. Each message replaces the whole array; it is never
			// merged with earlier reasons.
			String[] reasons = ineligibilityReasons.split(FixUtils.FLD_SEP);
			
			changes.add(FixTags.TRADING_INELIGIBILITY_REASONS.fixId(), MktDataField.TRADING_INELIGIBILITY_REASONS, m_tradingIneligibilityReasons, reasons);
			m_tradingIneligibilityReasons = reasons;
		}
		
		String priceScale = FixTags.PRICE_SCALE.get( mktData);
		if (priceScale != null) {
			changes.add(FixTags.PRICE_SCALE.fixId(), MktDataField.PRICE_SCALE, m_priceScale, priceScale);
			m_priceScale = priceScale;
		}
		
		String minMov = FixTags.MINMOV.get( mktData);
		if (minMov != null) {
			changes.add(FixTags.MINMOV.fixId(), MktDataField.MINMOV, m_minMov, minMov);
			m_minMov = minMov;
		}
		
		String minMov2 = FixTags.MINMOV2.get( mktData);
		if (minMov2 != null) {
			changes.add(FixTags.MINMOV2.fixId(), MktDataField.MINMOV2, m_minMov2, minMov2);
			m_minMov2 = minMov2;
		}
		
		Boolean restrictChart = FixTags.RESTRICT_CHART.get( mktData);
		if (restrictChart != null) {
			changes.add(FixTags.RESTRICT_CHART.fixId(), MktDataField.RESTRICT_CHART, m_restrictChart, restrictChart);
			m_restrictChart = restrictChart;
		}

		String futuresExchanges = FixTags.FUTURES_EXCHANGES.get( mktData);
		if (futuresExchanges != null) {
			changes.add(FixTags.FUTURES_EXCHANGES.fixId(), MktDataField.FUTURES_EXCHANGES, m_futuresExchanges, futuresExchanges);
			m_futuresExchanges = futuresExchanges;
		}
	}

	@Override
	public void clear(boolean clearPermanentData) {
		// Base fields are reset first. No change set is produced here, so listeners are not told
		// about the values removed.
		super.clear(clearPermanentData);
		
		// Only these fields are reset, and only when permanent data is being cleared. Bond rating,
		// bond type, debt class, organization type, days to last trading date, price rendering
		// hint, swap allowed, research capabilities, exit-strategy and price-range availability,
		// physical delivery, min moves and price scale survive even then.
		if (clearPermanentData) {
			m_bondData = null;
			m_isin = null;
			m_stateCode = null;
			m_impactEffect = null;
			m_impactFlag = null;
			m_extPosHolder = null;
			m_contractClarificationType = null;
			m_asxProductData = null;
			m_directedExchange = null;
			m_usOvernightTrading = null;
			m_exchangeLocationIcon = null;
			m_exchangeLocation = null;
			m_assetClass = null;
			m_financialLensAlignment = null;
			m_financialLensFlags = null;
			m_canTrade = null;
			m_hasTradingPermission = null;
			m_tradingIneligibilityReasons = null;
			m_restrictChart = null;
			m_futuresExchanges = null;
		}
	}	

	@Override
	public MktDataChangesSet clearOnAccountChange() {
		// Extends the base change set with entries for the four account-dependent fields handled
		// below.
		MktDataChangesSet changes = super.clearOnAccountChange();
		
		// A change to null is recorded only when there was a non-null value to remove, while the
		// field is set to null every time. A field that was already null therefore produces no
		// entry.
		if (BaseUtils.isNotNull(m_impactEffect)) {
			changes.add(FixTags.IMPACT_EFFECT.fixId(), MktDataField.IMPACT_EFFECT, m_impactEffect, null);
		}
		m_impactEffect = null;

		if (BaseUtils.isNotNull(m_impactFlag)) {
			changes.add(FixTags.IMPACT_FLAGS.fixId(), MktDataField.IMPACT_FLAG, m_impactFlag, null);
		}
		m_impactFlag = null;
		
		// financial lens flags and alignment are to be cleared on account change
		if (BaseUtils.isNotNull(m_financialLensFlags)) {
			changes.add(FixTags.FINANCIAL_LENS_FLAGS.fixId(), MktDataField.FINANCIAL_LENS_FLAGS, m_financialLensFlags, null);
		}
		m_financialLensFlags = null;
		
		if (BaseUtils.isNotNull(m_financialLensAlignment)) {
			changes.add(FixTags.FINANCIAL_LENS_ALIGNMENT.fixId(), MktDataField.FINANCIAL_LENS_ALIGNMENT, m_financialLensAlignment, null);
		}
		m_financialLensAlignment = null;
		
		return changes;		
	}

	/**
	 * Every tag except the last names a nested object to step into, and the last names the string
	 * to return. parseBondData("a", "b") returns m_bondData.getJSONObject("a").getString("b"). A
	 * missing key at any level is caught and gives null. With no tags at all, the index
	 * tags.length - 1 is -1 and throws ArrayIndexOutOfBoundsException, which the catch does not
	 * cover. That happens only when bond data is present, because null data returns first.
	 */
	public String parseBondData(String... tags) {
		JSONObject json = m_bondData;
		if ( json == null) {
			return null;
		}
		
		// The last tag is read before the loop walks down through the earlier tags.
		String lastTag = tags[ tags.length - 1];
		
		try {
			if ( tags.length > 1) {
				for (int i = 0; i < tags.length - 1; i++) {
					String tag = tags[i];
					json = json.getJSONObject( tag);
				}
			}
			
			return json.getString( lastTag);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public String parseAsxProductData(String tag) {
		// Goes through asxProductData() rather than the field, so the simulation flag also applies
		// to lookups by key.
		JSONObject json = asxProductData();
		if ( json == null) {
			return null;
		}
		
		try {
			// A missing key makes getString throw JSONException, which is turned into null.
			return json.getString( tag);
		} catch (JSONException e) {
			return null;
		}
	}
	
	@Override
	public String getExchangeOrListingExchange() {
		// A non-null directed exchange overrides whatever the base class would return. If
		// DIRECTED_EXCHANGE has been received with a value, that value is returned; otherwise the
		// base class decides.
		if (BaseUtils.isNotNull(directedExchange())) {
			return directedExchange();
		}
		
		return super.getExchangeOrListingExchange();
	}

	public String assetClass() {
		return m_assetClass;
	}
	
	public JSONObject bondData() {
		return m_bondData;
	}

	public String bondType() {
		return m_bondType;
	}

	public String calendarDaysToLtd() {
		return m_calendarDaysToLtd;
	}

	public String contractClarificationType() {
		return m_contractClarificationType;
	}

	public String debtClass() {
		return m_debtClass;
	}

	public String directedExchange() {
		return m_directedExchange;
	}

	public Boolean estimatedPriceRangeAvailable() {
		return m_estimatedPriceRangeAvailable;
	}

	public String exchangeLocation() {
		return m_exchangeLocation;
	}

	public String exchangeLocationIcon() {
		return m_exchangeLocationIcon;
	}

	public Boolean exitStrategyAvailable() {
		return m_exitStrategyAvailable;
	}

	public String extPosHolder() {
		return m_extPosHolder;
	}
	
	public String financialLensAlignment() {
		return m_financialLensAlignment;
	}
	
	public String financialLensFlags() {
		return m_financialLensFlags;
	}
	
	public String futuresExchanges() {
		return m_futuresExchanges;
	}
	
	public Integer hasTradingPermission() {
		return m_hasTradingPermission;
	}

	public String impactEffect() {
		return m_impactEffect;
	}

	public String impactFlag() {
		return m_impactFlag;
	}

	public String isin() {
		return m_isin;
	}
	
	public String minMov() {
		return m_minMov;
	}
	
	public String minMov2() {
		return m_minMov2;
	}

	public String orgType() {
		return m_orgType;
	}

	/**
	 * Returns Integer.MAX_VALUE until a rendering hint has been received.
	 */
	public int priceRenderingHint() {
		return m_priceRenderingHint;
	}

	public String priceScale() {
		return m_priceScale;
	}

	/**
	 * Returns 0 until the research capabilities tag has been received.
	 */
	public int researchCapabilities() {
		return m_researchCapabilities;
	}

	public Boolean restrictChart() {
		return m_restrictChart;
	}
	
	public String stateCode() {
		return m_stateCode;
	}

	public Boolean supportsPhysicalDelivery() {
		return m_supportsPhysicalDelivery;
	}

	public Boolean swapAllowed() {
		return m_swapAllowed;
	}

	/**
	 * Returns the stored array itself, not a copy, so changing its elements changes this shared
	 * record.
	 */
	public String[] tradingIneligibilityReasons() {
		return m_tradingIneligibilityReasons;
	}

	public Boolean usOvernightTrading() {
		return m_usOvernightTrading;
	}
}
