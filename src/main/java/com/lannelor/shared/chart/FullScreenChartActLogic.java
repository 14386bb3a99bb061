/*
 * Drives a full-screen chart screen on top of BaseWithChartActLogic. init takes an
 * IFullScreenChartProvider for the activity and subscriptions, reads theme colors, builds the
 * HeaderAdapter over the window's header views and makes sure the subscription carries a
 * RecordListener. Records reach updateFromRecord, which passes each one to the base class and then
 * to the header, and the header redraws on the UI thread. createChart builds a ChartAdapter whose
 * callbacks send paint results, chart-trader line releases and trader taps back to the provider.
 * init must run before the other instance methods, since they read m_provider, m_subscription or
 * m_windowHeaderAdapter.
 */
package com.lannelor.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import chart.TimeSeriesKey;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ContractInfo;

import control.AllowedFeatures;
import control.MktDataAvailability;
import control.Record;
import control.Side;

import java.util.TimeZone;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.OrderDataRecord;

import utils.S;

/**
 * base logic implementation of the full screen chart screen
 */
public abstract class FullScreenChartActLogic extends BaseWithChartActLogic {

    /**
     * Fields the header needs from each record: last price, the change as a value and as a
     * percent, and the external position holder shown beside the exchange.
     */
    public static final FlagsHolder MKT_FLAGS = new FlagsHolder(MktDataField.LAST_PRICE, MktDataField.CHANGE_PRICE,
            MktDataField.CHANGE_PERCENT, MktDataField.EXTERNAL_POSITION_HOLDER);
    /**
     * Extra fields that are requested only when both the feature flag and the config setting
     * checked in init are on.
     */
    public static final FlagsHolder MKT_FLAGS_TV = new FlagsHolder(MktDataField.MINMOV, MktDataField.MINMOV2,
            MktDataField.PRICE_SCALE, MktDataField.INDUSTRY, MktDataField.CATEGORY);

    /**
     * The object the provider returns from getISubscription, cached by init.
     */
    public IFullScreenChartSubscription m_subscription;

    public HeaderAdapter m_windowHeaderAdapter;
    /**
     * Change text colors used when market data is frozen, resolved from the theme in init.
     */
    public int m_positiveFrozenTextColor;
    public int m_negativeFrozenTextColor;
    /**
     * Theme colors for a falling change, a rising change and a change that is not a number;
     * HeaderAdapter.update picks one of these for each record.
     */
    public int m_DownColor;
    public int m_UpColor;
    public int m_NaTextColor;
    public IFullScreenChartProvider m_provider;

    @Override
    public ChartSubscription getChartSubscription() {
        // Reads through the provider on every call, so init must have set m_provider first.
        return m_provider.getISubscription().chartSubscription();
    }

    /**
     * initializes theme colors and the header adapter,
     * creates a RecordListener if the subscription has none
     * and attaches the header as the chart's balloon listener
     *
     * @param provider supplier of the activity and the subscription
     */
    public void init(IFullScreenChartProvider provider, View contractInfoHeader) {
        m_provider = provider;
        Activity activity = provider.getActivity();
        // The inherited init overload supplies the ContractInfo that the header adapter uses for
        // the symbol and exchange labels.
        ContractInfo info = init(activity, contractInfoHeader);
        m_DownColor = BaseUIUtil.getColorFromTheme(activity, R.attr.negative);
        m_UpColor = BaseUIUtil.getColorFromTheme(activity, R.attr.positive);
        m_NaTextColor = BaseUIUtil.getColorFromTheme(activity, R.attr.na_color);
        m_positiveFrozenTextColor = BaseUIUtil.getColorFromTheme(activity, R.attr.frozen_up);
        m_negativeFrozenTextColor = BaseUIUtil.getColorFromTheme(activity, R.attr.frozen_down);
        // Looks up its views in the activity window, so the content view must already be set when
        // init runs.
        m_windowHeaderAdapter = new HeaderAdapter(activity, info);

        m_subscription = provider.getISubscription();

        // A listener the subscription already holds is kept; only a subscription without one gets
        // a new listener.
        if (m_subscription.recordListener() == null) {
            FlagsHolder tempHolder = MKT_FLAGS;
            if (AllowedFeatures.tradingViewChartAllowed() && Config.INSTANCE.tradingViewChart()) {
                // The combined holder is what the new listener requests; otherwise MKT_FLAGS is
                // used alone.
                tempHolder = tempHolder.addAll(MKT_FLAGS_TV);
            }
            RecordListener recordListener = new RecordListener(m_provider, tempHolder);
            m_subscription.recordListener(recordListener);
        }
        // Registered only after m_windowHeaderAdapter exists, and skipped when there is no chart
        // adapter.
        if (chartAdapter() != null) {
            chartAdapter().chartView().balloonListener(m_windowHeaderAdapter);
        }
    }

