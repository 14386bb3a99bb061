/*
 * Models one portfolio row as a tagged message, reading every field on demand from its tags
 * through FixTags and keeping only a few derived values in fields. A row can be a top-level
 * position or a leg of a parent position. Legs hold a parent link and can sit in the parent's leg
 * map. attachRecord() resolves the matching Record through Control, using the parent's conidex and
 * position context for legs. Feature flags from Control decide whether position context, position
 * properties and the truncated description are read at all, so results can change when those flags
 * change.
 */
package portfolio;

import chart.CapabilityRecords;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Control;
import control.Record;

import history.TimePeriod;

import java.util.LinkedHashMap;
import java.util.Map;

import messages.BaseMessage;
import messages.tags.FixTag;
import messages.tags.FixTags;

import utils.S;
import utils.StringUtils;

/**
 * Implements IPositionProvider through position(), formattedPosition(), secType() and
 * isEventTrading(), so the PositionUtils quantity checks accept a Position directly.
 */
public class Position extends BaseMessage implements PositionUtils.IPositionProvider {
	/**
	 * Leg positions of this row in insertion order; PositionUtils.getPositionWithContractData
	 * looks legs up here by the leg's conid.
	 */
	public final Map m_legs = new LinkedHashMap();
	public String m_positionProperties;
	/**
	 * Set only for legs: the constructor that takes a parent sets it, and so can the
	 * parentPosition setter. attachRecord uses it to build the leg record.
	 */
	public Position m_parentPosition;
	/**
	 * True only when built through the parent constructor; getSymbolStr and attachRecord take
	 * their leg branch on it.
	 */
	public boolean m_isLeg;
	/**
	 * Filled by attachRecord or the record setter; stays null until one of them runs.
	 */
	public Record m_record;
	
	/**
	 * Cache for truncatedDescription(); null or empty means not yet computed.
	 */
	public String m_truncatedDescription;
	/**
	 * Starts with an empty message type and no tags; tags are added later, for example through
	 * update().
	 */
	public Position() {
		super("");
	}
	
	/**
	 * Builds a leg: sets the parent link and marks the row as a leg before any tags arrive.
	 */
	public Position(final Position parentPosition) {
		this();
		m_parentPosition = parentPosition;
		m_isLeg = true;
	}
	
	/**
	 * Does nothing when the conidex tag is absent, so a dummy row keeps whatever record it already
	 * had.
	 */
	public void attachRecord() {
		final String conidex = conidex();
		if (conidex == null) {
			return;
		}
		
		// A leg needs its parent's conidex and position context to resolve. If the parent has no
		// conidex, m_record is left unchanged and the general lookup below is skipped.
		if (m_isLeg && m_parentPosition != null) {			
			final String parentConidex = m_parentPosition.conidex();
			if (BaseUtils.isNotNull(parentConidex)) {
				m_record = Control.instance().getLegRecord(conidex, parentConidex, m_parentPosition.positionContext());
			}
			return;
		}
		
		// Top-level rows, and legs whose parent link is null, are resolved by their own conidex
		// alone.
		m_record = Control.instance().getRecord(conidex);
	}
	
	/**
	 * A row without a conidex counts as a dummy; PositionData then leaves its ConidEx null.
	 */
	public boolean isDummy() {
		return BaseUtils.isNull(conidex());
	}
	
	/**
	 * Cash is detected only from the partition row type matching the fixed code, not from the
	 * security type.
	 */
	public boolean isCash() {
		return BaseUtils.equals(Integer.valueOf(16), partitionRowType());
	}

	public String conidex() {
		return FixTags.CONIDEX.get(this);
	}

	/**
	 * Parses the conid and the exchange out of the same conidex string, so both depend on its
	 * format.
	 */
	public int conid() {
		return ConidEx.parseConid(FixTags.CONIDEX.get(this));
	}

	public String exch() {
		return ConidEx.parseExchange(FixTags.CONIDEX.get(this));
	}

	public String listingExchange() {
		return FixTags.LISTING_EXCHANGE.get(this);
	}

	@Override
	public String secType() {
		return FixTags.SEC_TYPE.get(this);
	}
	
