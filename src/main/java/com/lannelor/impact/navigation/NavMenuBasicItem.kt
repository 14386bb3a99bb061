/*
 * Leaf menu item wrapping a MenuItemBasicHolder. Its type is fixed at construction, and
 * @JvmOverloads gives Java a one-argument constructor that uses BASIC_IMPACT.
 */
package com.lannelor.impact.navigation

import com.lannelor.activity.navmenu.NavMenuItem

/**
 * Basic nav-menu item. No children.
 */
open class NavMenuBasicItem @JvmOverloads constructor(
    val menuItemBasicHolder: MenuItemBasicHolder,
    private val itemType: NavMenuItem.Type = NavMenuItem.Type.BASIC_IMPACT,
) : NavMenuItem {
    override fun getType(): NavMenuItem.Type = itemType

    override fun getChildren(): List<NavMenuItem>? = null
    override fun getChildCount() = 0
}
