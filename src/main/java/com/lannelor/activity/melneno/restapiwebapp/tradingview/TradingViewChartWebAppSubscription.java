/*
 * Connects an embedded chart web app to native chart and order data. preProcessCustomSentData
 * reads each JSON action from the web app and routes it to a handler. A handler either stores
 * settings, answers at once with JSON (symbol data, indicators, orders), or starts a chart
 * subscription. The painted results of that subscription come back through the paint callback and
 * are turned into md_history or md_update messages. Request IDs from the web app are kept in
 * fields and echoed in replies. setChartSubscription must run before any action arrives, because
 * almost every handler reads m_chartSubscription. Order cancels pass through a confirmation state
 * before a cancel request goes out.
 */
package com.lannelor.activity.melneno.restapiwebapp.tradingview;

import amc.table.ArTableRow;
import amc.table.BaseRowTableModel;
import amc.table.BaseTableRow;

import android.content.DialogInterface;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import chart.AdvancedAbstractGraphPainter;
import chart.CapabilityRecords;
import chart.ChartType;
import chart.IGraphData;
import chart.TickData;
import chart.TimeSeriesKey;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails.TradingPermissionsTradingUtils;
import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.activity.orders.CancelOrderLogic;
import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.chart.ChartLookAndFeel;
import com.lannelor.shared.chart.ChartPaintData;
import com.lannelor.shared.chart.ChartPainter;
import com.lannelor.shared.chart.ChartTraderLine;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractDetails;
import contract.SecType;

import control.AbstractRecord;
import control.Control;
import control.PriceRule;
import control.Record;

import history.ConvertTradingViewStudiesMessage;
import history.TimeSeriesPan;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import messages.MessageProxy;
import messages.tags.FixTags;

import orders.CancelOrderMessage;
import orders.ICancelOrderProcessor;
import orders.OrderDataRecord;
import orders.OrderStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseUrlLogic;
import utils.FeaturesHelper;
import utils.NamedLogger;
import utils.S;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;
import melneno.WebDrivenCommand;
import melneno.WebDrivenUrlHolder;

/**
 * Subscription for the chart web app screen. It holds the chart request state, the order push
 * state and the cancel flow, and supplies its own URL logic and paint callback.
 */
@SuppressWarnings("ALL")
public class TradingViewChartWebAppSubscription extends RestWebAppSubscription {

