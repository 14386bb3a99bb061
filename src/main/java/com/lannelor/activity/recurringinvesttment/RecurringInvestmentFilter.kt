/*
 * Filter holding a contract-exchange string; conidExObj builds a new ConidEx each call.
 */
package com.lannelor.activity.recurringinvesttment

import amc.datamodel.orders.SymbolFilter
import contract.ConidEx

class RecurringInvestmentFilter(val conidEx: String) : SymbolFilter(null) {
    fun conidExObj(): ConidEx = ConidEx(conidEx)
}
