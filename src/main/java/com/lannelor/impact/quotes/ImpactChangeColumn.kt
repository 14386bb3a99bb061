/*
 * Defines a centered market-data table column that shows a record's percent change, sorts it with
 * the shared double sorter, and colors each cell by the value's sign. The column tells the table
 * which market field it needs and reads that field from the record. Each cell gets a view holder
 * that lets the base change holder fill the text, then picks a positive or negative background and
 * sets a spoken description.
 */
package com.lannelor.impact.quotes

import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.BaseChangeColumnViewHolder
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.ui.table.sort.Sorter
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ImpactChangeColumn(title: String?, width: Int)
    : MktDataColumn(title, width, Gravity.CENTER, R.id.COLUMN_1,
                    L.getString(R.string.GLOBAL_CHANGE_PCT)) {

    init {
        cellLayoutId(R.layout.impact_change_column_cell)
        headerCellLayoutId(R.layout.impact_table_header_cell)
        sorter(Sorter.DOUBLE_SORTER)
    }

    override fun getMktDataField() = arrayOf(MktDataField.CHANGE_PERCENT)

    /**
     * Casts to Record, so any other AbstractRecord subtype throws ClassCastException here.
     */
    override fun obtainRecordValue(aRecord: AbstractRecord) = (aRecord as Record).changePercent()

    override fun createViewHolder(aView: View?): ViewHolder = ChangeViewHolder(aView, this, weight())

    override fun setupHeader(aView: TextView?) {
        if (aView != null) {
            aView.text = shortTitle()
            aView.gravity = align()
        }
    }

    class ChangeViewHolder(view: View?, val column: ImpactChangeColumn, weight: Int) : BaseChangeColumnViewHolder(view, R.id.TEXT, weight) {

        /**
         * The base background highlight is turned off because update sets the background itself
         * from the sign.
         */
        override fun highlightBackgroundValue() = false

        override fun update(index: Int, tableRow: BaseTableRow) {
            super.update(index, tableRow)
            val value = getText(tableRow)
            val bkgRes = getBackground(value)
            // Zero means the text is null or not numeric, so any background left from a previously
            // bound row is cleared rather than kept.
            if (bkgRes != 0) {
                textView().setBackgroundResource(bkgRes)
            } else {
                textView().setBackgroundDrawable(null)
            }
            // Empty text clears the description instead of leaving one from an earlier row;
            // otherwise it is the localized label, a space, then the value.
            textView().contentDescription = if (BaseUtils.isNotNull(value)) L.getString(R.string.CHANGE_PERCENT) + " " + value else null
        }

        override fun getRecordValue(record: Record?): String? {
            // A null record yields an empty string, not null.
            return if (record != null) {
                column.obtainRecordValue(record)
            } else ""
        }

        /**
         * Maps cell text to a drawable id. Null or non-numeric text gives 0, a value the shared
         * helper judges down gives the negative drawable, and any other numeric value gives the
         * positive one.
         */
        fun getBackground(value: String?): Int {
            return when {
                value == null || BaseUIUtil.isNotNumeric(value) -> 0
                BaseUIUtil.isMarketValueDown(value) -> R.drawable.impact_quotes_negative
                else -> R.drawable.impact_quotes_positive
            }
        }

    }
}
