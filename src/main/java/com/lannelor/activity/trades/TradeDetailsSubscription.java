/*
 * Keeps a trade-details screen's data alive across activity rebinds and forwards each update to
 * the bound BaseTradeDetailsActivity on the UI thread. onSubscribe requests the trade by exec id
 * and time and attaches this object to the market-data Record. The trade answer arrives through
 * TradeDetailsProcessor into onTradeDetails, which stores the trade and, once, subscribes to the
 * order status of its client order. preBind replays the stored trade, record and order status to a
 * newly bound activity. onUnsubscribe detaches the record and order status listeners, and cleanup
 * drops the trade; the class also drives the recurring-investment lookup, the CQE explanation
 * request and opening contract details.
 */
package com.lannelor.activity.trades;

import account.Account;

import android.app.Activity;
import android.widget.Toast;

import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractDetailsOpenLogic;

import control.Control;
import control.IRecordListener;
import control.Record;

import cqe.CQEManager;
import cqe.CqeServiceResponse;

import java.util.HashMap;
import java.util.Map;

import mktdata.FlagsHolder;

import orders.IOrderStatusListener;
import orders.OrderStatusRecord;

import trades.ITradeDetailsProcessor;
import trades.Trade;

import utils.ICallback;
import utils.S;

public class TradeDetailsSubscription extends StatefullSubscription implements IRecordListener {

    /**
     * onSubscribe builds a new FlagsHolder from this set for the trade request, and any extra flag
     * is added to that new holder rather than to this constant.
     */
    public static final FlagsHolder MKT_FLAGS = new FlagsHolder(2, 5, 6, 10, 4, 13, 35, 11, 12, 7, 20, 21, 22, 28, 5,
            31, 23, 38, 14, 1, 39, 40, 17, 0, 44, 46, 48, 47, 49, 50, 24, 57, 58, 18, 59, 41, 64);

    /**
     * Set by onTradeDetails and nulled by cleanup; hasContractDetails and the recurring-investment
     * UI step check it for null before use.
     */
    public Trade m_trade;
    public CqeServiceResponse m_cqeResponse;
    public Record m_record;
    public final String m_execId;
    public final String m_tradeTime;
    /**
     * Set to true by processOrderStatusFail on a failure or timeout; nothing in this class sets it
     * back to false, and it is sent with every order status update.
     */
    public boolean m_orderStatusFail;

    public OrderStatusRecord m_orderStatusRecord;

    /**
     * Routes changes, failures and timeouts to the activity through onOrderStatusUpdate; submitted
     * warnings are ignored.
     */
    public final IOrderStatusListener m_orderStatusListener = new IOrderStatusListener() {
        @Override
        public void orderChanged() {
            onOrderStatusUpdate();
        }

        @Override
        public void submitWarnings(Map warnings, Long orderId, Long parentId, String order) {
        }

        @Override
        public void fail(String reason) {
            processOrderStatusFail();
        }

        @Override
        public void failOnTimeout() {
            processOrderStatusFail();
        }
    };

    public TradeDetailsSubscription(String execId, String tradeTime, BaseSubscription.SubscriptionKey key) {
        super(key);
        m_execId = execId;
        m_tradeTime = tradeTime;
        // Registers with SubscriptionMgr as soon as the object is built; onSubscribe registers it
        // again.
        SubscriptionMgr.setSubscription(this);
    }

    public void record(Record record) {
        // The record is replaced only when it differs by equals, and the old one is unsubscribed
        // first, so this listener stays on at most one record; passing the same record again does
        // nothing.
        if (m_record == null || !m_record.equals(record)) {
            unSubscribeRecord();
            m_record = record;
            subscribeForRecord();
        }
    }

    public final void subscribeForRecord() {
        if (m_record != null) {
            m_record.subscribe(this);
        }
    }

    public final void unSubscribeRecord() {
        if (m_record != null) {
            m_record.unsubscribe(this);
        }
    }

    @Override
    public void preBind(Activity activity0) {
        BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity0;
        onTradeDetails(m_trade);
        if (m_record != null) {
            activity.updateFromRecord(m_record);
        }
        if (m_orderStatusRecord != null ) {
            activity.onOrderStatusUpdate(m_orderStatusRecord, m_orderStatusFail);
        }
    }

    @Override
    public void cleanup(Activity activity) {
        super.cleanup(activity);
        m_trade = null;
    }

    @Override
    public void onSubscribe() {
        Control control = Control.instance();

        FlagsHolder flags = new FlagsHolder(MKT_FLAGS);

        if (Control.instance().allowedFeatures().allowWebTaxOpt()) {
            flags.add(34);
        }

        // Results come back through TradeDetailsProcessor into onTradeDetails; a failure there is
        // only logged.
        control.requestTrade(m_execId, m_tradeTime, flags, new TradeDetailsProcessor(this));

        SubscriptionMgr.setSubscription(this);
        // m_record survives onUnsubscribe, so a resubscribe reattaches this listener to the same
        // record.
        subscribeForRecord();
    }

    @Override
    public void onUnsubscribe() {
        // The order status record is nulled so the next onTradeDetails creates and subscribes a
        // new one.
        unSubscribeRecord();
        if (m_orderStatusRecord != null) {
            m_orderStatusRecord.unsubscribe();
            m_orderStatusRecord = null;
        }
    }

