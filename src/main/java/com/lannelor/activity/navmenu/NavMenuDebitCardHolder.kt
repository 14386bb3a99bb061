/*
 * Expandable nav-menu group whose children are the debit card holder's cards, each wrapped as a
 * NavMenuDebitCardItem. The list is built once, so the child count is fixed after construction.
 */
package com.lannelor.activity.navmenu

class NavMenuDebitCardHolder(menuItemDebitCardHolder: MenuItemDebitCardHolder) : NavMenuGeneralItem(NavMenuItem.Type.EXPANDABLE, menuItemDebitCardHolder) {

    val cards: List<NavMenuDebitCardItem>

    init {
        cards = menuItemDebitCardHolder.cards.map { NavMenuDebitCardItem(it) }.toList()
    }

    override fun getChildCount(): Int {
        return cards.size
    }

    override fun getChildren() : List<NavMenuDebitCardItem> {
        return cards
    }
}
