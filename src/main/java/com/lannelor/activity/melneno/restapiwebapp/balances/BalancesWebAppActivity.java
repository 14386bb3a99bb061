/*
 * Activity that hosts the balances container fragment under a custom title layout, passing the
 * launching intent's extras down to the container.
 */
package com.lannelor.activity.melneno.restapiwebapp.balances;

import com.lannelor.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import com.lannelor.handydsa.R;

public class BalancesWebAppActivity extends BaseLeafWebActivityAccountSelectorAware<BalancesContainerFragment> {

    @Override
    public BalancesContainerFragment createFragment() {
        BalancesContainerFragment balancesFragment = new BalancesContainerFragment();
        // Because these extras become the container's arguments, and the container hands them to
        // getInstance, the child fragment sees the same launch options.
        balancesFragment.setArguments(getIntent().getExtras());
        return balancesFragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_balances;
    }
}
