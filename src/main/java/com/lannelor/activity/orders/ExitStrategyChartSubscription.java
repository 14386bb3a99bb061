/*
 * Chart subscription for the exit-strategy chart mode. It persists neither the period nor the
 * chart options. It builds its own fixed time-series key: a "2m" line chart using the security
 * type's default source price and its fx precision. ORTH data is requested only when both the
 * saved config and the contract's chart capabilities allow it.
 */
package com.lannelor.activity.orders;

import chart.CapabilityRecords;
import chart.ChartType;
import chart.TimeSeriesKey;

import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.persistent.Config;

import contract.ConidEx;

import control.Record;

import history.TimeSeriesPan;

public class ExitStrategyChartSubscription extends ChartSubscription {
  
  public ExitStrategyChartSubscription(ParentSubscription parent) {
    super(parent, true, new ChartTraderModel(ChartView.Mode.exitStrategy));
  }
  
  @Override
  public String loggerName() {
    return "ExitStrategyChartSubscription";
  }

  @Override
  public void saveTimePeriod(String period) {
  }

  @Override
  public void saveToConfig(TimeSeriesKey key) {
    // chart options are not saved here
  }

  @Override
  public TimeSeriesKey getTimeSeriesKey(final Record record, ConidEx conidExch) {
    final String secType = record.secType();
    final CapabilityRecords capabilities = record.getChartCapabilities();
    // ORTH needs both the config switch and contract support; either one being false turns it off.
    final boolean orth = Config.INSTANCE.chartORTH() && capabilities.supportsORTH();
    final String sourcePrice = capabilities.getDefaultSourcePrice(secType);
    // The period and chart type are fixed here rather than read from config, matching the no-op
    // save methods above.
    return new TimeSeriesKey(conidExch, sourcePrice, "2m", null, ChartType.LINE, null, null, null, orth, ChartUtils.fxPrecision(secType), TimeSeriesPan.NONE);
  }
}
