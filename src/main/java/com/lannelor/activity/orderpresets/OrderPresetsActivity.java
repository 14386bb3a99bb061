/*
 * Activity screen that opts out of the navigation menu and does no setup of its own when created.
 */
package com.lannelor.activity.orderpresets;

import android.os.Bundle;

import com.lannelor.activity.base.BaseActivity;

public class OrderPresetsActivity extends BaseActivity {

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void onCreateGuarded( Bundle savedInstanceState ) {
    }
}
