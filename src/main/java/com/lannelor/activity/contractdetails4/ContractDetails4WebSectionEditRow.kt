/*
 * Editor row for one web section, keyed by its tag. Deletion is the inverse of m_selected, so
 * toDelete(true) unchecks the section, and unchecked rows are left out when the editor saves.
 */
package com.lannelor.activity.contractdetails4

import amc.table.NonActionableTableRow

import com.lannelor.shared.activity.quotes.edit.IRow

class ContractDetails4WebSectionEditRow(val m_name: String,
                                        val m_tag: String,
                                        var m_selected: Boolean)
    : NonActionableTableRow(), IRow {
    override fun getKey() = m_tag

    fun caption() = m_name

    fun removable() = true

    override fun toDelete() = !m_selected

    override fun toDelete(delete: Boolean) {
        m_selected = !delete
    }
}
