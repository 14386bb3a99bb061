/*
 * Lays out and paints a price chart on Android. It computes the plot geometry and axis scaling,
 * then draws the Y grid with price labels, time labels along the X axis, bars, lines or zero-based
 * bars, annotations, a crosshair with its data balloon, and the border. Rendering primitives, font
 * metrics and the drawAllowed interruption check are left to subclasses through abstract methods.
 * getChartMetrics builds a ChartPlotMetrics (scalers, bar widths and gaps, label gap) that paint
 * and its draw methods then consume, and drawBars writes navigation limits, the auto-scroll
 * distance and the loading-label position back into ChartPaintSettings. Time labels and annotation
 * bar indexes can be shared with another painter through the first constructor.
 */
package chart;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import com.lannelor.shared.chart.ChartView;

import control.Control;
import control.PriceRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.NumberUtils;
import utils.S;

public abstract class AdvancedAbstractGraphPainter {

	/**
	 * Step multipliers for Y grid spacing: defineYSegment tries 1, 2 and 5 times each power of
	 * ten, in that order, and takes the first that fits.
	 */
	public static final int[] NOMINALS = { 1, 2, 5 };

	/**
	 * Read by nearly every method; minValue equal to Long.MAX_VALUE or maxValue equal to
	 * Long.MIN_VALUE is treated as having no data.
	 */
	public final IGraphData m_data;
	public final TimeLabelParams m_timeLabels;
	/**
	 * Second row of X labels for date changes; null unless second rows are allowed and the main
	 * labels report that they need one, so every use checks for null.
	 */
	public final TimeLabelParams m_dateChangeTimeLabels;
	/**
	 * Set on each drawBars pass from where the slot before index 0 falls relative to the plot's
	 * left edge; read through canLoadMore.
	 */
	public boolean m_canLoadMore;

	/**
	 * Bar index for each annotation, in annotation order, or -1 as returned by findIndex;
	 * drawAnnotations skips the -1 entries. It may be the same array as another painter's.
	 */
	public final int[] m_annotationIndexes;

	public final boolean m_allowSecondRowOfXLabels;

	public AdvancedAbstractGraphPainter(IGraphData data,
			boolean allowSecondRowOfXLabels,
			AdvancedAbstractGraphPainter otherPainter) {

		// Passes on the other painter's time labels and annotation indexes, so both painters share
		// the same objects; a null otherPainter makes this painter build its own.
		this(data, allowSecondRowOfXLabels,
				otherPainter == null ? null : otherPainter.m_timeLabels,
				otherPainter != null ? otherPainter.m_annotationIndexes : null);
	}

	public AdvancedAbstractGraphPainter(IGraphData data,
			boolean allowSecondRowOfXLabels, TimeLabelParams timeLabels,
			int[] annotationIndexes) {

		m_data = data;

		// A null timeLabels makes this painter build labels from the data.
		m_timeLabels = timeLabels != null ? timeLabels : new TimeLabelParams(
				data);

		m_dateChangeTimeLabels = allowSecondRowOfXLabels
				&& m_timeLabels.needAdditionalDateChangeLabels() ? new TimeLabelParams(
				data, true) : null;

		// Annotations are searched in order, each search starting from the previous result; after
		// a -1 result the next search starts again from 0.
		if (annotationIndexes == null) {
			final int annotationSize = data.annotationSize();
			int xIndex = 0;
			m_annotationIndexes = new int[annotationSize];
			for (int i = 0; i < annotationSize; i++) {
				if (xIndex == -1) {
					xIndex = 0;
				}
				xIndex = m_timeLabels.findIndex(m_data.annotation(i).time(),
						xIndex);
				m_annotationIndexes[i] = xIndex;
			}
		} else {
			m_annotationIndexes = annotationIndexes;
		}

		m_allowSecondRowOfXLabels = allowSecondRowOfXLabels;
	}

	/**
	 * Calculate max Y label to get longest, i.e. to define required left gap.
	 */
	public void findWidestYLabel(ChartPaintSettings cps, int height,
			boolean withXLabels) {

		// Reserves the same vertical budget as the plot: the upper gap, which is half a font
		// height when chartUpperGap is -1 or less, and, with X labels, one or two font rows plus 2
		// px. What remains sets the grid step.
		final int fontHeight = fontHeight();
		final int upperGap = cps.chartUpperGap() > -1 ? cps.chartUpperGap()
				: fontHeight / 2;

		int xAxisHeight;
		if (withXLabels) {
			if (m_allowSecondRowOfXLabels && m_dateChangeTimeLabels != null
					&& m_dateChangeTimeLabels.getLabelsCount() > 0) {
				xAxisHeight = fontHeight * 2;
			} else {
				xAxisHeight = fontHeight;
			}
			xAxisHeight += 2;
		} else {
			xAxisHeight = 0;
		}

		final int chartHeight = height - xAxisHeight - upperGap;
		final long ySegment = defineYSegment(chartHeight);

		final long minValue = m_data.minValue();
		final long maxValue = m_data.maxValue();

		// was no data so maxValue was not calculated
		if (maxValue == Long.MIN_VALUE || minValue == Long.MAX_VALUE) {
			return;
		}

		// Walks from 0 in whole steps to the first grid value on the far side of minValue: with
		// minValue 1230 and step 500 it stops at 1500, and with -1230 it stops at -1500. That
		// start value and the step go to m_data.findWidestValue.
		long yLabelValue = 0;
		if (minValue > 0) {
			while (yLabelValue < minValue) {
				yLabelValue += ySegment;
			}
		} else {
			while (yLabelValue > minValue) {
				yLabelValue -= ySegment;
			}
		}

		m_data.findWidestValue(yLabelValue, ySegment);
	}

	/**
	 * Paints in a fixed order: plot background, Y axis, X axis, bars, annotations when enabled,
	 * the corner when cornerData is non-null, then the border. Any step or drawAllowed check that
	 * reports an interruption ends the paint with false. True is returned only after the border is
	 * drawn and drawing is still allowed.
	 */
	public boolean paint(ChartPaintSettings cps, ChartPlotMetrics plotMetrics) {
		final int yAxisRightX = plotMetrics.plotLeftX();
		final int xAxisRightX = plotMetrics.plotRightX();
		final int chartTopY = plotMetrics.plotTopY();
		final int chartBottomY = plotMetrics.plotBottomY();

		// The background is filled before the empty-data check, so an empty chart still shows its
		// plot area.
		fillInPlotArea(yAxisRightX, chartBottomY, xAxisRightX, chartTopY);

		final long minValue = m_data.minValue();
		final long maxValue = m_data.maxValue();

		// was no data so maxValue was not calculated
		if (maxValue == Long.MIN_VALUE || minValue == Long.MAX_VALUE) {
			return false;
		}

		final int fontHeight = fontHeight();

		// Crosshair-only mode draws just the cross and its data, skipping the axes, bars and
		// annotations.
		if (cps.onlyXCross()) {
			if (drawAllowed()) {
				drawCrosshair(cps, fontHeight, plotMetrics);

				return drawAllowed();
			} else {
				return false;
			}
		}

		if (!drawYAxis(cps, fontHeight, m_data.factor(), plotMetrics)) {
			return false;
		}

		if (!drawXAxis(cps, fontHeight, plotMetrics)) {
			return false;
		}

		if (!drawBars(cps, cps.chartType(), plotMetrics)) {
			return false;
		}

		if (drawAllowed()) {
			if (cps.showAnnotations()) {
				if (!drawAnnotations(fontHeight, plotMetrics)) {
					return false;
				}
			}

			if (m_data.cornerData() != null) {
				drawChartCorner(yAxisRightX, chartTopY, false);
			}

			if (drawAllowed()) {
				drawBorder(yAxisRightX, xAxisRightX, chartTopY, chartBottomY,
						plotMetrics);

				return drawAllowed();
			}
		}

		return false;
	}

