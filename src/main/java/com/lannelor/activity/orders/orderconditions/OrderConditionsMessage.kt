/*
 * Wraps the order condition details for Gson mapping, where they sit under the condition_list JSON
 * key. Equality, hash and text form all come from the single orderConditions field.
 */
package com.lannelor.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

class OrderConditionsMessage(
    /**
     * the condition details
     */
    @SerializedName("condition_list")
    val orderConditions: OrderConditionDetails,
) {
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is OrderConditionsMessage) {
            return false
        }
        if (this.orderConditions != obj.orderConditions) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return orderConditions.hashCode()
    }

    override fun toString(): String {
        return "OrderConditionsMessage(orderConditions=$orderConditions)"
    }

    companion object {
        /**
         * A single shared instance with cancellation off, outside-trading-hours off and an empty
         * condition list.
         */
        val DEFAULT =
            OrderConditionsMessage(
                orderConditions =
                    OrderConditionDetails(
                        isCancelOrder = false,
                        allowOutsideTradingHours = false,
                        conditionList =
                            listOf(),
                    ),
            )
    }
}
