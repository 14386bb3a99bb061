/*
 * A generic nav-menu item with a fixed type and an optional data holder. It keeps three mutable
 * lists: child items, actions, and expandable child entries. The child count follows the child
 * item list, which nothing in this class adds to.
 */
package com.lannelor.activity.navmenu

open class NavMenuGeneralItem(private val m_type: NavMenuItem.Type, open val dataHolder: MenuItemDataHolder?) :
    NavMenuItem {
    override fun getType() = m_type
    private val m_childrenItems = mutableListOf<NavMenuItem>()
    override fun getChildCount() = m_childrenItems.size

    /**
     * Menu entries shown as this item's actions and expanded rows; callers fill them.
     */
    private val m_actions = mutableListOf<MenuItemDataHolder>()

    fun actions(): MutableList<MenuItemDataHolder> {
        return m_actions
    }

    private val m_expandChildren = mutableListOf<MenuItemDataHolder>()

    open fun expandChildren(): MutableList<MenuItemDataHolder> {
        return m_expandChildren
    }

    override fun getChildren(): List<NavMenuItem> = m_childrenItems
}
