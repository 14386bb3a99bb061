/*
 * Models one horizontal line on a price chart, such as an order, an alert or a price level, and
 * holds its price, its touch and drag state, and the code that draws it. One of the sync methods
 * or a setter fills in the price and the descriptions. Then measure builds the touch rectangle
 * from the scaled price. Touch handling goes through drag, finishDrag and applyDy, which turn a
 * pixel offset into a rounded, bounded price. paint draws the line, the price tag and the side
 * marker, and for a focused line with no side it also draws a buy/sell bubble whose halves store
 * the hit rectangles that hitAnyRect and highlightBuySell read.
 */
package com.lannelor.shared.chart;

import alerts.AlertsDataRecord;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.ViewConfiguration;

import androidx.core.graphics.ColorUtils;

import chart.ChartPaintSettings;
import chart.ChartPlotMetrics;
import chart.Scaler;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AttachOrderData;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;

import control.Record;
import control.Side;

import java.util.List;
import java.util.regex.Matcher;

import orders.OrderDataRecord;
import orders.OrderStatusRecord;
import orders.OrderTypeToken;

import utils.S;

/**
 * Chart's trader line and other lines added on price chart.
 */
public class ChartTraderLine {

  /**
   * Pixel sizes are read from dimension resources once, when the class loads, and shared by every
   * line.
   */
  public static final int LEFT_GAP = L.getDimensionPixels(R.dimen.chart_trader_left_gap);
  public static final int MARKER_TEXT_RIGHT_GAP = L.getDimensionPixels(R.dimen.chart_trader_marker_text_right_gap);
  public static final int MARKER_TEXT_LEFT_GAP = L.getDimensionPixels(R.dimen.chart_trader_marker_text_left_gap);
  /**
   * This is half the platform touch slop. applyDy uses it as the offset needed to start a drag,
   * and finishDrag uses it as the change needed to accept a new release offset. It needs the app
   * instance to exist when the class loads.
   */
  public static final int MIN_DRAG_AMOUNT = ViewConfiguration.get(SharedFactory.getTwsApp().instance().getApplicationContext()).getScaledTouchSlop() / 2;
  public static final int PRIMARY_LINE_HEIGHT = L.getDimensionPixels(R.dimen.chart_trader_primary_line_height);
  public static final int SECONDARY_LINE_HEIGHT = L.getDimensionPixels(R.dimen.chart_trader_secondary_line_height);
  public static final int FOCUSED_LINE_HEIGHT = L.getDimensionPixels(R.dimen.chart_trader_focused_line_height);
  public static final int BUBBLE_ARROW_RADIUS = L.getDimensionPixels(R.dimen.chart_trader_bubble_arrow_radius);
  public static final int BUBBLE_CORNER_RADIUS = L.getDimensionPixels(R.dimen.chart_trader_bubble_corner_radius);
  public static final int BUBBLE_WIDTH = L.getDimensionPixels(R.dimen.chart_trader_bubble_width);
  public static final int BUBBLE_HEIGHT = L.getDimensionPixels(R.dimen.chart_trader_bubble_height);

  public final ChartTraderLineType m_type;
  public final Long m_orderId;
  /**
   * Stays at Double.MAX_VALUE until a sync method or setter assigns a real price.
   */
  public double m_price = Double.MAX_VALUE;
  public String m_priceStr;
  public boolean m_touchable = true;
  public boolean m_movable = true;
  /**
   * Set by a completed drag. It overrides m_price in getPriceOrChanged until
   * resetChangedOrderLines clears it.
   */
  public Double m_changedPrice;
  public boolean m_touched;
  public boolean m_focused;
  public boolean m_faded;
  /**
   * Filled by measure and zeroed there when the line has no description.
   */
  public final RectF m_hitRect = new RectF();
  /**
   * Becomes true once a drag offset reaches MIN_DRAG_AMOUNT. m_dy is the last accepted pixel
   * offset, and paint shifts the line by it.
   */
  public boolean m_dragStarted;
  public float m_dy;
  /**
   * Inclusive bounds that applyDy clamps to; null means no bound on that side.
   */
  public Double m_minPrice;
  public Double m_maxPrice;
  public String m_description;
  public String m_descriptionShort;
  public String m_descriptionLong;
  public ChartTraderLinePriceType m_priceType;
  public Side m_side;
  public OrderDataRecord m_orderRecord;
  /**
   * When set, paint uses gray instead of the type's background color.
   */
  public boolean m_guessPrice;
  public boolean m_highlightBuyBtn;
  public boolean m_highlightSellBtn;
  /**
   * Replaced each time the bubble is painted and null until then; hit tests treat null as a miss.
   */
  public RectF m_buyHitRect;
  public RectF m_sellHitRect;
  public boolean m_isPrimary;
  /**
   * Reused by every getTextBounds call in the paint methods, so their contents only hold for the
   * text measured just before.
   */
  public final Rect m_sharedPriceBounds = new Rect();
  public final Rect m_sharedLabelBounds = new Rect();
  /**
   * Only ever grows, so the price tag keeps a steady width as the price text gets shorter.
   */
  public float m_maxTextWidth;

  public ChartTraderLine(ChartTraderLineType type, Long orderId) {
    m_type = type;
    m_orderId = orderId;
  }

