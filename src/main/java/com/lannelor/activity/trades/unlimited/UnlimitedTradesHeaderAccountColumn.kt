/*
 * Renders the account header row as one cell reading the localized "Account" label, a colon and
 * the row's account id. The cell uses the shared header column layout, and its view holder accepts
 * only UnlimitedTradesAccountHeaderRow.
 */
package com.lannelor.activity.trades.unlimited

import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.activity.trades.unlimited.UnlimitedTradesRow.UnlimitedTradesAccountHeaderRow
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.ViewHolder

class UnlimitedTradesHeaderAccountColumn(
    columnId: String,
    widthPixels: Int
) : Column(columnId, widthPixels, Gravity.START, R.id.COLUMN_0, *arrayOf(L.getString(R.string.ACCOUNT))) {

    init {
        cellLayoutId(R.layout.unlimited_trades_header_column)
    }

    override fun createViewHolder(baseView: View): ViewHolder {
        return UnlimitedTradesHeaderAccountViewHolder(baseView)
    }

    class UnlimitedTradesHeaderAccountViewHolder(baseView: View) : ViewHolder(baseView) {

        /**
         * Returned as the screen-width view, so the header spans the visible width and not just
         * the column width.
         */
        val m_container: View = baseView.findViewById(R.id.container)
        val m_account: TextView = baseView.findViewById(R.id.text)

        override fun update(row: BaseTableRow?) {
            // Any other row type makes this cast throw.
            update(row as UnlimitedTradesAccountHeaderRow)
        }

        fun update(row: UnlimitedTradesAccountHeaderRow) {

            m_account.text = "${L.getString(R.string.ACCOUNT)}: ${row.m_account}"
        }

        override fun getScreenWidthView(rowView: View?, row: BaseTableRow?): View? {
            // The same container is returned whatever row or row view is passed.
            return m_container
        }

    }
}
