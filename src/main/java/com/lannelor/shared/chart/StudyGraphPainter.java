/*
 * Draws one study series on the chart as separate dots, as a stroked line path, or through the
 * base painter's zero-bar drawing. drawBars sizes the dots and picks the chart type, and
 * startDrawBars configures the shared paint. drawBar is then called per point to place a dot or
 * extend the path, and finishDrawBars strokes the path once. This painter draws no crosshair, plot
 * fill or axes.
 */
package com.lannelor.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import chart.ChartPaintSettings;
import chart.ChartPlotMetrics;
import chart.ChartType;
import chart.IGraphData;
import chart.IPriceFormat;
import chart.PriceFormatFactory;
import chart.TickData;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import history.StudyLineData;

/**
 * A painter that draws study as line or a series of dots
 */
public class StudyGraphPainter extends FilledLineGraphPainter
{
    public boolean m_hadPointBefore;
    public float m_dotRadius;
    public final StudyLineData.StudyLineFormat m_format;
    public final int m_brush;
    /**
     * Line colour, where -1 means the look-and-feel graph line colour; startDrawBars resolves it
     * once and then keeps it.
     */
    public int m_color;

    public final static int MIN_DOT_RADIUS = L.getDimensionPixels(R.dimen.min_chart_dot_radius);
    public final static int MAX_DOT_RADIUS = L.getDimensionPixels(R.dimen.max_chart_dot_radius);

    public StudyGraphPainter(IGraphData data, int color, StudyLineData.StudyLineFormat format, int brush)
    {
        super(data, true);

        m_color	= color;
        m_format = format;
        // Stroke width is the brush multiple of the base line size; for example, brush 2 with a
        // 3-pixel chart_line_size gives a 6-pixel stroke.
        m_brush = brush * L.getDimensionPixels(R.dimen.chart_line_size);
    }

    @Override
    public IPriceFormat createPriceFormat(long yHigh, long yLow)
    {
        return PriceFormatFactory.createPriceFormat(yHigh, yLow, null);
    }

    @Override
    public boolean drawBars(ChartPaintSettings theSettings, ChartType chartType, ChartPlotMetrics metrics)
    {
        // Dot radius is half the base bar width, clamped into [MIN_DOT_RADIUS, MAX_DOT_RADIUS];
        // for example, with limits 2 and 6, a 20-pixel bar gives 10, which is clamped to 6.
        m_dotRadius = (float)Math.min(Math.max(metrics.baseBarWidth()/2.0, MIN_DOT_RADIUS), MAX_DOT_RADIUS);

        // The caller's chart type is ignored: ZERO_BAR format uses the zero-bar type, and every
        // other format is painted as a line.
        chartType	=	((m_format == StudyLineData.StudyLineFormat.ZERO_BAR) ?
                         ChartType.ZERO_BAR : ChartType.LINE);

        return super.drawBars(theSettings, chartType, metrics);
    }

    @Override
    public void startDrawBars(int theStartIndex, int theEndIndex, int theBarWidth, int theBarGap, float xOffset)
    {
        super.startDrawBars(theStartIndex, theEndIndex, theBarWidth, theBarGap, xOffset);

        if (m_color == -1)
        {
            m_color = lookAndFeel().graphLineColor();
        }

        m_linePaint.setColor(m_color);

        // Dots are filled circles, so no stroke width is set for them.
        if (m_format == StudyLineData.StudyLineFormat.DOT)
        {
            m_linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        else
        {
            m_linePaint.setStyle(Paint.Style.STROKE);
            m_linePaint.setStrokeWidth(m_brush);
        }
    }

    @Override
    public void drawBar(float x, int i, int y)
    {
        // Integer.MAX_VALUE marks a missing value; clearing m_hadPointBefore makes the next real
        // point start a new subpath instead of bridging the gap.
        if (y == Integer.MAX_VALUE) // no value provided yet
        {
            m_hadPointBefore = false;
        }
        else
        {
            Canvas graphics = graphics();

            if (m_format == StudyLineData.StudyLineFormat.DOT)
            {
                graphics.drawCircle(x, y, m_dotRadius, m_linePaint);
            }
            else
            {
                // The first point of a pass starts the path and records m_firstX.
                if (m_start)
                {
                    m_firstX = x;
                    m_linePath.moveTo (x, y);
                    m_start = false;
                }
                else
                {
                    if (m_hadPointBefore)
                    {
                        m_linePath.lineTo(x, y);
                    }
                    else
                    {
                        m_linePath.moveTo (x, y);
                    }
                }
            }

            m_hadPointBefore = true;
        }

        m_lastX = x;
    }

    @Override
    public void finishDrawBars(ChartPaintSettings theSettings, ChartPlotMetrics plotMetrics, boolean theScrolling)
    {
        // Dots were already drawn one at a time in drawBar, so only line formats have a path to
        // stroke.
        if (m_format != StudyLineData.StudyLineFormat.DOT)
        {
            graphics().drawPath(m_linePath, m_linePaint);
        }

        superFinishDrawBar();
    }

    @Override
    public void drawCrosshair(ChartPaintSettings theSettings, int theBarIdx, ChartPlotMetrics metrics)
    {
    }

    @Override
    public void	fillInPlotArea(int thePlotLeft, int thePlotRight, int thePlotTop, int thePlotBot)
    {

    }

    /**
     * Both axis overrides report success without drawing anything.
     */
    @Override
    public	boolean	drawXAxis(ChartPaintSettings theSettings, float theFirstXLabel, ChartPlotMetrics metrics)
    {
        return	true;
    }

    @Override
    public	boolean	drawYAxis(ChartPaintSettings theSettings, float theZeroYLevel, long theYLowPrice, ChartPlotMetrics metrics)
    {
        return	true;
    }

    @Override
    public int barColor(TickData theTick, boolean trend)
    {
        return m_color;
    }

    public StudyLineData.StudyLineFormat format()
    {
        return m_format;
    }
}
