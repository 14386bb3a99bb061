/*
 * Ties a market-data subscription on one Record to an optional bound fragment. onSubscribe and
 * onUnSubscribe register or remove recordListener, and ask Control to request additive market data
 * only when the record call returns true. onBind stores the fragment and renders the record at
 * once. After that, onRecordChanged re-renders on the UI thread until onUnBind clears the
 * fragment. Flags come from flagProvider, but partition flags become an empty holder when
 * partition portfolio is not allowed.
 */
package com.lannelor.activity.contractdetails4

import control.Control
import control.IRecordListenerPartition
import control.MktDataChangesSet
import control.Record
import mktdata.FlagsHolder
import portfolio.PartitionAllocationFlagsHolder

open class MktDataSubscriptionLogic(val record: Record, val flagProvider: IDataFlagsProvider) {
    @JvmOverloads
    constructor(record: Record, mktFlags: FlagsHolder, partitionFlags: PartitionAllocationFlagsHolder? = null)
            : this(record, object : IDataFlagsProvider {
        override fun marketFlags(): FlagsHolder {
            return mktFlags
        }

        override fun partitionFlags(): PartitionAllocationFlagsHolder {
            return partitionFlags ?: PartitionAllocationFlagsHolder()
        }
    })

    interface IDataFlagsProvider {
        fun marketFlags(): FlagsHolder
        fun partitionFlags(): PartitionAllocationFlagsHolder
    }

    // holds onto the fragment while bound
    var fragment: IContractDetailsFragment4? = null
        private set

    open fun updateUiFromRecord(fragment: IContractDetailsFragment4, record: Record, changes: MktDataChangesSet?) {
        fragment.updateFromRecordUi(record, changes)
    }

    val recordListener: IRecordListenerPartition = object : IRecordListenerPartition {
        override fun flags() = flagProvider.marketFlags()
        override fun partitionFlags(): PartitionAllocationFlagsHolder {
            return if (Control.instance().allowedFeatures().allowPartitionPortfolio()) {
                flagProvider.partitionFlags()
            } else {
                PartitionAllocationFlagsHolder()
            }
        }

        override fun onRecordChanged(record: Record, set: MktDataChangesSet?) {
            // if we are bound, re-render on the UI thread
            fragment?.let { frag ->
                frag.activityIfSafe?.runOnUiThread {
                    // The fragment is read again inside the posted block, so an onUnBind that runs
                    // before the block executes skips the update.
                    fragment?.let { updateUiFromRecord(it, record, set) }
                }
            }
        }
    }

    /**
     * Create subscription to record
     */
    open fun onSubscribe() {
        if (record.subscribe(recordListener, true)) {
            Control.instance().requestAdditiveMktData(record)
        }
    }

    /**
     * Cancel subscription to record
     */
    open fun onUnSubscribe() {
        if (record.unsubscribe(recordListener, true)) {
            Control.instance().requestAdditiveMktData(record)
        }
    }

    fun onBind(frag: IContractDetailsFragment4) {
        fragment = frag
        updateUiFromRecord(frag, record, null)
    }

    fun onUnBind() {
        fragment = null
    }
}
