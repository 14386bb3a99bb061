/*
 * Ribbon entry carrying the NLV value and annotation plus daily, realized and unrealized PnL
 * strings; when diffing, any two such entries are the same item.
 */
package com.lannelor.activity.account

import account.AccountAnnotateData

data class RibbonNlvAndPnlMetricsElement(val nlvValue: String, val nlvAccountAnnotateData: AccountAnnotateData?,
                                         val dailyPnlValue: String, val dailyPnlPercValue : String,
                                         val realizedPnlPercValue: String, val unrealizedPnlPercValue: String
) : IRibbonElement {
    override fun type() = IRibbonElement.RibbonElementType.NLV_AND_PNL_METRICS
}
