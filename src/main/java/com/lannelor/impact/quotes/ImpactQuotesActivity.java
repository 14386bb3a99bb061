/*
 * Hosts one ImpactQuotesFragment and gives its window a transparent, themable, wide-screen capable
 * style with a back-style custom title and no navigation menu. The navigation button runs the base
 * navigation-menu action only when the screen is the navigation root; otherwise it acts as back.
 */
package com.lannelor.impact.quotes;

import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;

/**
 * Quotes activity. When it is not opened as navigation root, the navigation button acts as back button.
 */
public class ImpactQuotesActivity extends BaseSingleFragmentActivity<ImpactQuotesFragment> {

    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void onNavMenuClick(View v) {
        if (isNavigationRoot()) {
            super.onNavMenuClick(v);
        } else
            onBackPressed();
    }

    @Override
    public ImpactQuotesFragment createFragment() {
        final ImpactQuotesFragment quotesFragment = new ImpactQuotesFragment();
        // The fragment gets the activity's intent extras as its arguments; when the intent carries
        // no extras, the arguments are null.
        quotesFragment.setArguments(getIntent().getExtras());
        return quotesFragment;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The window title is read from the fragment on every resume, and then the toolbar is
        // redrawn to show it.
        setTitle(fragment().getTitle());
        refreshToolbar();
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_notitle_priv_back;
    }

    @Override
    public boolean isTransparent() {
        return true;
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
