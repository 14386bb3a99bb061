package com.lannelor.activity.navmenu

import com.lannelor.ibkey.model.debitcard.CardItem

/**
 * Leaf entry that reuses the card's data through the CardItem copy constructor; it never has
 * children.
 */
class NavMenuDebitCardItem(card: CardItem, override val type: NavMenuItem.Type = NavMenuItem.Type.DEBIT_CARD) : CardItem(card), NavMenuItem {
    override val children: MutableList<NavMenuItem>?
        get() = null
    override val childCount: Int
        get() = 0
}
