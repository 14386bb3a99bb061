/*
 * The Gson root object, whose "AVAIL_CONDS" array maps to the list of AvailableCondition entries.
 */
package com.lannelor.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class AvailableConditionList(
    @SerializedName("AVAIL_CONDS")
    val availableConditions: List<AvailableCondition>
)
