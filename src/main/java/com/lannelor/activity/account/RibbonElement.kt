/*
 * Regular ribbon entry; its data id and placeholder flag together decide identity when the
 * comparator matches items.
 */
package com.lannelor.activity.account

import account.AccountAnnotateData

data class RibbonElement(val portfolioRibbonData: PortfolioRibbonData, val value: String,
                         val accountAnnotateData: AccountAnnotateData?,
                         val isPlaceHolder: Boolean
) : IRibbonElement {
    override fun type() = IRibbonElement.RibbonElementType.REGULAR
}
