/*
 * Hosts IAInvestFragment in a REST web app activity and passes the launching intent's extras on as
 * the fragment's arguments. It turns off the trade launchpad, is never the navigation root and
 * opts into theming.
 */
package com.lannelor.impact.explore.iainvest;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;

public final class IAInvestActivity extends RestWebAppActivity<IAInvestFragment> {

    @Override
    public IAInvestFragment createFragment() {
        IAInvestFragment fragment = new IAInvestFragment();
        fragment.setArguments(getIntent().getExtras());

        return fragment;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
