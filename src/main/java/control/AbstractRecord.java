/*
 * A market-data record for one contract, built from a ConidEx key and a server id. Contract-level
 * attributes such as descriptions, security type, contract details and chart capabilities are
 * delegated to a SharedAbstractRecordData that the subclass supplies. Per-record state lives here:
 * the last price, the ticker direction and three market-data messages. onMarketData merges each
 * incoming chunk into the working message and then publishes new snapshot objects for UI reads and
 * for sorting. getValueByFixTag and getSortingValueByFixTag read those snapshots first and fall
 * back to the shared data.
 */
package control;

import chart.CapabilityRecords;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import contract.ConidEx;
import contract.ContractDetails;
import contract.SecType;

import lang.CL;

import messages.BaseMessage;

import utils.NamedLogger;

public abstract class AbstractRecord {
    public final String m_serverId;
    public final SharedAbstractRecordData m_sharedData;
    public String m_lastPrice;
    public int m_tickerDirection;
    /**
     * Working message that onMarketData updates in place; readers use the two copies below
     * instead.
     */
    public volatile BaseMessage m_fixDataMsg = new BaseMessage("i");
    /**
     * Replaced as a whole object by a full copy of the working message whenever a chunk changes
     * something, so a reader never sees it part-way through an update.
     */
    public volatile BaseMessage m_fixDataMsgUICopy = new BaseMessage("i");
    /**
     * Built from its own previous value plus each chunk, not from the working message, and kept
     * when clear(false) runs.
     */
    public volatile BaseMessage m_fixDataMsgSortingCopy = new BaseMessage("i");
    public final ILog m_logger;

    public AbstractRecord(ConidEx key, String serverId) {
        m_serverId = serverId;
        // getSharedData and loggerPrefix are overridden methods called from this constructor, so
        // they run before the subclass's own fields are initialised and must not rely on them.
        m_sharedData = getSharedData(key);
        m_logger = new NamedLogger(loggerPrefix());
    }

    public String serverId() {
        return m_serverId;
    }

    public String lastPrice() {
        // The localized halted text replaces the price only when the contract is halted and no
        // last price is set; a halted record with m_lastPrice "12.5" still returns "12.5".
        return halted() && BaseUtils.isNull(m_lastPrice) ? CL.get(CL.HALTED) : m_lastPrice;
    }

    public String mktDataAvailability() {
        return m_sharedData.mktDataAvailability();
    }

    public String contractDescription1() {
        return m_sharedData.contractDescription1();
    }

    public String contractDescription2() {
        return m_sharedData.contractDescription2();
    }

    public String contractDescription3() {
        return m_sharedData.contractDescription3();
    }

    public String contractDescription4() {
        return m_sharedData.contractDescription4();
    }

    public String secType() {
        // While crypto simulation is on, every record reports CRYPTO whatever the shared data
        // holds.
        return SecType.isCryptoSimulated() ? SecType.CRYPTO.key() : m_sharedData.secType();
    }

    public SecType secTypeObj() {
        return SecType.isCryptoSimulated() ? SecType.CRYPTO : m_sharedData.secTypeObj();
    }

    public boolean halted() {
        return m_sharedData.halted();
    }

    public String availComboTypes() {
        return m_sharedData.availComboTypes();
    }

    public boolean isEventTrading() {
        return m_sharedData.isEventTrading();
    }

    public boolean allowRecurringInvestments() {
        return m_sharedData.allowRecurringInvestments();
    }

    public boolean expired() {
        ContractDetails cd = contractDetails();
        // The && binds tighter than ||, so the contract-details check runs only when details
        // exist; either underlying equal to "-" marks the record expired.
        return BaseUtils.equals("-", m_sharedData.underlying())
                || cd != null && BaseUtils.equals("-", cd.underlying());
    }

    public abstract SharedAbstractRecordData getSharedData(ConidEx key);

    public void mktDataAvailability(String mktDataAvailability) {
        m_sharedData.mktDataAvailability(mktDataAvailability);
    }

    public void contractDescription2(String contractDescription2) {
        m_sharedData.contractDescription2(contractDescription2);
    }


    public void availComboTypes(String availComboTypes) {
        m_sharedData.availComboTypes(availComboTypes);
    }

    public void secType(String secType) {
        m_sharedData.secType(secType);
    }

