/*
 * Renders one trade row's cell in the second column, with three stacked views for the fill price,
 * the net amount and the commission. The view holder accepts only UnlimitedTradesTradeRow and
 * writes each value's plain string form, with no colouring.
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

class UnlimitedTradesPriceAmtCommColumn(
    columnId: String,
    widthPixels: Int
) : Column(columnId, widthPixels, Gravity.END, R.id.COLUMN_1, *arrayOf(L.getString(R.string.FILL_PRICE_AMT_COMM))) {

    init {
        cellLayoutId(R.layout.unlimited_trades_fillprice_amt_comm_column)
    }

    override fun createViewHolder(baseView: View): ViewHolder {
        return UnlimitedTradesFillPriceAmtCommViewHolder(baseView)
    }

    class UnlimitedTradesFillPriceAmtCommViewHolder(baseView: View) : ViewHolder(baseView) {

        /**
         * All three views must exist in the fill price, amount and commission layout, or the
         * non-null fields would receive null.
         */
        val m_fillPrice: TextView = baseView.findViewById(R.id.fill_price)
        val m_amount: TextView = baseView.findViewById(R.id.amount)
        val m_commission: TextView = baseView.findViewById(R.id.commission)

        override fun update(row: BaseTableRow?) {
            // Passing a date or account header row here makes the cast throw.
            update(row as UnlimitedTradesTradeRow)
        }

        fun update(row: UnlimitedTradesTradeRow) {
            val trade = row.m_trade

            // Each value is written with its own toString. No locale, precision or currency
            // formatting is applied here, unlike the date and time columns, which use formatters.
            m_fillPrice.text = trade.price().toString()
            m_amount.text = trade.netAmount().toString()
            m_commission.text = trade.commission().toString()
        }

    }
}
