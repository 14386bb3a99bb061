/*
 * Hosts a single ServiceAgreementFragment in the shared single-fragment activity base. The title
 * bar uses the back-style layout, the navigation menu is hidden, and a tap on the navigation view
 * acts as the back key.
 */
package com.lannelor.activity.serviceagreement;

import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsToolbar;

public final class ServiceAgreementActivity extends BaseSingleFragmentActivity<ServiceAgreementFragment> {
    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable defaultDrawable) {
        super.setNavigationType(defaultDrawable);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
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
    public ServiceAgreementFragment createFragment() {
        final ServiceAgreementFragment fragment = new ServiceAgreementFragment();
        // The launch extras become the fragment's arguments, so the fragment reads the same values
        // the activity was started with; a launch without extras passes null.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