	@Override
	public boolean isEventTrading() {
		// A missing event-trading tag is read as false, which lets PositionUtils.exercisable
		// continue.
		return S.safeUnbox(FixTags.IS_EVENT_TRADING.get(this), false);
	}

	public String contractDescription() {
		return FixTags.CONTRACT_DESCRIPTION_1.get(this);
	}

	public String contractDescription2() {
		return FixTags.CONTRACT_DESCRIPTION_2.get(this);
	}

	public String contractDescription3() {
		return FixTags.CONTRACT_DESCRIPTION_3.get(this);
	}

	public String contractDescription4() {
		return FixTags.CONTRACT_DESCRIPTION_4.get(this);
	}

	public String companyName() {
		return FixTags.COMPANY_NAME.get(this);
	}

	public String symbol() {
		return FixTags.SYMBOL.get(this);
	}

	public String formattedUnrealizedPnl() {
		return FixTags.FORMATTED_UNREALIZED_PNL.get(this);
	}

	public String marketValue() {
		return FixTags.MARKET_VALUE.get(this);
	}

	@Override
	public String position() {
		return FixTags.POSITION.get(this);
	}

	public int priceRenderingHint() {
		return FixTags.PRICE_RENDIRING_HINT.getInt(this);
	}

	@Override
	public String formattedPosition() {
		return FixTags.FORMATTED_POSITION.get(this);
	}

	public String volume() {
		return FixTags.VOLUME.get(this);
	}

	public String ask() {
		return FixTags.ASK_PRICE.get(this);
	}

	public String askSize() {
		return FixTags.ASK_SIZE.get(this);
	}

	public String bid() {
		return FixTags.BID_PRICE.get(this);
	}

	public String bidSize() {
		return FixTags.BID_SIZE.get(this);
	}

	public String open() {
		return FixTags.OPEN.get(this);
	}

	public String close() {
		return FixTags.CLOSE.get(this);
	}

	public String high() {
		return FixTags.HIGH.get(this);
	}

	public String low() {
		return FixTags.LOW.get(this);
	}

	public String avgDailyVol() {
		return FixTags.AVG_DAILY_VOL.get(this);
	}

	public String costBasis() {
		return FixTags.COST_BASIS.get(this);
	}

	public String dailyPnl() {
		return FixTags.DAILY_PNL.get(this);
	}

	public String dailyPnlPercent() {
		return FixTags.DAILY_PNL_PERC.get(this);
	}

	public String realizedPnl() {
		return FixTags.REALIZED_PNL.get(this);
	}

	public String unrealizedPnlPercent() {
		return FixTags.UNREALIZED_PNL_PERC.get(this);
	}

	public String dividendYield() {
		return FixTags.DIVIDEND_YIELD.get(this);
	}

	public String dividendDate() {
		return FixTags.EX_DATE.get(this);
	}

	public String dividendAmount() {
		return FixTags.DIVIDEND_AMOUNT.get(this);
	}

	public String delta() {
		return FixTags.DELTA_GREEK.get(this);
	}

	public String gamma() {
		return FixTags.GAMMA_GREEK.get(this);
	}

	public String theta() {
		return FixTags.THETA_GREEK.get(this);
	}

	public String vega() {
		return FixTags.VEGA_GREEK.get(this);
	}
	
	/**
	 * Returns the raw Boolean, so callers must handle null when the tag is absent.
	 */
	public Boolean impactTradeEligible() {
		return FixTags.IMPACT_TRADE_ELIGIBLE.get(this);
	}
	
	public String optionExerciseShortDescription() {
		return FixTags.OPTION_EXERCISE_SHORT_DESCRIPTION.get(this);
	}
	
	public String optionExerciseExpiration() {
		return FixTags.OPTION_EXERCISE_EXPIRATION.get(this);
	}

    /**
     * Combines the global chart capabilities from Control with this row's own period list, then
     * filters by security type, falling back on TimePeriod.DEF_PERIODS.
     */
    public String availableChartPeriods() {
        return chartCapabilities().getAvailableChartPeriods(secType(), TimePeriod.DEF_PERIODS);
    }

