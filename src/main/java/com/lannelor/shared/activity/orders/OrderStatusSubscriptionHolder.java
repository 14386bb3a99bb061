/*
 * Links one order's status record, obtained from Control for an order id, to a subscription object
 * and an optional edit provider. subscribe registers the inner listener with the record, and the
 * listener forwards changes, failures and warnings to the subscription and, when one is attached,
 * the provider. store detaches the provider and restore reattaches it, replaying orderChanged if
 * the record already holds a message. unsubscribe ends the record registration so a later
 * subscribe can register again.
 */
package com.lannelor.shared.activity.orders;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import control.Control;

import java.util.Map;

import orders.AbstractOrderData;
import orders.IOrderStatusListener;
import orders.OrderRulesResponse;
import orders.OrderStatusRecord;

/**
 * A holder of an order status subscription
 */

public class OrderStatusSubscriptionHolder {

    /**
     * One listener instance serves the whole lifetime; store and restore only swap its provider,
     * so the record registration is untouched.
     */
    public OrderStatusListener m_orderStatusListener = new OrderStatusListener();
    public IOrderSubscription m_subscription;
    public final OrderStatusRecord m_statusRecord;
    public boolean m_subscribed;

    public class OrderStatusListener implements IOrderStatusListener {
        public IBaseEditProvider m_provider;

        @Override
        public void orderChanged() {
            // Clears the hourglass that a non-silent subscribe set, then has the provider refresh;
            // with no provider attached only the subscription state changes.
            m_subscription.clearHourglassStateIfNeeded();
            if (m_provider != null) {
                m_provider.updateMainOrderFromOrderData();
            }
        }

        @Override
        public void fail(String errorMessage) {
            // Nothing is reported unless a subscription is set; the provider hears of the failure
            // before the message state is set.
            if (m_subscription != null) {
                if (m_provider != null) {
                    m_provider.orderRequestFailed(errorMessage);
                }
                m_subscription.setMessageState(errorMessage);
            }
        }

        @Override
        public void failOnTimeout() {
            // Unlike fail, the subscription and provider are each notified independently,
            // whichever of them is non-null.
            String errorMessage = L.getString(R.string.TIMEOUT);
            if (m_subscription != null) {
                m_subscription.setMessageState(errorMessage);
            }
            if (m_provider != null) {
                m_provider.orderRequestFailed(errorMessage);
            }
        }

        @Override
        public void submitWarnings(Map warnings, Long orderId, Long parentOrderId, String orderStatusCode) {
            m_subscription.submitWarningsState(warnings, orderId, parentOrderId, orderStatusCode);
        }

        public void provider(IBaseEditProvider provider) {
            m_provider = provider;
        }
    }

    public AbstractOrderData getOrderData(OrderRulesResponse response){
        return new AbstractOrderData.StatusRecordOrderData(m_statusRecord, response);
    }


    /**
     * If the record already carries a message, orderChanged is replayed so the newly attached
     * provider catches up on an update it may have missed while detached.
     */
    public void restore(IBaseEditProvider provider) {
        m_orderStatusListener.provider(provider);
        if (m_statusRecord != null && m_statusRecord.messageNotNull()) {
            m_orderStatusListener.orderChanged();
        }
    }

    /**
     * Only the provider is dropped; the record stays subscribed and keeps updating the
     * subscription.
     */
    public void store() {
        m_orderStatusListener.provider(null);
    }

    public OrderStatusRecord statusRecord() {
        return m_statusRecord;
    }

    public void subscribe(boolean silentMode) {
        // m_subscribed blocks a second registration; when disconnected nothing happens and
        // m_subscribed stays false, so a later call can still subscribe.
        if (m_statusRecord != null && !m_subscribed && Control.instance().isConnected()) {
            if (!silentMode){
                m_subscription.setHourglassState();
            }
            m_statusRecord.subscribe(m_orderStatusListener);
            m_subscribed = true;
        }
    }

    public void unsubscribe() {
        // Runs only after a successful subscribe, so extra calls do nothing.
        if (m_statusRecord != null && m_subscribed) {
            m_statusRecord.unsubscribe();
            m_subscribed = false;
        }
    }

    public OrderStatusSubscriptionHolder(IOrderSubscription subscription, Long orderId) {
        m_subscription = subscription;
        m_statusRecord = Control.instance().createOrderStatusRecord(orderId);
    }
}