    /**
     * Static, so it is shared by every instance: once one order without a side has been reported
     * to analytics, no further reports are made while the process lives.
     */
    public static boolean s_orderWithoutSideReported;
    /**
     * Formats the first tick time that is sent as "startTime" and compared with m_lastStartTime.
     * No time zone is set on it, so it uses the default time zone.
     */
    public static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);
    public static final NamedLogger LOG = new NamedLogger("TvChart: ");

    /** Non-public networks load the nightly build of the web app instead of the beta one. */
    public static boolean s_useNightly = !isPublicNetwork();

    /**
     * Assigned only in setChartSubscription. Every action handler, the order code and composeURL
     * dereference it, so it must be set before the web app sends anything.
     */
    public ChartSubscription m_chartSubscription;
    /**
     * Started when a cancel request begins and cleared after a cancel succeeds.
     */
    public final StatefullSubscription.HourglassState m_hourglassState = new StatefullSubscription.HourglassState(true);
    /**
     * Shows the reason text when a cancel fails or when the cancel reply carries a failure list.
     */
    public final StatefullSubscription.SyncMessageState m_messageState = new StatefullSubscription.SyncMessageState();
    /**
     * Holds the order waiting for the user's confirmation. Its onOk leads to
     * onCancelOrderConfirmed.
     */
    public final CancelOrderConfirmationState m_cancelConfirmState = new CancelOrderConfirmationState();
    /**
     * Key of the most recent get_md_history request. Painted results whose key matches neither
     * this nor m_snapshotTimeSeriesKey are logged as a mismatch and dropped.
     */
    public TimeSeriesKey m_timeSeriesKey;
    /**
     * Replaced only by requests with factor 0, so it keeps the first-load key while later pan
     * requests change m_timeSeriesKey. onSubscribeImpl reuses it, and onBitmapReady accepts
     * results for it.
     */
    public TimeSeriesKey m_snapshotTimeSeriesKey;
    /**
     * Stays -1 until subscribe_orders brings a non-zero requestID. The value is echoed as
     * requestID in every subscribe_orders reply, so replies sent before that carry -1.
     */
    public int m_subscribeOrdersRequestId = -1;
    /**
     * Echoed in md_history replies and errors. It is 0 until a get_md_history message carries a
     * non-zero ID, and a later 0 keeps the previous value.
     */
    public int m_getMdHistoryRequestId;
    /**
     * A value of 0 means the web app has not asked for updates yet, and processUpdateTick drops
     * every tick while it stays 0.
     */
    public int m_getMarketUpdateRequestId;
    /**
     * Resolution text from get_md_update. It is sent once as "itvl" in static_data.
     */
    public String m_requestedResolution;
    /**
     * Null means the symbol must be added to the next md_update. get_md_update resets it to null
     * so the symbol is sent again.
     */
    public String m_lastSentSymbol;
    /**
     * Null means the interval must be added to the next md_update. get_md_update resets it to
     * null, in the same way as m_lastSentSymbol.
     */
    public String m_lastSentInterval;
    /**
     * Set by every get_md_history request. The next painted result with a new start time is sent
     * as a full md_history, and the flag is then cleared by processSnapshotTicks or processError.
     */
    public boolean m_pendingSnapshot;
    /**
     * Formatted time of the first tick in the last handled result. An equal start time marks a
     * result as an update. resubscribe clears it so the next result counts as new data.
     */
    public String m_lastStartTime;
    /**
     * True only while super.resubscribe() runs, so that loadWebApp can ask for a WebView reload in
     * that window.
     */
    public boolean m_inResubscribe;
    /**
     * Set once subscribe_orders arrives for a supported contract, and never reset in this class.
     * It gates the order pushes from the model callback and from preBind.
     */
    public boolean m_ordersRequestedByWebApp;
    /**
     * One Runnable instance is kept so that the same reference can be added to and removed from
     * the orders model's extra listeners.
     */
    public final Runnable m_ordersModelCallback = this::onOrdersModelCallback;
    /**
     * Holds the Long keys of orders that were already done when orders were subscribed.
     * buildOrdersJson filters them out, and the list only grows.
     */
    public final List m_doneSnapshotOrders = new ArrayList<>();

    /**
     * Passes the key and web app data straight to the base subscription and adds no state of its
     * own.
     */
    public TradingViewChartWebAppSubscription(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder restWebAppData) {
        super(key, restWebAppData);
    }

    /**
     * Shortcut to the Control singleton. The cancel flow uses it to get the current account.
     */
    public Control control() {
        return Control.instance();
    }

    @Override
    public WebDrivenCommand.Type screenType() {
        return WebDrivenCommand.Type.TRADING_VIEW_CHART;
    }

    @Override
    public void onPageLoaded(String url, Integer code) {
        LOG.debug("TradingViewChartWebAppSubscription.onPageLoaded url=" + url);
        super.onPageLoaded(url, code);
    }

    /**
     * Every recognised action is handled here, and each of those handlers returns null. Any other
     * action is logged as unsupported, and the superclass result is returned instead.
     */
    @Override
    public String preProcessCustomSentData(JSONObject rawMessage, String action) throws JSONException {
        LOG.debug("TradingViewChartWebAppSubscription.preProcessCustomSentData action=" + action +
                "; rawMessage=" + rawMessage);

        if (BaseUtils.equals(action, "get_symbol_data")) {
            return processGetSymbolDataAction(rawMessage);
        } else if (BaseUtils.equals(action, "get_md_history")) {
            return processGetMdHistoryAction(rawMessage);
        } else if (BaseUtils.equals(action, "get_md_update")) {
            return processGetMarketUpdateAction(rawMessage);
        } else if (BaseUtils.equals(action, "get_indicators")) {
            return processGetIndicatorsAction(rawMessage);
        } else if (BaseUtils.equals(action, "save_chart_settings")) {
            return processSaveChartSettingsAction(rawMessage);
        } else if (BaseUtils.equals(action, "subscribe_orders")) {
            return processSubscribeOrdersAction(rawMessage);
        } else if (BaseUtils.equals(action, "cancel_order")) {
            return processCancelOrderAction(rawMessage);
        } else if (BaseUtils.equals(action, "modify_order")) {
            return processModifyOrderAction(rawMessage);
        } else if (BaseUtils.equals(action, "load_settings_local")) {
            return processLoadSettingsLocalAction();
        } else {
            LOG.warning("TradingViewChartWebAppSubscription.preProcessCustomSentData unsupported action=" + action + "; rawMessage=" + rawMessage);

            return super.preProcessCustomSentData(rawMessage, action);
        }
    }

    /**
     * Takes the string returned by localSettings(), parses it as JSON and sends it back under
     * action load_settings_local. A string that is not JSON throws JSONException to the caller.
     * Nothing is sent when the string is absent or when there is no context provider.
     */
    public final String processLoadSettingsLocalAction() throws JSONException {
        String storageKey = localSettings();

        LOG.debug("processLoadSettingsLocalAction settings=" + storageKey);
        if (BaseUtils.isNotNull(storageKey)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "load_settings_local");
            jsonObject.put("data", new JSONObject(storageKey));

            final IWebDrivenContextProvider provider = contextProvider();
            if (provider != null) {
                LOG.debug(" sendToWebApp: " + jsonObject);
                provider.sendToWebApp(jsonObject.toString());
            }
        }
        return null;
    }



    /**
     * The result is stored in Config under storageKey() as one JSON string. Keys already stored
     * but missing from "data" keep their values, and nothing is ever removed. A message without a
     * "data" object throws JSONException from getJSONObject.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public String processSaveSettingsLocal(JSONObject rawMessage) throws JSONException {
        // Merges the received data keys (except requestID) into the stored settings.
        final String storageKey = storageKey();
        LOG.debug("processSaveSettingsLocal storageKey=" + storageKey);
        if (BaseUtils.isNotNull(storageKey)) {
            JSONObject rootJson = null;
            // Example: stored {"a":1,"b":2} merged with data {"b":3,"requestID":7} becomes
            // {"a":1,"b":3}. When nothing is stored yet, the merge starts from an empty object.
            final String settingsJson = Config.INSTANCE.getStr(storageKey, null);
            if (BaseUtils.isNotNull(settingsJson)) {
                rootJson = new JSONObject(settingsJson);
            } else {
                rootJson = new JSONObject();
            }
            final JSONObject dataJson = rawMessage.getJSONObject("data");

            LOG.debug("  dataJson=" + dataJson);
            final Iterator<String> iterator = dataJson.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                if (BaseUtils.equals(key, "requestID")) {
                    continue;
                }
                Object value = dataJson.get(key);
                rootJson.put(key, value);
            }
            LOG.debug("  updated settingsJson=" + rootJson);

            final String updatedValue = rootJson.toString();
            Config.INSTANCE.put(storageKey, updatedValue);
        }
        return null;
    }

    /**
     * Studies are looked up only when the capabilities support studies for the default source
     * price of the security type. With no studies, an empty indicator list is sent at once.
     * Otherwise the server converts the studies, and its JSON payload is forwarded to the web app
     * as it arrives.
     */
    public final String processGetIndicatorsAction(JSONObject rawMessage) {
        LOG.debug("TradingViewChartWebAppSubscription.processGetIndicatorsAction rawMessage=" + rawMessage);
        final Record record = (Record) m_chartSubscription.params();
        final String secType = record.secType();
        final CapabilityRecords chartCapabilities = record.getChartCapabilities();
        List studies = null;
        if (chartCapabilities.supportsStudies(chartCapabilities.getDefaultSourcePrice(secType))) {
            studies = ChartSubscription.studiesConfig(secType);
        }
        if (S.isNull(studies)) {
            LOG.debug("no studies configured");
            // Ready-made reply with an empty indicators array, so the web app still receives an
            // "indicators" answer.
            final String msgStr = "{\"data\":{\"indicators\":[]},\"action\":\"indicators\"}";
            final boolean sent = directSendMessageToWebApp(msgStr);
            LOG.debug("  directSendMessageToWebApp success=" + sent);
        } else {
            final ConvertTradingViewStudiesMessage convertRequest = ConvertTradingViewStudiesMessage.createClientRequest(studies);
            LOG.debug("requesting ConvertTradingViewStudies convertRequest=" + convertRequest);
            // Runs asynchronously when the server reply arrives. A missing JSON payload means
            // nothing is forwarded.
            Control.instance().sendMessage(convertRequest, (MessageProxy message) -> {
                LOG.debug("ConvertTradingViewStudiesMessage.response: message=" + message);
                final String json = FixTags.JSON_PAYLOAD.fromStream(message.idMap());
                LOG.debug(" json=" + json);
                if (json != null) {
                    final boolean sent = directSendMessageToWebApp(json);
                    LOG.debug("  directSendMessageToWebApp success=" + sent);
                }
            });
        }

        return null;
    }


    /**
     * Saves the chart type, the period or bar size, and the outside-RTH flag into Config. A
     * missing "data" object saves nothing.
     */
    @SuppressWarnings("ConstantConditions")
    public final String processSaveChartSettingsAction(JSONObject rawMessage) {
        LOG.debug("TradingViewChartWebAppSubscription.processSaveChartSettingsAction rawMessage=" + rawMessage);
        final JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            try {
                final String lastChartType = dataJson.optString("last_chart_type");
                final String lastTimePeriod = dataJson.optString("last_time_period");
                final String lastBarSize = dataJson.optString("last_bar_size");
                // A missing key yields null, which leaves the stored flag alone. A value that is
                // not a boolean throws here, before any save, so nothing from this message is
                // stored.
                final Boolean outsideRth = dataJson.has("outside_rth") ? dataJson.getBoolean("outside_rth") : null;

                LOG.debug("processSaveChartSettingsAction: lastChartType=" + lastChartType + "; lastBarSize=" + lastBarSize +
                        "; lastTimePeriod=" + lastTimePeriod + "; outsideRth=" + outsideRth);
                // optString returns "" for a missing key, so toUpperCase cannot fail here. A key
                // that maps to no chart type leaves the stored type unchanged.
                final ChartType chartType = ChartType.getChartTypeByKey(lastChartType.toUpperCase());
                if (chartType != null) {
                    Config.INSTANCE.chartType(chartType.key());
                }
                // Period and bar size exclude each other: saving one clears the other. If both are
                // present, the bar size wins because it is handled last. For example, period "1M"
                // with bar "1h" ends as chartPeriod null and barSize "1h".
                if (BaseUtils.isNotNull(lastTimePeriod)) {
                    Config.INSTANCE.chartPeriod(lastTimePeriod);
                    Config.INSTANCE.barSize(null);
                }
                if (BaseUtils.isNotNull(lastBarSize)) {
                    Config.INSTANCE.barSize(lastBarSize);
                    Config.INSTANCE.chartPeriod(null);
                }
                if (outsideRth != null) {
                    Config.INSTANCE.chartORTH(outsideRth.booleanValue());
                }
            } catch (JSONException ex) {
                LOG.err("processSaveChartSettingsAction error: " + ex, ex);
            }
        }

        return null;
    }

    /**
     * Adds a debug log and then delegates to the base send.
     */
    @Override
    public boolean directSendMessageToWebApp(String message) {
        LOG.debug("TradingViewChartWebAppSubscription.directSendMessageToWebApp data=" + message);
        return super.directSendMessageToWebApp(message);
    }

    /**
     * Records the update request ID and the resolution. A requestID of 0 keeps the earlier ID.
     * Clearing the last-sent interval and symbol makes the next md_update carry both again in
     * static_data.
     */
    public final String processGetMarketUpdateAction(JSONObject rawMessage) {
        LOG.debug("TradingViewChartWebAppSubscription.processGetMarketUpdateAction rawMessage=" + rawMessage);
        final JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            final int requestId = dataJson.optInt("requestID");
            if (requestId != 0) {
                m_getMarketUpdateRequestId = requestId;
            }
            m_requestedResolution = dataJson.optString("resolution");// Requested time interval for building chart bars from tick data.
            m_lastSentInterval = null;
            m_lastSentSymbol = null;
        }
        return null;
    }

    /**
     * Builds a time series key from the request and subscribes the chart to it. The result arrives
     * later through the paint callback. Example: {"bar":"5m","direction":-1,"totalBars":0} gives
     * period "1y", bar "5m", factor -1 (backward pan) and 100 bars.
     */
    public final String processGetMdHistoryAction(JSONObject rawMessage) {
        LOG.debug("TradingViewChartWebAppSubscription.processGetMdHistoryAction rawMessage=" + rawMessage);
        final JSONObject dataJson = rawMessage.optJSONObject("data");
        // Direction of the request: 0 is the first or snapshot load, -1 pans backward. Any other
        // value is passed on and makes no pan.
        int factor = 0;
        String timePeriod = "1y";//Default value of the chart time period
        String barSize = "1d";//Default value
        int totalBars = 100;
        int multiplier = 0;
        boolean outsideRth = false;
        if (dataJson != null) {
            final int requestId = dataJson.optInt("requestID");
            if (requestId != 0) {
                m_getMdHistoryRequestId = requestId;
            }
            final String period = dataJson.optString("period");
            if (BaseUtils.isNotNull(period)) {
                timePeriod = period;
            }
            final String bar = dataJson.optString("bar");
            if (BaseUtils.isNotNull(bar)) {
                barSize = bar;
            }
            factor = dataJson.optInt("direction");
            // When first_request is 1, a snapshot is forced whatever the direction says.
            if (dataJson.optInt("first_request") == 1) {
                factor = 0;
            }
            // optInt gives 0 when the key is missing, and 0 is then mapped to the default of 100
            // bars.
            totalBars = dataJson.optInt("totalBars");// optional, count of requested bars.
            if (totalBars == 0) {
                totalBars = 100;
            }
            multiplier = dataJson.optInt("multiplier");
            // When the key is missing, the value is false, so missing data never turns on
            // outside-RTH.
            outsideRth = dataJson.optBoolean("outside_rth", false);
        }
        final TimeSeriesKey newTimeSeriesKey = getTimeSeriesKey(timePeriod, barSize, factor, totalBars, outsideRth, multiplier);
        if (factor == 0) {//  factor - 0 means first/snapshot request of the chart bars.
            m_snapshotTimeSeriesKey = newTimeSeriesKey;
        }
        m_timeSeriesKey = newTimeSeriesKey;
        LOG.debug(" request chart TimeSeriesKey=" + newTimeSeriesKey);
        // Set before subscribing so that the result of this request is sent as a full md_history,
        // not as a single update.
        m_pendingSnapshot = true;
        m_chartSubscription.subscribeToChart(newTimeSeriesKey, false);

        return null;
    }

    /**
     * Runs only after at least one factor-0 request has stored a snapshot key. Before that, the
     * base behaviour is all that happens.
     */
    @Override
    public void onSubscribeImpl() {
        super.onSubscribeImpl();
        if (m_snapshotTimeSeriesKey != null) {
            // re-subscribe the chart with the pending snapshot TimeSeriesKey to request the snapshot from the server again.
            m_chartSubscription.reSubscribeToChart();
            m_chartSubscription.subscribeToChart(m_snapshotTimeSeriesKey, false);
        }

    }

    /**
     * Builds the key in one of two modes. barChart is true when more than one bar size exists or
     * line charts are not allowed. Example: bar sizes ["1m","5m"], line allowed, bar "5m" gives
     * bar-size mode with period null, bar "5m" and type BAR.
     */
    public final TimeSeriesKey getTimeSeriesKey(String timePeriod, String barSize, int factor, int totalBars, boolean outsideRth, int multiplier) {
        final AbstractRecord params = (Record) m_chartSubscription.params();
        final String secType = params.secType();
        final CapabilityRecords chartCapabilities = params.getChartCapabilities();
        ChartType chartType = ChartType.BAR;
        final List barSizes = chartCapabilities.getBarSizes(secType);
        final List timePeriods = chartCapabilities.getChartPeriods(secType);
        final boolean lineAllowed = chartCapabilities.lineAllowed(secType);
        boolean barChart = barSizes.size() > 1 || !lineAllowed;

        // This branch is entered only when barChart is already true, so chartType here always
        // becomes BAR. A bar size that is missing or not allowed is replaced by the nearest
        // allowed one.
        if (!lineAllowed || (barChart && BaseUtils.isNotNull(barSize))) {

            timePeriod = null;

            barSize = BaseUtils.isNull(barSize) || !barSizes.contains(barSize) ? ChartSubscription.getNearestBarSize(barSize, barSizes) : barSize;
            chartType = barChart ? ChartType.BAR : ChartType.LINE;
        } else {

            // Period mode: a missing period or one that is not allowed becomes the last allowed
            // period. The bar size passed in is kept unchanged.
            if (BaseUtils.isNull(timePeriod)) {
                timePeriod = (String) timePeriods.get(timePeriods.size() - 1);
            } else if (!timePeriods.contains(timePeriod)) {
                timePeriod = (String) timePeriods.get(timePeriods.size() - 1);
            }
            // The chart falls back to LINE when only a line chart fits, or when no bar size is
            // supported for the chosen period.
            if (!barChart || !chartCapabilities.isBarSizeSupported(secType, timePeriod)) {
                chartType = ChartType.LINE;
            }
        }

        final String[] indicators = chartCapabilities.getIndicators(secType).toStrArray();
        final String defaultSourcePrice = chartCapabilities.getDefaultSourcePrice(secType);
            // Only a factor of -1 pans backward. A factor of 0 or any other value requests no pan.
            final TimeSeriesPan pan = factor == -1 ? TimeSeriesPan.BACKWARD : TimeSeriesPan.NONE;
        final ConidEx conidEx = (ConidEx) m_chartSubscription.key();
        final TimeSeriesKey newTimeSeriesKey = new TimeSeriesKey(conidEx, defaultSourcePrice, timePeriod, barSize, chartType, indicators,
                null, null, /*chartORTH*/ Boolean.valueOf(outsideRth), ChartUtils.fxPrecision(secType), pan);

        // The bar count is always set. The multiplier is applied only when it is positive, because
        // 0 means it was not given.
        newTimeSeriesKey.tradingViewBarsCount(totalBars);// "totalBars" - optional, count of requested bars.
        if (multiplier > 0) {// default==0
            newTimeSeriesKey.multiplier(multiplier);
        }
        return newTimeSeriesKey;
    }


    /**
     * Tells an owning activity that the chart is initialised, then gathers contract data from the
     * chart parameters. It answers with a single symbol_data message holding the symbol,
     * description, type, exchanges, currency, price step fields and the allowed bar sizes and
     * periods.
     */
    public final String processGetSymbolDataAction(JSONObject rawMessage) {
        LOG.debug("TradingViewChartWebAppSubscription.processGetSymbolDataAction rawMessage=" + rawMessage);
        final BaseActivity activity = (BaseActivity) activity();
        if (activity instanceof ITradingViewChartOwner) {
            ((ITradingViewChartOwner) activity).tvChartInitialized();
        }
        final Record params = (Record) m_chartSubscription.params();
        final ContractDetails contractDetails = params.contractDetails();
        final String underlying = contractDetails.underlying();
        final String companyName = contractDetails.companyName();
        final String listingExchange = contractDetails.listingExchange();
        final String description = contractDetails.description();
        final String industry = contractDetails.industry();
        final String category = contractDetails.category();
        final String secType = params.secType();
        final SecType secTypeEnum = SecType.get(secType);

        final String symType = getSymbType(secTypeEnum);
        final String currency = params.currency();
        final String priceScale = params.priceScale();
        final String minMov = params.minMov();
        final String minMov2 = params.minMov2();
        final String directedExchange = params.directedExchange();
        final ConidEx conidEx = params.conidExchObj();
        // Priority: directed exchange, then the exchange of the conid, then the listing exchange.
        // With no directed exchange and an empty conid exchange, the listing exchange is used.
        final String exchange = BaseUtils.isNotNull(directedExchange) ? directedExchange : (BaseUtils.isNotNull(conidEx.exchange()) ? conidEx.exchange() : listingExchange);

        final String symbolDescription = getSymbolDescription(params, secTypeEnum, contractDetails);


        LOG.debug("underlying=" + underlying +
                "; description=" + description +
                "; companyName=" + companyName +
                "; listingExchange=" + listingExchange +
                "; industry=" + industry +
                "; category=" + category +
                "; secType=" + secType +
                "; currency=" + currency +
                "; priceScale=" + priceScale +
                "; minMov=" + minMov +
                "; minMov2=" + minMov2 +
                "; directedExchange=" + directedExchange +
                "; conidEx=" + conidEx +
                "; exchange=" + exchange +
                "; symbolDescription=" + symbolDescription);

        // list_exch prefers the listing exchange and falls back to the exchange chosen above when
        // no listing exchange is known.
        final String fullTvExchange = BaseUtils.isNull(listingExchange) ? exchange : listingExchange;

        String symPriceScale = priceScale;
        // If parsing fails, the original text with the exponent is kept and still sent as
        // pricescale.
        if (symPriceScale != null && symPriceScale.contains("E")) {
            try {
                symPriceScale = new BigDecimal(symPriceScale/*1E-4*/).toPlainString();// -> "0.0001"
                LOG.warning("priceScale with E '" + priceScale + "'. Fixed to '" + symPriceScale + "'");
            } catch (Exception e) {
                LOG.err("invalid priceScale = " + priceScale);
            }
        }

        try {
            final JSONObject symbolDataJson = new JSONObject();
            symbolDataJson.put("sym", underlying);
            symbolDataJson.put("sym_des", symbolDescription);
            symbolDataJson.put("sym_type", symType);
            symbolDataJson.put("exch", exchange);
            symbolDataJson.put("list_exch", fullTvExchange);
            symbolDataJson.put("currency", currency);
            if (BaseUtils.isNotNull(industry)) {
                symbolDataJson.put("industry", industry);
            }
            if (BaseUtils.isNotNull(category)) {
                symbolDataJson.put("sector", category);
            }
            symbolDataJson.put("minmov", minMov);
            // minmov2 is sent only when present. Any value other than "0", such as "4", also marks
            // the symbol with fractional "true".
            if (BaseUtils.isNotNull(minMov2)) {
                symbolDataJson.put("minmov2", minMov2);
                if (!BaseUtils.equals(minMov2, "0")) {
                    symbolDataJson.put("fractional", "true");
                }
            }

            if (BaseUtils.isNotNull(symPriceScale)) {
                symbolDataJson.put("pricescale", symPriceScale);
            }

            final JSONArray allowedBarSizes = new JSONArray();
            final CapabilityRecords chartCapabilities = params.getChartCapabilities();
            final List barSizes = chartCapabilities.getBarSizes(secType);
            LOG.debug("allowedBarSizes=" + barSizes);
            // Both capability lists are copied in their own order into JSON arrays.
            for (String size : (List<String>) barSizes) {
                allowedBarSizes.put(size);
            }
            symbolDataJson.put("allowed_bar_size", allowedBarSizes);

            final JSONArray allowedTimePeriods = new JSONArray();
            final List timePeriods = chartCapabilities.getChartPeriods(secType);
            LOG.debug("allowedTimePeriods=" + timePeriods);
            for (String period : (List<String>) timePeriods) {
                allowedTimePeriods.put(period);
            }
            symbolDataJson.put("allowed_time_period", allowedTimePeriods);

            final boolean supportsOutsideRth = chartCapabilities.supportsORTH();
            // Sent as the string "true" or "false", not as a JSON boolean.
            symbolDataJson.put("outside_rth", Boolean.toString(supportsOutsideRth));

            final JSONObject symbolDataArrJson = new JSONObject();// I.e.  {"symbol_data":{...}}
            symbolDataArrJson.put("symbol_data", symbolDataJson);

            final JSONObject symbolDataResponseJson = new JSONObject();
            symbolDataResponseJson.put("action", "symbol_data");
            symbolDataResponseJson.put("data", symbolDataArrJson);

            LOG.debug(" symbol_data json for webapp=" + symbolDataResponseJson);
            final boolean sent = directSendMessageToWebApp(symbolDataResponseJson);
            LOG.debug("  directSendMessageToWebApp success=" + sent);

        } catch (JSONException ex) {
            LOG.err("symbol_data error: " + ex, ex);
        }

        return null;
    }

    /**
     * Builds the symbol description shown by the web app, depending on the security type.
     */
    public final String getSymbolDescription(Record params, SecType secTypeEnum, ContractDetails contractDetails) {
        // Options, warrants, futures options, commodities and CFDs join both contract description
        // lines. Futures join the underlying with the first line. Cash uses the first line only,
        // and all other types use the underlying. Example: underlying X and first line Y give "X
        // Y" for a future.
        String symbolDesc;
        if (secTypeEnum == SecType.FOP || secTypeEnum == SecType.OPT || secTypeEnum == SecType.WAR || secTypeEnum == SecType.CMDTY || secTypeEnum == SecType.CFD) {
            symbolDesc = params.contractDescription1() + " " + params.contractDescription2();
        } else if (secTypeEnum == SecType.FUT) {
            symbolDesc = contractDetails.underlying() + " " + params.contractDescription1();
        } else if (secTypeEnum == SecType.CASH) {
            symbolDesc = params.contractDescription1();
        } else {
            symbolDesc = contractDetails.underlying();
        }
        return symbolDesc;
    }

    /**
     * Maps the listed security types to the web app's type names. Any other type is sent under its
     * enum name unchanged, so FOP is sent as "FOP".
     */
    public final String getSymbType(SecType secType) {
        String symbType = secType.name();
        if (secType == SecType.STK) {
            symbType = "stock";
        } else if (secType == SecType.OPT) {
            symbType = "option";
        } else if (secType == SecType.IND) {
            symbType = "index";
        } else if (secType == SecType.CASH) {
            symbType = "forex";
        } else if (secType == SecType.FUT) {
            symbType = "futures";
        } else if (secType == SecType.BAG) {
            symbType = "spread";
        } else if (secType == SecType.CFD) {
            symbType = "cfd";
        }
        return symbType;
    }

    /**
     * Logs the error and leaves its handling to the superclass.
     */
    @Override
    public boolean errorHandle(int errorCode, String message) {
        LOG.err("TradingViewChartWebAppSubscription.errorHandle errorCode=" + errorCode + "; message=" + message);
        return super.errorHandle(errorCode, message);
    }

    /**
     * The flag is set only while super.resubscribe() runs, so any loadWebApp call made during it
     * sees the flag. Clearing m_lastStartTime makes the first result after a resubscribe count as
     * new data, not as an update.
     */
    @Override
    public void resubscribe() {
        m_inResubscribe = true;
        m_lastStartTime = null;
        super.resubscribe();
        m_inResubscribe = false;
    }

    /** Implementation should set correct mode in WebDrivenUrlHolder */
    @Override
    public boolean loadWebApp(WebDrivenUrlHolder webAppRemoteUrl) {
        LOG.debug("TradingViewChartWebAppSubscription.loadWebApp m_inResubscribe=" + m_inResubscribe +
                "; webAppRemoteUrl=" + webAppRemoteUrl);
        // A reload is forced only during a resubscribe. Other loads follow the default behaviour
        // of the holder.
        if (m_inResubscribe) {
            webAppRemoteUrl.webViewReloadRequired(true);//  Platform should reload WebView from new url
        }
        return super.loadWebApp(webAppRemoteUrl);
    }

    /**
     * The URL logic is the inner class below, bound to this subscription so that it can read
     * m_chartSubscription.
     */
    @Override
    public RestWebAppUrlLogic newLogicInstance() {
        return new TradingViewWebAppUrlLogic(this);
    }

    /**
     * Stores the chart subscription and registers the orders callback on its model. A chart
     * subscription without an orders model gets no listener.
     */
    public void setChartSubscription(ChartSubscription chartSubscription) {
        m_chartSubscription = chartSubscription;
        final ContractLiveOrdersTableModel ordersModel = m_chartSubscription.ordersModel();
        if (ordersModel != null) {
            ordersModel.addExtraListener(m_ordersModelCallback);
        }
    }

    /**
     * The listener is registered again and the current orders are pushed only if the web app had
     * already subscribed to orders. This pairs with the removal in onFinishing.
     */
    @Override
    public void preBind(IBaseFragment baseFragment) {
        super.preBind(baseFragment);

        if (m_ordersRequestedByWebApp) {
            final ContractLiveOrdersTableModel ordersModel = m_chartSubscription.ordersModel();
            if (ordersModel != null) {
                ordersModel.addExtraListener(m_ordersModelCallback);
                sendOrdersJson("preBind: ");
            }
        }
    }

    /**
     * Passes the limit price through the chart's price rule. A null or empty price, or a missing
     * rule, returns the input unchanged. Otherwise the result is Double.toString of the rule's
     * value, so a value of 101.5 gives "101.5".
     */
    @Override
    public String processLimitPrice(String limitPrice) {
        if (BaseUtils.isNotNull(limitPrice)) {
            final PriceRule priceRule = m_chartSubscription.getPriceRule();
            if (priceRule != null) {
                limitPrice = Double.toString(priceRule.getPrice(limitPrice).value());// modify limitPrice according to ChartSubscription Price rule.
            }
        }
        return limitPrice;
    }

    /**
     * Only removes the listener. m_ordersRequestedByWebApp stays set, so a later preBind registers
     * the listener again.
     */
    public void onFinishing() {
        final ContractLiveOrdersTableModel ordersModel = m_chartSubscription.ordersModel();
        if (ordersModel != null) {
            ordersModel.removeExtraListener(m_ordersModelCallback);
        }
    }

    /**
     * Reads "orderId" from "data". A missing data object or an empty ID does nothing.
     */
    public final String processModifyOrderAction(JSONObject rawMessage) {
        LOG.debug("TradingViewChartWebAppSubscription.processModifyOrderAction rawMessage=" + rawMessage);
        final JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            final String orderId = dataJson.optString("orderId");
            if (BaseUtils.isNotNull(orderId)) {
                onModifyOrder(orderId);
            }
        }

        return null;
    }


    /**
     * Reads "orderId" from "data" the same way. A missing data object or an empty ID does nothing.
     */
    public final String processCancelOrderAction(JSONObject rawMessage) {
        LOG.debug("TradingViewChartWebAppSubscription.processCancelOrderAction rawMessage=" + rawMessage);
        final JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            final String orderId = dataJson.optString("orderId");
            if (BaseUtils.isNotNull(orderId)) {
                cancelOrder(orderId);
            }
        }

        return null;
    }

    /**
     * Each check logs and returns on failure: the ID must be numeric, the user logged in, the
     * orders model present, the order found and its status cancellable. Modifying is allowed
     * exactly when cancelling would be. The edit screen opens only if the activity is a chart
     * owner.
     */
    public final void onModifyOrder(String orderIdStr) {
        LOG.debug("modifyOrder orderIdStr=" + orderIdStr);

        final long orderId = parseOrderId("onModifyOrder", orderIdStr);
        if (orderId == -1) {
            return;
        }

        if (!Control.instance().isLoggedIn()) {
            LOG.err("modifyOrder: ignored - not logged in");
            return;
        }
        final ContractLiveOrdersTableModel ordersModel = m_chartSubscription.ordersModel();
        if (ordersModel == null) {
            LOG.err("onModifyOrder ignored: null ordersModel");
            return;
        }
        final OrderDataRecord orderRecord = findLiveOrderById(orderId, ordersModel);
        LOG.debug(" order=" + orderRecord);
        if (orderRecord == null) {
            LOG.err("onModifyOrder: unknown order with orderId=" + orderIdStr);
            return;
        }
        final String orderStatus = orderRecord.orderStatus();
        LOG.debug("  orderStatus=" + orderStatus);
        if (!OrderStatus.cancelationAllowed(orderStatus)) {// modification of order with such status is not allowed.
            LOG.err("onModifyOrder: modification is not Allowed for orderStatus=" + orderStatus);
            return;
        }

        final BaseActivity activity = (BaseActivity) activity();
        if (activity instanceof ITradingViewChartOwner) {
            ((ITradingViewChartOwner) activity).openOrderEditActivity(orderRecord);
        }
    }

    /**
     * Returns -1 for a missing or non-numeric ID, and logs under the given method name. Example:
     * "123" gives 123, "12a" gives -1. A real ID of "-1" cannot be told apart from a failure.
     */
    public final long parseOrderId(String method, String orderIdStr) {
        long orderId = -1;

        if (BaseUtils.isNotNull(orderIdStr)) {
            try {
                orderId = Long.parseLong(orderIdStr);
            } catch (NumberFormatException e) {
                LOG.err(method + ": invalid orderIdStr=" + orderIdStr);
            }
        } else {
            LOG.err(method + ": null orderId");
        }
        return orderId;
    }

    /**
     * Linear scan over the model rows. It casts each row to LiveOrderRow, skips rows without a
     * record, compares the Long key and returns the first match, or null if there is none.
     */
    public static OrderDataRecord findLiveOrderById(long orderId, ContractLiveOrdersTableModel ordersModel) {
        OrderDataRecord orderRecord = null;
        final ArTableRow tableRows = ordersModel.rows();
        for (int i = 0, tableRowsSize = tableRows.size(); i < tableRowsSize; i++) {
            final BaseTableRow tableRow = tableRows.gett(i);
            LiveOrderRow row = (LiveOrderRow) tableRow;
            final OrderDataRecord record = row.record();
            if (record == null) {
                continue;// undefined row or separator row
            }
            if (orderId == ((Long) record.key()).longValue()) {
                orderRecord = record;
                break;
            }
        }
        return orderRecord;
    }

    /**
     * Runs the same checks as onModifyOrder, with one addition: a read-only paid user is sent into
     * the read-only to read-write switch flow instead of cancelling. Passing every check only asks
     * for confirmation, and the cancel itself starts in onCancelOrderConfirmed.
     */
    public final void cancelOrder(String orderIdStr) {
        LOG.debug("cancelOrder requested for orderIdStr=" + orderIdStr);

        final long orderId = parseOrderId("onModifyOrder", orderIdStr);
        if (orderId == -1) {
            return;
        }

        if (!Control.instance().isLoggedIn()) {
            LOG.err("cancelOrder: ignored - not logged in");
            return;
        }
        if (SharedFactory.getClient().isReadOnlyPaidUser()) {
            final BaseActivity activity = (BaseActivity) activity();
            if (activity instanceof ITradingViewChartOwner) {
                ((ITradingViewChartOwner) activity).startRoRwSwitch();
            }
            return;
        }
        final ContractLiveOrdersTableModel ordersModel = m_chartSubscription.ordersModel();
        if (ordersModel == null) {
            LOG.err("cancelOrder ignored: null ordersModel");
            return;
        }
        final OrderDataRecord orderRecord = findLiveOrderById(orderId, ordersModel);
        LOG.debug(" order=" + orderRecord);
        if (orderRecord == null) {
            LOG.err("cancelOrder: unknown order with orderId=" + orderIdStr);
            return;
        }
        LOG.debug("  accountStr=" + orderRecord.account());
        final String orderStatus = orderRecord.orderStatus();
        LOG.debug("  orderStatus=" + orderStatus);
        if (!OrderStatus.cancelationAllowed(orderStatus)) {
            LOG.err("cancelOrder: cancelation not Allowed for orderStatus=" + orderStatus);
            return;
        }

         // Shows the confirmation message. The OK answer calls onCancelOrderConfirmed with this
         // record.
         m_cancelConfirmState.confirmCancel(orderRecord);
    }

    /** Called via {@link CancelOrderConfirmationState} */
    public final void onCancelOrderConfirmed(OrderDataRecord orderRecord) {
        // Login and status are checked again, because the user may answer the dialog some time
        // after cancelOrder ran.
        LOG.debug("onCancelOrderConfirmed for " + orderRecord);
        if (!Control.instance().isLoggedIn()) {
            LOG.err("onCancelOrderConfirmed: ignored - not logged in");
            return;
        }

        final String orderStatus = orderRecord.orderStatus();
        LOG.debug("  orderStatus=" + orderStatus);
        if (!OrderStatus.cancelationAllowed(orderStatus)) {
            LOG.err("onCancelOrderConfirmed: cancelation not Allowed for orderStatus=" + orderStatus);
            return;
        }

        // The provider feeds CancelOrderLogic. It supplies the order key, starts the hourglass
        // when the cancel starts, and reports a failure reason through the message state. A
        // cancelled reply goes to processOrderCancelled. cancelIsAllowed returns true because the
        // checks above have already run, and no negative callback or dismiss listener is supplied.
        final CancelOrderLogic.ICancelOrderDataProvider dataProvider = new CancelOrderLogic.ICancelOrderDataProvider() {
            @Override
            public Long orderId() {
                return (Long) orderRecord.key();
            }

            @Override
            public void cancelStarted() {
                setHourglassState();
            }

            @Override
            public FragmentActivity activity() {
                return (FragmentActivity) TradingViewChartWebAppSubscription.this.activity();
            }

            @Override
            public ICancelOrderProcessor cancelOrderProcessor() {
                return new ICancelOrderProcessor() {
                    @Override
                    public void fail(String reason) {
                        LOG.err("OrderCancel fail(oid=" + orderRecord.key() + "); reason=" + reason);
                        setMessageState(reason);
                    }

                    @Override
                    public void onOrderCancelled(CancelOrderMessage message) {
                        processOrderCancelled(message);
                    }
                };
            }

            @Override
            public boolean cancelIsAllowed() {
                return true;
            }

            @Override
            public Runnable negativeCalBack() {
                return null;
            }

            @Override
            public DialogInterface.OnDismissListener dialogDismissListener() {
                return null;
            }
        };
                // Starts the cancel against the account currently held by Control.
                new CancelOrderLogic(dataProvider).startToCancel(control().account());

    }

    /**
     * An empty failure list counts as success and clears the hourglass. Otherwise the list is
     * shown as the message. In both cases the current orders are pushed again.
     */
    public final void processOrderCancelled(CancelOrderMessage message) {
        LOG.debug("onOrderCancelled confirmation=" + message);
        final String text = message.text();
        final String failureList = message.failureList();
        LOG.debug("onOrderCancelled: " + text + ", failureList=" + failureList);

        // success is true exactly when failureList is null or empty.
        boolean success = !BaseUtils.isNotNull(failureList);
        if (!success) {
            setMessageState(failureList);
        } else {
            clearHourglassStateIfNeeded();
        }
        sendOrdersJson("processOrderCancelled: ");
    }

    public void setHourglassState() {
        m_hourglassState.startAction();
    }

    /**
     * Clears the hourglass through the base subscription's synchronised state clearing.
     */
    public void clearHourglassStateIfNeeded() {
        clearStateSync(m_hourglassState);
    }

    public void setMessageState(String message) {
        m_messageState.showMessage(message);
    }


    /**
     * Remembers the request ID, then subscribes only for contracts supported by the chart trader.
     * In that case it snapshots the orders already done, so they stay hidden, and pushes the
     * current list. An unsupported contract gets no reply at all.
     */
    public final String processSubscribeOrdersAction(JSONObject rawMessage) {
        LOG.debug("TradingViewChartWebAppSubscription.processSubscribeOrdersAction rawMessage=" + rawMessage);
        final JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            final int requestId = dataJson.optInt("requestID");
            if (requestId != 0) {
                m_subscribeOrdersRequestId = requestId;
            }
        }
        final Record params = (Record) m_chartSubscription.params();
        if (ChartTraderModel.isSupportedContract(params)) {
            m_ordersRequestedByWebApp = true;
            saveDoneSnapshotOrders();
            sendOrdersJson("processSubscribeOrdersAction: ");
        } else {
            LOG.err("processSubscribeOrdersAction: subscribe ignored - chartTrader not Supported for " + params);
        }
        return null;
    }

    /**
     * Called by the orders model when its rows change. It reads the model directly for the log
     * line, and pushes orders only after the web app has subscribed.
     */
    public final void onOrdersModelCallback() {
        final int size = m_chartSubscription.ordersModel().rows().size();
        LOG.debug("onOrdersModelCallback ordersRequestedByWebApp=" + m_ordersRequestedByWebApp +
                "; ordersModel.size=" + size);
        if (m_ordersRequestedByWebApp) {
            sendOrdersJson("ordersCallback: ");
        }
    }

    /**
     * A null JSON result, from a missing model or a JSON error, sends nothing. Otherwise the same
     * text is sent twice in a row, and each result is logged.
     */
    public final void sendOrdersJson(String prefix) {
        final JSONObject json = buildOrdersJson();
        LOG.debug(prefix + json);
        if (json != null) {
            final String toSend = json.toString();
            final boolean sent = directSendMessageToWebApp(toSend);
            LOG.debug(" directSendMessageToWebApp success=" + sent);
            final boolean sent2 = directSendMessageToWebApp(toSend);
            LOG.debug(" directSendMessageToWebApp success2=" + sent2);
        }
    }

    /**
     * Collects the keys of orders whose status counts as done at subscription time, skipping rows
     * without a record and keys already listed. A second subscribe adds any newly done orders.
     */
    public final void saveDoneSnapshotOrders() {
        final BaseRowTableModel model = m_chartSubscription.ordersModel();
        if (model == null) {
            LOG.err("saveDoneSnapshotOrders ignored: null ordersModel");
            return;
        }
        final ArTableRow tableRows = model.rows();
        final int size = tableRows.size();
        LOG.debug("saveDoneSnapshotOrders: ordersModel.size=" + size);
        for (int i = 0; i < size; i++) {
            final BaseTableRow tableRow = tableRows.gett(i);
            LOG.debug(" tableRow[" + i + "]=" + tableRow);
            final OrderDataRecord orderRecord = ((LiveOrderRow) tableRow).record();
            LOG.debug("  orderRecord=" + orderRecord);
            if (orderRecord == null) {
                continue;// undefined row or separator row
            }
            final Long id = (Long) orderRecord.key();
            final String orderStatus = orderRecord.orderStatus();
            LOG.debug("   id=" + id + "; orderStatus=" + orderStatus);
            final boolean orderDone = OrderStatus.orderDone(orderStatus);
            if (orderDone && !m_doneSnapshotOrders.contains(id)) {
                m_doneSnapshotOrders.add(id);
                LOG.debug(" added to doneSnapshotOrders: " + orderRecord.orderDescription());
            }
        }
        LOG.debug(" doneSnapshotOrders.size=" + m_doneSnapshotOrders.size() + ": " + m_doneSnapshotOrders);
    }

    /**
     * Builds {"action":"subscribe_orders","data":{"requestID":..,"orders":[..]}}. Each order gives
     * id (as text), qty, side, price and orderDesc. Orders done at snapshot time, orders in
     * "Cancelled" status and orders without a side are left out. Orders that finish later stay in
     * the list unless they are cancelled.
     */
    public final JSONObject buildOrdersJson() {
        JSONObject root = null;
        final BaseRowTableModel model = m_chartSubscription.ordersModel();
        if (model == null) {
            LOG.err("buildOrdersJson ignored: null ordersModel");
            return null;
        }

        try {
            final ArTableRow tableRows = model.rows();
            final int size = tableRows.size();
            LOG.debug("buildOrdersJson: ordersModel.size=" + size);
            final JSONArray ordersArray = new JSONArray();
            for (int i = 0; i < size; i++) {
                final BaseTableRow tableRow = tableRows.gett(i);
                LOG.debug(" tableRow[" + i + "]=" + tableRow);
                final OrderDataRecord orderRecord = ((LiveOrderRow) tableRow).record();
                if (orderRecord == null) {
                    continue;// undefined row or separator row
                }
                LOG.debug("  orderRecord=" + orderRecord);
                final Long id = (Long) orderRecord.key();
                if (m_doneSnapshotOrders.contains(id)) {// - ignore orders which were 'done' at snapshot time.
                    LOG.debug("  ignore snapshot time DONE order " + orderRecord.orderDescription());
                    continue;
                }
                if (BaseUtils.equals("Cancelled", orderRecord.orderStatus())) {// - ignore orders with 'cancelled' state.
                    LOG.debug("  ignore cancelled order " + orderRecord.orderDescription());
                    continue;
                }
                final String orderDescription = orderRecord.orderDescription();
                final String dominantPrice = orderRecord.dominantPrice();
                final Character side = orderRecord.side();
                // An order without a side is skipped and logged each time, but it is reported to
                // analytics only once per process.
                if (side == null) {
                    LOG.log("Error: orderRecord without side: " + orderRecord, true);
                    if (!s_orderWithoutSideReported) {
                        onOrderWithoutSide(orderRecord);
                        s_orderWithoutSideReported = true;
                    }
                } else {
                    final Number qty = orderRecord.size();
                    Double priceDouble = null;
                    // A price that is missing or cannot be parsed stays null, and org.json then
                    // leaves "price" out of that order's object.
                    if (BaseUtils.isNotNull(dominantPrice)) {
                        try {
                            priceDouble = Double.parseDouble(dominantPrice);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    final JSONObject orderJson = new JSONObject();
                    orderJson.put("id", id.toString());
                    orderJson.put("qty", qty);
                    orderJson.put("side", side.toString());
                    orderJson.put("price", priceDouble);
                    orderJson.put("orderDesc", orderDescription);
                    ordersArray.put(orderJson);
                }
            }

            final JSONObject dataJson = new JSONObject();
            // Carries -1 when subscribe_orders never supplied a non-zero request ID.
            dataJson.put("requestID", m_subscribeOrdersRequestId);
            dataJson.put("orders", ordersArray);
            root = new JSONObject();
            root.put("action", "subscribe_orders");
            root.put("data", dataJson);
            LOG.debug(" buildOrdersJson json for webapp=" + root);
        } catch (JSONException e) {
            LOG.err("error in buildOrdersJson: " + e, e);
        }

        return root;
    }

    /** Reports an order record without side to crash analytics. */
    public final void onOrderWithoutSide(OrderDataRecord orderRecord) {
        // The event carries the username passed through Analytics.encrypt, and an error text made
        // from a fixed tag plus the record's string form.
        final Map map = new HashMap<>();
        map.put(Analytics.Param.METHOD.id(), Analytics.encrypt(Config.INSTANCE.username()));
        map.put(Analytics.Param.ERROR.id(), "mp19969: " + orderRecord);
        Analytics.logCrashlyticsEvent(Analytics.Event.EXCEPTION, new Exception("mp19969: orderRecord without side"), map);
    }

    /**
     * Also counts as public when Config does not exist yet. s_useNightly is computed at class
     * load, so in that case it becomes false.
     */
    public static boolean isPublicNetwork() {
        return Config.INSTANCE == null || Config.INSTANCE.isPublicNetwork();
    }

    /**
     * Each call returns a new callback with its own counter. The callback turns painted chart data
     * into md_history or md_update messages for the web app, and ignores the drawing-related
     * hooks.
     */
    public IChartPaintCallback getChartPaintCallback() {
        return new IChartPaintCallback() {
            // Starts at 1 and is raised by every chartBitmapWidthPx call.
            public int m_counter = 1;

            @Override
            public void showProgress(String msg, TimeSeriesKey key) {
            }

            @Override
            public void onBitmapReady(TimeSeriesKey incomingTimeSeriesKey, ChartPaintData chartPaintData) {
                LOG.debug("onBitmapReady" +
                        " key=" + incomingTimeSeriesKey +
                        "; pendingSnapshot=" + m_pendingSnapshot +
                        "; chartPaintData: " + chartPaintData.dbg());
                // Results that are still loading are skipped, so only finished data is sent.
                if (chartPaintData.isLoading()) {
                    return;
                }
                // Results are accepted for both the latest key and the snapshot key, so a snapshot
                // result still arrives after a pan request has replaced m_timeSeriesKey.
                if (BaseUtils.equals(m_timeSeriesKey, incomingTimeSeriesKey) ||
                        BaseUtils.equals(m_snapshotTimeSeriesKey, incomingTimeSeriesKey)) {
                    final ChartPainter painter = chartPaintData.painter();
                    if (painter != null) {
                        final AdvancedAbstractGraphPainter diagramPainter = painter.pricePainter();
                        if (diagramPainter != null) {
                            final IGraphData graphData = diagramPainter.data();
                            // This formatted start time is only logged. The time used below comes
                            // from the first tick instead.
                            final String startTimeStr = graphData.startTime().fixDateStr();

                            LOG.debug(" factor=" + graphData.factor() + "; volumeFactor=" + graphData.volumeFactor() +
                                    "; startTime.fixDateStr=" + startTimeStr);
                            final int tickSize = graphData.size();
                            LOG.debug("    graphData.size=" + tickSize);

                            String timeStr = null;
                            // With no ticks, timeStr stays null and the result goes on to the
                            // start-time comparison with no time.
                            if (tickSize > 0) {
                                final TickData firstTD = graphData.tickData(0);
                                LOG.debug("    firstTick=" + firstTD);
                                final TickData lastTD = graphData.tickData(tickSize - 1);
                                LOG.debug("    lastTick=" + lastTD);
                                final long time = firstTD.time();
                                final Date dateTime = new Date(time);
                                timeStr = TIMESTAMP_FORMAT.format(dateTime);
                                LOG.debug("    startTimeStr=" + timeStr);
                            }

                            // Example: the first result with first-tick time T, while a snapshot
                            // is pending, becomes md_history. A following result that still starts
                            // at T becomes an md_update of the last bar. An equal start time sends
                            // an update even while a snapshot is pending, and the flag stays set.
                            if (BaseUtils.equals(timeStr, m_lastStartTime)) {// based on 'chartPaintData.isLoading()' - 2 same successfully results following in a row are possible.
                                processUpdateTick(graphData);
                            } else {
                                m_lastStartTime = timeStr;

                                if (m_pendingSnapshot) {
                                    processSnapshotTicks(graphData, timeStr);
                                } else {
                                    processUpdateTick(graphData);
                                }
                            }
                        }
                    } else {
                        // Without a painter, any error text is reported to the web app as an
                        // md_history error.
                        final String errorText = chartPaintData.errorText();
                        if (errorText != null) {
                            processError(errorText);
                        }
                    }
                } else {
                    LOG.err("onBitmapReady mismatch: waiting timeSeriesKey=" + m_timeSeriesKey +
                            "; input timeSeriesKey=" + incomingTimeSeriesKey);
                }
            }

            public final void processError(String errText) {
                // Clears the pending snapshot, so the failed request is not answered later with
                // history data.
                m_pendingSnapshot = false;

                try {
                    LOG.debug("processError requestId=" + m_getMdHistoryRequestId + "; errorText=" + errText);
                    final JSONObject dataObj = new JSONObject();
                    dataObj.put("requestID", m_getMdHistoryRequestId);
                    dataObj.put("error", errText);
                    final JSONObject rootJson = new JSONObject();
                    rootJson.put("action", "md_history");
                    rootJson.put("data", dataObj);

                    LOG.debug(" md_history json for webapp=" + rootJson);
                    final boolean sent = directSendMessageToWebApp(rootJson);
                    LOG.debug("  directSendMessageToWebApp success=" + sent);
                } catch (JSONException ex) {
                    LOG.err("processError error: " + ex, ex);
                }
            }

            @Override
            public int chartBitmapWidthPx() {
                // Returns 1, 2, 3 and so on, one higher on each call.
                return m_counter++;
            }

            @Override
            public int chartBitmapHeightPx() {
                // The height requested from the painter is always one pixel.
                return 1;
            }

            @Override
            public ChartLookAndFeel lookAndFeel() {
                return null;
            }

            // This callback never reports itself as destroyed, so it keeps receiving results for
            // any contract.
            @Override
            public boolean isCallbackDestroyed(ConidEx index) {
                return false;
            }

            @Override
            public void onChartLineReleased(ChartTraderLine chartTraderLine, MotionEvent motionEvent) {

            }

            // Sends only the last tick as md_update, and only after get_md_update has set a
            // request ID. A tick without bar data is skipped. static_data is added when the
            // interval or the symbol has not been sent since the last get_md_update.
            public final void processUpdateTick(IGraphData graphData) {
                final int size = graphData.size();
                LOG.debug("processUpdateTick: graphData.size=" + size);
                if (size > 0) {
                    if (m_getMarketUpdateRequestId == 0) {
                        LOG.debug("MarketUpdate not yet requested by webapp - ignoring");
                        return;
                    }
                    final TickData lastTickData = graphData.tickData(size - 1);
                    LOG.debug("    lastTick=" + lastTickData);

                    try {
                        if (!lastTickData.hasBarData()) {
                            LOG.warning("ignored: lastTick has no bar data: " + lastTickData);
                            return;
                        }

                        boolean hasStaticData = false;
                        final JSONObject staticData = new JSONObject();
                        // The interval is attached only when a non-empty resolution was requested,
                        // and it is then recorded so that it is not sent again.
                        if (m_lastSentInterval == null && BaseUtils.isNotNull(m_requestedResolution)) {
                            hasStaticData = true;
                            staticData.put("itvl", m_requestedResolution);
                            m_lastSentInterval = m_requestedResolution;
                        }
                        // The underlying symbol is sent once. If the contract details or the
                        // underlying are missing, it is tried again with the next tick.
                        if (m_lastSentSymbol == null) {
                            final Record params = (Record) m_chartSubscription.params();
                            final ContractDetails contractDetails = params.contractDetails();
                            if (contractDetails != null) {
                                final String underlying = contractDetails.underlying();
                                if (BaseUtils.isNotNull(underlying)) {
                                    hasStaticData = true;
                                    staticData.put("sym", underlying);
                                    m_lastSentSymbol = underlying;
                                }
                            }
                        }
                        final JSONObject tickDataJson = tickToJson(graphData.factor(), graphData.volumeFactor(), lastTickData);
                        final JSONObject dataJson = new JSONObject();
                        dataJson.put("requestID", m_getMarketUpdateRequestId);
                        dataJson.put("md_update", tickDataJson);

                        final JSONObject root = new JSONObject();
                        root.put("action", "md_update");
                        if (hasStaticData) {
                         root.put("static_data", staticData);
                        }
                        root.put("data", dataJson);

                        LOG.debug(" md_update json for webapp=" + root);
                        final boolean sent = directSendMessageToWebApp(root);
                        LOG.debug("  directSendMessageToWebApp success=" + sent);
                    } catch (JSONException ex) {
                        LOG.err("processUpdateTick error: " + ex, ex);
                    }
                } else {
                    LOG.err("processUpdateTick IGNORED graphData.size==0");
                }
            }

            // Sends every tick, plus the start time, as one md_history reply under the history
            // request ID. The flag is read and cleared first, so any later result is handled as an
            // update. The price display rule is attached only when the flag was set on entry.
            public final void processSnapshotTicks(IGraphData graphData, String startTimeStr) {
                final boolean snapshotTicks = m_pendingSnapshot;
                m_pendingSnapshot = false;

                try {
                    final long factor = graphData.factor();
                    final long volumeFactor = graphData.volumeFactor();
                    final JSONArray tickArr = new JSONArray();

                    int size = graphData.size();
                    LOG.debug("processSnapshotTicks ticks.num=" + size + "; requestId=" + m_getMdHistoryRequestId);
                    for (int i = 0; i < size; i++) {
                        final TickData tickData = graphData.tickData(i);
                        tickArr.put(tickToJson(factor, volumeFactor, tickData));
                    }
                    JSONObject tickParams = new JSONObject();
                    if (startTimeStr != null) {
                            tickParams.put("startTime", startTimeStr);// yyyyMMdd-HH:mm:ss
                    }
                    if (snapshotTicks) {// send PriceDisplayRule only with full-history response.
                        addPriceDisplayRule(graphData, tickParams);
                    }
                    tickParams.put("data", tickArr);
                    JSONObject dataArrJson = new JSONObject();
                    dataArrJson.put("requestID", m_getMdHistoryRequestId);
                    dataArrJson.put("md_history", tickParams);
                    JSONObject rootJson = new JSONObject();
                    rootJson.put("action", "md_history");
                    rootJson.put("data", dataArrJson);

                    LOG.debug(" md_history json for webapp=" + rootJson);
                    final boolean sent = directSendMessageToWebApp(rootJson);
                    LOG.debug("  directSendMessageToWebApp success=" + sent);
                } catch (JSONException ex) {
                    LOG.err("processSnapshotTicks error: " + ex, ex);
                }
            }

            // Adds priceDisplayRule only when the rule has a display type or a denominator. Each
            // low edge is turned into a double through the price rule, and the increment keeps its
            // text form. Lists of unequal length, or a missing list, leave priceInc out.
            public final void addPriceDisplayRule(IGraphData graphData, JSONObject tickParams) throws JSONException {
                /**
                 * E.g.:   {
                 ruleType: 0,
                 denomDisplayValue: '',
                 priceInc: [
                 { lowEdge: 0.01, value: '0.01' }
                 ]
                 }
                 {
                 ruleType: 0,
                 denomDisplayValue: '256',
                 priceInc: [
                 { lowEdge: 0, value: '0.03125' },
                 { lowEdge: 110.0078125, value: '1/256' }
                 ]
                 }//ZB
                 */
                final PriceRule priceRule = graphData.priceRule();
                final Integer type = priceRule.priceDisplayRule();
                final String denomDisplayValue = priceRule.priceDisplayValue();
                if (type != null || denomDisplayValue != null) {
                    final JSONObject priceDisplayRuleJson = new JSONObject();
                    if (type != null) {
                        priceDisplayRuleJson.put("ruleType", type);
                    }
                    if (denomDisplayValue != null) {
                        priceDisplayRuleJson.put("denomDisplayValue", denomDisplayValue);
                    }
                    final List lowEdges = graphData.lowEdges();
                    final List priceIncrementIntervals = graphData.priceIncrementIntervals();
                    if (lowEdges != null && priceIncrementIntervals != null) {
                        final int size = lowEdges.size();
                        if (size == priceIncrementIntervals.size()) {
                            final JSONArray priceIncArray = new JSONArray();
                            for (int k = 0; k < size; k++) {
                                final String lowEdge = (String) lowEdges.get(k);
                                final double lowEdgeDbl = priceRule.getPriceIncrement(lowEdge).value();
                                final String increment = (String) priceIncrementIntervals.get(k);
                                final JSONObject priceIncJson = new JSONObject();
                                priceIncJson.put("lowEdge", lowEdgeDbl);
                                priceIncJson.put("value", increment);
                                priceIncArray.put(priceIncJson);
                            }
                            priceDisplayRuleJson.put("priceInc", priceIncArray);
                        }
                    }
                    tickParams.put("priceDisplayRule", priceDisplayRuleJson);
                }
            }

            // Prices are scaled longs divided by factor, and volume is multiplied by volumeFactor.
            // Long.MAX_VALUE marks a missing field and omits its key. Example: close 12345 with
            // factor 100 gives "c":123.45, and volume 7 with volumeFactor 100 gives "v":700. The
            // time is sent raw as "t".
            public final JSONObject tickToJson(long factor, long volumeFactor, TickData tickData) throws JSONException {
                final JSONObject tickDataJson = new JSONObject();
                append(tickDataJson, "o", tickData.open(), factor);
                append(tickDataJson, "h", tickData.high(), factor);
                append(tickDataJson, "l", tickData.low(), factor);
                append(tickDataJson, "c", tickData.close(), factor);
                final long volume = tickData.volume();
                if (volume != Long.MAX_VALUE) {
                    tickDataJson.put("v", volume * volumeFactor);
                }
                final long time = tickData.time();
                tickDataJson.put("t", time);
                return tickDataJson;
            }

            // Skips a field whose value is Long.MAX_VALUE. Otherwise it stores value/factor as a
            // double, so 250 with factor 100 gives 2.5.
            public final void append(JSONObject tickParams, String name, long value, long factor) throws JSONException {
                if (value != Long.MAX_VALUE) {
                    tickParams.put(name, ((double) value) / factor);
                }
            }
        };
    }

    /**
     * URL logic for this web app. It may swap the base URL, ties SSO to the network type, adds the
     * current chart state and contract flags to the URL, and reloads from a fixed base URL on
     * sub-code 300.
     */
    public class TradingViewWebAppUrlLogic extends LinkRequesterURLLogic {
        /**
         * Uses the nightly base URL only when s_useNightly is set, and skips SSO authentication
         * off public networks.
         */
        @Override
        public RestWebAppDataHolder prepareInitData(RestWebAppDataHolder holder) {
            holder = super.prepareInitData(holder);
            if (s_useNightly) {
                holder.baseUrl("https://webapp-host.example/trading.view.mobile/nightly/android1/android.html#/");
            }
            holder.skipSsoAuthentication(!isPublicNetwork());
            return holder;
        }

        /**
         * Passes the given provider and the web app type to the base logic.
         */
        public TradingViewWebAppUrlLogic(RestWebAppUrlLogic.IRestWebappProvider provider) {
            super(provider, RestWebAppType.TRADING_VIEW);
        }

        /**
         * Reads the chart subscription's own current key, not m_timeSeriesKey. A null key leaves
         * the base URL unchanged. Bar size, period, chart type and outside-RTH are added only when
         * present, and only LINE, BAR and CANDLE map to a chart type name.
         */
        @Override
        public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoResponseParamsHolder sso) throws RestWebAppUrlLogic.URLComposeException {
            final StringBuilder sb = super.composeURL(sso);
            final TimeSeriesKey timeSeriesKey = m_chartSubscription.getTimeSeriesKey();
            if (timeSeriesKey == null) {
                LOG.err("TradingViewChartWebAppSubscription.RestWebAppUrlLogic.composeURL null timeSeriesKey");
                return sb;
            }
            final String barSize = timeSeriesKey.barSize();// e.g.: '30 mins'
            if (barSize != null) {
                BaseUrlLogic.appendParamWithEncodeValue(sb, "last_bar_size", barSize);
            }
            final String timePeriod = timeSeriesKey.timePeriod();// e.g.: '1 M'
            if (timePeriod != null) {
                BaseUrlLogic.appendParamWithEncodeValue(sb, "last_time_period", timePeriod);
            }
            final ChartType chartType = timeSeriesKey.chartType();
            String chartTypeStr = null;
            if (chartType == ChartType.LINE) {
                chartTypeStr = "line";
            } else if (chartType == ChartType.BAR) {
                chartTypeStr = "bar";
            } else if (chartType == ChartType.CANDLE) {
                chartTypeStr = "candle";
            }
            if (chartTypeStr != null) {
                BaseUrlLogic.appendParamWithEncodeValue(sb, "last_chart_type", chartTypeStr);
            }
            final Boolean outsideRth = timeSeriesKey.outsideRth();// 'Regular Trading Hours' / 'Extended Trading Hours'
            if (outsideRth != null) {
                BaseUrlLogic.appendParamWithEncodeValue(sb, "outside_rth", outsideRth.toString());// Values: 'true'/'false'.
            }

            final Record params = (Record) m_chartSubscription.params();
            BaseUrlLogic.appendParamWithEncodeValue(sb, "conid", params.conidExchObj().conIdExchange());
            final String[] indicators = timeSeriesKey.indicators();
            // Any non-empty indicator array gives volume_disabled=false. A null or empty array
            // gives true.
            boolean volumeEnabled = indicators != null && indicators.length > 0;
            BaseUrlLogic.appendParam(sb, "volume_disabled", Boolean.toString(!volumeEnabled));

            BaseUrlLogic.appendParam(sb, "tradable", Boolean.toString(isTradable(params)));// Values: 'true'/'false'.
            BaseUrlLogic.appendParam(sb, "show_live_orders", Boolean.toString(ChartTraderModel.isSupportedContract(params)));
            // Adds the client's last login time as a plain number.
            BaseUrlLogic.appendParam(sb, "last_login", Long.toString(Client.instance().lastLoginTime()));

            // The decoupled-data flag is added only when the feature is allowed, and is otherwise
            // left out entirely.
            if (FeaturesHelper.instance().allowUseDecoupledDataForTradingView()) {
                BaseUrlLogic.appendParam(sb, "use_decoupled_data", Boolean.TRUE);
            }

            LOG.debug("TradingViewChartWebAppSubscription.RestWebAppUrlLogic.composeURL added to url: barSize=" + barSize +
                    "; timePeriod=" + timePeriod +
                    "; chartTypeStr=" + chartTypeStr +
                    "; outsideRth=" + outsideRth);
            return sb;
        }

        /**
         * Tradable requires all five conditions: the security type is tradeable, the contract is
         * supported by the chart trader, a trading permission exists, there are no ineligibility
         * reasons and the contract is not event trading.
         */
        public final boolean isTradable(Record params) {
            final SecType secTypeEnum = SecType.get(params.secType());
            final boolean eventTrading = params.isEventTrading();
            return secTypeEnum.isTradeable(params) && ChartTraderModel.isSupportedContract(params) &&
                    TradingPermissionsTradingUtils.hasTradingPermission(params) &&
                    BaseUtils.isNull(params.tradingIneligibilityReasons()) &&
                    !eventTrading;
        }

        /**
         * SSO parameters are added on public networks only, the same condition under which
         * prepareInitData keeps SSO authentication.
         */
        @Override
        public boolean addSSO() {
            return isPublicNetwork();
        }


        /**
         * These overrides keep the leaf, client info, sharing and environment parts out of this
         * web app's URL.
         */
        @Override
        public boolean addLeafSupports() {
            return false;
        }

        @Override
        public boolean addClientInfo() {
            return false;
        }

        @Override
        public boolean addSharingSupports() {
            return false;
        }

        @Override
        public boolean addEnvironment() {
            return false;
        }

        @Override
        public void handleError(int subCode, String description) {
            // On sub-code 300, a fresh data holder with the nightly or beta base URL is
            // registered, a clone is prepared as the new init data, and the URL is composed and
            // loaded again. Every other code goes to the base handler.
            if (subCode == 300) {
                // prepare data and url for re-loading of the WebApp from its base url.
                final RestWebAppDataHolder dataHolder = new RestWebAppDataHolder().baseUrl(s_useNightly ? "https://webapp-host.example/trading.view.mobile/nightly/android1/android.html#/" :
                "https://webapp-host.example/trading.view.mobile/beta/android1/android.html#/");
                RestWebAppDescriptor.createDescriptor(m_webAppType, dataHolder);
                m_webAppInitData = prepareInitData(dataHolder.clone());
                superComposeUrlAndLoadWebapp();
            } else {
                super.handleError(subCode, description);
            }
        }

        @Override
        public String getTimeZoneParamName() {
            // Name of the URL parameter that carries the time zone.
            return "time_zone";
        }
    }

    /**
     * Confirmation step for a cancel. OK cancels the stored order, and Cancel leaves everything
     * unchanged.
     */
    public class CancelOrderConfirmationState extends StatefullSubscription.ConfirmationState {
        /**
         * Overwritten by each confirmCancel, so OK always acts on the most recently requested
         * order.
         */
        public OrderDataRecord m_order;

        public CancelOrderConfirmationState() {
            super();
        }

        @Override
        public void onOk() {
            onCancelOrderConfirmed(m_order);
        }

        public void confirmCancel(OrderDataRecord order) {
            m_order = order;
            final String orderDescr = order.orderDescription();
            // The confirmation text is the localised question with the order description filled
            // in.
            showMessage(L.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER_2, orderDescr));
        }

        @Override
        public void onCancel() {
            // do nothing
        }
    }

}
