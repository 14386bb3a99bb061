/*
 * Web app activity for the legal screen: it hosts a new ImpactLegalFragment, uses the back-arrow
 * title layout without FYI, supports theming and keeps the trade launchpad off.
 */
package com.lannelor.impact.legal;

import androidx.annotation.NonNull;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.handydsa.R;

public final class ImpactLegalActivity extends RestWebAppActivity<ImpactLegalFragment> {

    @Override
    public @NonNull ImpactLegalFragment createFragment() {
        return new ImpactLegalFragment();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }
}
