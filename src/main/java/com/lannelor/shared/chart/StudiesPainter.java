/*
 * Builds one StudyGraphPainter per line of every study in the chart data and splits them into two
 * groups. One group is painted over the main chart. The other is for a separate extra chart
 * window, headed by one ExtraStudyDecorPainter. Each group keeps a running min/max of its values
 * for scaling. This class itself paints and scales only the main-chart painters. The extra
 * painters and their range are handed out through getters. destroy releases both groups.
 */
package com.lannelor.shared.chart;

import amc.util.TwsColor;

import android.graphics.Canvas;

import chart.ChartCornerData;
import chart.ChartData;
import chart.ChartPaintSettings;
import chart.ChartPlotMetrics;
import chart.ChartType;
import chart.IGraphData;
import chart.IPriceFormat;
import chart.PriceFormatFactory;

import com.lannelor.shared.persistent.Config;

import history.StudyLineData;

import java.util.ArrayList;
import java.util.List;

public class StudiesPainter
{
    public final List<FilledLineGraphPainter> m_painters = new ArrayList<FilledLineGraphPainter>();
    /**
     * Stays null until the first separate-chart line with a real value range is found.
     */
    public List<BarGraphPainter> m_extraPainters;
    
    // Min/max values of the main chart studies and of the separate chart studies.
    public long m_min = Long.MAX_VALUE;
    public long m_max = Long.MIN_VALUE;
    
    public long m_extraMin = Long.MAX_VALUE;
    public long m_extraMax = Long.MIN_VALUE;
    
    public StudiesPainter(final ChartData.StudiesGraphData studiesData)
    {
        final int studiesNum = studiesData.studiesNum();
        for (int studyIdx = 0; studyIdx < studiesNum; studyIdx++)
        {
            final int linesNum = studiesData.linesNum(studyIdx);
            final String commonColor = studiesData.color(studyIdx);
            for (int studyLineIdx = 0; studyLineIdx < linesNum; studyLineIdx++)
            {
                final IGraphData studyGraphData = studiesData.studyData(studyIdx, studyLineIdx);
                // A line without its own colour inherits the study's common colour.
                String colorStr = studiesData.color(studyIdx, studyLineIdx);
                if (colorStr == null)
                {
                    colorStr = commonColor;
                }
                int color = ChartData.ChartLineHint.parseColor(colorStr);
                
                final StudyLineData.StudyLineFormat format = studiesData.format(studyIdx, studyLineIdx);
                if (format == StudyLineData.StudyLineFormat.ZERO_BAR)
                {
                    // Zero-bar lines have their colour passed through TwsColor.getARGBColor with
                    // 120 before painting.
                    color = TwsColor.getARGBColor(120, color);
                }
                
                final int brush = studiesData.brush(studyIdx, studyLineIdx);
                
                final StudyGraphPainter studyPainter = new StudyGraphPainter(studyGraphData, color, format, brush);
                final StudyLineData.StudyLinePlacement placement = 
                    studiesData.placement(studyIdx, studyLineIdx);
                if (placement == StudyLineData.StudyLinePlacement.SEPARATE_CHART)
                {
                    final IGraphData data = studyPainter.data();
                    final long minValue = data.minValue();
                    final long maxValue = data.maxValue();
                    // A line whose data still has the sentinel extremes has no values. It is
                    // skipped, so it gets no painter and does not widen the range.
                    if (minValue == Long.MAX_VALUE || maxValue == Long.MIN_VALUE)
                    {
                        continue;
                    }
                    
                    // The decor painter is added once, on the first real separate-chart line, so
                    // it sits at index 0 ahead of every study painter.
                    if (m_extraPainters == null)
                    {
                        m_extraPainters = new ArrayList<BarGraphPainter>();
                        m_extraPainters.add(new ExtraStudyDecorPainter(studyGraphData));
                    }
                    
                    // separate chart studies are painted in the extra chart window
                    m_extraPainters.add(studyPainter);
                    
                    m_extraMin = Math.min(m_extraMin, minValue);
                    m_extraMax = Math.max(m_extraMax, maxValue);
                }
                else
                {
                    m_painters.add(studyPainter);
                    
                    // No sentinel check is needed here: a line without values reports
                    // Long.MAX_VALUE/Long.MIN_VALUE, and Math.min/max leave the range unchanged.
                    m_min = Math.min(m_min, studyGraphData.minValue());
                    m_max = Math.max(m_max, studyGraphData.maxValue());
                }
            }
        }
    }

