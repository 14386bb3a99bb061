/*
 * Links list screen whose single fragment is an AboutLinksFragment, given the launching intent's
 * extras as its arguments.
 */
package com.lannelor.activity.links;

import a0.ActivityFragment;

public class AboutLinksActivity extends LinksListActivity
{
    @Override
    public ActivityFragment createFragment()
    {
        AboutLinksFragment aboutLinksFragment = new AboutLinksFragment();
        aboutLinksFragment.setArguments(getIntent().getExtras());
        return aboutLinksFragment;
    }
}
