/*
 * Holds immutable row data for a trade page counter and reports the TradePageCounter list item
 * type id.
 */
package com.lannelor.activity.tradelaunchpad

data class TradePageCounter(
    val countStr: String,
    val name: String,
    val tradePageCounterType: TradePageCounterType,
    val isInline: Boolean
) : TradePageCounterColumn {
    override fun getListItemType(): Int = TradePageCounterColumn.Type.TradePageCounter.id
}
