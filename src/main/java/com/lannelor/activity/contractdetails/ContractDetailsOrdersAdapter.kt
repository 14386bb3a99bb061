/*
 * Adapts the contract's live orders table so that only the first five sorted rows, plus any
 * auxiliary rows, are listed. LiveOrderSeeAllRow entries get their own one-column layout, resource
 * and view type. The filter is recalculated before each change or invalidate notification, so the
 * visible set follows the model.
 */
package com.lannelor.activity.contractdetails

import android.app.Activity
import android.view.View

import com.lannelor.activity.contractdetails4.section.orders.LiveOrderSeeAllColumn
import com.lannelor.activity.contractdetails4.section.orders.LiveOrderSeeAllRow
import com.lannelor.shared.activity.contractdetails.ContractOrdersAdapter
import com.lannelor.shared.activity.liveorders.LiveOrderRow
import com.lannelor.shared.activity.liveorders.LiveOrdersTableModel
import com.lannelor.shared.activity.orders.IContractOrdersListener
import amc.table.BaseTableRow
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.Layout
import com.lannelor.shared.ui.table.ViewHolder

import java.util.function.Predicate

class ContractDetailsOrdersAdapter(activity: Activity?, model: LiveOrdersTableModel,
                                   listener: IContractOrdersListener, linkColumn: Column, linkColumnWidth: Int)
    : ContractOrdersAdapter(activity, model, listener, linkColumn, linkColumnWidth) {

    val m_seeAllLayout: Layout

    init {
        // The predicate keeps a row whose index in the unfiltered sorted list is 0 to 4, or any
        // auxiliary row. For example, index 4 is kept, and index 6 is kept only if auxiliary() is
        // true.
        setRowFilterPredicate(Predicate<LiveOrderRow> { row ->
            val rows = getNonFilteredSortedRows()
            rows.indexOf(row) < 5 || row.auxiliary()
        })
        // The filter is applied once at construction, so the first display is already limited.
        calculateFilteredRows()

        val seeAllColumn = LiveOrderSeeAllColumn()
        val layoutRows = listOf<Column>(seeAllColumn)
        m_seeAllLayout = Layout(layoutRows)

    }

    override fun getRowLayout(row: BaseTableRow?): Layout? {
        return if (row is LiveOrderSeeAllRow) {
            m_seeAllLayout
        } else {
            super.getRowLayout(row)
        }
    }

    override fun getRowResourceId(row: BaseTableRow?): Int {
        return if (row is LiveOrderSeeAllRow) {
            LiveOrderSeeAllRow.rowLayoutId()
        } else {
            super.getRowResourceId(row)
        }
    }

    override fun getItemViewType(row: BaseTableRow?): Int {
        // View type 1 marks see-all rows. Other rows use the base type.
        return if (row is LiveOrderSeeAllRow) 1 else super.getItemViewType(row)
    }

    /**
     * The tag of a reused view holds its view holders. This returns true when a see-all holder is
     * in a view for an ordinary row, or any other holder is in a view for a see-all row.
     */
    override fun rowTypeNotMatched(row: BaseTableRow?, convertView: View?): Boolean {
        val viewHolders = convertView!!.getTag() as java.util.ArrayList<ViewHolder>


        if (row !is LiveOrderSeeAllRow) {
            for (holder in viewHolders) {
                if (holder is LiveOrderSeeAllColumn.LiveOrderSeeAllViewHolder) return true
            }
        } else {
            for (holder in viewHolders) {
                if (holder !is LiveOrderSeeAllColumn.LiveOrderSeeAllViewHolder) return true
            }
        }

        return false
    }

    /**
     * The filtered rows must be recalculated before the base class notifies, or listeners would
     * see the old row set.
     */
    override fun notifyChange() {
        // recalculate filtered rows before notifying
        calculateFilteredRows()
        super.notifyChange()
    }

    override fun notifyInvalidate() {
        calculateFilteredRows()
        super.notifyInvalidate()
    }

}
