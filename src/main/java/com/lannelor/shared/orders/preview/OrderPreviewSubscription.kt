/*
 * Backs an order preview sheet by asking the shared order logic, on subscribe, for preview data
 * built from orderData; the response comes back through the edit provider into orderPreview, and
 * then the fragment is told to refresh. The holder wraps this subscription together with an edit
 * provider. In that provider, only activity lookup, preview delivery and request creation do any
 * work, and the other callbacks are empty. createOrderRequest builds a swap request when
 * targetConidEx is set and a regular one otherwise. setOrderDoneState stores the order id and
 * reports completion to the fragment through a single-pass UI action.
 */
package com.lannelor.shared.orders.preview

import android.app.Activity
import android.view.View

import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.activity.orders.BaseOrderSubscription
import com.lannelor.shared.activity.orders.BaseOrderSubscriptionLogic
import com.lannelor.shared.activity.orders.IBaseOrderEditProvider
import com.lannelor.shared.activity.orders.IOrderSubscription
import com.lannelor.shared.activity.orders.OrderDataParcelable
import com.lannelor.shared.activity.orders.OrderSubscribeHolder
import com.lannelor.shared.orders.OrderPreviewHeaderParams
import com.connection.util.BaseUtils

import control.Record

import java.util.concurrent.atomic.AtomicBoolean

import orders.CreateOrderRequest
import orders.OrderRulesResponse
import orders.preview.OrderPreviewMessage

class OrderPreviewSubscription(key: BaseSubscription.SubscriptionKey?, record: Record, side: Char) : BaseOrderSubscription(key), IOrderSubscription {
    var symbol: String? = null
    var side: Char? = side
    var conidEx: String? = null
    var targetConidEx: String? = null
    var closePosition = false
    private var orderId: Long? = null
    var orderOrigin: String? = null
    var orderRules: OrderRulesResponse? = null
    var orderData: OrderDataParcelable? = null
    var orderPreview: OrderPreviewMessage.OrderPreviewMessageResponse? = null
    var orderPreviewHeaderParams: OrderPreviewHeaderParams? = null

    val transmitLock = AtomicBoolean(false)

    /**
     * The holder receives the constructor's record and side. Properties initialise in declaration
     * order, so this must stay above m_logic, which reads m_holder when it is built.
     */
    private var m_holder: OrderSubscribeHolder = OrderSubscribeHolder(this, this, createBaseOrderEditProvider()).apply {
        record(record)
        side(side)
    }

    /**
     * Preview responses are forwarded to the provider's onOrderPreviewData, which stores them in
     * orderPreview and then calls the fragment's onOrderPreview.
     */
    private val m_logic = object : BaseOrderSubscriptionLogic(m_holder) {
        override fun handlePreviewResponse(orderPreview: OrderPreviewMessage.OrderPreviewMessageResponse?) {
            baseProvider().onOrderPreviewData(orderPreview)
        }
    }

    /**
     * The result of BaseUtils.isNotNull on targetConidEx decides whether createOrderRequest builds
     * a swap or a regular request.
     */
    val isSwap: Boolean
        get() = BaseUtils.isNotNull(targetConidEx)

    /**
     * Returns null when the record or its contract details are not available, so callers must
     * handle three outcomes.
     */
    fun zeroCommission(): Boolean? {
       return record()?.contractDetails()?.zeroCommission()
    }

    override fun account() = control.Control.instance().account()

    override fun record(): Record? = m_logic.record()

    /**
     * Yields null when no fragment is attached or it is another type, and every fragment callback
     * in this class is then skipped.
     */
    override fun fragment(): OrderPreviewBottomSheetDialogFragment? = super.fragment() as? OrderPreviewBottomSheetDialogFragment

    override fun clearFailedOrderState() {
    }

    override fun setHourglassState() = m_logic.setHourglassState()

    override fun clearHourglassStateIfNeeded() = m_logic.clearHourglassStateIfNeeded()

    override fun setOrderDoneState(orderId: Long?, displayOrderNumberTimestamp: Long?) {
        // -1 stands for a missing order id
        this.orderId = orderId ?: -1L
        // The action shows once on an activity. It passes the orderId parameter rather than the
        // stored field, so a null id still reaches the fragment as -1.
        object : StatefullSubscription.SinglePassUiState() {
            override fun showImpl(activity: Activity) {
                // Throws if side was set to null, because the public side property is separate from
                // the holder's side.
                fragment()?.onOrderDone(conidEx!!, orderId ?: -1L, side!!)
            }
        }.startAction()
    }

    override fun clearTransmitLock() {
    }

    /**
     * The preview request uses whatever orderData holds at this moment, so orderData must be
     * assigned before the subscription starts.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        m_logic.requestOrderPreviewData(orderData)
    }

    private fun createBaseOrderEditProvider(): IBaseOrderEditProvider = object : IBaseOrderEditProvider {
        override fun updateMainOrderFromOrderData() {
        }

        override fun processOrderRules(rules: OrderRulesResponse?, side: Char) {
        }

        override fun getActivity(): Activity = this@OrderPreviewSubscription.activity()

        override fun onOrderPreviewData(orderPreview: OrderPreviewMessage.OrderPreviewMessageResponse?) {
            this@OrderPreviewSubscription.orderPreview = orderPreview
            fragment()?.onOrderPreview()
        }

        override fun onOrderSubmitted(orderId: Long?) {
        }

        override fun orderRequestFailed(message: String?) {
        }

        override fun findViewById(id: Int): View? {
            return null
        }

        override fun createOrderRequest(preview: Boolean, useGTC: Boolean): CreateOrderRequest = this@OrderPreviewSubscription.createOrderRequest()
    }

    override fun initSubmitStatusSubscription(submitId: Long?, orderId: Long?, transmit: Boolean) {
    }

    override fun saveLastSubmittedAccount(): Boolean {
        return true
    }

    fun createOrderRequest(): CreateOrderRequest {
        // Throws if orderData is null. The regular path also throws if the holder's side is null;
        // that value is the constructor's side, not the public side property.
        val request =  if (isSwap) OrderEditUtils.createSwapOrderRequest(orderData!!, conidEx, targetConidEx) else OrderEditUtils.createRegularOrderRequest(orderData!!, conidEx, m_holder.side()!!, closePosition)
        request.orderOrigin(orderOrigin)
        return request
    }

    companion object
}
