package com.lannelor.activity.config

/**
 * items holds mixed row types, so it is a list of Any.
 */
data class ChangelogGroup(val title: Int, val items: List<BaseChangelogItem>) {
    /**
     * Row count includes one title row, so three items give four rows.
     */
    fun groupSize(): Int = if (items.isNotEmpty()) {
        items.size + 1
    } else {
        0 //Don't create group with only a title row
    }
}
