/*
 * Runs the order-entry flow for one record: it requests and merges order rules, loads algo lists
 * and parameters, fetches order previews and submits the order, sometimes after saving a cost
 * report. Requests go out through the Control singleton and AlgoConfigMgr. Their callbacks move to
 * a worker or UI thread, update shared fields such as the current rules, side, preview response
 * and cost report, and then call the empty hook methods that subclasses override. Hourglass,
 * dialog and submitted states are inner classes of the owning subscription and drive what the UI
 * shows while requests run. Pending requests are kept by id so that a new rules request or an
 * unsubscribe can cancel them.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.Control;
import control.Record;
import control.Side;

import http.BaseHTTPRequestTask;
import http.HTTPRequester;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;
import messages.tags.FixTags;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.AbstractOrderData;
import orders.AlgoConfigMgr;
import orders.AlgoConfigResponse;
import orders.CreateOrderRequest;
import orders.IOrderRulesProcessor;
import orders.MuniCompliance;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatus;
import orders.preview.IOrderPreviewDataProcessor;
import orders.preview.OrderPreviewCommand;
import orders.preview.OrderPreviewCostsFlagsHolder;
import orders.preview.OrderPreviewMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseUrlLogic;
import utils.ICallback;
import utils.S;
import utils.SimulationValueHolder;

/**
 * Base class to handle order subscription.
 */
public abstract class BaseOrderSubscriptionLogic {

    /**
     * One shared holder used by every bond record; the constructor gives each other record its own
     * empty FlagsHolder.
     */
    public static final FlagsHolder COMPARABLE_BOND_FLAGS = new FlagsHolder(
            MktDataField.CONTRACT_DESCRIPTION_1,
            MktDataField.CONTRACT_DESCRIPTION_2,
            MktDataField.DEBT_CLASS,
            MktDataField.SEC_TYPE);

    /**
     * Cost Report stats - information about state of cost report actions.
     * This stats are also reported to backend as part of order data.
     */
    public final OrderPreviewCostsFlagsHolder m_costsReportStats = new OrderPreviewCostsFlagsHolder();

    public final OrderSubscribeHolder m_orderSubscribeHolder;
    public final BaseOrderSubscription m_baseOrderSubscription;
    public OrderStatusSubscriptionHolder m_statusSubscription;
    public FlagsHolder m_flags;
    /**
     * Set only by initStatusSubscription; once non-null, a failed rules request shows a message
     * instead of also closing the screen.
     */
    public Long m_orderId;
    public char m_side;
    /**
     * Current rules for the record and side. Initial-type responses replace it, while attached,
     * order-type-change and price-cap responses are merged into its presets.
     */
    public OrderRulesResponse m_orderRules;
    /**
     * Filled by the algo list handler below and handed out directly by ibalgoList; the
     * copy-on-write list lets readers iterate while a new list replaces the contents.
     */
    public final Collection<AlgoConfigResponse.Algo> m_ibAlgosList = new CopyOnWriteArrayList<>();
    /**
     * Command id of the pending rules request, removed before each new request and by unsubscribe
     * so that only the latest request is answered; cleared when the answer or failure arrives.
     */
    public String m_rulesRequestId;
    /**
     * Command id of the pending algo list request, set by AlgoParamState.requestList; parameter
     * requests store no id.
     */
    public String m_algoConfigRequestId;
    public IBaseOrderEditProvider m_baseProvider;
    public final StatefullSubscription.HourglassState m_hourglassState;
    public final StatefullSubscription.HourglassState m_secondaryRulesState;
    public OrderSubmittedState m_submittedState;
    public OrderPreviewState m_orderPreviewState;
    public final AlgoParamState m_algoParamsState;
    /**
     * Last successful preview response; while it is set, a new preview action reuses it rather
     * than sending a request, until resetOrderPreviewData clears it.
     */
    public OrderPreviewMessage.OrderPreviewMessageResponse m_orderPreviewResponse;
    /**
     * Cost report taken from the last successful preview; when it is set together with the preview
     * response, transmitting waits for the report to be saved first.
     */
    public JSONObject m_lastLynxCostReport;
    /**
     * Guards the cost report save; transmitImpl and the timeout both cancel it, so at most one
     * pending timer exists.
     */
    public Timer m_costReportTimer;
    /**
     * When get() returns true, an EU cost report in a preview response is first shown in an
     * editable dialog, and only then processed.
     */
    public static final SimulationValueHolder s_debugEUCostReport = new SimulationValueHolder.DailyDev_ON_RestOFF("Debug EU Costs report") ;

    /**
     * Creates subscription logic.
     *
     * @param holder information about order and record. Should not be <code>null</code>
     */
    public BaseOrderSubscriptionLogic(OrderSubscribeHolder holder) {
        super();
        m_orderSubscribeHolder = holder;
        m_baseOrderSubscription = holder.orderEditSubscription();
        final Character side = holder.side();
        // A missing side in the holder falls back to the no-side code, so m_side is never unset
        // and the side check on a rules response still compares two chars.
        m_side = side != null ? side : Side.NO_SIDE.code();
        baseProvider(holder.provider());
        final boolean isBond = SecType.BOND.equals(SecType.get(holder.record().secType()));
        // Bond records request rules with the comparable-bond fields; other records send an empty
        // flag set.
        m_flags = isBond ? COMPARABLE_BOND_FLAGS : new FlagsHolder();
        m_hourglassState = m_baseOrderSubscription.new CloseActivityHourglass();
        // The secondary-rules hourglass gets its own state so it can be cancelled apart from the
        // main one; cancelling clears it, and a late secondary response is then ignored in
        // subscribeOrderRules.
        m_secondaryRulesState = m_baseOrderSubscription.new HourglassState(m_baseOrderSubscription.isCancellableSecondaryRulesState(), new Runnable() {
            @Override
            public void run() {
                m_secondaryRulesState.clearCurrentState();
                m_baseOrderSubscription.notifyUI();
            }
        });
        m_submittedState = new OrderSubmittedState();
        m_orderPreviewState = new OrderPreviewState();
        m_algoParamsState = new AlgoParamState();
    }

