/*
 * Contract-details section fragment for the calendar web app. It plugs
 * ContractDetailsCalendarSubscription into the shared web-app fragment and re-runs that
 * subscription when the account changes.
 */
package com.lannelor.impact.contractdetails3.sections.web;

import account.Account;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class ContractDetailsCalendarFragment extends ContractDetailsWebappFragment<ContractDetailsCalendarSubscription> {
    @Override
    public ContractDetailsCalendarSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey p_subscriptionKey, RestWebAppDataHolder p_initData) {
        return new ContractDetailsCalendarSubscription(p_subscriptionKey, p_initData);
    }

    @Override
    public void onAccountChanged(Account p_new) {
        // Only an existing subscription is resubscribed. An account change that arrives before one
        // exists is logged and otherwise ignored; no subscription is created here.
        ContractDetailsCalendarSubscription calendarSubscription = getSubscription();
        if (calendarSubscription != null) {
            calendarSubscription.resubscribe();
        } else {
            logger().err(".onAccountChanged can't resubscribe. Subscription was not found");
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsCalendarFragment";
    }
}
