/*
 * Shows a links list screen whose fragment is a PrivateLabelInfoFragment, with this activity's
 * intent extras passed as its arguments.
 */
package com.lannelor.activity.privatelabel;

import a0.ActivityFragment;

import com.lannelor.activity.links.LinksListActivity;

public class PrivateLabelInfoActivity extends LinksListActivity {
    @Override
    public ActivityFragment createFragment() {
        PrivateLabelInfoFragment fragment = new PrivateLabelInfoFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
