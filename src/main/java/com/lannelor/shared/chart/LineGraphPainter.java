/*
 * Turns the bar-drawing pass of BarGraphPainter into one stroked polyline. startDrawBars clears
 * the path and loads the look-and-feel line colour and the line width. Each drawBar call then adds
 * one point at its close value. finishDrawBars strokes the whole path once before the base class
 * finishes. These three calls must come in that order for each pass.
 */
package com.lannelor.shared.chart;

import android.graphics.Paint;
import android.graphics.Path;

import chart.AdvancedAbstractGraphPainter;
import chart.ChartPaintSettings;
import chart.ChartPlotMetrics;
import chart.IGraphData;

public abstract class LineGraphPainter extends BarGraphPainter
{
    public final Paint m_linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path m_linePath= new Path();
    /**
     * The last point added. It is updated on every drawBar call and is never reset between passes.
     */
    public float m_lastX;
    public int m_lastY;
    /**
     * True until the first point of the current pass is added, so that point starts the path
     * instead of joining to it.
     */
    public boolean m_start = true;

    public LineGraphPainter(final IGraphData data, boolean topChart, AdvancedAbstractGraphPainter prev)
    {
        super(data, topChart, prev);
        m_linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void startDrawBars(final int xStart, final int yStart, final int xStop, final int yStop, 
                                 final float barSpace)
    {
        super.startDrawBars(xStart, yStart, xStop, yStop, barSpace);
        
        // The path is cleared for every pass so that a redraw does not join onto the previous
        // frame's line.
        m_linePath.reset();
        m_start = true;
        m_linePaint.setColor(lookAndFeel().graphLineColor());     
        m_linePaint.setStrokeWidth(lineSize());
    }
    
    /**
     * The colour argument is ignored: every point uses m_linePaint's single colour.
     */
    @Override
    public void drawBar(final float xStrand, final int color, final int yClose)
    {
        if (m_start)
        {
            m_linePath.moveTo(xStrand, yClose);
            
            m_start = false;
        }
        else
        {
            m_linePath.lineTo(xStrand, yClose);
        }
        
        m_lastX = xStrand;
        m_lastY = yClose;
    }
    
    @Override
    public void finishDrawBars(ChartPaintSettings paintSettings, ChartPlotMetrics plotMetrics, boolean backgroundAnimated)
    {
        // If no drawBar call came during the pass, nothing is stroked.
        if (!m_linePath.isEmpty()) 
        {
            graphics().drawPath(m_linePath, m_linePaint);
        }
        
        super.finishDrawBars(paintSettings, plotMetrics, backgroundAnimated);
    }
}
