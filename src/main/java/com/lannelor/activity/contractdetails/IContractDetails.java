/*
 * Exposes what contract details parts need from their host: a subscription key, the
 * RoRwSwitchLogic, the state mask, a child-navigation flag, a Context and activity launching.
 * Parts can use these without depending on a concrete activity class.
 */
package com.lannelor.activity.contractdetails;

import android.content.Context;
import android.content.Intent;

import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;

public interface IContractDetails {

    BaseSubscription.SubscriptionKey createSubscriptionKey();

    RoRwSwitchLogic roRwSwitchLogic();

    ActivityStateMask states();

    void childNavigation(boolean b);

    Context getContext();

    void startActivityForResult(Intent intent, int requestCode);

    void startActivity(Intent intent);
}
