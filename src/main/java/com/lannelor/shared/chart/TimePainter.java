/*
 * Paints only the time (x) axis for a chart over the given price graph; in exit-strategy mode it
 * swaps in localized today and four-week labels.
 */
package com.lannelor.shared.chart;

import chart.AdvancedAbstractGraphPainter;
import chart.ChartPaintSettings;
import chart.ChartPlotMetrics;
import chart.IGraphData;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class TimePainter extends BarGraphPainter
{
    public TimePainter(IGraphData data, boolean lineChart, AdvancedAbstractGraphPainter priceGraph, ChartView.Mode mode)
    {
        super(data, lineChart, priceGraph);

        if (mode == ChartView.Mode.exitStrategy)
        {
            timeLabels().exitStrategyLabels
                    (
                            L.getString(R.string.TODAY),
                            L.getString(R.string.TIME_HORIZON_FOUR_WEEKS)
                    );
        }
    }

    @Override
    public boolean paintInt(float skipPixels, ChartPaintSettings entry, ChartPlotMetrics metrics)
    {
        // When only the x crosshair is requested, it reports success without drawing the axis;
        // otherwise the axis draw decides the result.
        return	entry.onlyXCross() || drawXAxis(entry, skipPixels, metrics);
    }

    @Override
    public ChartCornerPainter getChartCornerPainter()
    {
        return null;							// this one doesn't need it
    }
}
