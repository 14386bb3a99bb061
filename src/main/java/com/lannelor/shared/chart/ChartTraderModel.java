/*
 * Keeps the chart-trading overlay's list of horizontal lines and keeps it in step with several
 * sources: order entry edits (onOeChange), the live orders list (syncWithOrdersModel), single
 * order status updates, the exit-strategy tool (syncFromExitTool), and price alerts delivered
 * through AlertListener. All lines share one list, m_lines; structural changes to it are made
 * while holding its monitor, and readers work on copies. Touch events arrive through
 * onTouchChartTrader, which routes them to the down/move/up/cancel handlers that track focus,
 * dragging and the active pointer. Changes reach registered IListener objects through
 * notifyListeners; line releases go through muteAndNotifyListeners, which sets m_muteOeChanges so
 * an order-entry update fired from inside that notification is ignored. For the exit-strategy tool
 * the model also asks for an estimated price range and paints it as a sideways parabola opening
 * from the last bar.
 */
package com.lannelor.shared.chart;

import account.Account;

import alerts.AlertsDataRecord;
import alerts.AlertsStorage;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;

import chart.ChartPlotMetrics;
import chart.IEstimatedPriceRangeProcessor;
import chart.IGraphData;
import chart.Scaler;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.activity.orders.AttachOrderData;
import com.lannelor.shared.activity.orders.IExitStrategyParent;
import com.lannelor.shared.activity.orders.OrderEntryDataHolder;
import com.lannelor.shared.chart.ChartView.Mode;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.Control;
import control.PriceRule;
import control.Record;
import control.Side;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import messages.tags.FixTags;

import orders.IOrdersListener;
import orders.OrderDataRecord;
import orders.OrderRulesResponse;
import orders.OrderStatus;
import orders.OrderStatusRecord;
import orders.OrderTypeToken;

import utils.NumberUtils;
import utils.S;

/**
 * Holds only model state and logic; rendering of individual lines and the meaning of each line
 * type live in ChartTraderLine, which this class drives through its setters and sync methods.
 */
public class ChartTraderModel {
    /**
     * Mode decides which order types and statuses get lines (supportOrderType, supportOrderStatus)
     * and whether order lines can move; syncWithRecord may switch it to exitStrategyNoParabola at
     * runtime.
     */
    public ChartView.Mode m_mode;
    /**
     * Created once in the constructor; onAlertsUpdate looks up alert records here by id, and
     * subscribeAlerts registers the listener on it.
     */
    public final AlertsStorage m_alertsStorage;

    /**
     * Raw map from OrderTypeToken to the list of ChartTraderLinePriceType values an order of that
     * type shows. Order inside each list matters: index 0 is the primary line, which onOeChange
     * autofocuses and adds last. A token missing from the map makes supportOrderType false and
     * getChartTraderLinePriceTypes return null.
     */
    public static final Map MAP  = new HashMap();
    static {
        MAP.put(OrderTypeToken.LIMIT, Arrays.asList(ChartTraderLinePriceType.limit));
        MAP.put(OrderTypeToken.STOP, Arrays.asList(ChartTraderLinePriceType.stop));
        // Stop-limit orders show two lines, with the stop price as primary and the limit price
        // second.
        MAP.put(OrderTypeToken.STOP_LIMIT, Arrays.asList(ChartTraderLinePriceType.stop, ChartTraderLinePriceType.limit));
        MAP.put(OrderTypeToken.MIT, Arrays.asList(ChartTraderLinePriceType.trigger));
        // Limit-if-touched orders show the trigger as primary and the limit second.
        MAP.put(OrderTypeToken.LIT, Arrays.asList(ChartTraderLinePriceType.trigger, ChartTraderLinePriceType.limit));
        MAP.put(OrderTypeToken.TRAILING_STOP, Arrays.asList(ChartTraderLinePriceType.stop));
        MAP.put(OrderTypeToken.RELATIVE, Arrays.asList(ChartTraderLinePriceType.limit));
        MAP.put(OrderTypeToken.LIMITONCLOSE, Arrays.asList(ChartTraderLinePriceType.limit));
        // Midprice orders show only a price-cap line; fieldTagsForOrderType maps that type to the
        // limit price tag.
        MAP.put(OrderTypeToken.MIDPRICE, Arrays.asList(ChartTraderLinePriceType.priceCap));
        MAP.put(OrderTypeToken.TRAILING_STOP_LIMIT, Arrays.asList(ChartTraderLinePriceType.stop, ChartTraderLinePriceType.limit));
    }

    /**
     * Gradient stop positions for the three parabola colors: upper branch colour at 0, transparent
     * at 0.5, lower branch colour at 1.
     */
    public static final float[] PARABOLA_COLORS_POSITIONS = {0f, 0.5f, 1.0f};
    /**
     * Thirty days in milliseconds (2,592,000,000); added to the current time to form the expiry
     * passed with the estimated price range request.
     */
    public static final long TIME_HORIZON = TimeUnit.DAYS.toMillis(30);
    /**
     * Static, so one switch covers every instance; it is read through extraLogs() and gates the
     * optional debug output in the sync and touch paths.
     */
    public static boolean s_extraChartTraderLogs;
    /**
     * Scale factor between chart y-scaler units and prices: guessLinePrice divides scaler bounds
     * by it, e.g. srcMin 9500 with factor 100 gives a price of 95.0, and drag handling receives it
     * as well.
     */
    public long m_factor;
    /**
     * Remembers the order type seen by the previous onOeChange call so a change of type can force
     * autofocus onto the new primary line.
     */
    public OrderTypeToken m_lastOrderTypeToken;

    /**
     * True only for order types that have an entry in MAP.
     */
    public static boolean supportOrderType(OrderTypeToken orderTypeToken) {
         return MAP.containsKey(orderTypeToken);
    }

    /**
     * Returns the shared list stored in MAP, or null for an unsupported type; callers read it and
     * must not change it, since Arrays.asList lists reject adding or removing.
     */
    public static List getChartTraderLinePriceTypes(OrderTypeToken orderTypeToken) {
        return (List)MAP.get(orderTypeToken);
    }

    /**
     * A status qualifies only when both checks on OrderStatus agree: cancelation still allowed and
     * not inactive.
     */
    public static boolean supportOrderStatus(String status) {
        //show orders that can still be canceled and are not inactive
        return OrderStatus.cancelationAllowed(status) && !OrderStatus.isInactive(status);
    }

    /**
     * Widens supportOrderStatus by also accepting the exact status string "Filled".
     */
    public static boolean supportPostTradeOrderStatus(String status) {
        return supportOrderStatus(status) || BaseUtils.equals(status, "Filled");
    }

    public static boolean extraLogs() { return s_extraChartTraderLogs; }

    /**
     * Master list of every line kind (order, attach_order, position, price, alert, new_line); the
     * list object itself serves as the lock for structural changes.
     */
    public final List m_lines = new ArrayList();
    /**
     * The copy is taken under the lock, so callers may iterate it freely; the ChartTraderLine
     * objects are shared, so flag changes made through the copy still affect the model's lines.
     */
    public List getLinesCopy() {
        List copy;
        synchronized (m_lines) {
            copy = new ArrayList(m_lines);
        }
        return copy;
    }
    /**
     * Optional grouped view of the lines, assigned from outside through linesGrouped(List); lines
     * removed from m_lines in this class are also removed here.
     */
    public List m_linesGrouped = new ArrayList();
    public List linesGrouped() {return m_linesGrouped;}
    public void linesGrouped(List linesGrouped) {m_linesGrouped = linesGrouped;}

    /**
     * Falls back to m_lines when no grouped list is set; the result is a new list, so removing
     * from it leaves both backing lists unchanged.
     */
    public final List getGroupedOrLinesCopy() {
        synchronized (m_lines) {
            return new ArrayList( m_linesGrouped != null ? m_linesGrouped : m_lines );
        }
    }

    /**
     * Market data record for the charted contract; must be set through record() before
     * syncWithRecord or initParabolaRootPriceIfNeeded dereference it.
     */
    public Record m_record;
    public void record(Record record) { m_record = record;}
    /**
     * Returns true only when the record's estimatedPriceRangeAvailable differs from the stored
     * value (null counts as a value). Example: stored null, record TRUE: value stored, listeners
     * notified, result true, and the root-price step can then start the range request. A change to
     * FALSE also switches the mode to exitStrategyNoParabola.
     */
    public boolean syncWithRecord() {
        boolean changed = false;

        Boolean estimatedPriceRangeAvailable = m_record.estimatedPriceRangeAvailable();
        if (!BaseUtils.equals(m_estimatedPriceRangeAvailable, estimatedPriceRangeAvailable)) {
            m_estimatedPriceRangeAvailable = estimatedPriceRangeAvailable;
            S.log("estimatedPriceRangeAvailable changed: " + m_estimatedPriceRangeAvailable, true);

            if (BaseUtils.equals(estimatedPriceRangeAvailable, Boolean.FALSE))  {
                m_mode = ChartView.Mode.exitStrategyNoParabola;
                S.log("set chart mode to exitStrategyNoParabola", true);
            }
            notifyListeners();
            changed = true;
        }

        // Runs on every call, not only on change, so a record whose last price arrives later still
        // gets the parabola root and range request.
        initParabolaRootPriceIfNeeded();

        return changed;
    }

    /**
     * Tri-state availability flag copied from the record; only Boolean.TRUE lets
     * initParabolaRootPriceIfNeeded proceed.
     */
    public Boolean m_estimatedPriceRangeAvailable;