  /**
   * Flags are appended only when they are set, and changedPrice only when it is non-null.
   */
  @Override public String toString() {
    StringBuilder sb = new StringBuilder("ChartTraderLine{ ");
    sb.append("type=").append(m_type);
    sb.append(", orderId=").append(m_orderId);
    sb.append(", price=").append(m_price);
    sb.append(m_changedPrice != null ? ", changedPrice=" + m_changedPrice : "");
    sb.append(m_focused ? ", focused" : "");
    sb.append(m_touched ? ", touched" : "");
    sb.append(m_faded ? ", faded" : "");
    sb.append(m_movable ? ", movable" : "");
    sb.append(m_touchable ? ", touchable" : "");
    sb.append(", description='").append(m_description).append('\'');
    sb.append('}');
    return sb.toString();
  }

  /**
   * Uses the exit-strategy chart description when present and the order description otherwise, the
   * same text serving as long and short description. The price comes from the calculated dominant
   * price. Unlike the OrderDataRecord overload, this one never stores the record.
   */
  public boolean syncWithOrder(OrderStatusRecord order, PriceFormatter priceFormatter) {
    String orderType = order.orderType();
    Character side = order.side();
    String exitStrategyChartDescription = order.exitStrategyChartDescription();
    String wandDescription = BaseUtils.isNull(exitStrategyChartDescription) ? order.orderDescription() : exitStrategyChartDescription;
    String orderDescription = wandDescription;
    String orderShortDescription = wandDescription;
    String orderDisplayPrice = order.getCalculatedDominantPrice();
    String orderStatus = order.orderStatus();
    return syncWithOrder(priceFormatter, orderType, side, orderDescription, orderShortDescription, orderDisplayPrice, orderStatus);
  }

  /**
   * Display price is chosen in order: the average fill price if useAvgPrice holds, else the
   * contract's mark price when the order type uses it, else the dominant price. currentContract is
   * only read in the mark-price branch. The record is kept only when the core sync succeeds.
   */
  public boolean syncWithOrder(OrderDataRecord order, PriceFormatter priceFormatter, Record currentContract) {
    if (ChartTraderModel.extraLogs()) {
      S.debug("syncWithOrder: " + order);
    }
    String orderType = order.orderType();
    Character side = order.side();
    String orderDescription = order.priceWandOrderDescription();
    String orderShortDescription = order.orderDescription();
    String orderDisplayPrice = useAvgPrice(order)
                           ? order.avgPrice() 
                           : useMarkPrice(order) 
                           ? currentContract.markPrice() 
                           : order.dominantPrice();
    String orderStatus = order.orderStatus();
    boolean result = syncWithOrder(priceFormatter, orderType, side, orderDescription, orderShortDescription, orderDisplayPrice, orderStatus);
    if (result) {
      m_orderRecord = order;
    }
    return result;
  }

  /**
   * Looks up the order type token and lets AttachOrderData decide whether that type is priced from
   * the mark price.
   */
  public final boolean useMarkPrice(OrderDataRecord order) {
    OrderTypeToken orderTypeToken = OrderTypeToken.getByKey(order.orderType());
    return AttachOrderData.useMarkPrice(orderTypeToken);
  }
  
  /**
   * True for status "Filled" or for a positive cumulative fill; a null fill counts as none. For
   * example, status "Submitted" with cumFill 0 gives false, and with cumFill 5 gives true.
   */
  public final boolean useAvgPrice(OrderDataRecord order) {
    if (BaseUtils.equals(order.orderStatus(), "Filled")) {
      return true;
    } else {
      Number cumFill = order.cumFill();
      return cumFill != null && cumFill.doubleValue() > 0d;
    }
  }

