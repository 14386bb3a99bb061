/*
 * Wraps a copy of a CardItem as a childless nav-menu item, typed DEBIT_CARD unless another type is
 * given.
 */
package com.lannelor.activity.navmenu

import com.lannelor.ibkey.model.debitcard.CardItem

class NavMenuDebitCardItem(card: CardItem, private val m_type: NavMenuItem.Type = NavMenuItem.Type.DEBIT_CARD) : CardItem(card), NavMenuItem {
    override fun getType() = m_type
    override fun getChildren(): MutableList<NavMenuItem>? = null
    override fun getChildCount() = 0
}
