/*
 * Holds per-contract state for market-data records: identity, descriptions, security type, halted
 * and other flags, chart capabilities, and two copies of the accumulated "i" FIX data message.
 * onMarketDataImpl merges each incoming message into m_fixDataMsg, refreshes the UI snapshot when
 * anything changed, then reads single tags, recording each old and new value in the
 * MktDataChangesSet before storing the new one. Contract attributes live in a ContractDetails that
 * is created lazily on first write; its getters return null until then. clear(true) drops the
 * accumulated message and cached derived data so they rebuild from later updates.
 */
package control;

import chart.CapabilityRecords;

import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractDetails;
import contract.SecType;

import history.TimePeriod;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.MktDataField;

import utils.StringUtils;

public class SharedAbstractRecordData {
    public CapabilityRecords m_chartCapabilities;
    public String m_availChartPeriods;
    public boolean m_halted, m_allowRecurringInvestments;
    public boolean m_isEventTrading;
    public String m_mktDataAvailability;

    public String m_secType;
    /**
     * Stays UNKNOWN until a security type arrives through secType(String) or a market data
     * message.
     */
    public SecType m_secTypeObj = SecType.UNKNOWN;

    /**
     * m_fixDataMsg accumulates every update, while m_fixDataMsgUICopy is a separate snapshot
     * replaced only when an update changed something; getValueByFixTag reads the snapshot. Both
     * are volatile so a replaced reference is seen by other threads.
     */
    public volatile BaseMessage m_fixDataMsg = new BaseMessage("i");
    public volatile BaseMessage m_fixDataMsgUICopy = new BaseMessage("i");
    public final ConidEx m_conidExch;

    public String m_contractDescription1, m_contractDescription2, m_contractDescription3, m_contractDescription4;
    public ContractDetails m_contractDetails;

    public String m_availableComboTypes;

    public SharedAbstractRecordData(ConidEx conidEx) {
        m_conidExch = conidEx;
        // Starts with the global capabilities; setChartCapabilities later replaces them with a
        // per-contract record.
        m_chartCapabilities = Control.instance().chartCapabilities();
    }

    public String conidExch() {
        return m_conidExch.conIdExchange();
    }

    public String listingExch() {
        return m_contractDetails != null ? m_contractDetails.listingExchange() : null;
    }

    public String underlying() { return m_contractDetails != null ? m_contractDetails.underlying() : null; }

    public String coupon() {
        return m_contractDetails != null ? m_contractDetails.coupon() : null;
    }

    public String cusip() {
        return m_contractDetails != null ? m_contractDetails.cusip() : null;
    }

    public String ibcid() {
        return m_contractDetails != null ? m_contractDetails.ibcid() : null;
    }

    public String sector() {
        return m_contractDetails != null ? m_contractDetails.sector() : null;
    }

    public String industry() {
        return m_contractDetails != null ? m_contractDetails.industry() : null;
    }

    public String category() {
        return m_contractDetails != null ? m_contractDetails.category() : null;
    }

    public String companyName() {
        return m_contractDetails != null ? m_contractDetails.companyName() : null;
    }

    public void secType(String secType) {
        m_secType = secType;
        m_secTypeObj = SecType.get(secType);
    }

    public void contractDescription1(String val) {
        // Continuous futures get their description passed through insertInfinitySymbol; a null
        // ConidEx or any other contract keeps the value as given.
        m_contractDescription1 = m_conidExch == null || !m_conidExch.isContinuousFuture() ? val : StringUtils.insertInfinitySymbol(val);
    }

    /**
     * With false nothing is reset; with true, nulling the chart capabilities makes
     * getChartCapabilities fall back to the global ones. Halted state, security type and
     * descriptions are kept either way.
     */
    public void clear(boolean clearFixDataMsg) {
        if (clearFixDataMsg) {
            m_fixDataMsg = new BaseMessage("i");
            m_fixDataMsgUICopy = new BaseMessage("i");
            m_chartCapabilities = null;
            m_availChartPeriods = null;
            m_contractDetails = null;
            m_mktDataAvailability = null;
            m_allowRecurringInvestments = false;
        }
    }

    /**
     * Returns an empty change set and clears no state here.
     */
    public MktDataChangesSet clearOnAccountChange() {
        return new MktDataChangesSet();
    }

    public String getValueByFixTag(int fixId) {
        return m_fixDataMsgUICopy.getStringValue(fixId);
    }

    /**
     * Lazy creation gives the tag handlers in onMarketDataImpl a target to write into.
     */
    public ContractDetails getOrCreateContractDetails() {
        if (m_contractDetails == null)
            m_contractDetails = new ContractDetails();

        return m_contractDetails;
    }

    /**
     * Requires m_conidExch to be non-null, unlike contractDescription1, which checks it.
     */
    public String getExchangeOrListingExchange() {
        return getExchangeOrListingExchange(m_conidExch.exchange(), listingExch());
    }

