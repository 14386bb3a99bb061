/*
 * Holds the order entry subscription for ImpactOrderEditFragment. The constructor builds a
 * provider around the fragment, fills an OrderSubscribeHolder with the order's starting values,
 * and hands both to ImpactOrderSubscriptionLogic, which most methods call directly. Subscribing
 * adds account, logic and recurring investment listeners, and unsubscribing removes them in the
 * same order. preBind points the logic at a new fragment's provider before binding.
 */
package com.lannelor.impact.orders;

import account.Account;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.impact.orders.params.ImpactOrderSubscriptionLogic;
import com.lannelor.shared.activity.orders.BaseOrderEditSubscription;
import com.lannelor.shared.activity.orders.IOrderSubscription;
import com.lannelor.shared.activity.orders.OrderSubscribeHolder;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;

import control.Record;

import cqe.CqeServiceResponse;

import orders.OrderRulesType;
import orders.OrderTypeToken;

import org.json.JSONObject;

public class ImpactOrderSubscription extends BaseOrderEditSubscription implements IOrderSubscription {
    /**
     * Does most of the work; it is created once in the constructor and also registered with the
     * base class.
     */
    public final ImpactOrderSubscriptionLogic m_logic;
    /**
     * Expand state for the option performance detail; it is kept in the subscription and changed
     * only through its two accessors.
     */
    public boolean m_optPerfDetailExpanded;

    public ImpactOrderSubscription(ImpactOrderEditFragment fragment, Record record, char side,
                                   boolean isLegOnlyContract, String comboConidEx, OrderTypeToken initialOrderType,
                                   Double initialDominantPrice, String source
    ) {
        // The key comes from the fragment, so the fragment decides which subscription a screen
        // reuses.
        super(fragment.createSubscriptionKey());

        ImpactOrderEditProvider provider = new ImpactOrderEditProvider(fragment);
        // This subscription is given to the holder twice, once in each of the first two roles,
        // next to the provider.
        OrderSubscribeHolder holder = new OrderSubscribeHolder(this, this, provider);

        // The leg-only contract flag is stored as the close position setting; the initial order
        // type and dominant price set the order's starting values.
        holder
                .record(record)
                .side(side)
                .closePosition(isLegOnlyContract)
                .comboConidEx(comboConidEx)
                .initialOrderType(initialOrderType)
                .initialDominantPrice(initialDominantPrice)
                .orderOrigin(source);

        m_logic = new ImpactOrderSubscriptionLogic(holder, provider);
        // Registers the same logic with the base class so its shared behaviour uses this instance.
        baseLogic(m_logic);
    }

    @Override
    public void onSubscribe() {
        subscribeForAccounts();
        m_logic.subscribe();

        // The recurring investment listener is added here and removed in onUnsubscribe, so it
        // stays only while subscribed.
        RecurringInvestmentManager.instance().addRecurringInvestmentsDataListener(m_recInvListener);
    }

    @Override
    public void onUnsubscribe() {
        unSubscribeForAccounts();
        m_logic.unsubscribe();

        RecurringInvestmentManager.instance().removeRecurringInvestmentsDataListener(m_recInvListener);

        // The base unsubscribe runs last, after this class has removed its own listeners.
        super.onUnsubscribe();
    }

    @Override
    public void preBind(IBaseFragment fragment) {
        // The cast throws ClassCastException for any other fragment type, so only order edit
        // fragments may bind.
        ImpactOrderEditFragment orderEditFragment = (ImpactOrderEditFragment) fragment;
        updateOrderEditProvider(orderEditFragment);
        m_logic.preBind(orderEditFragment);
    }

    @Override
    public void cleanup(IBaseFragment fragment) {
        super.cleanup(fragment);
    }

    public void updateOrderEditProvider(ImpactOrderEditFragment fragment) {
        // Each call replaces the logic's provider with a new one around the given fragment; the
        // old provider is no longer used.
        m_logic.setProvider(new ImpactOrderEditProvider(fragment));
    }

    public void subscribeUnderlyingRecordIfNeeded(String conid) {
        m_logic.subscribeToUnderlyingRecordIfNeeded(conid);
    }

    public void initStatusSubscription(Long orderId, boolean enableActivitySubscription) {
        m_logic.initStatusSubscription(orderId, enableActivitySubscription);
    }

    @Override
    public void initSubmitStatusSubscription(Long requestId, Long orderId, boolean enableActivitySubscription) {
        m_logic.initSubmitStatusSubscription(requestId, orderId, enableActivitySubscription);
    }

    @Override
    public void setOrderDoneState(final Long requestId, Long orderId) {
        m_logic.setOrderDoneState(requestId, orderId);
    }

    @Override
    public void clearTransmitLock() {
        // Clears the transmit lock by passing false.
        m_logic.transmitLock(false);
    }

    @Override
    public void clearFailedOrderState() {
        // Sliders are reset before the failed order state is cleared.
        m_logic.resetSliders();
        m_logic.clearFailedOrderState();
    }

    @Override
    public void subscribeSecondaryOrderRules(OrderRulesType secondaryOrderRules, JSONObject orderTypeProps) {
        m_logic.subscribeSecondaryOrderRules(secondaryOrderRules, orderTypeProps);
    }

    @Override
    public RecordListener snapshotRecordListener() {
        return m_logic.snapshotRecordListener();
    }

    public boolean requestSnapshotMktData() {
        return m_logic.requestSnapshotMktData();
    }

    public void setSnapshotMode() {
        m_logic.setSnapshotMode();
    }

    @Override
    public void snapshotRecordListener(RecordListener snapshotRecordListener) {
        m_logic.snapshotRecordListener(snapshotRecordListener);
    }

    @Override
    public boolean saveLastSubmittedAccount() {
        // Always true.
        return true;
    }

    @Override
    public void setHourglassState() {
        m_logic.setHourglassState();
    }

    @Override
    public void clearHourglassStateIfNeeded() {
        m_logic.clearHourglassStateIfNeeded();
    }

    @Override
    public Account account() {
        return m_logic.account();
    }

    @Override
    public Record record() {
        return m_logic.record();
    }

    public void startSnapshotTimer() {
        // Starts the snapshot timer in the logic; this class keeps no timer state.
        m_logic.startSnapshotTimer();
    }

    public CqeServiceResponse hsbcOrderDisclaimer() {
        return m_logic.hsbcOrderDisclaimer();
    }

    public boolean isOptPerfDetailExpanded() {
        return m_optPerfDetailExpanded;
    }

    public void setOptPerfDetailExpanded(boolean expanded) {
        m_optPerfDetailExpanded = expanded;
    }
}
