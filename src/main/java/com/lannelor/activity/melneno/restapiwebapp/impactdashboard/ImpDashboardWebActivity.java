/*
 * Hosts the impact dashboard container fragment in a single-fragment activity and hands the launch
 * intent's extras to it as fragment arguments. The inherited fromNavMenu check decides three
 * linked things: the title layout, the toolbar navigation type and what the navigation button
 * does. As navigation root it opens the menu through the base handler; otherwise it acts as back.
 * Title text and navigation type are set again on every resume.
 */
package com.lannelor.activity.melneno.restapiwebapp.impactdashboard;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.NavigationRootProvider;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.ActivityCallbacks;
import com.lannelor.shared.resources.ResourceUtils;
import com.lannelor.shared.ui.TwsToolbar;

public class ImpDashboardWebActivity extends BaseSingleFragmentActivity<ImpDashboardContainerFragment> implements NavigationRootProvider, ActivityCallbacks {

    /**
     * The intent carries no extras, so a fragment created from this launch receives no arguments
     * unless the caller adds extras first.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, ImpDashboardWebActivity.class);
        return intent;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected ImpDashboardContainerFragment createFragment() {
        ImpDashboardContainerFragment fragment = new ImpDashboardContainerFragment();
        // Forwards the launch extras so the container fragment reads the same arguments the
        // activity was started with.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs after the base resume logic on each resume, so the toolbar always matches the
        // current root state.
        setTwsToolbar();
    }

    @Override
    public boolean isNavigationRoot() {
        return fromNavMenu();
    }

    @Override
    protected int customTitleLayoutId() {
        // Uses the same fromNavMenu test as isNavigationRoot, keeping the title layout consistent
        // with the toolbar navigation type and button behaviour.
        return fromNavMenu() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back;
    }

    @Override
    public void onNavMenuClick(View view) {
        if (isNavigationRoot()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }

    protected void setTwsToolbar() {
        TwsToolbar toolbar = getTwsToolbar();
        TextView titleTextView = (TextView) toolbar.getTitleView();
        // If the toolbar has no title view, only the title text is skipped; the navigation type
        // below is still applied.
        if (titleTextView != null) {
            titleTextView.setText(ResourceUtils.getString(R.string.IMPACT));
        }
        toolbar.setNavigationType(isNavigationRoot() ? TwsToolbar.rootNavigationType() : TwsToolbar.NavigationType.BACK);
    }
}
