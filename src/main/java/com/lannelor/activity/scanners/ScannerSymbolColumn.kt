/*
 * Shows each market-data row's instrument as a symbol-and-exchange span plus its external position
 * holder. The column asks for the symbol, security type and external position holder fields. Its
 * SymbolViewHolder turns a row into text when update is called, and the header repeats the short
 * title with the column alignment.
 */
package com.lannelor.activity.scanners

import amc.table.BaseTableRow
import amc.table.IRecordBasedRow
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.impact.column.ImpactColumnNames
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.BaseSymbolAddInfoViewHolder
import com.lannelor.shared.ui.table.IMktDataRow
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import control.Record
import mktdata.MktDataField
import utils.S

class ScannerSymbolColumn(title: String, weight: Int) : MktDataColumn(title, weight, Gravity.START, R.id.COLUMN_1, *arrayOf(ImpactColumnNames.symbolColumnName())) {

    init {
        cellLayoutId(R.layout.scanner_symbol_column)
        headerCellLayoutId(R.layout.table_header_cell)
    }

    override fun columnName(): String {
        return L.getString(R.string.INSTRUMENT)
    }

    override fun getMktDataField(): Array<Int> = arrayOf(MktDataField.SYMBOL, MktDataField.SEC_TYPE, MktDataField.EXTERNAL_POSITION_HOLDER)

    override fun createViewHolder(view: View?): ViewHolder = SymbolViewHolder(view)

    override fun setupHeader(view: TextView?) {
        view?.apply {
            text = shortTitle()
            gravity = align()
        }
    }

    class SymbolViewHolder(private val view: View?) : BaseSymbolAddInfoViewHolder(view) {

        private val m_extPosHolder: TextView?

        init {
            m_extPosHolder = view?.findViewById(R.id.ext_pos_holder)
        }

        override fun update(row: BaseTableRow) {
            // Rows that are not market-data rows, and auxiliary rows below, get an empty symbol
            // and stop here, leaving the position holder view as it was.
            if(row !is IMktDataRow) {
                setSymbolText("")
                return
            }
            if(row.auxiliary()) {
                setSymbolText("")
                return
            }
            // For a Record-backed row the underlying is shown in place of the plain symbol,
            // falling back to symbolOnlyString when underlying() is null. Other rows always use
            // symbolOnlyString.
            val record = (row as? IRecordBasedRow)?.record()
            val text: CharSequence
            if(record != null && record is Record) {
                text = ImpactUtils.symbolExchangeSpannableForImpact(view?.context, record.underlying() ?: row.symbolOnlyString, row.getExchangeForDisplay(context()))
            } else {
                text = ImpactUtils.symbolExchangeSpannableForImpact(view?.context, row.symbolOnlyString, row.getExchangeForDisplay(context()))
            }
            setSymbolText(S.notNull(text))
            // Skipped when the cell layout has no ext_pos_holder view.
            m_extPosHolder?.let { BaseUIUtil.updateExtPosHolder(it, row.extPosHolder()) }
        }
    }
}
