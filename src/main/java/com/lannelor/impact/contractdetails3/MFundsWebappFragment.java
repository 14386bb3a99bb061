/*
 * Mutual funds variant of the contract details web app fragment. Its subscription needs the
 * conid-exchange string from the fragment arguments and cannot be created without it.
 */
package com.lannelor.impact.contractdetails3;

import android.os.Bundle;

import common.AppLog;

import com.lannelor.shared.activity.base.ActivityDescriptor;

public class MFundsWebappFragment extends ContractDetailsWebappFragment<MFundsSubscription> {

    @Override
    protected MFundsSubscription createSubscription(ActivityDescriptor.Arguments arguments, Object... extraArgs) {
        // Fragment arguments must be set before the subscription is created.
        Bundle bundle = getArguments();
        String conid = bundle.getString("com.lannelor.activity.conidExchange");

        // A value that AppLog.isEmpty treats as empty is logged and then causes an
        // IllegalStateException, so no subscription is created.
        if (AppLog.isEmpty(conid)) {
            AppLog.error("MFundsWebappFragment.createSubscription conidEx was not found in fragment arguments");
            throw new IllegalStateException("conidEx was not found in fragment arguments");
        }
        return new MFundsSubscription(arguments, conid);
    }
}