	public void drawBorder(int x, int xAxisRightX, int chartTopY,
			int xAxisY, ChartPlotMetrics plotMetrics) {
		// The left border sits one pixel left of the plot's left edge, so it does not cover the
		// first pixel column of the plot.
		drawBorderLine(x - 1, chartTopY, x - 1, xAxisY);
		drawBorderLine(xAxisRightX, chartTopY, xAxisRightX, xAxisY);
		drawBorderLine(x, xAxisY, xAxisRightX, xAxisY);
	}

	public abstract void drawBorderLine(int x, int chartTopY, int x2, int xAxisY);

	public void measureCorner(ChartPlotMetrics plotMetrics) {
		// Runs the corner routine in measure-only mode at the plot's top-left, the same point
		// where paint draws it.
		drawChartCorner(plotMetrics.plotLeftX(), plotMetrics.plotTopY(), true);
	}

	public abstract void drawChartCorner(int x, int y, boolean drawMeasureOnly);

	/**
	 * Snaps the cross to a bar center and redraws that bar inside a startDrawBars/finishDrawBars
	 * pair. The balloon position returned by drawXCrossData is written back to cps only when it
	 * changed.
	 */
	public void drawCrosshair(ChartPaintSettings cps, int fontHeight,
			ChartPlotMetrics plottingMetrics) {

		final ChartType chartType = cps.chartType();
		// Going by the calls: xAxisRightX holds the plot's left edge, xAxisLeftX its right edge,
		// yAxisX its width, yAxisRightX its top and xAxisY its bottom.
		final int xAxisRightX = plottingMetrics.plotLeftX();
		final int xAxisLeftX = plottingMetrics.plotRightX();
		final int yAxisX = plottingMetrics.plotWidth();
		final int yAxisRightX = plottingMetrics.plotTopY();
		final int xAxisY = plottingMetrics.plotBottomY();
		final int barGapRight = plottingMetrics.barGapRight();
		final int barDataWidth = plottingMetrics.barDataWidth();
		final Scaler date2coord = plottingMetrics.xScaler();
		final Scaler value2coord = plottingMetrics.yScaler();

		int xc = cps.xCross();

		// Outside impactApp mode a touch near either edge is accelerated so the cross can reach
		// the outermost bars; the clamp below then keeps it within the plot.
		if (cps.chartTraderMode() != ChartView.Mode.impactApp) {
			xc = calcXCrossAccelerated(xAxisRightX, yAxisX, xc);
		}

		// NB: limit xCross to not let widthLeft become negative
		if (xc < xAxisRightX) {
			xc = xAxisRightX;
		} else if (xAxisLeftX < xc) {
			xc = xAxisLeftX;
		}

		final int yc = cps.yCross();

		final int xCrossBalloonX;

		final float oneBarWidth = date2coord.calcOneBarWidth();
		final float halfBarFullWidth = oneBarWidth / 2;

		xCrossBalloonX = cps.xCrossBalloon();

		final int size = m_data.size();
		final long factor = m_data.factor();

		// find the bar under the cross and snap the cross to its center
		int dataIndex = 0;
		// Walks the bars from index 0 and stops at the first whose center plus half a bar minus
		// the right gap lies right of the cross, or at the last bar; the cross moves to that bar's
		// center. If a bar's left edge is already past the plot's right edge, the previous index
		// is taken instead. With no data the index ends at -1 and nothing is drawn. Example:
		// centers 15, 25, 35, width 10, no gap, cross 27: 27 < 20 fails, 27 < 30 holds, so the
		// cross snaps to 25.
		while (true) {
			if (dataIndex >= size) {
				dataIndex = -1;
				break;
			}
			final float barX = date2coord.scaleF(dataIndex);
			if (xc < barX + halfBarFullWidth - barGapRight || dataIndex == size - 1) {
				xc = (int) barX;
				break;
			}
			if (barX - halfBarFullWidth > xAxisLeftX) {
				dataIndex--;
				break;
			}
			dataIndex++;
		}

		if (dataIndex != -1) {
			int xCoord = xc;

			final TickData barData = m_data.tickData(dataIndex);
			final float dateCoord = date2coord.scaleF(dataIndex);

			// finishDrawBars runs in finally, so the start/finish pair stays balanced even if
			// drawing throws.
			startDrawBars(xAxisRightX, xAxisLeftX, yAxisRightX, xAxisY,
					oneBarWidth);

			try {
				// A line chart marks the close value with a circle. Zero-based bars get no
				// highlight. Other types redraw the bar under the cross.
				if (ChartType.LINE == chartType) {
					drawCursorCircle(dateCoord, value2coord.scale(barData.close()));
				} else if (ChartType.ZERO_BAR != chartType) {
					// draw it once again
					if (barData.hasBarData()) {
						drawBar(plottingMetrics, chartType, barDataWidth,
								value2coord, barData,
								dateCoord, halfBarFullWidth);
					}
				}

				drawXCross(xCoord, yc, xAxisRightX, plottingMetrics.plotRightX(), yAxisRightX,
						xAxisY);
			} finally {
				finishDrawBars(cps, plottingMetrics, false);
			}

			final int newXCrossBalloonX = drawXCrossData(dataIndex, xCoord,
					barData, m_timeLabels.time(dataIndex), factor, chartType,
					m_data.priceRule(), fontHeight, cps, plottingMetrics);

            if (newXCrossBalloonX != xCrossBalloonX) {
            	cps.xCrossBalloon(newXCrossBalloonX);
            }
		}
	}

	public final void drawBar(ChartPlotMetrics plottingMetrics, ChartType chartType,
			final int barDataWidth, final Scaler value2coord,
			final TickData barData, final float x, final float barFullWidth) {

		// Bars without bar data are skipped. Open, high, low and close go through the Y scaler,
		// and the body spans x - barFullWidth to x + barFullWidth, so callers pass half a bar
		// width in that parameter.
		if (!barData.hasBarData()) {
			return;
		}

		drawBar(x, value2coord.scaleF(barData.high()),
				value2coord.scaleF(barData.low()), x - (barFullWidth),
				x + (barFullWidth),
				value2coord.scaleF(barData.open()),
				value2coord.scaleF(barData.close()),
				barDataWidth, chartType, barData, plottingMetrics);
	}

	public boolean canLoadMore() {
		return m_canLoadMore;
	}

	public IGraphData data() {
		return m_data;
	}

