/*
 * Hosts the explore web app screen in a single ExploreContainerFragment built from the launching
 * intent's extras. Those extras decide whether the screen is the web app root. Root status sets
 * the container type, whether the FYI header button shows, the navigation icon and the toolbar
 * height. The header is rebuilt whenever the account list changes, through a listener added in
 * onResumeGuarded and removed in onPause.
 */
package com.lannelor.impact.explore;

import account.AccountsListListener;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;

import control.Control;

public final class ExploreWebAppActivity extends BaseLeafWebActivityAccountSelectorAware<ExploreContainerFragment> {

    /**
     * Rebuilds the header so that the title and toolbar reflect the changed account list.
     */
    private final AccountsListListener m_accountListener = new AccountsListListener() {
        @Override
        public void onAccountListChanged() {
            setupHeader();
        }
    };
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // A non-root screen uses the IMPACT container type; this is set before
        // super.onCreateGuarded runs the base creation.
        if(!ExploreContainerFragment.Companion.isWebAppRoot(getIntent().getExtras())) {
            setRootContainerType(BaseActivity.ContainerType.IMPACT);
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        Control.instance().addAccountListener(m_accountListener);
    }

    @Override
    public void onPause() {
        // The listener is removed before super.onPause, which keeps the add in onResumeGuarded and
        // the remove here paired for each resume and pause.
        Control.instance().removeAccountListener(m_accountListener);

        super.onPause();
    }

    @Override
    public ExploreContainerFragment createFragment() {
        ExploreContainerFragment fragment = new ExploreContainerFragment();
        // The fragment gets the same extras, so the fragment and the activity agree on root status
        // and on the feedback screen name.
        fragment.setArguments(getIntent().getExtras());

        return fragment;
    }

    @Override
    public boolean showHeaderFyiButton() {
        return ExploreContainerFragment.Companion.isWebAppRoot(getIntent().getExtras());
    }

    @Override
    public String screenNameForFeedback() {
        return ExploreContainerFragment.Companion.screenNameForFeedback(getIntent().getExtras());
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_impact_dashboard;
    }

    @Override
    public void setupHeader() {
        final ExploreContainerFragment fragment = fragment();
        if (fragment != null) {
            // Title and toolbar behavior are taken from the fragment only when it exists; the
            // toolbar setup below runs either way.
            setTitle(fragment.getTitle(), fragment.getTitleView());
            setBehaviors(fragment.toolbarBehavior(), true);
        }

        final TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            // The navigation root shows the default menu opener; any other screen shows a back
            // arrow.
            toolbar.setNavigationType(
                    isNavigationRoot()
                            ? TwsToolbar.defaultMenuOpener()
                            : TwsToolbar.NavDefaultDrawable.BACK
            );
            // A non-root screen forces the standard material action bar height onto the toolbar's
            // layout params.
            if(!ExploreContainerFragment.Companion.isWebAppRoot(getIntent().getExtras())) {
                ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                if (params != null) {
                    params.height = L.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);
                }
            }

        }

        // Search is hidden on every header setup, whatever the fragment state.
        setSearchVisibility(View.GONE);
    }

    public final AccountsListListener getM_accountListener() {
        return m_accountListener;
    }
}
