/*
 * Defines the declaration-date column of the dividend table: each cell gets a
 * DeclarationDateViewHolder that reads its text from a DividendsTableRow, and setupHeader fills
 * the header from the column's own title and alignment.
 */
package com.lannelor.impact.dividends

import amc.table.BaseTableRow
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.TextColumnViewHolder
import com.lannelor.shared.ui.table.ViewHolder

class DividendDeclarationDateColumn :
    Column(
        "idh.dd",
        34,
        Gravity.START,
        R.id.COLUMN_0,
        *arrayOf(L.getString(R.string.DECLARATION_DATE))
    ) {

    /**
     * Cell and header layouts are set at construction, so they are in place before any view holder
     * or header is built.
     */
    init {
        cellLayoutId(R.layout.impact_dividend_declaration_date_cell)
        headerCellLayoutId(R.layout.impact_dividend_symbol_header_cell)
    }

    override fun createViewHolder(view: View): ViewHolder {
        return DeclarationDateViewHolder(view)
    }

    class DeclarationDateViewHolder(rootView: View) : TextColumnViewHolder(rootView, R.id.TEXT) {
        /**
         * Any other row type, or a null row, yields null instead of a failed cast.
         */
        override fun getText(row: BaseTableRow?): String? {
            return if (row is DividendsTableRow) {
                row.declarationDate()
            } else {
                null
            }
        }
    }

    override fun setupHeader(headerView: TextView?) {
        if (headerView != null) {
            headerView.setText(shortTitle())
            headerView.gravity = align()
        }
    }
}
