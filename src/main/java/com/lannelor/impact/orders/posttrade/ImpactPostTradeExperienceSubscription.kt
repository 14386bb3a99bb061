/*
 * Backs the post-trade experience screen for an order. Order data comes from the order status
 * holder, built with the current order rules. Each order-rules response or failed order request is
 * passed on to the bound ImpactPostTradeExperienceFragment on the UI thread. Holder state is
 * restored right after binding and stored just before unbinding, so the order keeps its state
 * between binds. No activity, view lookup or child subscription is provided, and market data is
 * requested with three flags.
 */
package com.lannelor.impact.orders.posttrade

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.ChildSubscription
import com.lannelor.shared.activity.orders.BasePostTradeExperienceSubscription
import com.lannelor.shared.activity.orders.IBaseEditProvider
import com.lannelor.shared.app.BaseTwsPlatform

import mktdata.FlagsHolder
import mktdata.MktDataField

import orders.AbstractOrderData
import orders.OrderRulesResponse

class ImpactPostTradeExperienceSubscription(key: BaseSubscription.SubscriptionKey, arguments: Bundle):
        BasePostTradeExperienceSubscription(key, arguments), IBaseEditProvider {

    override fun getOrderData() : AbstractOrderData = orderStatusHolder().getOrderData(orderRules())

    /**
     * The response is not read; it only triggers a refresh of the fragment from the current order
     * data.
     */
    override fun updateOrdersOnResponse(response: OrderRulesResponse) {
        updateMainOrderFromOrderData()
    }

    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)
        // Restore runs after the base bind and receives this subscription.
        orderStatusHolder().restore(this)
    }

    override fun postUnbind(fragment: IBaseFragment) {
        // Store runs before the base unbind, the reverse of the order used in preBind.
        orderStatusHolder().store()
        super.postUnbind(fragment)
    }

    override fun updateMainOrderFromOrderData() {
        BaseTwsPlatform.invokeInUIThread {
            // The fragment is read when the block runs on the UI thread. If no fragment is bound,
            // the update is skipped. A fragment of another type would throw on the cast.
            var postTradeFragment  = fragment() as ImpactPostTradeExperienceFragment?
            postTradeFragment?.updateOrderData()
        }
    }

    /**
     * The message is not used. The fragment is only told that the request failed.
     */
    override fun orderRequestFailed(message: String?) {
        runOnUIThread {
            var postTradeFragment  = fragment() as ImpactPostTradeExperienceFragment?
            postTradeFragment?.orderRequestFailed()
        }
    }

    override fun getActivity(): Activity? {
        return null
    }

    override fun findViewById(id: Int): View? {
        return null
    }

    override fun loggerName(): String = "ImpactPostTradeExperienceSubscription"

    override fun flags(): FlagsHolder {
        return FlagsHolder(MktDataField.DIRECTED_EXCHANGE, MktDataField.US_OVERNIGHT_TRADING, MktDataField.ALLOW_RECURRING_INV)
    }

    override fun createChildSubscription(): ChildSubscription? {
        return null
    }

}
