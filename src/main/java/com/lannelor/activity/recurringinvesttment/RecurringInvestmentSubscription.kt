/*
 * Keeps the recurring investment plans for the current account, and one market-data record for
 * each plan's contract, in step with RecurringInvestmentManager. On subscribe it registers a
 * manager listener and loads data at once. Every manager update drops the old plans and record
 * subscriptions, reloads the plans, subscribes a record per conid, then refreshes the bound
 * fragment and the placeholder. Record changes go straight to the fragment. Unsubscribe and
 * resubscribe both clear the plans and records, so no record listener outlives the subscription.
 */
package com.lannelor.activity.recurringinvesttment

import amc.datamodel.orders.SymbolFilter

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.liveorders.OrdersTradesBaseSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.md.RecordListener
import com.lannelor.shared.recurringinvestment.IRecurringInvestmentListener
import com.lannelor.shared.recurringinvestment.RecurringInvData
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import control.Control
import control.IRecordListener
import control.Record

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import mktdata.FlagsHolder
import mktdata.MktDataField

class RecurringInvestmentSubscription(key: BaseSubscription.SubscriptionKey)
    : OrdersTradesBaseSubscription(key) {

    /**
     * Any change in the manager's data triggers a full reload, not an incremental update.
     */
    private val recInvestmentListener: IRecurringInvestmentListener = IRecurringInvestmentListener { updateRecurringInvestments() }

    /**
     * Record changes reach the fragment only when it is a BaseRecurringInvestmentFragment;
     * MD_FLAGS limits which fields are requested.
     */
    private val recInvRecordListener: IRecordListener = RecordListener({ rec -> fragment()?.onRecordChanged(rec) }, MD_FLAGS)

    /**
     * Concurrent collections, because updates and reads may come from different threads.
     */
    private val recurringInvestments = CopyOnWriteArrayList<RecurringInvData>()
    /**
     * Keyed by conid, so plans that share a contract share one record.
     */
    val records = ConcurrentHashMap<Int, Record>()

    override fun filter(): SymbolFilter? {
        return super.filter()
    }

    /**
     * Stores the filter; with refresh it resubscribes if already subscribed, otherwise it
     * subscribes. It always reports success.
     */
    override fun setFilter(filter: SymbolFilter?, refresh: Boolean): Boolean {
        filter(filter)
        if (refresh) {
            if (subscribed()) {
                resubscribe()
            } else {
                setSubscribed(true)
            }
        }
        return true
    }

    /**
     * Returns null for any other fragment type, so the safe calls below skip it.
     */
    override fun fragment(): BaseRecurringInvestmentFragment? {
        val fragment: IBaseFragment? = super.fragment()
        if (fragment is BaseRecurringInvestmentFragment) {
            return fragment
        }
        return null
    }

    override fun onSubscribe() {
        super.onSubscribe()
        RecurringInvestmentManager.instance().addRecurringInvestmentsDataListener(recInvestmentListener)
        // The listener is registered before the first load, so a change during the load still
        // triggers a reload.
        updateRecurringInvestments()
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        RecurringInvestmentManager.instance().removeRecurringInvestmentsDataListener(recInvestmentListener)
        clear()
    }

    override fun resubscribe() {
        clear()
        // The fragment redraws with the now empty list before data is requested again.
        fragment()?.onDataSetChanged()
        super.resubscribe()
    }

    fun recurringInvestments(): List<RecurringInvData> {
        // With no filter the live backing list is returned rather than a copy.
        val filter = filter() ?: return recurringInvestments
        val list: MutableList<RecurringInvData> = ArrayList()
        if (filter is RecurringInvestmentFilter) {
            for (data in recurringInvestments) {
                // A RecurringInvestmentFilter keeps only plans on its contract, e.g. conid 8314
                // keeps the two plans on 8314 and drops one on 265598.
                if (data.conid() == filter.conidExObj().conid()) list.add(data)
            }
        } else {
            // Match by the underlying symbol of the subscribed record
            for (entry in recurringInvestments) {
                // The lookup needs the records that updateRecurringInvestments filled in for each
                // plan's conid.
                val record = records[entry.conid()]
                if (BaseUtils.equals(record?.underlying(), filter.symbol())) {
                    list.add(entry)
                }
            }
        }
        return list
    }

    fun updateRecurringInvestments() {
        val account = Control.instance().account()
        // With no account the plans are left unchanged, but the fragment is still refreshed below.
        if (account != null) {
            // Clearing first makes the manager's list replace the old one and unsubscribes the old
            // records.
            clear()
            val data: List<RecurringInvData> =
                if (account.isAll)
                    RecurringInvestmentManager.instance().recurringInvestmentsDataForAllAccounts
                else
                    RecurringInvestmentManager.instance().recurringInvestmentsData
            if (data.isNotEmpty()) {
                // This event is sent on every reload that finds plans, not just the first.
                Control.instance().telemetryManager.sendRecurringInvestmentTransactionsOpenEvent()
            }
            for (recInvData in data) {
                // After clear() the map is empty, so this only skips repeated conids; two plans on
                // conid 8314 get one record and one listener.
                if (!records.containsKey(recInvData.conid())) {
                    val record = Control.instance().getRecord(recInvData.conid().toString())
                    records[recInvData.conid()] = record
                    record.subscribe(recInvRecordListener)
                }
            }
            // Plans are added after their records exist, so a filtered read never sees a plan
            // without its record.
            recurringInvestments.addAll(data)
        }
        fragment()?.onDataSetChanged()
        // The placeholder check is run on the UI thread, as this method may be called from another
        // thread.
        BaseUIUtil.invokeInUiThreadIfNeeded { fragment()?.showHidePlaceholder(showPlaceholder()) }
    }


    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)
        // Sets the placeholder as soon as a fragment is bound, before any update arrives.
        fragment()?.showHidePlaceholder(showPlaceholder())
    }

    fun showPlaceholder(): Boolean {
        // The placeholder is hidden while the manager is still updating, so an empty list during
        // loading does not show as "no plans".
        return recurringInvestments.isEmpty() && !RecurringInvestmentManager.instance().isUpdating
    }

    private fun clear() {
        recurringInvestments.clear()
        // Each record loses this listener before the map is emptied, so no listener stays attached
        // to a dropped record.
        for (record in records) {
            record.value.unsubscribe(recInvRecordListener)
        }
        records.clear()
    }

    companion object {
        private val MD_FLAGS = FlagsHolder(MktDataField.SYMBOL,
                MktDataField.SEC_TYPE,
                MktDataField.LISTING_EXCHANGE,
                MktDataField.DIRECTED_EXCHANGE)
    }
}
