package com.lannelor.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

/**
 * Gson model of a parent order's conditions; each property binds to the JSON key named in its
 * SerializedName.
 */
data class OrderConditionDetails(
    /** Whether the parent order will be cancelled when the conditions are triggered or not */
    @SerializedName("cancel_order") val isCancelOrder: Boolean,
    /** Allow order to be active and trigger outside regular trading hours or not */
    @SerializedName("allow_orth") val allowOutsideTradingHours: Boolean,
    /** The list of order conditions */
    @SerializedName("list") val conditionList: List<OrderCondition>
)
