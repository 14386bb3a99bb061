/*
 * A symbol column whose cells show each row's symbol. When ImpactUtils.showExchange allows it, the
 * symbol is built as a span that includes the display exchange. That decision combines the
 * record's trade eligibility, currency, ext pos holder and directed exchange with the row's
 * exchange, sec type and combo legs. Rows that are not market-data rows, or are auxiliary, get an
 * empty symbol. The ext_pos_holder view is refreshed from the row only when the inflated layout
 * contains it.
 */
package com.lannelor.impact.search

import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.impact.column.ImpactColumnNames
import com.lannelor.shared.ui.table.BaseSymbolAddInfoViewHolder
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.IMktDataRow
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils

import control.Record

class ImpactSearchSymbolColumn : Column {
    class SymbolViewHolder(val view : View?) : BaseSymbolAddInfoViewHolder(view) {
        private val m_extPosHolder = view?.findViewById<TextView?>(R.id.ext_pos_holder)

        override fun update(row: BaseTableRow) {
            if (row is IMktDataRow && !row.auxiliary()) {
                val dataRow = row as IMktDataRow
                val rec = MktDataColumn.getTableRowRecord(row)
                val symbol = dataRow.getSymbolOnlyString()
                // Records that are not Record never show the exchange, only the plain symbol.
                if (rec is Record) {
                    val displaySymbolExchange = ImpactUtils.showExchange(
                        rec.impactTradeEligible(),
                        dataRow.exchange(),
                        dataRow.secType(),
                        rec.currency(),
                        rec.extPosHolder(),
                        rec.directedExchange(),
                        dataRow.containsComboLegs()
                    )

                    if (displaySymbolExchange) {
                        setSymbolText(ImpactUtils.symbolExchangeSpannableForImpact(view?.context, symbol, dataRow.getExchangeForDisplay(context())))
                    } else {
                        setSymbolText(BaseUtils.notNull(symbol))
                    }
                } else {
                    setSymbolText(BaseUtils.notNull(symbol))
                }

                // Layouts without ext_pos_holder skip this step.
                if (m_extPosHolder != null) {
                    val extPositionHolder = dataRow.extPosHolder()
                    BaseUIUtil.updateExtPosHolder(m_extPosHolder, extPositionHolder)
                }
            } else {
                // Clearing the text keeps a reused cell from showing a symbol from an earlier row.
                setSymbolText("")
            }
        }
    }

    /**
     * This uses the default symbol-column name as the title.
     */
    constructor(columnId: String, weight: Int) : this (columnId, weight, ImpactColumnNames.symbolColumnName())


    constructor(columnId: String, weight: Int, columnName: String)
            : super(columnId, weight, Gravity.START, R.id.COLUMN_0, columnName) {
        cellLayoutId(R.layout.impact_recent_contract_and_addinfo)
        headerCellLayoutId(R.layout.impact_symbol_header_cell)
    }

    /**
     * This returns the default name even when the three-argument constructor was given a different
     * columnName.
     */
    override fun columnName(): String {
        return ImpactColumnNames.symbolColumnName()
    }

    override fun createViewHolder(view: View?): ViewHolder {
        return SymbolViewHolder(view)
    }

    override fun setupHeader(view: TextView?) {
        view?.let {
            it.text = shortTitle()
            it.gravity = align()
        }
    }
}
