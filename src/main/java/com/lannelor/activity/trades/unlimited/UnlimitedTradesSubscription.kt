/*
 * Requests today's aggregated trades when subscribed and keeps each request id so unsubscribing
 * can remove those commands. The listener sums realized P&L on the calling thread. It then
 * publishes the list, the has-more flag, the count and the total to LiveData on the UI thread.
 */
package com.lannelor.activity.trades.unlimited

import amc.datamodel.orders.SymbolFilter
import androidx.lifecycle.MutableLiveData
import com.lannelor.activity.liveorders.OrdersTradesBaseSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import java.util.Calendar
import utils.DateFormatHelper
import ws.services.AggTradeDataService

class UnlimitedTradesSubscription (key : BaseSubscription.SubscriptionKey) : OrdersTradesBaseSubscription(key)
{
  private val m_tradeListener = object : AggTradeDataService.IAggTradeDataListener
  {
    override fun onTrades(listOfTrades: MutableList<AggTradeDataService.AggTradeData>, hasMore: Boolean)
    {
      var pnl = 0.0
      // For example, realized P&L values of 12.5 and -4.0 give 8.5; an empty list gives 0.0 and a
      // count of 0.
      for (d in listOfTrades)
      {
        pnl = pnl + d.realizedPnl()
      }
      // MutableLiveData.value may only be set on the main thread, so all four values are set
      // together there.
      runOnUIThread {
        tradesList.value = listOfTrades
        hasMoreTrades.value = hasMore
        tradesNum.value = listOfTrades.size
        tradesTotalPnl.value = pnl
      }
    }

    override fun onError(s: String?)
    {
      logger().log(".requestTrades.onError message=$s")
    }
  }

  val tradesList = MutableLiveData<MutableList<AggTradeDataService.AggTradeData>>()
  val hasMoreTrades = MutableLiveData<Boolean>()
  val tradesNum = MutableLiveData<Int>()
  val tradesDateRange = MutableLiveData<String>()
  val tradesTotalPnl = MutableLiveData<Double>()
  val tradesTotalPnlPerc = MutableLiveData<Double>()

  override fun onSubscribe() {
    super.onSubscribe()

    val today = Calendar.getInstance().time
    // Passing the same date as start and end limits the request to today.
    val reqId = AggTradeDataService.getInstance().requestTradesForDateRange(today, today, m_tradeListener)
    // A null id leaves no command to remove later, so nothing is recorded.
    if (reqId != null)
    {
      sentRequests.add(reqId)
    }
    tradesDateRange.value = DateFormatHelper.DD_MMM_YY_FORMAT.format(today)
  }

  override fun onUnsubscribe() {
    val svc = AggTradeDataService.getInstance()
    // Removes every command this subscription started. The set is then cleared so a later
    // subscribe begins with no stale ids.
    for (x in sentRequests)
    {
      svc.removeCommand(x)
    }
    sentRequests.clear()
    super.onUnsubscribe()
  }

  /**
   * Ids returned by the service; as a set, a repeated id is stored once.
   */
  private val sentRequests = HashSet<String>()

  override fun setFilter(filter: SymbolFilter, isEnabled: Boolean): Boolean {
    return true
  }
}
