/*
 * Single-accessor contract for objects that hand out their BaseSubscription.
 */
package com.lannelor.activity.base;

import com.lannelor.shared.activity.base.BaseSubscription;

public interface ISubscriptionProvider {
    BaseSubscription getSubscription();
}
