/*
 * Wraps a completed order-rules response as a request state. Equality and hash depend only on the
 * response, so two wrappers of equal responses compare equal.
 */
package com.lannelor.shared.activity.orders

import orders.OrderRulesResponse

class OrderRulesFinishedRequest(val orderRulesResponse: OrderRulesResponse) :
    IOrderRulesRequestState {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderRulesFinishedRequest) return false
        if (orderRulesResponse != other.orderRulesResponse) return false
        return true
    }

    override fun hashCode(): Int {
        return orderRulesResponse.hashCode()
    }

    override fun toString(): String {
        return "OrderRulesFinishedRequest(orderRulesResponse=$orderRulesResponse)"
    }


}
