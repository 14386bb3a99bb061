package com.lannelor.activity.privatelabel;

import ui.CurrencyFormatter;

import com.lannelor.activity.links.LinksListActivity;

public class PrivateLabelInfoActivity extends LinksListActivity {
    @Override
    public CurrencyFormatter createFragment() {
        // The activity's intent extras become the fragment's arguments.
        PrivateLabelInfoFragment fragment = new PrivateLabelInfoFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
