/*
 * Renders the symbol cell of an impact table column and sets up its header. The column's init
 * picks the cell and header layouts, and createViewHolder hands each cell to a SymbolViewHolder.
 * On update, that holder takes the symbol from the row's Record when there is one and from the row
 * otherwise. It asks ImpactUtils.showExchange whether to add the exchange, refreshes the optional
 * ext pos holder view, and finally sets the text.
 */
package com.lannelor.impact.search

import amc.table.BaseTableRow
import amc.table.IRecordBasedRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.impact.column.ImpactColumnNames
import com.lannelor.shared.ui.table.BaseSymbolAddInfoViewHolder
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.IMktDataRow
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils

import control.Record

import utils.S

/**
 * Impact symbol column. Shows the symbol (the backend symbol when the record has one) and
 * appends the exchange when ImpactUtils decides that it should be shown.
 */
class ImpactStaticSymbolColumn(title: String, defaultWidth: Int):
  Column(title, defaultWidth, Gravity.START, R.id.COLUMN_0, ImpactColumnNames.symbolColumnName())
{
  /**
   * Both layout ids are set at construction, so every cell and header built for this column uses
   * these impact layouts.
   */
  init {
    cellLayoutId(R.layout.impact_contract_and_addinfo)
    headerCellLayoutId(R.layout.impact_symbol_header_cell)
  }

  override fun columnName(): String { return ImpactColumnNames.symbolColumnName() }

  override fun createViewHolder(view: View?): ViewHolder {
    return SymbolViewHolder(view)
  }

  /**
   * A null header view is ignored; otherwise it shows the short title aligned like the cells.
   */
  override fun setupHeader(view: TextView?) {
    if (view != null) {
      view.text = shortTitle()
      view.gravity = align()
    }
  }

  class SymbolViewHolder(val view: View?): BaseSymbolAddInfoViewHolder(view) {
    /**
     * With a null root view no lookup is done, and update then skips the ext pos holder refresh.
     */
    val m_extPosHolder: TextView? = if (view != null) { view.findViewById(R.id.ext_pos_holder) } else { null }
    override fun update(row: BaseTableRow) {
      // Rows that are not market-data rows, or are auxiliary, show empty symbol text and leave the
      // ext pos holder untouched.
      if (!(row is IMktDataRow) || row.auxiliary()) {
        setSymbolText("")
      } else {
        val record = if (row is IRecordBasedRow) { row.record() } else { null }
        val sb = if (record is Record) {
          val symbolText = if (record.impactBackendSymbol() != null) { record.impactBackendSymbol() } else { row.symbolOnlyString }
          // The Record branch feeds the record's trade eligibility, currency, ext pos holder and
          // directed exchange into the decision, while the row supplies exchange, sec type and
          // combo legs.
          if (ImpactUtils.showExchange(record.impactTradeEligible(), row.exchange(), row.secType(), record.currency(), record.extPosHolder(), record.directedExchange(), row.containsComboLegs())) {
            ImpactUtils.symbolExchangeSpannableForImpact(view?.context, symbolText, row.getExchangeForDisplay(this.context()))
          } else {
            symbolText
          }
        } else {
          val symbolText = row.symbolOnlyString
          // Without a Record, trade eligibility is passed as true and currency as null, and the
          // ext pos holder and directed exchange come from the row.
          if (ImpactUtils.showExchange(true, row.exchange(), row.secType(), null, row.extPosHolder(), row.directedExchange(), row.containsComboLegs())) {
            ImpactUtils.symbolExchangeSpannableForImpact(view?.context, symbolText, row.getExchangeForDisplay(this.context()))
          } else {
            symbolText
          }
        }

        if (m_extPosHolder != null) {
          BaseUIUtil.updateExtPosHolder(m_extPosHolder, row.extPosHolder())
        }

        // sb may be null when the row's symbol string is null, so it passes through S.notNull
        // before being shown.
        setSymbolText(S.notNull(sb))
      }
    }
  }
}
