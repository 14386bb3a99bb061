/*
 * Keeps live market data for the watchlist chosen for the trade launchpad and decides which of its
 * contracts the UI shows. It resolves the selected watchlist page, subscribes every record with a
 * filter listener that only asks for the security type, and marks each record displayable once
 * that type is in SUPPORTED_SEC_TYPES. A 100 ms timer then subscribes up to maxItemsCount
 * displayable records with the UI listener, which asks for the display fields, and notifies the
 * fragment. allRecords is the state these steps share. Each resubscription first removes both
 * listeners from all records and clears it, and each pass ends with one batched
 * requestAdditiveMktData call.
 */
package com.lannelor.activity.tradelaunchpad

import fenlemex.IWatchListData
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.activity.quotes.QuotePageType
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr
import com.lannelor.shared.md.IRecordListenable
import com.lannelor.shared.persistent.IUserPersistentStorage
import com.lannelor.shared.persistent.UserPersistentStorage
import com.connection.util.BaseUtils
import contract.ConidEx
import contract.ContractDetailsOpenLogic
import contract.SecType
import control.Control
import control.IRecordListener
import control.Record
import mktdata.FlagsHolder
import mktdata.MktDataField
import java.util.Timer
import java.util.TimerTask

class TradeLaunchpadQuotesSubscription(key: BaseSubscription.SubscriptionKey) : StatefullSubscription(key) {

    /**
     * Keys are the selected page's records in page order (mutableMapOf gives a LinkedHashMap); a
     * value turns true once the filter listener sees a supported security type.
     */
    private val allRecords = mutableMapOf<Record, Boolean>()
    /**
     * One timer thread for delayed UI subscriptions; purge only drops cancelled tasks, so each
     * scheduled update still runs.
     */
    private val timer = Timer()
    /**
     * Caps how many displayable records uiRecords returns.
     */
    private var maxItemsCount = 20
    private var selectedPage: IWatchListData? = null

    override fun onSubscribe() {
        updateWatchlistAndSubscribeRecords()
    }

