/*
 * Base for two-line option-chain columns. A subclass supplies the first value through
 * obtainRecordValue, plus a second value and a color for each line. DetailedViewHolder fills both
 * TextViews from these per row. A null color falls back to the theme's impact_fg_strong color, and
 * a null second value becomes an empty string. update sets the colors, then the texts, then the
 * visibility, and does not call super.update.
 */
package com.lannelor.impact.options

import amc.table.BaseTableRow

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.RecordMktColumnViewHolder
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import control.AbstractRecord

/**
 * The init block calls cellLayoutId and headerCellLayoutId on this during construction, which is
 * the case the suppressed warning flags.
 */
@Suppress("LeakingThis")

abstract class ImpactOptionChainDetailedBaseColumn(
    title: String?,
    width: Int,
    titleRes: Int)
    : MktDataColumn(title, width, Gravity.START, R.id.COLUMN_1, L.getString(titleRes)) {

    /**
     * Returning null makes the holder use its default impact_fg_strong color.
     */
    abstract fun obtainValueColor(record: AbstractRecord, context: Context): Int?

    abstract fun obtainSecondValueColor(record: AbstractRecord, context: Context): Int?

    abstract fun obtainSecondRecordValue(record: AbstractRecord): String?

    init {
        // Same cell layout as the break-even column, so it must provide the text1 and text2 views
        // that the holder looks up.
        cellLayoutId(R.layout.impact_column_cell_break_even)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }

    override fun createViewHolder(view: View?): ViewHolder =
        DetailedViewHolder(view, this, weight())

    override fun setupHeader(view: TextView?) {
        if (view != null) {
            view.text = shortTitle()
            view.gravity = align()
        }
    }

    class DetailedViewHolder(view: View?, private val column: ImpactOptionChainDetailedBaseColumn, weight: Int)
        : RecordMktColumnViewHolder(view, R.id.text1, weight) {
        private val m_text1: TextView?
        private val m_text2: TextView?
        private val m_defaultColor = BaseUIUtil.getColorFromTheme(view, R.attr.impact_fg_strong)

        init {
            m_text1 = view?.findViewById(R.id.text1)
            m_text2 = view?.findViewById(R.id.text2)
        }

        /**
         * Unlike the break-even holder, no currency is appended to the value.
         */
        override fun getValue(record: AbstractRecord?): String {
            return if (record != null)
                column.obtainRecordValue(record)
            else
                ""
        }

        fun getText2(row: BaseTableRow): String {
            val record = MktDataColumn.getTableRowRecord(row)
            // A missing record and a null second value both give "".
            return if (record != null) column.obtainSecondRecordValue(record) ?: "" else ""
        }

        fun getValueColor(row: BaseTableRow): Int {
            val record = MktDataColumn.getTableRowRecord(row)
            // If obtainValueColor returns null, or the row has no record, the line gets
            // m_defaultColor.
            return if (record != null) column.obtainValueColor(record, context()) ?: m_defaultColor else m_defaultColor
        }

        fun getSecondValueColor(row: BaseTableRow): Int {
            val record = MktDataColumn.getTableRowRecord(row)
            return if (record != null) column.obtainSecondValueColor(record, context()) ?: m_defaultColor else m_defaultColor
        }

        /**
         * Colors are set again on every call because the holder is reused, and otherwise colors
         * from an earlier row would carry over.
         */
        override fun update(i: Int, tableRow: BaseTableRow) {
            val value1 = getText(tableRow)
            val value2 = getText2(tableRow)

            m_text1?.setTextColor(getValueColor(tableRow))
            m_text2?.setTextColor(getSecondValueColor(tableRow))

            m_text1?.text = BaseUtils.notNull(value1)
            m_text2?.text = BaseUtils.notNull(value2)

            // Both lines are shown only when the first value is present
            BaseUIUtil.visibleOrGone(m_text1, BaseUtils.isNotNull(value1))
            // The second line follows the first value's visibility, not its own value.
            BaseUIUtil.visibleOrGone(m_text2, BaseUtils.isNotNull(value1))
        }

        override fun highlightForegroundValue() = false

        override fun highlightBackgroundValue() = false
    }
}
