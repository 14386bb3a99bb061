/*
 * Contract details section backed by a CalendarSubscription, which newSubscriptionInstance binds
 * to the given key and callback. An account change makes the existing subscription resubscribe, or
 * logs an error when there is none yet.
 */
package com.lannelor.impact.contractdetails3;

import account.AccountEvent;

import webapp.SubscriptionCallback;

import subscription.Subscription.SubscriptionKey;

public class ContractDetailsCalendarFragment extends ContractDetailsWebappFragment<CalendarSubscription> {

    @Override
    public void onAccountChanged(AccountEvent event) {
        CalendarSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.resubscribe();
        } else {
            logger().err(".onAccountChanged can't resubscribe. Subscription was not found");
        }
    }

    @Override
    public CalendarSubscription newSubscriptionInstance(SubscriptionKey key, SubscriptionCallback callback) {
        return new CalendarSubscription(key, callback);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsCalendarFragment";
    }
}