    /**
     * Parent side from the exit-strategy tool; used for position limit pairing, the parabola
     * prerequisite and the gradient colours.
     */
    public Side m_parentOrderSide;
    /**
     * True when the exit-strategy parent has no order id, meaning it stands for an open position
     * rather than a working order.
     */
    public boolean m_parentIsPosition;
    /**
     * Parsed dominant price of the exit-strategy parent; limitPriceLinesMovementIfNeeded unboxes
     * it, so it must be non-null there.
     */
    public Double m_parentOrderPrice;
    public Double m_positionAveragePrice;
    /**
     * Set once from the last price and never reset in this class, so the parabola stays anchored
     * to the price seen at first initialization.
     */
    public Double m_parabolaRootPrice;
    /**
     * Both range bounds are filled only by the asynchronous estimated price range callback; until
     * then the parabola is not painted.
     */
    public Double m_estMinPrice;
    public Double m_estMaxPrice;
    /**
     * Bar index where the parabola starts; fixed on first use to the last bar of the graph data.
     */
    public Integer m_parabolaStartTickIndex;

    /**
     * True only while muteAndNotifyListeners is notifying; onOeChange returns early while it is
     * set.
     */
    public boolean m_muteOeChanges;

    public Mode mode() {return m_mode;}
    /**
     * Static counter for lines without a server id: addPriceLine takes the value and decrements
     * it, while attach-order fallbacks and position lines take it and increment it.
     */
    public static long s_orderId = -1;
    /**
     * Alert names must fully match this pattern; group 1 captures the price, e.g. "Price >= 12.5"
     * yields "12.5". onAlertsUpdate hands the matcher to the alert line.
     */
    public final Pattern m_alertPattern;
    {
        m_alertPattern = Pattern.compile("[\\w\\.]+\\s?[\\>\\<]=\\s?(\\d+.?\\d*)");
    }
    /**
     * Set by subscribeAlerts; unsubscribeAlerts only acts when it is non-null.
     */
    public IOrdersListener m_alertListener;

    /**
     * The alerts storage comes from Control.instance(), so that singleton must be ready before the
     * model is built.
     */
    public ChartTraderModel(Mode mode) {
        m_mode = mode;
        m_alertsStorage = Control.instance().createAlertsStorage();
    }

