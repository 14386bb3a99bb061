/*
 * Holds the live market data and position state of one contract, identified by a ConidEx, and
 * turns incoming frames into per-field change sets for listeners. onMarketData hands each frame to
 * the Control worker, or runs it inline when there is none. onMarketDataImpl then reads every
 * known FIX tag, records the old and new value in the MktDataChangesSet, stores the new value and
 * notifies the MktDataListeners once at the end. subscribe and unsubscribe maintain that listener
 * set, compare the requested flags before and after each change, and ask Control to resend market
 * data requests, which createMktDataRequest builds from the current flags. Descriptive data lives
 * in a SharedRecordData obtained per ConidEx through getOrCreate and is read through delegating
 * getters. clear and clearOnAccountChange reset per-record values and report the reset to
 * listeners.
 */
package control;

import account.AccountAnnotateData;

import chart.CapabilityRecords;
import chart.ChartType;
import chart.TimeSeriesKey;

import com.lannelor.activity.orders.orderconditions.PriceTriggerMethod;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractDetails;
import contract.IContractDetailsProcessor;
import contract.QuoteInfoAndPermissionWrapper;
import contract.SecType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lang.CL;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.MarketRequest;
import mktdata.MktDataField;
import mktdata.MktDataListeners;
import mktdata.UDataFlagMask;

import org.json.JSONException;
import org.json.JSONObject;

import portfolio.PartitionAllocation;
import portfolio.PartitionAllocationData;
import portfolio.PositionUtils;

import utils.BaseWorker;
import utils.Log;
import utils.PairData;
import utils.S;
import utils.StringUtils;

/**
 * Acts as position, price and conidEx/secType provider for code that accepts those interfaces; for
 * example PositionUtils reads the position string through IPositionProvider in positionNotZero and
 * related checks.
 */
public class Record extends AbstractRecord implements PositionUtils.IPositionProvider, IPriceProvider, IConidExSecTypeProvider {

    /**
     * A contract-details-4 value that starts with this prefix ("gt" followed by the field
     * separator) carries a widget list rather than section/param pairs. onMarketDataImpl strips
     * the prefix and stores the rest in m_cdMonolithWebappWidgets.
     */
    public static final String IMPACT_CD_WIDGETS_PREFIX = "gt" + FixUtils.FLD_SEP;
    /**
     * Shared placeholder record built on an empty ConidEx. Its constructor goes through
     * generateServerId, so building it at class load uses up one value of s_server.
     */
    public static final Record NULL = new Record(new ConidEx(""));

    /**
     * Test switches. When set, extPosHolder and contractClarificationType return a fixed simulated
     * value instead of the one from m_sharedRecordData. They are static, so they affect every
     * record at once.
     */
    public static boolean s_simulateExtPosHolder = false;
    public static boolean s_simulateContractClarificationType = false;
    /**
     * Most fields below hold the latest raw string for one FIX tag. A field stays null until its
     * tag first arrives. Frames that omit the tag leave it as it is, so values persist across
     * partial updates until clear or clearOnAccountChange resets them.
     */
    public String m_lastSize;
    public String m_changePrice;
    /**
     * Cache for changePriceFormatted(); null means stale. It is reset whenever a new change price,
     * price rendering hint or security type arrives, and by clear, because
     * calcChangePriceFormatted depends on all three inputs.
     */
    public String m_changePriceFormatted;
    public String m_changePercent;
    public String m_timeValuePercent;
    public String m_bidPrice;
    public String m_bidSize;
    public String m_askPrice;
    public String m_askSize;
    public String m_dailyPnl;
    public String m_dailyPnlPercent;
    public String m_unrealizedPnlPercent;
    public String m_realizedPnl;
    public String m_volume;
    /**
     * Numeric counterpart of m_volume, filled from the integer VOLUME_RAW tag and reported under
     * its own MktDataField, so listeners can pick the raw or the formatted form.
     */
    public Integer m_volumeRaw;
    public String m_feeRate;
    public String m_high;
    public String m_low;
    public String m_open;
    public String m_close;
    public String m_avgDailyVolume;
    public String m_pe;
    public String m_eps;
    public String m_position;
    public String m_formattedPosition;
    public String m_marketValue;
    public String m_marketValueLong;
    public String m_averagePrice;
    public String m_costBasis;
    public String m_unrealizedPnl;
    public String m_formattedUnrealizedPnl;
    public String m_52weekOpen;
    public String m_52weekHigh;
    public String m_52weekLow;
    public String m_dividend;
    public String m_dividendYield;
    public String m_exDate;
    public String m_pcratio;
    public String m_marketcap;
    public String m_exchangeTimezone;
    public String m_histVol;
    public String m_optImpVol;
    public String m_histVolPct;
    public String m_histVolClosePct;
    public String m_account;
    /**
     * Created lazily by getPartitionAllocationData and updated in place from partitioned position
     * frames. clear and clearOnAccountChangeImp drop it, so the next access starts from a new
     * empty instance.
     */
    public PartitionAllocationData m_partitionAllocationData;
    public String m_delta;
    public String m_gamma;
    public String m_theta;
    public String m_vega;
    public String m_bboExchange;
    public String m_askNBBOExchangeCodes;
    public String m_bidNBBOExchangeCodes;
    public String m_lastNBBOExchangeCodes;
    public String m_snapshotTime;
    /**
     * True while a snapshot request is outstanding. It is reset to false when a SNAPSHOT_TIME tag
     * arrives or when clearSnapshotTimestamps runs. getPassedFromSnapshot trusts m_snapshotTime
     * only while this is false. Because it is atomic, it can be flipped from another thread
     * without taking this record's lock.
     */
    public AtomicBoolean m_snapshotRequestSent = new AtomicBoolean(false);
    /**
     * Local wall-clock millis of the last snapshot request, set through lastSnapshotRequestTime.
     * getPassedFromSnapshot falls back to it whenever no usable server timestamp exists.
     * clearSnapshotTimestamps resets it to 0.
     */
    public long m_lastSnapshotRequestTime;
    public String m_vwap;
    public String m_ivLastHistVolPct;
    public String m_putCallInterest;
    public String m_putCallVolume;
    public String m_optVolume;
    public String m_optVolumeChange;
    public String m_ivLast;
    public String m_ivClose;
    public String m_ivChange;
    public String m_midPrice;
    public String m_partialCloseComboPosition;
    public String m_underlyingConid;
    /**
     * ultimateUnderlyingConid() prefers this value and falls back to m_underlyingConid while it is
     * null.
     */
    public String m_ultimateUnderlyingConid;
    public String m_relatedPositions;
    public String m_relatedPositionsAll;
    public String m_markPrice;
    public String m_futOpenInterest;
    public String m_lastYield;
    public String m_optionExerciseZigzag;
    /**
     * Numeric in-the-money value. The formatted string goes to m_inTheMoneyFormatted, and both are
     * reported under MktDataField.IN_THE_MONEY.
     */
    public Double m_inTheMoney;
    /**
     * Descriptive data assigned as a side effect of getSharedData. The many delegating getters
     * dereference it without a null check, so it must be set before any of them is called.
     */
    public SharedRecordData m_sharedRecordData;
    public String m_inTheMoneyFormatted;
    public String m_totalBenefits;
    public String m_optimalAction;
    public String m_bondReport;
    /**
     * Keys are section names and values are the parameter string, or null when a section came
     * without parameters. A new map is built on each update, so the diff carries distinct old and
     * new objects.
     */
    public Map m_webSectionsAndParamsCD4; // section -> params
    public String m_cdMonolithWebappWidgets; // widgets list for the monolith webapp
    public ConidEx m_parentConidExch;
    public Boolean m_allowInConditionalOrders;
    public String m_issueDate;
    public String m_ivForExpiry;
    public String m_currency;
    public Boolean m_impactTradeEligible;
    public String m_impactBackendAnalystRating;
    public String m_impactBackendCompanyName;
    public String m_impactBackendIndustry;
    public String m_impactBackendSymbol;
    public QuoteInfoAndPermissionWrapper m_quoteInfoAndPermission;
    public String m_shortableShares;
    public Integer m_shortableSharesRaw;
    public String m_marginCombined;
    public String m_ssoServiceParams;
    public String m_impliedVolatility;
    public String m_multiplier;
    public String m_spread;
    public String m_lastTradingDate;
    public Boolean m_showPositionContext;
    public String m_positionContextRequest;
    public Boolean m_hasBaseValueConversion;
    public AccountAnnotateData m_accountAnnotateData;
    /**
     * Parsed from the JSON text of the MARGIN tag. A frame whose text cannot be parsed is logged
     * and leaves the previous object in place.
     */
    public JSONObject m_margin;

    public String m_profitProbability;
    public String m_maxLoss;
    public String m_breakEven;
    public String m_maxReturn;
    public String m_openInterest;
    public String m_breakEvenPercentage;
    public String m_breakEvenSell;
    public String m_profitProbabilitySell;
    public String m_breakEvenPercentageSell;
    public String m_conidExFlipped;
    public Boolean m_canClosePosition;
    public String m_closeTradeDate;
    public String m_parentLipperId;
    public String m_fundExchangeType;
    /**
     * Set from the EXPIRY_TYPE tag or through the expiryType setter. createMktDataRequest sends it
     * only when a listener asked for MktDataField.EXPIRY_TYPE.
     */
    public Integer m_expiryType;

    /**
     * Null until the first subscribe. unsubscribe drops it again once no flags remain and the data
     * is cleared, and clear(true) also drops it.
     */
    public MktDataListeners m_listeners;
    /**
     * When true, the last unsubscribe keeps the field values instead of calling clear(false). The
     * keepData argument of unsubscribe does the same for a single call.
     */
    public boolean m_keepDataOnUnsubscribe;
    /**
     * Counter behind generateServerId. It is static and shared by all records, and it is
     * incremented on each call and never reset.
     */
    public static int s_server = 0;

    // used only for sorting snapshots
    public boolean m_isSortingSnapshot;
    /**
     * Links a record and its sorting-snapshot twin in both directions. getSortingSnapshotRecord
     * sets the link on both sides when it first creates the twin.
     */
    public Record m_sortingSnapshotRecord;

    /**
     * Resolved from the MARKET_TRADING_HOUR_STATUS string by matching MktOpenStatus keys. A string
     * that matches no key leaves the previous value.
     */
    public MktOpenStatus m_marketTradingHourStatus;
    public Long m_marketTimeTillOpen;
    public Long m_marketTimeTillClose;
    public String m_fundClassificationDetails;
    public String m_totalNetExpense;
    public String m_truncatedDescription;
    /**
     * Price trigger method ids for this contract, with the default method's id filtered out. It
     * keeps its old value when a frame lists only the default.
     */
    public List m_availablePriceTriggerMethodIds;
    public Boolean m_canShowTaxLots;

    /**
     * Three views of the contract-details sections tag: the recognised CdSectionWrapperId objects,
     * their local names in the same order, and the raw comma-split ids exactly as received,
     * including ones that were not recognised.
     */
    public List m_availableCDSections, m_availableCDSectionsNames, m_rawCDSectionsNames;


    /**
     * Takes the next generated server id ("Q" followed by the counter), so each record built this
     * way gets a fresh tag.
     */
    public Record(ConidEx conidExch) {
        super(conidExch, generateServerId());
    }

    /**
     * Uses a server tag supplied by the caller and leaves the static counter untouched.
     */
    public Record(ConidEx conidExch, String serverTag) {
        super(conidExch, serverTag);
    }

    /**
     * This getter and the ones following it down to asxProductData read from m_sharedRecordData.
     * Records that share that object therefore report the same descriptive values.
     */
    public int priceRenderingHint() { return m_sharedRecordData.priceRenderingHint(); }

    public int researchCapabilities() {
        return m_sharedRecordData.researchCapabilities();
    }

    public String calendarDaysToLtd(){return m_sharedRecordData.calendarDaysToLtd();}

    /**
     * Bond yields are not stored in fields here. Each call looks them up by FIX tag through
     * getValueByFixTag.
     */
    public String bidYield(){
        return getValueByFixTag(FixTags.YIELD_BID.fixId());
    }

    public String askYield(){
        return getValueByFixTag(FixTags.YIELD_ASK.fixId());
    }

    public JSONObject bondData() {
        return m_sharedRecordData.bondData();
    }

    public String orgType() {
        return m_sharedRecordData.orgType();
    }

    public String debtClass() {
        return m_sharedRecordData.debtClass();
    }

    public String bondType() {
        return m_sharedRecordData.bondType();
    }

    public String stateCode() {
        return m_sharedRecordData.stateCode();
    }

    public String[] tradingIneligibilityReasons() {
        return m_sharedRecordData.tradingIneligibilityReasons();
    }

    public Boolean canTrade() {
        return m_sharedRecordData.canTrade();
    }

    @Override
    public String loggerPrefix() {
        return "Record with conidEx '" + conidExch() + "'";
    }

    public String isin() {
        return m_sharedRecordData.isin();
    }

    /**
     * A missing flag counts as false, so the close-position action stays off until the server
     * sends CAN_CLOSE_POSITION as true.
     */
    public boolean canClosePosition() {
        return S.safeUnbox(m_canClosePosition, false);
    }

    /**
     * Null means either the server never sent the flag or the feature gate in onMarketDataImpl
     * rejected it. Both cases read as false.
     */
    public boolean showPositionContext() {
        return m_showPositionContext == null ? false : m_showPositionContext;
    }

    public String impactEffect() {
        return m_sharedRecordData.impactEffect();
    }

    public String impactFlag() {
        return m_sharedRecordData.impactFlag();
    }

    public Integer hasTradingPermission() {
        return m_sharedRecordData.hasTradingPermission();
    }

    /**
     * While s_simulateContractClarificationType is set, every record reports the same fixed
     * clarification type regardless of its shared data.
     */
    public String contractClarificationType() {
        return s_simulateContractClarificationType ? "CRYPTO_PAXOS" : m_sharedRecordData.contractClarificationType();
    }

    public  String  exchangeLocationIcon() { return m_sharedRecordData.exchangeLocationIcon(); }

    public  String  exchangeLocation() { return m_sharedRecordData.exchangeLocation(); }

    public String assetClass() {
        return m_sharedRecordData.assetClass();
    }

    public JSONObject asxProductData() { return m_sharedRecordData.asxProductData(); }

    /**
     * Falls back to the direct underlying when no ultimate underlying is known. For example, with
     * m_ultimateUnderlyingConid null and m_underlyingConid "123", the method returns "123".
     */
    public String ultimateUnderlyingConid() {
        return BaseUtils.isNotNull(m_ultimateUnderlyingConid) ? m_ultimateUnderlyingConid : m_underlyingConid;
    }

