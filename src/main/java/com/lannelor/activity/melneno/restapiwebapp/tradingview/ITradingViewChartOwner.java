/*
 * Callbacks a TradingView chart host implements for order editing, startRoRwSwitch and chart
 * initialization.
 */
package com.lannelor.activity.melneno.restapiwebapp.tradingview;

import orders.OrderDataRecord;

public interface ITradingViewChartOwner {

  void openOrderEditActivity(OrderDataRecord order);

  void startRoRwSwitch();

  void tvChartInitialized();

}
