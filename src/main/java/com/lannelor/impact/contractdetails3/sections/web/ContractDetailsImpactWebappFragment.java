/*
 * Contract-details section fragment for the impact web app. It pairs the shared web-app fragment
 * with ContractDetailsImpactWebappSubscription and resubscribes that subscription when the account
 * changes.
 */
package com.lannelor.impact.contractdetails3.sections.web;

import account.Account;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class ContractDetailsImpactWebappFragment extends ContractDetailsWebappFragment<ContractDetailsImpactWebappSubscription> {
    @Override
    public ContractDetailsImpactWebappSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey p_subscriptionKey, RestWebAppDataHolder p_initData) {
        return new ContractDetailsImpactWebappSubscription(p_subscriptionKey, p_initData);
    }

    @Override
    public void onAccountChanged(Account p_new) {
        // Only an existing subscription is resubscribed. When none is found, the account change is
        // just logged.
        ContractDetailsImpactWebappSubscription impactSubscription = getSubscription();
        if (impactSubscription != null) {
            impactSubscription.resubscribe();
        } else {
            logger().err(".onAccountChanged can't resubscribe. Subscription was not found");
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsImpactWebappFragment";
    }
}
