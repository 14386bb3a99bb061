/*
 * Drives the exit-strategy screen, where a user attaches a profit-taker and a stop-loss order to a
 * parent order or to an existing position. ExitStrategyActLogic wires the chart, the price header
 * and the action buttons to a shared ExitStrategySubscription. Two AttachOrderController instances
 * each own one attach order's switch, price editor, step buttons and profit/loss readout. Edits
 * from the editor, the step buttons or dragged chart lines are written into AttachOrderData; then
 * updateFromModel redraws the panel and syncToTraderModel pushes the change to the chart model.
 * The parent order, or the position when no order is placed, supplies the size and currency used
 * for profit/loss amounts.
 */
package com.lannelor.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import chart.PriceProbabilityData;

import com.lannelor.activity.contractdetails.BasePositionWrapper;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.contractdetails.SnapshotDialog;
import com.lannelor.shared.activity.orders.AttachOrderData;
import com.lannelor.shared.activity.orders.IExitStrategyParent;
import com.lannelor.shared.activity.orders.PriceSelectHeaderAdapter;
import com.lannelor.shared.chart.BaseWithChartActLogic;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.chart.ChartTraderLine;
import com.lannelor.shared.chart.ChartTraderLinePriceType;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.chart.PriceFormatter;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.ui.component.TriangleDrawable;
import com.lannelor.shared.ui.editor.PriceAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.MktDataAvailability;
import control.PriceRule;
import control.Record;
import control.Side;

import java.text.NumberFormat;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.OrderDataRecord;
import orders.OrderRulesResponse;
import orders.OrderStatusRecord;
import orders.OrderTypeToken;

import portfolio.PartitionAllocationFlagsHolder;

import utils.NumberUtils;
import utils.S;

public class ExitStrategyActLogic extends BaseWithChartActLogic {

    /**
     * Partition allocation flags passed, together with MKT_FLAGS, to the RecordListener that init
     * installs on the subscription.
     */
    public static final PartitionAllocationFlagsHolder PARTITION_FLAGS = new PartitionAllocationFlagsHolder("fp", "p", "ap");
    /**
     * Shared formatter for profit/loss amounts; the static block below fixes it to exactly two
     * fraction digits before any use.
     */
    public static final NumberFormat PROFIT_LOSS_FORMAT = NumberFormat.getNumberInstance(NumberUtils.DEFAULT_LOCALE);
    /**
     * Market data fields requested for the record that feeds the header, chart, position size and
     * currency.
     */
    public static final FlagsHolder MKT_FLAGS = new FlagsHolder(
            MktDataField.MARKET_DATA_AVAILABILITY,
            MktDataField.LAST_PRICE, MktDataField.LAST_SIZE, MktDataField.MID_PRICE, MktDataField.MARK_PRICE, MktDataField.CHANGE_PRICE, MktDataField.CHANGE_PERCENT,
            MktDataField.BID_SIZE, MktDataField.BID_PRICE, MktDataField.ASK_SIZE, MktDataField.ASK_PRICE,
            MktDataField.HIGH, MktDataField.LOW,
            MktDataField.CONTRACT_DESCRIPTION_1,
            MktDataField.CONTRACT_DESCRIPTION_2,
            MktDataField.CONTRACT_DESCRIPTION_4,
            MktDataField.SEC_TYPE,
            MktDataField.SYMBOL,
            MktDataField.LISTING_EXCHANGE,
            MktDataField.EXIT_STRATEGY_TOOL_AVAILABILITY,
            MktDataField.ESTIMATED_PRICE_RANGE_AVAILABILITY,
            MktDataField.CURRENCY,
            MktDataField.POSITION,
            MktDataField.AVERAGE_PRICE,
            MktDataField.IS_EVENT_TRADING,
            MktDataField.DIRECTED_EXCHANGE,
            MktDataField.US_OVERNIGHT_TRADING);

    static {
        PROFIT_LOSS_FORMAT.setMinimumFractionDigits(2);
        PROFIT_LOSS_FORMAT.setMaximumFractionDigits(2);
    }

    public ExitStrategyActivity m_activity;
    public ExitStrategySubscription m_subscription;
    public AttachOrderController m_profitTakerController;
    public AttachOrderController m_stopLossController;

