/*
 * Funds-on-hold ribbon entry; any two count as the same item when diffing, so only field changes
 * matter.
 */
package com.lannelor.activity.account

import account.AccountAnnotateData

data class RibbonFundsOnHoldElement(val portfolioRibbonData: PortfolioRibbonData, val value: String,
                                    val accountAnnotateData: AccountAnnotateData?) : IRibbonElement {
    override fun type() = IRibbonElement.RibbonElementType.FUNDS_ON_HOLD
}