    /**
     * creates the chart settings dialog (id 40) or the study subscription dialog (id 86)
     *
     * @param bundle retrieving arguments
     * @return new dialog, or null for other ids
     */
    public Dialog onCreateDialog(int id, Bundle bundle) {
        Activity activity = m_provider.getActivity();
        // The settings dialog needs the chart adapter, so null is returned when there is none; the
        // dialog also receives the current record, the parent subscription and the theme flag.
        if (id == 40) {
            return chartAdapter() == null ? null : new ChartSettingsDialog(activity, chartAdapter(), record(),
                    m_subscription.getBaseSubscription(), m_provider.darkTheme());
        }
        if (id == 86) {
            // The bundle arguments go straight to ChartUtils for the study dialog.
            return ChartUtils.createSubscribeForStudyDialog(bundle, activity);
        }
        return null;
    }

    /**
     * Refreshes the settings dialog's selection each time it is shown again; any other dialog type
     * is left unchanged.
     */
    public static void onPrepareDialog(int id, Dialog dialog) {
        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog) dialog).updateSelection();
        }
    }

    @Override
    public void updateFromRecord(Record r) {
        // The base handling runs first and then the header; the header's own view changes are
        // posted to the UI thread.
        super.updateFromRecord(r);
        m_windowHeaderAdapter.update(r);
    }

    @Override
    public ChartAdapter createChart(ViewGroup container) {
        ChartSubscription subscription = getChartSubscription();
        // The chart starts in the mode held by the subscription's chart trader model.
        ChartView.Mode mode = subscription.chartTraderModel().mode();
        ChartAdapter res = new ChartAdapter(m_provider.getActivity(), container, true, subscription, mode, record()) {

            @Override
            public void onBitmapReady(TimeSeriesKey chartKey, ChartPaintData chartPaintData) {
                super.onBitmapReady(chartKey, chartPaintData);
                boolean canPaint = chartPaintData.canPaint();
                final String error = chartPaintData.errorText();
                // Notifies the provider once the chart can paint, or when an error is reported
                // whose text does not contain loading. For example, canPaint false with an error
                // of loading data stays silent, and so does canPaint false with no error at all.
                if (canPaint || (error != null && !error.contains("loading"))) {
                    m_provider.baseNotifyOnData();
                }
            }

            @Override
            public void onChartLineReleased(ChartTraderLine line, MotionEvent event) {
                ChartView chartView = chartView();
                // Bridges ChartTraderHelper to the provider: the activity serves as the context,
                // and order edits open through the provider.
                ChartTraderHelper.ILineSelectHelper helper = new ChartTraderHelper.ILineSelectHelper() {
                    @Override
                    public Context context() {
                        return m_provider.getActivity();
                    }

                    @Override
                    public void openOrderEditActivity(Double price, OrderDataRecord orderRecord, Long orderId, Side sideForNewOrder) {
                        // orderId only appears in the extra log line; the provider receives the
                        // price, the order record and the side.
                        if (ChartTraderModel.extraLogs()) {
                            S.debug("FullScreenChartActLogic" + ".openOrderEditActivity: price=" + price + "; orderId=" + orderId +
                                    "; orderRecord=" + orderRecord + "; newOrderSide=" + sideForNewOrder);
                        }
                        m_provider.openOrderEditActivity(price, orderRecord, sideForNewOrder);
                    }
                };
                ChartTraderHelper.onChartLineSelected(helper, line, event, chartView);
            }

            @Override
            public void onChartTraderPressed() {
                ChartSubscription chartSubscription = chartSubscription();
                // Does nothing when the adapter has no chart subscription.
                if (chartSubscription != null) {
                    chartSubscription.chartTraderModel().toggleShowPriceSelectSideAgnostic();
                }
            }
        };

        // A click on the chart closes the full-screen activity.
        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return res;
    }

    public void finish() {
        m_provider.getActivity().finish();
    }

    /**
     * HeaderAdapter.update goes through this, so view changes happen on the activity's UI thread
     * whatever thread delivers the record.
     */
    public final void runOnUiThread(Runnable runnable) {
        m_provider.getActivity().runOnUiThread(runnable);
    }

    /**
     * Writes the chart state into the subscription's shared bundle, which restoreState reads back;
     * without a chart adapter nothing is saved.
     */
    public void saveState() {
        if (chartAdapter() == null) return;
        Bundle sharedBundle = getChartSubscription().sharedBundle();
        chartAdapter().saveState(sharedBundle);
    }

    public void restoreState() {
        ChartAdapter chartAdapter = chartAdapter();
        if (chartAdapter != null) {
            chartAdapter.restoreState(getChartSubscription().sharedBundle());
        }
    }

    /**
     * Binds the window header, which has a header panel with last price, change and availability,
     * and a cursor panel with the balloon's price and time; setCursorPanelVisible shows one panel
     * and hides the other.
     */
    public class HeaderAdapter implements ChartView.IBalloonListener {

        public final View m_headerPanel;
        public final View m_cursorPanel;
        public final TextView m_lastPrice;
        public final TextView m_changePrice;
        public final TextView m_changePercent;
        public final TextView m_mdAvailability;
        public final int m_defaultLastPriceBackgroundColor;
        public final View m_container;
        public final TextView m_price;
        public final TextView m_time;
        public final int m_defLastColor;
        public final TextView m_symbol;
        public final TextView m_exchange;
        public final TextView m_extPosHolder;
        public final ContractInfo m_contractInfo;

        public HeaderAdapter(Activity activity, ContractInfo info) {
            m_contractInfo = info;
            Window window = activity.getWindow();
            m_cursorPanel = window.findViewById(R.id.cursor_panel);
            m_headerPanel = window.findViewById(R.id.header_panel);
            m_lastPrice = (TextView) window.findViewById(R.id.last_price);
            BaseUIUtil.accessabilityDescription(m_lastPrice, R.string.LAST_PRICE, "LAST_PRICE");
            // Captured before any update and passed as the default to getShowModeFgColor.
            m_defLastColor = m_lastPrice.getCurrentTextColor();
            m_defaultLastPriceBackgroundColor = L.getColor(R.color.transparent_black);
            m_changePrice = (TextView) window.findViewById(R.id.change_price);
            BaseUIUtil.accessabilityDescription(m_changePrice, R.string.CHANGE_PRICE_FULL, "CHANGE_PRICE");
            m_changePercent = (TextView) window.findViewById(R.id.change_percent);
            BaseUIUtil.accessabilityDescription(m_changePercent, R.string.CHANGE_PERCENT, "CHANGE_PERCENT");
            m_mdAvailability = (TextView) window.findViewById(R.id.md_availability);
            BaseUIUtil.accessabilityDescription(m_mdAvailability, R.string.MD_AVAILABILITY, "MD_AVAILABILITY");
            m_container = window.findViewById(R.id.window_header_layout);
            BaseUIUtil.accessabilityDescription(m_container, null, "WINDOW_HEADER_LAYOUT");
            m_price = (TextView) window.findViewById(R.id.price);
            BaseUIUtil.accessabilityDescription(m_price, R.string.PRICE, "PRICE");
            m_time = (TextView) window.findViewById(R.id.time);
            BaseUIUtil.accessabilityDescription(m_time, R.string.TIME, "TIME");
            TextView timezone = (TextView) window.findViewById(R.id.time_zone);
            BaseUIUtil.accessabilityDescription(timezone, R.string.TIME_ZONE, "TIME_ZONE");

            m_extPosHolder = (TextView) window.findViewById(R.id.ext_pos_holder);
            m_symbol = (TextView) window.findViewById(R.id.symbol);
            m_exchange = (TextView) window.findViewById(R.id.exchange_label);
            // The header starts with the symbol and exchange from the contract, the header panel
            // shown, the cursor panel hidden and every value field blank.
            setSymbolExchange(null);
            setCursorPanelVisible(false);
            m_lastPrice.setText("");
            m_changePrice.setText("");
            m_changePercent.setText("");
            m_mdAvailability.setText("");
            m_price.setText("");
            m_time.setText("");
            // Set once, to the device default zone's short standard-time name, since daylight is
            // passed as false.
            timezone.setText(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        }

        public final void setSymbolExchange(Record r) {
            String extPos = null;
            // With a null record, as in the constructor, the external position holder view is not
            // touched.
            if (r != null) {
                extPos = r.extPosHolder();
                BaseUIUtil.updateExtPosHolder(m_extPosHolder, extPos);
            }
            final String symbol = m_contractInfo.description();
            m_symbol.setText(BaseUIUtil.forceLTRTextDirection(symbol));
            BaseUIUtil.accessabilityDescription(m_symbol, symbol, "SYMBOL");
            String exchange = m_contractInfo.getExchangeOrListingExchange();
            // the exchange is hidden when it repeats the external position holder
            if (BaseUtils.isNotNull(exchange) && BaseUtils.equals(exchange, extPos)) {
                exchange = null;
            }
            m_exchange.setText(exchange);
            BaseUIUtil.accessabilityDescription(m_exchange, exchange, "EXCHANGE");
        }

        /**
         * true shows the cursor panel and hides the header panel, and false does the reverse.
         */
        public final void setCursorPanelVisible(boolean visible) {
            BaseUIUtil.visibleOrGone(m_cursorPanel, visible);
            BaseUIUtil.visibleOrGone(m_headerPanel, !visible);
        }

        public void update(final Record r) {
            // All reads of r happen inside the posted runnable, so r must be non-null and its
            // values are read when the runnable runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The show mode derived from the record and its exchange sets both the
                    // background and the text color of the last price.
                    int mktDataShowMode =
                            BaseUIUtil.getMktDataShowMode(r, r.getExchangeOrListingExchange(), false);
                    m_lastPrice.setBackgroundColor(BaseUIUtil
                            .getShowModeBgColor(mktDataShowMode, m_defaultLastPriceBackgroundColor, true, m_lastPrice.getContext()));
                    m_lastPrice.setTextColor(BaseUIUtil.getShowModeFgColor(mktDataShowMode, m_defLastColor, true, m_lastPrice.getContext()));

                    int pipsRenderingHint = r.priceRenderingHint();
                    m_lastPrice.setText(BaseUIUtil.createPipsPrice(BaseUIUtil.formatLastPriceIfNeeded(pipsRenderingHint, r.lastPrice()), pipsRenderingHint));
                    String changePrice = r.changePrice();
                    int lastPriceColorId;
                    // This flag is true when the record's market data is frozen, and it selects
                    // the frozen color variants below.
                    boolean isMktDataAvailable = MktDataAvailability.isFrozen(r.mktDataAvailability());
                    // A non-numeric change gets the N/A color; a change judged down gets the
                    // negative color and any other gets the positive one, each in its frozen form
                    // when the data is frozen.
                    if (BaseUIUtil.isNotNumeric(changePrice)) {
                        lastPriceColorId = m_NaTextColor;
                    } else if (BaseUIUtil.isMarketValueDown(changePrice)) {
                        lastPriceColorId = isMktDataAvailable ? m_negativeFrozenTextColor : m_DownColor;
                    } else {
                        lastPriceColorId = isMktDataAvailable ? m_positiveFrozenTextColor : m_UpColor;
                    }
                    BaseUIUtil.setChangePriceAndTextColor(BaseUIUtil.createPipsPrice(changePrice, pipsRenderingHint), m_changePrice, lastPriceColorId);
                    // The change value is hidden when the record has none.
                    BaseUIUtil.visibleOrGone(m_changePrice, BaseUtils.isNotNull(changePrice));
                    String changePercent = BaseUtils.notNull(r.changePercent());
                    if (BaseUtils.isNotNull(changePercent)) {
                        // A non-empty percent is wrapped in parentheses with left-to-right
                        // direction forced, so 1.5% becomes (1.5%).
                        changePercent = "(" + BaseUIUtil.forceLTRTextDirection(changePercent) + ")";
                    }
                    BaseUIUtil.setChangePriceAndTextColor(changePercent, m_changePercent, lastPriceColorId);
                    BaseUIUtil.visibleOrGone(m_changePercent, BaseUtils.isNotNull(changePercent));
                    m_mdAvailability.setText(BaseUIUtil.getMktDataShowModeDescription(r, true));
                    // Refreshes the symbol and exchange using the record's external position
                    // holder.
                    setSymbolExchange(r);
                    m_container.requestLayout();
                }
            });
        }

        @Override
        public void show(boolean show) {
            // The chart calls this when its balloon appears or hides, and the cursor panel then
            // takes the header panel's place.
            setCursorPanelVisible(show);
            m_container.requestLayout();
        }

        @Override
        public void setBalloonData(BarGraphPainter.BalloonData b) {
            // The balloon supplies price and time already formatted as strings.
            m_price.setText(b.priceStr());
            m_time.setText(b.timeStr());
        }
    }
}
