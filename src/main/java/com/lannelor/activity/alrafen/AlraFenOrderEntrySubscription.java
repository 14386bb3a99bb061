/*
 * Keeps the order entry state that outlives one AlraFenOrderEntryActivity instance in an
 * AlraFenOrderEntrySubscriptionLogic built in the constructor, and forwards account, record,
 * rules, price, snapshot and listener access to it. Lifecycle hooks wrap the base class in
 * mirrored order: binding and subscribing call super first and then the logic, while unbinding and
 * unsubscribing call the logic first and then super. On cleanup it saves the activity's selections
 * and the logic's configs.
 */
package com.lannelor.activity.alrafen;

import account.Account;

import android.app.Activity;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.alrafen.AlraFenEntryConfig;
import com.lannelor.shared.activity.alrafen.AlraFenOrderEntrySubscriptionLogic;
import com.lannelor.shared.activity.alrafen.IAlraFenOrderEntrySubscription;
import com.lannelor.shared.md.RecordListener;

import contract.SecType;

import control.Record;

import orders.CreateOrderRequest;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

/**
 * Instances of this class are linked to objects of AlraFenOrderEntryActivity
 * class while host activity is up and running and can be used to store
 * subscription-specific state of the application.
 */
public class AlraFenOrderEntrySubscription extends BaseAlraFenSubscription implements IAlraFenOrderEntrySubscription {

    /**
     * Created once in the constructor and never replaced, so every forwarded call reaches the same
     * logic object.
     */
    public final AlraFenOrderEntrySubscriptionLogic m_logic;

    public AlraFenOrderEntrySubscription(BaseSubscription.SubscriptionKey subsKey,
                                            SecType secType,
                                            String conidExch,
                                            String toolId,
                                            char side,
                                            boolean snapshotMode,
                                            Record record,
                                            OrderRulesResponse orderRulesResponse) {
        super(subsKey);
        // This subscription is passed for two of the logic's parameters, along with the contract,
        // side, mode, record and order rules given here.
        m_logic =  new AlraFenOrderEntrySubscriptionLogic(this, this, secType, conidExch, toolId, side, snapshotMode, record, orderRulesResponse);
    }

    /**
     * This method is part of cleanup procedure. It is executed when some
     * activity is finished and by this moment it already unbound from this
     * subscription.
     *
     * @param activity Instance of Activity class unbound from subscription.
     */
    @Override
    public void cleanup(Activity activity) {
        // The cast requires an AlraFenOrderEntryActivity. With a null activity, only the config
        // data is stored.
        if (activity != null) {
            ((AlraFenOrderEntryActivity) activity).storeSelectedValues();
        }
        // Config data is stored before the base cleanup runs.
        AlraFenEntryConfig.storeAlraFenConfigData(m_logic.configs());
        super.cleanup(activity);
    }

    @Override
    public boolean saveLastSubmittedAccount() {
        // Always true for this subscription.
        return true;
    }

    public void account(Account acct) {
        m_logic.account(acct);
    }
    @Override
    public Account account() {
        return m_logic.account();
    }

    @Override
    public Record record() {
        return m_logic.record();
    }

    @Override
    public OrderRulesResponse orderRules() {
        return m_logic.orderRules();
    }

    public void onTrade(int volume, boolean buy) {
        m_logic.onTrade(volume, buy);
    }

    @Override
    public CreateOrderRequest createOrderRequestForCostImpact() {
        // The local id is the current time in milliseconds as text, so an instant of 12345 ms
        // gives "12345". The result is a basic LIMIT order request used for cost impact.
        String localId = Long.toString(System.currentTimeMillis());
        return  m_logic.createBasicOrderRequest(OrderTypeToken.LIMIT,localId);
    }

    public AlraFenEntryConfig config() {
        return m_logic.config();
    }

    public double selectedPrice() {
        return m_logic.selectedPrice();
    }

    public void selectedPrice(double price) {
        m_logic.selectedPrice(price);
    }

    public boolean requestSnapshot() {
        return m_logic.requestSnapshotMktData();
    }

    public RecordListener recordListener() {
        return m_logic.recordListener();
    }

    public void recordListener(RecordListener recordListener) {
        m_logic.recordListener(recordListener);
    }

    public void setSnapshotMode()
    {
        m_logic.setSnapshotMode();
    }

    @Override
    public void preBind(Activity activity) {
        super.preBind(activity);
        // The activity must be an AlraFenOrderEntryActivity, or the cast throws
        // ClassCastException. The logic is bound only after the base class has finished its
        // preBind.
        m_logic.bind((AlraFenOrderEntryActivity) activity);
    }

    @Override
    public void postUnbind(Activity activity) {
        // The logic lets go of the activity before the base class finishes unbinding, reversing
        // the order used in preBind.
        m_logic.unbind(activity);
        super.postUnbind(activity);
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // The logic subscribes after the base class, and onUnsubscribe undoes this in reverse
        // order.
        m_logic.subscribe();
    }

    @Override
    public void onUnsubscribe() {
        m_logic.unsubscribe();
        super.onUnsubscribe();
    }
}
