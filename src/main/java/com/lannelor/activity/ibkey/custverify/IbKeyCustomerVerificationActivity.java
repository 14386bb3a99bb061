/*
 * Runs customer verification in a separate task, handing the host fragment the bundle extra that
 * the launching intent holds under the customer verification params key.
 */
package com.lannelor.activity.ibkey.custverify;

import com.lannelor.activity.ibkey.IbKeyActivity;

public class IbKeyCustomerVerificationActivity extends IbKeyActivity<IbKeyCustomerVerificationHostFragment> {

    @Override public IbKeyCustomerVerificationHostFragment createHostFragment() {
        IbKeyCustomerVerificationHostFragment r = new IbKeyCustomerVerificationHostFragment();
        r.setArguments(getIntent().getBundleExtra("com.lannelor.customer_verification.params"));
        return r;
    }

    @Override public boolean runInSeparateTask() {
        return true;
    }
}
