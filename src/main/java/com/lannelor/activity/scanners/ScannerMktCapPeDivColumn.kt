/*
 * Defines a switchable scanner table column that shows market cap in one mode and P/E with
 * dividend in another. The column maps the current mode to the value for the first line. Only in
 * the P/E mode does it also supply the dividend for the second line. The nested view holder asks
 * the column for both values on each update and colors the second line by whether it is numeric.
 * The header shows the short title with the column's alignment.
 */
package com.lannelor.activity.scanners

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
import com.connection.util.BaseUtils

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ScannerMktCapPeDivColumn(title: String, weight: Int) : MktDataColumn(
    title, weight, Gravity.END, R.id.COLUMN_2,
    L.getString(R.string.MARKET_CAP),
    L.getString(R.string.P_E_DIVIDEND)
)
{
    init {
        cellLayoutId(R.layout.column_cell_double_noprivacy)
        headerCellLayoutId(R.layout.table_header_cell_scanner)
    }

    /**
     * All three fields are requested whatever the current mode.
     */
    override fun getMktDataField() = arrayOf(
        MktDataField.MARKETCAP, MktDataField.PE, MktDataField.DIVIDEND
    )

    override fun obtainRecordValue(record: AbstractRecord): String {
        // Mode 0 yields market cap and mode 1 the P/E; any other mode gives an empty string, as
        // does the second line outside mode 1.
        return when(currentMode()) {
            0 -> (record as Record).marketcap()
            1 -> (record as Record).pe()
            else -> ""
        }
    }

    fun obtainSecondRecordValue(record: AbstractRecord): String {
        return if (currentMode() == 1) (record as Record).dividend() else ""
    }

    override fun createViewHolder(root: View): ViewHolder = CellViewHolder(root, this, weight())

    override fun setupHeader(header: TextView?) {
        if (header != null) {
            header.setText(shortTitle())
            header.gravity = align()
        }
    }

    override fun switchableOnTap(): Boolean = true

    class CellViewHolder(
        val m_view  : View?,
        val column  : ScannerMktCapPeDivColumn,
        weight      : Int
    ) : RecordMktColumnViewHolder(m_view, R.id.text1, weight)
    {
        /**
         * Both text views are null when the root is null, and update skips whichever one is
         * missing.
         */
        val m_text1  : TextView? = if (m_view != null) m_view.findViewById(R.id.text1) else null
        val m_text2  : TextView? = if (m_view != null) m_view.findViewById(R.id.text2) else null

        override fun update(index: Int, tableRow: BaseTableRow) {
            val rec = MktDataColumn.getTableRowRecord(tableRow)

            if (m_text1 != null) {
                m_text1.text = BaseUtils.notNull(getValue(rec))
            }

            if (m_text2 != null) {
                val value = getSecondValue(rec)
                m_text2.text = BaseUtils.notNull(value)
                // Non-numeric text gets the theme's secondary text color; numeric text goes
                // through the market color helper, with its flag set when the show mode is 6.
                m_text2.setTextColor(if (BaseUIUtil.isNotNumeric(value)) {
                    BaseUIUtil.getColorFromTheme(context(), R.attr.secondary_text)
                } else {
                    BaseUIUtil.getMarketTextColor(value,
                        getMktDataShowMode(tableRow) == 6, context())
                })
            }
        }

        override fun getValue(record: AbstractRecord?): String {
            // A null record gives an empty first line without consulting the column.
            return if (record != null) column.obtainRecordValue(record) else ""
        }

        fun getSecondValue(record: AbstractRecord?): String {
            return if (record != null) column.obtainSecondRecordValue(record) else ""
        }

        /**
         * Clicks are taken on the whole cell view rather than a single text view.
         */
        override fun columnClickListener(l: View.OnClickListener?) {
            m_view?.setOnClickListener(l)
        }
    }

}
