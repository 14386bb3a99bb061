package com.lannelor.activity.carbonoffsets

import amc.datamodel.orders.SymbolFilter
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.liveorders.OrdersTradesBaseSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.carbonoffsets.CarbonOffsetsDataManager
import com.lannelor.shared.interfaces.SharedFactory
import control.Control
import utils.ICallback

/**
 * Requests the carbon library and the transaction history of the current account on subscribe;
 * an account switch resubscribes, so the rows always belong to the selected account.
 */
class CarbonTransactionHistorySubscription(key: BaseSubscription.SubscriptionKey) : OrdersTradesBaseSubscription(key) {

    @Volatile var transactions: List<CarbonOffsetsDataManager.Transaction> = emptyList()
        private set
    @Volatile var carbonLibrary: CarbonOffsetsDataManager.CarbonLibrary? = null
        private set

    override fun fragment(): ImpactCarbonTransactionHistoryFragment? {
        val fragment: IBaseFragment? = super.fragment()
        return fragment as? ImpactCarbonTransactionHistoryFragment
    }

    override fun onSubscribe() {
        super.onSubscribe()
        val account = Control.instance().account() ?: return
        val context = SharedFactory.getTwsApp().instance()
        CarbonOffsetsDataManager.requestLibrary(context, account.accountCode(), object : ICallback {
            override fun done(result: Any?) {
                carbonLibrary = result as CarbonOffsetsDataManager.CarbonLibrary
                fragment()?.onDataSetChanged()
            }

            override fun fail(message: String?) {
                logger().err(".requestLibrary failed: $message")
            }
        })
        CarbonOffsetsDataManager.requestTransactionHistory(context, account.accountCode(), object : ICallback {
            override fun done(result: Any?) {
                transactions = (result as CarbonOffsetsDataManager.TransactionsResponse).transactions
                fragment()?.onDataSetChanged()
            }

            override fun fail(message: String?) {
                logger().err(".requestTransactionHistory failed: $message")
            }
        })
    }

    override fun resubscribe() {
        // Rows of the previous account are dropped before the new requests go out.
        transactions = emptyList()
        carbonLibrary = null
        fragment()?.onDataSetChanged()
        super.resubscribe()
    }

    /**
     * Carbon transactions carry no contract, so a symbol filter is accepted and applies nothing.
     */
    override fun setFilter(filter: SymbolFilter?, filterChanged: Boolean): Boolean = true
}