    public static Control control() {
        return Control.instance();
    }

    public Record record() {
        return m_orderSubscribeHolder.record();
    }

    public Double initialDominantPrice() {
        return m_orderSubscribeHolder.initialDominantPrice();
    }

    public boolean isClosePosition() {
        return S.safeUnbox(m_orderSubscribeHolder.closePosition(), false);
    }

    public boolean isCloseSide() {
        return S.safeUnbox(m_orderSubscribeHolder.closeSide(), false);
    }

    public String orderOrigin() {
        return m_orderSubscribeHolder.orderOrigin();
    }

    /**
     * Secondary requests reuse the current record and side and carry the primary presets, with no
     * market-data flags; a non-secondary type or null presets is logged and dropped.
     */
    public void subscribeSecondaryOrderRules(OrderRulesType type, JSONObject primaryPresets) {
        if (!OrderRulesType.secondary(type)) {
            S.err("OrderSubscription invalid non secondary request type! " + type, new Exception());
            return;
        }
        if (null == primaryPresets) {
            S.err("OrderSubscription null secondary presets JSON! ", new Exception());
            return;
        }
        subscribeOrderRules(record(), side(), type, primaryPresets, null);
    }

    /**
     * Uses no primary presets and the flags picked in the constructor from the record's security
     * type.
     */
    public void subscribeOrderRules(Record record, char side, OrderRulesType type) {
        subscribeOrderRules(record, side, type, null, m_flags);
    }

