/*
 * Defines a table column that shows one market-data value, the record's optImpVol, under the
 * OPTION_IV_PERCENTILE_ header. The column names OPT_IMPL_VOL as its field and creates a view
 * holder for each cell. The holder reads its text back through the column's obtainRecordValue and
 * shows an empty cell when that value is null.
 */
package com.lannelor.impact.search.columns

import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.RecordMktColumnViewHolder
import com.lannelor.shared.ui.table.ViewHolder

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

internal class ImpactSearchIVPercentileColumn(columnId: String,
                                              columnWeight: Int) : MktDataColumn(columnId, columnWeight, Gravity.END, R.id.COLUMN_1, *arrayOf(
    L.getString(R.string.OPTION_IV_PERCENTILE_))) {
    init {
        // The cell layout has two text views, but this column fills only text1.
        cellLayoutId(R.layout.impact_column_cell_double_noprivacy)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }

    override fun createViewHolder(view: View): ViewHolder {
        return IVPercentileViewHolder(view, this, weight())
    }

    override fun obtainRecordValue(record: AbstractRecord): String? {
        // The record must be a Record, because any other AbstractRecord makes the cast throw.
        return (record as Record).optImpVol()
    }

    override fun setupHeader(view: TextView?) {
        view?.let{
            it.text = shortTitle()
            it.gravity = align()
        }
    }

    override fun getMktDataField(): Array<Int?> {
        return arrayOf(MktDataField.OPT_IMPL_VOL)
    }

    private class IVPercentileViewHolder(view: View, private val column: ImpactSearchIVPercentileColumn, columnWeight: Int)
        : RecordMktColumnViewHolder(view, R.id.text1, columnWeight) {

        init {
            // The second line of the two-line cell is blanked once here, since nothing in this
            // holder writes to it later.
            view.findViewById<TextView>(R.id.text2).text = ""
        }

        override fun highlightBackgroundValue(): Boolean {
            return false
        }

        /**
         * This row-only overload is overridden to do nothing.
         */
        override fun update(row: BaseTableRow) {}

        override fun getValue(record: AbstractRecord): String {
            return column.obtainRecordValue(record) ?: ""
        }
    }

}
