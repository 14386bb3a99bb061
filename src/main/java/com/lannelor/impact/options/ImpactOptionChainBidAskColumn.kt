/*
 * Shows an option-chain cell with either the ask or the bid price, chosen by the column's current
 * mode, followed by the row's currency and drawn over a bubble drawable for that mode. The column
 * asks for both price fields and picks one in obtainRecordValue. BidAskViewHolder does the cell
 * work. On each update it first reads the currency from the row's quote item, then runs the base
 * update, then sets or clears the background. The text and bubble switch to their selected look
 * when the row is selected.
 */
package com.lannelor.impact.options

import amc.table.BaseQuotesTableRow
import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.BaseChangeColumnViewHolder
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ImpactOptionChainBidAskColumn(title: String, width: Int)
    : MktDataColumn(title, width, Gravity.CENTER, R.id.COLUMN_1,
        L.getString(R.string.ASK_PRICE),
        L.getString(R.string.BID_PRICE)) {

    init {
        cellLayoutId(R.layout.impact_change_column_cell)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }

    /**
     * Both prices are requested whatever the mode, so obtainRecordValue can read either one when
     * the mode changes.
     */
    override fun getMktDataField(): Array<Int?> =
            arrayOf(MktDataField.BID_PRICE, MktDataField.ASK_PRICE)

    /**
     * Any mode other than ASK_MODE or BID_MODE gives an empty string. The cast throws
     * ClassCastException for a record that is not a Record.
     */
    override fun obtainRecordValue(record: AbstractRecord): String? {
    val record = record as Record
    return when (currentMode()) {
        ImpactOptionChainFragment.ASK_MODE -> record.askPrice()
        ImpactOptionChainFragment.BID_MODE -> record.bidPrice()
        else -> ""
    }
}

    override fun createViewHolder(view: View?): ViewHolder =
            BidAskViewHolder(view, this, weight())

    override fun setupHeader(view: TextView?) {
        if (view != null) {
            view.text = shortTitle()
            view.gravity = align()
        }
    }

    class BidAskViewHolder(private val view: View?, private val column: ImpactOptionChainBidAskColumn, width: Int)
        : BaseChangeColumnViewHolder(view, R.id.TEXT, width) {
        /**
         * The holder is reused across rows, so this keeps the currency from the last quotes row
         * passed to update. A row that is not a BaseQuotesTableRow leaves the previous value in
         * place.
         */
        private var m_currency: String? = null
        private val m_askFgColor = BaseUIUtil.getColorFromTheme(view, R.attr.impact_blue)
        private val m_bidFgColor = BaseUIUtil.getColorFromTheme(view, R.attr.impact_red)
        private val m_defaultColor = BaseUIUtil.getColorFromTheme(view, R.attr.colorOnPrimary)

        /**
         * A selected row uses the colorOnPrimary theme color. Otherwise ASK_MODE is blue, and
         * every other mode, unknown ones included, is red.
         */
        override fun getFgColor(tableRow: BaseTableRow): Int {
            return if (tableRow.selected()) m_defaultColor else {
                when (column.currentMode()) {
                    ImpactOptionChainFragment.ASK_MODE -> m_askFgColor
                    else -> m_bidFgColor
                }
            }
        }

        override fun getRecordValue(record: Record?): String {
            return if (record != null) {
                ImpactUtils.combineValueAndCurrency(column.obtainRecordValue(record), m_currency)
            } else ""
        }

        /**
         * m_currency has to be set before getBackground runs, because getBackground formats the
         * value with it through getRecordValue.
         */
        override fun update(i: Int, tableRow: BaseTableRow) {
            if (tableRow is BaseQuotesTableRow) {
                // The cast throws if the row's quote item is not an
                // ImpactOptionChainPersistentItem.
                m_currency = (tableRow.quoteItem() as ImpactOptionChainSubscription.ImpactOptionChainPersistentItem).m_currency
            }
            super.update(i, tableRow)
            val background = getBackground(tableRow)
            // Zero means there is no value. The drawable is then cleared explicitly so a bubble
            // from the row this reused view showed before does not remain.
            if (background != 0) {
                textView().setBackgroundResource(background)
            } else {
                textView().setBackgroundDrawable(null)
            }
        }

        // Bubble drawable for the current mode, or 0 when there is no value to show
        fun getBackground(tableRow: BaseTableRow): Int {
            val record = MktDataColumn.getTableRowRecord(tableRow)
            // A row with no record passes null on to getRecordValue, which
            // handles null.
            val value = getRecordValue(record as Record?)
            // Any mode that is not ASK_MODE gets a bid bubble. For example, BID_MODE on a selected
            // row gives impact_bubble_bid_selected, and a row whose value fails isNotNull gives 0.
            return if (BaseUtils.isNotNull(value)) {
                when (column.currentMode()) {
                    ImpactOptionChainFragment.ASK_MODE -> {
                        if (tableRow.selected()) {
                            R.drawable.impact_bubble_ask_selected
                        } else R.drawable.impact_bubble_ask
                    }

                    else -> {
                        if (tableRow.selected()) {
                            R.drawable.impact_bubble_bid_selected
                        } else R.drawable.impact_bubble_bid
                    }
                }
            } else 0
        }

        /**
         * Both highlights are off; the cell's background is set directly in update instead.
         */
        override fun highlightForegroundValue() = false
        override fun highlightBackgroundValue() = false
    }
}
