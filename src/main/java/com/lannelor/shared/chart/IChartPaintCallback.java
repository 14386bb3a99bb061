/*
 * Callbacks between the chart painter and its host: progress and finished bitmaps keyed by time
 * series, the pixel size and look to paint with, line releases, and a per-contract destroyed
 * check.
 */
package com.lannelor.shared.chart;

import android.view.MotionEvent;

import chart.TimeSeriesKey;

import contract.ConidEx;

/**
 * interface to perform chart building and draw process
 */
public interface IChartPaintCallback {
    void showProgress(String message, TimeSeriesKey chartKey);

    void onBitmapReady(TimeSeriesKey key, ChartPaintData chartPaintData);

    int chartBitmapWidthPx();

    int chartBitmapHeightPx();

    ChartLookAndFeel lookAndFeel();

    void onChartLineReleased(ChartTraderLine line, MotionEvent event);

    boolean isCallbackDestroyed(ConidEx key);
}
