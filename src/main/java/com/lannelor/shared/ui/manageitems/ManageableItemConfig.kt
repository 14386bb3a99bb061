/*
 * Stored form of one list, holding visible and available item ids under JSON keys fixed by
 * SerializedName.
 */
package com.lannelor.shared.ui.manageitems

import com.google.gson.annotations.SerializedName

data class ManageableItemConfig(
    @SerializedName("visibleItemIdList")
    val visibleItemIdList: List<String>,
    @SerializedName("availableItemIdList")
    val availableItemIdList: List<String>
)
