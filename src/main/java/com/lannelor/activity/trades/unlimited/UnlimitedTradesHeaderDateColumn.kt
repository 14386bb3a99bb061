/*
 * Renders a date header row's date in the first column, using the day-month-year formatter on the
 * row's stored date. It shares its cell layout with the other header columns, and its view holder
 * accepts only UnlimitedTradesDateHeaderRow.
 */
package com.lannelor.activity.trades.unlimited

import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.activity.trades.unlimited.UnlimitedTradesRow.UnlimitedTradesDateHeaderRow
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.ViewHolder

import utils.DateFormatHelper

class UnlimitedTradesHeaderDateColumn(
    columnId: String,
    widthPixels: Int
) : Column(columnId, widthPixels, Gravity.START, R.id.COLUMN_0, *arrayOf(L.getString(R.string.DATE))) {

    init {
        // Uses the same cell layout as the account and header P&L columns, which all read their
        // single TextView from R.id.text.
        cellLayoutId(R.layout.unlimited_trades_header_column)
    }

    override fun createViewHolder(baseView: View): ViewHolder {
        return UnlimitedTradesHeaderDateViewHolder(baseView)
    }

    class UnlimitedTradesHeaderDateViewHolder(baseView: View) : ViewHolder(baseView) {

        val m_date: TextView = baseView.findViewById(R.id.text)

        override fun update(row: BaseTableRow?) {
            // A row that is not a date header makes this cast throw.
            update(row as UnlimitedTradesDateHeaderRow)
        }

        fun update(row: UnlimitedTradesDateHeaderRow) {

            m_date.text = DateFormatHelper.DD_MMM_YY_FORMAT.format(row.m_date)
        }

    }
}
