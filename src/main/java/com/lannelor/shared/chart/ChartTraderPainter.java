/*
 * Draws the trader's order lines over the chart plot and widens the price axis so those lines fit.
 * paint() takes a copy of the model's lines and measures each one. It sorts them into buckets,
 * merges order lines whose labels overlap into grouped lines, and paints them in a fixed order. It
 * then hands the painted list back to the model, so the next grouping pass can carry a group's
 * touched state forward. adjustYScaler() reads the same line prices and may replace the plot
 * metrics' scaler and y segment. The four Paint objects are reused across calls, and paint()
 * resets the text size each time.
 */
package com.lannelor.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import chart.AdvancedAbstractGraphPainter;
import chart.ChartPaintSettings;
import chart.ChartPlotMetrics;
import chart.IGraphData;
import chart.Scaler;

import com.lannelor.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.S;

public class ChartTraderPainter 
{
	/**
	 * Holds the lines, mode and saved scaler, and handles touches; this painter keeps no line
	 * state of its own.
	 */
	public final ChartTraderModel m_chartTraderModel;
	public final Paint m_paint = new Paint();
	public final Paint m_shadowPaint = new Paint();
	public final Paint m_fogPaint = new Paint();
	public final Paint m_dashedPaint = new Paint();
	/**
	 * Index 0 receives the parabola's upper price, which can raise the max; index 1 receives the
	 * lower price, which can lower the min.
	 */
	public final double[] m_parabolaUpperLowerPrice = new double[2]; //reuse it while adjustYScaler
	
	public ChartTraderPainter(ChartTraderModel chartTraderModel) 
	{
		m_chartTraderModel = chartTraderModel;
		
		m_paint.setAntiAlias(true);
		//use fill&stroke style to get filled line for ChartTraderLineType.orders_group
		//(for Paint.Style.STROKE it is rendered by thin line)
		m_paint.setStyle(Paint.Style.FILL_AND_STROKE); 
		
		//paint for shadows of lines
		m_shadowPaint.setAntiAlias(true);
		m_shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_shadowPaint.setShadowLayer(5f, 2f, 2f, BaseUIUtil.setAlpha(Color.BLACK, 128));
		
		m_fogPaint.setAntiAlias(true);
		m_fogPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Zero offset with a wider blur gives a halo all around the shape instead of the offset
		// drop shadow of m_shadowPaint.
		m_fogPaint.setShadowLayer(13f, 0f, 0f, BaseUIUtil.setAlpha(Color.BLACK, 110));
		
		
		m_dashedPaint.setAntiAlias(true);
		m_dashedPaint.setColor(BaseUIUtil.setAlpha(Color.GRAY, 180));
		m_dashedPaint.setStyle(Paint.Style.STROKE);
		m_dashedPaint.setStrokeWidth(3f);
		// DASHED_EFFECT is declared below but is static, so it is already built before any
		// constructor runs.
		m_dashedPaint.setPathEffect(DASHED_EFFECT);
	}
	
	/**
	 * Alternating 6 px dashes and 6 px gaps.
	 */
	public static final DashPathEffect DASHED_EFFECT = new DashPathEffect(new float[]{6f, 6f}, 0f /*phase*/);
	
