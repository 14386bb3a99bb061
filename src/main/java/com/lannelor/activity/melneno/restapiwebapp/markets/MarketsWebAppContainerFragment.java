/*
 * Creates the markets web app fragment inside an account-selector container and hands it the
 * container's own arguments.
 */
package com.lannelor.activity.melneno.restapiwebapp.markets;

import com.lannelor.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public final class MarketsWebAppContainerFragment extends ContainerForWebAppWithAccountSelector<MarketsWebAppFragment> {

    @Override
    public MarketsWebAppFragment createChildWebAppFragment() {
        final MarketsWebAppFragment ifragment = new MarketsWebAppFragment();
        // The same arguments bundle object is passed to the child, so the web app fragment sees
        // the extras the activity put there.
        ifragment.setArguments(getArguments());
        return ifragment;
    }
}
