/*
 * Renders a date header row's total realized P&L, the value setRows sums over that day's trades,
 * right-aligned in the second column. Its view holder colours the text from the value's string
 * form and accepts only UnlimitedTradesDateHeaderRow.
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
import com.lannelor.shared.util.BaseUIUtil

class UnlimitedTradesHeaderPnlColumn(
    columnId: String,
    widthPixels: Int
) : Column(columnId, widthPixels, Gravity.END, R.id.COLUMN_1, *arrayOf(L.getString(R.string.P_AND_L_PLAIN))) {

    init {
        cellLayoutId(R.layout.unlimited_trades_header_column)
    }

    override fun createViewHolder(baseView: View): ViewHolder {
        return UnlimitedTradesHeaderPnlViewHolder(baseView)
    }

    class UnlimitedTradesHeaderPnlViewHolder(baseView: View) : ViewHolder(baseView) {

        val m_pnl: TextView = baseView.findViewById(R.id.text)

        override fun update(row: BaseTableRow?) {
            update(row as UnlimitedTradesDateHeaderRow)
        }

        fun update(row: UnlimitedTradesDateHeaderRow) {
            with(m_pnl) {
                // Text is aligned to the view's end to match the END gravity given to the column.
                textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                val pnl = row.m_pnl
                // The same unformatted Double string sets both colour and text. A total of -25.0
                // shows as "-25.0", and values of 10^7 or more print in exponent form, such as
                // "1.0E7".
                setTextColor(BaseUIUtil.getMarketTextColor(pnl.toString(), context))
                text = pnl.toString()
            }
        }

    }
}