	public void paint(Canvas canvas, ChartPaintSettings chartSettings, ChartPlotMetrics chartPlotMetrics,
					  float xLabelsHeight, ChartLookAndFeel chartLookAndFeel, IGraphData graphData) 
	{
		List<ChartTraderLine> lines = m_chartTraderModel.getLinesCopy();
		final int linesNum = lines.size();
		// The scaler is still saved when there is nothing to draw, so the model's last scaler
		// follows the plot on every paint.
		if (linesNum == 0) 
		{
			m_chartTraderModel.saveLastYScaler(chartPlotMetrics.yScaler());
			return;
		}
		if (ChartTraderModel.extraLogs())
			S.debug("ChartTraderPainter.paint() lines.num=" + linesNum);
		
		m_paint.setTextSize(xLabelsHeight);
		
		// Despite its name this holds the plot's left x and serves as the left edge of the clip.
		int chartWidth = chartPlotMetrics.plotLeftX();
		int chartRight = chartSettings.getRight();
		int chartBottom = chartPlotMetrics.plotBottomY();
		int chartTop = chartPlotMetrics.plotTopY();

		// Clipping keeps lines and labels inside the plot area; restoring in finally stops a
		// throwing line.paint from leaving the canvas clipped for later drawing.
		canvas.save();
		try 
		{
			canvas.clipRect(chartWidth, chartTop, chartRight, chartBottom);
			
			boolean exitStrategyMode = m_chartTraderModel.mode() == ChartView.Mode.exitStrategy;
			if (exitStrategyMode)
				m_chartTraderModel.paintExitStrategyTool(canvas, m_paint, m_dashedPaint, chartPlotMetrics, graphData, chartLookAndFeel);
			
			List<ChartTraderLine> standingOrderChange = new ArrayList<ChartTraderLine>();
			List<ChartTraderLine> otherLines = new ArrayList<ChartTraderLine>();
			List<ChartTraderLine> attachOrderLines = new ArrayList<ChartTraderLine>();
			ChartTraderLine focusedLine = null;
			for(ChartTraderLine line : lines) 
			{
				// Each line is measured before any grouping, because groupCloseStandingLines works
				// from the lines' hitRect bounds.
				line.measure(chartSettings, chartPlotMetrics, xLabelsHeight, m_chartTraderModel);
				
				ChartTraderLineType type = line.type();
				// Bucket precedence: in exit-strategy mode an attach order goes to its own bucket
				// even when focused; otherwise focus wins over type, and only then do plain orders
				// and all other types separate.
				if (exitStrategyMode && type == ChartTraderLineType.attach_order)
					attachOrderLines.add(line);
				else
				if (line.isFocused())
					focusedLine = line; //focused line must be latest in the list - to be processed by "hit" after all other lines
				else	
				if (type == ChartTraderLineType.order)
					standingOrderChange.add(line);
				else
					otherLines.add(line); 
			}

			// With one order line there is nothing to merge, so grouping is skipped.
			if (standingOrderChange.size() > 1)
			{
				//add "grouped" margin label if several very close labels
				standingOrderChange = groupCloseStandingLines(standingOrderChange, m_chartTraderModel.linesGrouped());
			}
			
			//important - rendering order
			List<ChartTraderLine> renderingList = new ArrayList<ChartTraderLine>();
			// Later entries paint over earlier ones, so attach orders sit at the bottom and the
			// focused line ends on top.
			renderingList.addAll(attachOrderLines);
			renderingList.addAll(standingOrderChange);
			renderingList.addAll(otherLines);
			if (focusedLine != null)
				renderingList.add(focusedLine);

			for(ChartTraderLine line : renderingList) 
			{
				line.paint(canvas, m_paint, m_shadowPaint, m_fogPaint, chartSettings, chartPlotMetrics, xLabelsHeight, chartLookAndFeel, m_chartTraderModel);
			}

			// The list, including any new group lines, becomes the linesGrouped input of the next
			// grouping pass.
			m_chartTraderModel.linesGrouped(renderingList);			
		}
		finally 
		{
			canvas.restore();
		}
		
		//save yScaler
		Scaler scaler = chartPlotMetrics.yScaler();
		m_chartTraderModel.saveLastYScaler(scaler);
		
		// Runs after every paint that has at least one line, once the scaler has been saved.
		m_chartTraderModel.initIfNeeded();
	}

	/**
	 * Returns the order lines sorted by price, highest first, with each run of overlapping labels
	 * replaced by one grouped line. unionRect starts as the zero rect, so the first on-screen line
	 * opens a group; at that point curGroup is still empty and addToGroupedIfNeeded ignores it. A
	 * line joins the current group when its hitRect overlaps unionRect. Example: labels centred at
	 * y 100 and 110 that overlap form one group, and unionRect moves to centre 105 before the next
	 * line is tested.
	 */
	public final List<ChartTraderLine> groupCloseStandingLines(List<ChartTraderLine> standingOrderChange, List<ChartTraderLine> linesGrouped)
	{
		//sort list
		Collections.sort(standingOrderChange, new Comparator<ChartTraderLine>()
		{//descending
			@Override
			public int compare(ChartTraderLine lhs, ChartTraderLine rhs) 
			{
				return Double.compare(rhs.getPriceOrChanged(), lhs.getPriceOrChanged());
			}
		});
		
		final List<ChartTraderLine> grouped = new ArrayList<ChartTraderLine>();
		List<ChartTraderLine> curGroup = new ArrayList<ChartTraderLine>();
		
		//union rect
		final RectF unionRect = new RectF();
		
		for(ChartTraderLine line : standingOrderChange) 
		{
			final RectF lineMarginRect = line.hitRect();
			// RectF.intersect also shrinks the rect it is called on to the overlap when it returns
			// true.
			if (lineMarginRect.intersect(unionRect))
			{//add to current group
				curGroup.add(line);
				updateGroupBounds(curGroup, unionRect);
			}
			else
			{//add old group, start new group
				addToGroupedIfNeeded(grouped, curGroup, unionRect, linesGrouped);
				
				curGroup = new ArrayList<ChartTraderLine>();
				curGroup.add(line);
				unionRect.set(lineMarginRect);
			}
		}
		//add last group
		addToGroupedIfNeeded(grouped, curGroup, unionRect, linesGrouped);

		return grouped;		
	}

