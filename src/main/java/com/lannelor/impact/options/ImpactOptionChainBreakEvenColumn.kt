/*
 * Shows the break-even price for the current mode with the row's currency on the first line, and
 * the matching break-even percentage on a second line. ASK_MODE reads breakEven and
 * breakEvenPercentage, and BID_MODE reads the Neg variants. BreakEvenViewHolder fills both text
 * views itself in update without calling super.update. It stores the row's currency before
 * building the first line.
 */
package com.lannelor.impact.options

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
import com.connection.util.BaseUtils

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ImpactOptionChainBreakEvenColumn(title: String, width: Int)
    : MktDataColumn(title, width, Gravity.START, R.id.COLUMN_1,
    L.getString(R.string.BREAK_EVEN),
    L.getString(R.string.BREAK_EVEN)) {

    init {
        cellLayoutId(R.layout.impact_column_cell_break_even)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }

    /**
     * Both the ask and the bid variants are requested, so either mode's values can be read.
     */
    override fun getMktDataField(): Array<Int?> = arrayOf(
        MktDataField.BREAK_EVEN,
        MktDataField.BREAK_EVEN_NEG,
        MktDataField.BREAK_EVEN_PERCENTAGE,
        MktDataField.BREAK_EVEN_PERCENTAGE_SELL,
            MktDataField.POSITION)

    override fun obtainRecordValue(record: AbstractRecord): String? {
        val record = record as Record
        return when (currentMode()) {
            ImpactOptionChainFragment.ASK_MODE -> record.breakEven()
            ImpactOptionChainFragment.BID_MODE -> record.breakEvenNeg()
            else -> ""
        }
    }

    /**
     * This is not an override. Here only BreakEvenViewHolder.getText2 calls it. Any mode other
     * than ASK_MODE or BID_MODE gives "".
     */
    fun obtainSecondRecordValue(record: AbstractRecord): String? {
        val record = record as Record
        return when (currentMode()) {
            ImpactOptionChainFragment.ASK_MODE -> record.breakEvenPercentage()
            ImpactOptionChainFragment.BID_MODE -> record.breakEvenPercentageNeg()
            else -> ""
        }
    }

    override fun createViewHolder(view: View?): ViewHolder =
        BreakEvenViewHolder(view, this, weight())

    override fun setupHeader(view: TextView?) {
        if (view != null) {
            view.text = shortTitle()
            view.gravity = align()
        }
    }

    class BreakEvenViewHolder(view: View?, private val column: ImpactOptionChainBreakEvenColumn, weight: Int)
        : RecordMktColumnViewHolder(view, R.id.text1, weight) {
        private var m_currency: String? = null
        private val m_text1: TextView?
        private val m_text2: TextView?

        init {
            // Either view is null when the holder gets no view or the layout lacks the id. update
            // then skips it through safe calls.
            m_text1 = view?.findViewById(R.id.text1)
            m_text2 = view?.findViewById(R.id.text2)
        }

        /**
         * The currency used is the one stored by the latest update call, which sets it before
         * reading this value.
         */
        override fun getValue(record: AbstractRecord?): String {
            return if (record != null)
                ImpactUtils.combineValueAndCurrency(column.obtainRecordValue(record), m_currency)
            else
                ""
        }

        /**
         * A row with no record gives "" rather than null.
         */
        fun getText2(row: BaseTableRow): String? {
            val record = MktDataColumn.getTableRowRecord(row)
            return if (record != null) column.obtainSecondRecordValue(record) else ""
        }

        /**
         * value1 comes from the inherited getText. Because super.update is not called, only the
         * text and visibility set here are applied.
         */
        override fun update(i: Int, tableRow: BaseTableRow) {
            if (tableRow is BaseQuotesTableRow) {
                m_currency = (tableRow.quoteItem() as ImpactOptionChainSubscription.ImpactOptionChainPersistentItem).m_currency
            }
            val value1 = getText(tableRow)
            val value2 = getText2(tableRow)

            m_text1?.text = BaseUtils.notNull(value1)
            m_text2?.text = BaseUtils.notNull(value2)

            // Both lines are shown only when the break-even value itself is present
            BaseUIUtil.visibleOrGone(m_text1, BaseUtils.isNotNull(value1))
            // So a present percentage is still hidden whenever the break-even price is missing.
            BaseUIUtil.visibleOrGone(m_text2, BaseUtils.isNotNull(value1))
        }
    }
}
