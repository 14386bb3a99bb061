/*
 * Holds the account summary figures for a leaf nav menu item, refreshed from a Partition. update
 * copies the unformatted net liquidation, buying power, cash, daily P&L and funds-on-hold strings
 * and the annotation map, then sets shouldBeClosed to false, while close sets it to true. The
 * annotate accessors look up entries in that map by key and cast them.
 */
package com.lannelor.activity.navmenu.accountmenu

import account.AccountAnnotateData

import com.lannelor.activity.navmenu.NavMenuItem

import portfolio.Partition

class AccountMenuAccountSummaryItem(private val m_type: NavMenuItem.Type = NavMenuItem.Type.ACCOUNT_SUMMARY) :
    NavMenuItem {
    override fun getType() = m_type

    var netLiquidation: String? = null
        private set
    var cash: String? = null
        private set
    var fundsOnHoldValue: String? = null
        private set
    var buyingPower: String? = null
        private set
    var dailyPnl: String? = null
        private set
    /**
     * Stays null until update or close is first called, and update resets it to false, so new data
     * reopens a closed item.
     */
    var shouldBeClosed: Boolean? = null
        private set
    /**
     * Annotation entries keyed by field from the last update; null before any update, so every
     * annotate accessor then returns null.
     */
    private var accountAnnotateData: Map<String, Any>? = null

    fun netLiqAnnotateData(): AccountAnnotateData? {
        // Returns null when the map is absent or lacks the key; a present value of another type
        // makes the cast throw.
        return accountAnnotateData?.get("nl") as AccountAnnotateData?
    }

    fun cashAnnotateData(): AccountAnnotateData? {
        return accountAnnotateData?.get("TotalCashValue") as AccountAnnotateData?
    }

    fun fundsOnHoldAnnotateData(): AccountAnnotateData? {
        return accountAnnotateData?.get("foh") as AccountAnnotateData?
    }

    override fun getChildCount() = 0

    override fun getChildren(): List<Any>? {
        return null
    }

    //feed data to summary
    fun update(partition: Partition) {
        val summary = partition.partitionAllocation()
        netLiquidation = summary.unformattedNetLiq()
        buyingPower = summary.unformattedBuyingPower()
        cash = summary.unformattedCash()
        dailyPnl = summary.unformattedDailyPnl()
        fundsOnHoldValue = summary.fundsOnHold()
        accountAnnotateData = summary.annotateFieldData() as Map<String, Any>?
        shouldBeClosed = false
    }

    fun close() {
        shouldBeClosed = true
    }
}