    /**
     * @return true if the chart is scaled; false in other case
     */
    public boolean adjustYScaler(final ChartPlotMetrics plotMetrics, final ChartType chartType, 
                                 final ChartCornerData chartCornerData)
    {
        // Painters are tried in order, and the first one that changes the scaler ends the search.
        // Later painters are not consulted.
        for (final FilledLineGraphPainter painter : m_painters)
        {
            if (plotMetrics.adjustYScaler(painter, chartType, chartCornerData))
            {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean paint(final Canvas graphics, final float barSpace, final ChartLookAndFeel theme, 
                         final ChartPaintSettings paintSettings, final ChartPlotMetrics plotMetrics)
    {
        // Painting stops at the first painter that fails, and false is returned. The painters
        // after it are skipped for this frame. The extra painters are not painted here.
        for (final FilledLineGraphPainter painter : m_painters)
        {
            if (!painter.paint(graphics, barSpace, theme, paintSettings, plotMetrics))
            {
                return false;
            }
        }
        
        return true;
    }

    public static StudiesPainter getPainterByConfig(final ChartData.StudiesGraphData studiesData)
    {
        // Returns null when studies are turned off in the config, so callers must check for null.
        return Config.INSTANCE.chartStudies() ? new StudiesPainter(studiesData) : null;
    }
    
    public void destroy()
    {
        for (final FilledLineGraphPainter painter : m_painters)
        {
            painter.destroy();
        }
        
        if (m_extraPainters != null)
        {
            for (final BarGraphPainter painter : m_extraPainters)
            {
                painter.destroy();
            }
        }
    }
    
    public boolean hasBars()
    {
        for (final FilledLineGraphPainter painter : m_painters)
        {
            // Every main painter was created as a StudyGraphPainter, so this cast holds.
            if (((StudyGraphPainter)painter).format().isBarType())
            {
                return true;
            }
        }
        
        if (m_extraPainters != null)
        {
            for (final BarGraphPainter painter : m_extraPainters)
            {
                // The type check is needed because the decor painter in this list is not a
                // StudyGraphPainter.
                if (painter instanceof StudyGraphPainter && 
                    ((StudyGraphPainter)painter).format().isBarType())
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public long extraMaxValue()
    {
        return m_extraMax;
    }
    
    public long extraMinValue()
    {
        return m_extraMin;
    }
    
    public List extraStudiesPainters()
    {
        return m_extraPainters;
    }
    
    public long maxValue()
    {
        return m_max;
    }
    
    public long minValue()
    {
        return m_min;
    }
    
    public List painters()
    {
        return m_painters;
    }

    public static class ExtraStudyDecorPainter extends BarGraphPainter
    {
        // Draws the plot area, the axes and the grid line of the extra studies chart.
        
        public ExtraStudyDecorPainter(final IGraphData graphData)
        {
            super(graphData, false, null);
        }
        
        @Override
        public boolean paintInt(final float barSpace, final ChartPaintSettings paintSettings, 
                                   final ChartPlotMetrics plotMetrics)
        {
            final int xStart = plotMetrics.plotLeftX();
            final int xStop = plotMetrics.plotRightX();
            final int yStart = plotMetrics.plotTopY();
            final int yStop = plotMetrics.plotBottomY();
            
            // The bottom Y is passed before the top Y. The whole plot area is filled before the
            // axes are drawn over it.
            fillInPlotArea(xStart, yStop, xStop, yStart);
            // The Y axis labels use the scaling factor of the data handed to this painter, which
            // is the first separate-chart line's data.
            if (!drawYAxis(paintSettings, barSpace, data().factor(), plotMetrics))
            {
                return false;
            }
            
            if (!drawXAxis(paintSettings, barSpace, plotMetrics))
            {
                return false;
            }
                
            // Draws a single vertical line along the right edge of the plot.
            drawGridLine(xStop, yStart, xStop, yStop, false, true);
            
            return true;
        }
        
        @Override
        public IPriceFormat createPriceFormat(long priceRange, long factor)
        {
            // The format depends only on the range and the factor, with null as the third
            // argument.
            return PriceFormatFactory.createPriceFormat(priceRange, factor, null);
        }
    }
}
