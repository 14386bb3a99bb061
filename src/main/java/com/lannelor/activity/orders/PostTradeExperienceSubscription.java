/*
 * Keeps the post-trade screen for one order supplied with data: the contract's market-data record,
 * the contract's live orders narrowed to this order and its child orders, the leg records of a
 * combo, the ultimate underlying record, and a child chart subscription. Record listeners post
 * each change to the UI thread and pass it to the bound PostTradeExperienceFragment. onSubscribe
 * takes these subscriptions and onUnsubscribe releases them. The order and underlying helpers skip
 * work that is already done. Between preBind and postUnbind, the bound fragment also serves as the
 * edit provider that order-rule responses refresh.
 */
package com.lannelor.activity.orders;

import amc.datamodel.orders.ContractLiveOrdersLogic;

import android.os.Bundle;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.activity.orders.BasePostTradeExperienceSubscription;
import com.lannelor.shared.activity.orders.IBaseEditProvider;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Control;
import control.IRecordListener;
import control.MktDataChangesSet;
import control.Record;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.AbstractOrderData;
import orders.OrderRulesResponse;
import orders.OrdersStatusFilter;

import utils.ICriteria;

public class PostTradeExperienceSubscription extends BasePostTradeExperienceSubscription {

    /**
     * Market-data fields requested for the main contract record through flags(). This set is
     * broader than the order table's and adds the availability fields and the underlying conid
     * fields.
     */
    public static final FlagsHolder RECORD_FLAGS = new FlagsHolder(
            MktDataField.SYMBOL,
            MktDataField.LISTING_EXCHANGE,
            MktDataField.ALLOW_IN_CONDITIONAL_ORDERS,
            MktDataField.LAST_PRICE,
            MktDataField.CHANGE_PERCENT,
            MktDataField.SEC_TYPE,
            MktDataField.PRICE_RENDIRING_HINT,
            MktDataField.WIDE_PRICE_ATTRIBUTES,
            MktDataField.EXIT_STRATEGY_TOOL_AVAILABILITY,
            MktDataField.ESTIMATED_PRICE_RANGE_AVAILABILITY,
            MktDataField.MID_PRICE,
            MktDataField.MARK_PRICE,
            MktDataField.IS_EVENT_TRADING,
            MktDataField.DIRECTED_EXCHANGE,
            MktDataField.US_OVERNIGHT_TRADING,
            MktDataField.UNDERLYING_CONID,
            MktDataField.ULTIMATE_UNDERLYING_CONID
    );

    /**
     * Fields for the live-orders table; they are copied into a new list when the model is built.
     */
    public static final FlagsHolder ORDERS_MD_FLAGS = new FlagsHolder(
            MktDataField.SYMBOL,
            MktDataField.LISTING_EXCHANGE,
            MktDataField.LAST_PRICE,
            MktDataField.CHANGE_PERCENT,
            MktDataField.SEC_TYPE,
            MktDataField.PRICE_RENDIRING_HINT,
            MktDataField.WIDE_PRICE_ATTRIBUTES,
            MktDataField.IS_EVENT_TRADING
    );
    /**
     * Fields read from the ultimate underlying record; this is the only set here that includes
     * combo capabilities.
     */
    public static final FlagsHolder UNDERLYING_RECORD_FLAGS = new FlagsHolder(
            MktDataField.SYMBOL,
            MktDataField.LISTING_EXCHANGE,
            MktDataField.SEC_TYPE,
            MktDataField.COMBO_CAPABILITIES
    );
    /**
     * Legs need only their security type.
     */
    public static final FlagsHolder LEGS_RECORD_FLAGS = new FlagsHolder(MktDataField.SEC_TYPE);
    /**
     * Resolved once in the constructor from the contract extras.
     */
    public final SecType m_secType;
    /**
     * Held from subscribeUnderLyingIfNeeded until unsubscribeUnderlyingIfNeeded; while it is
     * non-null, a second subscribe attempt returns early.
     */
    public Record m_underlyingRecord;
    /**
     * The update is posted to the UI thread before the fragment is touched. It is dropped when no
     * PostTradeExperienceFragment with an available activity is bound.
     */
    public final IRecordListener m_underlyingRecordListener = new IRecordListener() {
        @Override
        public void onRecordChanged(Record rec, MktDataChangesSet changes) {
            runOnUIThread(() -> {
                IBaseFragment fragment = fragment();
                if (fragment instanceof PostTradeExperienceFragment
                        && fragment.getActivityIfSafe() != null) {
                    ((PostTradeExperienceFragment) fragment).updateFromUnderlyingRecord(rec, changes);
                }
            });
        }

        @Override
        public FlagsHolder flags() {
            return UNDERLYING_RECORD_FLAGS;
        }
    };
    /**
     * Same hand-off as the underlying listener, routed to updateFromLegRecord; this one listener
     * instance is given to every leg.
     */
    public final IRecordListener m_legsRecordListener = new IRecordListener() {
        @Override
        public void onRecordChanged(Record rec, MktDataChangesSet changes) {
            runOnUIThread(() -> {
                IBaseFragment fragment = fragment();
                if (fragment instanceof PostTradeExperienceFragment
                        && fragment.getActivityIfSafe() != null) {
                    ((PostTradeExperienceFragment) fragment).updateFromLegRecord(rec, changes);
                }
            });
        }

        @Override
        public FlagsHolder flags() {
            return LEGS_RECORD_FLAGS;
        }
    };