    /**
     * Builds a new CapabilityRecords on every call, so there is no caching between calls.
     */
    public CapabilityRecords chartCapabilities() {
        return new CapabilityRecords(Control.instance().chartCapabilities(),
                getAvailableChartPeriods());
    }

    public String getAvailableChartPeriods() {
        return FixTags.AVAILABLE_CHART_PERIODS.get(this);
    }
	
	public boolean halted() {
		// Only bit 0 of the attribute mask means halted. For example 3 (binary 11) gives true and
		// 2 (binary 10) gives false; a missing tag gives false.
		final Long val = FixTags.WIDE_PRICE_ATTRIBUTES.get(this);
		return val != null && (val & 0x1l) != 0;
	}
	
	public String serverId() {
		return FixTags.SERVER_ID.get(this);
	}
	
	public String lastPrice() {
		return FixTags.LAST_PRICE.get(this);
	}

	public String lastSize() {
		return FixTags.LAST_SIZE.get(this);
	}
	
	public String calendarDaysToLtd() {
		return FixTags.CALENDAR_DAYS_TO_LTD.get(this);
	}

	public String changePrice() {
		return FixTags.CHANGE_PRICE.get(this);
	}

	public String changePriceFormatted() {
		return FixTags.CHANGE_PRICE_FORMATTED.get(this);
	}

	public String changePercent() {
		return FixTags.CHANGE_PERCENT.get(this);
	}

	public String timeValuePercent() {
		return FixTags.TIME_VALUE_PERCENT.get(this);
	}

	public String avgPrice() {
		return FixTags.AVERAGE_PRICE.get(this);
	}

	public String mktDataAvailability() {
		return FixTags.MARKET_DATA_AVAILABILITY.get(this);
	}

	public int tickerDirection() {
	    // A missing ticker tag gives 0, so callers always receive a primitive.
	    final Integer t = FixTags.TICKER.get(this);
        return t == null ? 0 : t;
	}
	
	public String availableComboTypes() {
		return FixTags.AVAILABLE_COMBO_TYPES.get(this);
	}
	
	public String bidNBBOExchangeCodes() {
		return FixTags.BID_NBBO_EXCHANGE_CODES.get(this);
	}

	public String askNBBOExchangeCodes() {
		return FixTags.ASK_NBBO_EXCHANGE_CODES.get(this);
	}

	public String lastNBBOExchangeCodes() {
		return FixTags.LAST_NBBO_EXCHANGE_CODES.get(this);
	}

	public String bboExchange() {
		return FixTags.BBO_EXCHANGE.get(this);
	}
	
	public String optionExerciseZigzag(){
		// A forced setting in Control overrides the tag and returns the string "true" whatever the
		// message holds.
		return Control.instance().forceOptionExerciseZigzag()? "true" : FixTags.OPTION_EXERCISE_ZIGZAG.get(this);
	}

	public Double inTheMoney() {
		return FixTags.IN_THE_MONEY.get(this);
	}

	public String inTheMoneyFormatted() {
		return FixTags.FORMATTED_IN_THE_MONEY.get(this);
	}

	public String totalBenefits() {
		return FixTags.TOTAL_BENEFITS.get(this);
	}

	public String optimalAction() {
		return FixTags.OPTIMAL_ACTION.get(this);
	}

	public boolean baseCurrency() {
		// A missing tag is read as false.
		final Boolean val = FixTags.BASE_VALUE_CONVERSION.get(this);
		return val == null ? false : val;
	}

	public String currency() {
		return FixTags.CURRENCY.get(this);
	}

	/**
	 * Both conid accessors turn the Integer tag into a string and return null when it is absent.
	 */
	public String ultimateUnderlyingConid() {
		final Integer val = FixTags.ULTIMATE_UNDERLYING_CONID.get(this);
		
		return val != null ? val.toString() : null;
	}

	public String underlyingConid() {
		final Integer val = FixTags.UNDERLYING_CONID.get(this);
		
		return val != null ? val.toString() : null;
	}

