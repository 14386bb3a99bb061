package com.lannelor.activity.navmenu

/**
 * Expandable entry whose children list is owned here and handed out as the live mutable list.
 */
open class NavMenuGeneralItem(override val type: NavMenuItem.Type, open val dataHolder: MenuItemDataHolder?) :
    NavMenuItem {
    private val m_childrenItems = mutableListOf<NavMenuItem>()
    /**
     * Tracks the live size of children, so adding to the list changes the count.
     */
    override val childCount: Int
        get() = m_childrenItems.size

    /**
     * Untyped lists; callers decide what goes in them.
     */
    private val m_actions = mutableListOf<Any>()

    fun actions(): MutableList<Any> {
        return m_actions
    }

    private val m_expandChildren = mutableListOf<Any>()

    open fun expandChildren(): MutableList<Any> {
        return m_expandChildren
    }

    override val children: MutableList<NavMenuItem>
        get() = m_childrenItems
}
