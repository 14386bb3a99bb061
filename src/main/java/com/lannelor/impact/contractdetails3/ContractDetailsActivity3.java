/*
 * Single-fragment activity for contract details. It picks a global-trader or impact fragment by
 * feature flag, passes it the intent extras, and forwards back presses and privacy mode changes to
 * that fragment. It runs fullscreen, supports wide screens, tooltips and theming, and turns off
 * the nav menu, the trade launchpad and navigation CES.
 */
package com.lannelor.impact.contractdetails3;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.global.contractdetails3.GTContractDetailsFragment;
import com.lannelor.handydsa.R;

import control.AllowedFeatures;

public class ContractDetailsActivity3 extends BaseSingleFragmentActivity<ContractDetailsFragment> {

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public ContractDetailsFragment createFragment() {
        ContractDetailsFragment result;
        // The feature flag is read each time a fragment is created: global trader gets the GT
        // fragment, every other case the impact one.
        if (AllowedFeatures.globalTrader())
            result = new GTContractDetailsFragment();
        else
            result = new ImpactContractDetailsFragment();

        Bundle extras = getIntent().getExtras();
        result.setArguments(extras);
        return result;
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        // The fullscreen flag is set before the base onCreateGuarded runs, so it is already in
        // place when that setup starts.
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_contract_details3;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it consumed the back press; only when it returns false
        // does default back handling run.
        boolean toBeHandled = fragment().onBackPressed();
        if(toBeHandled == false)
            super.onBackPressed();
    }

    @Override
    public void setupPrivacyMode(boolean enabled) {
        fragment().setupPrivacyMode(enabled, this);
    }

    @Override
    public void togglePrivacyMode() {
        fragment().togglePrivacyMode(this);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

}
