/*
 * Renders a portfolio column that holds a single "more" image per row. Its header shows the short
 * title, and each cell decides per row whether the image appears. forPartitioned is passed from
 * the column to each view holder and only changes the image background.
 */
package com.lannelor.impact.portfolio

import amc.table.BaseTableRow
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.ViewHolder
import control.Control
import portfolio.IPortfolioRow

class ImpactPortfolioMoreColumn(title:String, index:Int, val forPartitioned:Boolean) :
    Column(title, index, (Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL), R.id.COLUMN_1, *arrayOf(
        L.getString(
            R.string.IMPACT_SEARCH_HEADER_WATCH))) {

    init {
        cellLayoutId(R.layout.impact_column_more_cell)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }

    override fun columnName(): String {
        return L.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)
    }

    override fun createViewHolder(view: View): ViewHolder {
        return MoreViewHolder(view, forPartitioned)
    }

    override fun setupHeader(view: TextView?) {
        view?.let {
            it.text = shortTitle()
            it.gravity = align()
        }
    }

    class MoreViewHolder(view:View?, val forPartitioned:Boolean) : ViewHolder(view) {

        val m_more:ImageView? = view?.findViewById(R.id.MORE)

        override fun update(row: BaseTableRow) {
            // The cast throws for rows that are not IPortfolioRow, so this column only works in
            // portfolio tables.
            val portfolioRow:IPortfolioRow = row as IPortfolioRow
            m_more?.let {
                // shown only for non-total-cash positions when FX conversion is allowed
                val showMore = Control.instance().allowedFeatures().allowBelteVia() && portfolioRow.position()?.isTotalCashPosition() == false
                it.visibility = if(showMore) View.VISIBLE else View.GONE
            }

            // The background is set even when the image is hidden, so a recycled cell keeps the
            // right one.
            m_more?.setBackgroundResource(if(forPartitioned) R.drawable.impact_quotes_more_bg_for_pp else R.drawable.impact_quotes_more_bg)
        }
    }
}
