/*
 * Loads what a swap screen needs for one contract (contract fields, prices, order rules and a
 * company logo) and reports a LOADING, LOADED or FAILED state through onUpdate. requestData starts
 * the work 200 ms later on a timer and arms an 8 s timeout. Each listener callback fills
 * recordData and re-runs checkDataAndUpdateLoadingState, which leaves LOADING once isDataLoaded
 * holds or the timeout fires. Subclasses supply onUpdate and may override the contract check and
 * validateData. unsubscribe and subscribeIfNeeded pair up around pauses, and a load interrupted by
 * unsubscribe starts over on resume.
 */
package com.lannelor.shared.orders.swap

import account.Account

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.logos.CompanyLogoLoader
import com.connection.util.BaseUtils

import contract.SecType

import control.Control
import control.IRecordCallback
import control.IRecordListener
import control.IRecordListenerPartition
import control.MktDataAvailability
import control.MktDataChangesSet
import control.Record

import java.util.Timer
import java.util.TimerTask

import mktdata.FlagsHolder
import mktdata.MktDataField

import orders.IOrderRulesProcessor
import orders.OrderRulesResponse
import orders.OrderType

import portfolio.PartitionAllocationFlagsHolder

import ixrivik.BaseRemoteFileDownloader

import utils.S

abstract class SwapContractController(val conidEx: String, val account: Account?) {
    val record: Record = Control.instance().getRecord(conidEx)
    private val snapshotRecord: Record = Control.instance().getSnapshotRecord(conidEx)
    val recordData = SwapRecordData()
    var loadingState = LoadingState.LOADING
        private set
    var errorText: String? = null
        private set
    var orderRules: OrderRulesResponse? = null
    private var orderRulesLoaded = false
    private var isTimeout = false
    private var pricesRequestSent = false
    private var m_timer: Timer? = null
    /**
     * This flag is set only when unsubscribe cancels a timer that was still pending, and
     * subscribeIfNeeded reads it to restart the load.
     */
    private var m_timerCancelled = false

