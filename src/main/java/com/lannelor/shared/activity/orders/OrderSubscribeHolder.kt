/*
 * Holds the order-subscription objects given at construction together with optional order details,
 * and hands them back through paired getters and setters. The subscription, interface and provider
 * are fixed for the life of the holder. Each other field starts as null and stays null until its
 * setter is called. Every setter returns this same instance, so calls can be chained before the
 * holder is passed on.
 */
package com.lannelor.shared.activity.orders

import control.Record
import orders.OrderTypeToken

class OrderSubscribeHolder(orderSubscription: BaseOrderSubscription, myInterface: IOrderSubscription, provider: IBaseOrderEditProvider) {
    private val m_baseOrderSubscription: BaseOrderSubscription = orderSubscription
    private val m_myInterface: IOrderSubscription = myInterface
    private val m_provider: IBaseOrderEditProvider = provider
    /**
     * Null in this field or any field below means the value was never set; the getters return it
     * unchanged.
     */
    private var m_record:Record? = null
    private var m_side: Char? = null
    private var m_closePosition: Boolean? = null
    private var m_closeSide: Boolean? = null
    private var m_comboConidEx: String? = null
    private var m_initialDominantPrice:Double? = null
    private var m_isOCASecondaryOrder: Boolean? = null
    private var m_orderOrigin: String? = null
    private var m_initialOrderType: OrderTypeToken? = null
    /**
     * Returns this holder so callers can chain, for example
     * record(r).side('B').closePosition(true).
     */
    fun record(v: Record): OrderSubscribeHolder {
        m_record = v
        return this
    }

    fun side(side:Char):OrderSubscribeHolder{
        m_side = side
        return this
    }
    fun closeSide(closeSide: Boolean): OrderSubscribeHolder {
        m_closeSide = closeSide
        return this
    }
    fun closePosition(closePosition:Boolean):OrderSubscribeHolder{
        m_closePosition = closePosition
        return this
    }

    fun closePosition() = m_closePosition

    fun closeSide() = m_closeSide

    fun comboConidEx() = m_comboConidEx

    /**
     * apply returns the receiver, so these one-line setters chain the same way as the block-bodied
     * ones above.
     */
    fun comboConidEx(comboConidEx: String?) = apply { m_comboConidEx = comboConidEx }

    fun initialDominantPrice() = m_initialDominantPrice

    fun initialDominantPrice(initialDominantPrice: Double?) = apply { m_initialDominantPrice = initialDominantPrice }

    fun initialOrderType(initialOrderType: OrderTypeToken?) = apply { m_initialOrderType = initialOrderType }

    fun initialOrderType() = m_initialOrderType

    fun isOCASecondaryOrder()=m_isOCASecondaryOrder

    /**
     * Takes a non-null Boolean, so once it is set it cannot go back to null. comboConidEx,
     * initialDominantPrice and orderOrigin accept null.
     */
    fun isOCASecondaryOrder(isOCASecondaryOrder: Boolean) = apply { m_isOCASecondaryOrder = isOCASecondaryOrder }

    fun orderEditSubscription():BaseOrderSubscription{
        return m_baseOrderSubscription
    }

    fun orderOrigin(orderOrigin:String?) = apply { m_orderOrigin = orderOrigin }

    fun orderOrigin()=m_orderOrigin

    /**
     * Returns the IOrderSubscription passed as myInterface, while orderEditSubscription returns
     * the BaseOrderSubscription.
     */
    fun orderSubscription() = m_myInterface

    fun provider() = m_provider

    fun record(): Record? {
        return m_record
    }

    fun side(): Char? {
        return m_side
    }

}
