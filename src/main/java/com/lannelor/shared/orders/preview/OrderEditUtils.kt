/*
 * Builds order-creation requests from the order data that an edit or preview screen holds: a
 * regular order that keeps the user's type, prices and time in force, and a swap order with fixed
 * market-sell settings. Both methods take the account and quantity from the same
 * OrderDataParcelable and pass them to CreateOrderRequest.createBasicOrderRequest. Each request
 * gets a client order id taken from the current time in milliseconds.
 */
package com.lannelor.shared.orders.preview

import com.lannelor.shared.activity.orders.OrderDataParcelable
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import orders.CreateOrderRequest
import orders.OrderTypeToken
import orders.TimeInForceToken

import utils.NumberUtils
import utils.S

abstract class OrderEditUtils {
    companion object {
        fun createRegularOrderRequest(
            orderData: OrderDataParcelable, conidEx: String?, side: Char, allOrNone: Boolean
        ): CreateOrderRequest {
            val orderAccount = orderData.account
            var orderId = orderData.orderId()
            // An order id that S.isNull flags is replaced with a real null, so the request below
            // is not given an id that S.isNull treats as null.
            if (orderId != null && S.isNull(orderId)) {
                orderId = null
            }
            val quantity = orderData.quantity
            val tif = orderData.tif
            // The !! throws if outsideRTH is missing, and toBoolean gives true only for "true" in
            // any letter case.
            val outsideRTH = orderData.outsideRTH!!.toBoolean()
            val orderType: OrderTypeToken = OrderTypeToken.getByKey(orderData.orderType)
            // Double.MAX_VALUE is passed when the order type takes no limit price, or when the
            // cleaned-up text does not parse, so an unset price never reaches the request as 0.
            val limitPrice: Double = if (!orderType.supportsLimitPrice()) Double.MAX_VALUE
                                     else NumberUtils.parseDouble(BaseUIUtil.removeUnicodeFormattingCharacters(orderData.lmtPrice)) ?: Double.MAX_VALUE
            val stopPrice = if (!orderType.supportsStopPrice()) Double.MAX_VALUE
                            else NumberUtils.parseDouble(BaseUIUtil.removeUnicodeFormattingCharacters(orderData.stopPrice)) ?: Double.MAX_VALUE
            val usePriceManagementAlgo: Boolean? = orderData.usePriceManagementAlgo?.toBoolean()
            val orderQuantity = BaseUIUtil.parsePosition(quantity)
            val clientOrderId = System.currentTimeMillis().toString()

            val inCash = orderData.isInCash
            val order = CreateOrderRequest.createBasicOrderRequest(
                orderAccount, conidEx, orderQuantity, null, null, null, orderType,
                side, limitPrice, stopPrice, clientOrderId, null, tif, allOrNone,
                outsideRTH, null, usePriceManagementAlgo, inCash)
            // The order id is set after the request is built because createBasicOrderRequest takes
            // no order id.
            order.orderId(orderId)
            return order
        }

        /**
         * Always builds a DAY market order with side 'S', ignoring the type, prices and time in
         * force in orderData, and disables all-or-none, outside-hours trading and the three other
         * flag arguments.
         */
        fun createSwapOrderRequest(orderData: OrderDataParcelable, conidEx: String?, targetConidEx: String?): CreateOrderRequest {
            val order = CreateOrderRequest.createBasicOrderRequest(
                orderData.account, conidEx, BaseUIUtil.parsePosition(orderData.quantity), null, null, null, OrderTypeToken.MARKET, 'S',
                Double.MAX_VALUE, Double.MAX_VALUE, System.currentTimeMillis().toString(),
                null, TimeInForceToken.DAY.key(),
                    false,  null, null,
                    false,
                    false
            )
            if (BaseUtils.isNotNull(targetConidEx)) {
                order.targetConidEx(targetConidEx)
            } else {
                // A missing target is only logged, and the request is still returned without a
                // target conidEx.
                S.err("Trying to create Swap order, but target conidEx is missing.")
            }
            return order
        }
    }
}
