package com.lannelor.activity.navmenu

import account.AccountAnnotateData

/**
 * Leaf entry; children returns a new empty list on every read, so additions to it are lost.
 */
class NavMenuExcessLiquidityItem(val annotateData: AccountAnnotateData) : NavMenuItem {
    override val type = NavMenuItem.Type.EXCESS_LIQUIDITY
    override val children: MutableList<NavMenuItem>
        get() = mutableListOf()
    override val childCount: Int
        get() = 0
}
