/*
 * Volume painter for impact-style charts: it paints the series' volume data as bars. Each bar
 * keeps the base bar colour but gets an alpha taken from an integer resource, and no grid lines
 * are drawn.
 */
package com.lannelor.shared.chart;

import androidx.core.graphics.ColorUtils;

import chart.TickData;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import control.AllowedFeatures;

import history.TimeSeriesData;

public class ImpactVolumePainter extends BarGraphPainter
{
    public ImpactVolumePainter(final TimeSeriesData data, boolean topChart, BarGraphPainter prev)
    {
        // The painter draws data.volumeData(), not the series itself, and the base class gets the
        // inverse of topChart.
        super(data.volumeData(), !topChart, prev);
        lineSize(L.getDimensionPixels(R.dimen.impact_chart_line_size));        
    }

    @Override
    public int barColor(final TickData tickData, final boolean candle)
    {
        // Only the alpha changes: the RGB part from the base colour is kept. A feature switch in
        // AllowedFeatures picks which of two integer resources supplies the alpha.
        int color = super.barColor(tickData, candle);
        int newAlpha = AllowedFeatures.useHsbcUi() ? 
                L.getInteger(R.integer.hsbc_chart_bar_alpha) :
                    L.getInteger(R.integer.impact_chart_bar_alpha);

        return ColorUtils.setAlphaComponent(color, newAlpha);
    }
    
    /**
     * Left empty so that this chart draws no grid lines, whatever the base class would draw.
     */
    @Override
    public void drawGridLine(int xStart, int yStart, int xStop, int yStop, boolean top, boolean right)
    {
    }
}
