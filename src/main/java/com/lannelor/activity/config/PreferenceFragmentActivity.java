/*
 * Base activity for a single preference fragment that can act either as a navigation root or as a
 * pushed screen, depending on openInRoot(). The same check chooses both the toolbar icon and what
 * a tap on it does: open the menu when it is a root, or go back otherwise.
 */
package com.lannelor.activity.config;

import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.shared.ui.TwsToolbar;

public abstract class PreferenceFragmentActivity<U extends IBaseFragment> extends BaseSingleFragmentActivity<U> implements IConditionalNavigationRootActivity
{
    @Override
    public boolean isNavigationRoot()
    {
        return openInRoot();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);
        // The toolbar must already exist here, which is why this runs after super.onCreateGuarded.
        getTwsToolbar().setNavigationType(isNavigationRoot() ? TwsToolbar.defaultMenuOpener() : TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public void onNavMenuClick(View v)
    {
        if (openInRoot())
        {
            super.onNavMenuClick(v);

        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override public boolean supportsTheming()
    {
        return true;
    }
}
