/*
 * Defines an end-aligned market-data column that shows a record's last price and sorts it with the
 * shared double sorter. Its view holder reads the price through the column. It prepares the text
 * view with the row's cash-price support before the base update renders the text, and then sets a
 * spoken description from that text. Foreground highlighting is on and background highlighting is
 * off.
 */
package com.lannelor.impact.quotes

import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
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

class ImpactLastColumn(title: String?, width: Int)
    : MktDataColumn(title, width, Gravity.END, R.id.COLUMN_1, L.getString(R.string.LAST_PRICE)) {

    init {
        cellLayoutId(R.layout.impact_column_cell)
        headerCellLayoutId(R.layout.impact_table_header_cell)
        sorter(Sorter.DOUBLE_SORTER)
    }

    override fun getMktDataField() = arrayOf(MktDataField.LAST_PRICE)

    /**
     * Casts to Record, so any other AbstractRecord subtype throws ClassCastException.
     */
    override fun obtainRecordValue(aRecord: AbstractRecord) = (aRecord as Record).lastPrice()

    override fun createViewHolder(aView: View?): ViewHolder = PriceViewHolder(aView, this, weight())

    override fun setupHeader(aView: TextView?) {
        if (aView != null) {
            aView.text = shortTitle()
            aView.gravity = align()
        }
    }

    class PriceViewHolder(view: View?, val column: ImpactLastColumn, weight: Int) : RecordMktColumnViewHolder(view, R.id.TEXT, weight) {
        override fun highlightForegroundValue() = true
        override fun highlightBackgroundValue() = false
        /**
         * A null record gives empty text rather than null.
         */
        override fun getValue(record: AbstractRecord?): String? = if (record != null) column.obtainRecordValue(record) else ""

        override fun update(row: BaseTableRow?, index: Int) {
            // The renderer is prepared before the base update, so its settings for this row are in
            // place when the update fills the text.
            PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(row), textView(), getText(row))
            super.update(row, index)
            val value = getText(row)
            // Empty text clears the description so a recycled cell does not keep the previous
            // row's label.
            textView().contentDescription = if (BaseUtils.isNotNull(value)) L.getString(R.string.LAST_PRICE) + " " + value else null
        }
    }
}
