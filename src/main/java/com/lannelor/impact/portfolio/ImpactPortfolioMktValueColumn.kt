/*
 * Renders a portfolio table column whose cells stack a position's market value above its formatted
 * quantity, with a header that names both. The column requests the market value, formatted
 * position and currency fields. MktValueViewHolder reads each row's Position back through the
 * column's getPositionValue and getSecondPositionValue, so the visible text and the spoken
 * description come from the same two strings. Both lines take one color from the row's show mode.
 * The accessibility description is only rebuilt while a screen reader is on.
 */
package com.lannelor.impact.portfolio

import amc.table.BaseTableRow
import android.view.View
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.AdjustableTextView
import com.lannelor.shared.ui.table.BaseMktColumnViewHolder
import com.lannelor.shared.ui.table.PriceRenderer
import com.lannelor.shared.ui.table.portfolio.PortfolioMarketColumn
import com.lannelor.shared.util.AccessibilityUtils
import com.connection.util.BaseUtils
import control.Control
import control.Record
import mktdata.MktDataField
import portfolio.Position
import zalbevio.ZalbeVio
import zalbevio.ZalbeVioType

class ImpactPortfolioMktValueColumn(title:String, index:Int) :
    PortfolioMarketColumn(title, index, R.id.COLUMN_1, *arrayOf(L.getString(R.string.IMPACT_VALUE_POS)))
{
    /**
     * The double-line cell layout supplies the text1 and text2 views that MktValueViewHolder looks
     * up.
     */
    init {
        cellLayoutId(R.layout.impact_column_cell_double)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }

    override fun getMktDataField(): Array<Int?> {
        return arrayOf(MktDataField.MARKET_VALUE, MktDataField.FORMATTED_POSITION, MktDataField.CURRENCY)
    }

    override fun createMarketDataViewHolder(view: View): PortfolioMarketColumn.PortfolioMarketDataViewHolder {
        return MktValueViewHolder(view,this@ImpactPortfolioMktValueColumn, weight())
    }

    /**
     * Returns an empty string when the position has no market value. Otherwise a common currency,
     * if present, is prefixed with no space; failing that, the position currency is appended after
     * a space. For a value of 1,200 these give €1,200 or 1,200 USD, and with neither currency the
     * bare value is returned.
     */
    override fun getPositionValue(position:Position):String {
        return position.marketValue()?.let { value ->
            val zalbeVio: ZalbeVio? = Control.instance().zalbeVio(ZalbeVioType.COMMON)
            zalbeVio?.commonCurrency()?.let { "${it}${value}" }
                ?: position.currency()?.let { "$value $it" }
                ?: value
        }?: ""
    }

    fun getSecondPositionValue(position:Position) = position.formattedPosition()

    override fun getRecordValue(record:Record) = record.marketValue()

    override fun setupHeader(view: TextView?) {
        view?.let {
            it.text = shortTitle()
            it.gravity = align()

            AccessibilityUtils.setTableHeaderRole(it)
            // The spoken header joins the value and quantity labels with a slash, matching the two
            // stacked lines in each cell.
            it.contentDescription = L.getString(R.string.POSITION_VALUE) + "/" + L.getString(R.string.POSITION_QUANTITY)
        }
    }

    class MktValueViewHolder(val m_view: View?, val column:ImpactPortfolioMktValueColumn, weight:Int):
        PortfolioMarketColumn.PortfolioMarketDataViewHolder(m_view, R.id.text1, weight)
    {
        val m_text1 = m_view?.findViewById<AdjustableTextView>(R.id.text1)
        val m_text2 = m_view?.findViewById<AdjustableTextView>(R.id.text2)

        override fun update(index:Int, tableRow:BaseTableRow) {
            val showModeFgColor:Int = showModeFgColor(tableRow, getMktDataShowMode(tableRow))
            val value = BaseMktColumnViewHolder.getCashPriceSupport(tableRow)

            PriceRenderer.prepare(value, m_text1, getText(tableRow))

            m_text1?.setTextColor(showModeFgColor)
            m_text2?.setTextColor(showModeFgColor)

            m_text1?.text = BaseUtils.notNull(getText(tableRow))
            m_text2?.text = BaseUtils.notNull(getText2(tableRow))

            if(AccessibilityUtils.isScreenReaderOn(m_view?.context)) {
                m_view?.contentDescription = getContentDescription(tableRow)
            }
        }

        override fun getValue(position: Position?): String {
            // A null position yields an empty string rather than a failure.
            return position?.let { column.getPositionValue(it) }?:""
        }

        fun getText2(row:BaseTableRow): String {
            val position = PortfolioMarketColumn.getTableRowPosition(row)
            return position?.let { column.getSecondPositionValue(it) }?:""
        }

        fun getContentDescription(row:BaseTableRow): String {
            return L.getString(R.string.POSITION_VALUE) + " " + getText(row) + " " + L.getString(R.string.POSITION_QUANTITY) + " " + getText2(row)
        }
    }
}