	/**
	 * Return true to continue painting. return false to interupt painting.
	 */
	public final boolean drawAnnotations(int fontHeight, ChartPlotMetrics plottingMetrics) {
		final int annotationSize = m_data.annotationSize();
		if (annotationSize > 0) {
			final int yAxisRightX = plottingMetrics.plotLeftX();
			final int xAxisRightX = plottingMetrics.plotRightX();
			final int chartTopY = plottingMetrics.plotTopY();
			final int xAxisY = plottingMetrics.plotBottomY();

			startDrawAnnotations(yAxisRightX, xAxisRightX, chartTopY, xAxisY);

			try {
				// For up to five stacked rows at the plot's bottom, holds the right edge of the
				// last "x" annotation placed in that row; 0 marks a row that is still empty.
				final float multipleAnnotations[] = new float[5];

				for (int i = 0; i < multipleAnnotations.length; i++) {
					multipleAnnotations[i] = 0;
				}

				final Scaler date2coord = plottingMetrics.xScaler();
				final Scaler value2coord = plottingMetrics.yScaler();

				for (int i = 0; i < annotationSize; i++) {
					final AnnotationData annoData = m_data.annotation(i);

					final int dateIndex = m_annotationIndexes[i];
					// An annotation with no matching bar is skipped, and the remaining
					// annotations are still drawn.
					if (dateIndex == -1) {
						continue;
					}

					final int annoPositionX = date2coord.scale(dateIndex);
					final float halfTextWidth;
					final String text = annoData.text();
					final float textWidth = fontWidth(text);
					float textWidthLeftX;
					float textWidthRightX;
					final int alignment;

					halfTextWidth = textWidth / 2;
					textWidthLeftX = annoPositionX - halfTextWidth;
					textWidthRightX = annoPositionX + halfTextWidth;

					// do not let text be out of the plot area
					if (textWidthLeftX < yAxisRightX) {
						alignment = 1;
						textWidthLeftX = annoPositionX;
						textWidthRightX = annoPositionX + textWidth;
					} else if (textWidthRightX > xAxisRightX) {
						alignment = -1;
						textWidthLeftX = annoPositionX - textWidth;
						textWidthRightX = annoPositionX;
					} else {
						alignment = 0;
					}

					final String flag = annoData.flag();

					// Annotations whose flag is neither "x" nor "f" are not drawn.
					if ("x".equals(flag)) {
						// placed at the bottom of plot area

						int j;
						// Takes the lowest row that is empty or whose last label ends left of this
						// text's left edge. Example: a label spanning 80 to 120 fills row 0, and
						// the next, spanning 90 to 130, overlaps it and goes to row 1, one font
						// height higher.
						for (j = 0; j < multipleAnnotations.length; j++) {
							if (multipleAnnotations[j] == 0
									|| (multipleAnnotations[j] < textWidthLeftX)) {
								break;
							}
						}

						// no free row left - the annotation is skipped
						if (j < multipleAnnotations.length) {
							if (!drawAllowed()) {
								return false;
							}

							drawXAnnotation(annoPositionX, xAxisY - j * fontHeight
									- annotationMarkerHeight(), xAxisY, alignment, text);
							multipleAnnotations[j] = textWidthRightX;
						}
					} else if ("f".equals(flag)) {
						// placed inside the plot area - on the specified value
						final long annotationYValue = m_data
								.value(dateIndex);
						// The marker is anchored at the data value of the annotation's bar, read
						// through m_data.value.
						final int y = value2coord.scale(annotationYValue);
						if (!drawAllowed()) {
							return false;
						}
						// marker is drawn at the specified value,
						// so correct the vertical coordinate
						drawXAnnotation(annoPositionX, y
								- annotationMarkerHeight() / 2, y,
								alignment, text);
					}
				}
			} finally {
				// Runs in finally, so annotation drawing is closed even when an interruption
				// returns false from inside the loop.
				finishDrawAnnotations();
			}
		}

		return true;
	}

	/**
	 * If it is not allowed to draw bar-candles, then return false and interupt
	 * the drawing.
	 */
	public boolean drawBars(ChartPaintSettings cps, ChartType chartType,
			ChartPlotMetrics plottingMetrics) {

		// Going by the calls: xAxisRightX is the plot's left edge, xAxisLeftX its right edge,
		// yAxisRightX its top and yAxisY its bottom.
		final int xAxisRightX = plottingMetrics.plotLeftX();
		final int xAxisLeftX = plottingMetrics.plotRightX();
		final int yAxisRightX = plottingMetrics.plotTopY();
		final int yAxisY = plottingMetrics.plotBottomY();
		final int barGapLeft = plottingMetrics.barGapLeft();
		final int barGapRight = plottingMetrics.barGapRight();
		final int barDataWidth = plottingMetrics.barDataWidth();

		final Scaler axColor = plottingMetrics.xScaler();
		final Scaler priceColor = plottingMetrics.yScaler();

		// gap1of2 needs bars with at least 4 px of data width and no side gaps; it reaches
		// drawZeroBar only when at least 2 px remain after the gaps.
		final boolean gap1of2 = barDataWidth >= 4 && barGapLeft == 0
				&& barGapRight == 0;

		final boolean barCandle = ChartType.BAR == chartType;

		final float fullWidth = axColor.calcOneBarWidth();
		final float halfBarFullWidth = fullWidth / 2;

		final float residualGap = fullWidth - barGapLeft - barGapRight;
		// With less than 2 px left after both gaps, zero-based bars collapse to a single x at the
		// bar center.
		final boolean oneQuardRemain = residualGap  < 2;

		final int size = m_data.size();

		int firstBarToPaint = plottingMetrics.getFirstBarToPaint();
		int lastBarToPaint = plottingMetrics.getLastBarToPaint();

		startDrawBars(xAxisRightX, xAxisLeftX, yAxisRightX, yAxisY, fullWidth);

		try {
			fillBarsBackground(cps, chartType, plottingMetrics);
			
			float barHalfWidth = halfBarFullWidth;
			final float axColorFactor = axColor.scaleFactor();
			final boolean line = ChartType.LINE == chartType;

			// For types other than line and BAR the half width shrinks by the right gap scaled
			// with zoom: linearly below scale factor 1 and by its square root above it. Example:
			// gap 2 at scale factor 4 shrinks it by 2 * 2 = 4 px.
			if (!line && !barCandle) {
				barHalfWidth -= barGapRight
						* (axColorFactor < 1 ? axColorFactor : (float) Math
								.sqrt(axColorFactor));
			}

			// Where the slot before index 0 would sit. More history can be loaded when that slot
			// is at or right of the plot's left edge, or when the point half a bar past it lies
			// more than 10% of the plot width inside that edge.
			final float date0Coord = axColor.scaleF(-1);
			final float dateLast1Coord = date0Coord + fullWidth/2;
			
			final int plotWidth = plottingMetrics.plotWidth();
			m_canLoadMore = date0Coord >= xAxisRightX || (dateLast1Coord - xAxisRightX) > ((plotWidth * 0.20F) / 2);

			// get one more bar at each side to paint the line
			if (line) {
				if (firstBarToPaint > 0) {
					firstBarToPaint -= 1;
				}
				if (lastBarToPaint < size - 1) {
					lastBarToPaint += 1;
				}
			}

			// While a snapshot animation runs (time in [0, 1)), only a growing share of the range
			// is drawn, and always at least one bar. Example: bars 0 to 99 at time 0.25 give 25
			// items and lastBarToPaint 25, so indices 0 to 25 are drawn.
			final float interpolatedTime = plottingMetrics.snapshotAnimationInterpolatedTime();
			if (interpolatedTime >= 0 && interpolatedTime < 1) {
				int localItemsCount = 
						(int) ((lastBarToPaint - firstBarToPaint + 1) * interpolatedTime);
				if (localItemsCount == 0) {
					localItemsCount = 1;
				}
				lastBarToPaint = firstBarToPaint + localItemsCount;
			}
			
			for (int dateIndex = firstBarToPaint; dateIndex <= lastBarToPaint; dateIndex++) {
				if (!drawAllowed()) {
					return false;
				}

				final long openValue;
				final float dx = axColor.scaleF(dateIndex);
				// Only the line type reaches drawBar(dx, y1, y2) after the branch, with y1 at the
				// plot bottom. Zero-based and other types draw inside their own branch and
				// continue.
				final int y1 = yAxisY;
				final int y2;

				if (line) {
					openValue = m_data.value(dateIndex);
					if (openValue == Long.MAX_VALUE) {
						// no data for current tick
						continue;
					}
					y2 = priceColor.scale(openValue);
				} else if (ChartType.ZERO_BAR == chartType) {
					openValue = m_data.value(dateIndex);

					if (openValue == Long.MAX_VALUE) {
						// no data for current tick
						continue;
					}

					final int valueCoord1 = priceColor.scale(openValue); // open
					final int valueCoord2 = priceColor.scale(0); // axY

					int valueCoordMin = Math.min(valueCoord1, valueCoord2);
					int valueCoordMax = Math.max(valueCoord1, valueCoord2);

					// Bar ends are clamped to the plot's top and bottom, so a value outside the
					// visible range still draws only inside the plot.
					valueCoordMin = Math.max(valueCoordMin, yAxisRightX);
					valueCoordMax = Math.min(valueCoordMax, yAxisY);

					final float dateCoord2;
					final float dateCoord1;

					if (oneQuardRemain) {
						// one square - width is less than 2*quard
						// treat width as equals to quard
						dateCoord1 = dateCoord2 = dx;
					} else {
						dateCoord1 = dx - barHalfWidth;
						dateCoord2 = dx + barHalfWidth;
					}

					drawZeroBar(dateCoord1, dateCoord2, valueCoordMax,
							valueCoordMin, gap1of2 && !oneQuardRemain,
							m_data.tickData(dateIndex));
					
					continue;
				} else {
					drawBar(plottingMetrics, chartType, barDataWidth,
							priceColor, m_data.tickData(dateIndex),
							dx, barHalfWidth);
					continue;
				}

				drawBar(dx, y1, y2);
			}

			// Only a price painter writes navigation limits, the auto-scroll distance and the
			// loading-label position into cps.
			if (plottingMetrics.isPricePainter()) {
				calculateNavigationLimits(cps, xAxisRightX, xAxisLeftX, axColor,
						fullWidth, size);

				checkAutoScrollNeed(cps, xAxisRightX, xAxisLeftX, axColor,
						halfBarFullWidth, size);

				cps.loadingLabelX(dateLast1Coord);
			}
		} finally {
			// finishDrawBars learns whether the range reached the last bar; it runs even when the
			// loop stops early on an interruption.
			final boolean lastBarFindDone = lastBarToPaint == size - 1;
			finishDrawBars(cps, plottingMetrics, lastBarFindDone);
		}

		// The price level line is drawn only after an uninterrupted bar pass, outside the
		// start/finish pair.
		drawPriceLevelLine(xAxisRightX, xAxisLeftX, priceColor);

		return true;
	}

