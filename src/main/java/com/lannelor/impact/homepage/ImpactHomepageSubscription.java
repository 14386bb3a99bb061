/*
 * Homepage subscription whose only change to its parent is its survival level: it unsubscribes
 * when the connection drops.
 */
package com.lannelor.impact.homepage;

import com.lannelor.activity.homepage.HomepageSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;

public class ImpactHomepageSubscription extends HomepageSubscription {

    public ImpactHomepageSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public BaseSubscription.SurvivalLevel survivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }
}
