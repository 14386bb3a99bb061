/*
 * Defines the strike price column of an option chain table. It subscribes to the in-the-money
 * field but displays the strike and currency that its view holder reads from the row's persistent
 * item. The in-the-money value decides only whether the cell's content view gets the in-the-money
 * background or a transparent one.
 */
package com.lannelor.impact.options

import amc.persistent.QuotePersistentItem
import amc.table.BaseQuotesTableRow
import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.RecordMktColumnViewHolder
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

import portfolio.PositionUtils

/**
 * The column is laid out with START gravity and uses COLUMN_1 as its id.
 */
class ImpactOptionChainStrikePriceColumn(shortTitle: String?, weight: Int) : MktDataColumn(
    shortTitle,
    weight,
    Gravity.START,
    R.id.COLUMN_1,
    *arrayOf<String?>(L.getString(R.string.STRIKE_PRICE))
) {
    init {
        cellLayoutId(R.layout.impact_strike_price_column_cell)
        headerCellLayoutId(R.layout.impact_symbol_header_cell)
    }

    override fun getMktDataField(): Array<Int?> {
        return arrayOf(MktDataField.IN_THE_MONEY)
    }

    override fun obtainRecordValue(record: AbstractRecord): String? {
        return (record as Record).inTheMoneyFormatted()
    }

    /**
     * Each cell gets its own holder bound to this column, so getValue can go through
     * obtainRecordValue.
     */
    override fun createViewHolder(view: View?): ViewHolder {
        return StrikePriceViewHolder(view, this, weight())
    }

    /**
     * A null header view is ignored, and the header text follows the column's own alignment.
     */
    override fun setupHeader(view: TextView?) {
        if (view != null) {
            view.setText(shortTitle())
            view.setGravity(align())
        }
    }

    class StrikePriceViewHolder(view: View?, column: ImpactOptionChainStrikePriceColumn, weight: Int) :
        RecordMktColumnViewHolder(view, R.id.TEXT, weight) {
        /**
         * Theme colour used for in-the-money rows; m_transparentColor is used for all other rows.
         */
        private val m_itmBgColor: Int
        private val column: ImpactOptionChainStrikePriceColumn
        /**
         * The view with id CONTENT that is found somewhere under the cell; if none is found, no
         * background colour is applied.
         */
        private val m_parentToColor: View?
        private val m_transparentColor: Int
        private val m_view: View?

        init {
            this.m_view = view
            m_itmBgColor = BaseUIUtil.getColorFromTheme(view, R.attr.impact_ask_background)
            m_transparentColor = L.getColor(R.color.transparent_black)
            m_parentToColor = BaseUIUtil.findDeepView(view, R.id.CONTENT)
        }

        /**
         * A null record yields an empty string instead of a call into the column.
         */
        override fun getValue(r: AbstractRecord?): String? {
            return if (r != null) column.obtainRecordValue(r) else ""
        }

        override fun highlightBackgroundValue(): Boolean {
            return false
        }

        override fun highlightForegroundValue(): Boolean {
            return false
        }

        /**
         * Rows that are not BaseQuotesTableRow are skipped. For all others the quote item must be
         * an ImpactOptionChainPersistentItem, or the cast throws.
         */
        override fun update(lastClick: Int, row: BaseTableRow?) {
            if (row !is BaseQuotesTableRow) {
                return
            }
            val baseQuotesTableRow: BaseQuotesTableRow = row
            val persistentItem: QuotePersistentItem? = baseQuotesTableRow.quoteItem()
            val optionChainPersistentItem: ImpactOptionChainSubscription.ImpactOptionChainPersistentItem =
                persistentItem as ImpactOptionChainSubscription.ImpactOptionChainPersistentItem
            val strike: String? = optionChainPersistentItem.m_strike
            val currency: String? = optionChainPersistentItem.m_currency
            // The visible text comes from the persistent item's strike and currency, not from the
            // record value.
            textView().setText(ImpactUtils.combineValueAndCurrency(strike, currency))
            if (m_parentToColor != null) {
                // The background uses the in-the-money colour only when
                // PositionUtils.positionBiggerThanZero accepts the formatted in-the-money value.
                m_parentToColor.setBackgroundColor(
                    if (PositionUtils.positionBiggerThanZero(
                            getValue(baseQuotesTableRow.record())
                        )
                    ) m_itmBgColor else m_transparentColor
                )
            }
        }

        /**
         * Kotlin runs init blocks in declaration order, so column is set only here, after the
         * colours; getValue reads it.
         */
        init {
            this.column = column
        }
    }
}
