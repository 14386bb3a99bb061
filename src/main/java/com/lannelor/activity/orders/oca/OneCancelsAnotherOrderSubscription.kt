/*
 * Keeps a view state of the orders that OneCancelsAnotherDataManager holds, and keeps market-data
 * records for each order's contract subscribed while the subscription is active. onSubscribe
 * refreshes the orders, maps each one's conidExch to a Record in a set, attaches the shared
 * listener and requests additive market data for the records that subscribed. onUnsubscribe
 * reverses this and empties the set. Record updates reach the fragment only when it implements
 * IRecordListenable, and state changes reach collectors through getFlow.
 */
package com.lannelor.activity.orders.oca

import android.app.Activity

import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.md.IRecordListenable

import contract.ContractDetailsOpenLogic

import control.Control
import control.IRecordCallback
import control.IRecordListener
import control.Record

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

import mktdata.FlagsHolder
import mktdata.MktDataField

import orders.OneCancelsAnotherDataManager

class OneCancelsAnotherOrderSubscription(key: BaseSubscription.SubscriptionKey) : BaseSubscription(key) {

    companion object {
        /**
         * The listener reports these fields from flags(), joined with whatever fields
         * ContractDetailsOpenLogic marks as mandatory.
         */
        val MKT_FIELDS_TO_SHOW_IN_UI =
            FlagsHolder(
                MktDataField.SYMBOL,
                MktDataField.LISTING_EXCHANGE,
                MktDataField.CHANGE_PERCENT,
                MktDataField.PRICE_RENDIRING_HINT,
                MktDataField.WIDE_PRICE_ATTRIBUTES,
                MktDataField.EXTERNAL_POSITION_HOLDER,
                MktDataField.CURRENCY,
                MktDataField.DIRECTED_EXCHANGE,
                MktDataField.LAST_PRICE,
                MktDataField.SEC_TYPE,
                MktDataField.UNDERLYING_CONID,
                MktDataField.ULTIMATE_UNDERLYING_CONID
            ).addAll(ContractDetailsOpenLogic.mandatoryDataFlags())
    }

    /**
     * Starts with no orders and isModified false, and stays that way until updateOrders runs.
     */
    private var viewState = MutableStateFlow(OneCancelsAnotherViewState(emptyList(), false))

    /**
     * Filled in onSubscribe and emptied in onUnsubscribe, so the next subscribe rebuilds it from
     * the current orders.
     */
    private val records = mutableSetOf<Record>()

    private var uiRecordListener: IRecordListener = object : IRecordListener, IRecordCallback {
        override fun flags(): FlagsHolder {
            return MKT_FIELDS_TO_SHOW_IN_UI
        }

        // Runs the IRecordCallback default first, then forwards the record; if the fragment is not
        // an IRecordListenable, the update goes no further.
        override fun onRecordChanged(record: Record) {
            super<IRecordCallback>.onRecordChanged(record)
            fragment().takeIf { it is IRecordListenable }?.let {
                (it as IRecordListenable).updateFromRecord(record)
            }
        }
    }

    override fun onSubscribe() {
        // This must come first, because the records below are built from the orders that it writes
        // into viewState.
        updateOrders()

        records.addAll(viewState.value.orders.map {
            Control.instance().getRecord(it.contractData().conidExch)
        })

        // mapNotNull keeps only the records whose subscribe returned true, so market data is
        // requested just for those.
        records.mapNotNull {
            subscribeRecord(it, uiRecordListener)
        }.let {
            requestMktDataForSpecificRecords(it)
        }
    }

    override fun onUnsubscribe() {
        // Only the records whose unsubscribe returned true are passed on to the market-data
        // request.
        records.mapNotNull {
            unsubscribeRecord(it, uiRecordListener)
        }.let {
            requestMktDataForSpecificRecords(it)
        }

        records.clear()
    }

    fun subscribeRecord(
        record: Record,
        listener: IRecordListener
    ): Record? {
        // Returns the record on success and null otherwise, so callers can filter out failures
        // with mapNotNull.
        return if (record.subscribe(listener, true)) {
            record
        } else {
            null
        }
    }

    fun unsubscribeRecord(
        record: Record,
        listener: IRecordListener
    ): Record? {
        return if (record.unsubscribe(listener, true)) {
            record
        } else {
            null
        }
    }

    fun requestMktDataForSpecificRecords(records: List<Record>) {
        // An empty list makes no call to Control at all.
        if (records.isNotEmpty()) {
            Control.instance().requestAdditiveMktData(records)
        }
    }

    override fun bind(activity: Activity) {

    }

    override fun unbind(activity: Activity) {

    }

    fun discardChildOcaOrder(localOrderId: String) {
        OneCancelsAnotherDataManager.instance().removeOrder(localOrderId)
        // Refreshes both the orders and isModified, so the view state matches the manager after
        // the removal.
        updateOrders()
    }

    fun onGroupTypeUpdated() {
        // Only the flag is recomputed here; the orders list keeps its last value. isModified is
        // always the inverse of isStaged().
        viewState.value = viewState.value.copy(
            isModified = !OneCancelsAnotherDataManager.instance().isStaged()
        )
    }

    fun wasModifiedSinceStart(): Boolean {
        return viewState.value.isModified
    }

    fun updateOrders() {
        // Each update assigns a new copy, and the StateFlow emits only when that copy differs from
        // the current value.
        viewState.value = viewState.value.copy(
            orders = OneCancelsAnotherDataManager.instance().orders(),
            isModified = !OneCancelsAnotherDataManager.instance().isStaged()
        )
    }

    fun getFlow(): Flow<OneCancelsAnotherViewState> {
        // Returned as a read-only Flow, so collectors cannot assign the state.
        return viewState
    }
}
