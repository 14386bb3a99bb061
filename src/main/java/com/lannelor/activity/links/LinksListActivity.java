/*
 * Single-fragment activity that shows a LinksListFragment built from the launching intent's
 * extras; subclasses override createFragment to show a specific links list. It acts as a privacy
 * mode host and turns on the navigation menu and theming.
 */
package com.lannelor.activity.links;

import a0.ActivityFragment;
import a0.PrivacyModeHost;

import com.lannelor.activity.base.BaseSingleFragmentActivity;

public class LinksListActivity extends BaseSingleFragmentActivity implements PrivacyModeHost
{
    @Override
    public ActivityFragment createFragment()
    {
        LinksListFragment linksListFragment = new LinksListFragment();
        linksListFragment.setArguments(getIntent().getExtras());
        return linksListFragment;
    }

    @Override
    public boolean showNavMenu()
    {
        return true;
    }

    @Override
    public boolean supportsTheming()
    {
        return true;
    }
}