    public View m_disclaimerBtn;
    public View m_advancedBtn;
    public View m_createOrdersBtn;
    public View m_header;
    public View.OnClickListener m_refreshListener;
    public PriceSelectHeaderAdapter m_headerAdapter;
    public String m_allocationId;
    /**
     * Zero means no parent order has been placed yet; size then comes from the position, and the
     * two attach prices are kept apart with applyPriceLimits instead of being bounded by the
     * parent price.
     */
    public long m_orderId;
    /**
     * Absolute quantity multiplied by each attach order's price offset to get the profit/loss
     * amount; it stays 0 until onParentOrderLoaded finds a size.
     */
    public double m_orderSize;
    /**
     * Starts empty so the profit/loss text has no currency until a parent order or position
     * supplies one.
     */
    public String m_currency = "";

    /**
     * The ids are assigned before super.init, so they are already set if the base init calls back
     * into overridden methods such as createChart. The controllers must exist before
     * syncToTraderModel and onParentOrderLoaded, both of which read or refresh them.
     */
    public void init(ExitStrategyActivity activity, View contentView, long orderId, String allocationId) {
        m_activity = activity;
        m_orderId = orderId;
        m_allocationId = allocationId;
        super.init(activity, contentView);
        m_subscription = activity.getSubscription();
        // A listener is installed only when the subscription has none, so a subscription that
        // already has one does not get a second.
        if (m_subscription.recordListener() == null) {
            m_subscription.recordListener(new RecordListener(m_activity, MKT_FLAGS, PARTITION_FLAGS) {
                @Override
                public void onRecordChanged(Record record) {
                    super.onRecordChanged(record);
                    // Base handling runs first; the subscription is then told the record changed.
                    ExitStrategyActLogic.this.m_subscription.onRecordChanged();
                }
            });
        }
        m_profitTakerController = new AttachOrderController(contentView, true);
        m_stopLossController = new AttachOrderController(contentView, false);
        // Pushes both attach orders' current data into the chart trader model once both
        // controllers are built.
        m_subscription.syncToTraderModel();
        m_header = findViewById(R.id.chart_price_select_header);
        // In snapshot mode the header's refresh button asks for a new snapshot; otherwise it opens
        // the snapshot dialog for the current record.
        m_refreshListener = clickedView -> {
            if (snapshotMode()) {
                m_subscription.requestSnapshot();
            } else {
                SnapshotDialog.showDialog(m_activity, record());
            }
        };
        createHeaderAdapterIfNeeded();
        // disclaimer
        m_disclaimerBtn = findViewById(R.id.disclaimer);
        m_disclaimerBtn.setOnClickListener(clickedView -> BaseUIUtil.showTextInPopup(m_disclaimerBtn, L.getString(R.string.DISCLAIMER_EXIT_TOOL)));
        // advanced
        m_advancedBtn = findViewById(R.id.advanced);
        // Advanced returns the attach-order result to the caller through onOk, without going
        // through the preview dialog.
        m_advancedBtn.setOnClickListener(clickedView -> onOk());
        // create orders
        m_createOrdersBtn = findViewById(R.id.create_orders);
        m_createOrdersBtn.setOnClickListener(clickedView -> showPreviewDialog());
        // Fills size and currency from the parent order or the position before the first redraw.
        onParentOrderLoaded();
        // Posted so the header is filled from the subscription's real record after the content
        // view has been laid out.
        contentView.post(() -> notifyHeaderAdapter(m_subscription.getRealRecord()));
    }

    /**
     * Both price editors lose focus before the preview. Dialog 175 opens only once order rules are
     * loaded; otherwise the click is only logged and dropped.
     */
    public final void showPreviewDialog() {
        m_profitTakerController.finishEditingIfNeeded();
        m_stopLossController.finishEditingIfNeeded();
        // must have OrderRules loaded before showing PreviewDialog
        if (m_subscription.areOrderRulesLoaded()) {
            m_activity.showDialog(175);
        } else {
            S.warning("preview click ignored - OrderRulesLoaded not yet loaded");
        }
    }

    /**
     * Derived from the current record's market data availability, using the same test that
     * createHeaderAdapterIfNeeded and updateFromRecord use.
     */
    public final boolean snapshotMode() {
        return MktDataAvailability.isIncompleteWithVdr(record().mktDataAvailability());
    }

    /**
     * The adapter is built once, with its initial mode taken from current availability.
     * switchToSnapshotMode is called again on every call while data stays incomplete, so a header
     * created in live mode can move to snapshot mode later.
     */
    public final void createHeaderAdapterIfNeeded() {
        if (m_headerAdapter == null) {
            m_headerAdapter = new PriceSelectHeaderAdapterWithSymbol(
                    m_activity,
                    m_header,
                    m_refreshListener,
                    MktDataAvailability.isIncompleteWithVdr(record().mktDataAvailability()),
                    record());
        }
        if (snapshotMode()) {
            m_headerAdapter.switchToSnapshotMode();
        }
    }