    /**
     * Set to the bound fragment in preBind and cleared in postUnbind and onUnsubscribe, so
     * response handling does nothing while no fragment is bound.
     */
    public IBaseEditProvider m_baseEditProvider;

    /**
     * Accepts this order and any order whose parent is this order. A message without a parent id
     * falls back to the parent remembered for its order id. Example with orderId() 100: a message
     * for 101 with parent "100" is stored and accepted; a later message for 101 without a parent
     * id is found in the map and accepted; a message for 102 with parent "50" is neither stored
     * nor accepted.
     */
    public final ICriteria m_ordersFilter = new ICriteria() {
        // Maps a child order id string to its parent id string; entries are added only when that
        // parent equals this order's id.
        public Map m_parentOrderIdMap = new Hashtable<String, String>();

        @Override
        public boolean accept(Object obj) {
            return accept((BaseMessage) obj);
        }

        public boolean accept(BaseMessage msg) {

            Long orderId = FixTags.ORDER_ID.get(msg);
            // A direct match on this order's id skips the parent checks.
            if (BaseUtils.equals(orderId, Long.valueOf(orderId()))) return true;

            String origOrderId = Long.toString(orderId());
            String parentOrderId = FixTags.PARENT_ORDER_ID.get(msg);
            // A message without an order id can't be looked up or remembered, so only its own
            // parent id can make it match.
            String key = orderId != null ? Long.toString(orderId) : null;
            if (parentOrderId == null) {
                parentOrderId = key != null ? (String) m_parentOrderIdMap.get(key) : null;
            } else {
                if (key != null && BaseUtils.equals(parentOrderId, origOrderId)) {
                    m_parentOrderIdMap.put(key, parentOrderId);
                }
            }

            return BaseUtils.equals(parentOrderId, origOrderId);
        }
    };

    /**
     * Created in a field initializer, which runs after the superclass constructor and before the
     * constructor body that configures its helper.
     */
    public final ContractLiveOrdersTableModel m_model = new ContractLiveOrdersTableModel(
            conidEx(), new ArrayList(ORDERS_MD_FLAGS.flags())
    ) {

        @Override
        public long ordersFlags() {
            // Adds bits 23 and 24 to the inherited order-subscription flags.
            return super.ordersFlags() | (1L << 23) | (1L << 24);
        }

        @Override
        public String noDataString() {
            return L.getString(R.string.NO_ORDERS);
        }

        @Override
        public String loggerName() {
            return "PostTradeExperienceSubscription.ContractLiveOrdersTableModel";
        }

        @Override
        public String serverIdPrefix() {
            return "pt";
        }
    };