    public void onTradeDetails(final Trade trade) {
        // Also called from preBind; the activity is notified on the UI thread because trade data
        // can arrive on another thread.
        m_trade = trade;

        final BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onTradeDetails(trade);
                }
            });
        }

        // Creates the order status subscription only when the trade has a client order id and none
        // exists yet, so repeated trade updates reuse one subscription.
        if (trade != null && trade.clientOrderId() != null && m_orderStatusRecord == null) {
            m_orderStatusRecord = Control.instance().createOrderStatusRecord(trade.clientOrderId());
            m_orderStatusRecord.subscribe(m_orderStatusListener, false, 30000L);
        }

    }

    public final void onOrderStatusUpdate() {
        final BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
        // Copied to a local so the posted lambda still has the record if onUnsubscribe nulls the
        // field before it runs.
        final OrderStatusRecord splitOrderRecord = m_orderStatusRecord;
        if (activity != null && splitOrderRecord != null) {
            activity.runOnUiThread(() -> activity.onOrderStatusUpdate(splitOrderRecord, m_orderStatusFail));
        }
    }

    public final void processOrderStatusFail() {
        m_orderStatusFail = true;
        onOrderStatusUpdate();
    }

    public void manageRecurringInvestment() {
        final BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();

        if (activity != null) {
            // The id lookup is asynchronous; a null id gives no action, and m_trade is checked
            // again on the UI thread because cleanup may have cleared it in the meantime.
            RecurringInvestmentManager.instance().getRecurringInvestmentIdForTrade(
                    activity,
                    m_trade.executionId(),
                    new ICallback() {
                        @Override
                        public void done(Object result) {
                            final Integer id = (Integer) result;
                            if (id != null) {
                                activity.runOnUiThread(() -> {
                                    if (null != m_trade) {
                                        RecurringInvestmentManager.manageRecurringInvestmentSso(activity, id, m_trade.account());
                                    }
                                });
                            }
                        }

                        @Override
                        public void fail(String reason) {
                            logger().err("Recurring Investment ID request failed: " + reason);
                        }
                    });
        }
    }

    /**
     * Without a current account nothing is requested and no callback fires; on success the
     * response is kept so cqeResponse() can return it later.
     */
    public void requestCqeMessage(Activity activity) {
        Account account = Control.instance().account();
        if (account != null) {
            CQEManager.getInstance().requestService(
                    activity, "explain_liquidation_trades", createCqeParams(account),
                    null, m_trade.cqeAdditionalData(), new ICallback() {

                        @Override
                        public void done(Object cqeServiceResponse) {
                            m_cqeResponse = (CqeServiceResponse) cqeServiceResponse;
                            // The activity is read again inside the callback because the one bound
                            // when the request started may be gone.
                            final BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
                            if (activity != null) {
                                activity.runOnUiThread(() -> activity.onCqeSucceeded(m_cqeResponse));
                            }

                        }

                        @Override
                        public void fail(String reason) {
                            S.err("CQE request fail: " + reason);
                            final BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
                            if (activity != null) {
                                activity.runOnUiThread(() -> activity.onCqeFailed());
                            }
                        }
                    }
            );
        }
        else {
            S.log("Cqe param account is null", true);
        }
    }

    public void openCd() {
            // With no bound activity nothing happens; with one, either contract details open and
            // this screen finishes, or a short toast says details are missing.
            BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
            if(activity != null) {
            if (hasContractDetails()) {
                ConidEx conidEx = new ConidEx(m_trade.conidex());
                ConidEx newConidEx;
                // For an "OVERNIGHT" trade the ConidEx is rebuilt from just the conid plus that
                // exchange; for any other exchange the trade's own conidex is used unchanged.
                if ("OVERNIGHT".equals(m_trade.exchange())) {
                    newConidEx = new ConidEx(conidEx.conid(), m_trade.exchange());
                }
                else {
                    newConidEx = conidEx;
                }
                new ContractDetailsOpenLogic().open(new MdRequestHourglassState(), activity, newConidEx.conIdExchange(), m_trade.secType());
                activity.finish();
            }
            else {
                Toast.makeText(activity, R.string.INSTRUMENT_DETAILS_MISSING, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean hasContractDetails() {
        // True only with a trade that has a conidex and a record whose underlying is non-null and
        // not "-"; for example an underlying of "-" gives false, and openCd shows the toast.
        return m_trade != null && m_trade.conidex() != null && m_record != null
                && BaseUtils.isNotNull(m_record.underlying()) && !"-".equals(m_record.underlying());
    }

    /**
     * Request parameters for the CQE service: the account code and this subscription's exec id.
     */
    public final Map createCqeParams(Account account) {
        Map params = new HashMap();
        params.put("account_id", account.accountCode());
        params.put("exec_id", m_execId);
        return params;
    }

    @Override
    public void onRecordChanged(Record record) {
        // Record changes go to the activity only while one is bound; nothing is cached here beyond
        // m_record itself.
        BaseTradeDetailsActivity activity = (BaseTradeDetailsActivity) activity();
        if (activity != null) {
            activity.updateFromRecord(record);
        }
    }

    @Override
    public FlagsHolder flags() {
        return ContractDetailsData.BASE_MARKET_DATA_FLAGS;
    }

    /**
     * Adapter passed to requestTrade: a trade result is forwarded to the subscription, and a
     * failure is only logged.
     */
    public static class TradeDetailsProcessor implements ITradeDetailsProcessor {

        public TradeDetailsSubscription m_subscription;

        public TradeDetailsProcessor(TradeDetailsSubscription subscription) {
            m_subscription = subscription;
        }

        @Override
        public void onTradeDetails(Trade trade) {
            m_subscription.onTradeDetails(trade);
        }

        @Override
        public void fail(String data) {
            S.err("TradeDetailsProcessor fail: " + data);
        }
    }

    public CqeServiceResponse cqeResponse() {
        return m_cqeResponse;
    }

    public boolean isOrderStatusFail() {
        return m_orderStatusFail;
    }

    public OrderStatusRecord orderStatusRecord() {
        return m_orderStatusRecord;
    }

    public Record record() {
        return m_record;
    }
}
