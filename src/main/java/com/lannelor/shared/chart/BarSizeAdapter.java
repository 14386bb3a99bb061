/*
 * Supplies ChartSettingAdapter with bar-size settings by looking up each string of the given list
 * as a ChartSettingsDialog.BarSize, keeping list order.
 */
package com.lannelor.shared.chart;

import android.content.Context;

import utils.ArString;

public class BarSizeAdapter extends ChartSettingAdapter {
    public BarSizeAdapter(ArString barSizes, Context context) {
        super(barSizes, context);
    }

    @Override
    public ChartSetting[] createChartSettings(ArString barSizes) {
        ChartSettingsDialog.BarSize[] settings = new ChartSettingsDialog.BarSize[barSizes.size()];

        for (int i = 0; i < barSizes.size(); i++) {
            // Element i of the result matches string i; whatever lookup returns for a string is
            // stored as is.
            settings[i] = ChartSettingsDialog.BarSize.lookup(barSizes.getString(i));
        }

        return settings;
    }
}
