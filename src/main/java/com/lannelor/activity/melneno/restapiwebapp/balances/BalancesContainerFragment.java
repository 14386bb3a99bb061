/*
 * Account-selector container for the balances screen: it builds its child web-app fragment from
 * its own arguments and reports a fixed value for accountChooserAllocations.
 */
package com.lannelor.activity.melneno.restapiwebapp.balances;

import com.lannelor.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public class BalancesContainerFragment extends ContainerForWebAppWithAccountSelector<BalancesWebAppFragment> {

    @Override
    public BalancesWebAppFragment createChildWebAppFragment() {
        return BalancesWebAppFragment.getInstance(getArguments());
    }

    @Override
    public long accountChooserAllocations() {
        return 4L;
    }
}
