/*
 * A leaf activity with an account selector hosts the markets web app container, passing its intent
 * extras on and picking a title bar layout.
 */
package com.lannelor.activity.melneno.restapiwebapp.markets;

import com.lannelor.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import com.lannelor.handydsa.R;

public final class MarketsWebAppActivity extends BaseLeafWebActivityAccountSelectorAware<MarketsWebAppContainerFragment> {

    @Override
    public MarketsWebAppContainerFragment createFragment() {
        final MarketsWebAppContainerFragment ifragment = new MarketsWebAppContainerFragment();
        // The intent extras become the container's arguments, and the container passes them on to
        // the child web app fragment.
        ifragment.setArguments(getIntent().getExtras());
        return ifragment;
    }

    @Override
    public boolean allowOnLayoutChanged() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        // When the activity is opened as the root, the default layout has no back button.
        // Otherwise the back variant is used.
        return openInRoot() ? R.layout.window_title_default : R.layout.window_title_default_back;
    }
}
