/*
 * Hosts a single ServiceAgreementWarningFragment, like the service agreement screen, but with a
 * close-style title layout. A tap on the navigation view still goes to back handling, and the
 * launch extras become the fragment's arguments.
 */
package com.lannelor.activity.serviceagreement;

import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;

public final class ServiceAgreementWarningActivity extends BaseSingleFragmentActivity<ServiceAgreementWarningFragment> {
    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_close;
    }

    @Override
    public void onNavMenuClick(View v) {
        super.onBackPressed();
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public ServiceAgreementWarningFragment createFragment() {
        final ServiceAgreementWarningFragment fragment = new ServiceAgreementWarningFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
