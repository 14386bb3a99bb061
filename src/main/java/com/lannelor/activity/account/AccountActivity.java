/*
 * Hosts a single AccountFragment and adapts the window to whether openInRoot() holds. As the
 * navigation root it uses the title layout without back and search, stays opaque and lets the
 * nav-menu button do the base behaviour. Otherwise it is transparent and that button acts as back.
 * Config menu items come from the hosted fragment.
 */
package com.lannelor.activity.account;

import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.base.INavigationRootActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;

import java.util.List;

public class AccountActivity extends BaseSingleFragmentActivity implements INavigationRootActivity, IConditionalNavigationRootActivity {
    @Override
    public int customTitleLayoutId() {
        return openInRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_search_3dot;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean isTransparent() {
        return !openInRoot();
    }

    @Override
    public void onNavMenuClick(View v) {
        if (openInRoot())
            super.onNavMenuClick(v);
        else
            onBackPressed();
    }

    @Override
    public IBaseFragment createFragment() {
        AccountFragment fragment = new AccountFragment();
        // The fragment receives the extras the activity was started with, so launch parameters
        // reach it.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // The cast relies on fragment() returning the instance built by createFragment.
        AccountFragment fragment = (AccountFragment) fragment();
        return fragment.configItemsList();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
