/*
 * Renders one trade row's cell in the third column, with the trade time in the time format above
 * its realized P&L. The P&L is coloured by its string form through the shared market colour
 * helper, and the view holder accepts only UnlimitedTradesTradeRow.
 */
package com.lannelor.activity.trades.unlimited

import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.activity.trades.unlimited.UnlimitedTradesRow.UnlimitedTradesTradeRow
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil

import utils.DateFormatHelper

class UnlimitedTradesPnlColumn(
    columnId: String,
    widthPixels: Int
) : Column(columnId, widthPixels, Gravity.END, R.id.COLUMN_2, *arrayOf(L.getString(R.string.P_AND_L_PLAIN))) {

    init {
        cellLayoutId(R.layout.unlimited_trades_pnl_column)
    }

    override fun createViewHolder(baseView: View): ViewHolder {
        return UnlimitedTradesPnlViewHolder(baseView)
    }

    class UnlimitedTradesPnlViewHolder(baseView: View) : ViewHolder(baseView) {

        /**
         * Both views come from the dedicated P&L cell layout; a layout without these ids would
         * make findViewById return null into non-null fields.
         */
        val m_time: TextView = baseView.findViewById(R.id.time)
        val m_pnl: TextView = baseView.findViewById(R.id.pnl)

        override fun update(row: BaseTableRow?) {
            // A header row reaching this holder makes the cast throw.
            update(row as UnlimitedTradesTradeRow)
        }

        fun update(row: UnlimitedTradesTradeRow) {
            val trade = row.m_trade

            m_time.text = DateFormatHelper.TIME_FORMAT.format(trade.tradeTime())

            with(m_pnl) {
                val pnl = trade.realizedPnl()
                // The colour helper and the text get the same raw Double string, so a loss of -3.5
                // shows as "-3.5" with no rounding or currency symbol.
                setTextColor(BaseUIUtil.getMarketTextColor(pnl.toString(), context))
                text = pnl.toString()
            }
        }

    }
}
