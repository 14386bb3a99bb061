/*
 * Abstract stateful subscription that resubscribes whenever an account is selected, and keeps a
 * SymbolFilter for IFilterable callers. onSubscribe registers its account listener with Control
 * and onUnsubscribe removes it, so account changes reach it only while subscribed.
 */
package com.lannelor.activity.liveorders;

import account.Account;
import account.IAccountListener;

import amc.datamodel.orders.SymbolFilter;

import com.lannelor.activity.trades.IFilterable;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;

import control.Control;

public abstract class OrdersTradesBaseSubscription extends StatefullSubscription implements IFilterable {
    public OrdersTradesBaseSubscription(final BaseSubscription.SubscriptionKey subsKey) {
        super(subsKey);
    }

    /**
     * A single listener instance is kept so that onUnsubscribe can remove the same object that
     * onSubscribe added.
     */
    public final IAccountListener m_accountChangeListener = new IAccountListener() {
        @Override
        public void accountSelected(final Account account) {
            resubscribe();
        }
    };

    @Override
    public void onSubscribe() {
        Control.instance().addAccountListener(m_accountChangeListener);
    }

    @Override
    public void onUnsubscribe() {
        Control.instance().removeAccountListener(m_accountChangeListener);
    }

    public SymbolFilter filter() {
        return m_filter;
    }

    public void filter(final SymbolFilter filter) {
        m_filter = filter;
    }

    /**
     * Stays null until filter(SymbolFilter) sets it.
     */
    public SymbolFilter m_filter;
}
