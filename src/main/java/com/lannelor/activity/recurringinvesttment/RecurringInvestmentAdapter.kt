/*
 * Holds one RecurringInvestmentTableRow for each recurring investment in the fragment's
 * subscription. dataChanged rebuilds every row; recordChanged updates the matching rows in place
 * and redraws only those.
 */
package com.lannelor.activity.recurringinvesttment

import android.widget.ListView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.ui.table.BaseTableRowAdapter
import com.lannelor.shared.ui.table.Layout
import control.Record

class RecurringInvestmentAdapter(val fragment: BaseRecurringInvestmentFragment, viewId: Int, layout: Layout) : BaseTableRowAdapter(fragment, viewId, layout) {

    /**
     * Constructing this adapter is what attaches it to the list, because init assigns it as that
     * list's adapter.
     */
    var recurringInvestmentList = findViewById(R.id.transactions_list) as ListView

    init {
        recurringInvestmentList.adapter = this
    }

    override fun showHeader(): Boolean = false

    /**
     * Shows the loading text while the manager is updating, and the no-items text after that.
     */
    override fun emptyString(): String = L.getString(if (RecurringInvestmentManager.instance().isUpdating) R.string.LOADING else R.string.NO_ITEMS_TO_DISPLAY)

    fun dataChanged() {
        val rawRows = rows
        rawRows.clear()
        val subscription = fragment.subscription!!
        val recurringInvestments = subscription.recurringInvestments()

        if (recurringInvestments.isNotEmpty()) {
            recurringInvestments.forEach {
                // The record is null when the subscription has none for that conid yet;
                // recordChanged fills it in later.
                val tableRow = RecurringInvestmentTableRow(it, subscription.records[it.conid()])
                rawRows.add(tableRow)
            }
        }

        notifyChange()
    }

    fun recordChanged(record: Record) {
        if (rows.isEmpty()) return

        // Every row whose conid matches is updated and redrawn by its own index, so two plans on
        // one contract both get the record.
        for (i in 0 until rows.size) {
            val orderTableRow = rows[i] as RecurringInvestmentTableRow
            val recurringInvestment = orderTableRow.recurringInvestment
            if (recurringInvestment != null && recurringInvestment.conid() == record.conidExchObj().conid()) {
                orderTableRow.setRecord(record)
                notifyChange(i)
            }
        }
    }
}
