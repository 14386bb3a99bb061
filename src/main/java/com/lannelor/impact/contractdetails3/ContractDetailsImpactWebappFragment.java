/*
 * Contract details section backed by an ImpactWebappSubscription, which newSubscriptionInstance
 * binds to the given key and callback. An account change makes the existing subscription
 * resubscribe, or logs an error when there is none yet.
 */
package com.lannelor.impact.contractdetails3;

import account.AccountEvent;

import webapp.SubscriptionCallback;

import subscription.Subscription.SubscriptionKey;

public class ContractDetailsImpactWebappFragment extends ContractDetailsWebappFragment<ImpactWebappSubscription> {

    @Override
    public void onAccountChanged(AccountEvent event) {
        ImpactWebappSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.resubscribe();
        } else {
            logger().err(".onAccountChanged can't resubscribe. Subscription was not found");
        }
    }

    @Override
    public ImpactWebappSubscription newSubscriptionInstance(SubscriptionKey key, SubscriptionCallback callback) {
        return new ImpactWebappSubscription(key, callback);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsImpactWebappFragment";
    }
}
