/*
 * Hosts a single ScannersListFragment and changes its look and behaviour depending on
 * openInRoot(). As the navigation root it uses the plain title layout and the base nav-menu
 * behaviour. Otherwise it is transparent, shows a back-and-search title layout, and a nav-menu
 * click goes back. Config menu items come from the fragment.
 */
package com.lannelor.activity.scanners;

import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.base.INavigationRootActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;

import java.util.List;

public class ScannersListActivity extends BaseSingleFragmentActivity<ScannersListFragment> implements INavigationRootActivity, IConditionalNavigationRootActivity
{
    @Override
    public boolean supportsTheming()
    {
        return true;
    }

    @Override
    public int customTitleLayoutId()
    {
        // The root case has no back button, so the title layout without back and search is used.
        return openInRoot() ? R.layout.window_title_default_3dot : R.layout.window_title_default_back_search_3dot;
    }

    @Override
    public boolean isNavigationRoot()
    {
        return openInRoot();
    }

    @Override
    public boolean isTransparent()
    {
        return !openInRoot();
    }

    @Override
    public void onNavMenuClick(View view)
    {
        if (openInRoot()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }

    @Override
    public ScannersListFragment createFragment()
    {
        return new ScannersListFragment();
    }

    @Override
    public List<PageConfigContext> configItemsList()
    {
        // Requires the fragment to exist by the time the config menu is built.
        return fragment().configItemsList();
    }
}