    public static String getExchangeOrListingExchange(String exch, String listingExch) {
        // The exchange wins unless it fails BaseUtils.isNotNull or equals "ZERO"; for example
        // ("ZERO", "ABC") gives "ABC", and (null, null) gives "".
        return BaseUtils.isNotNull(exch) && !"ZERO".equals(exch) ? exch : BaseUtils.isNotNull(listingExch) ? listingExch : "";
    }

    /**
     * A null tag leaves the halted state unchanged.
     */
    public void processWhitePriceAttribs(Long tagVal) {
        if (tagVal != null) {
            long flags = tagVal;
            boolean wasHaltedBefore = halted();
            // lowest bit marks a halted contract
            halted((flags & 1L) != 0);
            // onContractHalted fires only on a change from not halted to halted, and only once
            // contract details exist, so repeated halted updates do not report again.
            if (halted() && !wasHaltedBefore && m_contractDetails != null) {
                int conid = m_conidExch != null ? m_conidExch.conid() : Integer.MAX_VALUE;
                if (!BaseUtils.isNull(conid))
                    Control.instance().onContractHalted(conid, m_contractDetails.underlying());
            }
        }
    }

    public String availChartPeriods() {
        // The result is cached until setChartCapabilities or clear(true) sets it back to null; it
        // stays null while no security type is known.
        if (BaseUtils.isNull(m_availChartPeriods) && !BaseUtils.isNull(m_secType))
            m_availChartPeriods = getChartCapabilities().getAvailableChartPeriods(m_secType, TimePeriod.DEF_PERIODS);

        return m_availChartPeriods;
    }

    public CapabilityRecords getChartCapabilities() {
        return m_chartCapabilities == null ? Control.instance().chartCapabilities() : m_chartCapabilities;
    }

    public void setChartCapabilities(String value) {
        m_chartCapabilities = new CapabilityRecords(Control.instance().chartCapabilities(), value);
        // Clearing the cache makes the next availChartPeriods call recompute from the new
        // capabilities.
        m_availChartPeriods = null;
    }