	/**
	 * Turns the current bar positions into drag and zoom limits stored in cps.navigationData().
	 * When hasBars is set, the first and last bars count with their half widths.
	 */
	public final void calculateNavigationLimits(ChartPaintSettings cps, int plotLeftX,
			int plotRightX, Scaler axColor, float oneBarWidth, final int size) {
		boolean hasBars = cps.hasBars();
		float oneBarHalfWidth = oneBarWidth / 2;

		float xLeftBarCenterAt1 = axColor.scaleF(0);
		float xRightBarCenterAt1 = axColor.scaleF(size - 1);
		final float xLeftBarLeftAt1 = xLeftBarCenterAt1 - (hasBars ? oneBarHalfWidth : 0);
		final float xRightBarRightAt1 = xRightBarCenterAt1 + (hasBars ? oneBarHalfWidth : 0);

		final int plotWidth = plotRightX - plotLeftX;
		final boolean canPanBack = cps.canPanBack();

		float maxLeft = plotLeftX;
		// The left limit moves inside the plot by the larger of 20% of the plot width and one bar.
		// This happens when panning back is allowed or the first bar already starts more than one
		// bar inside the plot.
		if (canPanBack || xLeftBarLeftAt1 > maxLeft + oneBarWidth) {
			maxLeft += Math.max(plotWidth * 0.2F, oneBarWidth);
		}
		float maxRight = plotRightX;

		final boolean logAll = Control.logAll();
		if (logAll) {
			S.log("oneBarWidth=" + oneBarWidth + "; canPanBack=" + canPanBack + "; plotLeftX=" + plotLeftX
					+ "; firstBarX=" + xLeftBarCenterAt1 + "; lastBarX=" + xRightBarCenterAt1
					+ "; firstBarLeftX=" + xLeftBarLeftAt1 + "; lastBarRightX=" + xRightBarRightAt1
					+ "; plotWidth=" + plotWidth + "; limitLeftX=" + maxLeft + "; limitRightX=" + maxRight);
		}

		double chartWidthScaleFactor = cps.chartWidthScaleFactor();
		// Example: plot width 1000 and factor 0.8 give rightExtend 200, so the left limit becomes
		// 200 px left of the plot's right edge.
		if (chartWidthScaleFactor < 1) {
			// reserve space on the right
			float rightExtend = (float) (plotWidth - chartWidthScaleFactor * plotWidth);
			maxLeft = maxRight - rightExtend;
			if (logAll) {
				S.log(" chartWidthScaleFactor=" + chartWidthScaleFactor + "; rightExtend=" + rightExtend
						+ " => limitLeftX=" + maxLeft);
			}
		}

		// minDrag is how far the last bar's right edge may move to meet the right limit, and
		// maxDrag how far the first bar's left edge may move to meet the left limit. The clamping
		// below keeps 0 between them, so the current position always stays allowed.
		float minDrag = maxRight - xRightBarRightAt1;
		float maxDrag = maxLeft - xLeftBarLeftAt1;
		if (logAll) {
			S.log("  drag limits: min=" + minDrag + "; max=" + maxDrag);
		}
		// set limits
		ChartNavigationData navigationData = cps.navigationData();
		navigationData.setDragOffsetLimits(Math.min(0, minDrag), Math.max(0, maxDrag));

		// Ratio of the plot width to the full span of all bars. For example, 1000 px over a 2000
		// px span gives 0.5, lowered to 0.4 when panning back is allowed.
		float substituteOfCompleteVisibility = plotWidth / (xRightBarRightAt1 - xLeftBarLeftAt1);

		navigationData.setZoomLimit(oneBarWidth,
				canPanBack ? substituteOfCompleteVisibility * 0.8F : substituteOfCompleteVisibility, plotWidth);
		navigationData.setInitialBarWidth(oneBarWidth);
	}

	public final void checkAutoScrollNeed(ChartPaintSettings cps, int plotLeftX, int plotRightX,
			Scaler axColor, float oneBarHalfWidth, final int size) {

		float autoScrollDistance = 0;
		// The distance is computed only when the last bar overlaps the plot: it is how far the
		// right edge of the next, not yet existing bar would pass the plot's right edge, otherwise
		// 0. Example: plot right 1000, half width 5: a next center at 995 gives 0, and one at 1010
		// gives 15.
		if (size > 0) {
			final float xtLastAt1 = axColor.scaleF(size - 1);
			if (xtLastAt1 - oneBarHalfWidth < plotRightX
					&& xtLastAt1 + oneBarHalfWidth >= plotLeftX) {
				final float xtNextAfterLastAt1 = axColor.scaleF(size);
				final float boundaryX = xtNextAfterLastAt1 + oneBarHalfWidth;
				if (boundaryX > plotRightX) {
					autoScrollDistance = boundaryX - plotRightX;
				}
			}
		}

		ChartNavigationData navigationData = cps.navigationData();
		navigationData.autoScrollDistance(autoScrollDistance);
	}

