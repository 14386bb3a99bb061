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

/**
 * Defines a two-line table column that shows the record's volume on the top line and its average
 * daily volume below it. Both fields are named in getMktDataField. The view holder's update writes
 * both text views on every call, reading the values through the column's obtainRecordValue and
 * obtainAverageVolume.
 */
internal class ImpactSearchOptionVolColumn(columnId: String,
                                           columnWeight: Int) : MktDataColumn(columnId,
    columnWeight, Gravity.END, R.id.COLUMN_1, *arrayOf(L.getString(R.string.VOL_AVG_VOL))) {
    init {
        cellLayoutId(R.layout.impact_column_cell_double_noprivacy)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }

    override fun createViewHolder(view: View): ViewHolder {
        return OptionVolViewHolder(view, this, weight())
    }

    override fun setupHeader(view: TextView?) {
        view?.let{
            it.text = shortTitle()
            it.gravity = align()
        }
    }

    override fun obtainRecordValue(record: AbstractRecord): String? {
        // The record must be a Record, because another AbstractRecord type makes the cast throw.
        return (record as Record).volume()
    }

    fun obtainAverageVolume(record: AbstractRecord?): String? {
        return (record as Record).avgDailyVolume()
    }

    override fun getMktDataField(): Array<Int?> {
        // Both fields are listed because each cell shows two values.
        return arrayOf(MktDataField.VOLUME, MktDataField.AVG_DAILY_VOLUME)
    }

    private class OptionVolViewHolder(view: View,
                                      private val column: ImpactSearchOptionVolColumn,
                                      columnWeight: Int) : RecordMktColumnViewHolder(view, R.id.text1, columnWeight) {

        private val m_optionVolumeTV: TextView = view.findViewById(R.id.text1)
        private val m_averageVolumeTV: TextView = view.findViewById(R.id.text2)

        /**
         * Both lines are written on each update, so a reused cell never keeps the previous row's
         * average.
         */
        override fun update(position: Int, row: BaseTableRow) {
            m_optionVolumeTV.text = getText(row)
            m_averageVolumeTV.text = getAverageVolume(row)
        }

        override fun getValue(record: AbstractRecord): String {
            return column.obtainRecordValue(record) ?: ""
        }

        fun getAverageVolume(row: BaseTableRow): String {
            val tableRowTag = MktDataColumn.getTableRowRecord(row)
            // A row with no attached record gives an empty bottom line and skips
            // obtainAverageVolume, whose cast would otherwise fail on null.
            return if (tableRowTag == null) {
                ""
            } else {
                val averageVolume = column.obtainAverageVolume(tableRowTag)
                averageVolume ?: ""
            }
        }

    }
}
