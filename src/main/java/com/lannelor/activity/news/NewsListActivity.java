/*
 * Hosts a NewsListFragment built from the intent extras and registers under the fixed news-list
 * subscription key. Whether the screen is a navigation root comes from the fragment, and it
 * decides both the toolbar icon and what a nav-menu click does. startIntent packs the mode, record
 * server id and title that the fragment reads from its arguments.
 */
package com.lannelor.activity.news;

import toolbar.ContractOrdersSubscription;
import toolbar.NavigationListener;
import toolbar.ToolbarOwner;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsToolbar;

import descriptor.ActivityDescriptor;

import registry.SubscriptionRegistry;

import subscriptions.Subscription;

import newsmodel.NewsModes;

public class NewsListActivity extends BaseSingleFragmentActivity<NewsListFragment> implements ToolbarOwner, NavigationListener, ContractOrdersSubscription {
    @Override
    public Subscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionRegistry.NEWS_LIST_KEY;
    }

    @Override
    public boolean isNavigationRoot() {
        return fragment().isNavigationRoot();
    }

    @Override
    public ActivityDescriptor<NewsListActivity> description() {
        return new ActivityDescriptor<NewsListActivity>(NewsListActivity.class);
    }

    /**
     * The mode is stored by name so the fragment can turn it back with valueOf; a null mode would
     * throw here.
     */
    public static Intent startIntent(Context context, NewsModes.ViewMode mode, String svrId, CharSequence title){
        Intent intent = new Intent();
        intent.putExtra("com.lannelor.activity.newslistactivity.mode", mode.name());
        intent.putExtra("com.lannelor.activity.news.record.server.id", svrId);
        intent.putExtra("com.lannelor.activity.title", title);

        intent.setClass(context, NewsListActivity.class);
        return intent;
    }

    @Override
    public int customTitleLayoutId(){
        return R.layout.window_title_default_3dot;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Refreshed on every resume so the title and navigation icon follow the fragment's current
        // state.
        setTwsToolbar();
    }

    public void setTwsToolbar() {
        TwsToolbar twsToolbar = getTwsToolbar();
        TextView titleView = (TextView) twsToolbar.getTitleView();
        if(titleView != null){
            // The fragment supplies the title extra, or its portfolio-news fallback.
            titleView.setText(fragment().getTitle());
        }
        // A root screen shows the hamburger icon; any other screen shows a back arrow.
        twsToolbar.setNavigationType(isNavigationRoot() ? TwsToolbar.hamburgerNavigationType() : TwsToolbar.NavigationType.BACK);
    }

    @Override
    public NewsListFragment createFragment() {
        NewsListFragment fragment = new NewsListFragment();
        // The whole extras bundle becomes the fragment's arguments, which is where it reads the
        // mode, server id and title.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public Subscription getSubscription() {
        // Returns null until the fragment exists.
        return fragment() != null? fragment().getSubscription() : null;
    }

    @Override
    public boolean showNavMenu() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void onNavMenuClick(View view) {
        // A root screen opens the navigation menu; any other screen treats the click as Back.
        if(isNavigationRoot()){
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }
}