	/** add grouped line to 'linesGroup' if 'curGroup' has more than 1 line
	 * @param linesGrouped - if not null copy persistent values to grouped line from old lines
	 */
	public final void addToGroupedIfNeeded(List<ChartTraderLine> linesGroup, List<ChartTraderLine> curGroup, RectF unionRect, List<ChartTraderLine> linesGrouped)
	{//add old group
		if (!curGroup.isEmpty())
		{
			// Despite the name, this is the first line of the group, the highest-priced one after
			// the sort; its touchable and faded flags apply to the whole group.
			ChartTraderLine lastEntry = curGroup.get(0);
			if (curGroup.size() > 1)
			{//create grouped
				final long groupId = -(linesGroup.size() + 1);
				ChartTraderLine groupLine = new ChartTraderLine.GroupedChartTraderLine(curGroup, groupId);
				
				groupLine.hitRect().set(unionRect);
				
				//copy persistent values like 'touchable' | 'faded' | 'touchedState' 
				groupLine.touchable(lastEntry.isTouchable());
				groupLine.faded(lastEntry.isFaded());
				linesGroup.add(groupLine);
				
				if (linesGrouped != null)
				{//find old grouped with same id and get 'touchedState' from it
					// The loop does not stop at a match; if several old lines match, the last
					// one's state is kept.
					for(ChartTraderLine oldLine : linesGrouped)
					{//find orders_group with same id
						if (oldLine.type() != ChartTraderLineType.orders_group)
							continue;
						if (!(oldLine instanceof ChartTraderLine.GroupedChartTraderLine))
							continue;
						
						Long orderId = oldLine.orderId();
						if ((orderId == null) || (orderId.longValue() != groupId))
							continue;
						
						ChartTraderLine.GroupedChartTraderLine oldGrouped = (ChartTraderLine.GroupedChartTraderLine) oldLine;
						
						//copy 'touchedState' only if old group has the same number of lines
						if (curGroup.size() != oldGrouped.lines().size())
							continue;
						
						boolean touchedState = oldGrouped.isTouched();
						groupLine.touched(touchedState);
						if (ChartTraderModel.extraLogs())
							S.debug("     copy touched state=" + touchedState + " to line " + groupLine);
					}
				}
			}
			else
				linesGroup.add(lastEntry);
		}
	}

	/**
	 * Keeps unionRect's size but moves its vertical centre to the mean of the group's hitRect
	 * centres. Example: centres 100 and 110 give 105. count is at least one here because the
	 * caller has just added a line.
	 */
	public final void updateGroupBounds(List<ChartTraderLine> curGroup, RectF unionRect) 
	{
		float sumY = 0;
		int count = 0;
		for(ChartTraderLine gline : curGroup)
		{
			sumY += gline.hitRect().centerY();
			count++;
		}
		
		float dy = sumY / count - unionRect.centerY();
		unionRect.offset(0, dy);
	}

	public boolean onTouchChartTrader(MotionEvent event, PointF viewport) 
	{
		return m_chartTraderModel.onTouchChartTrader(event, viewport);
	}

	public boolean chartTraderHasFocus(boolean onlyNotTouched) 
	{
		ChartTraderLine line = m_chartTraderModel.findFocusedLine();
		// With onlyNotTouched true, a focused line that is being touched does not count as focus.
		return ((line != null) && (!onlyNotTouched || !line.isTouched()));
	}

