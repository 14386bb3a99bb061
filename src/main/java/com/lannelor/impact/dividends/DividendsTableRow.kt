/*
 * Wraps one ContractAdjustment as a table row whose accessors feed the column view holders;
 * cashDividend is true only for CASH adjustments.
 */
package com.lannelor.impact.dividends

import amc.table.BaseTableRow
import dividends.ContractAdjustment

class DividendsTableRow(val m_dividend: ContractAdjustment) : BaseTableRow() {
    fun declarationDate() = m_dividend.issueDate()
    fun exDividendDate() = m_dividend.exDate()
    fun dividendAmount() = m_dividend.dividend()
    fun currencyCode() = m_dividend.currency()
    fun cashDividend(): Boolean = m_dividend.name() == ContractAdjustment.AdjustmentType.CASH
}
