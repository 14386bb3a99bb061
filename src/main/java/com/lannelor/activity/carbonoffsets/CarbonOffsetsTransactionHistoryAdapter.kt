/*
 * The adapter attaches itself to the transactions list view when built, and on each dataChanged
 * call it refills its rows from the fragment's subscription.
 */
package com.lannelor.activity.carbonoffsets

import android.widget.ListView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.BaseTableRowAdapter
import com.lannelor.shared.ui.table.Layout

/**
 * One row per carbon transaction of the subscription, each paired with the carbon library.
 */
class CarbonOffsetsTransactionHistoryAdapter(val fragment: ImpactCarbonTransactionHistoryFragment, viewId: Int, layout: Layout) : BaseTableRowAdapter(fragment, viewId, layout) {

    init {
        (findViewById(R.id.transactions_list) as ListView).adapter = this
    }

    override fun showHeader(): Boolean = false

    override fun emptyString(): String = L.getString(R.string.NO_ITEMS_TO_DISPLAY)

    /**
     * Rebuilds every row from the subscription.
     */
    fun dataChanged() {
        val rawRows = rows
        rawRows.clear()
        // The rows are already cleared, so with no subscription the old rows are gone, but
        // notifyChange is skipped in that case.
        val subscription = fragment.subscription ?: return
        val library = subscription.carbonLibrary
        // Every row gets the same library value, read once before the loop.
        subscription.transactions.forEach { rawRows.add(CarbonTransactionHistoryTableRow(it, library)) }
        notifyChange()
    }
}
