/*
 * A column that shows a row's last price on its first line and its percent change on its second.
 * It asks for both fields and sorts as doubles. The view holder branches on the row's show mode:
 * mode 2 without forced delayed display shows "???", and mode 4 blanks both lines. Every other
 * mode renders both values. The first line takes the show-mode colour, and the second takes that
 * colour only in mode 6, otherwise a market colour computed from the change text.
 */
package com.lannelor.impact.search

import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ui.table.BaseMktColumnViewHolder
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.PriceRenderer
import com.lannelor.shared.ui.table.RecordMktColumnViewHolder
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.ui.table.sort.Sorter
import com.connection.util.BaseUtils

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ImpactSearchPriceChangeColumn: MktDataColumn {
    constructor (columnId: String?, weight: Int) : super(columnId, weight, Gravity.END,
        R.id.COLUMN_1, L.getString(R.string.IMPACT_PRICE_CHANGE)) {
        cellLayoutId(R.layout.impact_column_cell_double_noprivacy)
        headerCellLayoutId(R.layout.impact_table_header_cell)
        sorter(Sorter.DOUBLE_SORTER)
    }

    /**
     * This does the same setup as the first constructor but passes caller-supplied titles through,
     * so keep layouts and sorter in step between the two.
     */
    constructor(columnId: String?, weight: Int, vararg titles: String?): super(columnId, weight, Gravity.END, R.id.COLUMN_1, *titles) {
        cellLayoutId(R.layout.impact_column_cell_double_noprivacy)
        headerCellLayoutId(R.layout.impact_table_header_cell)
        sorter(Sorter.DOUBLE_SORTER)
    }
    /**
     * The base holder is bound to text1 and the column weight; text2 is handled only here.
     */
    class PriceChangeViewHolder(view: View?, val column: ImpactSearchPriceChangeColumn, weight: Int) : RecordMktColumnViewHolder(view, R.id.text1, weight) {
        private val m_text1: TextView? = view?.findViewById(R.id.text1)
        private val m_text2: TextView? = view?.findViewById(R.id.text2)

        /**
         * Update the table cell with the new data from the specified row
         */
        override fun update(position: Int, tableRow: BaseTableRow) {
            val mode = getMktDataShowMode(tableRow)
            val showModeFGColor = showModeFgColor(tableRow, mode)
            // In mode 2 the second line is cleared, so a stale change value never sits beside the
            // "???" placeholder.
            if (mode == 2 && !forceDelayedDisplay()) {
                m_text1?.text = "???"
                m_text2?.text = ""
            } else if (mode == 4) {
                m_text1?.text = ""
                m_text2?.text = ""
            } else {
                // prepare is given the row's cash-price support and text1 before the text is
                // assigned below.
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(tableRow), m_text1, getText(tableRow))
                m_text1?.setTextColor(showModeFGColor)
                // In mode 6 both lines share the show-mode colour; otherwise the second line's
                // colour comes from the change value itself.
                m_text2?.setTextColor(if (mode == 6) showModeFGColor else SharedFactory.getUIUtil().getMarketTextColor(getText2(tableRow), context()))

                m_text1?.text = BaseUtils.notNull(getText(tableRow))
                m_text2?.text = BaseUtils.notNull(getText2(tableRow))
            }
        }

        override fun getValue(record: AbstractRecord?): String? {
            // A null record yields an empty string rather than null.
            return if (record != null) column.obtainRecordValue(record) else ""
        }

        fun getText2(row: BaseTableRow?): String? {
            val rec = MktDataColumn.getTableRowRecord(row)
            // Rows without a record give an empty second line.
            return if (rec != null) column.obtainSecondRecordValue(rec) else ""
        }
    }

    override fun getMktDataField(): Array<Int> {
        // Last price feeds the first line and change percent the second.
        return arrayOf(MktDataField.LAST_PRICE, MktDataField.CHANGE_PERCENT)
    }


    override fun obtainRecordValue(record: AbstractRecord): String? {
        // Both value getters cast to Record and throw for other AbstractRecord types.
        return (record as Record).lastPrice()
    }

    fun obtainSecondRecordValue(record: AbstractRecord): String? {
        return (record as Record).changePercent()
    }

    override fun createViewHolder(view: View?): ViewHolder {
        return PriceChangeViewHolder(view, this, weight())
    }

    override fun setupHeader(view: TextView?) {
        view?.let {
            it.text = shortTitle()
            it.gravity = align()
        }
    }
}