	public boolean drawXAxis(ChartPaintSettings cps, final float fontHeight,
			ChartPlotMetrics plottingMetrics ) {

		final int xAxisY = plottingMetrics.plotBottomY();
		final boolean xLabelsSecondRow = m_dateChangeTimeLabels != null;
		final float rowsHeight = fontHeight * (xLabelsSecondRow ? 2 : 1);
		final int chartHeight = xAxisY - plottingMetrics.plotTopY();
		// labelsY ends up at the plot bottom minus the mean of plot height and row height, which
		// centers the label block vertically in the plot; e.g. a 200 px plot with 20 px rows gives
		// 110 px above the bottom.
		final float labelsYSpaceSize = (chartHeight - rowsHeight) / 2;

		if (!drawAllowed()) {
			return false;
		}

		int ind1 = plottingMetrics.getFirstBarToPaint();
		int ind2 = plottingMetrics.getLastBarToPaint();
		long time1 = m_data.time(ind1);
		long time2 = m_data.time(ind2);
		final boolean isInlineChart = cps.isInlineChart();
		// Day intervals use the day formatter. With a second row, the first row gets the time
		// formatter and the second row the day-only formatter. Otherwise the combined formatter is
		// used.
		TimeLabelParams.TickIntervalFormatter[] tf = m_timeLabels.isDaysInterval() ? TimeLabelParams.TickIntervalFormatter.DAY_FORMATTED
				: xLabelsSecondRow ? TimeLabelParams.TickIntervalFormatter.TIME_FORMATTED
						: TimeLabelParams.TickIntervalFormatter.ALL;
		// Labels are rebuilt for the span from the first to the last painted bar.
		m_timeLabels.init(tf, time1, time2,
				isInlineChart);

		int labels = m_timeLabels.getLabelsCount();

		CoordinateHolder coords = new CoordinateHolder();

		float labelsY = xAxisY - rowsHeight - labelsYSpaceSize;
		final float fontGap = fontWidth(" ");
		// Half the width of "20:00" is the clearance kept between vertical grid lines.
		final float widthExt = fontWidth("20:00") / 2;

		final boolean drawXLabels = plottingMetrics.paintXLabels();
		// Label positions are computed and recorded even when drawXLabels is false, so grid lines
		// keep the same spacing.
		for (int i = 0; i < labels; i++) {
			drawXLabelAndGridLine(false, m_timeLabels, i, drawXLabels, coords, labelsY, plottingMetrics, fontGap,
					widthExt, cps);
		}

		if (!drawAllowed()) {
			return false;
		}

		if (xLabelsSecondRow) {
			coords = new CoordinateHolder();// cause it will be another row
			labelsY += fontHeight;
			m_dateChangeTimeLabels.init(
					TimeLabelParams.TickIntervalFormatter.DAY_ONLY_FORMATTED, time1, time2,
					isInlineChart);
			labels = m_dateChangeTimeLabels.getLabelsCount();

			// Second-row labels are drawn only when that row is enabled and X labels are painted.
			boolean allowXSecondRow = xLabelsSecondRow();
			if (allowXSecondRow) {
				allowXSecondRow = drawXLabels;
			}
			for (int i = 0; i < labels; i++) {
				drawXLabelAndGridLine(true, m_dateChangeTimeLabels, i, allowXSecondRow, coords,
						labelsY, plottingMetrics, fontGap, widthExt, cps);
			}
		}
		return true;
	}

	/**
	 * @return - true if we can draw the remaining items and false if
	 *            it is not allowed to draw remaining items.
	 */
	public boolean drawYAxis(ChartPaintSettings cps, float fontHeight, long factor,
			ChartPlotMetrics plottingMetrics) {
		// Modes that do not paint prices skip the Y axis but let painting continue.
		if (!cps.chartTraderMode().paintPrice()) {
			return true;
		}

		final int xAxisRightX = plottingMetrics.plotLeftX();
		final int xAxisLeftX = plottingMetrics.plotRightX();
		final int xAxisY = plottingMetrics.plotBottomY();

		final int yAxisLeftX;

		final int labelGap = plottingMetrics.yLabelsGap();
		final long ySegment = plottingMetrics.ySegment();
		Scaler scaler = plottingMetrics.yScaler();

		final double srcMin = scaler.srcMin();
		// Starts at 0 and steps to the first grid value. For a positive scale minimum this is the
		// first multiple at or above it; otherwise the value steps down while the next lower
		// multiple stays above the minimum. Example: step 500 and minimum -1230 stop at -1000.
		long yLabelValue2 = 0;
		if (srcMin > 0) {
			while (yLabelValue2 < srcMin) {
				yLabelValue2 += ySegment;
			}
		} else {
			while (yLabelValue2 - ySegment > srcMin) {
				yLabelValue2 -= ySegment;
			}
		}

		IPriceFormat priceFormat = createPriceFormat(ySegment, factor);
		// The same format is stored into plottingMetrics as well as used for the labels here.
		plottingMetrics.priceFormat(priceFormat);

		int plotRightX = plottingMetrics.plotRightX();
		if (cps.yLabelsOnRight()) {
			yAxisLeftX = plotRightX;
		} else {
			yAxisLeftX = cps.x();
		}

		final int labelLength = labelGap - 2;
		final boolean yLabelsOnRight = cps.yLabelsOnRight();
		final double srcMax = scaler.srcMax();

		// Paint YAxis; NB: Y axis painter should allow nulls in data, like
		// drawing only top and bottom values
		for (long yLabelValue3 = yLabelValue2; yLabelValue3 <= srcMax; yLabelValue3 += ySegment) {
			int y = scaler.scale(yLabelValue3);

			if (!drawAllowed()) {
				return false;
			}
			// Each grid line runs from the plot's left edge to labelGap beyond its right edge.
			drawGridLine(xAxisRightX, y, xAxisLeftX + labelGap, y, false, false);

			if (cps.showYLabels()) {
				// Unless all height may be used, a label whose y plus one font height reaches the
				// plot bottom is skipped, so it does not run into the X labels.
				if (cps.useAllHeightForYLabels() || y + fontHeight < xAxisY) {
					drawYLabel(yAxisLeftX, y, labelLength, priceFormat
							.format(yLabelValue3, factor), yLabelsOnRight);
				}
			}
		}
		return true;
	}

	public IPriceFormat createPriceFormat(long ySegment, long factor) {
		return PriceFormatFactory.createPriceFormat(ySegment, factor,
				m_data.priceRule());
	}

	public ChartPlotMetrics getChartMetrics(ChartPaintSettings cps) {
		// Uses the data's full value range and the settings' height, without reserving an X axis
		// row.
		return getChartMetrics(cps, m_data.minValue(), m_data.maxValue(), false, cps.height());
	}


