/*
 * Turns a list of period strings into the adapter's settings by looking each one up as a chart
 * period, keeping input order so list positions match the input.
 */
package com.lannelor.shared.chart;

import android.content.Context;

import utils.ArString;

public class ChartPeriodAdapter extends ChartSettingAdapter {

    public ChartPeriodAdapter(ArString chartPeriods, Context context) {
        super(chartPeriods, context);
    }

    @Override
    public ChartSetting[] createChartSettings(ArString chartPeriods) {
        // The array is sized to the input. Each lookup result is stored as returned, so position i
        // shows period i.
        ChartSetting[] settings = new ChartSettingsDialog.ChartPeriod[chartPeriods.size()];
        for (int i = 0; i < chartPeriods.size(); i++) {
            settings[i] = ChartSettingsDialog.ChartPeriod.lookup(chartPeriods.getString(i));
        }
        return settings;
    }
}
