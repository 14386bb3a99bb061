/*
 * Shows a single ImpactListFragment on a full-screen, themed, wide-screen-capable screen without
 * the navigation menu, passing the launching intent's extras to the fragment.
 */
package com.lannelor.impact.list;

import android.os.Bundle;

import com.lannelor.activity.base.BaseSingleFragmentActivity;

public final class ImpactListActivity extends BaseSingleFragmentActivity<ImpactListFragment> {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public ImpactListFragment createFragment() {
        ImpactListFragment fragment = new ImpactListFragment();
        // getExtras returns null when the intent carries no extras, and the fragment then starts
        // without arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