    public void subscribeOrderRules(final Record record, final char side, final OrderRulesType type,
            JSONObject primaryOCApresets, FlagsHolder flags) {
        // A null type is rejected before any state changes, so no hourglass is started and pending
        // requests are kept.
        if (type == null) {
            S.err("Order rules request type is null! Cannot request order rules.");
            return;
        }
        final String conidEx = record.conidExch();

        S.log("Requesting rules for conidEx=" + conidEx, true);
        setHourglassState(type);
        // Removing both pending commands first makes the newest rules request the only one whose
        // answer is handled.
        control().removeCommand(m_rulesRequestId);
        control().removeCommand(m_algoConfigRequestId);
        // The answer is handled on the worker and then the UI thread. It is processed only if the
        // side and the record's conid still match the values captured for this request, so an
        // answer that arrives after the user switches side or contract is dropped.
        m_rulesRequestId = control().requestRules(conidEx, side, createPresetJSON(type, primaryOCApresets), new IOrderRulesProcessor() {
            @Override
            public void onOrderRules(final OrderRulesResponse response) {
                AWorker.instance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        m_baseOrderSubscription.tryToRunInUI(new Runnable() {
                            @Override
                            public void run() {
                                // Tagging the response with the request type lets later processing
                                // and replays in preBind tell which kind of rules they hold.
                                response.type(type);
                                m_rulesRequestId = null;
                                S.log("RequestRules OK. conidEx=" + conidEx + "; Response: " + response, true);
                                // A secondary answer that arrives after the user cancelled its
                                // hourglass is only logged.
                                if (OrderRulesType.secondary(type) && !m_secondaryRulesState.isShowing()) {
                                    S.warning("Ignoring Secondary Order Rules response as user has closed hourglass state.");
                                } else if (side == m_side) {
                                    if (conidEx.equals(record().conidExch())) {
                                        // Retagging the held rules makes onProcessOrderRules below
                                        // see the type of this answer even when the answer itself
                                        // is merged rather than stored.
                                        if (m_orderRules != null) {
                                            m_orderRules.type(type);
                                        }
                                        if (OrderRulesType.attached(type)) {
                                            OrderPresets.mergeWithAttachedOrdersResponse(type, m_orderRules != null ? m_orderRules.orderPresets() : null, response.orderPresets());
                                        } else if (OrderRulesType.ORDER_TYPE_CHANGE == type) {
                                            m_orderRules.orderTypes(response.orderTypes());
                                            OrderPresets.mergeWithSecondaryOrderRulesResponse(m_orderRules != null ? m_orderRules.orderPresets() : null, response.orderPresets());
                                            onProcessOrderRulesResponse(response);
                                        } else if (OrderRulesType.priceCapChange(type)) {
                                            OrderPresets.mergeWithSecondaryOrderRulesResponse(m_orderRules != null ? m_orderRules.orderPresets() : null, response.orderPresets());
                                        } else {
                                            Double dominantPrice = m_orderSubscribeHolder.initialDominantPrice();
                                            if (OrderRulesType.INITIAL_LIMIT.equals(type) && !S.isNull(dominantPrice)) {
                                                OrderPresets.convertToDefaultLimitOrderWithInitialPrice(response.orderPresets(), dominantPrice, response);
                                            }
                                            m_orderRules = response;
                                            onProcessOrderRulesResponse(response);
                                        }
                                        // Run on the worker; the hourglass is cleared only when
                                        // rules are held and no status subscription is waiting
                                        // without a message.
                                        clearHourglassStateIfNeeded(type);
                                        onProcessOrderRules(m_orderRules, m_side);
                                        // Algo configs are fetched only for initial-type requests
                                        // on algo-eligible rules, so merges and secondary answers
                                        // never reload the list.
                                        if (needsRequestForAlgoConfig(m_orderRules, type)) {
                                            requestAlgoConfigList(record);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void fail(String err) {
                m_rulesRequestId = null;
                S.warning("RequestRules FAIL. conidEx=" + conidEx + "; Reason: " + err);
                onProcessOrderRulesFail();
                // A secondary request or an order that already exists can stay on screen with the
                // error; a failed first load for a new order leaves nothing to show, so the screen
                // is closed with the message.
                if (OrderRulesType.secondary(type) || m_orderId != null) {
                    m_baseOrderSubscription.setMessageState(err);
                } else {
                    m_baseOrderSubscription.setMessageStateAndClose(err);
                }
            }
        }, flags, S.safeUnbox(m_orderSubscribeHolder.closePosition(), false));
    }

    /**
     * Creates preset JSON with the "FG" flags array for the order rules request.
     * @return preset JSON, or null if JSON could not be built
     */
    public final JSONObject createPresetJSON(OrderRulesType rulesType, JSONObject basePresetsJson){
        // When presets are passed in, "FG" is put into that same object, replacing any earlier
        // "FG" value in it. For example, a close-position secondary request without a class B
        // error and not an OCA child sends ["JPS","CLS","SCN","SBR"].
        try {
            final JSONObject resultJson = basePresetsJson != null ? basePresetsJson : new JSONObject();
            final JSONArray array = new JSONArray();
            array.put("JPS");
            if(S.safeUnbox(m_orderSubscribeHolder.closePosition(), false)){
                array.put("CLS");
            }
            if(OrderRulesType.secondary(rulesType)){
                array.put("SCN");
                array.put("SBR");
                final OrderRulesResponse rules = orderRules();
                // "BR" is added only when the held rules' presets report a class B error, and only
                // for secondary requests.
                if(rules != null && rules.orderPresets() != null && rules.orderPresets().receivedClassBError()){
                    array.put("BR");
                }
            }
            if(S.safeUnbox(m_orderSubscribeHolder.isOCASecondaryOrder(), false)){
                array.put("OCA");
            }
            resultJson.put("FG", array);
            return resultJson;
        } catch (JSONException e) {
            S.err(e.getMessage(), e);
            return null;
        }
    }

    /**
     * orderRules must be non-null here, since algoEligible is called on it without a check.
     */
    public boolean needsRequestForAlgoConfig(OrderRulesResponse orderRules, OrderRulesType type) {
        return orderRules.algoEligible() && OrderRulesType.initial(type);
    }

    public void onProcessIbalgoConfig() {
        // subclasses can implement
    }

    public void onProcessIbalgoParameters() {
        // subclasses can implement
    }

    public void onProcessOrderRules(OrderRulesResponse orderRules, char side) {
        // subclasses can implement
    }

    public void onProcessOrderRulesFail() {
        // subclasses can implement
    }

    public void onProcessOrderRulesResponse(OrderRulesResponse orderRulesResponse) {
        // subclasses can implement
    }

    public void onInitStatusSubscription() {
        // subclasses can implement
    }

    public void setHourglassState() {
        setHourglassState(OrderRulesType.INITIAL);
    }

    public void setHourglassState(OrderRulesType type) {
        // Every type that is not secondary uses the main hourglass, so the two hourglasses can run
        // at the same time.
        if(!OrderRulesType.secondary(type)){
            m_hourglassState.startAction();
        }else{
            m_secondaryRulesState.startAction();
        }
    }

    public void clearHourglassStateIfNeeded() {
        clearHourglassStateIfNeeded(OrderRulesType.INITIAL);
    }

    /**
     * Clears the hourglass state on the worker thread once order rules are present
     * and there is no status subscription or its status record has a message.
     */
    public void clearHourglassStateIfNeeded(final OrderRulesType type) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Checked on the worker when the task runs, so rules that arrive before then still
                // count.
                if (orderRules() == null) {
                    return;
                }
                // If a status subscription exists but its record has no message yet, the hourglass
                // stays until another call finds a message.
                if(m_statusSubscription == null || m_statusSubscription.statusRecord().messageNotNull()){
                    if(!OrderRulesType.secondary(type)){
                        m_baseOrderSubscription.clearStateSync(m_hourglassState);
                    }else{
                        m_baseOrderSubscription.clearStateSync(m_secondaryRulesState);
                    }
                    m_baseOrderSubscription.notifyUI();
                }
            }
        };
        final AWorker worker = AWorker.instance();
        // With no worker instance the task is dropped and the hourglass is not cleared.
        if (worker != null) {
            worker.addTask(r);
        }
    }

    /**
     * Requests ibalgo parameters for the given record and algo id.
     */
    public void requestAlgoParameters(Record record, String ibalgoId) {
        // The target fields are stored on the shared AlgoParamState before the request, because
        // requestDetails reads them; the result comes back through m_ibalgoConfigHandler.
        m_algoParamsState.m_conidex = record.conidExchObj();
        m_algoParamsState.m_algoId = ibalgoId;
        m_algoParamsState.m_secType = record.secType();
        m_algoParamsState.requestDetails();
    }

    public final void requestAlgoConfigList(Record record) {
        m_algoParamsState.m_conidex = record.conidExchObj();
        m_algoParamsState.requestList();
    }

    public void initStatusSubscription(final Long orderId, final boolean viewMode) {
        // Only the first call creates the status subscription; later calls, even with another
        // order id, change nothing.
        if (m_statusSubscription == null) {
            m_orderId = orderId;
            m_statusSubscription = new OrderStatusSubscriptionHolder(m_orderSubscribeHolder.orderSubscription(), m_orderId);
            m_baseOrderSubscription.tryToRunInUI(new Runnable() {
                @Override
                public void run() {
                    // Restoring is done on the UI thread because it binds to the current provider.
                    m_statusSubscription.restore(m_baseProvider);
                }
            });
            onInitStatusSubscription();
            if (m_baseOrderSubscription.subscribed()) {
                // The hourglass shows right away in view mode or when the status record already
                // has a message; the subscription starts only while the owning subscription is
                // subscribed.
                final boolean showHourglass = m_statusSubscription.statusRecord().messageNotNull() | viewMode;
                m_statusSubscription.subscribe(showHourglass);
            }
        }
    }


    /**
     * Inits status subscription after submit. Subclasses can implement.
     * @param orderId - submitted order id
     * @param parentOId - parent order id
     * @param showHourglass - show hourglass immediately or not
     */
    public void initSubmitStatusSubscription(Long orderId, Long parentOId, boolean showHourglass){

    }

    /**
     * Restores the status subscription, if any.
     * @param activity
     */
    public void preBind(Activity activity) {
        if (statusSubscription() != null) {
            statusSubscription().restore(m_baseProvider);
        }
    }

    /**
     * Restores the status subscription, if any, and reprocesses the order rules already received.
     */
    public void preBind(IBaseFragment fragment) {
        // Restoring the status subscription before replaying rules lets the replay see the current
        // status record.
        if (statusSubscription() != null) {
            statusSubscription().restore(m_baseProvider);
        }
        if (m_orderRules != null) {
            // The held rules are replayed with the ON_RESUME type, so subclasses can tell a replay
            // from a new answer.
            m_orderRules.type(OrderRulesType.ON_RESUME);
            onProcessOrderRules(m_orderRules, m_side);
        }
    }

    /**
     * Stores the status subscription, if any.
     */
    public void postUnbind(Activity activity) {
        if (statusSubscription() != null) {
            statusSubscription().store();
        }
    }

    /**
     * removes pending requests
     */
    public void unsubscribe() {
        final Control control = Control.instance();
        // Cancels the rules, algo list and preview commands; the status subscription and any cost
        // report timer are left as they are.
        control.removeCommand(m_rulesRequestId);
        control.removeCommand(m_algoConfigRequestId);
        m_rulesRequestId = null;
        m_algoConfigRequestId = null;
        m_orderPreviewState.unsubscribe();
    }

    /**
     * Storing the ids before startAction matters, because the submitted state's action starts the
     * status subscription with them.
     */
    public void setOrderDoneState(final Long submittedOId, final Long submittedParentOId){
        m_submittedState.submittedOrderId(submittedOId);
        m_submittedState.submittedParentOrderId(submittedParentOId);
        m_submittedState.startAction();
    }

    /**
     * Transmits the order. If a preview response and a cost report are present, the cost report
     * is saved first and the order is transmitted after the save finishes, fails or times out.
     * @param order - create order request
     * @param orderSubmitProcessor - order submit callback
     */
    public void transmitOrderOrPostponeWithCostsReport(final CreateOrderRequest order, OrderSubmitProcessor orderSubmitProcessor){
        // Without both a preview response and its cost report there is nothing to save, so the
        // order goes out at once.
        if(m_orderPreviewResponse == null || m_lastLynxCostReport == null){
            transmitImpl(order, orderSubmitProcessor);
            return;
        }
        // Cancels a timer left by an earlier transmit attempt before a new one is created.
        cancelTimerIfNeeded();

        final ICostReportCallback callback = new SaveCostCallback(new ICallback() {
            @Override
            public void done(Object resultObj) {
                // The result is cast but not used; success only records the save in the stats
                // before transmitting.
                String result = (String) resultObj;
                BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
                    m_costsReportStats.onSave();
                    transmitImpl(order, orderSubmitProcessor);
                });
            }

            @Override
            public void fail(String error) {
                BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
                    // A failed save still transmits the order, and only the stats record the
                    // failure.
                    m_costsReportStats.onSaveFailed();
                    transmitImpl(order, orderSubmitProcessor);
                });
            }
        });

        m_costReportTimer = new Timer();

        // Timeout defaults to 2 sec when not given and is capped at 10 sec
        int secondLimit = S.safeUnbox(m_orderPreviewResponse.costsTimeout(), 2);
        // For example, no timeout gives 2 × 1000 = 2000 ms, 15 becomes min(15, 10) × 1000 = 10000
        // ms, and 0 makes the timeout fire at once.
        int saveTimeoutMs = Math.min(secondLimit, 10)*1000;
        // On timeout the callback's fail runs, which forwards to the REST callback, made then if
        // none has been created yet. That REST callback's stop flag lets only the first of done, fail or timeout
        // reach the waiting task.
        m_costReportTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timeout moves to the UI thread, the same thread used by done and fail, so
                // stats updates and transmitImpl run there.
                BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
                    m_costsReportStats.onSaveTimeOut();
                    cancelTimerIfNeeded();
                    callback.fail(String.format("Cost report timeout(%s ms)", saveTimeoutMs));
                });
            }
        }, saveTimeoutMs);
        final ICostReportCallback.CostReportType type = ICostReportCallback.CostReportType.SAVE;
        // The report is prepared for the record's security type; the callback's readyToPublish or
        // fail starts the save or ends the wait.
        OrderUtils.prepareLynxCostReportJsonToPublish(record().secType(), m_lastLynxCostReport, type, callback);
    }

    public final void cancelTimerIfNeeded() {
        if(m_costReportTimer != null){
            m_costReportTimer.cancel();
            m_costReportTimer = null;
        }
    }

    /**
     * Submits the order with cost report stats and cost report payload, if any.
     * @param order - create order request
     * @param orderSubmitProcessor - order submit callback
     */
    public final void transmitImpl(CreateOrderRequest order, OrderSubmitProcessor orderSubmitProcessor){
        // Cancelling first stops a timeout that is still pending from failing or transmitting
        // again after this submit.
        cancelTimerIfNeeded();
        //Report stats
        final int bitMask = m_costsReportStats.buildBitMask();
        // Stats are attached only when BaseUtils.isNull does not flag the mask built from the
        // save, failure and timeout events.
        if(!BaseUtils.isNull(bitMask)){
            order.costsStats(bitMask);
            S.log("BaseOrderSubscriptionLogic reporting costReportStats:"+m_costsReportStats, true);
        }
        //The last separately published cost report, if present, is used instead
        JSONObject payloadJson = m_lastLynxCostReport;
        // The owning subscription's last published cost report, when present, takes priority over
        // the one from the preview.
        if(m_baseOrderSubscription.lastIbkrCostReport() != null){
            payloadJson = m_baseOrderSubscription.lastIbkrCostReport();
        }
        if(payloadJson != null){
            JSONObject payloadData = null;
            try {
                // Only the "data" object of the report is sent; if it is missing, the error is
                // logged and the payload is set to null.
                payloadData = payloadJson.getJSONObject("data");
            } catch (JSONException e) {
                S.err(e);
            }
            order.orderPayload(payloadData);
        }

        control().submitOrder(order, orderSubmitProcessor);
    }

    /**
     * check for munis and display message if needed
     * close activity on message dismiss
     */
    public void showMuniStateDilaogIfNeeded(){
        // Requires rules to be held, since muniCompliance is read without a null check; the dialog
        // shows only when a compliance error message exists.
        final MuniCompliance munis = orderRules().muniCompliance();
        if(munis != null && munis.errorMsg() != null){
            new MuniComplianceState().startAction();
        }
    }

    /**
     * Requests order preview unless the order is already done.
     * An existing succeeded preview response is reused, so use {@link #resetOrderPreviewData()} before
     * to get the latest preview data.
     */
    public void requestOrderPreviewData(AbstractOrderData order) {
        Object status  = null;
        // Status is read only when the order has data; otherwise it stays null.
        if(order != null && order.dataAvailable()) {
            status = order.getOrderStatus();
        }

        boolean isCloseRequest = order != null && BaseUtils.isNotNull(order.getTargetConidEx());
        // A preview is requested for no order, for a close request with a target conid, or for an
        // order whose status is not done. For example, an order without data and without a target
        // has a null status and is skipped.
        if((order == null || isCloseRequest || (status != null && !OrderStatus.orderDone(status.toString())))) {
            m_orderPreviewState.startAction();
            return;
        }else {
            S.log(String.format("OrderSubscriptionLogic ignored to request Order preview since order status is '%s'", status), true);
        }
    }

    /**
     * Raw data handler. Used from {@link OrderPreviewState#handlePreviewData}.
     */
    public void handlePreviewResponse(OrderPreviewMessage.OrderPreviewMessageResponse previewResponse) {
        // Any error makes the preview close with an empty response after the message is shown;
        // only an error-free response reaches the provider as is.
        final List<String> errors = previewResponse.errors();
        if(!errors.isEmpty()){
            m_baseOrderSubscription.setCqeMessageState(errors, previewResponse.cqeResponse());
            closeOrderPreview();
        } else {
            baseProvider().onOrderPreviewData(previewResponse);
        }
    }

    /**
     * Passes an empty order preview response to the provider.
     */
    public void closeOrderPreview() {
        // An empty response is what the provider receives whenever a preview ends without usable
        // data.
        baseProvider().onOrderPreviewData(new OrderPreviewMessage.OrderPreviewMessageResponse());
    }

    /**
     * Clears the last order preview response.
     */
    public void resetOrderPreviewData() {
        m_orderPreviewResponse = null;
    }

    public Long orderId() {
        return m_orderId;
    }

    /**
     * Returns the held rules object itself, which merges change in place.
     */
    public OrderRulesResponse orderRules() {
        return m_orderRules;
    }

    public OrderStatusSubscriptionHolder statusSubscription() {
        return m_statusSubscription;
    }

    public char side() {
        return m_side;
    }

    public void side(char side) {
        m_side = side;
    }

    /**
     * Note: does not return a copy of the list.
     */
    public Collection<AlgoConfigResponse.Algo> ibalgoList(){
        return m_ibAlgosList;
    }

    public IBaseOrderEditProvider baseProvider() {
        return m_baseProvider;
    }

    public void baseProvider(IBaseOrderEditProvider baseProvider) {
        m_baseProvider = baseProvider;
    }

    public OrderPreviewCostsFlagsHolder costsReportStats() {
        return m_costsReportStats;
    }

    /**
     * Option to show munis and close activity
     */
    public class MuniComplianceState extends StatefullSubscription.DialogState {

        public MuniComplianceState() {
            m_baseOrderSubscription.super();
        }

        @Override
        public Dialog createDialog() {
            // The dialog is built with the provider's current activity, so a provider must be set
            // when this state starts.
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(baseProvider().getActivity());
            final MuniCompliance muni = orderRules() != null ? orderRules().muniCompliance() : null;
            if(muni != null){
                builder.setMessage(muni.errorMsg());
            }
            // Not cancelable, so the only way out is OK, which finishes the activity and then
            // clears this state.
            builder.setPositiveButton(R.string.OK, (dialog, which) -> {
                baseProvider().getActivity().finish();
                clearCurrentState();
            });
            builder.setCancelable(false);
            return builder.create();
        }
    }

    public class AlgoParamState extends StatefullSubscription.CloseActivityHourglass{
        public ConidEx m_conidex;
        public String m_algoId;
        public String m_secType;

        public AlgoParamState() {
            m_baseOrderSubscription.super();
        }

        public final void requestList(){
            startAction();
            // The id is kept so that a new rules request or unsubscribe can remove this command.
            m_algoConfigRequestId = AlgoConfigMgr.instance().requestIbAlgoList(m_conidex, m_ibalgoConfigHandler);
        }

        public void requestDetails() {
            startAction();
            // No command id is kept for the parameter request, so it cannot be removed through
            // m_algoConfigRequestId.
            AlgoConfigMgr.instance().requestIbAlgoParameters(m_conidex, m_secType, m_algoId, m_ibalgoConfigHandler);
        }
    }

    public class OrderPreviewState extends StatefullSubscription.BaseState {
        public final Object m_lock = new Object();
        public String m_orderPrevRequestId;

        public OrderPreviewState() {
            m_baseOrderSubscription.super(true);
        }

        @Override
        public void actionImpl() {
            // Only one preview request may be in flight at a time; the id is cleared on data, on
            // fail, when the send fails and on unsubscribe.
            synchronized (m_lock) {
                // Only one preview request may be in flight at once; a second action while an id
                // is set only logs.
                if(!BaseUtils.isNull(m_orderPrevRequestId)){
                    S.log(String.format("OrderPreview request was ignored since previews [%s] already in progress.", m_orderPrevRequestId), true);
                    return;
                }
            }
            OrderPreviewMessage.OrderPreviewMessageResponse response = m_orderPreviewResponse;
            // A successful held response is handed out again without a network request;
            // resetOrderPreviewData forces a new one.
            if(response != null && response.isSucceeded()){
                S.log("OrderPreview is not requested because it's already present in subscription. Initializing preview with existing response.");
                baseProvider().onOrderPreviewData(response);
                return;
            }

            //Create order preview request message
            CreateOrderRequest orderRequest = null;
            try {
                orderRequest = baseProvider().createOrderRequest(false, false);
            } catch (InvalidDataException e) {
                // Invalid order input is shown as a message, and the provider gets an empty
                // response so the preview can close.
                m_baseOrderSubscription.setMessageState(e.getMessage());
                baseProvider().onOrderPreviewData(new OrderPreviewMessage.OrderPreviewMessageResponse());
                S.err(String.format("OrderPreview request failed due '%s'", e.getMessage()), e);
                return;
            }
            final OrderPreviewMessage message = new OrderPreviewMessage();
            orderRequest.toMessage(message);
            // The request id is taken from the built message and marks the preview as in flight.
            m_orderPrevRequestId =  FixTags.REQUEST_ID.get(message);
            final OrderPreviewCommand command = new OrderPreviewCommand(new IOrderPreviewDataProcessor() {
                @Override
                public void onOrderPreviewData(OrderPreviewMessage.OrderPreviewMessageResponse response2) {
                    if(response2.isSucceeded()) {
                        // Stats are cleared with each successful preview, so a later transmit
                        // reports only save events for this preview's cost report.
                        m_orderPreviewResponse = response2;
                        m_lastLynxCostReport = response2.euCostReport();
                        m_costsReportStats.clear();
                    }
                    if(Control.logAll()) S.log("OrderPreview data:" + response2, true);
                    //Check for eu cost report. It's displayed for debug before processing if DEBUG enabled
                    final JSONObject euCostsReport = response2.euCostReport();

                    if(euCostsReport != null && s_debugEUCostReport.get()){
                        // The request id stays set until handlePreviewData runs after the dialog
                        // closes, so new preview actions are ignored meanwhile.
                        editCostReport(response2, euCostsReport);
                    }else{
                        handlePreviewData(response2);
                    }
                }

                @Override
                public void fail(String msg, OrderFailResponse failResponse) {
                    // Clears the in-flight id so the user can request the preview again after the
                    // error.
                    m_baseOrderSubscription.setCqeMessageState(msg, failResponse);
                    synchronized (m_lock) {
                        m_orderPrevRequestId = null;
                    }
                    S.err(String.format("OrderPreview request failed due '%s'", msg));
                }

                @Override
                public void failOnTimeout(String msg) {
                    // A timeout is handled as a failure with no fail response, and the provider
                    // also gets an empty response.
                    fail(msg, null);
                    closeOrderPreview();
                }
            });
            //And send
            final String submitOrderRequestId = Control.instance().sendMessage(message, command);
            // If sending fails, the request id set above is cleared, so a later actionImpl call
            // sends again, and the provider gets an empty response.
            if(BaseUtils.isNull(submitOrderRequestId)){
                synchronized (m_lock) {
                    m_orderPrevRequestId = null;
                }
                baseProvider().onOrderPreviewData(new OrderPreviewMessage.OrderPreviewMessageResponse());
                S.log("OrderPreview request failed to send, probably not connected yet.", true);
            }
        }

        /**
         * Displays dialog to user to edit the cost report.
         * After user closing the dialog it will be passed to {@link #handlePreviewData} to process as usually.
         * @param response - response
         * @param euCostsReport - report to edit JSON
         */
        public final void editCostReport(OrderPreviewMessage.OrderPreviewMessageResponse response, JSONObject euCostsReport) {
            // Built on the UI thread because it creates views and a dialog from the provider's
            // activity.
            BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
                final Context context = baseProvider().getActivity();
                EditText editText = new EditText(context);
                editText.setText(euCostsReport.toString());
                new AlertDialog.Builder(context).setView(editText)
                        .setTitle("EU Cost Report JSON")
                        .setMessage("This JSON will be sent to external service to get PDF")
                        .setPositiveButton("OK", (d, w) -> {
                            try {
                                // Replaces the report on the response object, so handlePreviewData
                                // below stores the edited report as the cost report; JSON that
                                // does not parse keeps the original.
                                response.euCostReport(new JSONObject(editText.getText().toString().trim()));
                            } catch (JSONException e) {
                                Toast.makeText(context, "Report was not updated. Can't parse JSON", Toast.LENGTH_LONG).show();
                            }
                        })
                        .setOnDismissListener(dialog -> {handlePreviewData(response);}).create().show();
            });
        }

        /**
         * Handles callback from preview command
         * @param response - order preview response
         */
        public final void handlePreviewData(OrderPreviewMessage.OrderPreviewMessageResponse response) {
            if(response.isSucceeded()) {
                // Repeats the storing done in the command callback so that a report edited in the
                // dialog becomes the one used at transmit.
                m_orderPreviewResponse = response;
                m_lastLynxCostReport = response.euCostReport();
            }
            if(Control.logAll()) S.log("OrderPreview data:" + response, true);
            handlePreviewResponse(response);
            // The id is cleared only after the response is handled, which keeps new requests out
            // while it is processed.
            synchronized (m_lock) {
                m_orderPrevRequestId = null;
            }
        }

        public void unsubscribe() {
            synchronized (m_lock) {
                // Removing the command stops a late answer, and clearing the id lets the next
                // action send again.
                if(BaseUtils.isNotNull(m_orderPrevRequestId)){
                    control().removeCommand(m_orderPrevRequestId);
                }

                m_orderPrevRequestId = null;
            }
        }
    }

    public class OrderSubmittedState extends StatefullSubscription.BaseState {

        public Long m_submittedOrderId;
        public Long m_submittedParentOrderId;

        public OrderSubmittedState() {
            // The false passed here, unlike the preview state's true, is a flag of the base state
            // class.
            m_baseOrderSubscription.super(false);
        }

        @Override
        public void actionImpl() {
            // Starts the status subscription for the submitted order, with the hourglass shown at
            // once.
            initSubmitStatusSubscription(m_submittedOrderId, m_submittedParentOrderId, true);
        }

        @Override
        public void show() {
            // Nothing is shown when the owning subscription has no activity.
            if(m_baseOrderSubscription.activity() != null) {
                final Long currentOrderId = orderId();
                // An order id already set by initStatusSubscription wins over the id stored at
                // submit.
                final Long orderId = currentOrderId != null ? currentOrderId : m_submittedOrderId;
                m_baseProvider.onOrderSubmitted(orderId);
                if (statusSubscription() != null && statusSubscription().statusRecord().messageNotNull()) {
                    // A status message already present means the result is known, so this state
                    // clears itself; otherwise the main hourglass starts.
                    m_baseOrderSubscription.clearStateSync(this);
                } else {
                    setHourglassState();
                }
            }
        }

        @Override
        public void hide() {

        }

        public final void submittedOrderId(Long id) {
            m_submittedOrderId = id;
        }

        public final void submittedParentOrderId(Long id) {
            m_submittedParentOrderId = id;
        }
    }


    /**
     * Cost report callback that sends the report to be saved over HTTP
     * and then runs the waiting task.
     */
    public static class SaveCostCallback implements ICostReportCallback {
        /**
         * Made by readyToPublish or by the first fail, whichever comes first, and reused after
         * that so every result goes through one stop flag.
         */
        public CostSaveOrderRestCallback m_saveCostCallBack;
        /**
         * Receives done or fail only once, through the REST callback.
         */
        public final ICallback m_waitingTask;

        public SaveCostCallback(ICallback waitingTask) {
            m_waitingTask = waitingTask;
        }

        @Override
        public void readyToPublish(JSONObject originalReport, String sourceUrlParamEncoded, String encodedReportUrl) {
            final HTTPRequester httpRequester = HTTPRequester.getInstance();
            //Create http task
            final Map<String, String> header = new HashMap<>();
            header.put("Accept", "application/json");
            header.put("Content-Type", "application/json");
            header.put("User-Agent", "Mozilla/5.0");
            final StringBuilder builder = new StringBuilder(encodedReportUrl);
            try {
                // The source parameter is encoded again as the "q" query value; UTF-8 is always
                // supported, so the catch is not expected to run.
                BaseUrlLogic.appendParam(builder, "q", URLEncoder.encode(sourceUrlParamEncoded,
                            StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                S.err(e);
            }
            S.log("BaseOrderSubscriptionLogic->EuCostSaveOrderHttpTask->" + builder);
            // The REST callback is kept so that a later fail, such as the timeout, reaches the
            // same stop flag; one made by an earlier fail is reused, so its answer is only logged.
            if(m_saveCostCallBack == null){
                m_saveCostCallBack = new CostSaveOrderRestCallback(originalReport, m_waitingTask);
            }
            // The save runs over HTTP; its result reaches m_saveCostCallBack, which passes on only
            // the first outcome.
            httpRequester.sendRequest(new CostSaveOrderHttpTask(httpRequester,
                    builder.toString(), header), m_saveCostCallBack);
        }

        @Override
        public void fail(String reason) {
            // A fail before readyToPublish makes the REST callback, so the waiting task is told
            // once through its stop flag.
            if(m_saveCostCallBack == null){
                // An empty JSON object stands in for the report, since none is available when
                // preparation fails.
                m_saveCostCallBack = new CostSaveOrderRestCallback(new JSONObject(), m_waitingTask);
            }
            m_saveCostCallBack.fail(reason);
            S.warning("BaseOrderSubscriptionLogic cost_report_save failed:"+reason);
        }
    }

    public static class CostSaveOrderHttpTask extends BaseHTTPRequestTask {

        public CostSaveOrderHttpTask(HTTPRequester requester, String path, Map<String, String> header) {
            // A GET to the built URL with the given headers; the body and remaining arguments are
            // null.
            super(requester, path, null, "GET", header, null);
        }

        @Override
        public String loggerName() {
            return "CostSaveOrderHttpTask";
        }

    }

    /**
     * Callback of the cost report save request; passes the result to the task to run only once.
     */
    public static class CostSaveOrderRestCallback implements ICallback {
        /**
         * Set by the first done or fail, so the task runs once; a timeout that fires before the
         * HTTP answer makes the later answer a logged no-op.
         */
        public final AtomicBoolean m_stopped = new AtomicBoolean(false);
        public final JSONObject m_orderJson;
        public final ICallback m_taskToRun;
        /**
         * Taken at construction, so the logged time counts from when the callback was made, not
         * from when the request was sent.
         */
        public final long m_restCallStart = System.currentTimeMillis();

        public CostSaveOrderRestCallback(JSONObject orderJson, ICallback taskToRun) {
            m_orderJson = orderJson;
            m_taskToRun = taskToRun;
        }

        @Override
        public void done(Object result) {
            // The result is taken to be raw bytes and decoded with the platform default charset.
            final byte[] bytes = (byte[]) result;
            logTimingsStats();
            final String response = new String(bytes, Charset.defaultCharset());
            // Claiming the stop flag and running the task happen on the UI thread, matching the
            // timeout path.
            BaseUIUtil.invokeInUiThreadIfNeeded( () -> {
                runImpl(response);
                final String obfuscated = OrderUtils.obfuscateJsonFoLogIfNeeded(response);
                S.log("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback succeeded:"+ obfuscated, true);
            });
        }

        public final void logTimingsStats() {
            final String msg = String.format("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback spent %s ms", System.currentTimeMillis()-m_restCallStart);
            S.log(msg, true);
        }

        @Override
        public void fail(String reason) {
            logTimingsStats();
            // Unlike done, fail claims the flag on the caller's thread; the task then moves its
            // own work to the UI thread.
            if (!m_stopped.getAndSet(true)) {
                m_taskToRun.fail(reason);
            } else {
                S.warning("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback ignored fail since already processed");
            }
            final String obfuscated = OrderUtils.obfuscateJsonFoLogIfNeeded(m_orderJson.toString());
            S.err(String.format("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback failed:'%s',\n %s", reason, obfuscated));
        }

        public final void runImpl(final String response){
            if (!m_stopped.getAndSet(true)) {
                m_taskToRun.done(response);
            } else {
                S.warning("BaseOrderSubscriptionLogic.CostSaveOrderRestCallback ignored succeeded response since already processed");
            }
        }
    }

    //region Algo config handler
    public final AlgoConfigMgr.IIbalgoConfigDataHandler m_ibalgoConfigHandler = new AlgoConfigMgr.IIbalgoConfigDataHandler() {
        @Override
        public void onIbAlgoList(Collection<AlgoConfigResponse.Algo> algoList) {
            // Each outcome clears the algo hourglass first, so a failed or empty answer does not
            // leave it showing.
            m_baseOrderSubscription.clearStateSync(m_algoParamsState);
            // The contents are replaced, not merged, so only the newest list stays.
            m_ibAlgosList.clear();
            m_ibAlgosList.addAll(algoList);
            onProcessIbalgoConfig();
            if (S.extLogEnabled()) {
                S.log("BaseOrderSubscriptionLogic.requestAlgoConfigList:");
                for (AlgoConfigResponse.Algo algo : algoList) {
                    S.log(algo.toString());
                }
            }
        }

        @Override
        public void onIbAlgoDetails(AlgoConfigResponse.Algo algo) {
            S.log("BaseOrderSubscriptionLogic.onIbAlgoDetails:"+algo);
            m_baseOrderSubscription.clearStateSync(m_algoParamsState);
            // Filters a copy of the list for the algo with the same id; the copy holds the same
            // Algo objects, so updating a match changes the shared list.
            List<AlgoConfigResponse.Algo> algos = BaseUIUtil.filterList(new ArrayList<>(m_ibAlgosList), (utils.ICriteria<AlgoConfigResponse.Algo>) item -> BaseUtils.equals(algo.id(), item.id()));
            if(!S.isNull(algos)) {
                // Only the first match is updated, and only when S.isNull does not flag the
                // filtered list.
                algos.get(0).updateParameters(algo.parameters());
            }
            onProcessIbalgoParameters();
        }

        @Override
        public void fail(String reason) {
            // A failure clears the hourglass and logs, and the list and hooks are left as they
            // were.
            m_baseOrderSubscription.clearStateSync(m_algoParamsState);
            S.err("BaseOrderSubscriptionLogic.requestAlgoConfigList failed:"+reason);
        }
    };
    //endregion
}