	/**
	 * Return plot metrics for the given value range and height.
	 */
	public ChartPlotMetrics getChartMetrics(ChartPaintSettings cps, long minValue, long maxValue,
			boolean includeXAxis, int effectiveChartHeight
		) {
		final int fontHeight = fontHeight();
		final int usableChartUpperGap = Math.max(0, cps.chartUpperGap());
		// With includeXAxis, one or two font rows plus 2 px are reserved below the plot; a
		// negative upper gap counts as 0.
		final int xAxisHeight = includeXAxis ? (xLabelsSecondRow() ? fontHeight * 2
				: fontHeight) + 2
				: 0;

		// yAxisRightX is the plot top and yAxisLeftX below it is the plot bottom.
		final int yAxisRightX = cps.y() + usableChartUpperGap;

		final int chartHeight = effectiveChartHeight - xAxisHeight - usableChartUpperGap;
		// Returns null when no height is left for the plot, and further down when the plot width
		// is zero or less, so callers must handle null.
		if (chartHeight <= 0) {
			return null;
		}

		final int yAxisLeftX = yAxisRightX + chartHeight;
		final long ySegment = defineYSegment(chartHeight, maxValue, minValue);

		final int leftLabelsGap;
		// The label gap is measured from actual label text, taken from the settings or set to a
		// default width; with labels hidden only the plot gap is kept.
		if (cps.showYLabels()) {
			if (cps.exactLeftGap()) {
				leftLabelsGap = calcExactLeftGap(ySegment);
			} else {
				int incomingLeftGap = cps.incomingLeftGap();
				if (incomingLeftGap > 0) {
					leftLabelsGap = incomingLeftGap;
				} else {
					leftLabelsGap = defaultLeftGap();
				}
			}
		} else {
			leftLabelsGap = cps.chartPlotGap();
		}

		final int borderGap = cps.chartPlotGap(); // gap for border

		final int xAxisRightX = cps.x() + (cps.yLabelsOnRight() ? borderGap : leftLabelsGap);
		// yAxisX is the plot width and xAxisX its right edge. The scaled drawing width is the plot
		// width times m_data.chartWidthFactor and is kept at least 1 px wide.
		final int yAxisX = cps.width() - leftLabelsGap - borderGap;
		final int xAxisX = xAxisRightX + yAxisX;
		final double chartWidth = yAxisX * m_data.chartWidthFactor();
		int xAxisLeftX = (int) (xAxisRightX + chartWidth);
		if (xAxisLeftX <= xAxisRightX) {
			xAxisLeftX = xAxisRightX + 1;
		}
		if (yAxisX <= 0) {
			return null;
		}

		ChartNavigationData navigationData = cps.navigationData(); 

		final int initDataSize = navigationData.initDataSize();

		// The X scale covers initDataSize bar indexes from the anchor offset, widened by half a
		// bar on each side when bars are drawn so the outer bars fit whole. Example: 50 bars at
		// offset 0 give 0 to 49, or -0.5 to 49.5.
		double xScaleMin = navigationData.anchorBarOffset();
		double xScaleMax = initDataSize - 1 + xScaleMin;

		if (cps.hasBars()) {
			// rendering bars with values
			xScaleMin -= 0.5;
			xScaleMax += 0.5;
		}

		final float lineSize = lineSize();
		ChartView.Mode chartTraderMode = cps.chartTraderMode();

		final boolean impactApp = chartTraderMode == ChartView.Mode.impactApp;

		// impactApp leaves 6 line widths free at the right. exitStrategy shifts the whole pixel
		// range left by half the width, so a bar that would sit at the right edge lands in the
		// middle.
		if (impactApp) {
			xAxisLeftX -= lineSize * 6;
		}

		int xOffsetForCenterMode = 0;
		if (chartTraderMode == ChartView.Mode.exitStrategy) {
			xOffsetForCenterMode = (int) ((xAxisLeftX - xAxisRightX) / 2.0);
		}

		Scaler xScaler =
				new Scaler(xScaleMin, xScaleMax, xAxisRightX - xOffsetForCenterMode, xAxisLeftX - xOffsetForCenterMode);

		// Zoom and drag are applied to the scaler before the fixes below measure bar positions.
		cps.applyNavigationData(xScaler);

		double oneBarWidthTemp1 = xScaler.calcOneBarWidth();
		double oneBarHalfWidth = oneBarWidthTemp1/2;
		float scaledLeftBarCenter = xScaler.scaleF(0);
		float scaledRightBarCenter = xScaler.scaleF(m_data.size() - 1);
		float scaledLeftBarXMin = (float) (scaledLeftBarCenter - oneBarHalfWidth);
		float scaledRightBarXMax = (float) (scaledRightBarCenter + oneBarHalfWidth);
		boolean logAll = Control.logAll();
		if (logAll) {
			S.log(" plotLeftX=" + xAxisRightX + "; leftBarLeft=" + scaledLeftBarXMin + "; leftBarCenter="
					+ scaledLeftBarCenter + "; rightBarCenter=" + scaledRightBarCenter + "; rightBarRight="
					+ scaledRightBarXMax + "; plotRightXScaled=" + xAxisLeftX + "; barSize=" + oneBarWidthTemp1);
		}

		final float wantZoomFixRight = xAxisLeftX - scaledRightBarXMax - xOffsetForCenterMode;
		final float haveZoomFixRight = xAxisRightX - scaledLeftBarXMin;

		final float scaleFactor = xScaler.scaleFactor();

		if (logAll) {
			S.log("  wantZoomFixRight=" + wantZoomFixRight + "; haveZoomFixRight=" + haveZoomFixRight
					+ " | scaleFactor=" + scaleFactor);
		}

		boolean zoomPanFixedRight = false;
		// When the last bar's right edge ends short of the right edge, the scale is offset by that
		// gap divided by the scale factor (ignored at 0.1 or less), and cps gets the negated
		// amount.
		if (wantZoomFixRight > 0) {
			final float zoomPanFixRightScaled = wantZoomFixRight / scaleFactor;
			if (logAll) {
				S.log("   zoomPanFixRightScaled=" + zoomPanFixRightScaled);
			}
			if (zoomPanFixRightScaled > 0.1) {
				xScaler.applyOffset(zoomPanFixRightScaled);
				cps.applyZoomPanFix(-zoomPanFixRightScaled);
				zoomPanFixedRight = true;
			}
		}

		// Runs only when no right fix was made. If the first bar starts right of the left edge (by
		// more than 20% of the width when panning back is allowed) while the last bar reaches past
		// the right edge, the scale is offset the other way by the smaller distance, so neither
		// edge opens a new gap.
		if (!zoomPanFixedRight) {
			boolean canPanBack = cps.canPanBack();
			float wantZoomFixLeft = scaledLeftBarXMin - xAxisRightX;
			if (canPanBack) {
				wantZoomFixLeft -= yAxisX * 0.2F;
			}
			final float haveZoomFixLeft = scaledRightBarXMax - xAxisLeftX;

			if (logAll) {
				S.log("  wantZoomFixLeft=" + wantZoomFixLeft + "; haveZoomFixLeft=" + haveZoomFixLeft
						+ " | canPanBack=" + canPanBack);
			}

			if (wantZoomFixLeft > 0 && haveZoomFixLeft > 0) {
				final float zoomPanFixLeft = Math.min(wantZoomFixLeft, haveZoomFixLeft);
				float zoomPanFixLeftScaled = zoomPanFixLeft / scaleFactor;
				if (logAll) {
					S.log("   zoomPanFixLeft=" + zoomPanFixLeft + "; zoomPanFixLeftScaled=" + zoomPanFixLeftScaled);
				}
				if (zoomPanFixLeftScaled > 0.1) {
					xScaler.applyOffset(-zoomPanFixLeftScaled);
					cps.applyZoomPanFix(zoomPanFixLeftScaled);
				}
			}
		}

		// checking if there are instructions to apply initial drag
		Float panTransformFix = cps.navigationData().initDragRate();
		// An initial drag rate overrides the offset with that fraction of the plot width; e.g. 0.5
		// of 800 px gives 400 px.
		if (panTransformFix != null) {
			float initDragDx = yAxisX * panTransformFix;

			if (logAll) {
				S.log("apply initDragRate=" + panTransformFix + "; plotWidth=" + yAxisX + " => apply initDragDx=" + initDragDx);
			}

			xScaler.setOffset(initDragDx);
			cps.applyInitDragDx(initDragDx);
		}

		final ChartType chartType = cps.chartType();
		int currentBarWidth = cps.incomingBarWidth();
		
		// An incoming bar width of 1 forces the line layout, and a width of 1 or less is
		// recomputed from the data count and the drawing width.
		final boolean line = ChartType.LINE == chartType || currentBarWidth == 1;

		if (currentBarWidth <= 1) {
			currentBarWidth = barWidth(initDataSize, (int) chartWidth);
		}

		final int fullBarWidth = line ? 1 : currentBarWidth;
		// oddPadding is 1 for even widths and 0 for odd ones: 10 gives 1 and newBarWidth 9, while
		// 11 gives 0 and newBarWidth 11. For non-line bars with oddPadding 1, a later step moves
		// one pixel from the data width to the left gap.
		final int oddPadding = Math.abs(fullBarWidth % 2 - 1);
		// If ODD - make bar width EVEN for compatibility with bar spacing.
		final int newBarWidth = fullBarWidth - oddPadding;
		int barGapLeft;
		final int barGapRight;
		int barDataWidth;
		// Side gaps of about 14% are used only for bars of at least 7 px, and dropped when they
		// would leave less than 5 px of data.
		if (!line && ChartType.LINE != chartType && (newBarWidth >= 7)) {
			barGapLeft = (int) (NumberUtils.round(newBarWidth * 0.14));
			if (newBarWidth - barGapLeft * 2 < 5) {
				barGapLeft = 0;
			}
			barDataWidth = newBarWidth - barGapLeft * 2;
			barGapRight = barGapLeft;
		} else {
			barDataWidth = fullBarWidth;
			barGapRight = 0;
			barGapLeft = 0;
		}
		if (!line && ChartType.LINE != chartType
				&& oddPadding > 0 && fullBarWidth > 1) {
			// Keep ODD and use as padding at left.
			barDataWidth--;
			barGapLeft++;
		}

		// Compensate 50% of line size out of chartHeight.
		final float topPadding = impactApp ? (lineSize * 2) : (lineSize / 2);
		final float bottomPadding = lineSize / 2;

		// The Y pixel range runs from the top plus vertical padding and top padding to the bottom
		// minus vertical padding and half a line, keeping the extreme values inside the plot with
		// room for the line thickness.
		long yScaleMax = (long)(yAxisRightX + cps.verticalPadding() + topPadding);
		long yScaleMin = (long)(yAxisLeftX - cps.verticalPadding() - bottomPadding);

		Scaler yScalerLoc = new Scaler(minValue, maxValue, yScaleMax, yScaleMin, true);

		return new ChartPlotMetrics(xAxisRightX, xAxisX, yAxisX, yAxisLeftX, yAxisRightX, chartHeight, ySegment,
				leftLabelsGap,
				line, fullBarWidth, currentBarWidth,
				barGapLeft, barGapRight, barDataWidth, xScaler, yScalerLoc);
	}

