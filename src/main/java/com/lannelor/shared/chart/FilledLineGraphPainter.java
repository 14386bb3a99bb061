/*
 * Fills the area under a line chart down to the plot bottom. startDrawBars records the bottom y
 * and resets the path. Each drawBar adds a point, and the first point of a pass starts at the
 * bottom under its x. finishDrawBars closes the path down and back along the bottom, fills it,
 * then lets the parent finish. The calls must come in that order within one pass, and m_areaPath
 * holds the shape between them.
 */
package com.lannelor.shared.chart;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import chart.AdvancedAbstractGraphPainter;
import chart.ChartPaintSettings;
import chart.ChartPlotMetrics;
import chart.IGraphData;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

/** FilledLineGraphPainter draw area from line to bottom of chart */
public abstract class FilledLineGraphPainter extends LineGraphPainter
{
	public static float BASE_LINE_SIZE = L.getDimension(R.dimen.chart_priceline_size_base);
	public static float THIN_LINE_SIZE = L.getDimension(R.dimen.chart_priceline_size_thin);
	public float m_firstX;
	public int m_maxY;
	public final Paint m_areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Path m_areaPath = new Path();
	public boolean m_inlineChart;
	
	
	public FilledLineGraphPainter(IGraphData graphData, boolean showActiveCursor)
	{
		this(graphData, showActiveCursor, false);
	}

	public FilledLineGraphPainter(IGraphData graphData, boolean showActiveCursor, boolean inlineChart)
	{
		super(graphData, showActiveCursor, null);
		m_inlineChart = inlineChart;
		m_areaPaint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void startDrawBars(int firstX, int firstY, int width, int maxY, float curMaxBarWidth) 
	{
		m_maxY = maxY;
		super.startDrawBars(firstX, firstY, width, maxY, curMaxBarWidth);
		float lineSize = lineSize();
		// The thin width applies whenever bars are not wider than the line. Example: 2 px bars
		// with a 3 px line get THIN_LINE_SIZE.
		if (!(curMaxBarWidth > lineSize))
			lineSize = THIN_LINE_SIZE;
		m_linePaint.setStrokeWidth(lineSize);
		m_areaPath.reset();
	}
	
	@Override
	public void drawBar(float x, int index, int y) 
	{
		// m_start is read before super.drawBar runs, so the first bar of a pass opens the area at
		// the bottom edge m_maxY.
		if (m_start)
		{
			m_firstX = x;
			m_areaPath.moveTo(x, m_maxY);
		}
		
		super.drawBar(x, index, y);
		m_areaPath.lineTo(x, y);
	}
	
	@Override
	public void finishDrawBars(ChartPaintSettings cs, ChartPlotMetrics cpm, boolean drawMarks) 
	{
		if (!m_areaPath.isEmpty())
		{
			// Drops from the last bar's x to the bottom and runs back to the first bar's x, so the
			// fill covers the whole span under the line.
			m_areaPath.lineTo(m_lastX, m_maxY);
			m_areaPath.lineTo(m_firstX, m_maxY);
			
			ChartPaintSettings.GradientFillType gradientFillType = cs.gradientFillType();
			boolean gradientFillTypeIsChartArea = gradientFillType == ChartPaintSettings.GradientFillType.CHART_AREA; 
			if (gradientFillTypeIsChartArea)
			{
				LinearGradient curLinearGradient = AdvancedAbstractGraphPainter.createLinearGradient(cs, cpm, Shader.TileMode.REPEAT);
				m_areaPaint.setShader(curLinearGradient);
			}

			if (cs.fillChartBackground() || gradientFillTypeIsChartArea)
				graphics().drawPath(m_areaPath, m_areaPaint);
			
			// The gradient is removed so later fills with m_areaPaint do not reuse a shader built
			// for this plot's metrics.
			if (gradientFillTypeIsChartArea)
				m_areaPaint.setShader(null);
		}
		
		super.finishDrawBars(cs, cpm, drawMarks);
	}
	
	/**
	 * Finishes through the parent only, with no area fill and null settings.
	 */
	public void superFinishDrawBar()
	{
		super.finishDrawBars(null, null, false);
	}

	@Override
	public float lineSize() 
	{
		// Charts that are not inline always use BASE_LINE_SIZE, and its int-truncated value is
		// also pushed to the parent.
		if (m_inlineChart)
			return super.lineSize();
		
		lineSize((int)BASE_LINE_SIZE);
		return BASE_LINE_SIZE;
	}
}