    override fun onUnsubscribe() {
        unsubscribeAllRecords()
    }

    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)
        // Resubscribes only when the page's conids differ from the tracked records; otherwise it
        // just reruns the UI subscription and notification.
        if (needsRefresh()) {
            updateWatchlistAndSubscribeRecords()
        } else {
            scheduleAdapterUpdate()
        }
    }

    override fun notifyUI() {
        super.notifyUI()
        // The update is posted to the UI thread and reaches the fragment only when it is a
        // TradeLaunchpadQuotesFragment.
        runOnUIThread {
            fragment()?.let { f ->
                if (f is TradeLaunchpadQuotesFragment) {
                    f.update()
                }
            }
        }
    }

    fun watchlistName(): String? {
        return selectedPage?.pageName()
    }

    fun updateMaxItemsCount(maxItemsCount: Int = 20) {
        // Passing the current value does nothing; a new cap triggers a full resubscription.
        if (this.maxItemsCount != maxItemsCount) {
            this.maxItemsCount = maxItemsCount
            collectRecordsAndSubscribeForFilter()
        }
    }

    fun needsRefresh(): Boolean {
        // The tracked records' conidExchObj values, in map order, are compared with the page's
        // conid list, so a change in order or count means a refresh; with no selected page this is
        // false.
        return selectedPage?.let { wl ->
            allRecords.map {
                it.key.conidExchObj()
            } != wl.conids()
        } ?: false
    }

    fun updateWatchlistAndSubscribeRecords() {
        updateCurrentWL()
        collectRecordsAndSubscribeForFilter()
    }

    fun updateCurrentWL() {
        val pages = WatchlistToCcpStorageMgr.getPagesFromLocalStorage(QuotePageType.WATCHLIST) as List<IWatchListData>
        // With no stored watchlist pages, selectedPage keeps its previous value.
        if (pages.isNotEmpty()) {
            val persistentStorage: IUserPersistentStorage? = UserPersistentStorage.instance()
            val selectedWatchlistName: String? = persistentStorage?.selectedTradeLaunchpadWatchlist()
            // Tries the stored value against pageIdOrName, then pageName, then takes the first
            // page; for example, a stored "Tech" that is only a page name matches in the second
            // step, and that page's pageIdOrName is written back so later lookups match in the
            // first step.
            selectedPage = pages.firstOrNull { BaseUtils.equals(selectedWatchlistName, it.pageIdOrName()) }
                ?: pages.firstOrNull { BaseUtils.equals(selectedWatchlistName, it.pageName()) }
                        ?: pages.first()
            persistentStorage?.selectedTradeLaunchpadWatchlist(selectedPage?.pageIdOrName())
        }
    }

    fun collectRecordsAndSubscribeForFilter() {
        tryToRunInUI {
            // Clearing first stops updates for records of a previous page before the new page's
            // records are added.
            unsubscribeAllRecords()
            selectedPage?.let { selectedPage  ->
                val watchlistRecords = selectedPage.conids().map {
                    Control.instance().getRecord(it as ConidEx)
                }
                // Every record starts hidden until its security type arrives.
                watchlistRecords.forEach { record ->
                    allRecords[record] = false
                }
                val recordsToRequestMktData = mutableListOf<Record>()
                allRecords.keys.forEach { record ->
                    subscribeRecord(record, filterRecordListener)?.let {
                        recordsToRequestMktData.add(it)
                    }
                }
                requestMktDataForSpecificRecords(recordsToRequestMktData)
                // Scheduled even if no filter callback arrives, so the fragment is still notified.
                scheduleAdapterUpdate()
            }
        }
    }

    /**
     * Map order is kept, so with 25 supported records and a cap of 20 the UI gets the first 20 in
     * watchlist order.
     */
    fun uiRecords(): List<Record> {
        return allRecords.filter { it.value }
                .map { it.key }
                .take(maxItemsCount)
    }

    fun unsubscribeAllRecords() {
        // Keys are copied before the loop, and a record is re-requested if either listener was
        // removed from it.
        allRecords.keys.toList().let { records ->
            val recordsToRequestMktData = mutableListOf<Record>()
            records.forEach { record ->
                val filterRecord = unsubscribeRecord(record, filterRecordListener)
                val uiRecord = unsubscribeRecord(record, uiRecordListener)
                if (filterRecord != null || uiRecord != null) {
                    recordsToRequestMktData.add(record)
                }
            }
            requestMktDataForSpecificRecords(recordsToRequestMktData)
        }
        allRecords.clear()
    }

    private fun subscribeRecord(record: Record, listener: IRecordListener): Record? {
        // Returns the record only when record.subscribe reports true, which marks it for a market
        // data request.
        return if (record.subscribe(listener, true)) record else null
    }

    private fun unsubscribeRecord(record: Record, listener: IRecordListener): Record? {
        return if (record.unsubscribe(listener, true)) record else null
    }

    private fun requestMktDataForSpecificRecords(records: List<Record>) {
        // An empty batch makes no request.
        if (records.isNotEmpty()) {
            Control.instance().requestAdditiveMktData(records)
        }
    }

    fun scheduleAdapterUpdate() {
        timer.purge()
        // Runs on the timer thread after 100 ms, then moves its work to the UI thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                subscribeRecordsForUIAndNotify.run()
            }
        }, 100)
    }

    private val subscribeRecordsForUIAndNotify = Runnable {
        tryToRunInUI {
            val recordsToRequestMktData = mutableListOf<Record>()
            // Only the capped, displayable records get the UI field set.
            uiRecords().forEach { record ->
                subscribeRecord(record, uiRecordListener)?.let {
                    recordsToRequestMktData.add(it)
                }
            }
            requestMktDataForSpecificRecords(recordsToRequestMktData)
            notifyUI()
        }
    }

    private val filterRecordListener = object : IRecordListener {
        override fun flags(): FlagsHolder {
            return FILTER_MKT_FIELDS
        }

        override fun onRecordChanged(record: Record) {
            super.onRecordChanged(record)

            // Updates are ignored until the security type is known.
            record.secType() ?: return

            // Only the sec type is needed for filtering, so stop listening once it is known
            record.unsubscribe(this, true)

            val isSupportedSecType = SUPPORTED_SEC_TYPES.contains(record.secTypeObj())
            tryToRunInUI {
                // The containsKey check stops a late callback from re-adding a record that
                // unsubscribeAllRecords has already removed.
                if (allRecords.containsKey(record)) allRecords[record] = isSupportedSecType
                // Unsupported types stay hidden and trigger no UI update.
                if (isSupportedSecType) {
                    scheduleAdapterUpdate()
                }
            }
        }
    }
    private var uiRecordListener = object : IRecordListener {
        override fun flags(): FlagsHolder {
            return MKT_FIELDS_TO_SHOW_IN_UI
        }

        override fun onRecordChanged(record: Record) {
            super.onRecordChanged(record)
            val fragment = fragment()
            // Every field update is passed on, but only to a fragment that implements
            // IRecordListenable.
            if (fragment is IRecordListenable) {
                fragment.updateFromRecord(record)
            }
        }
    }

    companion object {
        val FILTER_MKT_FIELDS = FlagsHolder(MktDataField.SEC_TYPE)
        /**
         * Also includes the filter fields and the mandatory contract-details flags, so
         * UI-subscribed records keep receiving the security type.
         */
        val MKT_FIELDS_TO_SHOW_IN_UI =
            FlagsHolder(
                MktDataField.SYMBOL, MktDataField.LISTING_EXCHANGE,
                MktDataField.CHANGE_PERCENT,
                MktDataField.PRICE_RENDIRING_HINT,
                MktDataField.WIDE_PRICE_ATTRIBUTES,
                MktDataField.EXTERNAL_POSITION_HOLDER,
                MktDataField.CURRENCY,

                MktDataField.DIRECTED_EXCHANGE,
                MktDataField.LAST_PRICE,
                MktDataField.CONTRACT_DESCRIPTION_1
            )
                .addAll(FILTER_MKT_FIELDS)
                .addAll(ContractDetailsOpenLogic.mandatoryDataFlags())

        val SUPPORTED_SEC_TYPES = setOf(
            SecType.STK, SecType.IND, SecType.CMDTY, SecType.CRYPTO, SecType.FUND, SecType.CASH
        )
    }
}
