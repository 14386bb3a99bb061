/*
 * Receives period selection, chart-type toggle, pan back and settings actions.
 */
package com.lannelor.shared.chart;

import chart.ChartType;

public interface IChartPeriodSelectListener {

    void selected(String period);

    ChartType toggleClicked();

    void panBack();

    void settingsClicked();
}
