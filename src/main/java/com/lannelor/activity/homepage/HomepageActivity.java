/*
 * Hosts one HomepageFragment inside a web-driven activity and lets the fragment supply the menu
 * items, the title and the title view. The fragment's arguments are always the current intent's
 * extras. At creation it gets the launch intent's extras, and each new intent replaces them before
 * the fragment refreshes. Whether the activity was opened as root decides the navigation icon.
 */
package com.lannelor.activity.homepage;

import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.melneno.WebDrivenFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.ui.TwsToolbar;

import java.util.List;

public class HomepageActivity extends WebDrivenFragmentActivity<HomepageFragment> {

    @Override
    public HomepageFragment createFragment() {
        HomepageFragment<?> fragment = new HomepageFragment<>();
        // The fragment reads its launch options from these arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        return fragment().configItemsList();
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        HomepageFragment<?> fragment = fragment();
        if (fragment != null) {
            // A null intent leaves the fragment with null arguments rather than its old ones.
            Bundle extras = intent != null ? intent.getExtras() : null;
            fragment.setArguments(extras);
            // Arguments are set first so the fragment's resubscribe sees the new extras.
            fragment.onNewIntent();
            logger().log("onNewIntentGuarded:" + (extras != null ? extras.keySet() : "null"));
        }
    }

    @Override
    public void setTitle(String title, int titleView) {
        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            // A titleView of 0 means no custom layout, so only the text is set.
            if (titleView != 0) {
                twsToolbar.addTitleView(getLayoutInflater().inflate(titleView, null));
            }

            twsToolbar.setTitleText(title);
        }
    }

    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable navDefaultDrawable) {
        // When not opened as root, the BACK icon replaces whatever drawable was requested.
        getTwsToolbar().setNavigationType(openInRoot() ? navDefaultDrawable : TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        setTitle(fragment().getTitle(), fragment().getTitleView());
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_root_container;
    }

    @Override
    public boolean subscribeOnResumeEvent() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }
}