    /**
     * Expects the contract parcelable under "com.lannelor.contractdetails.data" and throws
     * IllegalArgumentException without it.
     */
    public PostTradeExperienceSubscription(BaseSubscription.SubscriptionKey key, Bundle extras) {
        super(key, extras);

        // The helper accepts orders in all statuses, so the table's rows are limited by
        // m_ordersFilter alone.
        ContractLiveOrdersLogic helper = (ContractLiveOrdersLogic) m_model.helper();
        helper.setFilter(m_ordersFilter);
        helper.ordersStatusFilter(OrdersStatusFilter.ALL);
        helper.unsubscribeOnDestroy(true);

        final ContractSelectedParcelable contractSelectedParcelable =
                extras.getParcelable("com.lannelor.contractdetails.data");
        if (contractSelectedParcelable == null) {
            throw new IllegalArgumentException("CONTRACT_DETAILS_EXTRAS is mandatory but was not found");
        }

        String secTypeStr = contractSelectedParcelable.getSecType();
        // When BaseUtils.isNull reports the parcelable's security type as missing, the underlying
        // sec-type extra is used instead.
        if (BaseUtils.isNull(secTypeStr)) {
            secTypeStr = extras.getString("com.lannelor.activity.underlying.secType");
        }
        m_secType = SecType.get(secTypeStr);

        PostTradeExperienceChartSubscription subscription = chartSubscription();
        // The chart gets the orders model only when the record supports an integrated chart and
        // the child subscription exists.
        if (allowChart() && subscription != null) {
            subscription.setOrdersModel(m_model);
        }

        // The underlying subscribes at construction and again in onSubscribe after onUnsubscribe
        // has released it.
        subscribeUnderLyingIfNeeded(record());
    }

    @Override
    public AbstractOrderData getOrderData() {
        return orderStatusHolder().getOrderData(orderRules());
    }

    public PostTradeExperienceChartSubscription chartSubscription() {
        return (PostTradeExperienceChartSubscription) super.childSubscription();
    }

    public AlertsUtility.UpdateMtaState m_updateMtaAlertState;

    /**
     * Creates the alert state once and reuses it; each call starts its action again.
     */
    public void setupMtaTradeAlert() {
        if (m_updateMtaAlertState == null) {
            m_updateMtaAlertState = new AlertsUtility.UpdateMtaState(this);
        }
        m_updateMtaAlertState.startAction();
    }

    @Override
    public void preBind(IBaseFragment newFragment) {
        super.preBind(newFragment);

        // The cast requires the bound fragment to implement IBaseEditProvider, otherwise a
        // ClassCastException is thrown. The saved order status is then restored into that
        // provider.
        m_baseEditProvider = (IBaseEditProvider) fragment();
        orderStatusHolder().restore(m_baseEditProvider);

        // The chart child is bound to the same fragment; a missing child is only logged.
        PostTradeExperienceChartSubscription subscription = chartSubscription();
        if (subscription != null) {
            subscription.bind(newFragment);
        } else {
            logger().err(".preBind can't bind fragment into chart subscription. Subscription was not found");
        }
    }

    @Override
    public void postUnbind(IBaseFragment oldFragment) {
        // Undoes preBind in reverse order: the chart first, then the edit provider, and the
        // superclass last.
        PostTradeExperienceChartSubscription subscription = chartSubscription();
        if (subscription != null) {
            subscription.unbind(oldFragment);
        } else {
            logger().err(".postUnbind can't unbind fragment into chart subscription. Subscription was not found");
        }

        m_baseEditProvider = null;
        super.postUnbind(oldFragment);
    }

    @Override
    public PostTradeExperienceChartSubscription createChildSubscription() {
        return new PostTradeExperienceChartSubscription(this);
    }

    @Override
    public void updateOrdersOnResponse(OrderRulesResponse resp) {
        // The response itself is not read. Only the main order is refreshed from order data, and
        // only while a fragment is bound.
        if (m_baseEditProvider != null) {
            m_baseEditProvider.updateMainOrderFromOrderData();
        }
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // Orders, legs and the underlying are subscribed on every call, while the chart is
        // subscribed only when the record supports it. If the constructor's underlying
        // subscription is still held, the underlying call returns early.
        subscribeOrders();
        subscribeLegsIfNeeded();
        subscribeUnderLyingIfNeeded(record());
        if (allowChart()) {
            ChildSubscription chart = chartSubscription();
            if (chart != null) {
                Record rec = record();
                chart.subscribe(conidEx(), rec);
            }
        }
    }

