/*
 * Debug screen hosting one order-conditions fragment made by that fragment's companion factory.
 * Its navigation button behaves like the back button.
 */
package com.lannelor.activity.orders.orderconditions;

import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;

public final class OrderConditionsDebugActivity extends BaseSingleFragmentActivity<OrderConditionsDebugFragment> {
    @Override
    public OrderConditionsDebugFragment createFragment() {
        return OrderConditionsDebugFragment.Companion.newInstance();
    }

    @Override
    public void onNavMenuClick(View view) {
        onBackPressed();
    }
}
