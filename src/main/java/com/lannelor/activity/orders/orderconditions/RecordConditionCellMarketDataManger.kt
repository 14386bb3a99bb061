/*
 * Keeps order-condition cells in step with live market data for the records their condition ids
 * point to. Cells are grouped per record, and a record is subscribed when its first cell arrives
 * and unsubscribed when its last cell leaves. When a record changes in any field of this manager's
 * flag set, each of its cells gets a new copy with a fresh deferred update id, per-cell listeners
 * hear of each one, and the list listener is told once, all on the UI thread. unsubscribe() drops
 * every subscription but keeps the cell groups, so subscribeIfNeeded() can restore them.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.shared.app.BaseTwsPlatform
import control.Control
import control.IRecordListener
import control.MktDataChangesSet
import control.Record
import mktdata.FlagsHolder
import mktdata.MktDataField.*
import java.util.UUID

class RecordConditionCellMarketDataManger(
    private val listUpdateListener: IMarketDataManagerListener,
    private val flagsHolder: FlagsHolder,
    private val recordConditionCellMarketDataMangerListenerList: List<IRecordConditionCellMarketDataMangerListener>? = null
) : IConditionCellMarketDataManager, IRecordListener {

    companion object {

        /**
         * Contract-identifying fields that each of the per-cell flag sets below starts with.
         */
        val FLAGS_FOR_SYMBOL =
            arrayOf(SYMBOL, SEC_TYPE, CONTRACT_DESCRIPTION_1, CONTRACT_DESCRIPTION_2, CONTRACT_DESCRIPTION_4, COMPANY_NAME, IS_EVENT_TRADING)

        val PRICE_CELL_FLAGS = FlagsHolder(*FLAGS_FOR_SYMBOL, LISTING_EXCHANGE, DIRECTED_EXCHANGE, LAST_PRICE, CHANGE_PERCENT, CHANGE_PRICE, CURRENCY, PRICE_RENDIRING_HINT, EXTERNAL_POSITION_HOLDER, AVAILABLE_PRICE_TRIGGER_METHOD_IDS)
        val SHORTABLE_SHARES_CELL_FLAGS = FlagsHolder(*FLAGS_FOR_SYMBOL, LISTING_EXCHANGE, DIRECTED_EXCHANGE, SHORTABLE_SHARES_RAW, EXTERNAL_POSITION_HOLDER)
        val VOLUME_CELL_FLAGS = FlagsHolder(*FLAGS_FOR_SYMBOL, LISTING_EXCHANGE, DIRECTED_EXCHANGE, VOLUME_RAW, EXTERNAL_POSITION_HOLDER)
        val CHANGE_PERCENT_CELL_FLAGS = FlagsHolder(*FLAGS_FOR_SYMBOL, LISTING_EXCHANGE, DIRECTED_EXCHANGE, LAST_PRICE, CHANGE_PERCENT, CHANGE_PRICE, PRICE_RENDIRING_HINT, EXTERNAL_POSITION_HOLDER)
        val FEE_RATE_CELL_FLAGS = FlagsHolder(*FLAGS_FOR_SYMBOL, LISTING_EXCHANGE, DIRECTED_EXCHANGE, FEE_RATE, EXTERNAL_POSITION_HOLDER)

        /**
         * Holds only COMPANY_NAME.
         */
        val INSTRUMENT_TRADED_FLAGS = FlagsHolder(COMPANY_NAME)
    }

    private val recordToConditionItemRefSetMap = mutableMapOf<Record, MutableSet<ConditionItemRef>>()
    /**
     * Only true is ever stored; presence of a key alone marks a live subscription.
     */
    private val recordToSubscribedMap = mutableMapOf<Record, Boolean>()

    override fun onCellAdded(conditionCellRef: ConditionItemRef) {
        val orderCondition = conditionCellRef.value as ConditionCellItem

        // Cells without a condition id have no record, so they are neither tracked nor subscribed.
        orderCondition.uiOrderConditionParam.conditionCondIdEx ?: return
        val record = Control.instance().getRecord(orderCondition.uiOrderConditionParam.conditionCondIdEx)

        updateMarketDataParams(conditionCellRef)

        listUpdateListener.onMarketDataChanged()

        // The first cell for a record creates its set; later cells join it.
        if (recordToConditionItemRefSetMap.contains(record)) {
            recordToConditionItemRefSetMap[record]?.add(conditionCellRef)
        } else {
            recordToConditionItemRefSetMap[record] = mutableSetOf(conditionCellRef)
        }

        subscribeRecordIfNeeded(record)
    }

    // Gives the cell a fresh update id so it is treated as changed
    private fun updateMarketDataParams(ref: ConditionItemRef) {
        val item = ref.value as ConditionCellItem
        item.apply {
            // The copy replaces the ref's value, so code still holding the old item object will
            // not see the new id.
            ref.value = item.copy(marketDataParam = item.marketDataParam.copy(deferredUpdateId = UUID.randomUUID().toString()))
        }

        recordConditionCellMarketDataMangerListenerList?.forEach {
            it.onMarketDataChangedForCellRef(ref)
        }
    }

    override fun onCellRemoved(item: ConditionCellItem) {
        if (item.uiOrderConditionParam.conditionCondIdEx == null) {
            return
        }
        val record = Control.instance().getRecord(item.uiOrderConditionParam.conditionCondIdEx)

        recordToConditionItemRefSetMap[record]?.apply {
            // Matches by item id rather than by ref, because the ref's value is swapped for copies
            // on every update.
            removeIf { it.value.id == item.id }

            // The last cell leaving a record ends its subscription and drops its entry, so a later
            // add subscribes again.
            if (isEmpty()) {
                unsubscribeRecord(record)
                recordToConditionItemRefSetMap.remove(record)
            }
        }
    }

    override fun subscribeIfNeeded() {
        recordToConditionItemRefSetMap.keys.forEach {
            subscribeRecordIfNeeded(it)
        }
    }

    private fun subscribeRecordIfNeeded(record: Record) {
        // Checks both maps, so a record that was removed or is already subscribed is left alone.
        if (!recordToSubscribedMap.contains(record) && recordToConditionItemRefSetMap.contains(record)) {
            record.subscribe(this, true)
            Control.instance().requestAdditiveMktData(record)
            recordToSubscribedMap[record] = true
        }
    }

    override fun unsubscribe() {
        // The cell map is kept, so subscribeIfNeeded() can later resubscribe the same records.
        recordToConditionItemRefSetMap.keys.forEach { record ->
            record.unsubscribe(this, true)
            Control.instance().requestAdditiveMktData(record)
        }

        recordToSubscribedMap.clear()
    }

    private fun unsubscribeRecord(record: Record) {
        record.unsubscribe(this, true)
        Control.instance().requestAdditiveMktData(record)
        recordToSubscribedMap.remove(record)
    }

    /** record listener */
    override fun onRecordChanged(record: Record, flagsSet: MktDataChangesSet?) {
        BaseTwsPlatform.invokeInUIThread {
            // A null change set is ignored.
            flagsSet ?: return@invokeInUIThread
            val flags = flags().flags()

            if (flags.isEmpty())
                return@invokeInUIThread

            // Stops at the first of this manager's flags found in the change set, so cells refresh
            // at most once per change: with LAST_PRICE and VOLUME_RAW both flagged and both
            // changed, each cell gets one new id and the list one notice.
            for (flag in flags) {
                if (!flagsSet.flags().contains(flag)) {
                    continue
                }

                val itemRefList = recordToConditionItemRefSetMap[record]

                // The record may have lost its cells before this UI-thread task ran; then nothing
                // is refreshed.
                if (itemRefList != null) {
                    itemRefList.forEach {
                        updateMarketDataParams(it)
                    }

                    listUpdateListener.onMarketDataChanged()
                }
                break
            }
        }
    }

    /**
     * The flag set onRecordChanged filters changes against.
     */
    override fun flags(): FlagsHolder {
        return flagsHolder
    }

    /**
     * Called from updateMarketDataParams with the ref after its value was replaced.
     */
    interface IRecordConditionCellMarketDataMangerListener {
        fun onMarketDataChangedForCellRef(conditionCellRef: ConditionItemRef)
    }
}
