/*
 * Provides a market value column for the portfolio table. It takes the value from
 * Position.marketValue or Record.marketValue, not from a market data field, so getMktDataField
 * returns an empty array. Its cell holder, PriceChangeViewHolder, writes the text, uses italics
 * for positions marked as base currency, and clears the cell when there is no text. Cell and
 * header layouts are set in init, and the header shows the short title with the column's
 * alignment.
 */
package com.lannelor.impact.portfolio

import amc.table.BaseTableRow

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.portfolio.PortfolioMarketColumn
import com.connection.util.BaseUtils

import control.Record

import portfolio.Position

class ImpactPortfolioCashMktValueColumn constructor(title: String?, weight: Int) :
    PortfolioMarketColumn(
        title, -1, weight, Gravity.CENTER, R.id.COLUMN_2,
        L.getString(R.string.MKT_VALUE)
    ) {
    init {
        cellLayoutId(R.layout.impact_privacy_column_cell)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }

    override fun createMarketDataViewHolder(view: View?): PortfolioMarketDataViewHolder {
        return PriceChangeViewHolder(view, this, weight())
    }

    class PriceChangeViewHolder(
        view: View?,
        val column: ImpactPortfolioCashMktValueColumn, textWeight: Int
    ) : PortfolioMarketDataViewHolder(view, R.id.TEXT, textWeight) {
        override fun getValue(position: Position?): String? {
            // A null position yields an empty string.
            return if (position != null) column.getPositionValue(position) else ""
        }

        override fun update(index: Int, tableRow: BaseTableRow) {
            val text = getText(tableRow)
            if (BaseUtils.isNotNull(text)) {
                textView().setText(text)
                val toPosition = PortfolioMarketColumn.getTableRowPosition(tableRow)
                // The style is built from the view's current typeface: italic for a base-currency
                // position, normal otherwise. A reused cell therefore drops italics when it shows
                // a non-base position.
                textView().setTypeface(
                    Typeface.create(
                        textView().getTypeface(),
                        if (toPosition.baseCurrency()) Typeface.ITALIC else Typeface.NORMAL
                    )
                )
            } else {
                // Clearing here keeps a reused cell from showing the previous row's text.
                textView().setText("")
            }
        }
    }

    /**
     * No market data fields are listed, since the value comes from the position or record itself.
     */
    override fun getMktDataField(): Array<Int> {
        return arrayOf()
    }

    override fun getPositionValue(position: Position): String? {
        return position.marketValue()
    }

    override fun setupHeader(oHeaderCell: TextView?) {
        if (oHeaderCell != null) {
            oHeaderCell.setText(shortTitle())
            oHeaderCell.setGravity(align())
        }
    }

    override fun getRecordValue(record: Record): String? {
        return record.marketValue()
    }

}