    /**
     * Rebuilds the attach-order and position lines for the exit-strategy tool from the parent and
     * its attached orders. If the parent's dominant price is missing or unparsable the old lines
     * stay and only listeners are notified. Focus is carried over from the removed lines by price
     * type, unless an attached order asks for focus.
     */
    public void syncFromExitTool( List attachOrdersList, IExitStrategyParent parentOrder ) {
        m_parentOrderSide = Side.get(parentOrder.side());
        m_parentIsPosition = false;

        // Runs before the price checks, so the range request can start even when the parent price
        // cannot be parsed.
        initParabolaRootPriceIfNeeded();

        String parentPriceStr = parentOrder.getCalculatedDominantPrice();
        if (!BaseUtils.isNotNull(parentPriceStr)) {
            m_parentOrderPrice = null;
            S.err("syncFromExitTool: no CalculatedDominantPrice for parentOrder");
        } else {
            m_parentOrderPrice = m_priceFormatter.parse(parentPriceStr);
            if (m_parentOrderPrice == null)
                S.err("syncFromExitTool: null parentPriceStr for string '" + parentPriceStr + "'");
            else {
                synchronized (m_lines) {
                    // Existing attach-order and position lines are dropped and their focus flags
                    // kept per price type; if two removed lines share a price type, the later
                    // one's flag wins.
                    Map priceType2IsFocused = removeExitToolLines();

                    // A parent without an order id is taken as a position; its average price
                    // becomes a fixed, non-touchable line.
                    if (parentOrder.orderId() == null) { //position
                        m_parentIsPosition = true;
                        String averagePriceStr = parentOrder.getPositionAveragePrice();
                        m_positionAveragePrice = m_priceFormatter.parse(averagePriceStr);
                        if (m_positionAveragePrice != null) {
                            addPositionLine(parentOrder, averagePriceStr);
                        }
                    }

                    // Must follow removeExitToolLines, because it only rewrites keys already in
                    // the map. Example: {limit=false, stop=true} and a profit taker requesting
                    // focus gives {limit=true, stop=false}; a price type with no removed line gets
                    // no entry and stays unfocused.
                    applyRequestedLineFocus(priceType2IsFocused, attachOrdersList);

                    for (Object o : attachOrdersList) {
                        final AttachOrderData attachOrdersData = (AttachOrderData) o;
                        OrderDataRecord r = attachOrdersData.orderRecord();
                        if (r != null) {
                            // An attached order not yet sent has no key, so it borrows the static
                            // counter; with the counter at -1 the line gets -1 and the counter
                            // becomes 0.
                            Long orderId = (Long)r.key();
                            if (orderId ==null) {
                                orderId = s_orderId;
                                ++s_orderId;
                            }
                            OrderTypeToken orderTypeToken = OrderTypeToken.getByKey(r.orderType());
                            // Tokens outside the exit-strategy set, or unknown ones, get no line.
                            if (orderTypeToken == null || !AttachOrderData.supportExitStrategyOrderType(orderTypeToken)) continue;
                            ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.attach_order, orderId);
                            // The line is kept only when syncWithOrder reports it could be filled
                            // from the order record.
                            if (line.syncWithOrder(r, m_priceFormatter, m_record)) {
                                // Profit takers are shown as limit lines and everything else as
                                // stop lines, whatever the order's own price fields are; the same
                                // choice keys the focus map.
                                ChartTraderLinePriceType primaryLinePriceType = attachOrdersData.isProfitTaker() ? ChartTraderLinePriceType.limit : ChartTraderLinePriceType.stop;
                                line.setPriceType(primaryLinePriceType);
                                line.description("");
                                line.descriptionShort("");
                                // Applied before adding, so the new line already carries its
                                // minimum and maximum bounds against the parent price.
                                limitPriceLinesMovementIfNeeded(line);
                                Boolean isFocused = (Boolean)priceType2IsFocused.get(primaryLinePriceType);
                                line.setFocused( isFocused != null && isFocused.booleanValue() );
                                m_lines.add(line);
                            }
                        }
                    }

                    // Positions have no parent order price to stay away from, so the limit and
                    // stop lines are bounded against each other instead.
                    if (m_parentIsPosition)
                        limitPositionPriceLinesMovement();
                }
            }
        }
        // Notifies on every path, including when the parent price could not be used.
        notifyListeners();
    }

    /**
     * Consumes each attached order's one-shot requestLineFocus flag by resetting it. When several
     * orders request focus, the last one in the list decides the map.
     */
    public final void applyRequestedLineFocus(Map priceType2IsFocused, List attachOrdersList) {
        for (Object o : attachOrdersList) {
            final AttachOrderData attachOrderData = (AttachOrderData)o;
            if (attachOrderData.orderRecord() != null) {
                if (attachOrderData.requestLineFocus()) {
                    attachOrderData.requestLineFocus(false);
                    ChartTraderLinePriceType primaryLinePriceType = attachOrderData.isProfitTaker() ? ChartTraderLinePriceType.limit : ChartTraderLinePriceType.stop;
                    for (Object lineKey : priceType2IsFocused.keySet()) {
                        ChartTraderLinePriceType priceType = (ChartTraderLinePriceType)lineKey;
                        priceType2IsFocused.put(priceType, BaseUtils.equals(primaryLinePriceType, priceType));
                    }
                }
            }
        }
    }

    /**
     * Iterates m_lines directly, so callers must hold the m_lines lock, as syncFromExitTool does.
     */
    public final Map removeExitToolLines() {
        Map focusMap = new HashMap();
        for (ListIterator it = m_lines.listIterator(); it.hasNext();) {
            ChartTraderLine line = (ChartTraderLine)it.next();
            ChartTraderLineType type = line.type();
            if (type == ChartTraderLineType.attach_order || type == ChartTraderLineType.position) {
                it.remove();
                boolean isFocused = line.isFocused();
                focusMap.put(line.priceType(), isFocused);
            }
        }
        return focusMap;
    }

    /**
     * First applies the zero or one-step floor, then, for order parents only, keeps the line on
     * its current side of the parent price. Example: parent 100.00, step 0.01, line at 102 →
     * minimum 100.01; line at 98 → maximum 99.99; a line exactly at the parent gets only the
     * floor.
     */
    public final void limitPriceLinesMovementIfNeeded(ChartTraderLine line) {
        limitMinPriceLineMovement(m_parentOrderPrice, line);

        if ( m_parentIsPosition == false  ) {
            double priceStep =m_priceFormatter.getPriceStep(m_parentOrderPrice);
            double linePrice = line.price();
            if (linePrice > m_parentOrderPrice)
                line.minPrice(m_parentOrderPrice + priceStep);
            else
            if (linePrice < m_parentOrderPrice)
                line.maxPrice(m_parentOrderPrice - priceStep);
        }
    }

    /**
     * For each limit or stop line, pairs it with the first line of the opposite price type
     * anywhere in m_lines and bounds it one price step away, clamping its current price too. Buy
     * side: limit stays above the stop, stop below the limit; sell side mirrors this. Example,
     * buy, stop at 95.00, step 0.01: limit minimum 95.01, and a limit at 94 moves to 95.01.
     * Requires m_parentOrderSide non-null.
     */
    public final void limitPositionPriceLinesMovement() {
        for (Object o : m_lines) {
            ChartTraderLine line = (ChartTraderLine)o;
            ChartTraderLinePriceType linePriceType = line.priceType();
            if (linePriceType != ChartTraderLinePriceType.limit &&
                linePriceType != ChartTraderLinePriceType.stop) continue;

            ChartTraderLinePriceType pairedLinePriceType = (linePriceType == ChartTraderLinePriceType.limit) ? ChartTraderLinePriceType.stop : ChartTraderLinePriceType.limit;
            ChartTraderLine pairedLine = null;

            for (Object o2 : m_lines) {
                ChartTraderLine line2 = (ChartTraderLine)o2;
                if (line2.priceType() != pairedLinePriceType) continue;
                pairedLine = line2;
                break;
            }

            // A lone limit or stop line has nothing to pair with and keeps its bounds.
            if (pairedLine == null) continue;

            // The step is taken at the paired line's current (possibly dragged) price, so the gap
            // follows the price rule's step size at that level.
            double priceStep = m_priceFormatter.getPriceStep(pairedLine.getPriceOrChanged());
            double profitTakerPriceForSell = pairedLine.getPriceOrChanged() + priceStep;
            double stopLossPriceForSell = pairedLine.getPriceOrChanged()- priceStep;

            //keep the limit and stop lines on opposite sides of each other
            if (linePriceType == ChartTraderLinePriceType.limit) {
                if (m_parentOrderSide.isBuySide()) {
                    line.minPrice( profitTakerPriceForSell );
                    if (line.getPriceOrChanged() < profitTakerPriceForSell)
                        line.price(profitTakerPriceForSell);
                } else {
                    line.maxPrice(stopLossPriceForSell);
                    if (line.getPriceOrChanged() > stopLossPriceForSell)
                        line.price(stopLossPriceForSell);
                }
            } else {
                if (m_parentOrderSide.isBuySide()) {
                    line.maxPrice( stopLossPriceForSell );
                    if (line.getPriceOrChanged() > stopLossPriceForSell)
                        line.price(stopLossPriceForSell);
                } else {
                    line.minPrice( profitTakerPriceForSell );
                    if (line.getPriceOrChanged() < profitTakerPriceForSell)
                        line.price(profitTakerPriceForSell);
                }
            }
        }
    }

    /**
     * When negative prices are disallowed, the floor is 0.0 if zero is allowed, otherwise one
     * price step measured at parentOrderPrice; with negative prices allowed the line's minimum is
     * left untouched.
     */
    public final void limitMinPriceLineMovement(Double parentOrderPrice, ChartTraderLine line) {
        double priceStep = m_priceFormatter.getPriceStep(parentOrderPrice);
        if (!m_priceFormatter.allowNegativePrice()) {
            line.minPrice(m_priceFormatter.allowZeroPrice() ? 0.0 : priceStep);
        }
    }

    /**
     * Builds the non-movable, non-touchable line at the position's average price; searchHitLine
     * skips it because it is not touchable. Size text is empty when the parent reports no active
     * size.
     */
    public final void addPositionLine(IExitStrategyParent parentOrder, String averagePriceStr) {
        if (m_positionAveragePrice != null) {
            // Takes the static counter and then increments it, sharing the sequence with
            // attach-order fallback ids.
            ChartTraderLine positionLine = new ChartTraderLine(ChartTraderLineType.position, s_orderId++);
            positionLine.setPriceAndStr(m_positionAveragePrice, m_priceFormatter);
            positionLine.side(m_parentOrderSide);
            Number activeSize = parentOrder.getActiveSize();
            String sizeStr = (activeSize != null) ? NumberUtils.toStringAvoidExponential( activeSize.doubleValue() ) : "";
            String longShortStr = L.getString(m_parentOrderSide.isBuySide() ? R.string.LONG : R.string.SHORT);
            // 'LONG 1 @ 304.07'
            String desc = longShortStr + " " + sizeStr + " @" + averagePriceStr;
            positionLine.description(desc);
            positionLine.descriptionShort(desc);
            positionLine.movable(false);
            positionLine.touchable(false);
            m_lines.add(positionLine);
        } else
            S.err("unable to add position line. m_positionAveragePrice is null");
    }

    /**
     * Runs its body at most once per model with success: only while no root price exists,
     * availability is TRUE and the last price parses. The root is set before the asynchronous
     * request, so a failed request is not retried and the parabola then stays unpainted.
     */
    public final void initParabolaRootPriceIfNeeded() {
        if (m_parabolaRootPrice == null && BaseUtils.equals(m_estimatedPriceRangeAvailable, Boolean.TRUE) ) {
            String lastPriceStr = m_record.lastPrice();
            if (BaseUtils.isNotNull(lastPriceStr)) {
                Double lastPrice = m_priceFormatter.parse(lastPriceStr);
                if (lastPrice != null) {
                    m_parabolaRootPrice = lastPrice;
                    String conidExch = m_record.conidExch();
                    // Expiry is now plus the 30-day horizon, sent together with the contract's
                    // conidExch.
                    long expiryDate = System.currentTimeMillis() + TIME_HORIZON;
                    S.log("%%%  requestEstimatedPriceRange...", true);
                    Control.instance().requestEstimatedPriceRange(new IEstimatedPriceRangeProcessor() {
                        @Override
                        public void onEstimatedPriceRange(String estMinPriceStr, String estMaxPriceStr) {
                            S.debug("got requestEstimatedPriceRange: estMinPrice=" + estMinPriceStr + "; estMaxPrice=" + estMaxPriceStr);
                            // Either bound may parse to null; painting checks both before use.
                            m_estMinPrice = m_priceFormatter.parse(estMinPriceStr);
                            m_estMaxPrice = m_priceFormatter.parse(estMaxPriceStr);
                            notifyListeners();
                        }
                        @Override
                        public void fail(String reason) {
                            S.err("IEstimatedPriceRangeProcessor.fail: reason=" + reason);
                        }}, conidExch, expiryDate);
                }
            }
        }
    }

    /**
     * Writes the estimated maximum to result[0] and minimum to result[1], so the array needs at
     * least two slots; returns false and leaves it untouched until the root and both bounds exist.
     * Also pins the parabola start bar.
     */
    public boolean evalParabolaMinMaxPrice(final IGraphData graphData, double[] result) {
        boolean prerequisites = m_parabolaRootPrice != null && m_estMaxPrice != null && m_estMinPrice != null;
        if (prerequisites) {
            initParabolaStartTickIndexIfNeeded(graphData);

            result[0] = m_estMaxPrice;
            result[1] = m_estMinPrice;
            return true;
        }
        return false;
    }

    /**
     * Needs a root price and a parent side; draws a vertical line at the start bar across the plot
     * height with strokePaint, then the parabola.
     */
    public void paintExitStrategyTool(Canvas canvas, Paint fillPaint, Paint strokePaint, final ChartPlotMetrics plotMetrics, final IGraphData graphData, final ChartLookAndFeel lookAndFeel) {
        boolean parabolaPrerequsitesMet = (m_parabolaRootPrice != null && m_parentOrderSide != null);
        if (parabolaPrerequsitesMet) {
            initParabolaStartTickIndexIfNeeded(graphData);

            // Uses the graph data's factor, not m_factor, to convert prices into y-scaler units.
            long factor = graphData.factor();
            Scaler xScaler = plotMetrics.xScaler();
            float parabolaStartTimeX = xScaler.scaleF(m_parabolaStartTickIndex);

            Scaler yPriceScaler = plotMetrics.yScaler();
            int plotRightX = plotMetrics.plotRightX();
            final int plotTopY = plotMetrics.plotTopY();
            final int plotBottomY = plotMetrics.plotBottomY();

            Path timeOriginLine = new Path();
            timeOriginLine.moveTo(parabolaStartTimeX, plotTopY);
            timeOriginLine.lineTo(parabolaStartTimeX, plotBottomY);
            canvas.drawPath(timeOriginLine, strokePaint);

            paintParabola(canvas, fillPaint, lookAndFeel, factor, xScaler, yPriceScaler, plotRightX);
        }
    }

    /**
     * Fixed on first use to the last bar index, so later bars do not move the parabola origin; an
     * empty graph gives -1.
     */
    public final void initParabolaStartTickIndexIfNeeded(IGraphData graphData) {
        if (m_parabolaStartTickIndex == null)
            m_parabolaStartTickIndex = graphData.size() - 1;
    }

    /**
     * Each branch follows price = root ± sqrt(x / A) with A = width / distance², so it reaches the
     * estimated bound exactly at the right edge. Example: root 100, max 110, min 95, width 10 → A1
     * = 0.1, A2 = 0.4; at x = 10 the branches hit 110 and 95, at x = 2.5 the upper one is at 105.
     */
    public final void paintParabola(Canvas canvas, Paint fillPaint, ChartLookAndFeel lookAndFeel, long factor, Scaler xScaler, Scaler yPriceScaler, int plotRightX) {
        if (m_estMaxPrice != null && m_estMinPrice != null) {
            // price = root +/- sqrt(x / A): the branches reach m_estMaxPrice and m_estMinPrice at the right plot edge

            long rightSideTickIndex = xScaler.unscale(plotRightX);
            // Width in bars between the start index and the bar under the right plot edge.
            int parabolaWidth = (int)(rightSideTickIndex - m_parabolaStartTickIndex);

            // At least 3 bars must lie between the start index and the right plot edge. With fewer
            // bars the parabola is not painted.
            if (parabolaWidth <= 2) {
                S.debug("not enough bars to paint parabola: " + parabolaWidth + "; parabolaStartTickIndex=" + m_parabolaStartTickIndex + "; rightSideTickIndex=" + rightSideTickIndex);
                return;
            }

            double upperPriceDistance = m_estMaxPrice - m_parabolaRootPrice;
            double lowerPriceDistance = m_parabolaRootPrice - m_estMinPrice;
            // If the root equals a bound, the distance is zero and A becomes infinite, which
            // flattens that branch onto the root price.
            double A1 = parabolaWidth/ (upperPriceDistance*upperPriceDistance);
            double A2 = parabolaWidth/ (lowerPriceDistance*lowerPriceDistance);

            // points are sampled every half tick
            int n = 1 + 2*parabolaWidth;
            // The arrays are reused between frames and reallocated only when the point count
            // changes.
            if (m_parabolaPointsNum != n) {
                m_parabolaPointsNum = n;
                m_parabolaTimeX  = new float[ m_parabolaPointsNum ];
                m_parabolaUpperY = new float[ m_parabolaPointsNum ];
                m_parabolaLowerY = new float[ m_parabolaPointsNum ];
            }
            for (int i = 0; i < m_parabolaPointsNum; i++) {
                float xDistance = i*0.5f;
                m_parabolaTimeX[i]  = xScaler.scaleFtoF(m_parabolaStartTickIndex + xDistance);
                // Prices are multiplied by the factor before y-scaling because the scaler works in
                // factored units.
                float upperPoint = (float)((m_parabolaRootPrice + Math.sqrt( xDistance/A1) )*factor);
                m_parabolaUpperY[i] = yPriceScaler.scaleFtoF(upperPoint);
                float lowerPoint = (float)((m_parabolaRootPrice - Math.sqrt( xDistance/A2) )*factor);
                m_parabolaLowerY[i] = yPriceScaler.scaleFtoF(lowerPoint);
            }

            // Starts at the upper branch's right end, walks back to the start with quadratic
            // segments (odd samples as control points, even samples as end points), then runs
            // along the lower branch out to its right end. Filling treats the contour as closed,
            // shading the area between the branches.
            Path parabolaPath = new Path();
            parabolaPath.moveTo(m_parabolaTimeX[2*parabolaWidth], m_parabolaUpperY[2*parabolaWidth]);
            for (int i = 2*parabolaWidth; i >= 2; i-=2)
                parabolaPath.quadTo(m_parabolaTimeX[i-1], m_parabolaUpperY[i-1], m_parabolaTimeX[i-2], m_parabolaUpperY[i-2]);

            for (int i = 0; i < m_parabolaPointsNum-2; i+=2)
                parabolaPath.quadTo(m_parabolaTimeX[i+1], m_parabolaLowerY[i+1], m_parabolaTimeX[i+2], m_parabolaLowerY[i+2]);

            // Vertical gradient between the two right-end points: branch colours at the edges
            // fading to transparent in the middle, repeated beyond that span.
            Shader shader = new LinearGradient(0, m_parabolaUpperY[2*parabolaWidth], 0, m_parabolaLowerY[2*parabolaWidth], getParabolaGradientColors(lookAndFeel), PARABOLA_COLORS_POSITIONS, Shader.TileMode.REPEAT);
            fillPaint.setShader(shader);
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(parabolaPath, fillPaint);

            // Removes the shader and draws a grey outline over the same path; fillPaint is left
            // with no shader, grey colour and FILL_AND_STROKE style.
            fillPaint.setShader(null);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setColor(BaseUIUtil.setAlpha(Color.GRAY, 100));
            canvas.drawPath(parabolaPath, fillPaint);

            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
    }

    public int[] m_parabolaGradientColors;
    /**
     * Computed once and cached: the buy side shows the profit-taker colour on the upper branch and
     * the stop-loss colour on the lower one, the sell side the reverse. Later changes to side or
     * look-and-feel do not refresh the cache.
     */
    public final int[] getParabolaGradientColors(ChartLookAndFeel lookAndFeel) {
        if (m_parabolaGradientColors == null) {
            final int profitTakerColor = lookAndFeel.profitTaker();
            final int stopLossColor = lookAndFeel.stopLoss();

            boolean buySide = m_parentOrderSide.isBuySide();
            final int maxColor = buySide ?  profitTakerColor : stopLossColor; //color at the upper branch
            final int minColor = buySide ?  stopLossColor : profitTakerColor; //color at the lower branch

            m_parabolaGradientColors = new int[]{ BaseUIUtil.setAlpha(maxColor, 70), BaseUIUtil.setAlpha(Color.TRANSPARENT, 0), BaseUIUtil.setAlpha(minColor, 70)};
        }
        return m_parabolaGradientColors;
    }

    //parabola drawing state
    public int m_parabolaPointsNum;
    public float[] m_parabolaTimeX;  //size=m_parabolaPointsNum
    public float[] m_parabolaUpperY; //size=m_parabolaPointsNum
    public float[] m_parabolaLowerY; //size=m_parabolaPointsNum


    /**
     * Updates every order line whose id matches, but only when the mode supports the record's
     * order type; a matched line of an unsupported type is kept unchanged. With no match, a
     * non-interactive, unfaded line is added if syncWithOrder fills it. Listeners are notified
     * even for a null record.
     */
    public void syncWithOrderStatusRecord(OrderStatusRecord record) {
        if (record != null) {
            synchronized (m_lines) {
                Long orderId = record.orderId();
                boolean added = false;
                for (Object o : m_lines) {
                    ChartTraderLine line = (ChartTraderLine) o;
                    if (line.type() != ChartTraderLineType.order)
                        continue;
                    if (!BaseUtils.equals(line.orderId(), orderId))
                        continue;
                    added = true;
                    if (isModelSupportsOrderType(record.orderType())) {
                        line.syncWithOrder(record, m_priceFormatter);
                    }
                }
                if (!added) {
                    ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.order, orderId);
                    line.touchable(false);
                    line.movable(false);
                    line.faded(false);
                    boolean sync = line.syncWithOrder(record, m_priceFormatter);
                    if (sync)
                        m_lines.add(line);
                }
            }
        }
        notifyListeners();
    }

    /**
     * Resolves the string through OrderTypeToken.getByKey; an unknown string gives null and thus
     * false.
     */
    public final boolean isModelSupportsOrderType(String orderTypeStr) {
        return isModelSupportsOrderType(OrderTypeToken.getByKey(orderTypeStr));
    }
    /**
     * Null tokens are rejected; otherwise the current mode decides.
     */
    public final boolean isModelSupportsOrderType(OrderTypeToken orderTypeToken) {
        boolean supports = true;
        if (orderTypeToken != null) {
            supports = m_mode.supportOrderType(orderTypeToken);
        } else
            supports = false;
        return supports;
    }

    public boolean m_showLiveOrder;
    /**
     * When false, syncWithOrdersModel drops every order line on its next call.
     */
    public void showLiveOrder(boolean showLiveOrder) {m_showLiveOrder = showLiveOrder;}


    /**
     * Reconciles order lines with the live orders list. It returns early, without notifying, only
     * when both the lines and the orders are empty. For a supported contract, existing order lines
     * are updated or removed, each matched order is taken out of the working copy, and the
     * remaining orders become new lines. For an unsupported contract every order line is removed.
     * Other line kinds are left alone.
     */
    public void syncWithOrdersModel(List ordersList, PriceRule priceRule, List shortPriceStepsList, List priceStepsList) {
        if (priceRule != null) {
            // The new formatter is built from the price rule, the previous formatter and both step
            // lists.
            m_priceFormatter = new PriceFormatter(priceRule, m_priceFormatter, shortPriceStepsList, priceStepsList);
        }
        // Sizes are read before taking the lock and serve only the empty check and the logs.
        final int linesNum = m_lines.size();
        final int ordersNum = ordersList.size();

        if (linesNum == 0 && ordersNum ==0)
            return;

        // Works on a copy so removing matched orders does not change the caller's list.
        List orders = new ArrayList(ordersList);
        final boolean extraLogs = extraLogs();

        if (extraLogs)
            S.debug("syncWithOrdersModel() showLiveOrder=" + m_showLiveOrder + "; lines.num=" + linesNum + "; orders.num=" + ordersNum);

        if (m_showLiveOrder) {
            //do sync
        } else {
            // Emptying the working list makes every existing order line unmatched, so the loop
            // below removes them all; the grouped view is cleared as well.
            orders.clear();
            m_linesGrouped.clear();
        }

        synchronized (m_lines) {
            ListIterator it = m_lines.listIterator();

            if (isSupportedContract(m_record)  ) {
                //remove /update deleted/existed orders lines
                while (it.hasNext()) {
                    ChartTraderLine line = (ChartTraderLine) it.next();
                    if (line.type() != ChartTraderLineType.order) continue;
                    Long orderId = line.orderId();
                    boolean foundOrder = false;
                    for (int j=0, length =orders.size(); j < length; j++) {
                        final LiveOrderRow liveOrderRow = (LiveOrderRow) orders.get(j);
                        final OrderDataRecord record = liveOrderRow.record();
                        // Order lines are created with the record key as their id, so equals on
                        // Long finds the line's order.
                        if (record != null && orderId.equals((Long) record.key()) ) {
                            final String orderStatus = record.orderStatus();
                            final OrderTypeToken orderTypeToken= OrderTypeToken.getByKey(record.orderType());
                            // The matched order is removed from the working list even when it is
                            // no longer displayable, so it cannot come back as a new line below;
                            // its line is then dropped because foundOrder stays false.
                            orders.remove(j);
                            if (showOrderLineWithStatus(orderStatus) && isModelSupportsOrderType(orderTypeToken)) {
                                line.syncWithOrder(record, m_priceFormatter, m_record);
                                if (extraLogs)
                                    S.debug(" updated existing ChartTraderLine: " + line);
                                foundOrder = true;
                            }
                            break;
                        }
                    }
                    if (!foundOrder) {
                        if (extraLogs)
                            S.debug(" existing line does not correspond to any displayable order - removing line: " + line);
                        // Removed from both lists so the grouped view never holds a line the
                        // master list no longer has.
                        it.remove();
                        m_linesGrouped.remove(line);
                    }
                }

                //add new orders lines
                final boolean moveable = m_mode.isMovableOrderLines();
                for (int j=0, length =orders.size(); j < length; j++) {
                    final Object row = orders.get(j);
                    final LiveOrderRow liveOrderRow = (LiveOrderRow)row;
                    final OrderDataRecord record = liveOrderRow.record();
                    if (record != null) {
                        final Long orderId = (Long) record.key();
                        //do not create new order line if the order is currently being edited
                        if (!BaseUtils.equals(orderId, m_editOrderId) ) {
                            final String orderStatus = record.orderStatus();
                            final String orderTypeStr = record.orderType();
                            OrderTypeToken orderTypeToken= OrderTypeToken.getByKey(orderTypeStr);
                            if (extraLogs)
                                S.debug("  orderType=" + orderTypeStr + "; orderTypeToken: " + orderTypeToken + "; orderStatus=" + orderStatus);
                            if ( orderTypeToken != null && isModelSupportsOrderType(orderTypeToken) && showOrderLineWithStatus(orderStatus)) {
                                ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.order, orderId);

                                line.touchable(moveable);
                                line.movable(moveable);
                                // Order lines are faded in price-select mode, and in chart-trader
                                // mode while the side-agnostic line is shown;
                                // lockAndFadeOutLiveOrders uses the same flag.
                                boolean faded = ( m_mode == Mode.priceSelect ) || ( m_mode == Mode.chartTrader && m_showSideAgnosticLine );
                                line.faded(faded);

                                boolean sync = line.syncWithOrder(record, m_priceFormatter, m_record);
                                if (sync) {
                                    m_lines.add(line);
                                    if (extraLogs)
                                        S.debug(" added new ChartTraderLine: " + line);
                                } else {
                                    if (extraLogs)
                                        S.debug(" ignored ChartTraderLine for order: " + row);
                                }
                            }
                        } else {
                            if (extraLogs)
                                S.debug("   exclude currently edited order: orderId=" + orderId);
                        }
                    }
                }
            } else {//remove all order lines

                while (it.hasNext()) {
                    ChartTraderLine line = (ChartTraderLine) it.next();
                    // Only order lines go; alert, price, position and attach-order lines remain.
                    if (line.type() != ChartTraderLineType.order) continue; //note: we do not remove alert lines!
                    if (extraLogs)
                        S.debug("contract type does not support order line, removing line: " + line);
                    it.remove();
                    m_linesGrouped.remove(line);
                }
            }

        }
        notifyListeners();
    }

    /**
     * Delegates to the mode, so what counts as a displayable status differs by mode.
     */
    public final boolean showOrderLineWithStatus(String orderStatus) {
        return m_mode.supportOrderStatus(orderStatus);
    }

    /**
     * A snapshot first drops all alert lines. Then, for each id, the alert line is looked up and
     * the record is read from the storage: a missing record or a name not matching m_alertPattern
     * removes the line, a match creates or updates it. It does not notify; AlertListener does that
     * after calling it.
     */
    public void onAlertsUpdate(List orderIds, boolean isSnapshot) {
        if (extraLogs())
            S.debug("onAlertsUpdate isSnapshot=" + isSnapshot + "; orderIds=" + orderIds);

        synchronized (m_lines) {
            if (isSnapshot) {
                //remove all alerts lines
                ListIterator it = m_lines.listIterator();
                while(it.hasNext()) {
                    ChartTraderLine line = (ChartTraderLine)it.next();
                    if (line.type() == ChartTraderLineType.alert)
                        it.remove();
                }
            }
            for (int i=0, size = orderIds.size(); i<size; ++i) {
                Long orderId = (Long)orderIds.get(i);
                ListIterator it = m_lines.listIterator();
                ChartTraderLine lineFound = null;
                // The loop breaks right after finding the line, so the iterator's last returned
                // element is that line and it.remove() below deletes exactly it.
                while(it.hasNext()) {
                    ChartTraderLine line = (ChartTraderLine)it.next();
                    if (line.type() != ChartTraderLineType.alert) continue;
                    if (orderId.equals(line.orderId())) {
                        lineFound = line;
                        break;
                    }
                }
                AlertsDataRecord alert = (AlertsDataRecord)m_alertsStorage.getOrderData(orderId);
                if (alert == null) {
                    if (lineFound != null)
                        it.remove();
                    continue;
                }

                String alertText = alert.name();
                Matcher matcher = m_alertPattern.matcher(alertText);
                if (matcher.matches()) {
                    if (lineFound == null) {
                        ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.alert, orderId);
                        line.syncWithAlert(alert, matcher);
                        // When no line was found the scan ran to the end, so the iterator adds the
                        // new line at the end of m_lines.
                        it.add(line);
                    } else {
                        lineFound.syncWithAlert(alert, matcher);
                    }
                } else { //matcher mismatch
                    if (lineFound != null)
                        it.remove();
                }
            }
        }
    }

    /**
     * Each call creates a new listener and requests alerts for the given account with it.
     */
    public void subscribeAlerts(Account acc) {
        m_alertListener = new AlertListener();
        m_alertsStorage.requestAlerts(acc, m_alertListener);
    }
    /**
     * Acts only after subscribeAlerts ran; the listener reference is not cleared afterwards.
     */
    public void unsubscribeAlerts() {
        if (m_alertListener != null) {
            S.debug("unsubscribeForAlerts...");
            m_alertsStorage.unsubscribeForAlerts();
        }
    }

    /**
     * Inner class so it can reach the enclosing model; it applies updates and then notifies the
     * model's listeners.
     */
    public class AlertListener implements IOrdersListener {
        @Override
        public void ordersChanged(List orderIds, boolean isSnapshot) {
            if (extraLogs())
                S.debug("AlertListener.ordersChanged() isSnapshot=" + isSnapshot + "; orderIds=" + orderIds);
            onAlertsUpdate(orderIds, isSnapshot);
            notifyListeners();
        }

        @Override
        public void requestFailed(String message) {
            S.err("AlertListener.requestFailed() message=" + message);
        }
    }

    /**
     * Last order entry data holder, kept so syncWithOeIfNeeded can replay it once the chart has a
     * scale.
     */
    public OrderEntryDataHolder m_dataHolder;
    /**
     * Line under the finger since the last down event; processMove clears it when a sided line is
     * no longer under the finger.
     */
    public ChartTraderLine m_touchedLine;
    /**
     * Set on down over a movable line's main rect and cleared on up or cancel; onOeChange puts it
     * back instead of building a new line of the same price type, so a drag survives the rebuild.
     */
    public ChartTraderLine m_draggingLine;
    /**
     * Adopted from the first non-null currentOrderId that onOeChange receives while this is null;
     * syncWithOrdersModel skips the order with this id.
     */
    public Long m_editOrderId;
    public Long editOrderId() { return m_editOrderId; }
    public long factor() { return m_factor; }
    public void factor(long factor) { m_factor = factor; }

    public void addListener(IListener l) { m_listeners.add(l);}
    public void removeListener(IListener l) { m_listeners.remove(l);}
    public interface IListener {

        void onChanged(ChartTraderLine changedOrFocusedLine, MotionEvent event);
    }
    /**
     * A copy-on-write set: duplicates are ignored and each notification pass iterates a snapshot,
     * so listeners added or removed inside onChanged do not affect the pass in progress.
     */
    public final Set m_listeners = new CopyOnWriteArraySet();
    public final void notifyListeners() {
        notifyListeners(null, null);
    }
    /**
     * Listeners run on the calling thread, in the set's order.
     */
    public final void notifyListeners(ChartTraderLine changedOrFocusedLine, MotionEvent event) {
        for (Iterator it = m_listeners.iterator(); it.hasNext();) {
            IListener listener = (IListener) it.next();
            listener.onChanged(changedOrFocusedLine, event);
        }
    }

    /**
     * Starts from the default price rule; onOeChange, onOrderRules and syncWithOrdersModel each
     * replace it, passing the previous formatter to the new one.
     */
    public PriceFormatter m_priceFormatter = new PriceFormatter( PriceRule.createDefault(), null );
    public PriceFormatter priceFormatter() {return m_priceFormatter;}

    public Scaler m_lastYScaler;
    /**
     * The saved scaler feeds guessLinePrice and line dragging. In price-select mode with no lines
     * yet, it replays the stored order entry state so lines appear once the chart has a scale.
     */
    public void saveLastYScaler(Scaler scaler) {
        m_lastYScaler = scaler;

        if (m_mode == ChartView.Mode.priceSelect && m_lines.isEmpty()) {
            syncWithOeIfNeeded();
        }
    }

    public final void syncWithOeIfNeeded() {
        if (extraLogs())
            S.debug(" sync with OE after getting chart response: m_dataHolder=" + m_dataHolder);
        // Replays with no current order id and no rules, so the edit id and rules are not changed
        // by this path.
        if (m_dataHolder != null)
            onOeChange(m_dataHolder, null, null);
    }

    /**
     * When true, a NO_SIDE primary limit price line is kept on the chart and live order lines are
     * faded and locked.
     */
    public boolean m_showSideAgnosticLine = false;

    /**
     * Rebuilds the price lines from an order entry snapshot. Formatter and rules update first; it
     * then stops if the holder has no price rule or listeners are being muted. Otherwise it
     * removes the edited order's line once, keeps the focused price type, removes all price lines
     * and adds one per price type of the order type, guessing prices that are absent.
     */
    public void onOeChange(OrderEntryDataHolder dataHolder, Long currentOrderId, OrderRulesResponse orderRules) {
        m_dataHolder = dataHolder;
        PriceRule priceRule = dataHolder.priceRule();
        if (priceRule != null) {
            m_priceFormatter = new PriceFormatter( priceRule, m_priceFormatter);
        }

        if (orderRules != null)
            onOrderRules(orderRules);

        final boolean extraLogs = extraLogs();
        if (priceRule == null) {
            if (extraLogs)
                S.warning("ChartTraderModel.onOeChange() IGNORED - since priceRule==null");
            return;
        }

        if ( m_muteOeChanges )
            return;

        //remove current order line that we go to replace with new one
        if (m_editOrderId == null && currentOrderId != null) {
            synchronized (m_lines) {
                for (ListIterator it = m_lines.listIterator(); it.hasNext();) {
                    ChartTraderLine line = (ChartTraderLine)it.next();
                    if (BaseUtils.equals(line.orderId(), currentOrderId) )
                        it.remove();
                }
            }
            m_editOrderId = currentOrderId;
        }

        // Read before removePriceLines, which would discard the focused price line.
        ChartTraderLine focusedLine = findFocusedLine();
        ChartTraderLinePriceType focusedLinePriceType = null;
        if (focusedLine != null)
            focusedLinePriceType = focusedLine.priceType();

        removePriceLines();

        Object limitPrice = dataHolder.getValidLimitPrice();
        Object stopPrice = dataHolder.getValidStopPrice();
        Object triggerPrice = dataHolder.getValidTriggerPrice();
        Object priceCap = dataHolder.getValidPriceCap();
        char sideChar = dataHolder.side();
        Side side = Side.get(sideChar);
        OrderTypeToken orderTypeToken = dataHolder.orderTypeToken();

        if (extraLogs)
            S.debug("ChartTraderModel.onOeChange() limitPriceObj=" + limitPrice + "; stopPriceObj=" + stopPrice + "; triggerPriceObj=" + triggerPrice + "; priceCapObj=" + priceCap + "; sideChar=" + sideChar + "; side=" + side + "; orderTypeToken=" + orderTypeToken + "; focusedLinePriceType=" + focusedLinePriceType + "; focusedLine=" + focusedLine);

        // Reference comparison of tokens; the first call sees null as the previous token, so any
        // non-null type counts as changed.
        boolean orderTypeChanged =  (m_lastOrderTypeToken != orderTypeToken);
        m_lastOrderTypeToken = orderTypeToken; //for next comparison


        List linePriceTypes = getChartTraderLinePriceTypes(orderTypeToken);
        if (extraLogs)
            S.debug(" linePriceTypes=" + linePriceTypes);

        if (linePriceTypes != null) {

            // A new order type, or no focused line, moves focus to the primary price type, index 0
            // of the list.
            if (orderTypeChanged || focusedLinePriceType == null) {
                focusedLinePriceType = (ChartTraderLinePriceType)linePriceTypes.get(0); //first type is primary. Autofocus it.
                if (extraLogs)
                    S.debug(" autofocus primary line: " + focusedLinePriceType);
            }

            // Runs backwards so the primary line is added last; searchHitLine scans from the end,
            // so the primary wins overlapping hits.
            for (int i=linePriceTypes.size()-1; i>=0; i--) { //the primary type (index 0) is added last
                boolean isPrimary = (i==0);

                ChartTraderLinePriceType type = (ChartTraderLinePriceType)linePriceTypes.get(i);
                Double priceTmp = null;
                switch (type) {
                    case limit:
                        priceTmp = (Double) limitPrice;
                        break;
                    case stop:
                        priceTmp = (Double) stopPrice;
                        break;
                    case trigger:
                        priceTmp = (Double) triggerPrice;
                        break;
                    case priceCap:
                        priceTmp = (Double) priceCap;
                        break;
                    default:
                        break;
                }
                Double price = priceTmp;
                if (extraLogs)
                    S.debug("  linePriceType=" + type + "; linePrice=" + price);
                boolean guessedPrice = false;
                // A missing price is guessed from market data or the chart; the primary line gets
                // the dominant guess, the others the side-based one.
                if (isNullPrice(price)) {
                    Double nonNullPrice = guessLinePrice(i==0, side);
                    if (nonNullPrice != null) {
                        price =  nonNullPrice;
                        guessedPrice = true;
                    }
                }
                // A type whose price cannot be guessed gets no line at all.
                if (!isNullPrice(price)) {
                    ChartTraderLine line = null;
                    // The dragged line was removed with the other price lines and is put back as
                    // is, keeping its drag state and focus instead of a new line at the holder's
                    // price.
                    if (m_draggingLine != null && m_draggingLine.priceType() == type) {
                        synchronized (m_lines) {
                            m_lines.add(m_draggingLine);
                        }
                        if (extraLogs)
                            S.debug("       re-add dragged line " + m_draggingLine);
                    } else {
                        line = addPriceLine(side, type, price, isPrimary, guessedPrice);
                        if (focusedLinePriceType == type)
                            line.setFocused(true);
                        if (extraLogs)
                            S.debug("       add line " + line);
                    }
                }
            }
            notifyListeners();
        } else {
            S.err("unsupported ChartTraderLineOrderType: orderTypeToken=" + orderTypeToken);
        }
    }

    public void onOrderRules(OrderRulesResponse orderRules) {
        m_priceFormatter = new PriceFormatter(orderRules, m_priceFormatter);
    }

    /**
     * Combines S.isNull with PriceRule.isNoneValue; either makes the price count as absent.
     */
    public final boolean isNullPrice(Double price) {
        return S.isNull(price) || PriceRule.isNoneValue(price);
    }

    /**
     * Creates and adds a price line with an id taken from the static counter, which then
     * decrements. The floor uses the line's own price to size the price step.
     */
    public final ChartTraderLine addPriceLine(Side side, ChartTraderLinePriceType type, Double price, boolean isPrimary, boolean guessPrice) {
        ChartTraderLine line = new ChartTraderLine(ChartTraderLineType.price, s_orderId);
        --s_orderId;
        line.setPriceAndStr(price, m_priceFormatter);
        line.setPriceType(type);
        line.side(side);
        line.isPrimary(isPrimary);
        line.guessPrice(guessPrice);

        limitMinPriceLineMovement(price, line);

        synchronized (m_lines) {
            m_lines.add(line);
        }

        return line;
    }

    /**
     * Source order: the record's last price, then its close, with a leading "C" cut off (e.g.
     * "C101.25" → "101.25"). Without a parsable price, the midpoint of the chart's y range is
     * used, e.g. srcMin 9500, srcMax 10500, factor 100 → 100.0 after snapping. The dominant line
     * gets that price. Other lines move halfway toward the chart low for buys or the high for
     * sells. Null only when there is neither a price nor a scaler.
     */
    public final Double guessLinePrice(boolean isDominantPrice, Side side) {

        boolean extraLogs = extraLogs();
        String lastPriceStr = null;
        if (extraLogs)
            S.debug("       guess the price from chart isDominantPrice=" + isDominantPrice + "; side=" + side  + "; m_lastYScaler=" +  m_lastYScaler);

        if (m_record != null) {
            lastPriceStr = m_record.lastPrice();
            if (extraLogs)
                S.debug("        lastPriceStr=" + lastPriceStr);
            if (BaseUtils.isNull(lastPriceStr)) {
                lastPriceStr = m_record.close();
                if (extraLogs)
                    S.debug("        closePriceStr=" + lastPriceStr);
            }
            if ( BaseUtils.isNotNull(lastPriceStr) && lastPriceStr.startsWith("C") ) {
                lastPriceStr = lastPriceStr.substring( 1 );
                if (extraLogs)
                    S.debug("         cut C prefix; lastPriceStr=" + lastPriceStr);
            }
        }

        Double lastPrice = null;
        if (BaseUtils.isNotNull(lastPriceStr)) {
            lastPrice = m_priceFormatter.parse(lastPriceStr);
            if (extraLogs)
                S.debug("          parsed price=" + lastPrice);
        }

        double midPrice;

        if ( isNullPrice(lastPrice) ) {
            if ( m_lastYScaler != null ) {
                double min = m_lastYScaler.srcMin();
                double max = m_lastYScaler.srcMax();
                if (extraLogs)
                    S.debug("        min=" + min + "; max=" + max);
                midPrice = ( min + max )/m_factor/2.0;
                if (extraLogs)
                    S.debug("         chart mid price=" + midPrice);

                // Snapped to the price rule so the guessed line sits on a valid tick.
                lastPrice = m_priceFormatter.applyFormat(midPrice);
                if (extraLogs)
                    S.debug("          after  apply price rule step: price=" + lastPrice);
            }
            else {
                return lastPrice; //it is still null
            }
        }

        // Dominant lines, or an unresolved price, return here.
        if ( isDominantPrice || isNullPrice(lastPrice) )
            return lastPrice;

        //guess non-dominant price
        double nonDominantPrice = lastPrice;

        if ( m_lastYScaler != null ) {
            double min = m_lastYScaler.srcMin();
            double max = m_lastYScaler.srcMax();

            if (extraLogs)
                S.debug("        min=" + min + "; max=" + max);

            if ( side == null || side == Side.NO_SIDE )
                nonDominantPrice = lastPrice; //no side: keep last price
            else
            if ( side.isBuySide() ) {
                // Example, buy side: last 100, srcMin 9000, factor 100 → (100 + 90) / 2 = 95, then
                // snapped.
                nonDominantPrice = (lastPrice + min/m_factor)/2.0; //return mid-price between last price and chart lowest price
            } else {
                nonDominantPrice = (lastPrice + max/m_factor)/2.0; //return mid-price between last price and chart highest price
            }
            if (extraLogs)
                S.debug("           nonDominantPrice=" + nonDominantPrice);

            lastPrice = m_priceFormatter.applyFormat(nonDominantPrice);
        } //else return lastPrice unchanged

        return lastPrice;
    }

    /**
     * Works on a copy of the grouped view, or of all lines when none is grouped, and finds the
     * focused line once for the handler. ACTION_CANCEL falls through to default, so it returns
     * false after cancelling; other unlisted actions return false too.
     */
    public boolean onTouchChartTrader(MotionEvent ev, PointF downPoint) {
        int x = (int)ev.getX();
        int y = (int)ev.getY();
        final boolean extraLogs = extraLogs();
        if (extraLogs)
            S.debug("onTouchChartTrader x=" + x + "; y=" + y + "; downPoint=" + downPoint + "; event=" + ev);

        List lines = getGroupedOrLinesCopy();
        ChartTraderLine currentFocusedLine = findFocusedLine(lines);
        if (extraLogs)
            S.debug(" currentFocusedLine=" + currentFocusedLine);

        final boolean res;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                res = processDown(ev, currentFocusedLine, lines);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                res = processPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
                res = processUp(ev, downPoint, currentFocusedLine, lines);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves without a recorded down point are not handled.
                if (downPoint != null)
                    res = processMove(ev, downPoint, currentFocusedLine, lines);
                else
                    res = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                processCancel(currentFocusedLine);
            default:
                res = false;
        }
        return res;
    }

    /**
     * Keeps the current focus when the touch hits any rect of the focused line; otherwise the last
     * touchable line under the finger gets focus. A hit on the main rect marks it touched and, if
     * movable, starts a drag; a hit elsewhere on a focused line calls highlightBuySell on the
     * current focus. Returns true whenever some line is focused after the touch.
     */
    public final boolean processDown(MotionEvent ev, ChartTraderLine currentFocusedLine, List lines) {
        boolean res;
        final boolean extraLogs = extraLogs();
        final int prevActivePointerId = m_activePointerId;
        // Only the first finger down becomes the active pointer; later downs keep the existing id.
        if (m_activePointerId == INVALID_POINTER_ID) {
            m_activePointerId = ev.getPointerId(0);
        }
        if (extraLogs)
            S.debug(" processDown() activePointerId: " + prevActivePointerId + "->" + m_activePointerId + "; currentFocusedLine=" + currentFocusedLine);

        float x = ev.getX();
        float y = ev.getY();
        ChartTraderLine newFocusedLine = null;
        if (currentFocusedLine != null && currentFocusedLine.hitAnyRect(x, y))
            newFocusedLine = currentFocusedLine;

        if (extraLogs)
            S.debug("  newFocusedLine=" + newFocusedLine);

        if (newFocusedLine == null) {
            ChartTraderLine hitLine = searchHitLine(lines, x, y);
            if (extraLogs)
                S.debug("  hitLine=" + hitLine);
            if (hitLine != null && hitLine.isTouchable())
                newFocusedLine = hitLine;
        }
        boolean focusChanged = currentFocusedLine != newFocusedLine;
        if (extraLogs)
            S.debug(" newFocusedLine=" + newFocusedLine + ";  focusChanged=" + focusChanged);

        boolean modelChanged = false;
        if (focusChanged && newFocusedLine != null) {
            for (ListIterator it = lines.listIterator(); it.hasNext(); ) {
                ChartTraderLine line = (ChartTraderLine) it.next();
                boolean focused = (line == newFocusedLine);
                if (!focused && line.type() == ChartTraderLineType.new_line) {
                    // Removes the unfocused client-created line from the copy list only; m_lines
                    // is left unchanged here.
                    it.remove(); //drop client side created lines that are not focused
                } else {
                    line.touched(focused);
                    boolean focusChanged1 = line.isMovable();
                    // Focus sticks only to movable lines; a non-movable line is marked touched but
                    // not focused.
                    line.setFocused(focused && focusChanged1);
                }
            }
            modelChanged = true;
        }
        res = false;
        if (newFocusedLine != null) {
            res = true;
            // hitRect tests the line's main rect, while hitAnyRect also includes its other rects.
            if (newFocusedLine.hitRect(x, y)) {
                m_touchedLine = newFocusedLine;
                newFocusedLine.touched(true);
                if (newFocusedLine.isMovable()) {
                    m_draggingLine = newFocusedLine;
                    notifyListeners();
                } else
                if (modelChanged)
                    notifyListeners();
            } else {
                if (newFocusedLine.hitAnyRect(x, y)) {
                    m_touchedLine = newFocusedLine;
                    newFocusedLine.touched(true);
                }
                if (currentFocusedLine != null)
                    currentFocusedLine.highlightBuySell(x, y);
                notifyListeners();
            }
        } else if (modelChanged) {
            notifyListeners();
        }
        return res;
    }

    public final boolean processMove(MotionEvent ev, PointF downPoint, ChartTraderLine currentFocusedLine, List lines) {

        // findPointerIndex returns -1 for an unknown id, the same value as INVALID_POINTER_ID, so
        // it falls back to the first pointer.
        int pointerIndex = ev.findPointerIndex(m_activePointerId);
        if (pointerIndex == INVALID_POINTER_ID) {
            S.warning("  processMove() INVALID_POINTER_ID -> pointerIndex=0; m_activePointerId=" + m_activePointerId);
            pointerIndex = 0;
        }
        float x = ev.getX(pointerIndex);
        float y = ev.getY(pointerIndex);
        // dy is measured from the down point, not from the previous move, so drag receives the
        // total offset each time.
        float dy = y - downPoint.y;
        if (extraLogs())
            S.debug("  processMove() dy=" + dy + "; m_activePointerId=" + m_activePointerId + " -> pointerIndex=" + pointerIndex + "; currentFocusedLine=" + currentFocusedLine);

        // A sided line loses its touched state as soon as the finger moves off it; NO_SIDE lines
        // keep it.
        if (m_touchedLine != null && m_touchedLine.side() != Side.NO_SIDE) {
            ChartTraderLine hitLine = searchHitLine(lines, x, y);
            if (hitLine != m_touchedLine) {
                m_touchedLine.touched(false);
                m_touchedLine = null;
            }
        }

        // Dragging needs both a grabbed line and a focused one; the focused line is moved, not
        // m_draggingLine itself.
        if (m_draggingLine != null && currentFocusedLine != null) {
            //move the dragged line
            currentFocusedLine.drag(dy, m_factor, m_lastYScaler, m_priceFormatter);
            notifyListeners();
            return true;
        } else if (currentFocusedLine != null){
            notifyListeners();
            if (currentFocusedLine.isTouched()) {
                currentFocusedLine.highlightBuySell(x, y);
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the gesture: resets the active pointer, clears touched flags and picks one outcome. A
     * drag is finished and reported, a tap on a touched line is reported, or the focused line is
     * checked for a highlighted button. Without a down point nothing happens and it returns false.
     */
    public final boolean processUp(MotionEvent ev, PointF downPoint, ChartTraderLine currentFocusedLine, List lines) {
        if (downPoint != null) { //ignore if ChartTrader is not in touched state
            int pointerIndex = ev.findPointerIndex(m_activePointerId);
            if (extraLogs())
                S.debug("   processUp() m_activePointerId=" + m_activePointerId + " -> pointerIndex=" + pointerIndex + "; currentFocusedLine=" + currentFocusedLine);

            if (pointerIndex == INVALID_POINTER_ID) {
                S.log("  INVALID_POINTER_ID -> pointerIndex=0");
                pointerIndex = 0;
            }
            // reset the active pointer
            m_activePointerId = INVALID_POINTER_ID;

            float x = ev.getX(pointerIndex);
            float y = ev.getY(pointerIndex);
            float dy = y - downPoint.y;

            ChartTraderLine hitLine = searchHitLine(lines, x, y);
            // Read before the loop below clears every touched flag, which would otherwise hide the
            // tap.
            boolean isTouched = hitLine != null && hitLine.isTouched();
            for (Object o : lines) {
                ((ChartTraderLine)o).touched(false);
            }

            if (m_draggingLine != null) {
                if (currentFocusedLine != null) {
                    // Finishing the drag makes the price user-chosen, so the guessed marker is
                    // dropped before listeners see the release.
                    currentFocusedLine.finishDrag(dy, m_factor, m_lastYScaler, m_priceFormatter);
                    currentFocusedLine.guessPrice(false);
                    notifyLineReleased(ev, currentFocusedLine);
                    m_draggingLine = null;

                    // Re-applies the position pairing so the other exit line's bounds follow the
                    // new price.
                    if (m_parentIsPosition)
                        limitPositionPriceLinesMovement();
                    return true;
                }
                // A grabbed line without a focused line is dropped without notification.
                m_draggingLine = null;
            } else  if (isTouched) {
                notifyLineReleased(ev, hitLine);
                if (currentFocusedLine != null)
                    currentFocusedLine.highlightBuySell(-1, -1);
                return true;
            } else if (currentFocusedLine != null) {

                currentFocusedLine.highlightBuySell(x, y);

                boolean notify = false;
                if (currentFocusedLine.isTouched() && currentFocusedLine.highlightedBtn() != null) { //down on line, up on buy/sell
                    notifyLineReleased(ev, currentFocusedLine);
                    notify = true;
                }
                currentFocusedLine.highlightBuySell(-1, -1);
                if (notify) return true;
            } else {
                //down on chart, up on chart
            }
        }

        return false;
    }

    /**
     * Rolls back any started drag, then notifies with muting so order entry does not react, and
     * clears the pointer and dragging state.
     */
    public final void processCancel(ChartTraderLine currentFocusedLine) {
        // touch event canceled
        m_activePointerId = INVALID_POINTER_ID;
        if (currentFocusedLine != null) {
            currentFocusedLine.cancelDragIfStarted(m_factor, m_lastYScaler, m_priceFormatter);
            currentFocusedLine.touched(false);
            muteAndNotifyListeners(null,  null);
            currentFocusedLine.highlightBuySell(-1, -1);
        }
        m_draggingLine = null;
    }

    /**
     * When the active finger lifts, another one takes over: index 0 leaving hands over to index 1,
     * any other index hands over to index 0. Always reports the event as handled.
     */
    public final boolean processPointerUp(MotionEvent ev) {
        //in case we have few fingers touching we listen which one is our POINTER
        final boolean extraLogs = extraLogs();

        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        if (extraLogs)
            S.debug(" processPointerUp() pointerIndex=" + pointerIndex + "; pointerId=" + pointerId + "; m_activePointerId=" + m_activePointerId);

        if (pointerId == m_activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = (pointerIndex == 0) ? 1: 0;
            m_activePointerId = ev.getPointerId(newPointerIndex);
            if (extraLogs)
                S.debug("  our active pointer going up;  newPointerIndex=" + newPointerIndex + "; m_activePointerId=" + m_activePointerId);
        }

        return true;
    }

    //multi-touch state
    private static final int INVALID_POINTER_ID = -1;
    /**
     * -1 means no finger is tracked; set on the first down and reset on up and cancel.
     */
    public int m_activePointerId = INVALID_POINTER_ID;

    /**
     * Order lines lose focus when released; every released line loses its touched flag, then
     * listeners get the line and event with order entry changes muted.
     */
    public final void notifyLineReleased(MotionEvent ev, ChartTraderLine currentFocusedLine) {
        if (currentFocusedLine.type() == ChartTraderLineType.order)
            currentFocusedLine.setFocused(false);
        currentFocusedLine.touched(false);

        muteAndNotifyListeners(ev, currentFocusedLine);

    }

    /**
     * The flag surrounds only the notification, so onOeChange calls made by listeners during it
     * are ignored.
     */
    public final void muteAndNotifyListeners(MotionEvent event, ChartTraderLine focusedLine) {
        m_muteOeChanges = true;
        notifyListeners(focusedLine, event);
        m_muteOeChanges = false;
    }

    /**
     * Lines that cannot be touched are skipped even when hit.
     */
    public final ChartTraderLine searchHitLine(List lines, float x, float y) {
        //reverse loop: lines later in the list win
        for (int i=lines.size()-1; i>=0; --i) {
            ChartTraderLine line = (ChartTraderLine)lines.get(i);
            if (line.hitAnyRect(x, y) && line.isTouchable())
                return line;
        }
        return null;
    }

    /**
     * Searches a locked copy of m_lines, not the grouped view.
     */
    public ChartTraderLine findFocusedLine() {
        return findFocusedLine(getLinesCopy());
    }

    /**
     * Returns the first focused line in list order, or null.
     */
    public final ChartTraderLine findFocusedLine(List lines) {
        int numLines = lines.size();
        for (int i = 0; i < numLines; i++) {
            ChartTraderLine line = (ChartTraderLine)lines.get(i);
            if (line.isFocused())
                return line;
        }
        return null;
    }

    /**
     * Only price lines go; order, alert, position and attach-order lines remain.
     */
    public final void removePriceLines() {
        synchronized (m_lines) {
            for (ListIterator it = m_lines.listIterator(); it.hasNext();) {
                ChartTraderLine line = (ChartTraderLine)it.next();
                if (line.type() == ChartTraderLineType.price)
                    it.remove();
            }
        }
    }

    /**
     * Picks the last price line of the given type, focuses it and unfocuses every other line of
     * any type, and makes it the touched line. Listeners are notified even when no such line
     * exists.
     */
    public void selectPriceLine(ChartTraderLinePriceType priceType) {
        synchronized (m_lines) {
            ChartTraderLine selectedLine = null;
            for (Object o1 : m_lines) {
                ChartTraderLine l = (ChartTraderLine) o1;
                if (l.type() != ChartTraderLineType.price) continue;
                if (l.priceType() == priceType)
                    selectedLine = l;
            }
            if (selectedLine != null) {
                for (Object o1 : m_lines) {
                    ChartTraderLine line = (ChartTraderLine) o1;
                    line.setFocused(line == selectedLine);
                }
                m_touchedLine = selectedLine;
            }
        }
        notifyListeners();
    }

    /**
     * Only order lines are reset; other line kinds are skipped.
     */
    public void resetChangedOrderLines() {
        synchronized (m_lines) {
            for (int i=0, size = m_lines.size(); i<size; ++i) {
                ChartTraderLine line = (ChartTraderLine)m_lines.get(i);
                if (line.type() != ChartTraderLineType.order)
                    continue;
                line.resetChangedOrderLines();
            }
        }
    }

    public double applyPriceFormat(double price) {
        return m_priceFormatter.applyFormat(price);
    }

    public String formatPrice(double price) {
        return m_priceFormatter.formatPrice(price);
    }

    /**
     * Null records are rejected; a contract must support the integrated chart, pass
     * isSupportedRecord and not be an event-trading contract.
     */
    public static boolean isSupportedContract(Record record) {
        boolean res = false;
        if (record == null) return false;

        res = ChartUtils.supportsIntegratedChart(record)
                && isSupportedRecord(record)
                && !record.isEventTrading();
        return res;
    }

    /**
     * Combos, bonds, indices and unknown security types never qualify; otherwise the record's
     * canTrade flag decides, with null read as false. Requires conidExchObj to be non-null.
     */
    public static boolean isSupportedRecord(Record record) {
        boolean res;
        ConidEx conidEx = record.conidExchObj();
        String secTypeStr = record.secType();
        Boolean canTrade = record.canTrade();
        boolean contractSupportsOrder = false;
        {
            boolean isCombo = conidEx.isCombo();
            SecType secType = SecType.get(secTypeStr);
            boolean isBond = SecType.BOND == secType;
            boolean isIndex = SecType.IND == secType;

            if (extraLogs()) {
                S.debug("ChartTraderModel.isSupportedContract()"
                        + " isCombo=" + isCombo
                        + "; isBond=" + isBond
                        + "; isIndex=" + isIndex
                );
            }
            if ( isCombo || isBond || isIndex || secType == SecType.UNKNOWN)
                contractSupportsOrder = false;
            else
                contractSupportsOrder = S.safeUnbox(canTrade, false);
        }
        res = contractSupportsOrder;
        return res;
    }

    /**
     * Converts an order type's price line types into FIX price tags in the same order: stop and
     * trigger both map to STOP_PRICE, limit and price cap to LIMIT_PRICE. Example: STOP_LIMIT
     * gives [STOP_PRICE, LIMIT_PRICE]; an unsupported type gives an empty list.
     */
    public static ArrayList fieldTagsForOrderType(OrderTypeToken orderTypeToken) {
        List list = getChartTraderLinePriceTypes(orderTypeToken);
        ArrayList results = new ArrayList();
        if (list != null) {
            for (Object element : list) {
                switch ( (ChartTraderLinePriceType)element) {
                    case limit:
                        results.add( FixTags.LIMIT_PRICE);
                        break;
                    case stop:
                        results.add( FixTags.STOP_PRICE);
                        break;
                    case trigger:
                        results.add( FixTags.STOP_PRICE);
                        break;
                    case priceCap:
                        results.add( FixTags.LIMIT_PRICE);
                        break;
                    default:
                        break;
                }
            }
        }
        return results;
    }

    /**
     * Replays order entry state first, then adds the side-agnostic line if it is enabled;
     * listeners are notified here only when that line was added.
     */
    public void onChartSnapshoot() {
        syncWithOeIfNeeded();
        boolean notify = addSideAgnosticPriceLineIfNeeded();
        if (notify) {
            notifyListeners();
        }
    }

    /**
     * Same as the snapshot path's second step but without notifying listeners.
     */
    public void initIfNeeded() {
        addSideAgnosticPriceLineIfNeeded();
    }

    public final boolean addSideAgnosticPriceLineIfNeeded() {
        if (m_showSideAgnosticLine) {
            return addSideAgnosticPriceLine();
        }
        return false;
    }

    /**
     * Adds nothing when a NO_SIDE price line already exists or no dominant price can be guessed.
     * Otherwise it resets changed order lines and adds a focused primary limit line; other lines'
     * focus flags are not cleared.
     */
    public final boolean addSideAgnosticPriceLine() {
        if (findSideAgnosticPriceLine() == null) {
            final Side side = Side.NO_SIDE;
            Double price = guessLinePrice(true, side);
            if (price != null) {
                resetChangedOrderLines();
                ChartTraderLine l = addPriceLine(side, ChartTraderLinePriceType.limit, price, true, false);
                l.setFocused(true);
                return true;
            }
        }
        return false;
    }

    public final void removeSideAgnosticPriceLine() {
        ChartTraderLine line = findSideAgnosticPriceLine();
        if (line != null) {
            removePriceLine(line);
        }
    }

    /**
     * The side-agnostic line is the first price line whose side is NO_SIDE.
     */
    public final ChartTraderLine findSideAgnosticPriceLine() {
        List lines = getLinesCopy();
        for (int i=0, size=lines.size(); i<size; ++i) {
            ChartTraderLine l = (ChartTraderLine)lines.get(i);
            if (l.type() == ChartTraderLineType.price && l.side() == Side.NO_SIDE)
                return l;
        }
        return null;
    }

    /**
     * Also fades and locks live order lines while the side-agnostic line is shown, and unlocks
     * them when it is hidden; it does not notify listeners.
     */
    public void setShowSideAgnosticLine(boolean b) {
        m_showSideAgnosticLine = b;
        if (b) {
            addSideAgnosticPriceLine();
        } else {
            removeSideAgnosticPriceLine();
        }

        lockAndFadeOutLiveOrders(b);
    }

    /**
     * Removed from both lists under the lock so the grouped view stays consistent.
     */
    public final void removePriceLine(ChartTraderLine line) {
        synchronized (m_lines) {
            m_lines.remove(line);
            m_linesGrouped.remove(line);
        }
    }

    /**
     * Flips the side-agnostic line and then notifies, which setShowSideAgnosticLine alone does not
     * do.
     */
    public void toggleShowPriceSelectSideAgnostic() {
        setShowSideAgnosticLine(!m_showSideAgnosticLine);
        notifyListeners();
    }

    /**
     * Iterates a copy, but the flags are set on the shared line objects, so the model's order
     * lines change; faded lines can be neither touched nor moved.
     */
    public final void lockAndFadeOutLiveOrders(boolean faded) {
        List lines = getLinesCopy();
        for (int i=0, size = lines.size(); i<size; ++i) {
            ChartTraderLine l = (ChartTraderLine)lines.get(i);
            if (l.type() == ChartTraderLineType.order) {
                l.faded(faded);
                l.touchable(!faded);
                l.movable(!faded);
            }
        }
    }

}
