/*
 * Hosts a PortfolioContainerFragment, passing the launch intent's extras on as its arguments, and
 * lets the fragment supply the config menu items when one exists.
 */
package com.lannelor.activity.portfolio;

import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.util.RootActivityDescription;

import java.util.List;

public class PortfolioContainerActivity extends BasePortfolioContainerActivity<PortfolioContainerFragment> {

    @Override
    public PortfolioContainerFragment createFragment() {
        final PortfolioContainerFragment fragment = new PortfolioContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public RootActivityDescription description() {
        return new RootActivityDescription(PortfolioContainerActivity.class);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = super.configItemsList();
        PortfolioContainerFragment fragment = fragment();
        // Falls back to the base list only when there is no fragment; otherwise the base list is
        // dropped in favour of the fragment's.
        return fragment != null ? fragment.configItemsList() : list;
    }
}
