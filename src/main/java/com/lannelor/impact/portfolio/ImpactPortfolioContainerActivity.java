/*
 * Hosts the portfolio container fragment, giving it the intent extras as arguments and taking the
 * window title from it on every resume.
 */
package com.lannelor.impact.portfolio;

import com.lannelor.activity.portfolio.BasePortfolioContainerActivity;
import com.lannelor.handydsa.R;
import com.lannelor.util.RootActivityDescription;

public class ImpactPortfolioContainerActivity extends BasePortfolioContainerActivity<ImpactPortfolioContainerFragment>
{

    @Override
    public ImpactPortfolioContainerFragment createFragment()
    {
        ImpactPortfolioContainerFragment fragment = new ImpactPortfolioContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean enableImpactTradeLaunchpad()
    {
        // The launchpad is on only when this activity is the navigation root and both the base
        // class and the fragment agree; the fragment is asked only if the first two checks pass.
        return isNavigationRoot() && super.enableImpactTradeLaunchpad() && fragment().enableImpactTradeLaunchpad();
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();
        // The title is read from the fragment on every resume, so changes the fragment makes while
        // paused appear on return.
        setTitle(fragment().getTitle(), fragment().getTitleView());
    }

    @Override
    public RootActivityDescription description()
    {
        return new RootActivityDescription(ImpactPortfolioContainerActivity.class);
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.impact_window_title_portfolio_container;
    }

}