	/**
	 * The fit range is the price span between points inset by 1.8 label heights from the plot's
	 * top and bottom. The scaler maps prices multiplied by factor, so unscaled values are divided
	 * by factor. The range is widened to cover every line price except Double.MAX_VALUE, and the
	 * parabola's upper and lower prices when there is a parabola. When it grows, a new scaler maps
	 * minPrice to maxPrice onto the inset band and the y segment is recomputed.
	 */
	public void adjustYScaler(ChartPlotMetrics chartPlotMetrics, float xLabelsHeight, IGraphData graphData) 
	{
		List<ChartTraderLine> lines = m_chartTraderModel.getLinesCopy();
		final int linesNum = lines.size();
		if (linesNum == 0) 
			return;
		
		final int chartTopY = chartPlotMetrics.plotTopY();
		final int chartBottomY = chartPlotMetrics.plotBottomY();
		
		final boolean xtraLogs = ChartTraderModel.extraLogs();
		if (xtraLogs)
			S.debug("ChartTraderPainter.adjustYScaler() lines.num=" + linesNum + "; topY=" + chartTopY + "; bottomY=" + chartBottomY);
		
		final float addYFront = xLabelsHeight * 1.8f; //add some extra margin from top & bottom
		final long factor = m_chartTraderModel.factor();
		
		final Scaler curScaler = chartPlotMetrics.yScaler();
		
		float y_front = chartTopY+addYFront;
		float y_back = chartBottomY-addYFront;
		final double maxFitPrice = curScaler.unscale(y_front) / (double)factor;
		final double minFitPrice = curScaler.unscale(y_back) / (double)factor;

		if (xtraLogs)
			S.debug(" maxFitPrice=" + maxFitPrice + "; minFitPrice=" + minFitPrice);
		
		double maxPrice = maxFitPrice;
		double minPrice = minFitPrice;
		for(int i = 0; i < linesNum; i++)
		{
			ChartTraderLine line = lines.get(i);
			double pochanged = line.getPriceOrChanged(); 
			if (xtraLogs)
				S.debug("  [" + i + "] getPriceOrChanged=" + pochanged);
			if (pochanged == Double.MAX_VALUE)
				continue;
			
			if (pochanged > maxPrice)
				maxPrice = pochanged;
			if (pochanged < minPrice)
				minPrice = pochanged;
		}
		
		if (xtraLogs)
			S.debug(" maxPrice=" + maxPrice + "; minPrice=" + minPrice);
		
		boolean hasParabola = m_chartTraderModel.evalParabolaMinMaxPrice(graphData, m_parabolaUpperLowerPrice);
		if (hasParabola)
		{
			maxPrice = Math.max(maxPrice, m_parabolaUpperLowerPrice[0]);
			minPrice = Math.min(minPrice, m_parabolaUpperLowerPrice[1]);
		}
		
		// maxPrice and minPrice start at the fit bounds and can only move outward, so inequality
		// means some price lies outside the visible band.
		if ((maxPrice != maxFitPrice) || (minPrice != minFitPrice))
		{//adjust yScaler
			if (xtraLogs)
				S.debug("  yScaler need adjustment");
			
			// Example: factor 100 and maxPrice 12.345 give 1235.
			long maxPriceRounded = Math.round(maxPrice*factor);
			long minPriceRounded = Math.round(minPrice*factor);
			Scaler newScaler = new Scaler(minPriceRounded, maxPriceRounded, (long)y_front /*boundTo*/, (long)y_back /*otherBoundTo*/, true /*inverse*/);
			chartPlotMetrics.yScaler(newScaler);
			
			// These are the scaled values at the plot's exact top and bottom edges, outside the
			// inset band the scaler was built for.
			long lowerRuleValueRounded = newScaler.unscale(chartTopY);
			long upperRuleValueRounded = newScaler.unscale(chartBottomY);

			int ruleDenominator = m_chartTraderModel.priceFormatter().priceRule().denominator();
			// Smallest tick step in scaled units. Example: factor 100 with denominator 4 gives 25;
			// a zero denominator gives 0.
			long minimumNonZeroDelta = (ruleDenominator != 0) ? (factor / ruleDenominator) : 0;
			
			//adjust ySegment
			final long newYSegment = AdvancedAbstractGraphPainter.defineYSegment(chartPlotMetrics.plotHeight(), lowerRuleValueRounded, upperRuleValueRounded, xLabelsHeight, minimumNonZeroDelta);
			long oldSegment = chartPlotMetrics.ySegment();
			if (xtraLogs)
				S.debug("   oldYSegment=" + oldSegment + "; new ySegment=" + newYSegment);
			chartPlotMetrics.ySegment(newYSegment);
		}
	}
}