	public void updateChartMetrics(ChartPlotMetrics plotMetrics, MinMax amm) {
		// Refreshes the Y scale for a new value range and recomputes the grid step for the same
		// plot height.
		plotMetrics.updateYScaler(amm);
		plotMetrics.ySegment(defineYSegment(plotMetrics.plotHeight(), amm.max(), amm.min()));
	}

	public int defaultLeftGap() {
		// Room for a sample price text plus 3 px.
		return (int) (3 + fontWidth("8.8888"));
	}


	public final int calcXCrossAccelerated(int yAxisRightX, int yAxisX,
			final int xc) {

		// Within the accelerated side width of either edge, the offset from that band's inner edge
		// is tripled. For example, with a band of 100 and a touch at 80, the result is 100 - 60 =
		// 40. The right side is capped at the plot width, and the left side may go negative until
		// the caller clamps it.
		int xCross = xc - yAxisRightX;

		// Right-side example: width 400 and band 100 put the inner edge at 300, so a touch at 350
		// becomes 350 + 2 * 50 = 450, which is capped to 400.
		final int acceleratedSideWidth = acceleratedSideWidth(yAxisX);

		if (xCross < acceleratedSideWidth) {
			xCross = acceleratedSideWidth - 3
					* (acceleratedSideWidth - xCross);
		} else {
			final int distanceToAccSideWithDensity = yAxisX
					- acceleratedSideWidth;
			if (xCross > distanceToAccSideWithDensity) {
				xCross = xCross
						+ 2
						* (xCross - (distanceToAccSideWithDensity));
				if (xCross > yAxisX) {
					xCross = yAxisX;
				}
			}
		}

		return yAxisRightX + xCross;
	}

	public final int acceleratedSideWidth(final int yAxisWidth) {
		// a quarter of the width, but not less than 50dp
		return Math.max(yAxisWidth >> 2, (int) (50.0F * uiDensity()));
	}


	/**
	 * @param labelsY
	 *            Y coordinate to draw the label at
	 * @param coords
	 *            coordinates to check for possible collisions
	 */
	public final void drawXLabelAndGridLine(boolean dateChangeLabels, final TimeLabelParams times,
			int labelNum, boolean drawLabel, CoordinateHolder coords,
			float labelsY, ChartPlotMetrics plottingMetrics,
			final float fontGap, final float widthExt, ChartPaintSettings cps) {

		final TimeLabelParams.LabelData labelData = times.getLabelData(labelNum);
		final int labelBarIndex = labelData.index();

		final Scaler date2coord = plottingMetrics.xScaler();
		final int dateCoord = date2coord.scale(labelBarIndex);

		int xAxisLeftX;
		// In exitStrategy mode labels may reach the full view width, otherwise only the plot's
		// right edge. A label outside these bounds is skipped together with its grid line.
		if (cps.chartTraderMode() == ChartView.Mode.exitStrategy) {
			xAxisLeftX = cps.x() + cps.width(); 
		} else {
			xAxisLeftX = plottingMetrics.plotRightX();
		}

		if (dateCoord > xAxisLeftX) {
			return;
		}

		if (dateCoord < plottingMetrics.plotLeftX()) {
			return;
		}

		// The first label needs no clearance; later ones need more than widthExt to the nearest
		// grid line on both sides.
		final float widthReq = (labelNum == 0) ? 0 : widthExt * 1.0F;
		if (!coords.canFitGrid(dateCoord, widthReq))
			return;

		String labelText = labelData.label();
		final int dateWidth = (int) fontWidth(labelText);
		final float labelGap = labelNum == 0 ? 0 : fontGap;
		final int halfDateWidth = dateWidth / 2;
		final int labelLeft = dateCoord - halfDateWidth;
		final int labelRight = dateCoord + halfDateWidth;
		// A label must start at 0 or later and end within one pixel of the right limit. A label
		// that does not fit is dropped, but its grid line is still drawn when grid painting is on.
		if (labelLeft >= 0
				&& labelRight <= xAxisLeftX + 1
				&& coords.canFitLabel(labelLeft, labelRight, labelGap)) {

			if (drawLabel) {
				drawXLabel(dateCoord, labelsY, labelText, dateWidth,
						false, labelData.extended(), labelData.labelType());
			}
			// Recorded even when not drawn, so later labels keep their spacing.
			coords.addLabel(labelLeft, labelRight);
		}

		if (plottingMetrics.paintXGrid()) {
			final int xAxisY = plottingMetrics.plotBottomY();
			drawGridLine(dateCoord, plottingMetrics.plotTopY(), dateCoord, xAxisY, dateChangeLabels,
					true);
			coords.addGrid(dateCoord);
		}
	}


	/**
	 * In pixels.
	 */
	public int calcExactYLabelWidth(int pixelHeight, boolean withXLabels) {
		// Reserves half a font height at the top and one font row for X labels, and returns -1
		// when nothing remains.
		int fontHeight2 = fontHeight();
		int fontHeight = fontHeight2 / 2;
		int xLabelsHeight = withXLabels ? fontHeight2 : 0;
		final int chartHeight = pixelHeight - xLabelsHeight - fontHeight;
		if (chartHeight <= 0) {
			return -1;
		}
		final long ySegment = defineYSegment(chartHeight);
		return calcExactLeftGap(ySegment);
	}

	public int calcExactLeftGap(long ySegment) {
		String strForMaxVal = strForMaxVal(ySegment, m_data);
		float fontWidth = fontWidth(strForMaxVal);
		// Width of the longest candidate text, rounded down to whole pixels.
		return (int) (Math.floor(fontWidth));
	}


	/**
	 * Picks the longest of the formatted widest value, minimum and maximum by character count; a
	 * tie keeps the earlier one.
	 */
	public final String strForMaxVal(long ySegment, IGraphData data) {

		long factor = data.factor();
		IPriceFormat priceFormat = createPriceFormat(ySegment, factor);
		String widestValue = priceFormat.format(data.widestValue(), factor);
		String minForXCross = priceFormat.format(data.minValue(), factor);
		if (minForXCross.length() > widestValue.length()) {
			widestValue = minForXCross;
		}
		String maxForXCross = priceFormat.format(data.maxValue(), factor);

		if (maxForXCross.length() > widestValue.length()) {
			widestValue = maxForXCross;
		}

		return widestValue;
	}

	public final long defineYSegment(int chartHeight) {
		return defineYSegment(chartHeight, m_data.maxValue(), m_data.minValue());
	}

	public final long defineYSegment(final int chartHeight, final long amax,
			final long amin) {
		final long factor = m_data.factor();
		final long minPriceSegment;

		final PriceRule priceRule = m_data.priceRule();

		// With a price rule whose denominator is nonzero, the step may not drop below factor /
		// denominator (e.g. 10000 / 4 gives 2500); otherwise there is no minimum.
		final long pr = priceRule == null ? 0 : priceRule.denominator();

		if (pr != 0) {
			minPriceSegment = factor / pr;
		} else {
			minPriceSegment = 0;
		}

		return defineYSegment(chartHeight, amax, amin, fontHeight(), minPriceSegment);
	}

