/*
 * Draws a price chart onto an Android Canvas: bars, candles, zero bars, grid lines, axis labels,
 * annotations and a crosshair balloon, through draw hooks that the superclass layout code calls.
 * Callers enter through paint(Canvas, ...), which stores the canvas and look-and-feel in fields,
 * installs the font size, measures the annotation arrow once, runs the superclass paint and then
 * sets an accessibility description. The canvas field is cleared when that call returns, so the
 * hooks work only while it runs. Most hooks share one Paint and set their own color and style
 * before drawing. The crosshair path builds label rows, shrinks the font until the balloon fits,
 * and keeps the last balloon's strings for later reads.
 */
package com.lannelor.shared.chart;

import amc.util.TwsColor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;

import chart.AdvancedAbstractGraphPainter;
import chart.ChartData;
import chart.ChartPaintSettings;
import chart.ChartPlotMetrics;
import chart.ChartType;
import chart.DateFormatter;
import chart.IGraphData;
import chart.MinMax;
import chart.PriceFormatFactory;
import chart.Scaler;
import chart.TickData;
import chart.TimeLabelParams;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.chart.ChartView.Mode;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.DrawUtil;

import control.AllowedFeatures;
import control.PriceRule;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BarGraphPainter extends AdvancedAbstractGraphPainter {
  /**
   * Radii for drawCursorCircle: the big circle is drawn first and the small one on top of it, so
   * the big one shows as a ring around the small one.
   */
  public final static int CURSOR_RADIUS_SMALL = L.getDimensionPixels(R.dimen.chart_cursor_radius_small);
  public final static int CURSOR_RADIUS_BIG = L.getDimensionPixels(R.dimen.chart_cursor_radius_big);
  /**
   * One pixel on, two off; drawGridLine sets it on the grid paint for dotted lines and clears it
   * otherwise.
   */
  public final static DashPathEffect DASHED_EFFECT = new DashPathEffect(new float[]{1.0f, 2.0f}, 0);

  /**
   * Scaled by screen density. calcExactLeftGap adds it twice to the axis gap, and drawYLabel uses
   * it as padding and as the cap for opposite-side labels.
   */
  public final static float Y_AXE_LABEL_GAP = 4 * BaseUIUtil.density();
  /**
   * Lower bound for the balloon font when drawXCrossData has to shrink the text to fit.
   */
  public final static float MIN_INDICATOR_FONT_SIZE = 7 * BaseUIUtil.density();

  /**
   * Thickness of open/close ticks. Half of it goes above and half below a price y, so a tick is
   * centered on its price: with a height of 4, a tick at y=100 covers 98 to 102.
   */
  public final int m_barOpenCloseHeight = L.getDimensionPixels(R.dimen.chart_bar_open_close_height);
  public final float m_halfLineHeight = ((float)m_barOpenCloseHeight) / 2;

  /**
   * Cleared by destroy() and reported by drawAllowed().
   */
  public boolean m_doPaint = true;

  public final Paint m_paint = new Paint();
  /**
   * Set only for the duration of paint(Canvas, ...) and null otherwise. Every hook that draws
   * dereferences it.
   */
  public Canvas m_g;
  public ChartLookAndFeel m_lookAndFeel;

  public final Paint m_gridPaint = new Paint();
  /**
   * Zero means not yet loaded: lineSize() then reads the dimension resource. The setter
   * lineSize(int) overrides it, and setting 0 makes the next read reload the resource.
   */
  public int m_lineSize;

  /** Cached font spacing of the paint. */
  public int m_adjustedFontHeight = -1;
  /**
   * -1 marks the cache as stale. drawYLabel reads this field directly as a baseline offset, so
   * installFontHeight has to run before labels are drawn.
   */
  public int m_fontHeight = -1;
  public int m_fontDescent = -1;

  /**
   * Measured only once, in paintInt, while the height is still 0, from the font spacing and the
   * width of two spaces. Later font changes do not re-measure them. Together they size the
   * annotation triangle.
   */
  public int m_downArrowHeight;
  public float m_downArrowWidth;
  /**
   * Scratch rectangle reused for every bar and tick, so drawing allocates no RectF per tick.
   */
  public final RectF m_tempRect = new RectF();
  /**
   * Bounds of the crosshair balloon, reset on each drawXCrossData call that has rows.
   */
  public final RectF m_balloonRect = new RectF();

  /**
   * 0 until the first balloon. After that it only ever decreases, so a balloon that once had to
   * shrink keeps the smaller font on later moves.
   */
  public float m_textSize = 0;
  /**
   * Balloon width. It grows through Math.max and never shrinks, so the balloon does not change
   * width as the crosshair moves.
   */
  public float m_rectWidth;

  /**
   * Created by setOverlayToolbar(true) and null otherwise. drawChartCorner then draws nothing, and
   * onTouchEvent returns null.
   */
  public ChartCornerPainter m_cornerPainter;
  /**
   * US locale fixes the decimal separator to a dot. Used for the change percentage in impactApp
   * balloon data.
   */
  public final static NumberFormat CHANGE_PCT_FORMAT = NumberFormat.getNumberInstance(Locale.US);

  static {
    // Caps the output at two decimals, for example 5.126 formats as 5.13.
    CHANGE_PCT_FORMAT.setMaximumFractionDigits(2);
  }

  /**
   * Sets the size and a monospace face together. drawXLabel and applyFontType later replace the
   * face on the shared paint.
   */
  public static void setFontHeight(Paint paint, float fontHeight) {
    paint.setTextSize(fontHeight);
    paint.setTypeface(Typeface.MONOSPACE);
  }

  /** Cached data of previous graph tick balloon. */
  public BalloonData m_lastBalloonData;
  /**
   * Empty until the first paint. Both paint(settings, plotMetrics) and drawXCrossData overwrite
   * it; the latter sets it to the balloon text.
   */
  public String m_contentDescription = "";

  /**
   * Chosen once in the constructor from the build flag. It decides how the crosshair and the
   * balloon background look.
   */
  public final ChartPaintStyle m_chartPaintStyle;

  /**
   * Strategy for the crosshair and balloon background. regular draws both cross lines and fills
   * the balloon; impactApp draws only a dashed vertical line and keeps the base no-op fill, so its
   * balloon has no background.
   */
  public enum ChartPaintStyle {
    regular {
      @Override public void fillBalloonRect(Canvas g, Paint paint, RectF balloonRect, ChartLookAndFeel lookAndFeel,
          int alpha) {
        // setAlpha comes after setColor because setColor replaces the whole ARGB value, alpha
        // included.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(lookAndFeel.xCrossLabelBackgroundColor());
        paint.setAlpha(alpha);
        g.drawRect(balloonRect, paint);
      }

      @Override public void drawXCross(BarGraphPainter parent, Canvas g, int x, int y, int left, int right, int top, int bottom) {
        // Uses the painter's shared paint. The caller restores only its flags afterwards, so the
        // style, color and stroke set here stay on it.
        Paint paint = parent.m_paint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(parent.m_lookAndFeel.xCrossLineColor());

        drawHorizontalLine(g, y, left, right, top, bottom, paint);
        drawVerticalLine(g, x, left, right, top, bottom, paint);
      }
    },
    /** Paints just a vertical dotted line, without filled balloon rectangle.*/
    impactApp {
      @Override public void drawXCross(BarGraphPainter parent, Canvas g, int x, int y, int left, int right, int top,
          int bottom) {
        // An enum constant is a single instance, so this dashed paint is shared by every painter
        // that uses impactApp. Its color is therefore set again on each call.
        Paint dottedPaint = m_dashedPaint;
        dottedPaint.setColor(parent.m_lookAndFeel.xCrossLineColor());
        drawVerticalLine(g, x, left, right, top, bottom, dottedPaint);
      }

      /** Paint for the dashed vertical line passing through the point. */
      private final Paint m_dashedPaint = new Paint();

      {
        // Runs once when the constant is built: a 3 px stroke, 5 px on and 5 px off.
        m_dashedPaint.setStyle(Paint.Style.STROKE);
        m_dashedPaint.setStrokeWidth(3);
        m_dashedPaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
      }
    };

    public static void drawHorizontalLine(Canvas g, int y, int left, int right, int top, int bottom, Paint paint) {
      // Bounds are inclusive, and a y outside top..bottom draws nothing.
      if (y >= top && y <= bottom) {
        g.drawLine(left, y, right, y, paint);
      }
    }

    public static void drawVerticalLine(Canvas g, int x, int left, int right, int top,
        int bottom, Paint paint) {
      // The line is drawn as a path from top to bottom so the paint's path effect, such as the
      // dash, applies. close() adds a segment back along the same line. An x outside left..right
      // draws nothing.
      if ( x >= left && x <= right) {
        Path path = new Path();
        path.moveTo(x, top);
        path.lineTo(x, bottom);
        path.close();
        g.drawPath(path, paint);
      }
    }

    /**
     * Default does nothing; regular overrides it.
     */
    public void fillBalloonRect(Canvas g, Paint paint, RectF balloonRect, ChartLookAndFeel lookAndFeel, int alpha) {}
    public abstract void drawXCross(BarGraphPainter parent, Canvas g, int x, int y, int left, int right, int top, int bottom);
  }

  @Override public float uiDensity() {
    return BaseUIUtil.density();
  }

  @Override public float fontWidth(String text) {
    return m_paint.measureText(text);
  }

  @Override public float lineSize() {
    // Loaded on first use; see m_lineSize.
    if (m_lineSize == 0) {
      m_lineSize = L.getDimensionPixels(R.dimen.chart_line_size);
    }
    return m_lineSize;
  }

  @Override public int calcExactLeftGap(long value) {
    // Adds the label gap on top of the superclass result: with density 2 the gap is 8, so 16 px
    // are added before truncating to int.
    int leftGap = super.calcExactLeftGap(value);
    return (int)(leftGap + 2*Y_AXE_LABEL_GAP);
  }

  @Override public void startDrawBars(int leftX, int rightX, int topY, int bottomY, float gap) {
    // Clips drawing to the plot rectangle so bars at the edges are cut off. The save must be
    // matched by finishDrawBars' restore, otherwise the clip stays on the canvas for later
    // drawing.
    m_g.save();
    //active area
    m_g.clipRect(leftX, topY, rightX, bottomY);
  }

  @Override public void finishDrawBars(ChartPaintSettings settings, ChartPlotMetrics plotMetrics,
      boolean drawVolume) {
    // Pops the save made in startDrawBars.
    m_g.restore();
  }

  @Override public void startDrawAnnotations(int leftX, int rightX, int topY, int bottomY) {
    // Same clip-and-save pattern as startDrawBars, undone by finishDrawAnnotations.
    m_g.save();
    //active area
    m_g.clipRect(leftX, topY, rightX, bottomY);
  }

  @Override public void finishDrawAnnotations() {
    m_g.restore();
  }

  public BarGraphPainter(IGraphData data, boolean drawVolume, AdvancedAbstractGraphPainter parent) {
    super(data, drawVolume, parent);
    // The grid paint keeps its own stroke style, so drawGridLine does not depend on what other
    // hooks leave on m_paint.
    m_gridPaint.setStyle(Paint.Style.STROKE);
    m_gridPaint.setStrokeWidth(1);
    m_chartPaintStyle = AllowedFeatures.impactBuild() ? ChartPaintStyle.impactApp : ChartPaintStyle.regular;

  }

  public ChartCornerPainter getChartCornerPainter() {
    // Builds a new painter on every call; setOverlayToolbar is what keeps one.
    return new ChartCornerPainter(data().cornerData());
  }

  public void setOverlayToolbar(boolean isOverlayed) {
    // true keeps an existing painter and creates one only if absent. false discards it, so the
    // next true builds a fresh one.
    if (isOverlayed) {
      if (m_cornerPainter == null) {
        m_cornerPainter = getChartCornerPainter();
      }
    } else {
      m_cornerPainter = null;
    }
  }

  @Override public void fillBarsBackground(ChartPaintSettings settings, ChartType type,
      ChartPlotMetrics plotMetrics) {
    // A background gradient takes priority. Otherwise only ZERO_BAR charts with background fill
    // enabled get a plain fill. Any other case returns without drawing.
    if (settings.gradientFillType() == ChartPaintSettings.GradientFillType.BACKGROUND) {
      LinearGradient gradient = createLinearGradient(settings, plotMetrics, Shader.TileMode.REPEAT);
      m_paint.setShader(gradient);
    }
    else if (settings.fillChartBackground() && type == ChartType.ZERO_BAR){
      m_paint.setStyle(Style.FILL);
      m_paint.setColor(lookAndFeel().graphFillBottomColor());
    }
    else {
      return;
    }

    Scaler xScaler = plotMetrics.xScaler();
    // The fill spans the first to the last data index, so 100 ticks cover scale(0) to scale(99)
    // across the full plot height.
    float startX = xScaler.scaleF(0);
    float stopX = xScaler.scaleF(m_data.size() - 1);
    m_g.drawRect(startX, plotMetrics.plotTopY(), stopX, plotMetrics.plotBottomY(), m_paint);
    // Clears the gradient so later hooks that use m_paint do not paint with it.
    m_paint.setShader(null);
  }

  public boolean paint(Canvas g, float textSize, ChartLookAndFeel lookAndFeel, ChartPaintSettings settings,
      ChartPlotMetrics plotMetrics) {
    // Hooks read these fields, so they must be set before any drawing starts.
    m_g = g;
    m_lookAndFeel = lookAndFeel;

    // Refreshes the font caches for this text size before the layout code asks for fontHeight().
    installFontHeight(textSize);

    boolean painted = paintInt(textSize, settings, plotMetrics);
    // Drops the canvas reference once painting is done. Hooks called outside paint would find m_g
    // null.
    m_g = null;
    return painted;
  }

  public boolean paintInt(float textSize, ChartPaintSettings settings, ChartPlotMetrics plotMetrics) {
    // Measured once: a font spacing of 14.3 gives a height of int(15.3) = 15.
    if (m_downArrowHeight == 0) {
      m_downArrowHeight = (int)(m_paint.getFontSpacing() + 1);
      m_downArrowWidth = m_paint.measureText("  ");
    }

    return paint(settings, plotMetrics);
  }

  /** @return if any data were painted */
  @Override public boolean paint(ChartPaintSettings settings, ChartPlotMetrics plotMetrics) {
    // Unless only the crosshair is drawn, the description becomes the period change formatted to
    // two decimals. For example 1.234 becomes "1.23%". String.format uses the default locale, so
    // the separator follows it.
    boolean paintVal = super.paint(settings, plotMetrics);
    if (!settings.onlyXCross()) {
      Double changePct = m_data.changePctThroughPeriod();
      if (changePct != null) {
        m_contentDescription = L.getString(R.string.CHANGE_IS,
            String.format("%.2f", changePct) + "%");
      }
      else {
        m_contentDescription = L.getString(R.string.NO_CHART_AVAILABLE);
      }
    }

    return paintVal;
  }

  public void installFontHeight(float textSize) {
    // Both caches are reset to -1, then fontHeight() refills the digit height and the spacing at
    // once. The descent is refilled lazily by fontDescent().
    setFontHeight(m_paint, textSize);
    m_fontHeight = -1;
    m_fontDescent = -1;
    fontHeight();//refresh cache
  }

  @Override public void drawBar(float x, int y1, int y2) {
    // Integer.MAX_VALUE in y2 marks a missing value, and nothing is drawn for it.
    if (y2 == Integer.MAX_VALUE) {
      return;
    }
    // Anti-aliasing is turned off for a sharp one-pixel line. The setting stays on the shared
    // paint.
    m_paint.setAntiAlias(false);
    m_paint.setColor(m_lookAndFeel.barLineColor());
    m_g.drawLine(x, y1, x, y2, m_paint);
  }

  /** Draw bars for one tick
   * @param centerX - center of the bar
   * @param topY - position of the high price
   * @param lowY - position of the low price
   * @param leftX - left bound of the bar
   * @param rightX - right bound of the bar
   * @param openY - position of the open price
   * @param closeY - position of the close price
   * @param type to display
   * @param highLowDiff - if greater than 3, the high-low range is drawn as a rectangle instead of a line.
   */
  @Override public void drawBar(float centerX, float topY, float lowY, float leftX, float rightX,
      float openY, float closeY, int highLowDiff, ChartType type, TickData tickData,
      ChartPlotMetrics plotMetrics) {
    // isZeroBar is false, so equal open and close get the flat color.
    int color = barColor(tickData, false);

    m_paint.setAntiAlias(true);

    //assume it is a bar
    boolean drawBar = type == ChartType.BAR && isBidAskPriceSource() == false;
    // Only non-bid/ask BAR charts take this branch. Bid/ask BAR charts fall to the narrow
    // candle-body branch below.
    if (drawBar) {
      m_paint.setColor(color);
      m_paint.setStyle(Style.FILL);

      // When all four prices coincide, a single horizontal tick across the full width is drawn.
      if (openY == topY
          && topY == lowY
          && lowY == closeY) {
        m_tempRect.set(leftX, openY - m_halfLineHeight, rightX, openY + m_halfLineHeight);
        m_g.drawRect(m_tempRect, m_paint);
      }
      else {
        //adjust bar size for large chart width
        if(highLowDiff > 3) {
          // When the bar is wider than the optimal width, the half-width becomes barWidth/2 -
          // excess/4. For example, width 20 exceeding the optimum by 12 gives 10 - 3 = 7, so the
          // bar narrows to 14. The body is the middle third, inset by 14/3 ≈ 4.67 on each side.
          // The narrowed bounds also shorten the open/close ticks below.
          float barWidth = rightX - leftX;
          float diff = barWidth - ChartPainter.CHART_BAR_OPTIMAL_WIDTH;
          if (diff > 0) {
            diff = barWidth/2 - diff/4;
            leftX = centerX - diff;
            rightX = centerX + diff;
            barWidth = rightX - leftX;
          }
          float barWidthDelta = barWidth/3;
          m_tempRect.set(leftX + barWidthDelta, topY -  m_halfLineHeight, rightX - barWidthDelta,
              lowY + m_halfLineHeight);
          m_g.drawRect(m_tempRect, m_paint);
        }
        else {
          // With a high-low range of 3 or less, a stroked line is drawn at the center instead of a
          // rectangle.
          m_paint.setStyle(Style.STROKE);
          m_g.drawLine(centerX, topY, centerX, lowY, m_paint);
        }

        //left tick
        m_tempRect.set(leftX, (openY) - m_halfLineHeight, centerX, (openY) + m_halfLineHeight);
        m_g.drawRect(m_tempRect, m_paint);

        //right tick
        m_tempRect.set(centerX, (closeY) - m_halfLineHeight, rightX, (closeY) + m_halfLineHeight);
        m_g.drawRect(m_tempRect, m_paint);
      }
    }
    else {//candle, assume we need to draw candle
      float left, right;
      if (type == ChartType.BAR){ //TickType.BID/ASK don't have open and close let's adjust width of right and left bounds to make it narrow
        // The body is 80% of the bar width: width 10 gives a half of 5, scaled to 4, so the body
        // is 8 wide.
        float halfBodyWidth = ((rightX - leftX)/2)*0.8f;
        left = centerX - halfBodyWidth;
        right = centerX + halfBodyWidth;
      }
      else {
        //we need to draw candle
        left = leftX;
        right = rightX;
      }

      // The wick is drawn first so the filled body covers its middle.
      m_paint.setColor(m_lookAndFeel.candleCentralLineColor());

      //draw middle
      m_paint.setStyle(Style.STROKE);
      m_g.drawLine(centerX, topY, centerX, lowY, m_paint);

      //draw main rect
      m_paint.setColor(color);

      // The body spans the higher and lower of open and close on screen, extended by half a tick
      // height, so equal open and close still show a thin body.
      float topBody =  openY < closeY ? openY : closeY;
      float bottomBody = openY < closeY ? closeY : openY;
      m_tempRect.set(left, topBody -  m_halfLineHeight, right, bottomBody + m_halfLineHeight);
      m_paint.setStyle(Style.FILL);
      m_g.drawRect(m_tempRect, m_paint);
    }

    // A global debug flag adds a text overlay for each tick.
    if (ChartSubscription.s_debugChart) {
      drawDebugInfo(centerX, topY, lowY, leftX, rightX, tickData, plotMetrics);
    }
  }

  public final void drawDebugInfo(float centerX, float topY, float lowY, float leftX, float rightX, TickData tickData, ChartPlotMetrics plotMetrics) {
    // The finally blocks restore the canvas transform and the paint style even when drawing
    // throws.
    Style oldStyle = m_paint.getStyle();
    try {
      m_g.save();
      try {
        m_paint.setColor(m_lookAndFeel.barLineColor());
        m_paint.setStyle(Style.FILL_AND_STROKE);
        float oldSize = m_paint.getTextSize();
        m_paint.setTextSize(11);

        long time = tickData.time();
        Date date = new Date(time);
        String s = time + " H:" + tickData.high() + " L:" + tickData.low() + " C:" + tickData.close() +
            " " + date;
        float size = m_paint.measureText(s);

        // The text is rotated to read upward. If it fits above the high, it starts 2 px above the
        // high. Otherwise it is drawn at -size after rotation, which places it from 2 px above the
        // low downward.
        if (topY - size - 2.0f > plotMetrics.plotTopY()) {

          m_g.translate(centerX, topY - 2f);
          m_g.rotate(-90, 0f, 0f);
          m_g.drawText(s, 0, 0, m_paint);
        }
        else {
          m_g.translate(centerX, lowY - 2f);
          m_g.rotate(-90, 0f, 0f);
          m_g.drawText(s, -size, 0, m_paint);
        }

        m_paint.setTextSize(oldSize);
      }
      finally {
        m_g.restore();
      }

      // Outlines the bar's bounds in blue. This is outside the restored canvas state, so it uses
      // the plain transform.
      m_paint.setColor(TwsColor.BLUE);
      m_paint.setStyle(Style.STROKE);
      m_g.drawRect(leftX, lowY, rightX, topY, m_paint);
    }
    finally {
      m_paint.setStyle(oldStyle);
    }
  }

  //Draws the cursor circles at the given point
  @Override public void drawCursorCircle(float centerX, int highY) {
    m_paint.setStyle(Style.FILL);
    m_paint.setColor(m_lookAndFeel.cursorCircleBigColor());
    m_g.drawCircle(centerX, highY, CURSOR_RADIUS_BIG, m_paint);
    m_paint.setColor(m_lookAndFeel.xCrossLineColor());
    m_g.drawCircle(centerX, highY, CURSOR_RADIUS_SMALL, m_paint);
  }

  public int barColor(TickData tickData, boolean isZeroBar) {
    // Checks in order: bid/ask source gives the flat color; a missing open or close
    // (Long.MAX_VALUE) gives the volume color; equal open and close gives flat except on zero
    // bars; then down if open > close, else up. For example, open 100 and close 95 gives the down
    // color. A zero bar with open equal to close gets the up color.
    return isBidAskPriceSource() ? m_lookAndFeel.tickFlatColor() :
          (tickData.open() == Long.MAX_VALUE || tickData.close() == Long.MAX_VALUE) ? m_lookAndFeel.volumeBarColor() :
          tickData.open() == tickData.close() && !isZeroBar ? m_lookAndFeel.tickFlatColor() :
          tickData.open() > tickData.close() ? m_lookAndFeel.tickDownColor() : m_lookAndFeel.tickUpColor();
  }

  @Override public void drawZeroBar(float leftX, float rightX, float topY, float bottomY, boolean drawBorderLine,
      TickData tickData) {
    m_paint.setAntiAlias(true);

    // A zero-width bar becomes a single vertical line in the graph line color.
    if (rightX != leftX) {
      m_paint.setStyle(Style.FILL);
      int color = barColor(tickData, true);

      m_paint.setColor(color);

      //main rectangle
      m_tempRect.set(leftX, bottomY, rightX, topY);
      m_g.drawRect(m_tempRect, m_paint);

      if (drawBorderLine) {
        m_paint.setStyle(Style.STROKE);

        int barBorderColor = m_lookAndFeel.barLineColor();
        // The border takes the fill's alpha: a fill with alpha 128 gives a border with alpha 128
        // in the border color.
        int newAlpha = Color.alpha(color);
        barBorderColor = TwsColor.getARGBColor(newAlpha, barBorderColor);

        m_paint.setColor(barBorderColor);
        m_g.drawRect(m_tempRect, m_paint);
      }
    }
    else {
      m_paint.setStyle(Style.STROKE);
      m_paint.setColor(m_lookAndFeel.graphLineColor());
      m_g.drawLine(leftX, topY, leftX, bottomY, m_paint);
    }
  }

  @Override public void drawBorderLine(int x1, int y1, int x2, int y2) {
    // The border is drawn only when the look-and-feel asks for it.
    if (lookAndFeel().drawGraphBorder()) {
      m_paint.setAntiAlias(false);
      m_paint.setColor(m_lookAndFeel.borderLineColor());
      m_g.drawLine(x1, y1, x2, y2, m_paint);
    }
  }

  @Override public void drawGridLine(int x1, int y1, int x2, int y2, boolean bold, boolean dotted) {
    // Equal x ends mark a vertical line. The path effect is cleared when not dotted because the
    // grid paint is reused across calls.
    m_gridPaint.setColor((x1 == x2) ? m_lookAndFeel.vGridLineColor() : m_lookAndFeel.hGridLineColor());
    m_gridPaint.setAntiAlias(true);
    m_gridPaint.setPathEffect(dotted == false ? null : DASHED_EFFECT);
    m_gridPaint.setStrokeWidth(bold ? 2 : 1);
    m_g.drawLine(x1, y1, x2, y2, m_gridPaint);
  }

  /**
   * Caches on the first call after installFontHeight resets the cache. Returns the font spacing,
   * while m_fontHeight keeps the height of the digit "9" for baseline placement. m_fontHeight and
   * m_fontDescent are never reset here; installFontHeight resets them before refreshing.
   */
  @Override public int fontHeight() {
    if (m_fontHeight < 0) {
      Rect r = new Rect();

      m_paint.getTextBounds("9", 0, 1, r);
      m_fontHeight = r.height();
      m_adjustedFontHeight = (int)(m_paint.getFontSpacing());
    }
    return m_adjustedFontHeight;
  }

  public int fontDescent() {
    if (m_fontDescent < 0) {
      m_fontDescent = m_paint.getFontMetricsInt().descent;
    }
    return m_fontDescent;
  }

  public static int fontWidth(String text, int fontSize) {
    // Uses a fresh paint on each call, so it does not read or change the shared one.
    Paint paint = new Paint();
    setFontHeight(paint, fontSize);
    return (int)paint.measureText(text);
  }

  /** @param isOppositeToGraph can be used to render Y labels for opposite side of the Y axe */
  @Override public void drawYLabel(int startX, int startY, int realWidth, String text, boolean isOppositeToGraph) {
    // The label is right-aligned inside realWidth: width 50 and text 30 start it 20 px in, and
    // text wider than 50 starts at 0. On the opposite side the offset is capped at
    // Y_AXE_LABEL_GAP, so labels stay near the axis. The baseline sits at the cached digit height
    // plus the gap below startY.
    m_paint.setColor(m_lookAndFeel.labelColor());
    m_paint.setStyle(Paint.Style.FILL);
    m_paint.setAntiAlias(true);

    int textWidth = (int)m_paint.measureText(text);
    float alignRight = realWidth > textWidth ? realWidth - textWidth : 0;
    if (isOppositeToGraph) {
      alignRight = Math.min(alignRight, Y_AXE_LABEL_GAP);
    }
    float x = startX + alignRight;
    float y = startY + m_fontHeight + Y_AXE_LABEL_GAP;

    m_g.drawText(text, x, y, m_paint);
    m_paint.setAntiAlias(false);
  }

  /** @param drawTick in general when drawn by layer of gridlines */
  @Override public void drawXLabel(
      int startX,
      float startY,
      String timeStr,
      int labelWidth,
      boolean drawTick,
      boolean isLabelPainted,
      TimeLabelParams.LabelType type) {
    // Label color depends on the label type. A label already painted is redrawn at alpha 127.
    // Types other than NORMAL and DENSE are bold, and that typeface stays on the shared paint. The
    // text is centered on startX, and the optional tick goes 3 px down from startY.
    m_paint.setAntiAlias(true);
    int labelColor;
    if (type == TimeLabelParams.LabelType.TODAY) {
      labelColor = m_lookAndFeel.todayLabelColor();
    } else if (type == TimeLabelParams.LabelType.HORIZON) {
      labelColor = m_lookAndFeel.horizonLabelColor();
    } else {
      labelColor = m_lookAndFeel.labelColor();
    }

    int color = isLabelPainted? TwsColor.getARGBColor(127, labelColor) : labelColor;

    m_paint.setColor(color);
    m_paint.setStyle(Style.FILL_AND_STROKE);

    int style = type == TimeLabelParams.LabelType.NORMAL || type == TimeLabelParams.LabelType.DENSE
        ? Typeface.NORMAL : Typeface.BOLD;
    m_paint.setTypeface(Typeface.create(m_paint.getTypeface(), style));
    int labelX = startX - labelWidth / 2;
    // startY is the label's top: adding the font spacing and subtracting the descent puts the
    // baseline one line below it.
    float labelY = startY + fontHeight() - fontDescent();
    DrawUtil.drawText(m_g, m_paint, timeStr, 54, labelX, labelY, labelWidth);

    if (drawTick) {
      //draw tick
      m_g.drawLine(startX, startY + 3, startX, startY, m_paint);
    }
  }

  /**
   * @param annotationInLine y position of the marker tip.
   * */
  @Override public void drawXAnnotation(int lineX, int msgLineTopY, int annotationInLine, int anchor, String msg) {
    // Draws a downward triangle with its tip at annotationInLine. It is m_downArrowWidth wide and
    // 0.8 of m_downArrowHeight tall, so a height of 15 gives 12. It is filled, then outlined in a
    // second color. Both sizes come from paintInt, so it is drawn at zero size if paintInt has not
    // run.
    m_paint.setAntiAlias(true);

    //first draw small red triangle
    Path path = new Path();
    float w = m_downArrowWidth;
    float h = m_downArrowHeight*0.8f;

    path.moveTo(lineX, annotationInLine);
    path.lineTo(lineX + w/2, annotationInLine - h);
    path.lineTo(lineX - w/2, annotationInLine - h);
    path.lineTo(lineX, annotationInLine);

    m_paint.setColor(TwsColor.getColorFromRGB(219, 1, 15));
    m_paint.setStyle(Style.FILL);
    m_g.drawPath(path, m_paint);
    m_paint.setColor(TwsColor.getColorFromRGB(182, 53, 40));
    m_paint.setStyle(Style.STROKE);
    m_g.drawPath(path, m_paint);

    //annotation, draw to left and center
    float fontWidth = fontWidth(msg);

    float startX = lineX;
    m_paint.setColor(m_lookAndFeel.annotationColor());
    m_paint.setStyle(Paint.Style.FILL);

    // Anchor -1 ends the text at the line, 0 centers it, and any other value starts it at the
    // line.
    switch (anchor) {
      case -1: startX -= fontWidth; break;
      case 0: startX -= fontWidth/2; break;
    }
    m_g.drawText(msg, startX, msgLineTopY, m_paint);

    //draw line itself
    m_paint.setColor(m_lookAndFeel.annotationLineColor());
    // Connects the text baseline to the top of the triangle, not to its tip.
    m_g.drawLine(lineX, msgLineTopY, lineX, (annotationInLine - h), m_paint);//to top of triangle

    m_paint.setAntiAlias(false);
  }

  @Override public int annotationMarkerHeight() {
    return m_downArrowHeight;
  }

  @Override public void fillInPlotArea(int startX, int wideStartY, int wideEndX, int wideEndY) {
    // Transparent look-and-feels skip the fill. wideEndY is passed as the top and wideStartY as
    // the bottom.
    if (lookAndFeel().chartAreaTransparentBg() == false) {
      m_paint.setColor(lookAndFeel().chartAreaBackgroundColor());
      m_paint.setStyle(Style.FILL);
      m_g.drawRect(startX, wideEndY, wideEndX, wideStartY, m_paint);
    }
  }


  @Override public void drawXCross(int x, int y, int plotLeftX, int plotRightX, int plotTopY, int plotBottomY) {
    // Only the paint flags are saved and restored, not its color, style or stroke.
    int saved = m_paint.getFlags();
    m_chartPaintStyle.drawXCross(this, m_g, x, y, plotLeftX, plotRightX, plotTopY, plotBottomY);
    m_paint.setFlags(saved);
  }

  @Override public int drawXCrossData(int rowIndex, int x, TickData tickData, long time, long volumePrecision,
      ChartType type, PriceRule rule, int baseFontSize, ChartPaintSettings settings, ChartPlotMetrics plotMetrics) {
    // Takes the font size as 1.3× (full screen) or 1.1× baseFontSize and measures the balloon at
    // that size. If it would exceed the allowed share of the plot, the size is scaled down, not
    // below MIN_INDICATOR_FONT_SIZE, and the balloon is measured again. The paint's text size is
    // restored at the end, but its typeface stays as applyFontType last set it.
    float balloonOpacity = settings.xCrossBalloonOpacity();
    boolean fullScreen = settings.fullScreen();
    int fixedBalloonDisposition = settings.xCrossBalloon();
    int plotX = plotMetrics.plotLeftX();
    int plotWidth = plotMetrics.plotWidth();
    int plotHeight = settings.height();
    float savedTextSize = m_paint.getTextSize();
    //balloon should have desired baseline fontsize for full screen and regular screen.
    float multiplier = fullScreen ? 1.3f : 1.1f;
    float maxFontSize = multiplier * baseFontSize;
    if (m_textSize == 0) {
      m_textSize = maxFontSize;
    }
    else {
      //if ever text size was decreased due to lack of space,
      //then we want to start with the same font size, to avoid flickering.
      m_textSize = Math.min(m_textSize, maxFontSize);
    }

    m_paint.setTextSize(maxFontSize);
    FontMetricsInt metricsInt = m_paint.getFontMetricsInt();
    // slightly restrain the distance between ascent & descent.
    float fontHeight = Math.abs(metricsInt.ascent);
    String timeStr = formatTime(time);
    Mode mode = settings.chartTraderMode();
    List labels = getLabels(rowIndex, timeStr, tickData, volumePrecision, type, rule, fullScreen, mode);
    int count = labels.size();
    // Example: fontHeight 20, spacing rate 0.5 and 5 rows give yInc 30 and a height of 30*5 + 4 =
    // 154.
    float yGap = 0.2f * fontHeight;
    float yInc = fontHeight + mode.bubbleLineSpacingRate() * fontHeight;
    float balloonHeight = yInc * count + yGap;

    float headersMaxWidth = getHeadersMaxWidth(labels);
    float valuesMaxWidth = getValuesMaxWidth(labels);
    // Padding of one fontHeight on each side, plus an extra fontHeight between the columns when
    // any value exists. Headers of 60 and values of 40 at fontHeight 20 give 20+60+40+20+20 = 160.
    float balloonWidth = fontHeight + headersMaxWidth + valuesMaxWidth + fontHeight;
    if (valuesMaxWidth > 0) {
      balloonWidth += fontHeight;
    }

    // ensure that the balloon width doesn't exceed the plot width.
    float allowedRelativeWidth = mode == Mode.impactApp ? 0.7f : ((0.8f * plotWidth) / balloonWidth);
    // ensure that balloon is completely inside the plot area.
    float allowedWidth = Math.min(allowedRelativeWidth, (float) plotHeight/ balloonHeight);
    // allowedWidth is a scale factor. With plotWidth 400 and width 160, the width factor is
    // 0.8*400/160 = 2. With height 100 and balloon height 154, the height factor is 0.65. The
    // minimum, 0.65, shrinks the font to 0.65 of the maximum. impactApp caps the factor at 0.7, so
    // it always shrinks.
    if (allowedWidth < 1) {
      float normalFontSize = Math.max(allowedWidth * maxFontSize, MIN_INDICATOR_FONT_SIZE);
      // remember minimum text size, so that we have sense how small balloon could be.
      m_textSize = Math.min(m_textSize, normalFontSize);
      m_paint.setTextSize(m_textSize);

      // recalculate variables for final font
      FontMetricsInt metricsIntUpd = m_paint.getFontMetricsInt();
      // slightly restrain the distance between ascent & descent.
      fontHeight = Math.abs(metricsIntUpd.ascent);
      yGap = 0.2f * fontHeight;
      yInc = fontHeight + mode.bubbleLineSpacingRate() * fontHeight ;
      balloonHeight = yInc * count + yGap;

      headersMaxWidth = getHeadersMaxWidth(labels);
      valuesMaxWidth = getValuesMaxWidth(labels);
      balloonWidth = fontHeight + headersMaxWidth + valuesMaxWidth + fontHeight;
      if (valuesMaxWidth > 0) {
        balloonWidth += fontHeight;
      }
    }
    // Kept as a running maximum; see m_rectWidth.
    m_rectWidth = Math.max(balloonWidth, m_rectWidth);

    // The left position that puts the balloon flush with the plot's right edge.
    float maxX = plotX + plotWidth - m_rectWidth;
    int offset = x - plotX;
    float rectLeft;
    if (mode == Mode.impactApp) {
      // Centered on the crosshair and clamped between 0 and plotWidth - m_rectWidth: x 30 with
      // width 100 gives max(-20, 0) = 0.
      rectLeft = Math.min(Math.max(x - m_rectWidth/2, 0), plotWidth - m_rectWidth);
    }
    else {
      // -1 means automatic placement
      if (fixedBalloonDisposition == -1) {
        // A crosshair in the right half puts the balloon at the left edge, and one in the left
        // half puts it at the right edge. For example, offset 250 in a 400 plot is past 200, so
        // the balloon goes at plotX.
        rectLeft = (offset > (plotWidth >> 1) ? plotX : maxX);
      }
      else {
        rectLeft = fixedBalloonDisposition;
      }
    }
    StringBuilder cd = new StringBuilder();
    if (count > 0) {
      //draw numbers
      int flags = m_paint.getFlags();
      m_paint.setAntiAlias(true);
      ChartLookAndFeel lookAndFeel = m_lookAndFeel;
      // balloon
      m_balloonRect.set(rectLeft, 1, rectLeft + m_rectWidth, balloonHeight);
      // The background alpha is 0.85 of the text alpha: opacity 1 gives int(216.75) = 216.
      m_chartPaintStyle.fillBalloonRect(m_g, m_paint, m_balloonRect, lookAndFeel, (int)(balloonOpacity * 216.75));
      int defaultTextColor = lookAndFeel.xCrossLabelColor();
      int textAlpha = (int) (255 * balloonOpacity);
      float x1 = rectLeft + fontHeight;
      boolean rtlInherited = BaseUIUtil.isInRtl();
      // The second column starts after the widest first-column entry plus a fontHeight gap. In
      // right-to-left layouts the values are in the first column, so valuesMaxWidth sets its
      // width.
      float x2 = x1 + fontHeight + (rtlInherited ? valuesMaxWidth : headersMaxWidth);
      float y = fontHeight * 0.2f;
      m_paint.setStyle(Paint.Style.FILL);
      for (int i = 0; i < count; i++) {
        ChartData.ChartLineHint chartLineHint = (ChartData.ChartLineHint)labels.get(i);
        int color = chartLineHint.color();
        // A color of -1 in a row means the default balloon text color.
        if (color == -1) {
          color = defaultTextColor;
        }

        m_paint.setColor(color);
        // Set after setColor, which would otherwise replace the alpha.
        m_paint.setAlpha(textAlpha);
        applyFontType(chartLineHint, m_paint);
        float lineY = y + fontHeight;

        String header = chartLineHint.header();
        String value = chartLineHint.value();
        if (cd.length() != 0) cd.append(" ");
        // Header-only rows are drawn alone. For CENTER gravity the offset subtracts fontHeight
        // because x1 already includes it: width 160, text 60 and fontHeight 20 give 50 - 20 = 30,
        // so the text starts at rectLeft + 50.
        if (value.length() == 0) {
          // if we don't have value, but have header, plot text in center.
          int textCenter = chartLineHint.textGravity();
          float textCenterOffset =  textCenter == Gravity.CENTER ? (m_rectWidth - fontWidth(header)) / 2 - fontHeight : 0;
          m_g.drawText(header, x1 + textCenterOffset, lineY, m_paint);
          cd.append(header);
        }
        else {
          m_g.drawText(rtlInherited ? value : header, x1, lineY, m_paint);
          m_g.drawText(rtlInherited ? header : value, x2, lineY, m_paint);
          cd.append(header).append(" ").append(value);
        }
        y += yInc;
      }

      //text to speak. this method is called every time XCROSS is rendered, hence we have to regenerate it every time.
      m_contentDescription = cd.toString();

      // Restores full alpha and the saved flags, which undoes the anti-alias change.
      m_paint.setAlpha(255);
      m_paint.setFlags(flags);
    }

    m_paint.setTextSize(savedTextSize);

    if (mode == Mode.impactApp) {
      // impactApp returns the crosshair x unchanged.
      return x;
    }

    // scale of displacements in last 1/8 part of the plotWidth
    float szDisp = m_rectWidth / 8;
    int ret;
    if (rectLeft == plotX) {
      ret = offset < (m_rectWidth + szDisp) && offset < (maxX - szDisp) ? (int)maxX : plotX;
    }
    else {
      ret = (offset > (maxX - szDisp)) && (offset > (m_rectWidth + szDisp)) ? plotX : (int)maxX;
    }

    return ret;
  }

  public String formatTime(long time) {
    // Formats the tick time as month, day, hour and minute for the balloon's time row.
    return DateFormatter.FORMAT_MONTH_DAY_HOUR_MINUTE.format(new Date(time));
  }

  @Override public void drawChartCorner(int x, int y, boolean tabPanelVisible) {
    // Draws nothing unless the overlay toolbar has created a corner painter.
    if (m_cornerPainter != null) {
      m_cornerPainter.drawChartCorner(m_g, m_lookAndFeel, x, y, tabPanelVisible);
    }
  }

  public String onTouchEvent(MotionEvent event, PointF globalLocation) {
    // Touches are passed to the corner painter only while it exists; otherwise the result is null.
    return m_cornerPainter != null? m_cornerPainter.onTouchEvent(event, globalLocation) : null;
  }

  public final float getHeadersMaxWidth(List labels) {
    // Each hint's typeface is applied before measuring because bold text is wider. The last hint's
    // typeface stays on the paint.
    float headersWidth = 0;
    int count = labels.size();
    for (int i = 0; i < count; i++) {
      ChartData.ChartLineHint hint = (ChartData.ChartLineHint)labels.get(i);
      applyFontType(hint, m_paint);
      headersWidth = Math.max(headersWidth, fontWidth(hint.header()));
    }

    return headersWidth;
  }

  public final void applyFontType(ChartData.ChartLineHint hint, Paint paint) {
    // font type 1 is bold
    Typeface type = hint.fontType() == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    paint.setTypeface(type);
  }

  public final float getValuesMaxWidth(List labels) {
    int count = labels.size();
    float valuesWidth = 0;
    for (int i = 0; i < count; i++) {
      ChartData.ChartLineHint hint = (ChartData.ChartLineHint)labels.get(i);
      String value = hint.value();
      // Rows with empty values are skipped, so the result is 0 when no row has a value.
      if (value.length() != 0) {
        applyFontType(hint, m_paint);
        valuesWidth = Math.max(valuesWidth, fontWidth(value));
      }
    }

    return valuesWidth;
  }

  public final List getLabels(int rowIndex, String timeStr, TickData tickData, long volumePrecision, ChartType type,
      PriceRule rule, boolean fullScreen, Mode mode) {
    // Builds the balloon rows and, as a side effect, replaces m_lastBalloonData. impactApp adds a
    // bold centered price row and a time row, and for non-LINE charts open/close/high/low strings
    // plus change. Other modes add the time and, for LINE charts, the close, both only when not
    // full screen or in price-select mode. Non-LINE charts get four rows, relabeled for bid/ask
    // sources, and closeStr becomes null.
    boolean bidAskPriceSource = isBidAskPriceSource();
    long downUpVal = tickData.close();
    CharSequence closeStr = PriceFormatFactory.strValue(downUpVal, volumePrecision, rule);
    BalloonData.BalloonBarData balloonBarData = null;
    List labels = new ArrayList();
    if (mode == Mode.impactApp) {
      closeStr = addCurrencyIfNeeded(closeStr);
      // bold, centered price line
      labels.add(new ChartData.ChartLineHint(closeStr.toString(), "", -1, 1, Gravity.CENTER));
      labels.add(new ChartData.ChartLineHint(timeStr, "", -1));
      if (type != ChartType.LINE) {
        String openStr = PriceFormatFactory.strValue(tickData.open(), volumePrecision, rule);
        String closeValStr = PriceFormatFactory.strValue(downUpVal, volumePrecision, rule);
        String highStr = PriceFormatFactory.strValue(tickData.high(), volumePrecision, rule);
        String lowStr = PriceFormatFactory.strValue(tickData.low(), volumePrecision, rule);
        String changePctStr = "";
        if (rowIndex > 0) {
          // Change against the previous row's close: a previous close of 200 and a close of 210
          // give 100*(1.05 - 1) = 5, shown as "+5%". Negative values keep the formatter's minus
          // sign. Row 0 leaves the string empty.
          double change = 100*((double)downUpVal/data().tickData(rowIndex-1).close()-1);
          changePctStr = CHANGE_PCT_FORMAT.format(change);
          changePctStr = (change > 0 ? "+" : "") + changePctStr + "%";
        }
        balloonBarData = new BalloonData.BalloonBarData(openStr, closeValStr, highStr, lowStr, changePctStr);
      }
    }
    else {
      boolean priceSelect = mode == Mode.priceSelect;
      if (!fullScreen || priceSelect) {
        labels.add(new ChartData.ChartLineHint(timeStr, "", -1));
      }
      if (type == ChartType.LINE) {
        if (!fullScreen || priceSelect) {
          labels.add(new ChartData.ChartLineHint(closeStr.toString(), "", -1));
        }
      }
      else {
        labels.add(new ChartData.ChartLineHint(L.getString(bidAskPriceSource ? R.string.MAX_ASK : R.string.HIGH).toUpperCase(),
            PriceFormatFactory.strValue(tickData.high(), volumePrecision, rule), -1));
        labels.add(new ChartData.ChartLineHint(L.getString(bidAskPriceSource ? R.string.MIN_BID : R.string.LOW).toUpperCase(),
            PriceFormatFactory.strValue(tickData.low(), volumePrecision, rule), -1));
        long openVal = tickData.open();
        labels.add(new ChartData.ChartLineHint(L.getString(bidAskPriceSource ? R.string.TIME_AVG_BID : R.string.OPEN).toUpperCase(),
            PriceFormatFactory.strValue(openVal, volumePrecision, rule), -1));
        long closeVal = downUpVal;
        labels.add(new ChartData.ChartLineHint(L.getString(bidAskPriceSource ? R.string.TIME_AVG_ASK : R.string.CLOSE).toUpperCase(),
            PriceFormatFactory.strValue(closeVal, volumePrecision, rule), -1));
        closeStr = null;
      }
      // Study rows are appended after the price rows only when charts studies are enabled in the
      // config.
      if (Config.INSTANCE.chartStudies()) {
        addStudyData(rowIndex, rule, labels);
      }
    }
    m_lastBalloonData = new BalloonData(timeStr, closeStr, balloonBarData);
    return labels;
  }

  /** Returns the value unchanged; subclasses may add a currency. */
  public CharSequence addCurrencyIfNeeded(CharSequence strValue) {
    return strValue;
  }

  public final void addStudyData(int rowIndex, PriceRule rule, List labels) {
    // A null study list adds nothing.
    List studyData = data().studyData(rowIndex, rule);
    if (studyData != null) {
      labels.addAll(studyData);
    }
  }

  /**
   * No price level line is drawn by this painter.
   */
  @Override public void drawPriceLevelLine(int startX, int rightGraphPartWidth, Scaler openLowDiffScaler) {
  }

  public void updateMinMax(MinMax minMax, int startRowIndex, int endRowIndex) {
    ChartType chartType = m_data.chartType();
    // ZERO_BAR and LINE charts use one value per row as both min and max; other types pass the
    // whole tick.
    boolean closeOnly = (chartType == ChartType.ZERO_BAR || chartType == ChartType.LINE);

    int size = m_data.size();
    // The end index is inclusive and clipped to the data size: 5..200 with 100 rows scans 5..99.
    for (int i = startRowIndex; i <= endRowIndex && i < size; i++) {
      if (closeOnly) {
        long value = m_data.value(i);
        minMax.updateMinMax(value, value);
      }
      else {
        ChartData.updateMinMax(m_data.tickData(i), minMax);
      }
    }
  }

  public Canvas graphics() { return m_g; }
  public ChartLookAndFeel lookAndFeel() { return m_lookAndFeel; }
  public void destroy() {
    // Paint requests stop from then on, because drawAllowed() returns false.
    m_doPaint = false;
  }
  @Override public boolean drawAllowed() { return m_doPaint; }

  /** @return the m_lastBalloonData */
  public BalloonData lastBalloonData() {
    // The strings from the most recent getLabels call, or null before the first balloon.
    return m_lastBalloonData;
  }

  public String contentDescription() {
    return m_contentDescription;
  }

  public void lineSize(int lineSize) {
    // Overrides the lazily loaded size; 0 makes lineSize() reload it.
    m_lineSize = lineSize;
  }

  public static class BalloonData {
    /**
     * Snapshot of one balloon. priceStr is null for non-LINE charts outside impactApp, and
     * balloonBarData is non-null only in impactApp for non-LINE charts.
     */
    public BalloonData(String timeStr, CharSequence priceStr, BalloonBarData balloonBarData) {
      m_timeStr = timeStr;
      m_priceStr = priceStr;
      m_balloonBarData = balloonBarData;
    }

    public BalloonBarData balloonBarData() {
      return m_balloonBarData;
    }

    /** Value of current position. */
    public CharSequence priceStr() {
      return m_priceStr;
    }

    /** Time of current position. */
    public String timeStr() {
      return m_timeStr;
    }

    public final String m_timeStr;
    public final CharSequence m_priceStr;
    public final BalloonBarData m_balloonBarData;

    public static class BalloonBarData {
      public BalloonBarData(String openStr, String closeStr, String highStr, String lowStr, String changePctStr) {
        m_openStr = openStr;
        m_closeStr = closeStr;
        m_highStr = highStr;
        m_lowStr = lowStr;
        m_changePctStr = changePctStr;
      }

      /**
       * Copies the other instance's close string in as the volume. This is the only field that can
       * change after construction.
       */
      public void applyVolumeData(BalloonBarData balloonBarData) {
        m_volumeStr = balloonBarData.closeStr();
      }

      /** Open ticks value. */
      public String openStr() {
        return m_openStr;
      }

      /** Volume value. */
      public String volumeStr() {
        return m_volumeStr;
      }

      /** Close ticks value. */
      public String closeStr() {
        return m_closeStr;
      }

      /** High ticks value. */
      public String highStr() {
        return m_highStr;
      }

      /** Low ticks value. */
      public String lowStr() {
        return m_lowStr;
      }

      /** % of change by price during current period */
      public String changePctStr() {
        return m_changePctStr;
      }

      public final String m_openStr;
      public final String m_closeStr;
      public final String m_highStr;
      public final String m_lowStr;
      public final String m_changePctStr;
      public String m_volumeStr;
    }
  }
}
