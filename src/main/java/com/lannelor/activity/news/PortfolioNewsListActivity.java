package com.lannelor.activity.news;

import android.os.Bundle;

import viewutil.ViewUtils;

import newsmodel.NewsModes;

/**
 * Portfolio variant of the news list: it is the navigation root only when opened from the nav
 * menu.
 */
public class PortfolioNewsListActivity extends NewsListActivity {
    @Override
    public boolean isNavigationRoot(){
        return fromNavMenu();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        //set extra because the view mode is used to generate the subscription key in the fragment
        getIntent().putExtra("com.lannelor.activity.newslistactivity.mode", NewsModes.ViewMode.PORTFOLIO_NEWS.name());
    }

    @Override
    public void setTwsToolbar() {
        ViewUtils.setToolbarNavigation(getTwsToolbar(), isNavigationRoot());
    }
}
