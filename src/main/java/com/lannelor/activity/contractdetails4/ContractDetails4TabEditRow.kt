/*
 * Wraps a tab descriptor as an editor row keyed by the descriptor's code as a string and captioned
 * with title(null). It never reports itself deleted and ignores delete requests, so tabs can only
 * be reordered.
 */
package com.lannelor.activity.contractdetails4

import amc.table.NonActionableTableRow

import com.lannelor.activity.contractdetails4.config.ContractDetails4TabDescriptor
import com.lannelor.shared.activity.quotes.edit.IRow

class ContractDetails4TabEditRow(private val m_item: ContractDetails4TabDescriptor)
    : NonActionableTableRow(),
      IRow {
    override fun getKey() = code().toString()

    fun code() = m_item.code()

    fun caption(): String = m_item.title(null)

    override fun toDelete() = false

    override fun toDelete(delete: Boolean) {
        // stub implementation, there is no way to delete a tab
    }
}
