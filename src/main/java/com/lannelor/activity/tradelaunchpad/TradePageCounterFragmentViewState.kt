/*
 * Holds preformatted counter strings; the itmOption and recurring-investment counts may be null.
 */
package com.lannelor.activity.tradelaunchpad

data class TradePageCounterFragmentViewState(
    val orderCountStr: String,
    val tradeCountStr: String,
    val itmOptionCountStr: String?,
    val recurringInvestmentCountStr: String?,
)
