/*
 * A childless nav-menu item of type EXCESS_LIQUIDITY that carries the account annotation data for
 * its row.
 */
package com.lannelor.activity.navmenu

import account.AccountAnnotateData

class NavMenuExcessLiquidityItem(val annotateData: AccountAnnotateData) : NavMenuItem {
    override fun getType() = NavMenuItem.Type.EXCESS_LIQUIDITY
    override fun getChildren(): MutableList<NavMenuItem> = mutableListOf()
    override fun getChildCount() = 0
}
