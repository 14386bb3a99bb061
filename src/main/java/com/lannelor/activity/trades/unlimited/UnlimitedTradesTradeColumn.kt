/*
 * Table column that shows one trade per cell under the translated TRADE header, aligned to the
 * start. init sets the cell layout, and createViewHolder wraps each cell view in a holder. update
 * fills in the symbol with its exchange, the side-coloured action with the size, and the
 * description.
 */
package com.lannelor.activity.trades.unlimited

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import amc.table.BaseTableRow
import utils.SharedUtils

class UnlimitedTradesTradeColumn (columnId : String, columnIndex_ : Int) : Column(
  columnId,
  columnIndex_,
  Gravity.START,
  R.id.COLUMN_0,
  *arrayOf(L.getString(R.string.TRADE)))
{
  class UnlimitedTradesTradeViewHolder (view: View) : ViewHolder(view)
  {
    /**
     * requireViewById throws if the id is absent, so the layout set in init must contain symbol,
     * action and details.
     */
    val m_symbol : TextView = view.requireViewById(R.id.symbol)
    val m_action : TextView = view.requireViewById(R.id.action)
    val m_details : TextView = view.requireViewById(R.id.details)

    override fun update(row : BaseTableRow)
    {
      // The cast throws for header rows, so only trade rows may be bound to this column.
      update(row as UnlimitedTradesRow.UnlimitedTradesTradeRow)
    }

    fun update(row : UnlimitedTradesRow.UnlimitedTradesTradeRow)
    {
      val trade = row.m_trade
      val exch = trade.exchange()
      val secType = trade.secType()
      val description = BaseUIUtil.getExchangeForDisplay(m_symbol.context, secType, exch, null, null)
      m_symbol.text = BaseUIUtil.getDescriptionExchangeForDisplay(trade.symbol(), description)

      val action = trade.side().tradeActionName()
      val spannable = SpannableStringBuilder(action)

      val side = trade.side().code()
      val color = SharedUtils.getColorBySide(side, m_action.context)
      // The span is set before the size is appended, and SPAN_EXCLUSIVE_EXCLUSIVE does not stretch
      // over text added at the end. An action "X" with size 100 gives "X 100" with only "X"
      // coloured.
      spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

      spannable.append(" "+trade.size())

      m_action.text = spannable

      m_details.text = trade.description()
    }
  }

  init {
    cellLayoutId(R.layout.unlimited_trades_trade_column)
  }

  override fun createViewHolder(view : View) : ViewHolder
  {
    return UnlimitedTradesTradeViewHolder(view)
  }
}
