/*
 * Defines the row kinds of the trades table: one aggregated trade, an account header or a date
 * header. Each row reports its kind through type(), so callers can branch before casting.
 */
package com.lannelor.activity.trades.unlimited

import amc.table.BaseTableRow
import java.util.Date
import ws.services.AggTradeDataService

abstract class UnlimitedTradesRow: BaseTableRow()
{
  enum class Type
  {
    TRADE,
    ACCOUNT_HEADER,
    DATE_HEADER
  }

  abstract fun type() : Type

  class UnlimitedTradesTradeRow (val m_trade : AggTradeDataService.AggTradeData) : UnlimitedTradesRow()
  {
    override fun type(): Type {
      return Type.TRADE
    }
  }

  class UnlimitedTradesAccountHeaderRow (val m_account : String) : UnlimitedTradesRow()
  {
    override fun type(): Type {
      return Type.ACCOUNT_HEADER
    }
  }

  class UnlimitedTradesDateHeaderRow (val m_date : Date) : UnlimitedTradesRow()
  {
    /**
     * Starts at zero; nothing in these classes changes it.
     */
    var m_pnl = 0.0

    override fun type(): Type {
      return Type.DATE_HEADER
    }
  }
}
