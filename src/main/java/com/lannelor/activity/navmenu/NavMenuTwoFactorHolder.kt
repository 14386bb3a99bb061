package com.lannelor.activity.navmenu

import android.content.Context

class NavMenuTwoFactorHolder(menuItemTwoFactorHolder: MenuItemTwoFactorHolder, context: Context) : NavMenuGeneralItem(NavMenuItem.Type.EXPANDABLE, menuItemTwoFactorHolder) {
    /**
     * Exactly one child, so childCount is always 1.
     */
    private val twoFactorItem = listOf(NavMenuTwoFactorItem(context, menuItemTwoFactorHolder))
    override val childCount: Int
        get() = twoFactorItem.size

    /**
     * Unchecked cast of a read-only list; callers must not add or remove children.
     */
    override val children: MutableList<NavMenuItem>
        get() = twoFactorItem as MutableList<NavMenuItem>
}
