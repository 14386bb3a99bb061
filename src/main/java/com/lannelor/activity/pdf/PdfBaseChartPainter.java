package com.lannelor.activity.pdf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lannelor.handydsa.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;

public abstract class PdfBaseChartPainter extends BaseChartPainter {
	public float m_textSize;

	public PdfBaseChartPainter(boolean bCalculatedChartArea, Resources res, ChartLayer... layers) {
		super(bCalculatedChartArea, res);
		addLayers(layers);
	}

	@Override
	public void initFromResources(boolean bCalculatedChartArea, Resources res) {
		super.initFromResources(bCalculatedChartArea, res);
		// Calculated-area charts use a fixed 20 px text size instead of the dimension resource.
		m_textSize = (bCalculatedChartArea) ?20.0f: getDimensionPixels(res, chartFontSizeResId());
	}

	@Override
	public void drawChart(Canvas canvas, int width, int height) {
		// The text size is set before measuring or painting, because calcChartArea measures axis
		// labels with this paint.
		m_paint.setTextSize(m_textSize);
		super.drawChart(canvas, width, height);
	}

	public int chartFontSizeResId() {return R.dimen.pdf_font_size;}

	public abstract static class ChartLayer {
		public Axe m_xAxe; // X Axe
		public Axe m_yAxe; // Y Axe
		public Object[] m_bars;

		public ChartLayer(Axe xAxe, Axe yAxe, Object[] bars) {
			m_xAxe = xAxe;
			m_yAxe = yAxe;
			m_bars = bars;
		}

		public void paintXAxe(Canvas canvas, Paint p, Rect chartRect, int width) {
			m_xAxe.paintHorizontal(p, canvas, m_bars, chartRect, width);
		}

		public void paintYAxe(Canvas canvas, Paint p, Rect chartRect) {
			m_yAxe.paintVertical(p, canvas, m_bars, chartRect);
		}

		/** iterate over all bars to paint (m_bars) **/
		public void paintChartBars(Canvas canvas, Paint p, Rect chartRect, int width, int height) {
			// One Rect is reused for every bar to avoid an allocation per bar. paintChartBar must
			// not keep it.
			final Rect iterator = new Rect();
			// Bars are passed in array order with their index. A null m_bars throws here.
			for (int i = 0, len = m_bars.length; i < len; ++i) {
				final Object bar = m_bars[i];
				paintChartBar(canvas, p, i, bar, iterator, chartRect);
			}
		}

		public abstract void paintChartBar(Canvas canvas, Paint p, int barIndex, Object bar, Rect barRect, Rect chartRect);

		/** paints 1 "ordinary" bar **/
		public static void paintBar(Canvas canvas, Paint p, int x1, int y1, int x2, int y2, int color) {
			p.setColor(color);
			p.setStyle(Paint.Style.FILL);
			canvas.drawRect(x1, y1, x2, y2, p);
		}

		/** paints a thin marker at the bar top **/
		public static void paintBarTop(Canvas canvas, Paint p, int x1, int y, int x2, int size2, int color) {
			p.setStyle(Paint.Style.FILL);
			p.setColor(color);
			// The marker is a fixed 3 px high band centred on y. size2 is not used.
			final float half = 1.5f;
			canvas.drawRect(x1, y - half, x2, y + half, p);
		}

		/** calculates height or width and updates chart rectangle **/
		public void calcChartArea(Rect chartArea, Set done, Paint p) {
			// Each axis takes space only once, even when layers share it. x axis: true means
			// bottom, false means top.
			if (!done.contains(m_xAxe)) {
				final int xSize = m_xAxe.measureHeight(chartArea, p);
				if (m_xAxe.type()) // bottom
					chartArea.bottom -= xSize;
				else
					chartArea.top += xSize;
				done.add(m_xAxe);
			}

			if (!done.contains(m_yAxe)) {
				final int ySize = m_yAxe.measureWidth(chartArea, p, m_bars);
				// y axis: true means left, false means right.
				if (m_yAxe.type()) // left side
					chartArea.left += ySize;
				else
					chartArea.right -= ySize;

				done.add(m_yAxe);
			}
		}

		public Object[] bars() {
			return m_bars;
		}

		public Axe xAxe() {
			return m_xAxe;
		}

		public Axe yAxe() {
			return m_yAxe;
		}
	}

	/** keeps information vital to:
	 * - paint an axe
	 * - calculate horizontal/vertical position of points in the graph between 0 and 1 **/
	public static abstract class Axe {
		public final double m_min; // min value
		public final double m_max; // max value
		public double m_step; // step between min-max

		public DecimalFormat m_format;
		/**
		 * Example: pattern "0.00" gives 2 fraction digits in m_format and up to 3 in m_formatPlus.
		 */
		public DecimalFormat m_formatPlus; // same as m_format with one more fraction digit allowed

		public Axe(double min, double max, double step, String formatPattern) {
			m_min = min;
			m_max = max;
			m_step = step;
			setFormat(formatPattern);
		}

		public void setFormat(String formatPattern) {
			// Locale.US keeps '.' as the decimal separator whatever the device locale.
			m_format = new DecimalFormat(formatPattern, new DecimalFormatSymbols(Locale.US));
			m_formatPlus = (DecimalFormat) m_format.clone();
			m_formatPlus.setMaximumFractionDigits(m_formatPlus.getMaximumFractionDigits() + 1);
		}

		/** translates a value into a position within size **/
		public int translate(Double pos, int size) {
			// A null value returns m_min cast to int, not a pixel position.
			if (pos == null)
				return (int) m_min;
			// Linear map of [m_min, m_max] onto [0, size]. Example: min 0, max 10, size 200, pos
			// 2.5 gives 50. The result is truncated, and min == max divides by zero.
			return (int) (size / (m_max - m_min) * (pos - m_min));
		}

		/** translates a position within size back into a value **/
		public double unTranslate(int pos, int size) {
			// Inverse of translate, with no rounding. Example: pos 50, size 200, range 0..10 gives
			// 2.5. A size of 0 yields infinity or NaN.
			return m_min + (double) pos / size * (m_max - m_min);
		}

		/** returns a better format of the (already parsed) double value resulting from calculations **/
		public String format(double d) {
			return m_format.format(d);
		}

		public String formatPlus(double d) {
			return m_formatPlus.format(d);
		}

		public void paintHorizontal(Paint p, Canvas canvas, Object[] chartBars, Rect rect, int width) {
		}
		public void paintVertical(Paint p, Canvas canvas, Object[] chartBars, Rect rect) {
		}
		/** return xAxe size in px **/
		public int measureHeight(Rect rect, Paint p) {
			return 0;
		}
		/** return yAxe size in px **/
		public int measureWidth(Rect rect, Paint p, Object[] chartBars) {
			return 0;
		}
		/**
		 * For an x axis true means bottom, for a y axis true means left.
		 */
		public boolean type() {
			return true;
		}
	}


}