    @Override
    public void onUnsubscribe() {
        // Clearing the provider first makes updateOrdersOnResponse do nothing from here on.
        m_baseEditProvider = null;

        // The chart is released whenever it exists, without checking allowChart.
        ChildSubscription chart = chartSubscription();
        if (chart != null) {
            chart.unsubscribe(conidEx(), true);
        }

        unsubscribeOrders();
        unsubscribeLegsIfNeeded();
        unsubscribeUnderlyingIfNeeded();
        super.onUnsubscribe();
    }

    private void subscribeOrders() {
        // The guard keeps repeated subscribe cycles from subscribing the model twice.
        if (!m_model.isOrdersSubscribed()) {
            m_model.subscribeData();
        }
    }

    private void unsubscribeOrders() {
        if (m_model.isOrdersSubscribed()) {
            m_model.unsubscribeData();
        }
    }

    /**
     * Evaluated from the record on every call, not cached.
     */
    public boolean allowChart() {
        return ChartUtils.supportsIntegratedChart(this.record());
    }

    public void subscribeUnderLyingIfNeeded(Record record) {
        String conid = record.ultimateUnderlyingConid();
        // Returns when an underlying record is already held or the record has no ultimate
        // underlying conid.
        if (m_underlyingRecord != null || !BaseUtils.isNotNull(conid)) {
            return;
        }
        // The record is kept even when subscribe returns false; market data is requested only when
        // it returns true.
        m_underlyingRecord = Control.instance().getRecord(conid);
        if (m_underlyingRecord.subscribe(m_underlyingRecordListener, true)) {
            Control.instance().requestAdditiveMktData(m_underlyingRecord);
        }
    }

    public final void unsubscribeUnderlyingIfNeeded() {
        Record underlyingRecord = m_underlyingRecord;
        // m_underlyingRecord is cleared here, so a later subscribeUnderLyingIfNeeded call
        // subscribes again.
        if (underlyingRecord != null && underlyingRecord.unsubscribe(m_underlyingRecordListener, true)) {
            Control.instance().requestAdditiveMktData(underlyingRecord);
        }
        m_underlyingRecord = null;
    }

    public final void subscribeLegsIfNeeded() {
        // Each leg gets the shared leg listener. Only legs whose subscribe returns true go into
        // one batched market-data request, and a contract without legs does nothing.
        List<Record> legRecords = record().getLegsList();
        if (!legRecords.isEmpty()) {
            List<Record> subscribedRecs = legRecords.stream()
                    .filter(r -> r.subscribe(m_legsRecordListener, true))
                    .collect(Collectors.toList());
            if (!subscribedRecs.isEmpty()) {
                Control.instance().requestAdditiveMktData(subscribedRecs);
            }
        }
    }

    public final void unsubscribeLegsIfNeeded() {
        List<Record> legRecords = record().getLegsList();
        if (!legRecords.isEmpty()) {
            // Mirrors subscribeLegsIfNeeded, reading the leg list again from the current record.
            List<Record> unsubscribed = legRecords.stream()
                    .filter(r -> r.unsubscribe(m_legsRecordListener, true))
                    .collect(Collectors.toList());
            if (!unsubscribed.isEmpty()) {
                Control.instance().requestAdditiveMktData(unsubscribed);
            }
        }
    }

    /**
     * Fields for the main record; the order table and the underlying use their own sets.
     */
    @Override
    public FlagsHolder flags() {
        return RECORD_FLAGS;
    }

    @Override
    public String loggerName() {
        return "PostTradeExperienceSubscription";
    }

    public SecType secType() {
        return m_secType;
    }

    public Record underlyingRecord() {
        return m_underlyingRecord;
    }

}