	/**
	 * Allows about one label per 1.5 font heights and returns the smallest step of 1, 2 or 5 times
	 * a power of ten, not below minPriceSegment, that needs at most that many steps over the
	 * range. Example: height 300 and font 20 allow 10, so a range of 1234 rejects 100 (12 steps)
	 * and takes 200 (6). A non-positive height or font gives 1.
	 */
	public static long defineYSegment(int chartHeight, long amax, long amin, double fontHeight,
			long minPriceSegment) {
		if (chartHeight <= 0 || fontHeight <= 0) {
			return 1;
		}

		long ySegmentFactor = 1L;

		int maxNumberCount = (int) ((chartHeight / 1.5) / fontHeight);
		long deltay = amax - amin;

		while (true) {
			for (int nominal : NOMINALS) {
				long segment = ySegmentFactor * nominal;
				if (segment >= minPriceSegment) {
					final long p = deltay / segment;
					if (p <= maxNumberCount) {
						return segment;
					}
				}
			}
			ySegmentFactor *= 10L;
		}

	}

	public static int barWidth(int leftGap, int rightGap, int totalWidth, int outTickCount,
			double widthFactor) {
		// Subtracts both gaps from the total width, scales the rest by widthFactor, then divides
		// by the tick count.
		return barWidth(outTickCount, (int) ((totalWidth - leftGap - rightGap) * widthFactor));
	}

	public static int barWidth(int outTickCount, int alltablewidth) {
		// A tick count of 0 counts as 1, and the result is at least 1 px; e.g. 1000 px over 300
		// ticks gives 3.
		final int count = outTickCount == 0 ? 1 : outTickCount;
		final int width = alltablewidth / count;
		return width >= 1 ? width : 1;
	}

	public static LinearGradient createLinearGradient(ChartPaintSettings cps,
			ChartPlotMetrics plottingMetrics, Shader.TileMode tileMode) {
		final float[] positions = { 0.0F, 1.0F };
		// Vertical gradient along the plot's horizontal center, from the top (position 0) to the
		// bottom (position 1), using the colors from cps.
		return new LinearGradient((plottingMetrics.plotLeftX() + plottingMetrics.plotRightX()) / 2,
				plottingMetrics.plotTopY(),
				(plottingMetrics.plotLeftX() + plottingMetrics.plotRightX()) / 2,
				plottingMetrics.plotBottomY(), cps.linearGradientColors(), positions, tileMode);
	}


	public boolean isBidAskPriceSource() {
		// Returns false here; subclasses may override it.
		return false;
	}
	
	public TimeLabelParams timeLabels() {
		return m_timeLabels;
	}

	/**
	 * Tracks the X positions of grid lines and the label spans already placed in one label row, so
	 * later ones can be checked for collisions; drawXAxis starts a new holder for each row.
	 */
	public static class CoordinateHolder {
		public List m_grids = new ArrayList();
		public List m_labelsLeft = new ArrayList();
		public List m_labelsRight = new ArrayList();

		/**
		 * Finds the nearest grid line on each side of x, and both distances must exceed min; a
		 * line at exactly x always fails. With no lines yet, both distances stay
		 * Integer.MAX_VALUE, so any smaller min passes.
		 */
		public boolean canFitGrid(int x, float min) {

			Iterator it = m_grids.iterator();

			int left = Integer.MAX_VALUE;
			int right = Integer.MAX_VALUE;
			while (it.hasNext()) {
				final int crd = (Integer) it.next();
				final int diff = x - crd;
				if (diff > 0) {// right
					right = Math.min(right, diff);
				} else if (diff < 0) { // left
					left = Math.min(left, -diff);
				} else { // exactly match
					return false;
				}
			}

			return left > min && right > min;
		}

		public void addGrid(int x) {
			m_grids.add(x);
		}

		public void addLabel(int left, int right) {
			m_labelsLeft.add(left);
			m_labelsRight.add(right);
		}

		/**
		 * Compares against every placed span. A new span must lie wholly to the left or right with
		 * at least gap pixels between them; touching or overlapping spans fail. Example: with 100
		 * to 140 placed and gap 5, a span starting at 143 fails.
		 */
		public boolean canFitLabel(int left, int right, float gap) {

			int size1 = m_labelsLeft.size();
			int size2 = m_labelsRight.size();
			final int len = Math.min(size1, size2);
			for (int i = 0; i < len; i++) {
				final int labelLeft = (Integer) m_labelsLeft.get(i);
				final int labelRight = (Integer) m_labelsRight.get(i);

				if (labelLeft > right) { // examine if there will be gap between labels
					if (labelLeft - right < gap) {// not enough space between labels
						return false;
					}
				} else if (labelRight < left) {// label is before
					if (left - labelRight < gap) {// not enough space between labels
						return false;
					}
				} else {// they just collide
					return false;
				}
			}

			return true;
		}
	}


	public abstract float uiDensity();
	public abstract float fontWidth(String text);
	public abstract int fontHeight();
	public abstract float lineSize();

	/**
	 * Polled before and during the drawing steps; once it returns false, paint and the draw
	 * methods return false at their next check.
	 */
	public abstract boolean drawAllowed();
	public abstract void fillInPlotArea(int ofsX, int ofsY, int xAxisLeftX, int yAxisY);

	public abstract void drawGridLine(int atX, int yAxisRightX, int x1Coord, int yAxisRightX2,
			boolean tinGrid, boolean vertical);

	public abstract void drawXLabel(int atX, float labelsY, String labelText, int dateWidth,
			boolean spotlighted, boolean extendedLabel, TimeLabelParams.LabelType label);

	public abstract void drawYLabel(int labelsX, int lineY, int length, String priceText,
			boolean yLabelsOnRight);
	public abstract void drawXAnnotation(int left, int ovalTop, int xAxisY, int alignment, String ellipseText);
	public abstract void drawXCross(int xc, int yc, int xAxisRightX, int xAxisLeftX, int yAxisRightX, int xAxisY);
	public abstract void drawPriceLevelLine(int xAxisRightX, int xAxisLeftX, Scaler price2coord);
	public abstract void drawBar(float s, int xAxisY, int y2Coord);
	public abstract void drawZeroBar(float dateCoord1, float dateCoord2,
			float yCoord1, float yCoord2, boolean gap1of2, TickData barData);
	public abstract void drawCursorCircle(float dx, int y);
	public abstract void drawBar(float dx, float yCoord1, float yCoord2, float x1Coord,
			float x2Coord, float yCoord3, float yCoord4, int barDataWidth, ChartType chartType,
			TickData barData, ChartPlotMetrics plottingMetrics);

	public abstract int annotationMarkerHeight();
	public abstract int drawXCrossData(int dateIndex, int xc, TickData barData, long time,
			long factor, ChartType chartType, PriceRule priceRule, int fontHeight, ChartPaintSettings cps, ChartPlotMetrics plottingMetrics);

	/**
	 * In this class every call is paired with finishDrawBars in a finally block.
	 */
	public abstract void startDrawBars(int plotLeftX, int plotRightX, int plotTopY, int plotBottomY, float oneBarWidth);
	public abstract void startDrawAnnotations(int plotLeftX, int plotRightX, int plotTopY, int plotBottomY);
	public abstract void fillBarsBackground(ChartPaintSettings chartPaintSettings, ChartType
			chartType, ChartPlotMetrics customMetrics);
	public abstract void finishDrawBars(ChartPaintSettings chartPaintSettings, ChartPlotMetrics
			plottingMetrics, boolean lastBarFindDone);
	public abstract void finishDrawAnnotations();

	public boolean xLabelsSecondRow() {
		// additional date lables are disabled from user prefs?
		return m_allowSecondRowOfXLabels && m_dateChangeTimeLabels != null;
	}

}