    /**
     * Any earlier timer is cancelled so only one request cycle is live. Both tasks run on the
     * Timer's own background thread, so onUpdate can be called from that thread.
     */
    fun requestData() {
        loadingState = LoadingState.LOADING
        m_timer?.cancel()
        val timer = Timer()
        m_timer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                Control.instance().sendOrderScreenEntryInfo(record.conidExch())
                record.subscribe(m_recordListener)
                // Request price data too.
                val mktDataAvailability = record.mktDataAvailability()
                // Prices are subscribed here only if availability is already known; otherwise
                // m_recordListener does it when the value arrives, and pricesRequestSent keeps
                // this to once.
                if (!pricesRequestSent && BaseUtils.isNotNull(mktDataAvailability)) {
                    subscribeForPrices(mktDataAvailability)
                }
                requestOrderRules()
                requestCompanyLogo()
                onUpdate()
            }
        }, 200)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // At 8000 ms, isDataLoaded(true) logs each missing piece. Setting isTimeout makes
                // the check below switch to FAILED, and resetting it afterwards stops later checks
                // from failing on the old timeout.
                if (!isDataLoaded(true)) {
                    S.err("Requesting Swap data timed out")
                    isTimeout = true
                }
                checkDataAndUpdateLoadingState()
                isTimeout = false
                timer.cancel()
                // A newer requestData may already have replaced m_timer, so only this cycle's own
                // timer is cleared.
                if (m_timer === timer) {
                    m_timer = null
                }
            }
        }, 8000)
    }

    private fun subscribeForPrices(mktDataAvailability: String) {
        // The flag is set before either branch, so no later record callback starts a second price
        // subscription.
        pricesRequestSent = true
        if (MktDataAvailability.isIncompleteWithVdr(mktDataAvailability)) {
            // Data is incomplete with VDR, so request a snapshot instead of streaming data.
            subscribeForSnapshotMktData(mktDataAvailability)
        } else {
            record.subscribe(m_recordPricesListener, true)
            control.Control.instance().requestAdditiveMktData(record)
        }
    }

    private fun subscribeForSnapshotMktData(mktDataAvailability: String) {
        val snapshotRequestType: MktDataAvailability = control.MktDataAvailability.getSnapshotFlag(mktDataAvailability)
        control.Control.instance().subscribeForSnapshotMktData(record.conidExch(), m_snapshotRecordListener, snapshotRequestType)
    }

    /**
     * Runs after every data callback and at the timeout. While LOADING, complete data is
     * validated: a null errorText gives LOADED, and any message gives FAILED. Incomplete data
     * gives FAILED with the generic text only after the timeout, and otherwise stays LOADING.
     * onUpdate fires on every such check even if the state is unchanged. For example, rules with a
     * swap-capable order type, secType, underlying, company name and a close price lead to LOADED.
     */
    private fun checkDataAndUpdateLoadingState() {
        if (loadingState == LoadingState.LOADING) {
            if (isDataLoaded(false)) {
                errorText = validateData(recordData, orderRules)
                loadingState = if (BaseUtils.isNull(errorText)) {
                    LoadingState.LOADED
                } else {
                    LoadingState.FAILED
                }
            } else if (isTimeout) {
                errorText = L.getString(R.string.LOADING_DATA_FAILED)
                loadingState = LoadingState.FAILED
            } else {
                loadingState = LoadingState.LOADING
            }
            onUpdate()
        } else {
            // Not loading any more, so stop listening for updates
            record.unsubscribe(m_recordListener)
        }
    }

    /**
     * A known secType that does not allow swaps counts as loaded at once, so the state settles
     * without waiting for rules or prices. The non-short-circuit and runs all three checks, so
     * each one logs its own gap.
     */
    fun isDataLoaded(reportUnexpectedState: Boolean): Boolean {
        if (recordData.secType != null && !SecType.isSwapAllowed(recordData.secType)) {
            return true
        }
        return (isOrderRulesLoaded(reportUnexpectedState)
                and isContractLoaded(reportUnexpectedState)
                and isPricesLoaded(reportUnexpectedState))
    }

    private fun isOrderRulesLoaded(reportUnexpectedState: Boolean): Boolean {
        // A failed rules request also sets orderRulesLoaded, so here loaded means that a response
        // arrived, not that rules exist.
        if (!orderRulesLoaded && reportUnexpectedState) {
            S.err("isOrderRulesLoaded: order rules are not loaded")
        }
        return orderRulesLoaded
    }

    open fun isContractLoaded(reportUnexpectedState: Boolean): Boolean {
        // A contract counts as loaded only when the security type, underlying and company name are
        // all present.
        val contractLoaded = recordData.secType != null &&
                BaseUtils.allNotNull(recordData.underlying, recordData.companyName)
        if (!contractLoaded && reportUnexpectedState) {
            S.err("isContractLoaded: not loaded. " +
                    "secType=" + recordData.secType +
                    ", underlying=" + recordData.underlying +
                    ", companyName=" + recordData.companyName)
        }
        return contractLoaded
    }

    private fun isPricesLoaded(reportUnexpectedState: Boolean): Boolean {
        // Funds skip the price requirement entirely.
        if (SecType.isFund(recordData.secType)) {
            return true
        }
        val pricesLoaded = BaseUtils.hasNotNull(
            recordData.lastPrice, recordData.close, recordData.markPrice,
            recordData.midPrice
        )
        if (!pricesLoaded && reportUnexpectedState) {
            S.err("isPricesLoaded: not loaded. " +
                        "lastPrice=" + recordData.lastPrice +
                        ", close=" + recordData.close +
                        ", markPrice=" + recordData.markPrice +
                        ", midPrice=" + recordData.midPrice)
        }
        return pricesLoaded
    }

    open fun validateData(
        recordData: SwapRecordData,
        orderRules: OrderRulesResponse?
    ): String? {
        // This also covers the failure path, where orderRulesLoaded is true but no response was
        // stored.
        if (orderRules == null) {
            return L.getString(R.string.LOADING_DATA_FAILED)
        }
        // Swap is supported only if one of the order types allows it.
        val orderTypes = orderRules.getOrderTypes(true) as List<OrderType>
        val hasSwap = orderTypes.any { orderType: OrderType -> orderType.allowsSwap() }
        return if (hasSwap) null else L.getString(R.string.DOESNT_SUPPORT_SWAP)
    }

    private fun requestOrderRules() {
        // The flag is reset so a repeated request waits for a fresh response before counting as
        // loaded.
        orderRulesLoaded = false
        control.Control.instance().requestRules(
            conidEx, 'S',
            null,
            object : IOrderRulesProcessor {
                override fun onOrderRules(response: OrderRulesResponse) {
                    this@SwapContractController.orderRules = response
                    orderRulesLoaded = true
                    checkDataAndUpdateLoadingState()
                }

                override fun fail(message: String?) {
                    // Marking rules as loaded on failure lets the state settle instead of waiting
                    // for the timeout, and validateData then reports the missing rules.
                    orderRulesLoaded = true
                    checkDataAndUpdateLoadingState()
                    S.err("Failed to get OrderRules for conidEx: $conidEx, error: $message")
                }
            }
        )
    }

    private fun requestCompanyLogo() {
        CompanyLogoLoader.instance().registerCallback(m_companyLogoCallback)
        CompanyLogoLoader.instance().downloadLogo(recordData, SWAP_COMPANY_LOGO_TYPE)
    }

    /**
     * On resume after a load was cut short, the whole request restarts. If it had already
     * finished, the flag is just cleared. The contract listener is re-added only while data is
     * incomplete, and the logo callback is registered every time.
     */
    fun subscribeIfNeeded() {
        if (m_timerCancelled) {
            m_timerCancelled = false
            if (loadingState == LoadingState.LOADING) {
                requestData()
                return
            }
        }
        if (!isDataLoaded(false)) {
            record.subscribe(m_recordListener)
        }
        requestCompanyLogo()
    }

    /**
     * m_timerCancelled becomes true only if a timer was pending, which means unsubscribe arrived
     * within the 8 s load window.
     */
    fun unsubscribe() {
        m_timer?.let {
            it.cancel()
            m_timer = null
            m_timerCancelled = true
        }
        record.unsubscribe(m_recordListener)
        record.unsubscribe(m_recordPricesListener)
        control.Control.instance().unsubscribeFromSnapshotMktData(record.conidExch())
        CompanyLogoLoader.instance().unregisterCallback(m_companyLogoCallback)
    }

    /**
     * Called when the loading state or the loaded data changes.
     */
    abstract fun onUpdate()

    /**
     * FLAGS also lists price fields, but this listener copies only non-price data; prices reach
     * recordData through the price and snapshot listeners.
     */
    private var m_recordListener: IRecordListenerPartition = object : IRecordListenerPartition {
        override fun flags(): FlagsHolder = FLAGS

        override fun partitionFlags(): PartitionAllocationFlagsHolder = PARTITION_FLAGS

        override fun onRecordChanged(record: Record, changes: MktDataChangesSet?) {
            // Subscribe for prices as soon as the market data availability is known.
            val mktData: String? = record.mktDataAvailability()
            if (!pricesRequestSent && BaseUtils.isNotNull(mktData)) {
                subscribeForPrices(mktData!!)
            }
            recordData.updateAllExceptPrices(record)
            checkDataAndUpdateLoadingState()
        }

        override fun onRecordChanged(record: Record) {
            onRecordChanged(record, null)
        }
    }

    /**
     * Streaming price updates refresh only the price fields before re-checking the loading state.
     */
    private var m_recordPricesListener: IRecordListener = object : IRecordListener {
        override fun flags(): FlagsHolder = PRICE_FLAGS

        override fun onRecordChanged(record: Record) {
            recordData.updatePrices(record)
            checkDataAndUpdateLoadingState()
        }
    }

    /**
     * The snapshot path feeds prices into recordData the same way as the streaming listener.
     */
    private var m_snapshotRecordListener: IRecordCallback = object : IRecordCallback {
        override fun onRecordChanged(record: Record) {
            recordData.updatePrices(record)
            checkDataAndUpdateLoadingState()
        }
    }

    /**
     * Any logo download result, whatever its arguments, just triggers a redraw through onUpdate.
     */
    private val m_companyLogoCallback: BaseRemoteFileDownloader.IRemoteFileDownloadCallback = BaseRemoteFileDownloader.IRemoteFileDownloadCallback { _, _ -> onUpdate() }

    enum class LoadingState {
        LOADING, LOADED, FAILED
    }

    companion object {
        val SWAP_COMPANY_LOGO_TYPE = CompanyLogoLoader.CompanyLogoType.ORIGINAL

        private val FLAGS = FlagsHolder(
            MktDataField.SEC_TYPE, MktDataField.FORMATTED_POSITION,
            MktDataField.MARKET_DATA_AVAILABILITY,
            MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.BBO_EXCHANGE_MAP,
            MktDataField.POSITION, MktDataField.SYMBOL, MktDataField.COMPANY_NAME,
            MktDataField.LAST_PRICE, MktDataField.CLOSE, MktDataField.MARK_PRICE,
            MktDataField.MID_PRICE,
            MktDataField.IS_ZERO_COMMISSION_SECURITY, MktDataField.DIRECTED_EXCHANGE,
            MktDataField.US_OVERNIGHT_TRADING, MktDataField.PARENT_LIPPER_ID, MktDataField.FUND_EXCHANGE_TYPE
        )
        private val PARTITION_FLAGS = PartitionAllocationFlagsHolder("p", "fp")
        private val PRICE_FLAGS = FlagsHolder(
            MktDataField.LAST_PRICE,
            MktDataField.CLOSE,
            MktDataField.MARK_PRICE,
            MktDataField.MID_PRICE
        )

        /**
         * True only when the source has a parent Lipper id and the destination's id equals it
         * according to BaseUtils.equals. For example, equal ids on both sides give true, and a
         * null source id gives false.
         */
        fun isNonTaxableOrder(source: SwapRecordData?, destination: SwapRecordData?): Boolean {
            val sourceParentId = source?.parentLipperId
            return BaseUtils.isNotNull(sourceParentId)
                    && BaseUtils.equals(sourceParentId, destination?.parentLipperId)
        }
    }
}