    /**
     * When Control forces it, the method returns a long fixed tooltip text in place of the value
     * received from the server.
     */
    public String optionExerciseZigzag() {
        return Control.instance().forceOptionExerciseZigzag()
                ? "Long tooltip for testing. Click to expand. Long tooltip for testing. Click to expand. Long tooltip for testing. Click to expand. Long tooltip for testing. Click to expand."
                : m_optionExerciseZigzag;
    }

    public boolean hasBaseValueConversion() {
        return m_hasBaseValueConversion == null ? false : m_hasBaseValueConversion;
    }

    /**
     * Joins the server ids of the recognised sections with commas; for example, two sections with
     * ids 5 and 9 give "5,9". It returns an empty string when the list is null or empty. Each
     * element is cast to CdSectionWrapperId, so the list must hold only that type.
     */
    public String availableCDSectionsAsString() {
        StringBuilder sb = new StringBuilder();
        if (!S.isNull(m_availableCDSections)) {
            for(Object o : m_availableCDSections) {
                CdSectionWrapperId sec = (CdSectionWrapperId) o;
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(sec.serverId());
            }
        }
        return sb.toString();
    }

    /**
     * Returns null, not an empty string, when no section map was received. Names are joined with
     * commas in HashMap iteration order, which is not guaranteed to match the order the server
     * sent.
     */
    public String webSectionNamesAsString() {
        if (!BaseUtils.isNull(m_webSectionsAndParamsCD4)) {
            StringBuilder sb = new StringBuilder();
            for (String webSec : (Set<String>) m_webSectionsAndParamsCD4.keySet()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(webSec);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Null stays null, so callers can tell unknown from false. A known true becomes false for
     * event-trading contracts; for example, shared true together with isEventTrading() true
     * returns false.
     */
    public Boolean exitStrategyAvailable() {
        return m_sharedRecordData.exitStrategyAvailable() != null ? m_sharedRecordData.exitStrategyAvailable() && !isEventTrading() : null; // fallback - leave null
    }

    /**
     * A null from the shared data reads as false, so a contract without this information is
     * treated as not supporting physical delivery.
     */
    public boolean supportsPhysicalDelivery() {
        return m_sharedRecordData.supportsPhysicalDelivery() != null && m_sharedRecordData.supportsPhysicalDelivery();
    }

    public Boolean swapAllowed() {
        return m_sharedRecordData.swapAllowed();
    }

    public Boolean estimatedPriceRangeAvailable() { return m_sharedRecordData.estimatedPriceRangeAvailable(); }

    /**
     * Reads the core allocation of the partition data, creating empty partition data first if none
     * exists. It returns null when there is no core allocation.
     */
    public String independentPositionFormatted() {
        PartitionAllocation coreAllocation = getPartitionAllocationData().coreAllocation();
        return coreAllocation != null ? coreAllocation.formattedPosition() : null;
    }

    /**
     * Same lookup as independentPositionFormatted, but returns the raw position of the core
     * allocation.
     */
    public String independentPosition() {
        PartitionAllocation coreAllocation = getPartitionAllocationData().coreAllocation();
        return coreAllocation != null ? coreAllocation.pos() : null;
    }

    /**
     * While s_simulateExtPosHolder is set, every record reports the same fixed holder instead of
     * the value from its shared data.
     */
    public String extPosHolder() {
        return s_simulateExtPosHolder ? "PaXoS" : m_sharedRecordData.extPosHolder();
    }

    public String directedExchange() {
        return m_sharedRecordData.directedExchange();
    }

    /**
     * A null from the shared data reads as false.
     */
    public boolean usOvernightTrading() {
        return m_sharedRecordData.usOvernightTrading() != null && m_sharedRecordData.usOvernightTrading();
    }

    public String financialLensAlignment() {
        return m_sharedRecordData.financialLensAlignment();
    }

    public String financialLensFlags() {
        return m_sharedRecordData.financialLensFlags();
    }

    public String futuresExchanges() {
        return m_sharedRecordData.futuresExchanges();
    }

    /**
     * A missing flag reads as false, so the contract is kept out of conditional orders until the
     * server allows it.
     */
    public boolean allowInConditionalOrders() {
        return m_allowInConditionalOrders != null && m_allowInConditionalOrders;
    }

    public String priceScale() {
        return m_sharedRecordData.priceScale();
    }

    public String minMov() {
        return m_sharedRecordData.minMov();
    }

    public String minMov2() {
        return m_sharedRecordData.minMov2();
    }

    @Override
    public Boolean restrictChart() {
        return m_sharedRecordData.restrictChart();
    }

    /**
     * Besides returning the shared data, this assigns m_sharedRecordData, and that assignment is
     * what makes the delegating getters usable.
     */
    @Override
    public SharedAbstractRecordData getSharedData(ConidEx conId) {
        return m_sharedRecordData = SharedRecordData.getOrCreate(conId);
    }


    /**
     * Increments the static counter and prefixes "Q", so the first call yields "Q1" and the next
     * "Q2". Building NULL uses up one value.
     */
    public static String generateServerId() {
        s_server++;
        return "Q" + String.valueOf(s_server);
    }

    @Override
    public void onMarketData(final BaseMessage frame, final MktDataChangesSet diffData) {
        BaseWorker worker = Control.instance().workerInstance();
        if (worker != null) {
            worker.registerTask(() -> onMarketDataImpl(frame, diffData));
        } else {
            onMarketDataImpl(frame, diffData);
        }
    }


    /**
     * Applies one frame. The base class and the shared data take their part first. Every tag below
     * then follows one pattern: read the tag and, only when it is present, add (fix id, field, old
     * value, new value) to diffData and store the new value. Absent tags leave fields untouched.
     * Order matters in places, since the POSITION check can wipe values that later tags in the
     * same frame refill.
     */
    public final void onMarketDataImpl(BaseMessage frame, MktDataChangesSet diffData) {
        super.onMarketData(frame, diffData);

        m_sharedRecordData.onMarketDataImpl(frame, diffData);

        FixTags.StringTagDescription AVAILABLE_PRICE_TRIGGER_METHOD_IDS1 = FixTags.AVAILABLE_PRICE_TRIGGER_METHOD_IDS;
        String availablePriceTriggerMethodIds = AVAILABLE_PRICE_TRIGGER_METHOD_IDS1.get(frame);

        if (availablePriceTriggerMethodIds != null) {
            // The ids arrive as one ";"-separated string. For example, "D;A;B", where D is the
            // default method's id, becomes [A, B] after the filter below.
            List priceTriggerMethodIds = StringUtils.split(availablePriceTriggerMethodIds, ";");

            priceTriggerMethodIds = (List) priceTriggerMethodIds.stream().filter(s -> !Objects.equals(PriceTriggerMethod.DEFAULT.getId(), s)).collect(Collectors.toList());

            // A list that held only the default id is ignored, so an earlier non-empty list
            // survives such a frame.
            if (!priceTriggerMethodIds.isEmpty()) {
                diffData.add(AVAILABLE_PRICE_TRIGGER_METHOD_IDS1.fixId(), MktDataField.AVAILABLE_PRICE_TRIGGER_METHOD_IDS, m_availablePriceTriggerMethodIds, priceTriggerMethodIds);
                m_availablePriceTriggerMethodIds = priceTriggerMethodIds;
            }
        }


        FixTags.StringTagDescription EXCHANGE_TIMEZONE1 = FixTags.EXCHANGE_TIMEZONE;
        String exchangeTimezone = EXCHANGE_TIMEZONE1.get(frame);
        if (exchangeTimezone != null) {
            diffData.add(EXCHANGE_TIMEZONE1.fixId(), MktDataField.EXCHANGE_TIMEZONE, m_exchangeTimezone, exchangeTimezone);
            m_exchangeTimezone = exchangeTimezone;
        }

        FixTags.StringTagDescription FEE_RATE1 = FixTags.FEE_RATE;
        String feeRate = FEE_RATE1.get(frame);
        if (feeRate != null) {
            diffData.add(FEE_RATE1.fixId(), MktDataField.FEE_RATE, m_feeRate, feeRate);
            m_feeRate = feeRate;
        }

        FixTags.StringTagDescription LAST_PRICE1 = FixTags.LAST_PRICE;
        String lastPrice = LAST_PRICE1.get(frame);
        if (lastPrice != null) {
            // The last price is kept in the base class, so the old and new values go through the
            // lastPrice accessors rather than a field of this class.
            diffData.add(LAST_PRICE1.fixId(), MktDataField.LAST_PRICE, lastPrice(), lastPrice);
            lastPrice(lastPrice);
        }

        FixTags.StringTagDescription LAST_SIZE1 = FixTags.LAST_SIZE;
        String lastSize = LAST_SIZE1.get(frame);
        if (lastSize != null) {
            diffData.add(LAST_SIZE1.fixId(), MktDataField.LAST_SIZE, m_lastSize, lastSize);
            m_lastSize = lastSize;
        }

        FixTags.StringTagDescription CHANGE_PRICE1 = FixTags.CHANGE_PRICE;
        String changePrice = CHANGE_PRICE1.get(frame);
        if (changePrice != null) {
            diffData.add(CHANGE_PRICE1.fixId(), MktDataField.CHANGE_PRICE, m_changePrice, changePrice);
            m_changePrice = changePrice;
            // Drops the cached formatted change so that changePriceFormatted recomputes it from
            // the new raw value.
            m_changePriceFormatted = null;
        }

        FixTags.StringTagDescription CHANGE_PERCENT1 = FixTags.CHANGE_PERCENT;
        String changePercent = CHANGE_PERCENT1.get(frame);
        if (changePercent != null) {
            diffData.add(CHANGE_PERCENT1.fixId(), MktDataField.CHANGE_PERCENT, m_changePercent, changePercent);
            m_changePercent = changePercent;
        }

        FixTags.StringTagDescription TIME_VALUE_PERCENT1 = FixTags.TIME_VALUE_PERCENT;
        String timeValuePercent = TIME_VALUE_PERCENT1.get(frame);
        if (timeValuePercent != null) {
            diffData.add(TIME_VALUE_PERCENT1.fixId(), MktDataField.TIME_VALUE_PERCENT, m_timeValuePercent, timeValuePercent);
            m_timeValuePercent = timeValuePercent;
        }

        FixTags.StringTagDescription BID_PRICE1 = FixTags.BID_PRICE;
        String bidPrice = BID_PRICE1.get(frame);
        if (bidPrice != null) {
            diffData.add(BID_PRICE1.fixId(), MktDataField.BID_PRICE, m_bidPrice, bidPrice);
            m_bidPrice = bidPrice;
        }

        FixTags.StringTagDescription BID_SIZE1 = FixTags.BID_SIZE;
        String bidSize = BID_SIZE1.get(frame);
        if (bidSize != null) {
            diffData.add(BID_SIZE1.fixId(), MktDataField.BID_SIZE, m_bidSize, bidSize);
            m_bidSize = bidSize;
        }

        FixTags.StringTagDescription ASK_PRICE1 = FixTags.ASK_PRICE;
        String askPrice = ASK_PRICE1.get(frame);
        if (askPrice != null) {
            diffData.add(ASK_PRICE1.fixId(), MktDataField.ASK_PRICE, m_askPrice, askPrice);
            m_askPrice = askPrice;
        }

        FixTags.StringTagDescription ASK_SIZE1 = FixTags.ASK_SIZE;
        String askSize = ASK_SIZE1.get(frame);
        if (askSize != null) {
            diffData.add(ASK_SIZE1.fixId(), MktDataField.ASK_SIZE, m_askSize, askSize);
            m_askSize = askSize;
        }

        FixTags.StringTagDescription VOLUME1 = FixTags.VOLUME;
        String volume = VOLUME1.get(frame);
        if (volume != null) {
            diffData.add(VOLUME1.fixId(), MktDataField.VOLUME, m_volume, volume);
            m_volume = volume;
        }

        FixTags.IntTagDescription VOLUME_RAW1 = FixTags.VOLUME_RAW;
        Integer volumeRaw = VOLUME_RAW1.get(frame);
        if (volumeRaw != null) {
            diffData.add(VOLUME_RAW1.fixId(), MktDataField.VOLUME_RAW, m_volumeRaw, volumeRaw);
            m_volumeRaw = volumeRaw;
        }

        FixTags.StringTagDescription HIGH1 = FixTags.HIGH;
        String high = HIGH1.get(frame);
        if (high != null) {
            diffData.add(HIGH1.fixId(), MktDataField.HIGH, m_high, high);
            m_high = high;
        }

        FixTags.StringTagDescription LOW1 = FixTags.LOW;
        String low = LOW1.get(frame);
        if (low != null) {
            diffData.add(LOW1.fixId(), MktDataField.LOW, m_low, low);
            m_low = low;
        }

        FixTags.StringTagDescription OPEN_52_WEEK1 = FixTags.OPEN_52_WEEK;
        String open52Week = OPEN_52_WEEK1.get(frame);
        if (open52Week != null) {
            diffData.add(OPEN_52_WEEK1.fixId(), MktDataField.OPEN_52_WEEK, m_52weekOpen, open52Week);
            m_52weekOpen = open52Week;
        }

        FixTags.StringTagDescription HIGH_52_WEEK1 = FixTags.HIGH_52_WEEK;
        String high52Week = HIGH_52_WEEK1.get(frame);
        if (high52Week != null) {
            diffData.add(HIGH_52_WEEK1.fixId(), MktDataField.HIGH_52_WEEK, m_52weekHigh, high52Week);
            m_52weekHigh = high52Week;
        }

        FixTags.StringTagDescription LOW_52_WEEK1 = FixTags.LOW_52_WEEK;
        String low52Week = LOW_52_WEEK1.get(frame);
        if (low52Week != null) {
            diffData.add(LOW_52_WEEK1.fixId(), MktDataField.LOW_52_WEEK, m_52weekLow, low52Week);
            m_52weekLow = low52Week;
        }

        FixTags.StringTagDescription OPEN1 = FixTags.OPEN;
        String open = OPEN1.get(frame);
        if (open != null) {
            diffData.add(OPEN1.fixId(), MktDataField.OPEN, m_open, open);
            m_open = open;
        }

        FixTags.StringTagDescription CLOSE1 = FixTags.CLOSE;
        String close = CLOSE1.get(frame);
        if (close != null) {
            diffData.add(CLOSE1.fixId(), MktDataField.CLOSE, m_close, close);
            m_close = close;
        }

        FixTags.StringTagDescription PARTIAL_CLOSE_COMBO_POSITION1 = FixTags.PARTIAL_CLOSE_COMBO_POSITION;
        String partialClosePosition = PARTIAL_CLOSE_COMBO_POSITION1.get(frame);
        if (partialClosePosition != null) {
            diffData.add(PARTIAL_CLOSE_COMBO_POSITION1.fixId(), MktDataField.PARTIAL_CLOSE_COMBO_POSITION, m_partialCloseComboPosition, partialClosePosition);
            m_partialCloseComboPosition = partialClosePosition;
        }

        FixTags.IntTagDescription underlyingConid1 = FixTags.UNDERLYING_CONID;
        Integer underlyingConid = underlyingConid1.get(frame);
        if (underlyingConid != null) {
            // Conids arrive as integers but are stored and reported as strings. The diff's new
            // value uses the same toString form as the stored one, so the two always match.
            diffData.add(underlyingConid1.fixId(), MktDataField.UNDERLYING_CONID, m_underlyingConid, underlyingConid.toString());
            m_underlyingConid = underlyingConid.toString();
        }

        FixTags.IntTagDescription uultimateUnderlyingConid1 = FixTags.ULTIMATE_UNDERLYING_CONID;
        Integer ultimateUnderlyingConid = uultimateUnderlyingConid1.get(frame);
        if (ultimateUnderlyingConid != null) {
            diffData.add(uultimateUnderlyingConid1.fixId(), MktDataField.ULTIMATE_UNDERLYING_CONID, m_ultimateUnderlyingConid, ultimateUnderlyingConid.toString());
            m_ultimateUnderlyingConid = ultimateUnderlyingConid.toString();
        }


        FixTags.StringTagDescription POSITION1 = FixTags.POSITION;
        String position = POSITION1.get(frame);
        if (position != null) {
            // A drop to "0" from a known position clears market value, average price, cost basis,
            // formatted unrealized P&L and daily P&L, and adds no diff entries for them. A
            // first-ever "0", while m_position is still null, clears nothing. Those tags are
            // processed further down, so values sent in the same frame are stored again
            // afterwards.
            if (BaseUtils.isNotNull(m_position) && BaseUtils.equals("0", position)) {
                clearPositionData();
            }
            diffData.add(POSITION1.fixId(), MktDataField.POSITION, m_position, position);
            m_position = position;
        }

        FixTags.StringTagDescription FORMATTED_POSITION1 = FixTags.FORMATTED_POSITION;
        String formattedPosition = FORMATTED_POSITION1.get(frame);
        if (formattedPosition != null) {
            diffData.add(FORMATTED_POSITION1.fixId(), MktDataField.FORMATTED_POSITION, m_formattedPosition, formattedPosition);
            m_formattedPosition = formattedPosition;
        }

        FixTags.StringTagDescription MARKET_VALUE1 = FixTags.MARKET_VALUE;
        String marketValue = MARKET_VALUE1.get(frame);
        if (marketValue != null) {
            diffData.add(MARKET_VALUE1.fixId(), MktDataField.MARKET_VALUE, m_marketValue, marketValue);
            m_marketValue = marketValue;
        }

        FixTags.StringTagDescription AVERAGE_PRICE1 = FixTags.AVERAGE_PRICE;
        String averagePrice = AVERAGE_PRICE1.get(frame);
        if (averagePrice != null) {
            diffData.add(AVERAGE_PRICE1.fixId(), MktDataField.AVERAGE_PRICE, m_averagePrice, averagePrice);
            m_averagePrice = averagePrice;
        }

        FixTags.StringTagDescription UNREALIZED_PNL1 = FixTags.UNREALIZED_PNL;
        String unrealizedPnl = UNREALIZED_PNL1.get(frame);
        if (unrealizedPnl != null) {
            diffData.add(UNREALIZED_PNL1.fixId(), MktDataField.UNREALIZED_PNL, m_unrealizedPnl, unrealizedPnl);
            m_unrealizedPnl = unrealizedPnl;
        }

        FixTags.StringTagDescription DAILY_PNL1 = FixTags.DAILY_PNL;
        String dailyPnl = DAILY_PNL1.get(frame);
        if (dailyPnl != null) {
            diffData.add(DAILY_PNL1.fixId(), MktDataField.DAILY_PNL, m_dailyPnl, dailyPnl);
            m_dailyPnl = dailyPnl;
        }

        FixTags.StringTagDescription DAILY_PNL_PERC1 = FixTags.DAILY_PNL_PERC;
        String dailyPnlPercent = DAILY_PNL_PERC1.get(frame);
        if (dailyPnlPercent != null) {
            diffData.add(DAILY_PNL_PERC1.fixId(), MktDataField.DAILY_PNL_PCT, m_dailyPnlPercent, dailyPnlPercent);
            m_dailyPnlPercent = dailyPnlPercent;
        }

        FixTags.StringTagDescription UNREALIZED_PNL_PERC1 = FixTags.UNREALIZED_PNL_PERC;
        String unrealizedPnlPercent = UNREALIZED_PNL_PERC1.get(frame);
        if (unrealizedPnlPercent != null) {
            diffData.add(UNREALIZED_PNL_PERC1.fixId(), MktDataField.UNREALIZED_PNL_PERC, m_unrealizedPnlPercent, unrealizedPnlPercent);
            m_unrealizedPnlPercent = unrealizedPnlPercent;
        }

        FixTags.StringTagDescription REALIZED_PNL1 = FixTags.REALIZED_PNL;
        String realizedPnl = REALIZED_PNL1.get(frame);
        if (realizedPnl != null) {
            diffData.add(REALIZED_PNL1.fixId(), MktDataField.REALIZED_PNL, m_realizedPnl, realizedPnl);
            m_realizedPnl = realizedPnl;
        }

        FixTags.StringTagDescription FORMATTED_UNREALIZED_PNL1 = FixTags.FORMATTED_UNREALIZED_PNL;
        String formattedUnrealizedPnl = FORMATTED_UNREALIZED_PNL1.get(frame);
        if (formattedUnrealizedPnl != null) {
            diffData.add(FORMATTED_UNREALIZED_PNL1.fixId(), MktDataField.FORMATTED_UNREALIZED_PNL, m_formattedUnrealizedPnl, formattedUnrealizedPnl);
            m_formattedUnrealizedPnl = formattedUnrealizedPnl;
        }

        // Any hint value other than Integer.MAX_VALUE counts as a new rendering hint and
        // invalidates the formatted change cache, because calcChangePriceFormatted depends on the
        // hint.
        if (FixTags.PRICE_RENDIRING_HINT.getInt(frame) != Integer.MAX_VALUE) {
            m_changePriceFormatted = null;
        }

        FixTags.StringTagDescription AVG_DAILY_VOL1 = FixTags.AVG_DAILY_VOL;
        String avgDailyVol = AVG_DAILY_VOL1.get(frame);
        if (avgDailyVol != null) {
            diffData.add(AVG_DAILY_VOL1.fixId(), MktDataField.AVG_DAILY_VOLUME, m_avgDailyVolume, avgDailyVol);
            m_avgDailyVolume = avgDailyVol;
        }

        FixTags.StringTagDescription PE1 = FixTags.PE;
        String pe = PE1.get(frame);
        if (pe != null) {
            diffData.add(PE1.fixId(), MktDataField.PE, m_pe, pe);
            m_pe = pe;
        }

        FixTags.StringTagDescription EPS1 = FixTags.EPS;
        String eps = EPS1.get(frame);
        if (eps != null) {
            diffData.add(EPS1.fixId(), MktDataField.EPS, m_eps, eps);
            m_eps = eps;
        }

        FixTags.StringTagDescription PCRATIO1 = FixTags.PCRATIO;
        String pcratio = PCRATIO1.get(frame);
        if (pcratio != null) {
            diffData.add(PCRATIO1.fixId(), MktDataField.PCRATIO, m_pcratio, pcratio);
            m_pcratio = pcratio;
        }

        FixTags.StringTagDescription MARKETCAP1 = FixTags.MARKETCAP;
        String marketcap = MARKETCAP1.get(frame);
        if (marketcap != null) {
            diffData.add(MARKETCAP1.fixId(), MktDataField.MARKETCAP, m_marketcap, marketcap);
            m_marketcap = marketcap;
        }

        FixTags.StringTagDescription DIVIDEND1 = FixTags.DIVIDEND;
        String dividend = DIVIDEND1.get(frame);
        if (dividend != null) {
            diffData.add(DIVIDEND1.fixId(), MktDataField.DIVIDEND, m_dividend, dividend);
            m_dividend = dividend;
        }

        FixTags.StringTagDescription DIVIDEND_YIELD1 = FixTags.DIVIDEND_YIELD;
        String dividendYield = DIVIDEND_YIELD1.get(frame);
        if (dividendYield != null) {
            diffData.add(DIVIDEND_YIELD1.fixId(), MktDataField.DIVIDEND_YIELD, m_dividendYield, dividendYield);
            m_dividendYield = dividendYield;
        }

        FixTags.StringTagDescription EX_DATE1 = FixTags.EX_DATE;
        String exDate = EX_DATE1.get(frame);
        if (exDate != null) {
            diffData.add(EX_DATE1.fixId(), MktDataField.EX_DATE, m_exDate, exDate);
            m_exDate = exDate;
        }

        FixTags.StringTagDescription OPTIONS_IMPL_VOLATILITY1 = FixTags.OPTIONS_IMPL_VOLATILITY;
        String optimpvol = OPTIONS_IMPL_VOLATILITY1.get(frame);
        if (optimpvol != null) {
            diffData.add(OPTIONS_IMPL_VOLATILITY1.fixId(), MktDataField.OPT_IMPL_VOL, m_optImpVol, optimpvol);
            m_optImpVol = optimpvol;
        }

        FixTags.StringTagDescription HISTORIC_VOL1 = FixTags.HISTORIC_VOL;
        String histvol = HISTORIC_VOL1.get(frame);
        if (histvol != null) {
            diffData.add(HISTORIC_VOL1.fixId(), MktDataField.HISTORIC_VOL, m_histVol, histvol);
            m_histVol = histvol;
        }

        FixTags.StringTagDescription HISTORIC_VOL_PCT1 = FixTags.HISTORIC_VOL_PCT;
        String histvolPct = HISTORIC_VOL_PCT1.get(frame);
        if (histvolPct != null) {
            diffData.add(HISTORIC_VOL_PCT1.fixId(), MktDataField.HISTORICAL_VOL_PCT, m_histVolPct, histvolPct);
            m_histVolPct = histvolPct;
        }

        FixTags.StringTagDescription HISTORIC_VOL_CLOSE_PCT1 = FixTags.HISTORIC_VOL_CLOSE_PCT;
        String histvolClosePct = HISTORIC_VOL_CLOSE_PCT1.get(frame);
        if (histvolClosePct != null) {
            diffData.add(HISTORIC_VOL_CLOSE_PCT1.fixId(), MktDataField.HISTORICAL_VOL_CLOSE_PCT, m_histVolClosePct, histvolClosePct);
            m_histVolClosePct = histvolClosePct;
        }

        FixTags.StringTagDescription COST_BASIS1 = FixTags.COST_BASIS;
        String costBasisStr = COST_BASIS1.get(frame);
        if (costBasisStr != null) {
            diffData.add(COST_BASIS1.fixId(), MktDataField.COST_BASIS, m_costBasis, costBasisStr);
            m_costBasis = costBasisStr;
        }

        // A new security type also invalidates the cached formatted change, since
        // calcChangePriceFormatted rewrites only cash contracts.
        if (FixTags.SEC_TYPE.get(frame) != null) {
            m_changePriceFormatted = null;
        }

        FixTags.LongTagDescription WIDE_PRICE_ATTRIBUTES1 = FixTags.WIDE_PRICE_ATTRIBUTES;
        Long whitePriceAttrs = WIDE_PRICE_ATTRIBUTES1.get(frame);
        if (whitePriceAttrs != null) {
            // The old value is always given as null, so every frame that carries this tag is
            // reported as a change. The bits themselves are applied by processWhitePriceAttribs.
            diffData.add(WIDE_PRICE_ATTRIBUTES1.fixId(), MktDataField.WIDE_PRICE_ATTRIBUTES, null, whitePriceAttrs);
            processWhitePriceAttribs(whitePriceAttrs.longValue());
        }

        FixTags.StringTagDescription AVAILABLE_COMBO_TYPES1 = FixTags.AVAILABLE_COMBO_TYPES;
        String availComboTypes = AVAILABLE_COMBO_TYPES1.get(frame);
        if (availComboTypes != null) {
            // Combo types are kept in the base class, so the old value comes from the
            // availComboTypes getter and the new one is stored through its setter.
            diffData.add(AVAILABLE_COMBO_TYPES1.fixId(), MktDataField.COMBO_CAPABILITIES, availComboTypes(), availComboTypes);
            availComboTypes(availComboTypes);
        }

        FixTags.IntTagDescription EXPIRY_TYPE1 = FixTags.EXPIRY_TYPE;
        Integer expiryType = EXPIRY_TYPE1.get(frame);
        if (expiryType != null) {
            diffData.add(EXPIRY_TYPE1.fixId(), MktDataField.EXPIRY_TYPE, m_expiryType, expiryType);
            m_expiryType = expiryType;
        }

        // The account is stored without a diff entry, so on its own it never causes a listener to
        // be notified.
        String account = FixTags.ACCOUNT.get(frame);
        if (account != null) {
            m_account = account;
        }

        // Partition updates go into the lazily created allocation data. The raw string stays in
        // partitionedPositionData, which the end of this method checks before notifying partition
        // listeners.
        String partitionedPositionData = FixTags.PARTITIONED_POSITION_DATA.get(frame);
        if (partitionedPositionData != null) {
            PartitionAllocationData data = getPartitionAllocationData();
            if (data != null) {
                data.applyUpdate(partitionedPositionData);
            }
        }

        FixTags.IntTagDescription TICKER1 = FixTags.TICKER;
        Integer ticker = TICKER1.get(frame);
        if (ticker != null) {
            // The tick direction is kept in the base class and reported with its previous value
            // read through tickerDirection().
            diffData.add(TICKER1.fixId(), MktDataField.TICKER, tickerDirection(), ticker);
            tickerDirection(ticker.intValue());
        }

        FixTags.StringTagDescription DELTA_GREEK1 = FixTags.DELTA_GREEK;
        String delta = DELTA_GREEK1.get(frame);
        if (delta != null) {
            diffData.add(DELTA_GREEK1.fixId(), MktDataField.DELTA_GREEK, m_delta, delta);
            m_delta = delta;
        }

        FixTags.StringTagDescription GAMMA_GREEK1 = FixTags.GAMMA_GREEK;
        String gamma = GAMMA_GREEK1.get(frame);
        if (gamma != null) {
            diffData.add(GAMMA_GREEK1.fixId(), MktDataField.GAMMA_GREEK, m_gamma, gamma);
            m_gamma = gamma;
        }

        FixTags.StringTagDescription THETA_GREEK1 = FixTags.THETA_GREEK;
        String theta = THETA_GREEK1.get(frame);
        if (theta != null) {
            diffData.add(THETA_GREEK1.fixId(), MktDataField.THETA_GREEK, m_theta, theta);
            m_theta = theta;
        }

        FixTags.StringTagDescription VEGA_GREEK1 = FixTags.VEGA_GREEK;
        String vega = VEGA_GREEK1.get(frame);
        if (vega != null) {
            diffData.add(VEGA_GREEK1.fixId(), MktDataField.VEGA_GREEK, m_vega, vega);
            m_vega = vega;
        }

        FixTags.StringTagDescription BBO_EXCHANGE1 = FixTags.BBO_EXCHANGE;
        String bboExch = BBO_EXCHANGE1.get(frame);
        if (bboExch != null) {
            diffData.add(BBO_EXCHANGE1.fixId(), MktDataField.BBO_EXCHANGE_MAP, m_bboExchange, bboExch);
            m_bboExchange = bboExch;
        }

        FixTags.StringTagDescription NBBO_EXCHANGE_CODES_BID = FixTags.BID_NBBO_EXCHANGE_CODES;
        String bidNBBOExchangeCodes = NBBO_EXCHANGE_CODES_BID.get(frame);
        if (bidNBBOExchangeCodes != null) {
            diffData.add(NBBO_EXCHANGE_CODES_BID.fixId(), MktDataField.BID_NBBO_EXCHANGE_CODES, m_bidNBBOExchangeCodes, bidNBBOExchangeCodes);
            m_bidNBBOExchangeCodes = bidNBBOExchangeCodes;
        }

        FixTags.StringTagDescription ASK_NBBO_EXCHANGE_CODES = FixTags.ASK_NBBO_EXCHANGE_CODES;
        String askNBBOExchangeCodes = ASK_NBBO_EXCHANGE_CODES.get(frame);
        if (askNBBOExchangeCodes != null) {
            diffData.add(ASK_NBBO_EXCHANGE_CODES.fixId(), MktDataField.ASK_NBBO_EXCHANGE_CODES, m_askNBBOExchangeCodes, askNBBOExchangeCodes);
            m_askNBBOExchangeCodes = askNBBOExchangeCodes;
        }

        FixTags.StringTagDescription LAST_NBBO_EXCHANGE_CODES_LAST = FixTags.LAST_NBBO_EXCHANGE_CODES;
        String lastNBBOExchangeCodes = LAST_NBBO_EXCHANGE_CODES_LAST.get(frame);
        if (lastNBBOExchangeCodes != null) {
            diffData.add(LAST_NBBO_EXCHANGE_CODES_LAST.fixId(), MktDataField.LAST_NBBO_EXCHANGE_CODES, m_lastNBBOExchangeCodes, lastNBBOExchangeCodes);
            m_lastNBBOExchangeCodes = lastNBBOExchangeCodes;
        }

        // Feeds the server clock offset that getPassedFromSnapshot subtracts. It is neither stored
        // on this record nor reported in the diff.
        Long serverTime = FixTags.SERVER_TIME.get(frame);
        if (serverTime != null) {
            Control.instance().updateServerTimeDiff(serverTime);
        }

        // A snapshot answer has arrived, so the outstanding-request flag is cleared and
        // getPassedFromSnapshot will use this server timestamp.
        String snapshotTime = FixTags.SNAPSHOT_TIME.get(frame);
        if (snapshotTime != null) {
            m_snapshotTime = snapshotTime;
            snapshotRequestSent().set(false);
        }

        FixTags.StringTagDescription VWAP1 = FixTags.VWAP;
        String vwap = VWAP1.get(frame);
        if (vwap != null) {
            diffData.add(VWAP1.fixId(), MktDataField.VWAP, m_vwap, vwap);
            m_vwap = vwap;
        }

        FixTags.StringTagDescription IV_LAST_HIST_VOL_PCT1 = FixTags.IV_LAST_HIST_VOL_PCT;
        String ivLastHistVolPct = IV_LAST_HIST_VOL_PCT1.get(frame);
        if (ivLastHistVolPct != null) {
            diffData.add(IV_LAST_HIST_VOL_PCT1.fixId(), MktDataField.IV_LAST_HIST_VOL_PCT, m_ivLastHistVolPct, ivLastHistVolPct);
            m_ivLastHistVolPct = ivLastHistVolPct;
        }

        FixTags.StringTagDescription PUT_CALL_INTEREST1 = FixTags.PUT_CALL_INTEREST;
        String putCallInterest = PUT_CALL_INTEREST1.get(frame);
        if (putCallInterest != null) {
            diffData.add(PUT_CALL_INTEREST1.fixId(), MktDataField.PUT_CALL_INTEREST, m_putCallInterest, putCallInterest);
            m_putCallInterest = putCallInterest;
        }

        FixTags.StringTagDescription PUT_CALL_VOLUME1 = FixTags.PUT_CALL_VOLUME;
        String putCallVolume = PUT_CALL_VOLUME1.get(frame);
        if (putCallVolume != null) {
            diffData.add(PUT_CALL_VOLUME1.fixId(), MktDataField.PUT_CALL_VOLUME, m_putCallVolume, putCallVolume);
            m_putCallVolume = putCallVolume;
        }

        FixTags.StringTagDescription OPT_VOLUME1 = FixTags.OPT_VOLUME;
        String optVolume = OPT_VOLUME1.get(frame);
        if (optVolume != null) {
            diffData.add(OPT_VOLUME1.fixId(), MktDataField.OPT_VOLUME, m_optVolume, optVolume);
            m_optVolume = optVolume;
        }

        FixTags.StringTagDescription OPT_VOLUME_CHANGE1 = FixTags.OPT_VOLUME_CHANGE;
        String optVolumeChange = OPT_VOLUME_CHANGE1.get(frame);
        if (optVolumeChange != null) {
            diffData.add(OPT_VOLUME_CHANGE1.fixId(), MktDataField.OPT_VOLUME_CHANGE_PCT, m_optVolumeChange, optVolumeChange);
            m_optVolumeChange = optVolumeChange;
        }

        FixTags.StringTagDescription IV_LAST1 = FixTags.IV_LAST;
        String ivLast = IV_LAST1.get(frame);
        if (ivLast != null) {
            diffData.add(IV_LAST1.fixId(), MktDataField.IV_LAST, m_ivLast, ivLast);
            m_ivLast = ivLast;
        }

        FixTags.StringTagDescription IV_CLOSE1 = FixTags.IV_CLOSE;
        String ivClose = IV_CLOSE1.get(frame);
        if (ivClose != null) {
            diffData.add(IV_CLOSE1.fixId(), MktDataField.IV_CLOSE, m_ivClose, ivClose);
            m_ivClose = ivClose;
        }

        FixTags.StringTagDescription IV_CHANGE1 = FixTags.IV_CHANGE;
        String ivChange = IV_CHANGE1.get(frame);
        if (ivChange != null) {
            diffData.add(IV_CHANGE1.fixId(), MktDataField.IV_CHANGE, m_ivChange, ivChange);
            m_ivChange = ivChange;
        }

        FixTags.StringTagDescription IV_FOR_EXPIRY1 = FixTags.IV_FOR_EXPIRY;
        String ivForExpiry = IV_FOR_EXPIRY1.get(frame);
        if (ivForExpiry != null) {
            diffData.add(IV_FOR_EXPIRY1.fixId(), MktDataField.IV_FOR_EXPIRY, m_ivForExpiry, ivForExpiry);
            m_ivForExpiry = ivForExpiry;
        }

        FixTags.StringTagDescription MID_PRICE1 = FixTags.MID_PRICE;
        String midPrice = MID_PRICE1.get(frame);
        if (midPrice != null) {
            diffData.add(MID_PRICE1.fixId(), MktDataField.MID_PRICE, m_midPrice, midPrice);
            m_midPrice = midPrice;
        }

        FixTags.StringTagDescription OPTION_EXERCISE_ZIGZAG1 = FixTags.OPTION_EXERCISE_ZIGZAG;
        String optionExerciseZigzag = OPTION_EXERCISE_ZIGZAG1.get(frame);
        if (optionExerciseZigzag != null) {
            diffData.add(OPTION_EXERCISE_ZIGZAG1.fixId(), MktDataField.OPTION_EXERCISE_ZIGZAG, m_optionExerciseZigzag, optionExerciseZigzag);
            m_optionExerciseZigzag = optionExerciseZigzag;
        }

        FixTags.DoubleTagDescription IN_THE_MONEY1 = FixTags.IN_THE_MONEY;
        Double inTheMoney = IN_THE_MONEY1.get(frame);
        if (inTheMoney != null) {
            diffData.add(IN_THE_MONEY1.fixId(), MktDataField.IN_THE_MONEY, m_inTheMoney, inTheMoney);
            m_inTheMoney = inTheMoney;
        }

        FixTags.StringTagDescription FORMATTED_IN_THE_MONEY1 = FixTags.FORMATTED_IN_THE_MONEY;
        String formattedInTheMoney = FORMATTED_IN_THE_MONEY1.get(frame);
        if (formattedInTheMoney != null) {
            // Reported under the same MktDataField as the numeric in-the-money value, so listeners
            // of that field are told about a change to either form.
            diffData.add(FORMATTED_IN_THE_MONEY1.fixId(), MktDataField.IN_THE_MONEY, m_inTheMoneyFormatted, formattedInTheMoney);
            m_inTheMoneyFormatted = formattedInTheMoney;
        }

        FixTags.StringTagDescription TOTAL_BENEFITS1 = FixTags.TOTAL_BENEFITS;
        String totalBenefits = TOTAL_BENEFITS1.get(frame);
        if (totalBenefits != null) {
            diffData.add(TOTAL_BENEFITS1.fixId(), MktDataField.TOTAL_BENEFITS, m_totalBenefits, totalBenefits);
            m_totalBenefits = totalBenefits;
        }

        FixTags.StringTagDescription OPTIMAL_ACTION1 = FixTags.OPTIMAL_ACTION;
        String optimalAction = OPTIMAL_ACTION1.get(frame);
        if (optimalAction != null) {
            diffData.add(OPTIMAL_ACTION1.fixId(), MktDataField.OPTIMAL_ACTION, m_optimalAction, optimalAction);
            m_optimalAction = optimalAction;
        }

        FixTags.StringTagDescription RELATED_POSITION_DATA1 = FixTags.RELATED_POSITION_DATA;
        String relatedPositionData = RELATED_POSITION_DATA1.get(frame);
        if (relatedPositionData != null) {
            diffData.add(RELATED_POSITION_DATA1.fixId(), MktDataField.RELATED_POSITIONS, m_relatedPositions, relatedPositionData);
            m_relatedPositions = relatedPositionData;
        }

        FixTags.StringTagDescription RELATED_POSITIONS_ALL_DATA1 = FixTags.RELATED_POSITIONS_ALL_DATA;
        String relatedPositionsAllData = RELATED_POSITIONS_ALL_DATA1.get(frame);
        if (relatedPositionsAllData != null) {
            diffData.add(RELATED_POSITIONS_ALL_DATA1.fixId(), MktDataField.RELATED_POSITIONS_ALL, m_relatedPositionsAll, relatedPositionsAllData);
            m_relatedPositionsAll = relatedPositionsAllData;
        }


        FixTags.StringTagDescription MARK_PRICE = FixTags.MARK_PRICE;
        String markPrice = MARK_PRICE.get(frame);
        if (markPrice != null) {
            diffData.add(MARK_PRICE.fixId(), MktDataField.MARK_PRICE, m_markPrice, markPrice);
            m_markPrice = markPrice;
        }

        FixTags.StringTagDescription FUT_OPEN_INTEREST = FixTags.FUT_OPEN_INTEREST;
        String futOpenInterest = FUT_OPEN_INTEREST.get(frame);
        if (futOpenInterest != null) {
            diffData.add(FUT_OPEN_INTEREST.fixId(), MktDataField.FUT_OPEN_INTEREST, m_futOpenInterest, futOpenInterest);
            m_futOpenInterest = futOpenInterest;
        }

        FixTags.StringTagDescription LAST_YIELD = FixTags.LAST_YIELD;
        String lastYield = LAST_YIELD.get(frame);
        if (lastYield != null) {
            diffData.add(LAST_YIELD.fixId(), MktDataField.LAST_YIELD, m_lastYield, lastYield);
            m_lastYield = lastYield;
        }

        FixTags.StringTagDescription ISSUE_DATE = FixTags.ISSUE_DATE;
        String issueDate = ISSUE_DATE.get(frame);
        if (issueDate != null) {
            diffData.add(ISSUE_DATE.fixId(), MktDataField.ISSUE_DATE, m_issueDate, issueDate);
            m_issueDate = issueDate;
        }

        FixTags.StringTagDescription CURRENCY = FixTags.CURRENCY;
        String currency = CURRENCY.get(frame);
        if (currency != null) {
            diffData.add(CURRENCY.fixId(), MktDataField.CURRENCY, m_currency, currency);
            m_currency = currency;
        }

        FixTags.StringTagDescription LAST_TRADING_DATE = FixTags.LAST_TRADING_DATE;
        String lastTradingDate = LAST_TRADING_DATE.get(frame);
        if (lastTradingDate != null) {
            diffData.add(LAST_TRADING_DATE.fixId(), MktDataField.LAST_TRADING_DATE, m_lastTradingDate, lastTradingDate);
            m_lastTradingDate = lastTradingDate;
        }

        FixTags.StringTagDescription BOND_REPORT = FixTags.BOND_REPORT;
        String bondReport = BOND_REPORT.get(frame);
        if (bondReport != null) {
            diffData.add(BOND_REPORT.fixId(), MktDataField.BOND_REPORT, m_bondReport, bondReport);
            m_bondReport = bondReport;
        }

        FixTags.BooleanTagDescription CAN_CLOSE_POSITION = FixTags.CAN_CLOSE_POSITION;
        Boolean canClosePosition = CAN_CLOSE_POSITION.get(frame);
        if (canClosePosition != null) {
            diffData.add(CAN_CLOSE_POSITION.fixId(), MktDataField.CAN_CLOSE_POSITION, m_canClosePosition, canClosePosition);
            m_canClosePosition = canClosePosition;
        }

        FixTags.BooleanTagDescription BASE_VALUE_CONVERSION = FixTags.BASE_VALUE_CONVERSION;
        Boolean hasBaseValueConversion = BASE_VALUE_CONVERSION.get(frame);
        if (hasBaseValueConversion != null) {
            diffData.add(BASE_VALUE_CONVERSION.fixId(), MktDataField.BASE_VALUE_CONVERSION, m_hasBaseValueConversion, hasBaseValueConversion);
            m_hasBaseValueConversion = hasBaseValueConversion;
        }

        FixTags.BooleanTagDescription SHOW_POSITION_CONTEXT = FixTags.SHOW_POSITION_CONTEXT;
        Boolean showPositionContext = SHOW_POSITION_CONTEXT.get(frame);
        if (showPositionContext != null) {
            // The flag is ignored unless the feature is allowed. m_showPositionContext then stays
            // null and showPositionContext() returns false.
            if (Control.instance().allowedFeatures().allowShowPositionContext()) {
                diffData.add(SHOW_POSITION_CONTEXT.fixId(), MktDataField.SHOW_POSITION_CONTEXT, m_showPositionContext, showPositionContext);
                m_showPositionContext = showPositionContext;
            }
        }

        FixTags.StringTagDescription REUTERS2_CD_SECTIONS = FixTags.REUTERS2_CD_SECTIONS;
        String sectionsStr = REUTERS2_CD_SECTIONS.get(frame);
        // The raw comma-split ids are kept every time. The recognised sections and their names
        // replace the previous ones only when at least one id maps to a known section, so an
        // update with only unknown ids keeps the old lists.
        if (BaseUtils.isNotNull(sectionsStr)) {
            m_rawCDSectionsNames = parseCdSectionsData(sectionsStr);
            PairData<List<CdSectionWrapperId>, List<String>> idsAndSectionNames = parseCdSections(m_rawCDSectionsNames);
            List availCDSections = idsAndSectionNames.valOne();
            List cdSectionNames = idsAndSectionNames.valTwo();
            if (availCDSections != null && !availCDSections.isEmpty()) {
                // The wrapper id list is replaced without a diff entry of its own; only the names
                // list is reported to listeners.
                m_availableCDSections = availCDSections;
                diffData.add(REUTERS2_CD_SECTIONS.fixId(), MktDataField.REUTERS2_CD_SECTIONS, m_availableCDSectionsNames, cdSectionNames);
                m_availableCDSectionsNames = cdSectionNames;
            }
        }

        FixTags.StringTagDescription CONTRACT_DETAILS_SECTIONS_4 = FixTags.CONTRACT_DETAILS_SECTIONS_4;
        String cdSections4Str = CONTRACT_DETAILS_SECTIONS_4.get(frame);
        if (BaseUtils.isNotNull(cdSections4Str)) {
            // There are three outcomes. If the feature is allowed and the current app type is
            // AppType.ATWS, the value is parsed into a section-to-params map. Otherwise, if the
            // monolith widgets feature is on and the value starts with the prefix, the rest
            // becomes the widget list. In every other case the widget list is cleared and reported
            // as null.
            if (Control.instance().allowedFeatures().contractDetails4Allowed() && AppType.currentApp() == AppType.ATWS) {
                Map webSectionsAndParamsCD4 = new HashMap();
                // Example: "news<FS>p1<GS>chart", where FS and GS are the field and group
                // separators, gives {news=p1, chart=null}. A repeated section name keeps the
                // params of its last occurrence, because put overwrites.
                List<String> sectionsAndParams = StringUtils.split(cdSections4Str, FixUtils.GRP_SEP);
                for(String strSection : sectionsAndParams) {
                    List<String> sectionData = StringUtils.split(strSection, FixUtils.FLD_SEP);
                    int secSize = sectionData.size();
                    if (secSize > 0) {
                        webSectionsAndParamsCD4.put(sectionData.get(0), secSize > 1 ? sectionData.get(1) : null);
                    }
                }
                diffData.add(FixTags.CONTRACT_DETAILS_SECTIONS_4.fixId(), MktDataField.CONTRACT_DETAILS_SECTIONS_4, m_webSectionsAndParamsCD4, webSectionsAndParamsCD4);
                m_webSectionsAndParamsCD4 = webSectionsAndParamsCD4;
            } else if (AllowedFeatures.allowImpactCDMonolithWebapp() && cdSections4Str.startsWith(IMPACT_CD_WIDGETS_PREFIX)) {
                // For a value that starts with the prefix this takes the remainder; for example,
                // the prefix followed by "a,b" gives "a,b", and a value equal to the prefix gives
                // an empty string.
                String widgets = IMPACT_CD_WIDGETS_PREFIX.length() <= cdSections4Str.length() ? cdSections4Str.substring(IMPACT_CD_WIDGETS_PREFIX.length()) : null;
                diffData.add(CONTRACT_DETAILS_SECTIONS_4.fixId(), MktDataField.CONTRACT_DETAILS_SECTIONS_4, m_cdMonolithWebappWidgets, widgets);
                m_cdMonolithWebappWidgets = widgets;
            } else {
                diffData.add(CONTRACT_DETAILS_SECTIONS_4.fixId(), MktDataField.CONTRACT_DETAILS_SECTIONS_4, m_cdMonolithWebappWidgets, null);
                m_cdMonolithWebappWidgets = null;
            }
        }

        FixTags.BooleanTagDescription IMPACT_TRADE_ELIGIBLE = FixTags.IMPACT_TRADE_ELIGIBLE;
        Boolean impactTradeEligible = IMPACT_TRADE_ELIGIBLE.get(frame);
        if (impactTradeEligible != null) {
            diffData.add(IMPACT_TRADE_ELIGIBLE.fixId(), MktDataField.IMPACT_TRADE_ELIGIBLE, m_impactTradeEligible, impactTradeEligible);
            m_impactTradeEligible = impactTradeEligible;
        }

        FixTags.StringTagDescription QUOTE_INFO_AND_PERMISSIONS = FixTags.QUOTE_INFO_AND_PERMISSIONS;
        String quoteInfoAndPermissionsStr = QUOTE_INFO_AND_PERMISSIONS.get(frame);
        if (BaseUtils.isNotNull(quoteInfoAndPermissionsStr)) {
            // The wrapper is rebuilt from the string on every frame that carries it, so the old
            // and new values in the diff are distinct objects.
            QuoteInfoAndPermissionWrapper quoteInfoAndPermissions = new QuoteInfoAndPermissionWrapper(quoteInfoAndPermissionsStr);
            diffData.add(QUOTE_INFO_AND_PERMISSIONS.fixId(), MktDataField.QUOTE_INFO_AND_PERMISSIONS, m_quoteInfoAndPermission, quoteInfoAndPermissions);
            m_quoteInfoAndPermission = quoteInfoAndPermissions;
        }

        FixTags.StringTagDescription SHORTABLE_SHARES = FixTags.SHORTABLE_SHARES;
        String shortableShares = SHORTABLE_SHARES.get(frame);
        if (shortableShares != null) {
            diffData.add(SHORTABLE_SHARES.fixId(), MktDataField.SHORTABLE_SHARES, m_shortableShares, shortableShares);
            m_shortableShares = shortableShares;
        }

        FixTags.IntTagDescription SHORTABLE_SHARES_RAW = FixTags.SHORTABLE_SHARES_RAW;
        Integer shortableSharesRaw = SHORTABLE_SHARES_RAW.get(frame);
        if (shortableSharesRaw != null) {
            diffData.add(SHORTABLE_SHARES_RAW.fixId(), MktDataField.SHORTABLE_SHARES_RAW, m_shortableSharesRaw, shortableSharesRaw);
            m_shortableSharesRaw = shortableSharesRaw;
        }

        FixTags.StringTagDescription MARGIN_COMBINED = FixTags.MARGIN_COMBINED;
        String marginCombined = MARGIN_COMBINED.get(frame);
        if (marginCombined != null) {
            diffData.add(MARGIN_COMBINED.fixId(), MktDataField.MARGIN_COMBINED, m_marginCombined, marginCombined);
            m_marginCombined = marginCombined;
        }

        FixTags.StringTagDescription SSO_SERVICE_PARAMS = FixTags.SSO_SERVICE_PARAMS;
        String ssoServiceParams = SSO_SERVICE_PARAMS.get(frame);
        if (ssoServiceParams != null) {
            diffData.add(SSO_SERVICE_PARAMS.fixId(), MktDataField.SSO_SERVICE_PARAMS, m_ssoServiceParams, ssoServiceParams);
            m_ssoServiceParams = ssoServiceParams;
        }

        FixTags.StringTagDescription MARKET_VALUE_LONG = FixTags.MARKET_VALUE_LONG;
        String marketValueLong = MARKET_VALUE_LONG.get(frame);
        if (marketValueLong != null) {
            diffData.add(MARKET_VALUE_LONG.fixId(), MktDataField.MARKET_VALUE_LONG, m_marketValueLong, marketValueLong);
            m_marketValueLong = marketValueLong;
        }

        ConidEx conidEx = conidExchObj();
        // Compliance annotations are read only for records whose conid is negative. A null result
        // from createFromBaseMessage leaves the previous annotation in place.
        if (conidEx != null && conidEx.conid() < 0) {
            AccountAnnotateData accountAnnotateData = AccountAnnotateData.createFromBaseMessage(frame);
            if (accountAnnotateData != null) {
                diffData.add(FixTags.COMPLIANCE_ANNOTATE_FIELD.fixId(), MktDataField.COMPLIANCE_ANNOTATION, m_accountAnnotateData, accountAnnotateData);
                m_accountAnnotateData = accountAnnotateData;
            }
        }

        FixTags.StringTagDescription MARGIN = FixTags.MARGIN;
        String marginStr = MARGIN.get(frame);
        if (BaseUtils.isNotNull(marginStr)) {
            // On a parse failure the error is logged, and neither the field nor the diff changes.
            try {
                JSONObject marginJson = new JSONObject(marginStr);
                diffData.add(MARGIN.fixId(), MktDataField.MARGIN, m_margin, marginJson);
                m_margin = marginJson;
            } catch (JSONException e) {
                m_logger.err(".onMarketDataImpl can't parse margin info as JSON. Data: " + marginStr);
            }
        }

        FixTags.StringTagDescription IMPLIED_VOLATILITY_MKT = FixTags.IMPLIED_VOLATILITY_MKT;
        String impliedVolatility = IMPLIED_VOLATILITY_MKT.get(frame);
        if (impliedVolatility != null) {
            diffData.add(IMPLIED_VOLATILITY_MKT.fixId(), MktDataField.IMPLIED_VOLATILITY, m_impliedVolatility, impliedVolatility);
            m_impliedVolatility = impliedVolatility;
        }

        FixTags.StringTagDescription PROFIT_PROBABILITY = FixTags.PROFIT_PROBABILITY;
        String profitProbability = PROFIT_PROBABILITY.get(frame);
        if (profitProbability != null) {
            diffData.add(PROFIT_PROBABILITY.fixId(), MktDataField.PROFIT_PROBABILITY, m_profitProbability, profitProbability);
            m_profitProbability = profitProbability;
        }

        FixTags.StringTagDescription MAX_LOSS = FixTags.MAX_LOSS;
        String maxLoss = MAX_LOSS.get(frame);
        if (maxLoss != null) {
            diffData.add(MAX_LOSS.fixId(), MktDataField.MAX_LOSS, m_maxLoss, maxLoss);
            m_maxLoss = maxLoss;
        }

        FixTags.StringTagDescription BREAK_EVEN = FixTags.BREAK_EVEN;
        String breakEven = BREAK_EVEN.get(frame);
        if (breakEven != null) {
            diffData.add(BREAK_EVEN.fixId(), MktDataField.BREAK_EVEN, m_breakEven, breakEven);
            m_breakEven = breakEven;
        }

        FixTags.StringTagDescription MAX_RETURN = FixTags.MAX_RETURN;
        String maxReturn = MAX_RETURN.get(frame);
        if (maxReturn != null) {
            diffData.add(MAX_RETURN.fixId(), MktDataField.MAX_RETURN, m_maxReturn, maxReturn);
            m_maxReturn = maxReturn;
        }

        FixTags.StringTagDescription OPEN_INTEREST = FixTags.OPEN_INTEREST;
        String openInterest = OPEN_INTEREST.get(frame);
        if (openInterest != null) {
            diffData.add(OPEN_INTEREST.fixId(), MktDataField.OPEN_INTEREST, m_openInterest, openInterest);
            m_openInterest = openInterest;
        }

        FixTags.StringTagDescription BREAK_EVEN_PERCENTAGE = FixTags.BREAK_EVEN_PERCENTAGE;
        String breakEvenPercentage = BREAK_EVEN_PERCENTAGE.get(frame);
        if (breakEvenPercentage != null) {
            diffData.add(BREAK_EVEN_PERCENTAGE.fixId(), MktDataField.BREAK_EVEN_PERCENTAGE, m_breakEvenPercentage, breakEvenPercentage);
            m_breakEvenPercentage = breakEvenPercentage;
        }

        FixTags.StringTagDescription BREAK_EVEN_SELL = FixTags.BREAK_EVEN_SELL;
        String breakEvenNeg = BREAK_EVEN_SELL.get(frame);
        if (breakEvenNeg != null) {
            diffData.add(BREAK_EVEN_SELL.fixId(), MktDataField.BREAK_EVEN_NEG, m_breakEvenSell, breakEvenNeg);
            m_breakEvenSell = breakEvenNeg;
        }

        FixTags.StringTagDescription PROFIT_PROBABILITY_SELL = FixTags.PROFIT_PROBABILITY_SELL;
        String profitProbabilityNeg = PROFIT_PROBABILITY_SELL.get(frame);
        if (profitProbabilityNeg != null) {
            diffData.add(PROFIT_PROBABILITY_SELL.fixId(), MktDataField.PROFIT_PROBABILITY_SELL, m_profitProbabilitySell, profitProbabilityNeg);
            m_profitProbabilitySell = profitProbabilityNeg;
        }

        FixTags.StringTagDescription BREAK_EVEN_PERCENTAGE_SELL = FixTags.BREAK_EVEN_PERCENTAGE_SELL;
        String breakEvenPercentageNeg = BREAK_EVEN_PERCENTAGE_SELL.get(frame);
        if (breakEvenPercentageNeg != null) {
            diffData.add(BREAK_EVEN_PERCENTAGE_SELL.fixId(), MktDataField.BREAK_EVEN_PERCENTAGE_SELL, m_breakEvenPercentageSell, breakEvenPercentageNeg);
            m_breakEvenPercentageSell = breakEvenPercentageNeg;
        }

        FixTags.StringTagDescription MULTIPLIER = FixTags.MULTIPLIER;
        String multiplierStr = MULTIPLIER.get(frame);
        if (multiplierStr != null) {
            diffData.add(MULTIPLIER.fixId(), MktDataField.MULTIPLIER, m_multiplier, multiplierStr);
            m_multiplier = multiplierStr;
        }

        FixTags.StringTagDescription SPREAD = FixTags.SPREAD;
        String spread = SPREAD.get(frame);
        if (spread != null) {
            diffData.add(SPREAD.fixId(), MktDataField.SPREAD, m_spread, spread);
            m_spread = spread;
        }

        FixTags.StringTagDescription MARKET_TRADING_HOUR_STATUS2 = FixTags.MARKET_TRADING_HOUR_STATUS;
        String marketTradingHourStatus = MARKET_TRADING_HOUR_STATUS2.get(frame);
        if (marketTradingHourStatus != null) {
            diffData.add(MARKET_TRADING_HOUR_STATUS2.fixId(), MktDataField.MARKET_TRADING_HOUR_STATUS, m_marketTradingHourStatus, marketTradingHourStatus);
            // The diff records the raw string, while the field holds the matching enum constant. A
            // string that matches no key leaves the field unchanged.
            for (MktOpenStatus s : MktOpenStatus.values()) {
                if (s.key().equals(marketTradingHourStatus)) {
                    m_marketTradingHourStatus = s;
                    break;
                }
            }
        }

        FixTags.StringTagDescription FUND_TOTAL_NET_EXPENSE = FixTags.FUND_TOTAL_NET_EXPENSE;
        String totalNetExpense = FUND_TOTAL_NET_EXPENSE.get(frame);
        if (totalNetExpense != null) {
            diffData.add(FUND_TOTAL_NET_EXPENSE.fixId(), MktDataField.FUND_TOTAL_NET_EXPENSE, m_totalNetExpense, totalNetExpense);
            m_totalNetExpense = totalNetExpense;
        }

        FixTags.StringTagDescription FUND_CLASSIFICATION_DETAILS = FixTags.FUND_CLASSIFICATION_DETAILS;
        String fundClassificationDetails = FUND_CLASSIFICATION_DETAILS.get(frame);
        if (fundClassificationDetails != null) {
            diffData.add(FUND_CLASSIFICATION_DETAILS.fixId(), MktDataField.FUND_CLASSIFICATION_DETAILS, m_fundClassificationDetails, fundClassificationDetails);
            m_fundClassificationDetails = fundClassificationDetails;
        }

        FixTags.LongTagDescription MARKET_TIME_TILL_CLOSE2 = FixTags.MARKET_TIME_TILL_CLOSE;
        Long marketTimeTillCloseLong = MARKET_TIME_TILL_CLOSE2.get(frame);
        if (marketTimeTillCloseLong != null) {
            diffData.add(MARKET_TIME_TILL_CLOSE2.fixId(), MktDataField.MARKET_TIME_TILL_CLOSE, m_marketTimeTillClose, marketTimeTillCloseLong);
            m_marketTimeTillClose = marketTimeTillCloseLong;
        }

        FixTags.LongTagDescription MARKET_TIME_TILL_OPEN2 = FixTags.MARKET_TIME_TILL_OPEN;
        Long marketTimeTillOpenLong = MARKET_TIME_TILL_OPEN2.get(frame);
        if (marketTimeTillOpenLong != null) {
            diffData.add(MARKET_TIME_TILL_OPEN2.fixId(), MktDataField.MARKET_TIME_TILL_OPEN, m_marketTimeTillOpen, marketTimeTillOpenLong);
            m_marketTimeTillOpen = marketTimeTillOpenLong;
        }

        FixTags.BooleanTagDescription ALLOW_IN_CONDITIONAL_ORDERS2 = FixTags.ALLOW_IN_CONDITIONAL_ORDERS;
        Boolean allowInConditionalOrdersBoolean = ALLOW_IN_CONDITIONAL_ORDERS2.get(frame);
        if (allowInConditionalOrdersBoolean != null) {
            diffData.add(ALLOW_IN_CONDITIONAL_ORDERS2.fixId(), MktDataField.ALLOW_IN_CONDITIONAL_ORDERS, m_allowInConditionalOrders, allowInConditionalOrdersBoolean);
            m_allowInConditionalOrders = allowInConditionalOrdersBoolean;
        }

        FixTags.BooleanTagDescription CAN_SHOW_TAXLOTS2 = FixTags.CAN_SHOW_TAXLOTS;
        Boolean canShowTaxlotsBoolean = CAN_SHOW_TAXLOTS2.get(frame);
        if (canShowTaxlotsBoolean  != null) {
            diffData.add(CAN_SHOW_TAXLOTS2.fixId(), MktDataField.CAN_SHOW_TAXLOTS, m_canShowTaxLots, canShowTaxlotsBoolean);
            m_canShowTaxLots = canShowTaxlotsBoolean;
        }


        FixTags.StringTagDescription CONIDEX_FLIPPED1 = FixTags.CONIDEX_FLIPPED;
        String conidExFlipped = CONIDEX_FLIPPED1.get(frame);
        if (conidExFlipped != null) {
            diffData.add(CONIDEX_FLIPPED1.fixId(), MktDataField.CONIDEX_FLIPPED, m_conidExFlipped, conidExFlipped);
            m_conidExFlipped = conidExFlipped;
        }

        FixTags.StringTagDescription CLOSE_TRADE_DATE1 = FixTags.CLOSE_TRADE_DATE;
        String closeTradeDate = CLOSE_TRADE_DATE1.get(frame);
        if (closeTradeDate != null) {
            diffData.add(CLOSE_TRADE_DATE1.fixId(), MktDataField.CLOSE_TRADE_DATE, m_closeTradeDate, closeTradeDate);
            m_closeTradeDate = closeTradeDate;
        }

        FixTags.StringTagDescription PARENT_LIPPER_ID1 = FixTags.PARENT_LIPPER_ID;
        String parentLipperId = PARENT_LIPPER_ID1.get(frame);
        if (parentLipperId != null) {
            diffData.add(PARENT_LIPPER_ID1.fixId(), MktDataField.PARENT_LIPPER_ID, m_parentLipperId, parentLipperId);
            m_parentLipperId = parentLipperId;
        }

        FixTags.StringTagDescription FUND_EXCHANGE_TYPE1 = FixTags.FUND_EXCHANGE_TYPE;
        String fundExchangeType = FUND_EXCHANGE_TYPE1.get(frame);
        if (fundExchangeType != null) {
            diffData.add(FUND_EXCHANGE_TYPE1.fixId(), MktDataField.FUND_EXCHANGE_TYPE, m_fundExchangeType, fundExchangeType);
            m_fundExchangeType = fundExchangeType;
        }

        // Frames that carry MARKET_DATA_AVAILABILITY are sent through the overload without
        // changed-field flags. Other frames pass diffData.flags(), so the notification is keyed by
        // the fields that changed. Partition listeners are told separately, and only when this
        // frame had partitioned position data.
        String marketDataAvailability = FixTags.MARKET_DATA_AVAILABILITY.get(frame);

        if (m_listeners != null) {
            if (marketDataAvailability != null) {
                m_listeners.notifyListeners(this, diffData);
            } else {
                m_listeners.notifyListeners(diffData.flags(), this, diffData);
            }
            if (partitionedPositionData != null) {
                m_listeners.notifyPartitionListener(this);
            }
        }

    }

    /**
     * Clears market data; with clearAll also drops the listeners and the static data.
     */
    @Override
    public synchronized void clear(boolean clearAll) {
        // Base fields are reset first. The block below resets the per-update values on every call.
        // The clearAll block also drops slower-changing data such as the time zone, underlying
        // conids, section maps and the listener set.
        super.clear(clearAll);
        m_lastSize = null;
        m_changePrice = null;
        m_changePriceFormatted = null;
        m_changePercent = null;
        m_timeValuePercent = null;
        m_bidPrice = null;
        m_bidSize = null;
        m_askPrice = null;
        m_askSize = null;
        m_dailyPnl = null;
        m_dailyPnlPercent = null;
        m_unrealizedPnlPercent = null;
        m_realizedPnl = null;
        m_volume = null;
        m_volumeRaw = null;
        m_feeRate = null;
        m_high = null;
        m_low = null;
        m_open = null;
        m_close = null;
        m_avgDailyVolume = null;
        m_pe = null;
        m_eps = null;
        m_costBasis = null;
        m_position = null;
        m_formattedPosition = null;
        m_marketValue = null;
        m_marketValueLong = null;
        m_averagePrice = null;
        m_unrealizedPnl = null;
        m_formattedUnrealizedPnl = null;
        m_52weekOpen = null;
        m_52weekHigh = null;
        m_52weekLow = null;
        m_dividend = null;
        m_dividendYield = null;
        m_exDate = null;
        m_pcratio = null;
        m_marketcap = null;
        m_account = null;
        m_histVolPct = null;
        m_histVolClosePct = null;
        m_partitionAllocationData = null;
        m_delta = null;
        m_gamma = null;
        m_theta = null;
        m_vega = null;
        m_askNBBOExchangeCodes = null;
        m_bidNBBOExchangeCodes = null;
        m_lastNBBOExchangeCodes = null;
        clearSnapshotTimestamps();
        m_vwap = null;
        m_ivLastHistVolPct = null;
        m_putCallInterest = null;
        m_putCallVolume = null;
        m_optVolume = null;
        m_optVolumeChange = null;
        m_ivLast = null;
        m_ivClose = null;
        m_ivChange = null;
        m_ivForExpiry = null;
        m_midPrice = null;
        m_partialCloseComboPosition = null;
        m_relatedPositions = null;
        m_relatedPositionsAll = null;
        m_markPrice = null;
        m_futOpenInterest = null;
        m_lastYield = null;
        m_impactTradeEligible = null;
        // Reset to false rather than null; canClosePosition() returns false in either case.
        m_canClosePosition = false;
        m_margin = null;
        m_quoteInfoAndPermission = null;
        m_shortableShares = null;
        m_shortableSharesRaw = null;
        m_marginCombined = null;
        m_ssoServiceParams = null;
        m_impliedVolatility = null;
        m_multiplier = null;
        m_spread = null;
        m_marketTradingHourStatus = null;
        m_marketTimeTillClose = null;
        m_marketTimeTillOpen = null;
        m_fundClassificationDetails = null;
        m_totalNetExpense = null;
        m_hasBaseValueConversion = null;
        m_breakEven = null;
        m_breakEvenSell = null;
        m_maxLoss = null;
        m_maxReturn = null;
        m_profitProbability = null;
        m_profitProbabilitySell = null;
        m_breakEvenPercentage = null;
        m_breakEvenPercentageSell = null;
        m_conidExFlipped = null;
        m_availablePriceTriggerMethodIds = null;
        if (clearAll) {
            m_exchangeTimezone = null;
            m_histVol = null;
            m_optImpVol = null;
            m_listeners = null;
            m_bboExchange = null;
            m_bondReport = null;
            m_underlyingConid = null;
            m_ultimateUnderlyingConid = null;
            m_webSectionsAndParamsCD4 = null;
            m_cdMonolithWebappWidgets = null;
            m_canShowTaxLots = null;

        }
        // With clearAll the listener set was nulled just above, so this notification only happens
        // on a partial clear. It tells every listener that all realtime fields changed, with no
        // diff, and refreshes the partition listeners.
        if (m_listeners != null) {
            m_listeners.notifyListeners(MktDataField.ALL_REALTIME, this, null);
            m_listeners.notifyPartitionListener(this);
        }
    }

    /**
     * Removes account-bound values: margin and partition data through clearOnAccountChangeImp,
     * then the position and P&L fields. Each one that was non-null is reported as a change to
     * null. Listeners hear nothing when none of them was set, for example on a record that never
     * had a position.
     */
    public void clearOnAccountChange() {
        MktDataChangesSet dataChangesSet = clearOnAccountChangeImp();
        if (m_position != null) {
            dataChangesSet.add(FixTags.POSITION.fixId(), MktDataField.POSITION, m_position, null);
            m_position = null;
        }
        if (m_formattedPosition != null) {
            dataChangesSet.add(FixTags.FORMATTED_POSITION.fixId(), MktDataField.FORMATTED_POSITION, m_formattedPosition, null);
            m_formattedPosition = null;
        }
        if (m_averagePrice != null) {
            dataChangesSet.add(FixTags.AVERAGE_PRICE.fixId(), MktDataField.AVERAGE_PRICE, m_averagePrice, null);
            m_averagePrice = null;
        }
        if (m_unrealizedPnl != null) {
            dataChangesSet.add(FixTags.UNREALIZED_PNL.fixId(), MktDataField.UNREALIZED_PNL, m_unrealizedPnl, null);
            m_unrealizedPnl = null;
        }
        if (m_dailyPnl != null) {
            dataChangesSet.add(FixTags.DAILY_PNL.fixId(), MktDataField.DAILY_PNL, m_dailyPnl, null);
            m_dailyPnl = null;
        }
        if (m_dailyPnlPercent != null) {
            dataChangesSet.add(FixTags.DAILY_PNL_PERC.fixId(), MktDataField.DAILY_PNL_PCT, m_dailyPnlPercent, null);
            m_dailyPnlPercent = null;
        }
        if (m_realizedPnl != null) {
            dataChangesSet.add(FixTags.REALIZED_PNL.fixId(), MktDataField.REALIZED_PNL, m_realizedPnl, null);
            m_realizedPnl = null;
        }
        if (m_formattedUnrealizedPnl != null) {
            dataChangesSet.add(FixTags.FORMATTED_UNREALIZED_PNL.fixId(), MktDataField.FORMATTED_UNREALIZED_PNL, m_formattedUnrealizedPnl, null);
            m_formattedUnrealizedPnl = null;
        }

        if (!dataChangesSet.isEmpty()) {
            if (m_listeners != null) {
                m_listeners.notifyListeners(dataChangesSet.flags(), this, dataChangesSet);
                m_listeners.notifyPartitionListener(this);
            }
        }
    }

    @Override
    public MktDataChangesSet clearOnAccountChangeImp() {
        // Margin gets a diff entry only if it was set. Partition data is dropped without a diff
        // entry and comes back empty on the next getPartitionAllocationData call.
        MktDataChangesSet res = super.clearOnAccountChangeImp();
        m_partitionAllocationData = null;
        if (m_margin != null) {
            res.add(FixTags.MARGIN.fixId(), MktDataField.MARGIN, m_margin, null);
        }
        m_margin = null;
        return res;
    }

    /**
     * Forgets the snapshot timestamp, the outstanding-request flag and the last request time.
     * Until new values arrive, getPassedFromSnapshot therefore measures from 0 and returns the
     * full current time in millis.
     */
    public void clearSnapshotTimestamps() {
        m_snapshotTime = null;
        m_snapshotRequestSent.set(false);
        m_lastSnapshotRequestTime = 0;
    }

    /**
     * A market data request is sent whenever the subscription changes the requested flags, because
     * suppressRequest is false.
     */
    public void subscribe(IRecordListener listener) {
        subscribe(listener, false);
    }

    /**
     * Returns true if MktDataRequest. Should be sent.
     */
    public synchronized boolean subscribe(IRecordListener listener, boolean suppressRequest) {

        // Creates the listener set on first use, snapshots the flags and partition flags, adds the
        // listener, then compares. A change in either means the server request must change. The
        // request is sent now unless suppressRequest is set, and the return value lets a
        // suppressing caller send it later. The new listener is then called once with a null diff
        // so it sees the current values; anything it throws is logged, not rethrown.
        boolean mktDataChanged = false;
        if (listener == null) {
            S.warning("Ignored: record.subscribe with null listener on " + this);
            return false;
        }

        if (m_listeners == null) {
            m_listeners = new MktDataListeners();
        }

        // Copied before add, so the before-snapshot stays fixed for the comparison below.
        List flagsBefore = new ArrayList(m_listeners.flags());
        String ppFlagsBefore = m_listeners.partitionFlags();
        if (Control.logAll()) {
            m_logger.debug(".subscribe lst BEFORE ADD " + listenersToStr());
        }
        List flagsAfter = m_listeners.add(listener);
        if (Control.logAll()) {
            m_logger.debug(".subscribe Listener added for record: " + this);
            m_listeners.printListeners(this);
        }
        String ppFlagsAfter = m_listeners.partitionFlags();
        // Flag lists are compared through MktDataField.isChanged, and partition flags are compared
        // as strings with BaseUtils.equals, so either kind of change alone triggers a new request.
        mktDataChanged = MktDataField.isChanged(flagsBefore, flagsAfter) || !BaseUtils.equals(ppFlagsBefore, ppFlagsAfter);
        Control control = Control.instance();
        if (!suppressRequest && mktDataChanged) {
            control.requestMktData();
        }
        // notify of availability
        control.marketDataAvailabilityListener();
        try {
            listener.onRecordChanged(this, null);
        } catch(Throwable th) {
            m_logger.err(".subscribe record notify error: " + Log.errorDetails(th), th);
        }

        if (Control.logAll()) {
            m_logger.log(".subscribe lst " + listener.flags() + " ADDED  " + listenersToStr(), true);
        }
        return mktDataChanged;
    }

    /**
     * Debug text: "EMPTY" when there is no listener set, otherwise the flags followed by the
     * partition flags.
     */
    public final String listenersToStr() {
        return m_listeners == null ? "EMPTY" : m_listeners.flags() + " PP=" + BaseUtils.notNull(m_listeners.partitionFlags());
    }

    /**
     * Returns true if market data changed.
     */
    public synchronized boolean unsubscribe(IRecordListener listener) {
        // Sends a new market data request when the removal changes the flags, and clears the data
        // if it was the last listener.
        return unsubscribe(listener, false);
    }

    /**
     * Returns true if market data changed.
     */
    public synchronized boolean unsubscribe(IRecordListener listener, boolean suppressRequest) {
        return unsubscribe(listener, suppressRequest, false);
    }

    /**
     * Returns true if market data changed.
     */
    public synchronized boolean unsubscribe(IRecordListener listener, boolean suppressRequest,
                                            boolean keepData) {
        if (listener == null) {
            m_logger.warning(".unsubscribe Ignored: record.unsubscribe with null listener on " + this);
            return false;
        }

        // Mirrors subscribe: it compares flags and partition flags around remove and requests new
        // market data on a change unless suppressRequest is set. It returns false when no listener
        // set exists.
        boolean mktDataChanged = false;
        if (m_listeners != null) {
            if (Control.logAll()) {
                m_logger.debug(".unsubscribe Record lst BEFORE REMOVE " + listenersToStr());
            }
            List flagsBefore = new ArrayList(m_listeners.flags());
            String ppFlagsBefore = m_listeners.partitionFlags();
            m_listeners.remove(listener);
            if (Control.logAll()) {
                m_logger.debug(".unsubscribe Listener removed for record: " + this);
                m_listeners.printListeners(this);
            }
            List flagsAfter = m_listeners.flags();
            String ppFlagsAfter = m_listeners.partitionFlags();
            mktDataChanged = MktDataField.isChanged(flagsBefore, flagsAfter) || !BaseUtils.equals(ppFlagsBefore, ppFlagsAfter);
            if (!suppressRequest && mktDataChanged) {
                Control.instance().requestMktData();
            }
            // The record is cleared and the listener set dropped only when no flags remain, the
            // removal actually changed them, and neither m_keepDataOnUnsubscribe nor keepData asks
            // to keep the data. clear(false) runs while m_listeners is still set, so its
            // notification goes out before the set is nulled.
            if (flagsAfter.size() == 0 && mktDataChanged && !m_keepDataOnUnsubscribe && !keepData) {
                clear(false);
                m_listeners = null;
            }
            if (Control.logAll()) {
                m_logger.log(".unsubscribe Record lst " + listener.flags() + " Removed  " + listenersToStr(), true);
            }

            return mktDataChanged;
        }
        return false;
    }

    public boolean subscribeLegs(IRecordListener listener, boolean suppressRequest) {
        return subscribeUnsubscribeLegs(true, listener, suppressRequest);
    }

    public boolean unsubscribeLegs(IRecordListener listener, boolean suppressRequest) {
        return subscribeUnsubscribeLegs(false, listener, suppressRequest);
    }

    /**
     * For a combo, applies the operation to each leg's record, obtained from Control with this
     * combo and the position context. A non-combo contract does nothing and returns false. After
     * unsubscribing, a leg-aware listener is told to clear its stored flags.
     */
    public final boolean subscribeUnsubscribeLegs(boolean subscribeKindOperation, IRecordListener listener, boolean suppressRequest) {
        ConidEx conidExch = conidExchObj();
        boolean hasChanges = false;
        if (conidExch.isCombo()) {
            Control control = Control.instance();
            List<ConidEx.ComboLeg> legs = conidExch.legs();
            for (ConidEx.ComboLeg leg : legs) {
                Record legRecord = control.getLegRecord(leg.legConidEx(), this.conidExchObj(), positionContextRequest());
                if (subscribeKindOperation) {
                    hasChanges = legRecord.subscribe(listener, suppressRequest);
                } else {
                    hasChanges = legRecord.unsubscribe(listener, suppressRequest);
                }
            }
            if (!subscribeKindOperation && listener instanceof ILegRecordListener) {
                ((ILegRecordListener) listener).clearStoredFlags();
            }
        }
        return hasChanges;
    }

    /**
     * Returns the leg records of a combo in leg order, or an empty list for a non-combo, looked up
     * the same way as in subscribeUnsubscribeLegs.
     */
    public List getLegsList() {
        Control control = Control.instance();
        ConidEx conidExch = conidExchObj();
        List<Record> legsList = new ArrayList<>();
        if (conidExch.isCombo()) {
            List<ConidEx.ComboLeg> legs = conidExch.legs();
            for (ConidEx.ComboLeg leg : legs) {
                Record legRecord = control.getLegRecord(leg.legConidEx(), this.conidExchObj(), positionContextRequest());
                legsList.add(legRecord);
            }
        }
        return legsList;
    }

    /**
     * Synched, to prevent listeners flag changing while composing request.
     */
    public synchronized MarketRequest createMktDataRequest() {
        // Returns null when nobody is subscribed or when neither flags nor partition flags are
        // requested, so the caller sends nothing. The expiry type goes into the request only when
        // EXPIRY_TYPE is among the flags. Combo legs also carry their parent's conidEx, and the
        // sorting-snapshot flag is passed through.
        if (m_listeners != null) {
            List flags = m_listeners.flags();
            String partitionFlags = m_listeners.partitionFlags();
            if (!S.isNull(flags) || BaseUtils.isNotNull(partitionFlags)) {
                Integer expiryType = flags.contains(MktDataField.EXPIRY_TYPE) ? m_expiryType : null;
                MarketRequest mktRequest = new MarketRequest(serverId(), conidExch(), UDataFlagMask.createFromBits(flags), expiryType, partitionFlags, positionContextRequest());
                if (m_parentConidExch != null) {
                    mktRequest.parentComboConidEx(m_parentConidExch.conIdExchange());
                }
                mktRequest.isSortingSnapshot(m_isSortingSnapshot);
                return mktRequest;
            }
        }
        return null;
    }

    public void requestContractDetailsForced(final IContractDetailsProcessor processor, String caller) {
        requestContractDetails(processor, caller, true);
    }

    public void requestContractDetails(final IContractDetailsProcessor processor, String caller) {
        requestContractDetails(processor, caller, false);
    }

    /**
     * Uses the cached contract details unless forced; the cached path calls the processor
     * synchronously. Otherwise it asks Control and, on success, caches the details on this record
     * before passing them to the caller's processor. Failures are forwarded unchanged and cache
     * nothing.
     */
    public final void requestContractDetails(final IContractDetailsProcessor processor, String caller, boolean forced) {
        if (contractDetails() != null && !forced) {
            processor.onTypeMenu(contractDetails());
        } else {
            Control.instance().requestContractDetails(conidExch(), new IContractDetailsProcessor() {
            public void onTypeMenu(ContractDetails details) {
                    contractDetails(details);
                    if (S.debugEnabled()) {
                        S.debug("ContractDetails OK: underlying=" + details.underlying() + "; description=" + details.description() + "; companyName=" + details.companyName()
                                + "; listingExchange=" + details.listingExchange() + "; availableChartPeriods=" + details.availableChartPeriods());
                    }
                    processor.onTypeMenu(details);
                }

                public void fail(String msg) {
                    if (S.extLogEnabled()) {
                        m_logger.log("ContractDetails FAIL: " + msg);
                    }
                    processor.fail(msg);
                }
            }, caller);
        }
    }

    @Override
    public String toString() {
        return "Record[m_conidExch=" + conidExch() + ", " + contractDetails() + "]@" + hashCode();
    }

    /**
     * Lazy: the value is recomputed only after the cache was reset by a new change price,
     * rendering hint or security type, or by clear.
     */
    public String changePriceFormatted() {
        if (m_changePriceFormatted == null) {
            m_changePriceFormatted = calcChangePriceFormatted(m_changePrice, secType(), priceRenderingHint());
        }
        return m_changePriceFormatted;
    }

    /**
     * A record without a conidEx never reports a position. Otherwise the check is delegated to
     * PositionUtils, which reads this record as its position provider.
     */
    public boolean positionNotZero() {
        if (conidExchObj() == null) {
            return false;
        }
        return PositionUtils.positionNotZero(this);
    }

    public boolean positionBiggerThanZero() {
        return PositionUtils.positionBiggerThanZero(this);
    }

    public boolean positionLessThanZero() {
        return PositionUtils.positionLessThanZero(this);
    }

    // for cash pairs strips the leading zeros and dots after the sign; an all-zero value keeps its last char
    public static String calcChangePriceFormatted(String changePrice, String secType, int renderingHint) {
        // Only cash contracts with a rendering hint and a non-null change are rewritten; other
        // inputs come back unchanged. Example: "-0.0012" keeps the sign, skips "0.00" and returns
        // "-12". "0.00" consists only of zeros and dots, so the cut moves back to the last one and
        // the result is "0".
        if (SecType.CASH.key().equals(secType) && (!BaseUtils.isNull(renderingHint)) && BaseUtils.isNotNull(changePrice)) {
            int len = changePrice.length();
            if (len > 1) {
                int start = (changePrice.startsWith("-") || changePrice.startsWith("+")) ? 1 : 0;
                int leadZerosEnd = start;
                int lastZero = start;
                char currChar;
                while (leadZerosEnd < len && ((currChar = changePrice.charAt(leadZerosEnd)) == '0' || currChar == '.')) {
                    lastZero = leadZerosEnd;
                    leadZerosEnd++;
                }
                if (leadZerosEnd >= len) {
                    leadZerosEnd = lastZero;
                }
                if (start != leadZerosEnd) {
                    changePrice = changePrice.substring(0, start) + changePrice.substring(leadZerosEnd);
                }
            }
        }
        return changePrice;
    }

    /**
     * Splits on commas into a fixed-size list backed by an array, so callers cannot add or remove
     * elements. For example, "a,b,c" gives [a, b, c]. String.split drops trailing empty pieces, so
     * "a,b," gives [a, b].
     */
    public static List parseCdSectionsData(String cdSectionsData) {
        return Arrays.asList(cdSectionsData.split(","));
    }

    /**
     * Maps each raw id to a local id and keeps only those that resolve to a known
     * CdSectionWrapperId. The two returned lists stay index-aligned, with an id and its local name
     * at the same position. Unknown ids are dropped without notice, so input made only of unknown
     * ids yields two empty lists.
     */
    public static PairData<List<CdSectionWrapperId>, List<String>> parseCdSections(List cdSectionsData) {
        List<CdSectionWrapperId> availCDSections = new ArrayList<>();
        List<String> cdSectionNames = new ArrayList<>();
        PairData<List<CdSectionWrapperId>, List<String>> idsAndSectionNames = new PairData<List<CdSectionWrapperId>, List<String>>(availCDSections, cdSectionNames);
        cdSectionsData.forEach((Consumer<String>) r2SectionId -> {
            String localId = CdSectionWrapperId.localIdForR2Section(r2SectionId);
            CdSectionWrapperId id = CdSectionWrapperId.byId(localId);
            if (id != null) {
                availCDSections.add(id);
                cdSectionNames.add(localId);
            }
        });
        return idsAndSectionNames;
    }

    /**
     * Never returns null: it creates and stores empty data on first use, or after clear or an
     * account change dropped it.
     */
    public PartitionAllocationData getPartitionAllocationData() {
        PartitionAllocationData data = m_partitionAllocationData;
        if (data == null) {
            data = new PartitionAllocationData();
            m_partitionAllocationData = data;
        }
        return data;
    }

    /**
     * While futures disambiguation is off, the description is computed once and cached. With it
     * on, the method returns whatever was cached before, or null if nothing was.
     */
    public String truncatedDescription() {
        if (BaseUtils.isNull(m_truncatedDescription)) {
            if (!Control.instance().allowedFeatures().allowFuturesDisambiguation()) {
                m_truncatedDescription = StringUtils.truncateDescription(secType(), contractDescription1());
            }
        }
        return m_truncatedDescription;
    }

    /**
     * Futures and cash, or any contract without a first description line, use the truncated
     * description when one exists. Everything else uses the first description line. If the chosen
     * value is still null by BaseUtils.isNull, the conidEx string is returned instead.
     */
    public String getShortSymbol() {
        SecType secType = SecType.get(secType());
        String res = (SecType.isFuture(secType) || SecType.isCash(secType) || BaseUtils.isNull(contractDescription1())) && BaseUtils.isNotNull(truncatedDescription()) ? truncatedDescription() : contractDescription1();
        return BaseUtils.isNull(res) ? conidExch() : res;
    }

    /**
     * Picks chart periods for non-bar charts, bar sizes for bar charts with a bar size set, and
     * supported time periods for bar charts without one. A missing tsKey or missing chart
     * capabilities are logged with a stack trace and yield an empty list, never null.
     */
    public List getTimePeriodOrBarSizeList(TimeSeriesKey tsKey) {
        List res = new ArrayList();
        if (tsKey != null) {
            CapabilityRecords capabilities = getChartCapabilities();
            if (capabilities != null) {
                String secType = secType();
                if (!ChartType.isBarType(tsKey.chartType())) {
                    res.addAll(capabilities.getChartPeriods(secType));
                } else {
                    if (!BaseUtils.isNull(tsKey.barSize())) {
                        res.addAll(capabilities.getBarSizes(secType));
                    } else {
                        res.addAll(capabilities.getSupportedTimePeriodsForBarChart(secType));
                    }
                }
            } else {
                S.err("getTimePeriodOrBarSizeList call with null chartCapabilities", new Exception("TRACE"));
            }
        } else {
            S.err("getTimePeriodOrBarSizeList call with null tsKey", new Exception("TRACE"));
        }
        return res;
    }

    public String parseBondData(String... params) {
        return m_sharedRecordData.parseBondData(params);
    }

    public String parseAsxProductData(String asxProductData) {
        return m_sharedRecordData.parseAsxProductData(asxProductData);
    }

    // sorting snapshot
    public Record getSortingSnapshotRecord() {
        // Created once from the sorting-snapshot record manager, marked as a sorting snapshot and
        // linked back to this record. The twin's own getSortingSnapshotRecord therefore returns
        // this record instead of creating another.
        if (m_sortingSnapshotRecord == null) {
            m_sortingSnapshotRecord = Control.instance().getSortingSnapshotRecordManager().getRecord(conidExchObj(), null, null);
            m_sortingSnapshotRecord.isSortingSnapshot(true);
            m_sortingSnapshotRecord.m_sortingSnapshotRecord = this;
        }
        return m_sortingSnapshotRecord;
    }

    /**
     * Returns the milliseconds elapsed since the data snapshot. With no request pending and a
     * numeric server time, the server stamp is shifted into local time by subtracting Control's
     * server time difference; for example, stamp 100000, difference 2000 and now 105000 give 7000.
     * An unknown difference (Long.MAX_VALUE), an unparsable stamp, a pending request or a missing
     * stamp all fall back to m_lastSnapshotRequestTime.
     */
    public long getPassedFromSnapshot() {
        final boolean snapshotRequestNotSent = !m_snapshotRequestSent.get();
        long now = System.currentTimeMillis();
        long stampFromServer = 0;
        if (snapshotRequestNotSent && BaseUtils.isNotNull(m_snapshotTime)) {
            try {
                stampFromServer = Long.parseLong(m_snapshotTime);
                long serverDiff = Control.instance().serverTimeDiff();
                stampFromServer = serverDiff != Long.MAX_VALUE ? stampFromServer - serverDiff : m_lastSnapshotRequestTime;
            } catch(NumberFormatException nfe) {
                stampFromServer = m_lastSnapshotRequestTime;
                m_logger.warning(".getPassedFromSnapshot parse error for '" + m_snapshotTime + "' - use m_lastSnapshotRequestTime=" + m_lastSnapshotRequestTime);
            }
        } else {
            stampFromServer = m_lastSnapshotRequestTime;
            if (snapshotRequestNotSent) {
                m_logger.warning(".getPassedFromSnapshot no snapshot time - use m_lastSnapshotRequestTime=" + m_lastSnapshotRequestTime);
            } else {
                m_logger.warning(".getPassedFromSnapshot snapshotRequestSent, no yet response - use m_lastSnapshotRequestTime=" + m_lastSnapshotRequestTime);
            }
        }
        return now - stampFromServer;
    }

    /**
     * Trading-session states, matched by key against the MARKET_TRADING_HOUR_STATUS string.
     * Display names are looked up through CL when the enum class loads.
     */
    public enum MktOpenStatus {
        RTH("RTH", CL.get(CL.MARKET_OPEN)),
        ORTH("ORTH", CL.get(CL.OUTSIDE_RTH)),
        CLOSED("CLOSED", CL.get(CL.MARKET_CLOSED));

        String m_key;
        String m_displayName;

        MktOpenStatus(String key, String displayName) {
            m_key = key;
            m_displayName = displayName;
        }

        public String displayName() {
            return m_displayName;
        }
        public String key() {
            return m_key;
        }
    }

    public String account() {
        return m_account;
    }

    public AccountAnnotateData accountAnnotateData() {
        return m_accountAnnotateData;
    }

    public String askNBBOExchangeCodes() {
        return m_askNBBOExchangeCodes;
    }

    public String askPrice() {
        return m_askPrice;
    }

    public String askSize() {
        return m_askSize;
    }

    public List availableCDSections() {
        return m_availableCDSections;
    }

    public List availableCDSectionsNames() {
        return m_availableCDSectionsNames;
    }

    public List availablePriceTriggerMethodIds() {
        return m_availablePriceTriggerMethodIds;
    }

    public String averagePrice() {
        return m_averagePrice;
    }

    public String avgDailyVolume() {
        return m_avgDailyVolume;
    }

    /**
     * Returns the raw BBO_EXCHANGE string, which is reported to listeners as BBO_EXCHANGE_MAP.
     */
    public String bboExchangeKeys() {
        return m_bboExchange;
    }

    public String bidNBBOExchangeCodes() {
        return m_bidNBBOExchangeCodes;
    }

    public String bidPrice() {
        return m_bidPrice;
    }

    public String bidSize() {
        return m_bidSize;
    }

    public String bondReport() {
        return m_bondReport;
    }

    public String breakEven() {
        return m_breakEven;
    }

    /**
     * Returns m_breakEvenSell, which is filled from BREAK_EVEN_SELL and reported as
     * MktDataField.BREAK_EVEN_NEG.
     */
    public String breakEvenNeg() {
        return m_breakEvenSell;
    }

    public String breakEvenPercentage() {
        return m_breakEvenPercentage;
    }

    /**
     * Returns m_breakEvenPercentageSell, which is filled from BREAK_EVEN_PERCENTAGE_SELL.
     */
    public String breakEvenPercentageNeg() {
        return m_breakEvenPercentageSell;
    }

    public Boolean canShowTaxLots() {
        return m_canShowTaxLots;
    }

    public String cdMonolithWebappWidgets() {
        return m_cdMonolithWebappWidgets;
    }

    public String changePercent() {
        return m_changePercent;
    }

    public String changePrice() {
        return m_changePrice;
    }

    /**
     * Called from onMarketDataImpl when the position falls to "0". It clears values derived from
     * holding a position and reports none of them in a diff.
     */
    public final void clearPositionData() {
        m_marketValue = null;
        m_averagePrice = null;
        m_costBasis = null;
        m_formattedUnrealizedPnl = null;
        m_dailyPnl = null;
    }

    /**
     * Overrides the inherited accessor with the value stored from the CLOSE tag.
     */
    @Override
    public String close() {
        return m_close;
    }

    public String closeTradeDate() {
        return m_closeTradeDate;
    }

    public String conidExFlipped() {
        return m_conidExFlipped;
    }

    public String costBasis() {
        return m_costBasis;
    }

    public String currency() {
        return m_currency;
    }

    public String dailyPnl() {
        return m_dailyPnl;
    }

    public String dailyPnlPercent() {
        return m_dailyPnlPercent;
    }

    public String delta() {
        return m_delta;
    }

    public String dividend() {
        return m_dividend;
    }

    public String dividendYield() {
        return m_dividendYield;
    }

    public String eps() {
        return m_eps;
    }

    public String exDate() {
        return m_exDate;
    }

    public String exchangeTimezone() {
        return m_exchangeTimezone;
    }

    /**
     * Either the last EXPIRY_TYPE tag or the value set through expiryType(Integer), whichever came
     * last.
     */
    public Integer expiryType() {
        return m_expiryType;
    }

    public String feeRate() {
        return m_feeRate;
    }

    @Override
    public String formattedPosition() {
        return m_formattedPosition;
    }

    public String formattedUnrealizedPnl() {
        return m_formattedUnrealizedPnl;
    }

    public String fundClassificationDetails() {
        return m_fundClassificationDetails;
    }

    public String fundExchangeType() {
        return m_fundExchangeType;
    }

    public String futOpenInterest() {
        return m_futOpenInterest;
    }

    public String gamma() {
        return m_gamma;
    }

    public String high() {
        return m_high;
    }

    public String high52week() {
        return m_52weekHigh;
    }

    public String histVol() {
        return m_histVol;
    }

    public String histVolClosePct() {
        return m_histVolClosePct;
    }

    public String histVolPct() {
        return m_histVolPct;
    }

    public String impactBackendCompanyName() {
        return m_impactBackendCompanyName;
    }

    /**
     * The impact backend fields are set only through these setters. onMarketDataImpl never touches
     * them, and clear leaves them in place.
     */
    public void impactBackendCompanyName(String impactBackendCompanyName) {
        m_impactBackendCompanyName = impactBackendCompanyName;
    }

    public Boolean impactTradeEligible() {
        return m_impactTradeEligible;
    }

    public String impliedVolatility() {
        return m_impliedVolatility;
    }

    public Double inTheMoney() {
        return m_inTheMoney;
    }

    public String inTheMoneyFormatted() {
        return m_inTheMoneyFormatted;
    }

    public boolean isSortingSnapshot() {
        return m_isSortingSnapshot;
    }

    public String issueDate() {
        return m_issueDate;
    }

    public String ivChange() {
        return m_ivChange;
    }

    public String ivClose() {
        return m_ivClose;
    }

    public String ivForExpiry() {
        return m_ivForExpiry;
    }

    public String ivLast() {
        return m_ivLast;
    }

    public String ivLastHistVolPct() {
        return m_ivLastHistVolPct;
    }

    public String lastNBBOExchangeCodes() {
        return m_lastNBBOExchangeCodes;
    }

    public String lastSize() {
        return m_lastSize;
    }

    public String lastTradingDate() {
        return m_lastTradingDate;
    }

    public String lastYield() {
        return m_lastYield;
    }

    public String low() {
        return m_low;
    }

    public String low52week() {
        return m_52weekLow;
    }

    public JSONObject margin() {
        return m_margin;
    }

    public String marginCombined() {
        return m_marginCombined;
    }

    @Override
    public String markPrice() {
        return m_markPrice;
    }

    public Long marketTimeTillClose() {
        return m_marketTimeTillClose;
    }

    public Long marketTimeTillOpen() {
        return m_marketTimeTillOpen;
    }

    public MktOpenStatus marketTradingHourStatus() {
        return m_marketTradingHourStatus;
    }

    public String marketValue() {
        return m_marketValue;
    }

    public String marketValueLong() {
        return m_marketValueLong;
    }

    public String marketcap() {
        return m_marketcap;
    }

    @Override
    public String midPrice() {
        return m_midPrice;
    }

    public String multiplier() {
        return m_multiplier;
    }

    public String open() {
        return m_open;
    }

    public String open52week() {
        return m_52weekOpen;
    }

    public String openInterest() {
        return m_openInterest;
    }

    public String optImpVol() {
        return m_optImpVol;
    }

    public String optVolume() {
        return m_optVolume;
    }

    public String optVolumeChange() {
        return m_optVolumeChange;
    }

    public String optimalAction() {
        return m_optimalAction;
    }

    /**
     * The parent combo's conidEx, added by createMktDataRequest to this record's market data
     * request.
     */
    public void parentConidExch(ConidEx parentConidEx) {
        m_parentConidExch = parentConidEx;
    }

    public String parentLipperId() {
        return m_parentLipperId;
    }

    public String partialCloseComboPosition() {
        return m_partialCloseComboPosition;
    }

    public String pe() {
        return m_pe;
    }

    /**
     * Raw position string, which PositionUtils reads through the position provider interface.
     */
    @Override
    public String position() {
        return m_position;
    }

    /**
     * Passed to leg lookups in subscribeUnsubscribeLegs and getLegsList, and into each
     * MarketRequest.
     */
    public String positionContextRequest() {
        return m_positionContextRequest;
    }

    public String putCallInterest() {
        return m_putCallInterest;
    }

    public String putCallVolume() {
        return m_putCallVolume;
    }

    public QuoteInfoAndPermissionWrapper quoteInfoAndPermission() {
        return m_quoteInfoAndPermission;
    }

    public List rawCDSectionsNames() {
        return m_rawCDSectionsNames;
    }

    public String realizedPnl() {
        return m_realizedPnl;
    }

    public String relatedPositions() {
        return m_relatedPositions;
    }

    public String relatedPositionsAll() {
        return m_relatedPositionsAll;
    }

    public String shortableShares() {
        return m_shortableShares;
    }

    public Integer shortableSharesRaw() {
        return m_shortableSharesRaw;
    }

    /**
     * Returns the record's AtomicBoolean itself, so setting it through this reference changes the
     * record's state. onMarketDataImpl clears it when a snapshot time arrives.
     */
    public AtomicBoolean snapshotRequestSent() {
        return m_snapshotRequestSent;
    }

    public String snapshotTime() {
        return m_snapshotTime;
    }

    public String spread() {
        return m_spread;
    }

    public String ssoServiceParams() {
        return m_ssoServiceParams;
    }

    public String theta() {
        return m_theta;
    }

    public String timeValuePercent() {
        return m_timeValuePercent;
    }

    public String totalBenefits() {
        return m_totalBenefits;
    }

    public String totalNetExpense() {
        return m_totalNetExpense;
    }

    public String underlyingConid() {
        return m_underlyingConid;
    }

    public String unrealizedPnl() {
        return m_unrealizedPnl;
    }

    public String unrealizedPnlPercent() {
        return m_unrealizedPnlPercent;
    }

    public String vega() {
        return m_vega;
    }

    public String volume() {
        return m_volume;
    }

    public Integer volumeRaw() {
        return m_volumeRaw;
    }

    public String vwap() {
        return m_vwap;
    }

    public Map webSectionsAndParamsCD4() {
        return m_webSectionsAndParamsCD4;
    }

    /**
     * Replaces the recognised sections directly and leaves the names list and raw names as they
     * were, so availableCDSectionsAsString reflects only this list.
     */
    public void availableCDSections(List availableCDSections) {
        m_availableCDSections = availableCDSections;
    }

    public void expiryType(Integer expiryType) {
        m_expiryType = expiryType;
    }

    /**
     * Final, so subclasses cannot override it. createMktDataRequest forwards the flag into the
     * request.
     */
    final public void isSortingSnapshot(boolean isSortingSnapshot) {
        m_isSortingSnapshot = isSortingSnapshot;
    }

    /**
     * Stores the local request time that getPassedFromSnapshot uses as its fallback.
     */
    public void lastSnapshotRequestTime(long lastSnapshotRequestTime) {
        m_lastSnapshotRequestTime = lastSnapshotRequestTime;
    }

    public void impactBackendAnalystRating(String impactBackendAnalystRating) {
        m_impactBackendAnalystRating = impactBackendAnalystRating;
    }

    public void impactBackendIndustry(String impactBackendIndustry) {
        m_impactBackendIndustry = impactBackendIndustry;
    }

    public String impactBackendSymbol() {
        return m_impactBackendSymbol;
    }

    public void impactBackendSymbol(String impactBackendSymbol) {
        m_impactBackendSymbol = impactBackendSymbol;
    }

    /**
     * Applies to every later unsubscribe on this record, whereas the keepData argument of
     * unsubscribe applies to one call only.
     */
    public void keepDataOnUnsubscribe(boolean keepDataOnUnsubscribe) {
        m_keepDataOnUnsubscribe = keepDataOnUnsubscribe;
    }

    /**
     * Leg lookups and createMktDataRequest read this each time, so a change affects only later
     * lookups and requests.
     */
    public void positionContextRequest(String positionContextRequest) {
        m_positionContextRequest = positionContextRequest;
    }
}