    public abstract String loggerPrefix();

    public void onMarketData(final BaseMessage mktDataChunk, MktDataChangesSet changes) {
        // The changes set is filled by this update, and its emptiness below decides whether
        // anything is republished.
        m_fixDataMsg.update(mktDataChunk, false, changes);
        if (!changes.isEmpty()) {
            // The copy is fully built before it is assigned, so UI readers switch from one
            // complete message to the next.
            final BaseMessage snapshot = new BaseMessage(m_fixDataMsg);
            {
                m_fixDataMsgUICopy = snapshot;
            }
            final BaseMessage sortingSnapshot = new BaseMessage(m_fixDataMsgSortingCopy);
            // The sorting copy is updated with a null changes set, so only the working message's
            // update records changes.
            sortingSnapshot.update(mktDataChunk, false, null);
            m_fixDataMsgSortingCopy = sortingSnapshot;
        }
    }

    public String getValueByFixTag(int tag) {
        String mktDataFixTag = m_fixDataMsgUICopy.getStringValue(tag);
        // The UI copy wins; the shared data is asked for the same tag only when the market-data
        // value is unset.
        return BaseUtils.isNull(mktDataFixTag) ? m_sharedData.getValueByFixTag(tag) : mktDataFixTag;
    }

    public String getSortingValueByFixTag(int tag) {
        String value = m_fixDataMsgSortingCopy.getStringValue(tag);
        return BaseUtils.isNull(value) ? m_sharedData.getValueByFixTag(tag) : value;
    }

    public String conidExch() {
        return m_sharedData.conidExch();
    }

    public ConidEx conidExchObj() {
        return m_sharedData.conidExchObj();
    }

    public String listingExch() {
        return m_sharedData.listingExch();
    }

    public ContractDetails contractDetails() {
        return m_sharedData.contractDetails();
    }

    public void contractDetails(ContractDetails cd) {
        m_sharedData.contractDetails(cd);
    }

    /**
     * With clearMessage false the sorting copy survives, so getSortingValueByFixTag keeps
     * returning the last known values until new chunks arrive; the flag is also passed on to the
     * shared data.
     */
    public void clear(boolean clearMessage) {
        m_lastPrice = null;
        m_tickerDirection = 0;
        m_fixDataMsg = new BaseMessage("i");
        m_fixDataMsgUICopy = new BaseMessage("i");
        if (clearMessage) {
            m_fixDataMsgSortingCopy = new BaseMessage("i");
        }
        m_sharedData.clear(clearMessage);
    }

    public MktDataChangesSet clearOnAccountChangeImp() {
        return m_sharedData.clearOnAccountChange();
    }

    public String underlying() {
        return m_sharedData.underlying();
    }

    public String coupon() {
        return m_sharedData.coupon();
    }

    public String cusip() {
        return m_sharedData.cusip();
    }

    public ContractDetails getOrCreateContractDetails() {
        return m_sharedData.getOrCreateContractDetails();
    }

    public String ibcid() {
        return m_sharedData.ibcid();
    }

    public String sector() {
        return m_sharedData.sector();
    }

    public String industry() {
        return m_sharedData.industry();
    }

    public String category() {
        return m_sharedData.category();
    }

    public Boolean restrictChart() {
        // Returns null here, so callers must handle a null Boolean.
        return null;
    }

    public String companyName() {
        return m_sharedData.companyName();
    }

    public void contractDescription1(String contractDescription1) {
        m_sharedData.contractDescription1(contractDescription1);
    }

    public String getExchangeOrListingExchange() {
        return m_sharedData.getExchangeOrListingExchange();
    }

    public String availChartPeriods() {
        return m_sharedData.availChartPeriods();
    }

    public CapabilityRecords getChartCapabilities() {
        return m_sharedData.getChartCapabilities();
    }

    public void setChartCapabilities(String chartState) {
        m_sharedData.setChartCapabilities(chartState);
    }

    public void lastPrice(String lastPrice) {
        m_lastPrice = lastPrice;
    }

    public int tickerDirection() {
        return m_tickerDirection;
    }

    public void tickerDirection(int tickerDirection) {
        m_tickerDirection = tickerDirection;
    }

    public void processWhitePriceAttribs(Long attr) {
        m_sharedData.processWhitePriceAttribs(attr);
    }
}
