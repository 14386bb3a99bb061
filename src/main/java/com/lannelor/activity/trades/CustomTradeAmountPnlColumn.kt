/*
 * Renders the amount and PnL cell of the trades table. CustomTradeAmountViewHolder.update reads
 * the Trade from a TradesTableRow and fills three TextViews: the trade time, the net amount with
 * its currency symbol, and the realized PnL. The PnL is colored by its value and hidden when
 * unavailable. The column supplies the cell and header layouts and creates the holder. The
 * formatters and the GMT calendar sit in a companion object, so every holder shares them.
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
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import trades.Trade

import utils.NumberUtils
import utils.S
import utils.SharedUtils
import utils.TimeUtilities

class CustomTradeAmountPnlColumn : Column(35, Gravity.END, -1, L.getString(R.string.AMOUNT_PNL)), IMktDataColumn {

    init {
        cellLayoutId(R.layout.custom_trade_amount_pnl_cell)
        headerCellLayoutId(R.layout.trades_new_last_header_cell)
    }

    // market data field ids
    override fun getMktDataField(): Array<Int> =
            arrayOf(4, 6, 7, 12,
                    41)

    override fun createViewHolder(view: View?): ViewHolder {
        return CustomTradeAmountViewHolder(view)
    }

    companion object

    class CustomTradeAmountViewHolder(view: View?) : ViewHolder(view) {
        val tvDateTime = view?.findViewById<TextView>(R.id.tvDateTime)
        val tvNetAmount = view?.findViewById<TextView>(R.id.tvNetAmount)
        val tvPnl = view?.findViewById<TextView>(R.id.tvPnl)

        companion object {
            // Passed to TimeUtilities.toLocalCalendar together with each trade's time; one
            // instance serves all holders.
            val CALENDAR: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            val TIME_FORMATTER: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            // Produces dates such as "Mar 05" in the default locale captured when the class is
            // initialized.
            var DATE_FORMATTER = SimpleDateFormat("MMM dd", Locale.getDefault())
        }

        override fun update(row: BaseTableRow?) {
            val trade: Trade? = (row as? TradesTableRow)?.trade()
            // Rows that are not a TradesTableRow, or that carry no trade, leave the cell
            // untouched, as does a missing context below.
            if (trade == null) return
            val ctx = context() ?: return
            var calendar: Calendar? = null
            // A parse failure is logged and leaves calendar null, which makes the date-time text
            // empty.
            try {
                calendar = TimeUtilities.toLocalCalendar(trade.tradeTime(), CALENDAR)
            } catch (e: Exception) {
                S.err("Could not parse trade time string to local Date object.")
            }
            var dateTimeString: String? = ""
            tvDateTime?.let {
                if (calendar != null) {
                    // trades from today show only the time, older ones also the date
                    val today = Calendar.getInstance()
                    // Both day-of-year and year must match, so a trade from the same calendar day
                    // a year earlier still gets the date prefix, for example "Mar 05 · 14:30".
                    dateTimeString = if (calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                            && calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                        TIME_FORMATTER.format(calendar.time)
                    } else {
                        "${DATE_FORMATTER.format(calendar.time)} \u00b7 ${TIME_FORMATTER.format(calendar.time)}"
                    }
                    if (dateTimeString == null) {
                        dateTimeString = ""
                    }
                }
                it.text = dateTimeString
            }

            tvNetAmount?.let {
                it.text = SharedUtils.getFormattedCurrencySymbolAndAmount(trade.currency(), TradeDetailsUtils.getNetAmountStr(trade))

            }

            // Becomes true only once tvPnl has been filled, so the view shows only when a realized
            // PnL exists, formats to a non-null string, and the view is present.
            var pnlAvailable = false
            trade.realizedPnl()?.let {
                // Uses NumberUtils.toString with 2 as its precision argument, and the same string
                // picks the text color through getMarketTextColor.
                val pnlStr = NumberUtils.toString(it.toDouble(), 2)
                if (BaseUtils.isNotNull(pnlStr)) {
                    tvPnl?.let {
                        it.setTextColor(BaseUIUtil.getMarketTextColor(pnlStr, ctx))
                        it.text = SharedUtils.getFormattedCurrencySymbolAndAmount(trade.currency(), pnlStr, true)
                        pnlAvailable = true
                    }
                }
            }
            tvPnl?.visibility = if (pnlAvailable) View.VISIBLE else View.GONE
        }

    }

}