  /**
   * Returns false, leaving the price unchanged, when the order type has no token, when the
   * description or price is null, or when the price does not parse. Once the token is found, the
   * short description, the long description and the side are already overwritten, even if a later
   * step fails. On success it sets the description, the price string, the price and possibly a
   * lower bound.
   */
  public final boolean syncWithOrder(PriceFormatter priceFormatter, String orderType, Character side, String orderDescription, String orderShortDescription, 
                                String orderDisplayPrice, String orderStatus) {
    boolean extraLogs = ChartTraderModel.extraLogs();
    OrderTypeToken orderTypeToken = OrderTypeToken.getByKey(orderType);
    if (extraLogs) {
      S.debug(" orderType: " + orderType + "; orderTypeToken: " + orderTypeToken);
    }
    if (orderTypeToken != null) {
      m_descriptionShort = orderTypeToken.displayShortName();
      m_descriptionLong = orderShortDescription;
      m_side = Side.get(side);
      if (extraLogs) {
        S.debug("     orderDisplayPrice: " + orderDisplayPrice + "; side=" + m_side + "; description=" + orderDescription);
      }
      if (BaseUtils.isNotNull(orderDescription) && BaseUtils.isNotNull(orderDisplayPrice)) {
        m_description = orderDescription;
        m_priceStr = orderDisplayPrice;
        if (BaseUtils.isNotNull(m_priceStr)) {
          Double parsedPrice = priceFormatter.parse(m_priceStr);
          if (parsedPrice != null) {
            m_price = parsedPrice;
            double priceStep = priceFormatter.getPriceStep(parsedPrice);
            // When negative prices are disallowed, dragging is floored at zero or at one price
            // step. For example, with zero disallowed and a step of 0.01 at this price, m_minPrice
            // becomes 0.01.
            if (!priceFormatter.allowNegativePrice()) {
              minPrice(priceFormatter.allowZeroPrice() ? 0d : priceStep);  
            }
            if (extraLogs) {
              S.debug("     price=" + parsedPrice);
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * The matcher must already have matched and its group 1 must hold text Double.parseDouble
   * accepts. Otherwise Matcher.group or parseDouble throws before the price is set.
   */
  public void syncWithAlert(AlertsDataRecord alert, Matcher m) {
    m_description = alert.name();
    m_priceStr = m.group(1);
    m_price = Double.parseDouble(m_priceStr);
  }

  /**
   * Replaces the current description with the price type's own description.
   */
  public void setPriceType(ChartTraderLinePriceType priceType) {
    m_description = priceType.description();
    m_priceType = priceType;
  }

  /**
   * Keeps m_price and the formatted m_priceStr in step.
   */
  public void setPriceAndStr(double price, PriceFormatter priceFormatter) {
    m_price = price;
    m_priceStr = priceFormatter.formatPrice(price);
  }

  public boolean hitRect(float x, float y) {
    return hitRect(x, y, m_hitRect);
  }

  /**
   * True when the point is inside the line itself or inside either bubble half.
   */
  public boolean hitAnyRect(float x, float y) {
    return hitRect(x, y, m_hitRect) || hitRect(x, y, m_buyHitRect) || hitRect(x, y, m_sellHitRect);
  }

  public static boolean hitRect(float x, float y, RectF rect) {
    return rect != null && rect.contains(x, y);
  }

  /**
   * Both flags are recomputed on each call, so moving off a button clears its highlight.
   */
  public void highlightBuySell(float x, float y) {
    m_highlightBuyBtn = hitRect(x, y, m_buyHitRect);
    m_highlightSellBtn = hitRect(x, y, m_sellHitRect);
  }

  /**
   * Buy wins if both flags are set; null means neither button is highlighted.
   */
  public SelectedButton highlightedBtn() {
    return m_highlightBuyBtn ? SelectedButton.BUY : m_highlightSellBtn ? SelectedButton.SELL : null;
  }

  public enum SelectedButton {
    BUY,
    SELL;

    SelectedButton() {
    }
  }

  public double getPriceOrChanged() {
    return m_changedPrice == null ? m_price : m_changedPrice;
  }

  /**
   * Only updates the drag offset, through applyDy, for paint to preview. The price itself is
   * committed in finishDrag.
   */
  public void drag(float dy, long priceFactor, Scaler yScaler, PriceFormatter priceFormatter) {
    applyDy(dy, priceFactor, yScaler, "drag", priceFormatter);
  }

  /**
   * If the release offset is within MIN_DRAG_AMOUNT of the last accepted offset, the old offset is
   * kept, so a small slip on release does not move the price. When applyDy returns null, because
   * no drag ever started, all state stays as it was.
   */
  public void finishDrag(float dy, long priceFactor, Scaler yScaler, PriceFormatter priceFormatter) {
    if (Math.abs(dy - m_dy) > MIN_DRAG_AMOUNT) {
      m_dy = dy;
    }
    Double changedPrice = applyDy(m_dy, priceFactor, yScaler, "finishDrag", priceFormatter);
    // Commits the price and clears the offset, so paint draws the line at m_changedPrice with no
    // extra shift.
    if (changedPrice != null) {
      m_changedPrice = changedPrice;
      m_dy = 0;
      m_dragStarted = false;
    }
  }

  /**
   * Recomputes at offset zero, which resets m_dy to 0 when the original price lies within the
   * bounds. m_dragStarted itself is left set.
   */
  public void cancelDragIfStarted(long priceFactor, Scaler yScaler, PriceFormatter priceFormatter) {
    if (m_dragStarted) {
      applyDy(0, priceFactor, yScaler, "cancelDrag", priceFormatter);
    }
  }

  /**
   * Returns null until a drag has started. After that, any offset, even a small one, is turned
   * into a price, rounded by the formatter and clamped to the bounds, each bound inclusive. m_dy
   * is updated only when no clamping happened, so the drawn line stops at its last in-range
   * position. For example, with m_minPrice 10.00 and an offset that maps to 9.98, it returns 10.00
   * and keeps the previous m_dy.
   */
  public final Double applyDy(float dy, long priceFactor, Scaler yScaler,
                         String source, PriceFormatter priceFormatter) {
    if (!m_dragStarted) {
      if (Math.abs(dy) >= MIN_DRAG_AMOUNT) {
        m_dragStarted = true;
      } else {
        return null;
      }
    }
    double dragPrice = calcDragPrice(dy, priceFactor, yScaler);
    double dragPriceRounded = priceFormatter.applyFormat(dragPrice);
    boolean bounded = false;
    if (m_minPrice != null && dragPriceRounded <= m_minPrice) {
      dragPriceRounded = m_minPrice;
      bounded = true;
    }
    if (m_maxPrice != null && dragPriceRounded >= m_maxPrice) {
      dragPriceRounded = m_maxPrice;
      bounded = true;
    }
    if (!bounded) m_dy = dy;
    if (ChartTraderModel.extraLogs()) {
      String formatted = priceFormatter.formatPrice(dragPriceRounded);
      S.debug(source + ": dy=" + dy + "; getPriceOrChanged=" + getPriceOrChanged() + "; dragPrice=" + dragPrice + "; dragPriceRounded=" + dragPriceRounded + "; formatted=" + formatted);
    }
    return dragPriceRounded;
  }

  /**
   * Converts the price to the chart's long value with priceFactor, scales that to a pixel row,
   * adds dy and unscales back. For example, with factor 100, 12.34 becomes 1234; if the shifted
   * row unscales to 1220, the result is 12.2.
   */
  public final double calcDragPrice(float dy, long priceFactor, Scaler yScaler) {
    double initialPrice = getPriceOrChanged();
    // Applying price according to current zooming scale.
    int lineY = yScaler.scale(Math.round(initialPrice * priceFactor));
    float draggedLineY = lineY + dy;
    long rawValue = yScaler.unscale(draggedLineY);
    return (double)rawValue / priceFactor;
  }

  /**
   * Leaves the touch rectangle empty when there is no description, so hitRect never matches such a
   * line.
   */
  public void measure(ChartPaintSettings settings, ChartPlotMetrics plotMetrics,
                      float textSize, ChartTraderModel model) {
    if (description() != null) {
      long scaled = Math.round(getPriceOrChanged() * model.factor());
      int lineY = plotMetrics.yScaler().scale(scaled);
      int x1 = plotMetrics.plotLeftX();
      int x2 = settings.getRight();
      // The touch band is 1.8 times the text size, centered on the line. For example, text size 20
      // gives 36 px, 18 px above and 18 px below the line's row, spanning from the plot's left
      // edge to the settings' right edge.
      float lineHeight = textSize * 1.8f;
      float y1 = lineY - lineHeight / 2;
      float y2 = lineY + lineHeight / 2;
      m_hitRect.set(x1, y1, x2, y2);
    } else {
      m_hitRect.set(0, 0, 0, 0);
    }
  }

  public void paint(Canvas canvas, Paint paint, Paint bgPaint, Paint clearPaint,
                    ChartPaintSettings settings, ChartPlotMetrics plotMetrics,
                    float textSize, ChartLookAndFeel lookAndFeel, ChartTraderModel model) {
    String description0 = description();
    String description = description0;
    if (description != null) {
      // A touched, focused or dragged line shows its short description when one is set.
      boolean highlighted = m_touched || m_focused || m_dragStarted;
      if (highlighted && BaseUtils.isNotNull(m_descriptionShort)) {
        description = m_descriptionShort;
      }
      double priceOrChanged = getPriceOrChanged();
      long factor = model.factor();
      double value = priceOrChanged * factor;
      long round = Math.round(value);
      int y = plotMetrics.yScaler().scale(round);
      if (ChartTraderModel.extraLogs()) {
        S.debug(" ChartTraderLine.paint() PriceOrChanged=" + priceOrChanged + "; factor=" + factor + "; value=" + value + "; round=" + round + "; lineY=" + y + "; " + this);
      }
      int bgColor = m_guessPrice ? Color.GRAY : m_type.getBgColor(lookAndFeel, this);
      int fgColor = m_type.getFgColor(lookAndFeel, this);
      int x1 = plotMetrics.plotLeftX();
      int x2 = plotMetrics.plotRightX();
      float markHeight = textSize * 1.6f;
      float lineHeight = textSize * 1.8f;
      // While an offset is pending, the line is drawn at y + m_dy, and the price shown is the
      // unscaled price at that row, not the stored price.
      if (m_dy != 0) {
        float draggedLineY = y + m_dy;
        long unscaled = plotMetrics.yScaler().unscale(draggedLineY);
        double dragPrice = unscaled / (double)factor;
        priceOrChanged = dragPrice;
        if (ChartTraderModel.extraLogs()) {
          S.debug("  dy=" + m_dy + "; draggedLineY=" + draggedLineY + "; draggedValue=" + unscaled + "; dragPrice=" + dragPrice);
        }
        y = (int)draggedLineY;
      }
      String priceStr = model.formatPrice(priceOrChanged);
      if (ChartTraderModel.extraLogs()) S.debug("   priceStr=" + priceStr + "; " + this);
      // Baseline that roughly centers the text vertically on the line; the marker label uses the
      // same baseline.
      float textY = y + textSize / 2 - paint.getFontMetrics().descent / 2;
      float labelY = textY;
      int rigthGap = settings.getRight();

      // LightingColorFilter multiplies each channel and then adds a value. The dark theme scales
      // channels by 0x80/0xFF with nothing added; the light theme scales by 0xAA/0xFF and adds
      // 0x50 to wash colors toward gray.
      if (isFaded()) {
        boolean darkTheme = TwsThemeUtils.isDarkTheme(SharedFactory.getTwsApp().instance());
        int mul = darkTheme ? 0x808080 : 0xAAAAAA;
        int add = darkTheme ? 0 : 0x505050;
        LightingColorFilter colorFilter = new LightingColorFilter(mul, add);
        paint.setColorFilter(colorFilter);
      }

      paintLine(canvas, paint, clearPaint, lookAndFeel, plotMetrics.plotTopY(), x1, x2, y, lineHeight, bgColor);
      // The line type decides whether the price tag shows in the current highlight state.
      if (m_type.paintPrice(highlighted)) {
        paintPrice(canvas, paint, bgPaint, priceStr, y, lineHeight, fgColor, bgColor, textY, rigthGap, x2);
      }
      // The left-side marker is skipped for lines with no side and for an empty description.
      if (m_side != Side.NO_SIDE && !BaseUtils.isNull(description)) {
        paintMarker(canvas, paint, bgPaint, description, y, labelY, markHeight, x2, bgColor, fgColor);
      }

      // Clears the fade filter so later drawing with this shared paint is not faded.
      paint.setColorFilter(null);
    }
  }

  /**
   * Draws a pill at LEFT_GAP holding the description. The label may use at most half the width
   * between LEFT_GAP and x2. A label that is too wide is cut to a character count in proportion
   * and then given "..."; for example, 40 characters measuring 200 px against a 100 px limit are
   * cut to 20 characters plus the dots.
   */
  public final void paintMarker(Canvas canvas, Paint paint, Paint touchedPaint, String description, int lineY, float labelY, float markHeight, int x2, int bgColor, int fgColor) {
    float radius = markHeight / 2;
    float bgX1 = LEFT_GAP;
    int origLabelLen = description.length();
    paint.getTextBounds(description, 0, origLabelLen, m_sharedLabelBounds);
    float labelWidth = m_sharedLabelBounds.width();
    float maxLabelWidth = 0.5f * (x2 - bgX1);
    int labelLen = origLabelLen;
    if (maxLabelWidth < labelWidth) {
      float fitLenFloat = labelLen * maxLabelWidth / labelWidth;
      int fitLen = (int)fitLenFloat;
      description = description.substring(0, fitLen) + "...";
      labelLen = description.length();
      paint.getTextBounds(description, 0, labelLen, m_sharedLabelBounds);
      labelWidth = m_sharedLabelBounds.width();
    }
    // Pill width is the label plus markHeight, which leaves one radius of padding on each side of
    // the text.
    float bgX2 = labelWidth + markHeight + bgX1;
    float bgY1 = lineY - radius;
    float bgY2 = lineY + radius;
    RectF bgRect = new RectF(bgX1, bgY1, bgX2, bgY2);
    // A touched or focused line draws its background with the second paint.
    Paint labelPaint = m_touched || m_focused ? touchedPaint : paint;
    labelPaint.setColor(bgColor);
    canvas.drawRoundRect(bgRect, radius, radius, labelPaint);
    paint.setColor(fgColor);
    canvas.drawText(description, bgX1 + radius, labelY, paint);
  }

  /**
   * Draws a tag whose right edge sits at rigthGap and whose arrow tip points left toward the line.
   * The width comes from m_maxTextWidth, not the current text, so the tag does not shrink.
   */
  public final void paintPrice(Canvas canvas, Paint paint, Paint touchedPaint, String priceStr, int lineY, float lineHeight, int fgColor, int bgColor,
                                   float textY, int rigthGap, int x2) {
    float halfHeight = lineHeight / 2;
    paint.getTextBounds(priceStr, 0, priceStr.length(), m_sharedPriceBounds);
    float realPriceTextWidth = m_sharedPriceBounds.width();
    m_maxTextWidth = Math.max(m_maxTextWidth, realPriceTextWidth);
    float priceTextWidth = m_maxTextWidth;
    float rightGap = MARKER_TEXT_RIGHT_GAP;
    float bgX2 = rigthGap;
    float textX = bgX2 - priceTextWidth - rightGap;
    float bgX1 = textX - MARKER_TEXT_LEFT_GAP;
    // The arrow tip lies a quarter of the line height to the left of the tag body.
    float yOffset = halfHeight / 2;
    float x0 = bgX1 - yOffset;
    // Keep the marker tip from going past the plot's right edge.
    float overflow = x0 - x2;
    // For example, with x0 at 510 and x2 at 500, the overflow is 10. The tip and the body's left
    // edge move left by 10, and the text moves left by 5.
    if (overflow > 0) {
      x0 -= overflow;
      bgX1 -= overflow;
      textX -= overflow / 2f;
    }
    // y1 is the bottom edge and y2 the top edge, since screen y grows downward. yUp and yDown are
    // the arrow's shoulders, a quarter line height below and above the line.
    float y1 = lineY + halfHeight;
    float y2 = lineY - halfHeight;
    float y0 = lineY;
    float yUp = y0 + yOffset;
    float yDown = y0 - yOffset;

    // Outline order: tip, upper shoulder, top left, top right, bottom right, bottom left, lower
    // shoulder and back to the tip.
    Path bgPath = new Path();
    bgPath.moveTo(x0, y0);
    bgPath.lineTo(bgX1, yDown);
    bgPath.lineTo(bgX1, y2);
    bgPath.lineTo(bgX2, y2);
    bgPath.lineTo(bgX2, y1);
    bgPath.lineTo(bgX1, y1);
    bgPath.lineTo(bgX1, yUp);
    bgPath.lineTo(x0, y0);

    Paint bgPaint = m_touched || m_focused ? touchedPaint : paint;
    bgPaint.setColor(bgColor);
    canvas.drawPath(bgPath, bgPaint);
    paint.setColor(fgColor);

    canvas.drawText(priceStr, textX, textY, paint);
  }

  /**
   * The line runs a quarter line height past x2 so it meets the price tag's arrow tip. A focused
   * line first gets a wide halo at alpha 23 out of 255 under the normal stroke.
   */
  public final void paintLine(Canvas canvas, Paint paint, Paint clearPaint, ChartLookAndFeel lookAndFeel, int y1, int x1, int x2, final int lineY,
                                   float lineHeight, int bgColor) {
    int arrowLen = (int)(lineHeight / 4);
    int lineX2 = x2 + arrowLen;
    if (isFocused()) {
      paint.setColor(BaseUIUtil.setAlpha(bgColor, 23));
      int lineWidth = FOCUSED_LINE_HEIGHT;
      paint.setStrokeWidth(lineWidth);
      canvas.drawLine(x1, lineY, lineX2, lineY, paint);
      paint.setColor(bgColor);
      paint.setStrokeWidth(SECONDARY_LINE_HEIGHT);

      if (!m_dragStarted && (m_touched || m_focused)) {
        // arrowSubLen is half the halo width. Passing it positive and then negated draws chevron
        // pairs below and above the line's center.
        int arrowSubLen = lineWidth / 2;
        int xMid = (x1 + x2) / 2;
        int xLeft = xMid - arrowSubLen;
        int xRight = xMid + arrowSubLen;
        drawArrows(canvas, paint, xMid, xLeft, xRight, lineY, arrowSubLen);
        drawArrows(canvas, paint, xMid, xLeft, xRight, lineY, -arrowSubLen);

        if (m_side == Side.NO_SIDE && !m_dragStarted) {
          // The bubble's pointer stands 3.7 times arrowSubLen from the line; for example,
          // arrowSubLen 10 gives 37 px.
          int bubbleAboveLen = (int)(3.7 * arrowSubLen);
          // paint must run inside a canvas state saved by the caller, because the restore below
          // pops that state. The clip bounds are captured first because the restore discards them.
          Rect canvasClipBounds = canvas.getClipBounds();
          // The bubble is drawn outside the plot clip. The caller's save is popped, and then a new
          // save is pushed in finally so the caller's later restore stays balanced. After that
          // the old clip is reapplied to the new state.
          canvas.restore();
          try {
            drawBuySellBubble(canvas, paint, clearPaint, lookAndFeel, y1, xMid, lineY, bubbleAboveLen);
          } finally {
            canvas.save();
            canvas.clipRect(canvasClipBounds);
          }
        }
      }
    }

    // Price lines marked primary get the thick stroke and all others the thin one. The stroke is
    // reset to 1 so later users of the shared paint start from a known width.
    paint.setColor(bgColor);
    boolean primaryLine = m_type == ChartTraderLineType.price && isPrimary();
    paint.setStrokeWidth(primaryLine ? PRIMARY_LINE_HEIGHT : SECONDARY_LINE_HEIGHT);
    canvas.drawLine(x1, lineY, lineX2, lineY, paint);
    paint.setStrokeWidth(1f);
  }

  /**
   * Places the bubble above the line if its top, less the corner radius, stays at or below the
   * plot top y1, and otherwise flips it below. It sizes each half to at least half of
   * BUBBLE_WIDTH, widening it to fit the larger label plus two corner radii at 1.35 times the text
   * size. The area is first filled with clearPaint set to transparent, then both halves are drawn,
   * with the text size restored in finally. A thin light-gray divider runs from the pointer to the
   * bubble's far edge.
   */
  public final void drawBuySellBubble(Canvas canvas, Paint paint, Paint clearPaint, ChartLookAndFeel lookAndFeel, int y1, int xMid, int lineY, int arrowLen) {
    int y0 = lineY - arrowLen;
    int y2bbl = y0 - BUBBLE_ARROW_RADIUS;
    int y1bbl = y2bbl - BUBBLE_HEIGHT;
    // For example, with lineY 200, arrowLen 37, arrow radius 8 and height 40, y0 is 163, y2bbl is
    // 155 and y1bbl is 115. With corner radius 6 and plot top 50, 109 is at least 50, so the
    // bubble points up.
    boolean orientationUp = y1bbl - BUBBLE_CORNER_RADIUS >= y1;
    if (!orientationUp) {
      y0 = lineY + arrowLen;
      y1bbl = y0 + BUBBLE_ARROW_RADIUS;
      y2bbl = y1bbl + BUBBLE_HEIGHT;
    }
    float orgTextSize = paint.getTextSize();
    paint.setTextSize(orgTextSize * 1.35f);
    try {
      int maxWidth = BUBBLE_WIDTH / 2;
      for (int i = 0; i < 2; ++i) {
        String labelStr = L.getString(i == 0 ? R.string.BUY : R.string.SELL);
        paint.getTextBounds(labelStr, 0, labelStr.length(), m_sharedLabelBounds);
        maxWidth = Math.max(maxWidth, m_sharedLabelBounds.width() + BUBBLE_CORNER_RADIUS * 2);
      }
      clearPaint.setColor(Color.TRANSPARENT);
      canvas.drawRoundRect(xMid - maxWidth, y1bbl, xMid + maxWidth, y2bbl, BUBBLE_CORNER_RADIUS, BUBBLE_CORNER_RADIUS, clearPaint);
      drawBuySellHalfBubble(canvas, paint, true, orientationUp, xMid, y0, maxWidth, lookAndFeel);
      drawBuySellHalfBubble(canvas, paint, false, orientationUp, xMid, y0, maxWidth, lookAndFeel);
    } finally {
      paint.setTextSize(orgTextSize);
    }
    paint.setStrokeWidth(.5f);
    paint.setColor(Color.LTGRAY);
    canvas.drawLine(xMid, y0, xMid, orientationUp ? y1bbl : y2bbl, paint);
    paint.setStrokeWidth(1f);
  }

  /**
   * The left half is buy in left-to-right layouts and sell in right-to-left ones.
   * bubbleOriginFactor mirrors the geometry horizontally and the orientation sign mirrors it
   * vertically. The path runs from the shared pointer at (xMid, y0) to the bubble's base, around
   * two rounded corners on the outer side and back along the center line. A highlighted half
   * blends 75% of the way from gray to its side color.
   */
  public final void drawBuySellHalfBubble(Canvas canvas, Paint paint, boolean left, boolean orientationUp, int xMid, int y0, int maxWidth, ChartLookAndFeel lookAndFeel) {
    boolean buy = BaseUIUtil.isInRtl() ? !left : left;
    int clr = buy ? lookAndFeel.buyColor() : lookAndFeel.sellColor();
    String labelStr = L.getString(buy ? R.string.BUY : R.string.SELL);
    boolean highlight = buy ? m_highlightBuyBtn : m_highlightSellBtn;

    int bubbleOriginFactor = left ? 1 : -1;
    int bubbleHeight = (orientationUp ? 1 : -1) * BUBBLE_HEIGHT;
    int y1col = (orientationUp ? 1 : -1) * BUBBLE_CORNER_RADIUS;
    int y0bbl = y0 - (orientationUp ? 1 : -1) * BUBBLE_ARROW_RADIUS;
    int y0arcEnd = y0bbl - y1col - y1col;
    int y1bbl = y0bbl - bubbleHeight;
    int yMidCol = y1bbl + y1col;
    int y1arcEnd = y1col + yMidCol;
    int y1arc0 = orientationUp ? y0arcEnd : y0bbl;
    int y2arc0 = orientationUp ? y0bbl : y0arcEnd;
    int y1arc1 = orientationUp ? y1bbl : y1arcEnd;
    int y2arc1 = orientationUp ? y1arcEnd : y1bbl;
    int x1col = xMid - maxWidth * bubbleOriginFactor;
    int xorigin = x1col + BUBBLE_CORNER_RADIUS * bubbleOriginFactor;
    int x1arc = xorigin - BUBBLE_CORNER_RADIUS;
    int x2arc = xorigin + BUBBLE_CORNER_RADIUS;
    int startAngle = (left ? 1 : -1) * 90;
    int sweepAngle = startAngle * (orientationUp ? 1 : -1);

    Path bblPath = new Path();
    bblPath.moveTo(xMid, y0);
    bblPath.lineTo(xMid - BUBBLE_ARROW_RADIUS * bubbleOriginFactor, y0bbl);
    bblPath.lineTo(xorigin, y0bbl);
    bblPath.arcTo(x1arc, y1arc0, x2arc, y2arc0, orientationUp ? 90 : 270, sweepAngle, false);
    bblPath.lineTo(x1col, yMidCol);
    bblPath.arcTo(x1arc, y1arc1, x2arc, y2arc1, left ? 180 : 0, sweepAngle, false);
    bblPath.lineTo(xMid, y1bbl);
    bblPath.lineTo(xMid, y0);

    paint.setColor(highlight ? ColorUtils.blendARGB(Color.GRAY, clr, 0.75f) : clr);
    canvas.drawPath(bblPath, paint);
    int textOrigin = left ? x1col : xMid;
    // The label is centered in the half's width, with its baseline around the vertical middle of
    // the half.
    paintSideText(canvas, paint, maxWidth, textOrigin, labelStr, y0bbl - bubbleHeight / 2, Color.WHITE);

    // min and max normalize the corners so the hit rectangle is valid whether the bubble points up
    // or down; it spans from the outer edge to the center line.
    RectF hitRectHalf = new RectF(Math.min(x1col, xMid), Math.min(y0bbl, y1bbl), Math.max(x1col, xMid), Math.max(y0bbl, y1bbl));
    if (buy) {
      m_buyHitRect = hitRectHalf;
    } else {
      m_sellHitRect = hitRectHalf;
    }
  }

  /**
   * Centers the text in a band maxWidth wide starting at xOffset. It leaves the paint with a
   * normal typeface and the FILL_AND_STROKE style afterward.
   */
  public final void paintSideText(Canvas canvas, Paint paint, int maxWidth, int xOffset, String sideStr, int y1bbl, int color) {
    paint.setColor(color);
    paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.NORMAL));
    paint.setStyle(Paint.Style.FILL);
    paint.getTextBounds(sideStr, 0, sideStr.length(), m_sharedLabelBounds);
    canvas.drawText(sideStr, xOffset + (maxWidth - m_sharedLabelBounds.width()) / 2, 
                    y1bbl + (paint.getTextSize() - paint.getFontMetrics().descent) / 2,
                    paint);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
  }

  /**
   * Draws two chevrons, 1.5 and 2 steps from the line. For example, with lineY 100 and arrowSubLen
   * 10, the chevrons start at rows 115 and 120 with tips at 125 and 130. With -10 they start at 85
   * and 80 with tips at 75 and 70.
   */
  public final void drawArrows(Canvas canvas, Paint paint, int xMid, int xLeft, int xRight, int lineY, int arrowSubLen) {
    int arrowY = lineY + arrowSubLen;
    drawArrow(canvas, paint, xMid, xLeft, xRight, arrowY + arrowSubLen / 2, arrowSubLen);
    drawArrow(canvas, paint, xMid, xLeft, xRight, arrowY + arrowSubLen, arrowSubLen);
  }

  /**
   * Draws a V from (xLeft, y) down to the tip (xMid, y + arrowSubLen) and back up to (xRight, y).
   * A negative arrowSubLen points it upward.
   */
  public final void drawArrow(Canvas canvas, Paint paint, int xMid, int xLeft, int xRight, int y, int arrowSubLen) {
    canvas.drawLine(xLeft, y, xMid, y + arrowSubLen, paint);
    canvas.drawLine(xMid, y + arrowSubLen, xRight, y, paint);
  }

  /**
   * Drops focus, touch, any pending drag and the changed price, so the line is drawn at m_price
   * again.
   */
  public void resetChangedOrderLines() {
    setFocused(false);
    m_touched = false;
    m_dy = 0;
    m_dragStarted = false;
    m_changedPrice = null;
  }

  public Double changedPrice() {
    return m_changedPrice;
  }

  public String description() {
    return m_description;
  }

  public void description(String description) {
    m_description = description;
  }

  public String descriptionLong() {
    return m_descriptionLong;
  }

  public void descriptionShort(String descriptionShort) {
    m_descriptionShort = descriptionShort;
  }

  public void faded(boolean faded) {
    m_faded = faded;
  }

  public void guessPrice(boolean guessPrice) {
    m_guessPrice = guessPrice;
  }

  public RectF hitRect() {
    return m_hitRect;
  }

  public boolean isFaded() {
    return m_faded;
  }

  public boolean isFocused() {
    return m_focused;
  }

  public boolean isGuessPrice() {
    return m_guessPrice;
  }

  public boolean isMovable() {
    return m_movable;
  }

  /**
   * paintLine reads this flag to give price-type lines the thicker primary stroke.
   */
  public void isPrimary(boolean primary) {
    m_isPrimary = primary;
  }

  public boolean isPrimary() {
    return m_isPrimary;
  }

  public boolean isTouchable() {
    return m_touchable;
  }

  public boolean isTouched() {
    return m_touched;
  }

  public void maxPrice(Double maxPrice) {
    m_maxPrice = maxPrice;
  }

  public void minPrice(Double minPrice) {
    m_minPrice = minPrice;
  }

  public void movable(boolean movable) {
    m_movable = movable;
  }

  public Long orderId() {
    return m_orderId;
  }

  public OrderDataRecord orderRecord() {
    return m_orderRecord;
  }

  public double price() {
    return m_price;
  }

  public void price(double price) {
    m_price = price;
  }

  public ChartTraderLinePriceType priceType() {
    return m_priceType;
  }

  public void setFocused(boolean focused) {
    if (m_focused != focused) {
      m_focused = focused;
    }
  }

  public Side side() {
    return m_side;
  }

  public void side(Side side) {
    m_side = side;
  }

  public void touchable(boolean touchable) {
    m_touchable = touchable;
  }

  public void touched(boolean touched) {
    m_touched = touched;
  }

  public ChartTraderLineType type() {
    return m_type;
  }

  /**
   * A fixed line standing for several lines: its price is the mean of the members' current or
   * changed prices, and its description is the localized order count in upper case. An empty list
   * divides 0 by 0, giving a NaN price. The list is kept by reference, not copied.
   */
  public static class GroupedChartTraderLine extends ChartTraderLine {
    
    public final List<ChartTraderLine> m_lines;

    public GroupedChartTraderLine(List<ChartTraderLine> lines, long orderId) {
      super(ChartTraderLineType.orders_group, orderId);
      movable(false);
      m_lines = lines;
      double priceSum = 0;
      int priceCount = 0;
      for (ChartTraderLine line : m_lines) {
        priceSum += line.getPriceOrChanged();
        priceCount++;
      }
      price(priceSum / priceCount);
      description(String.format(L.getString(R.string.N_ORDERS), lines.size()).toUpperCase());
    }

    public List<ChartTraderLine> lines() {
      return m_lines;
    }
  }
}