    public void onMarketDataImpl(BaseMessage msg, MktDataChangesSet marketChanges) {
        m_fixDataMsg.update(msg, true, marketChanges);

        if (!marketChanges.isEmpty()) {
            // A new copy is made only when the merge produced changes, so UI readers keep the same
            // snapshot object between real changes.
            m_fixDataMsgUICopy = new BaseMessage(m_fixDataMsg);
        }

        FixTags.StringTagDescription secTypeDescr = FixTags.SEC_TYPE;
        String secType = secTypeDescr.get(msg);

        // Each handler below passes the old value to marketChanges.add before overwriting it, so
        // the add must stay ahead of the assignment.
        if (secType != null) {
            marketChanges.add(secTypeDescr.fixId(), MktDataField.SEC_TYPE, m_secType, secType);
            m_secType = secType;
            // Mirrors the secType(String) setter so both fields stay in step.
            m_secTypeObj = SecType.get(secType);
        }

        FixTags.BooleanTagDescription isEventTradingDescr = FixTags.IS_EVENT_TRADING;
        Boolean isEventTrading = isEventTradingDescr.get(msg);

        if (isEventTrading != null) {
            marketChanges.add(isEventTradingDescr.fixId(), MktDataField.IS_EVENT_TRADING, m_isEventTrading, isEventTrading);
            m_isEventTrading = isEventTrading;
        }

        FixTags.BooleanTagDescription allowRecurringInvestmentsDescr = FixTags.ALLOW_RECURRING_INV;
        Boolean allowRecurringInvestments = allowRecurringInvestmentsDescr.get(msg);

        if (allowRecurringInvestments != null) {
            marketChanges.add(allowRecurringInvestmentsDescr.fixId(), MktDataField.ALLOW_RECURRING_INV, m_allowRecurringInvestments, allowRecurringInvestments);
            m_allowRecurringInvestments = allowRecurringInvestments;
        }

        FixTags.StringTagDescription symbolDescr = FixTags.SYMBOL;
        String symbol = symbolDescr.get(msg);

        if (symbol != null) {
            // The symbol is stored as the ContractDetails underlying, creating the details if
            // needed, which is what underlying() later returns.
            marketChanges.add(symbolDescr.fixId(), MktDataField.SYMBOL, getOrCreateContractDetails().underlying(), symbol);
            getOrCreateContractDetails().underlying(symbol);
        }

        FixTags.StringTagDescription contractDescr1 = FixTags.CONTRACT_DESCRIPTION_1;
        String contrDescr1 = contractDescr1.get(msg);

        if (contrDescr1 != null) {
            // The recorded old value is the stored, possibly infinity-marked, description, while
            // the new value is the raw tag; the setter then applies the marking.
            marketChanges.add(contractDescr1.fixId(), MktDataField.CONTRACT_DESCRIPTION_1, contractDescription1(), contrDescr1);
            contractDescription1(contrDescr1);
        }

        FixTags.StringTagDescription contractDescr2 = FixTags.CONTRACT_DESCRIPTION_2;
        String contrDescr2 = contractDescr2.get(msg);

        if (contrDescr2 != null) {
            marketChanges.add(contractDescr2.fixId(), MktDataField.CONTRACT_DESCRIPTION_2, m_contractDescription2, contrDescr2);
            m_contractDescription2 = contrDescr2;
        }

        FixTags.StringTagDescription contractDescr3 = FixTags.CONTRACT_DESCRIPTION_3;
        String contrDescr3 = contractDescr3.get(msg);

        if (contrDescr3 != null) {
            // A null MktDataField records the tag change without mapping it to a field; the market
            // data availability tag below is handled the same way.
            marketChanges.add(contractDescr3.fixId(), null, m_contractDescription3, contrDescr3);
            m_contractDescription3 = contrDescr3;
        }

        FixTags.StringTagDescription contractDescr4 = FixTags.CONTRACT_DESCRIPTION_4;
        String contrDescr4 = contractDescr4.get(msg);

        if (contrDescr4 != null) {
            marketChanges.add(contractDescr4.fixId(), MktDataField.CONTRACT_DESCRIPTION_4, m_contractDescription4, contrDescr4);
            m_contractDescription4 = contrDescr4;
        }

        FixTags.StringTagDescription listingExchangeDescr = FixTags.LISTING_EXCHANGE;
        String listingExchange = listingExchangeDescr.get(msg);

        if (listingExchange != null) {
            marketChanges.add(listingExchangeDescr.fixId(), MktDataField.LISTING_EXCHANGE, getOrCreateContractDetails().listingExchange(), listingExchange);
            getOrCreateContractDetails().listingExchange(listingExchange);
        }

        FixTags.StringTagDescription companyNameDescr = FixTags.COMPANY_NAME;
        String companyName = companyNameDescr.get(msg);

        if (companyName != null) {
            marketChanges.add(companyNameDescr.fixId(), MktDataField.COMPANY_NAME, getOrCreateContractDetails().companyName(), companyName);
            getOrCreateContractDetails().companyName(companyName);
        }

        FixTags.StringTagDescription availableChartPeriods = FixTags.AVAILABLE_CHART_PERIODS;
        String availableChartPeriodsVal = availableChartPeriods.get(msg);

        if (availableChartPeriodsVal != null) {
            // The old value recorded is the current CapabilityRecords object, while the new value
            // is the raw tag string.
            marketChanges.add(availableChartPeriods.fixId(), MktDataField.AVAILABLE_CHART_PERIODS, getChartCapabilities(), availableChartPeriodsVal);
            setChartCapabilities(availableChartPeriodsVal);
        }

        FixTags.BooleanTagDescription zeroCommissionDescr = FixTags.ZERO_COMMISSION;
        Boolean zeroCommission = zeroCommissionDescr.get(msg);

        if (zeroCommission != null) {
            marketChanges.add(zeroCommissionDescr.fixId(), MktDataField.IS_ZERO_COMMISSION_SECURITY, getOrCreateContractDetails().zeroCommission(), zeroCommission);
            getOrCreateContractDetails().zeroCommission(zeroCommission);
        }

        FixTags.StringTagDescription mktDataAvailabilityDescr = FixTags.MARKET_DATA_AVAILABILITY;
        String mktDataAvailability = mktDataAvailabilityDescr.get(msg);

        if (mktDataAvailability != null) {
            marketChanges.add(mktDataAvailabilityDescr.fixId(), null, mktDataAvailability(), mktDataAvailability);
            mktDataAvailability(mktDataAvailability);
        }
    }

    public boolean allowRecurringInvestments() {
        return m_allowRecurringInvestments;
    }

    public String availComboTypes() {
        return m_availableComboTypes;
    }

    public void availComboTypes(String value) {
        m_availableComboTypes = value;
    }

    public ConidEx conidExchObj() {
        return m_conidExch;
    }

    public String contractDescription1() {
        return m_contractDescription1;
    }

    public String contractDescription2() {
        return m_contractDescription2;
    }

    public void contractDescription2(String m_contractDescription2) {
        this.m_contractDescription2 = m_contractDescription2;
    }

    public String contractDescription3() {
        return m_contractDescription3;
    }

    public String contractDescription4() {
        return m_contractDescription4;
    }

    public ContractDetails contractDetails() {
        return m_contractDetails;
    }

    public void contractDetails(ContractDetails m_contractDetails) {
        this.m_contractDetails = m_contractDetails;
    }

    public void halted(boolean m_halted) {
        this.m_halted = m_halted;
    }

    public boolean halted() {
        return m_halted;
    }

    public boolean isEventTrading() {
        return m_isEventTrading;
    }

    public String mktDataAvailability() {
        return m_mktDataAvailability;
    }

    public void mktDataAvailability(String mktDataAvailability) {
        m_mktDataAvailability = mktDataAvailability;
    }

    public String secType() {
        return m_secType;
    }

    public SecType secTypeObj() {
        return m_secTypeObj;
    }
}