    /**
     * Controls are enabled only when the parent is known, at least one attach order is switched
     * on, and the parent is not a placed order that was cancelled with nothing filled. Example:
     * status "Cancelled" with cumFill 0 or null disables everything; with cumFill 5 and profit
     * taker on, the controls stay enabled.
     */
    public void updateButtons() {
        IExitStrategyParent exitStrategyParent = m_subscription.exitStrategyParent();
        boolean enabled;
        if (exitStrategyParent == null) {
            S.warning("updateButtons ignored: exitStrategyParent not yet initialized");
            enabled = false;
        } else {
            OrderStatusRecord parentOrder = m_subscription.getParentOrder();
            enabled = !(exitStrategyParent.orderId() != null && BaseUtils.equals("Cancelled", parentOrder.orderStatus()) &&
                    (parentOrder.cumFill() == null || parentOrder.cumFill().doubleValue() == 0.0d)) &&
                    (m_subscription.profitTaker().enabled() || m_subscription.stopLoss().enabled());
        }
        m_profitTakerController.setEnabled(enabled);
        m_stopLossController.setEnabled(enabled);
        m_advancedBtn.setEnabled(enabled);
        m_createOrdersBtn.setEnabled(enabled);
    }

    /**
     * A null result from createResult is reported as RESULT_CANCELED; in both cases onBackPressed
     * then closes the screen.
     */
    public final void onOk() {
        Intent result = m_subscription.createResult();
        if (result != null) {
            m_activity.setResult(Activity.RESULT_OK, result);
        } else {
            m_activity.setResult(Activity.RESULT_CANCELED);
        }
        m_activity.onBackPressed();
    }

    /**
     * The chart opens in the mode the subscription's chart trader model already holds, for the
     * current record.
     */
    @Override
    public ChartAdapter createChart(ViewGroup chartViewContainer) {
        ChartSubscription chartSubscription = m_activity.getSubscription().getChartSubscription();
        ChartView.Mode chartMode = chartSubscription.chartTraderModel().mode();
        return new ChartAdapter(m_activity, chartViewContainer, true, chartSubscription, chartMode, record()) {

            @Override
            public void onChartLineReleased(ChartTraderLine line, MotionEvent event) {
                // Lines priced as limit belong to the profit taker; every other line type is
                // routed to the stop loss.
                AttachOrderController attachOrderController = line.priceType() == ChartTraderLinePriceType.limit ?
                        m_profitTakerController :
                        m_stopLossController;
                attachOrderController.onChartLineChanged(line);
            }
        };
    }

    @Override
    public ChartSubscription getChartSubscription() {
        return m_subscription.getChartSubscription();
    }

    /**
     * Once the incoming record shows incomplete data, the subscription is switched to snapshot
     * mode. The header is fed from getRealRecord, not from the record passed in.
     */
    @Override
    public void updateFromRecord(Record record) {
        super.updateFromRecord(record);
        createHeaderAdapterIfNeeded();
        if (MktDataAvailability.isIncompleteWithVdr(record.mktDataAvailability())) {
            m_subscription.setSnapshotMode();
        }
        notifyHeaderAdapter(m_subscription.getRealRecord());
    }

    public final void notifyHeaderAdapter(Record record) {
        if (null != m_headerAdapter) {
            m_headerAdapter.update(record);
        }
    }

    /**
     * No-op until the chart adapter has been created; restoreState below follows the same rule.
     */
    public void saveState(Bundle outState) {
        if (null == chartAdapter()) {
            return;
        }
        chartAdapter().saveState(outState);
    }

    public void restoreState(Bundle inState) {
        if (null == chartAdapter()) {
            return;
        }
        chartAdapter().restoreState(inState);
    }

    /**
     * Delegates to the subscription; called after a price is picked in the editor or a chart line
     * is moved.
     */
    public final void requestProbabilityIfNeeded() {
        m_subscription.requestProbabilityIfNeeded();
    }

