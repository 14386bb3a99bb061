/*
 * Hosts a TradingViewChartWebAppFragment; unlike the other activities here, it gives the fragment
 * no intent extras as arguments.
 */
package com.lannelor.activity.melneno.restapiwebapp.tradingview;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;

public class TradingViewChartWebAppActivity extends RestWebAppActivity<TradingViewChartWebAppFragment> {
  @Override
  public TradingViewChartWebAppFragment createFragment() {
    return new TradingViewChartWebAppFragment();
  }
}