	/**
	 * Truncated description for display; computed and cached only when
	 * futures disambiguation is not allowed.
	 */
	public String truncatedDescription() {
		// Computes the value only while the cache is empty and futures disambiguation is off. If
		// disambiguation is on and nothing was cached earlier, it returns null. An empty result is
		// recomputed on the next call.
		if (BaseUtils.isNull(m_truncatedDescription)
				&& !Control.instance().allowedFeatures().allowFuturesDisambiguation()) {
			m_truncatedDescription = StringUtils.truncateDescription(secType(),
					contractDescription());
		}

		return m_truncatedDescription;
	}

	public Integer partitionRowType() {
		return FixTags.PARTITION_ROW_TYPE.get(this);
	}
	
	public String positionContext() {
		// With position context disabled this returns null, which also drops the context from the
		// leg record lookup in attachRecord.
		if (!Control.instance().allowedFeatures().allowPositionContext())
			return null;
		
		return FixTags.POSITION_CONTEXT.get(this);
	}
	
	public String positionProperties() {
		// Reads the tag once and caches it when it is non-null. While the feature is off, only an
		// already cached value is returned, and otherwise null.
		if (m_positionProperties == null && Control.instance().allowedFeatures().allowBelteVia()) {
			m_positionProperties = FixTags.POSITION_PROPERTY.get(this);
		}
		return m_positionProperties;
	}

	/**
	 * A flag test is a substring test on the properties string. For example "TB" makes both
	 * isTotalCashPosition and isBaseCurrencyPosition true; null properties make every flag false.
	 */
	public final boolean hasPositionProperyFlag(final String flag) {
		final String val = positionProperties();

		if (val != null) {
			return val.contains(flag);
		}

		return false;
	}

	public boolean isTotalCashPosition() {
		return hasPositionProperyFlag("T");
	}

	public boolean isBaseCurrencyPosition() {
		return hasPositionProperyFlag("B");
	}

	public boolean isCloseCashActionAllowed() {
		return hasPositionProperyFlag("C");
	}

	public boolean isCloseCashActionDisabled() {
		return hasPositionProperyFlag("D");
	}

	/**
	 * Header rows are recognized solely by fixed conidex strings, so they carry no partition row
	 * type check.
	 */
	public boolean isCashHeaderRow() {
		return "-334".equals(conidex());
	}
	
	public boolean isMetalsHeaderRow() {
		return "-335".equals(conidex());
	}
	
	public boolean showComboPositionAggregationContext() {
		if (!Control.instance().allowedFeatures().allowPositionContext()) {
			return false;
		}
		
		// A missing tag gives false, and so does a disabled position-context feature, whatever the
		// tag holds.
		final Boolean value = FixTags.SHOW_POSITION_CONTEXT.get(this);

		return value != null ? value : false;
	}

	public String impactEffect() {
		return FixTags.IMPACT_EFFECT.get(this);
	}

	public String impactFlag() {
		return FixTags.IMPACT_FLAGS.get(this);
	}
	
	public String extPosHolder() {
		// When the Record simulation switch is on, a fixed holder string replaces the tag value
		// for every position.
		return Record.s_simulateExtPosHolder ? "PaXoS" : FixTags.EXTERNAL_POSITION_HOLDER.get(this);
	}
	
	public String directedExchange() {
		return FixTags.DIRECTED_EXCHANGE.get(this);
	}
	
	public String cdSectionsIds() {
		return FixTags.REUTERS2_CD_SECTIONS.get(this);
	}
	
	/**
	 * Merges another position's tags into this one: tags missing here are added and present ones
	 * are overwritten. Tags found only here are kept, so the merge never removes data.
	 */
	public void update(final Position position) {
		for (final FixTag tag : position.tags()) {
			if (this.get(tag.tagDescription()) == null) {
				this.add(tag);
			} else {
				this.update(tag);
			}
		}
	}
	
	public boolean isLeg() {
		return m_isLeg;
	}

	public Map legs() {
		return m_legs;
	}

	public Position parentPosition() {
		return m_parentPosition;
	}

	/**
	 * Changes only the link; m_isLeg and m_record are not recomputed, so call attachRecord again
	 * if the record must follow the new parent.
	 */
	public void parentPosition(final Position parentPosition) {
		m_parentPosition = parentPosition;
	}

	public Record record() {
		return m_record;
	}

	public void record(Record record) {
		m_record = record;
	}
}
