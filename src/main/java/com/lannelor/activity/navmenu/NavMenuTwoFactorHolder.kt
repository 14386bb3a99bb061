/*
 * An expandable menu item whose only child is a two-factor item built from the same holder,
 * replacing the base class's child list.
 */
package com.lannelor.activity.navmenu

import android.content.Context

class NavMenuTwoFactorHolder(menuItemTwoFactorHolder: MenuItemTwoFactorHolder, context: Context) : NavMenuGeneralItem(NavMenuItem.Type.EXPANDABLE, menuItemTwoFactorHolder) {
    private val twoFactorItem = listOf(NavMenuTwoFactorItem(context, menuItemTwoFactorHolder))
    override fun getChildCount() = twoFactorItem.size

    override fun getChildren(): MutableList<NavMenuItem> = twoFactorItem as MutableList<NavMenuItem>
}
