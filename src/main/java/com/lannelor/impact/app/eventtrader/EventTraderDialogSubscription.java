/*
 * Subscription that only stores whatever object setData last received for an event trader dialog.
 * Its subscribe and unsubscribe hooks do nothing.
 */
package com.lannelor.impact.app.eventtrader;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;

public final class EventTraderDialogSubscription extends StatefullSubscription {

    /**
     * Public and untyped; readers must know which type was set.
     */
    public Object data;

    public EventTraderDialogSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public void onSubscribe() {

    }

    @Override
    public void onUnsubscribe() {
    }

    public final void setData(Object data) {
        this.data = data;
    }
}
