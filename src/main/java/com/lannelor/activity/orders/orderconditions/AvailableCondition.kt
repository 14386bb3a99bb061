/*
 * A Gson-mapped entry that pairs condition key "c" with an optional "sc" list of security-type
 * restrictions, which is null when the list is absent.
 */
package com.lannelor.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class AvailableCondition(
    @SerializedName("c")
    val conditionKey: String,
    @SerializedName("sc")
    val secTypeRestrictionList: List<String>?
)
