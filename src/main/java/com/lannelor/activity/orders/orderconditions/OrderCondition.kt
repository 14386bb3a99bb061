/*
 * Gson-mapped order condition: the JSON keys c, logic_op and param fill the type, the optional
 * logical operator and the parameters.
 */
package com.lannelor.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class OrderCondition(
        @SerializedName("c") val conditionType: String,
        @SerializedName("logic_op") val logicalOperator: String?,
        @SerializedName("param") val param: OrderConditionParam,
) {
    companion object
}
