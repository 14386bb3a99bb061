/*
 * Chart subscription for the post-trade screen that never persists its key or time period, because
 * both save overrides do nothing. getTimeSeriesKey builds a line chart key from the record's chart
 * capabilities. It prefers the "1m" period, then the last listed period, then "1m" itself. It
 * shows ORTH only when both the config and the capabilities allow it.
 */
package com.lannelor.activity.orders;

import chart.CapabilityRecords;
import chart.ChartType;
import chart.TimeSeriesKey;

import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Record;

import history.TimeSeriesPan;

import java.util.List;

import utils.ArString;
import utils.ICriteria;
import utils.S;

public class PostTradeExperienceChartSubscription extends ChartSubscription {

  /**
   * Accepts only the exact string "1m"; the Object overload casts, so a non-String element throws
   * ClassCastException.
   */
  public static ICriteria ONE_MONTH_TIME_PERIOD_FILTER = new ICriteria() {
    @Override
    public boolean accept(Object o) {
      return accept((String)o);
    }

    public boolean accept(String value) {
      return BaseUtils.equals("1m", value);
    }
  };

  public PostTradeExperienceChartSubscription(ParentSubscription parent) {
    super(parent, true, ChartView.Mode.postTradeExperience);
  }

  /**
   * Persists nothing, so keys chosen on this screen leave the saved chart configuration unchanged.
   */
  @Override
  public void saveToConfig(TimeSeriesKey key) {
  }

  /**
   * Also a no-op, so the time period picked here is not saved.
   */
  @Override
  public void saveTimePeriod(String timePeriod) {
  }

  @Override
  public TimeSeriesKey getTimeSeriesKey(Record rec, ConidEx conidEx) {

    String secType = rec.secType();
    CapabilityRecords chartCapabilities = rec.getChartCapabilities();
    // ORTH needs both the user setting and the capability; either one false hides it.
    boolean showORTH = Config.INSTANCE.chartORTH() && chartCapabilities.supportsORTH();
    String defaultSourcePrice = chartCapabilities.getDefaultSourcePrice(secType);
    ArString chartPeriods = chartCapabilities.getChartPeriods(secType);
    List filteredValues;
    String timePeriod;
    // For periods ["1d","1w","1m","1y"] the filter yields "1m". For ["1d","5d"] the last entry
    // "5d" is used. When S.isNull reports the periods as absent, "1m" is the fallback.
    if (!S.isNull(filteredValues = BaseUIUtil.filterList(chartPeriods, ONE_MONTH_TIME_PERIOD_FILTER))) {
      timePeriod = (String) filteredValues.get(0);
    }
    else if (!S.isNull(chartPeriods)) {
      timePeriod = chartPeriods.getString(chartPeriods.size() - 1);
    }
    else {
      timePeriod = "1m";
    }

    // Always a line chart with fx precision from the security type, no pan, and the other optional
    // fields left null.
    return new TimeSeriesKey(conidEx, defaultSourcePrice, timePeriod, null, ChartType.LINE,
        null, null, null, showORTH, ChartUtils.fxPrecision(secType), TimeSeriesPan.NONE);
  }

  @Override
  public String loggerName() {
    return "PostTradeExperienceChartSubscription";
  }
}
