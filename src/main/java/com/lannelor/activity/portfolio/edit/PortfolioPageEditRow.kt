/*
 * Represents one portfolio page as a row of the tab editor table, keyed by the page symbol.
 * Whether it can be removed or dragged is decided by the page itself.
 */
package com.lannelor.activity.portfolio.edit

import amc.table.NonActionableTableRow
import com.lannelor.activity.portfolio.PortfolioPages
import com.lannelor.shared.activity.quotes.edit.IRow

class PortfolioPageEditRow(@JvmField val page: PortfolioPages, @JvmField var m_selected: Boolean) : NonActionableTableRow(), IRow {
    /**
     * Non-removable rows never report deletion; m_selected holds the inverse of the setter
     * argument.
     */
    override fun toDelete(): Boolean {
        return removable() && !m_selected
    }

    override fun toDelete(`val`: Boolean) {
        m_selected = !`val`
    }

    override fun getKey(): String = page.symbol()

    fun caption(): String {
        return page.title()
    }

    fun removable() : Boolean {
        //allowed if the page visibility can be changed
        return (page.visibilityCanBeChanged())
    }

    fun draggable() : Boolean {
        return (page.positionCanBeChanged())
    }
}