    /**
     * A loaded parent order supplies its active size and currency. With no parent and no order id,
     * the size is the absolute position for this allocation, so a position of -300 gives 300. With
     * no parent but a nonzero order id, nothing changes. Each failed lookup is only logged.
     */
    public void onParentOrderLoaded() {
        OrderStatusRecord parentOrder = m_subscription.getParentOrder();
        if (parentOrder != null) {
            Number activeSize = parentOrder.getActiveSize();
            if (activeSize != null) {
                m_orderSize = activeSize.doubleValue();
            } else {
                S.warning("onParentOrderLoaded: null order ActiveSize");
            }
            m_currency = parentOrder.currency();
            m_profitTakerController.updateFromModel();
            m_stopLossController.updateFromModel();
        } else if (m_orderId == 0) {
            Record record = record();
            Double position = NumberUtils.parseDouble(BasePositionWrapper.getPosition(record, m_allocationId));
            if (position != null) {
                m_orderSize = Math.abs(position);
                m_currency = record.currency();
                m_profitTakerController.updateFromModel();
                m_stopLossController.updateFromModel();
            } else {
                S.warning("no position in record/allocation");
            }
        }
    }

    /**
     * The UI work runs on the UI thread, and it is skipped while no chart exists. The chart takes
     * the trader model's current mode, which also decides in updateFromModel whether probabilities
     * are shown.
     */
    public void onPriceProbabilityLoaded() {
        m_activity.runOnUiThread(() -> {
            ChartAdapter chartAdapter = chartAdapter();
            if (null != chartAdapter) {
                ChartTraderModel chartTraderModel = m_subscription.getChartTraderModel();
                chartAdapter.chartView().mode(chartTraderModel.mode());
                m_profitTakerController.updateFromModel();
                m_stopLossController.updateFromModel();
            }
        });
    }

    public void updateSnapshotButton() {
        if (m_headerAdapter != null) {
            m_headerAdapter.updateSnapshotButton();
        }
    }

    // AttachOrderController

    public class AttachOrderController {
        /**
         * Each controller drives one attach-order panel, found under R.id.profit_taker or
         * R.id.stop_loss, and reads and writes that order's AttachOrderData from the subscription.
         */
        public final View m_container;
        /**
         * Theme color (positive for profit taker, negative for stop loss) used for the switch, the
         * offset and profit/loss texts and the triangle.
         */
        public final int m_color;
        public final SwitchCompat m_switch;
        public final AttachOrderData m_attachOrderData;

        public final TextView m_profitLoss;
        public final TextView m_profitLossValue;
        public final TextView m_priceOffset;

        public final View m_triangle;
        public final View m_priceUp;
        public final View m_priceDown;
        public final View m_priceLabel;
        public final ExitStrategyPriceEditor m_priceEditor;
        public final TriangleDrawable m_triangleDrawable;

        public final View m_probabilityPanel;
        public final TextView m_probabilityValue;

        /**
         * Built lazily, only once order rules are available; see initPriceAdapterIfNeeded.
         */
        public PriceAdapter m_priceAdapter;
        /**
         * Set while the editor's selection is changed from code, so onPriceSelected does not treat
         * that change as a user pick.
         */
        public boolean m_ignorePriceSelect;

