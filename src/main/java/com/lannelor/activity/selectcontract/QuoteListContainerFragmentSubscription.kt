/*
 * Extends the contract-query subscription to track one active contract, identified by a
 * conid-exchange string. While the subscription is subscribed, a listener on that record pushes
 * each change to the bound QuoteListContainerFragment. bind also pushes the current record at
 * once.
 */
package com.lannelor.activity.selectcontract

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.impact.search.ImpactQueryContractSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.connection.util.BaseUtils
import control.Control
import control.IRecordListener
import control.Record
import mktdata.FlagsHolder
import mktdata.MktDataField

class QuoteListContainerFragmentSubscription(
    key: BaseSubscription.SubscriptionKey, allowIndustryFilter: Boolean, requiredDerivativeSecType: String?, conidExch: String?
) : ImpactQueryContractSubscription(key, allowIndustryFilter, requiredDerivativeSecType) {

    companion object {
        /**
         * These are the market-data fields the record listener asks for.
         */
        @JvmField
        val FLAGS = FlagsHolder(
            MktDataField.SYMBOL, MktDataField.SEC_TYPE, MktDataField.LISTING_EXCHANGE, MktDataField.DIRECTED_EXCHANGE,
            MktDataField.EXTERNAL_POSITION_HOLDER, MktDataField.COMPANY_NAME, MktDataField.CONTRACT_DESCRIPTION_1
        )
    }

    @JvmField
    val record: Record? = if (BaseUtils.isNotNull(conidExch)) Control.instance().getRecord(conidExch) else null

    @JvmField
    val recordListener: IRecordListener = object : IRecordListener {
        override fun flags() = FLAGS

        // Forwards each change to the bound fragment only if it is a QuoteListContainerFragment.
        override fun onRecordChanged(record: Record) {
            super.onRecordChanged(record)
            (fragment() as? QuoteListContainerFragment)?.updateActiveContract(record)
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        record?.also {
            // Additive market data is requested only when subscribe returns true.
            if (it.subscribe(recordListener, true)) Control.instance().requestAdditiveMktData(listOf(it))
        }
    }

    override fun onUnsubscribe() {
        record?.also {
            /**
             * The record listener is removed before the base unsubscribe runs, which reverses the
             * order used in onSubscribe.
             */
            if (it.unsubscribe(recordListener, true)) Control.instance().requestAdditiveMktData(listOf(it))
        }
        super.onUnsubscribe()
    }

    override fun bind(fragment: IBaseFragment) {
        super.bind(fragment)
        // Fills the active panel as soon as a fragment binds, without waiting for a record change.
        if (record != null) (fragment as? QuoteListContainerFragment)?.updateActiveContract(record)
    }
}
