/*
 * Defines the table column that shows a contract's symbol, optionally with its exchange, next to
 * an external position holder and the position. The column picks its cell layout from
 * AllowedFeatures.globalTrader() and sorts rows by symbol text. It also requests the
 * EXTERNAL_POSITION_HOLDER and POSITION market data fields that SymbolViewHolder later displays.
 * SymbolViewHolder reads each row's record to decide what to show and how wide the symbol view
 * should be.
 */
package com.lannelor.impact.quotes

import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.impact.column.ImpactColumnNames
import com.lannelor.shared.ui.table.BaseSymbolAddInfoViewHolder
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.IMktDataColumn
import com.lannelor.shared.ui.table.IMktDataRow
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.ui.table.sort.Sorter
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils

import control.AllowedFeatures
import control.Record

import mktdata.MktDataField

class ImpactSymbolColumn(name: String, width: Int) :
        Column(name, width, Gravity.START,
                R.id.COLUMN_0,
                *arrayOf(ImpactColumnNames.symbolColumnName())),
        IMktDataColumn {

    init {
        // Which cell layout is used depends on globalTrader(). The view holder treats the
        // ext_pos_holder and pos_text views as optional either way.
        cellLayoutId(if (AllowedFeatures.globalTrader()) R.layout.global_market_data_contract_and_addinfo else R.layout.impact_market_data_contract_and_addinfo)
        this.headerCellLayoutId(R.layout.impact_symbol_header_cell)
        this.sorter(Sorter.STRING_SORTER)
    }

    override fun columnName(): String = ImpactColumnNames.symbolColumnName()

    override fun createViewHolder(cell: View): ViewHolder {
        return SymbolViewHolder(cell)
    }

    /**
     * Rows that are not market data rows, or that are auxiliary, sort with a null key.
     */
    override fun getValueForSort(tableRow: BaseTableRow): Any? =
            if (tableRow is IMktDataRow && !tableRow.auxiliary()) BaseUtils.notNull((tableRow as IMktDataRow).getSymbolOnlyString()) else null

    /**
     * A null header view is skipped.
     */
    override fun setupHeader(view: TextView?) {
        view?.let {
            it.text = shortTitle()
            it.gravity = align()
        }
    }

    /**
     * These two fields supply the values shown in the ext_pos_holder and pos_text views of each
     * cell.
     */
    override fun getMktDataField(): Array<Int> = arrayOf(MktDataField.EXTERNAL_POSITION_HOLDER, MktDataField.POSITION)

    class SymbolViewHolder(viewArg: View?) : BaseSymbolAddInfoViewHolder(viewArg) {

        // This is kept so that update can pass the cell's context to the exchange spannable
        // builder.
        private val view: View? = viewArg

        // These are null when the layout lacks the ids, and update then skips those views.
        private val m_extPosHolder = viewArg?.findViewById<TextView>(R.id.ext_pos_holder)
        private val m_posText = viewArg?.findViewById<TextView>(R.id.pos_text)

        override fun update(row: BaseTableRow) {
            if (row is IMktDataRow && !row.auxiliary()) {
                val symbolOnlyString = (row as IMktDataRow).symbolOnlyString
                val tableRowRecord = MktDataColumn.getTableRowRecord(row)
                // A row record of another type gives null here, which shows the plain symbol and
                // hides the position text.
                val record = tableRowRecord as? Record

                // The exchange is added only when ImpactUtils.showExchange accepts the trade
                // eligibility, exchange, security type, currency, external position holder,
                // directed exchange and combo legs.
                if (record != null && ImpactUtils.showExchange(record.impactTradeEligible(), (row as IMktDataRow).exchange(),
                                (row as IMktDataRow).secType(), record.currency(), record.extPosHolder(), record.directedExchange(), row.containsComboLegs())) {
                    setSymbolText(ImpactUtils.symbolExchangeSpannableForImpact(view?.context, symbolOnlyString, (row as IMktDataRow).getExchangeForDisplay(context())))
                } else {
                    setSymbolText(BaseUtils.notNull(symbolOnlyString))
                }

                val extPosHolder = (row as IMktDataRow).extPosHolder()
                m_extPosHolder?.let { BaseUIUtil.updateExtPosHolder(it, extPosHolder) }

                m_posText?.let { posText ->
                    if (record != null) {
                        // The view is hidden when positionNotZero() is false, but its text is
                        // still set.
                        BaseUIUtil.visibleOrGone(posText, record.positionNotZero())
                        posText.text = record.position()
                    } else {
                        posText.visibility = View.GONE
                    }
                }
                // The symbol fills the width when there is no holder view or no holder value, and
                // shares the width otherwise.
                if ((m_extPosHolder == null) || (BaseUtils.isNull(extPosHolder))) {
                    BaseUIUtil.setWidthToMatchParent(symbol(), true)
                } else {
                    BaseUIUtil.setWidthToMatchParent(symbol(), false)
                }
            } else {
                // Auxiliary and non market data rows only have their symbol text cleared.
                setSymbolText("")
            }
        }
    }
}