        public AttachOrderController(View contentView, boolean profitTaker) {
            // container
            m_container = contentView.findViewById(profitTaker ? R.id.profit_taker : R.id.stop_loss);
            // Posted redraw runs again after layout; the constructor also redraws at its end.
            m_container.post(this::updateFromModel);
            m_color = BaseUIUtil.getColorFromTheme(contentView, profitTaker ? R.attr.positive : R.attr.negative);
            m_attachOrderData = m_subscription.getAttachOrderData(profitTaker);
            boolean attachOrderEnabled = m_attachOrderData.enabled();
            // switch
            m_switch = m_container.findViewById(R.id.attach_order_switch);
            m_switch.setChecked(attachOrderEnabled);
            setupSwitchColor();
            // Toggling first stores the enabled flag; next, with no placed parent, it adjusts
            // prices against the other order; then it refreshes the buttons, which depend on
            // either order being on, and syncs the chart before redrawing.
            m_switch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                m_attachOrderData.enabled(isChecked);
                if (m_orderId == 0) {
                    applyPriceLimits();
                }
                updateButtons();
                m_subscription.syncToTraderModel();
                updateFromModel();
            });
            TextView switchLabel = m_container.findViewById(R.id.switch_label);
            switchLabel.setText(L.getString(profitTaker ? R.string.PROFIT_TAKER : R.string.STOP_LOSS));
            // Tapping the label toggles the switch, which goes through the same checked-change
            // listener.
            switchLabel.setOnClickListener(clickedView -> m_switch.toggle());
            m_profitLoss = m_container.findViewById(R.id.profit_loss_label);
            m_profitLoss.setText(L.getString(profitTaker ? R.string.PROFIT_ : R.string.LOSS_));
            m_profitLossValue = m_container.findViewById(R.id.profit_loss_value);
            m_profitLossValue.setTextColor(m_color);
            m_priceOffset = m_container.findViewById(R.id.price_offset);
            m_priceOffset.setTextColor(m_color);
            m_triangle = m_container.findViewById(R.id.triangle);
            m_triangleDrawable = new TriangleDrawable(m_color);
            m_triangle.setBackground(m_triangleDrawable);
            m_priceLabel = m_container.findViewById(R.id.price_label);
            m_priceEditor = m_container.findViewById(R.id.price_value);
            // Lets the editor accept typed prices that are not in the adapter's list.
            m_priceEditor.allowNonAdapterValues(true);
            // A picked list price is written to the model, then the keyboard and focus are dropped
            // and probabilities requested.
            m_priceEditor.setOnItemSelectedListener((priceEditor, position) -> {
                S.log("onItemSelected: " + priceEditor.getSelection(), true);
                onPriceSelected();
                m_priceEditor.hideSoftKeyboard();
                m_priceEditor.clearFocus();
                requestProbabilityIfNeeded();
            });
            // A typed value only hides the keyboard, drops focus and redraws from the model.
            m_priceEditor.nonAdapterValueSelectedCallback(charSequence -> {
                S.log("onNonAdapterValueSelected: " + charSequence, true);
                m_priceEditor.hideSoftKeyboard();
                m_priceEditor.clearFocus();
                updateFromModel();
            });
            m_priceUp = m_container.findViewById(R.id.price_up);
            // Holding the up button raises the price and holding the down button lowers it, both
            // repeating while held.
            m_priceUp.setOnTouchListener(new RepeatListener(true));
            m_priceDown = m_container.findViewById(R.id.price_down);
            m_priceDown.setOnTouchListener(new RepeatListener(false));
            m_probabilityPanel = m_container.findViewById(R.id.probability_panel);
            m_probabilityValue = m_container.findViewById(R.id.probability_value);
            updateFromModel();
        }

        public void finishEditingIfNeeded() {
            m_priceEditor.clearFocus();
        }

        /**
         * Ignored during setPriceInSpinner and when the editor has no selection. The chosen value
         * is formatted by the chart's price formatter before it is stored, and the chart is asked
         * to focus this order's line.
         */
        public final void onPriceSelected() {
            if (m_ignorePriceSelect) {
                return;
            }
            Double priceSelection = m_priceEditor.getSelection();
            if (priceSelection == null) {
                return;
            }
            ChartTraderModel chartTraderModel = m_subscription.getChartTraderModel();
            PriceFormatter priceFormatter = chartTraderModel.priceFormatter();
            m_attachOrderData.setPrice(priceFormatter.formatPrice(priceSelection));
            m_attachOrderData.requestLineFocus(true);
            if (m_orderId == 0) {
                applyPriceLimits();
            }
            updateFromModel();
            m_subscription.syncToTraderModel();
        }

        /**
         * Only when the other attach order is enabled, and only when this price, the other price
         * and the parent's dominant price all parse. A sell profit taker or a buy stop loss must
         * sit at least one step above the other order; every other combination must sit at least
         * one step below it. Example: sell profit taker at 94.00, stop loss at 95.00, step 0.01
         * gives a limit of 95.01, so the profit taker becomes 95.01.
         */
        public final void applyPriceLimits() {
            AttachOrderData ownerAttachOrderData = m_attachOrderData.isProfitTaker() ?
                    m_subscription.stopLoss() :
                    m_subscription.profitTaker();
            if (ownerAttachOrderData.enabled()) {
                ChartTraderModel chartTraderModel = m_subscription.getChartTraderModel();
                PriceFormatter priceFormatter = chartTraderModel.priceFormatter();
                Double currentPrice = priceFormatter.parse(m_attachOrderData.getPrice());
                Double ownerPrice = priceFormatter.parse(ownerAttachOrderData.getPrice());
                Double dominantPrice = priceFormatter.parse(m_subscription.exitStrategyParent().getCalculatedDominantPrice());
                if (currentPrice != null && ownerPrice != null && dominantPrice != null) {
                    double priceStep = priceFormatter.getPriceStep(ownerPrice);
                    if (m_attachOrderData.isProfitTaker() && Side.get(m_attachOrderData.orderRecord().side().charValue()) == Side.SELL_SIDE ||
                            !m_attachOrderData.isProfitTaker() && Side.get(m_attachOrderData.orderRecord().side().charValue()) == Side.BUY_SIDE) {
                        double priceLimit = ownerPrice + priceStep;
                        if (currentPrice < priceLimit) {
                            m_attachOrderData.setPrice(priceFormatter.formatPrice(priceLimit));
                        }
                    } else {
                        double priceLimit = ownerPrice - priceStep;
                        if (currentPrice > priceLimit) {
                            m_attachOrderData.setPrice(priceFormatter.formatPrice(priceLimit));
                        }
                    }
                }
            }
        }

        /**
         * A state entry of -state_checked matches the unchecked state. The checked track is the
         * panel color blended halfway toward light gray.
         */
        public final void setupSwitchColor() {
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked
            };

            int[] thumbColors = new int[]{
                    Color.GRAY, // unchecked
                    m_color  // checked
            };

            int[] trackColors = new int[]{
                    Color.LTGRAY, // unchecked
                    ColorUtils.blendARGB(m_color, Color.LTGRAY, 0.5f) // checked
            };

            DrawableCompat.setTintList(DrawableCompat.wrap(m_switch.getThumbDrawable()), new ColorStateList(states, thumbColors));
            DrawableCompat.setTintList(DrawableCompat.wrap(m_switch.getTrackDrawable()), new ColorStateList(states, trackColors));
        }

        /**
         * The step is the price step at the current price times multiplier. Negative results
         * become 0 unless negatives are allowed, and a disallowed 0 becomes one step. With a
         * placed parent, a move toward the parent price that would land within half a step of it
         * is held one step away. Example: step 0.5, price 100.5, parent 100, down gives 100.0,
         * which is within 0.25, so the price stays at 100.5.
         */
        public final void addDeltaToPrice(boolean plus, int multiplier) {
            ChartTraderModel chartTraderModel = m_subscription.getChartTraderModel();
            PriceFormatter priceFormatter = chartTraderModel.priceFormatter();
            String attachOrderPriceStr = m_attachOrderData.getPrice();
            Double attachOrderPrice = priceFormatter.parse(attachOrderPriceStr);
            if (attachOrderPrice == null) {
                S.err("addDeltaToPrice ignored: invalid attachOrderPriceStr=" + attachOrderPriceStr);
                return;
            }
            Double dominantPrice = priceFormatter.parse(m_subscription.exitStrategyParent().getCalculatedDominantPrice());
            double priceDelta = priceFormatter.getPriceStep(attachOrderPrice) * multiplier;
            double newPrice = plus ? attachOrderPrice + priceDelta : attachOrderPrice - priceDelta;
            PriceRule priceRule = m_subscription.orderRules().getPriceRule();
            if (newPrice < 0 && !priceRule.allowNegativePrice()) {
                newPrice = 0;
            }
            if (newPrice == 0 && !priceRule.allowZeroPrice() && !priceRule.allowNegativePrice()) {
                newPrice = priceFormatter.getPriceStep(attachOrderPrice);
            }
            // do not make profit taker or stop loss go beyond parent order price after placed parent order
            if (m_orderId != 0 && dominantPrice != null) {
                if (attachOrderPrice > dominantPrice) {
                    // price above parent price, going down
                    if (!plus && newPrice - dominantPrice < priceDelta / 2) {
                        newPrice = dominantPrice + priceFormatter.getPriceStep(attachOrderPrice);
                    }
                } else {
                    if (plus && dominantPrice - newPrice < priceDelta / 2) {
                        newPrice = dominantPrice - priceFormatter.getPriceStep(attachOrderPrice);
                    }
                }
            }
            String newPriceStr = priceFormatter.formatPrice(newPrice);
            m_attachOrderData.setPrice(newPriceStr);
            m_attachOrderData.requestLineFocus(true);

            if (m_orderId == 0) {
                applyPriceLimits();
            }
            updateFromModel();
            m_subscription.syncToTraderModel();
        }

        /**
         * The model converts the line through the chart's price formatter; the panel then redraws
         * and probabilities are requested.
         */
        public void onChartLineChanged(ChartTraderLine chartTraderLine) {
            ChartTraderModel chartTraderModel = m_subscription.getChartTraderModel();
            PriceFormatter priceFormatter = chartTraderModel.priceFormatter();
            m_attachOrderData.onChartLineChanged(chartTraderLine, priceFormatter);
            updateFromModel();
            requestProbabilityIfNeeded();
        }

        /**
         * Does nothing until the attach order has a record. A panel is ready when its price is set
         * and its switch is on. The probability panel is shown with a value, gone when the panel
         * is not ready, or invisible (keeping its space) when ready but with no probability;
         * exitStrategyNoParabola mode always counts as no probability.
         */
        public final void updateFromModel() {
            final OrderDataRecord attachOrderRecord = m_attachOrderData.orderRecord();
            if (null == attachOrderRecord) {
                return;
            }
            initPriceAdapterIfNeeded();
            String attachOrderPriceStr = attachOrderRecord.dominantPrice();
            ChartTraderModel chartTraderModel = m_subscription.getChartTraderModel();
            boolean isAttachOrderReady = BaseUtils.isNotNull(attachOrderPriceStr) && m_attachOrderData.enabled();
            PriceProbabilityData probability = chartTraderModel.mode() == ChartView.Mode.exitStrategyNoParabola ?
                    null :
                    m_attachOrderData.probability();
            if (isAttachOrderReady && probability != null) {
                m_probabilityValue.setText(probability.getValue());
                m_probabilityPanel.setVisibility(View.VISIBLE);
            } else if (!isAttachOrderReady) {
                m_probabilityPanel.setVisibility(View.GONE);
            } else {
                m_probabilityPanel.setVisibility(View.INVISIBLE);
            }
            BaseUIUtil.visibleOrGone(m_triangle, isAttachOrderReady);
            BaseUIUtil.visibleOrGone(m_profitLossValue, isAttachOrderReady);
            BaseUIUtil.visibleOrGone(m_priceOffset, isAttachOrderReady);
            BaseUIUtil.visibleOrGone(m_priceEditor, isAttachOrderReady);
            BaseUIUtil.visibleOrGone(m_priceUp, isAttachOrderReady);
            BaseUIUtil.visibleOrGone(m_priceDown, isAttachOrderReady);
            m_priceUp.setEnabled(true);
            m_priceDown.setEnabled(true);
            BaseUIUtil.visibleOrGone(m_profitLoss, isAttachOrderReady);
            BaseUIUtil.visibleOrGone(m_priceLabel, isAttachOrderReady);
            IExitStrategyParent parent = m_subscription.exitStrategyParent();
            if (parent != null && isAttachOrderReady) {
                // Editor is set from the model price, with the select guard on, so redraws do not
                // write the price back.
                setPriceInSpinner(attachOrderPriceStr);
                final PriceFormatter priceFormatter = chartTraderModel.priceFormatter();
                Double dominantPrice = priceFormatter.parse(parent.getCalculatedDominantPrice());
                Double attachPrice = priceFormatter.parse(attachOrderPriceStr);
                if (dominantPrice != null && attachPrice != null) {
                    double priceDelta = attachPrice - dominantPrice;
                    boolean sell = Side.get(parent.side().charValue()).isSellSide();
                    boolean plus = priceDelta >= 0;
                    // A gain is a price above the parent for a buy parent or below it for a sell
                    // parent. Example: buy parent at 100 with attach at 105 gives plus true, sell
                    // false, so PROFIT_ and a north triangle; a sell parent at the same prices
                    // gives LOSS_.
                    boolean profit = sell ^ plus;
                    m_triangleDrawable.direction(plus ? TriangleDrawable.Direction.NORTH : TriangleDrawable.Direction.SOUTH);
                    m_triangle.invalidate();
                    m_profitLoss.setText(L.getString(profit ? R.string.PROFIT_ : R.string.LOSS_));
                    priceDelta = Math.abs(priceDelta);
                    String priceOffsetStr = priceFormatter.formatPrice(priceDelta);
                    m_priceOffset.setText(priceOffsetStr);
                    // Example: size 200 times offset 1.25 gives 250.00, shown as "250" once ".00"
                    // is stripped; 1,234.50 keeps its decimals.
                    double totalProfit = m_orderSize * priceDelta;
                    String profitLossValueStr = PROFIT_LOSS_FORMAT.format(totalProfit);
                    if (profitLossValueStr.endsWith(".00")) {
                        profitLossValueStr = profitLossValueStr.substring(0, profitLossValueStr.length() - 3);
                    }
                    // In right-to-left layouts the currency is placed before the amount; otherwise
                    // it follows.
                    String profitLossValueWithCurrencySymbol = BaseUIUtil.isInRtl() ?
                            m_currency + " " + profitLossValueStr :
                            profitLossValueStr + " " + m_currency;
                    m_profitLossValue.setText(profitLossValueWithCurrencySymbol);
                    // The shown text and side are stored on the model with whether the order type
                    // is LIMIT.
                    m_attachOrderData.setProfitLoss(profit, profitLossValueWithCurrencySymbol);
                    m_attachOrderData.setLimitOrder(BaseUtils.equals(attachOrderRecord.orderType(), OrderTypeToken.LIMIT.key()));
                }
            }
            m_container.requestLayout();
        }

        /**
         * The guard is set around the change so the selection event it may fire is ignored by
         * onPriceSelected.
         */
        public final void setPriceInSpinner(String attachOrderPriceStr) {
            m_ignorePriceSelect = true;
            m_priceEditor.setSelection(attachOrderPriceStr);
            m_ignorePriceSelect = false;
        }

        /**
         * Waits for order rules. The increment is the rule's increment for the attach order's
         * current dominant price, falling back to 0.01 with no record.
         */
        public final void initPriceAdapterIfNeeded() {
            if (m_priceAdapter == null) {
                OrderRulesResponse orderRules = m_subscription.orderRules();
                if (orderRules != null) {
                    PriceRule priceRule = orderRules.getPriceRule();
                    OrderDataRecord attachOrderRecord = m_attachOrderData.orderRecord();
                    double priceIncrement = attachOrderRecord != null ?
                            priceRule.getPriceIncrement(orderRules.priceIncrementForPrice(attachOrderRecord.dominantPrice())).value() :
                            0.01d;
                    m_priceAdapter = new PriceAdapter(m_activity, priceRule, priceIncrement);
                    m_priceEditor.setAdapter(m_priceAdapter);
                }
            }
        }

        /**
         * Only the switch is toggled here; the price controls follow the model through
         * updateFromModel.
         */
        public void setEnabled(boolean enabled) {
            m_switch.setEnabled(enabled);
        }

        /**
         * Touch coordinates are relative to the view, so anything outside 0 to measured width or
         * height counts as outside.
         */
        public final boolean isPointerOutOfButton(View view, MotionEvent motionEvent) {
            int height = view.getMeasuredHeight();
            int width = view.getMeasuredWidth();
            float eventX = motionEvent.getAxisValue(MotionEvent.AXIS_X);
            float eventY = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
            return eventX < 0 || eventX > width || eventY < 0 || eventY > height;
        }

        /**
         * Press steps once at once; repeats start after 400 ms. Each repeat cuts the delay by 20
         * percent, reaching the 50 ms floor on the tenth repeat, and grows the multiplier by 7
         * percent, truncated to int, so steps stay single until the twelfth repeat (1.07 to the
         * 11th power is about 2.1).
         */
        public class RepeatListener implements View.OnTouchListener {
            public Handler m_handler = new Handler();
            public double m_interval = 400;
            public View m_touchedView;
            public boolean m_increasePrice;
            public double m_priceMultiplier = 1;
            public Runnable m_handlerRunnable = new Runnable() {
                @Override
                public void run() {
                    // Stops repeating once the press has ended or the button has been disabled.
                    if (m_touchedView == null || !m_touchedView.isEnabled()) {
                        return;
                    }
                    m_interval = Math.max(m_interval * 0.8, 50);
                    m_handler.postDelayed(this, (long) m_interval);
                    addDeltaToPrice(m_increasePrice, (int) m_priceMultiplier);
                    m_priceMultiplier *= 1.07;
                }
            };

            public RepeatListener(boolean increasePrice) {
                m_increasePrice = increasePrice;
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each new press resets speed and step size; any pending repeat is removed
                        // first so only one is ever queued.
                        m_priceMultiplier = 1;
                        m_interval = 400;
                        // start //
                        m_handler.removeCallbacks(m_handlerRunnable);
                        m_handler.postDelayed(m_handlerRunnable, 400);
                        m_touchedView = view;
                        m_touchedView.setPressed(true);
                        addDeltaToPrice(m_increasePrice, (int) m_priceMultiplier);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // stop //
                        m_handler.removeCallbacks(m_handlerRunnable);
                        if (m_touchedView != null) {
                            m_touchedView.setPressed(false);
                        }
                        m_touchedView = null;
                        return true;
                    // Dragging off the button stops repeating and clears the pressed look, but
                    // keeps m_touchedView until the finger lifts.
                    case MotionEvent.ACTION_MOVE:
                        // stop after dragged out of button bound //
                        if (isPointerOutOfButton(view, motionEvent)) {
                            m_handler.removeCallbacks(m_handlerRunnable);
                            if (m_touchedView != null) {
                                m_touchedView.setPressed(false);
                            }
                            return true;
                        }
                        break;
                }
                // Other actions, and moves that stay inside the button, are not consumed.
                return false;
            }
        }
    }

}
