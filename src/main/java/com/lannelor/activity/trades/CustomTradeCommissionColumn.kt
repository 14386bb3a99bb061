/*
 * Renders the commission cell of the trades table: the holder reads the Trade from a
 * TradesTableRow and shows its commission string prefixed with the currency symbol.
 */
package com.lannelor.activity.trades

import amc.datamodel.trades.TradeDetailsUtils
import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.IMktDataColumn
import com.lannelor.shared.ui.table.ViewHolder

import trades.Trade

import utils.SharedUtils

class CustomTradeCommissionColumn : Column(15, Gravity.END, -1, L.getString(R.string.COMM)), IMktDataColumn {

    init {
        cellLayoutId(R.layout.custom_commission_cell)
        headerCellLayoutId(R.layout.trades_new_header_cell)
    }

    // market data field ids
    override fun getMktDataField(): Array<Int> =
            arrayOf(11, 2, 41)

    override fun createViewHolder(view: View?): ViewHolder {
        return CustomTradeCommissionViewHolder(view)
    }

    companion object

    class CustomTradeCommissionViewHolder(val view: View?) : ViewHolder(view) {
        val tvCommission = view?.findViewById<TextView>(R.id.tvCommission)
        override fun update(row: BaseTableRow?) {
            val trade: Trade? = (row as? TradesTableRow)?.trade()
            // Rows without a trade leave the cell as it was.
            if (trade == null) return

            var commission = SharedUtils.getFormattedCurrencySymbolAndAmount(trade.currency(), TradeDetailsUtils.getComissionStr(trade))

            tvCommission?.let {
                // zero-commission sells are marked with an asterisk
                if (trade.isZeroCommission() && trade.side() == 'S') {
                    commission = "$commission*"
                }
                it.text = commission
            }

        }
    }

}
