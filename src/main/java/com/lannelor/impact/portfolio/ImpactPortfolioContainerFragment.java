/*
 * Runs the Impact portfolio pager: each tab gets the prominent toggle layout and takes its title
 * and content description from the page adapter. Selecting a page asks a TradeLaunchpadActivity
 * host to refresh its trade launchpad button, and the launchpad is turned off while the
 * IMPACT_LENS page is shown. The feedback screen name depends on the selected page. Account
 * spinner holders are built for each host toolbar on resume and stopped and dropped on pause and
 * destroy.
 */
package com.lannelor.impact.portfolio;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.TradeLaunchpadActivity;
import com.lannelor.activity.portfolio.BasePortfolioContainerFragment;
import com.lannelor.activity.portfolio.PortfolioPages;
import com.lannelor.handydsa.R;
import com.lannelor.impact.app.base.ImpactActivityLogic;
import com.lannelor.shared.account.oe2.Oe2AccountSpinnerHolder;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ImpactPortfolioContainerFragment extends BasePortfolioContainerFragment<BasePortfolioContainerFragment.BasePortfolioContainerSubscription> {

    /**
     * Holds one spinner holder per host toolbar. Clearing it on pause keeps repeated resume and
     * pause cycles from piling up holders on the same toolbars.
     */
    private final List<Oe2AccountSpinnerHolder> m_accountSpinnerHolder = new ArrayList<>();

    /**
     * createPageChangeListener returns this field itself, so each call hands out the same callback
     * instance.
     */
    private final ViewPager2.OnPageChangeCallback m_pageChangeListener = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageSelected(int position) {
            try {
                // The cast throws ClassCastException when the host is some other activity, and
                // that case is only logged.
                final TradeLaunchpadActivity activity = (TradeLaunchpadActivity) getActivity();
                activity.invalidateTradeLaunchpadFAB();
            } catch (ClassCastException ce) {
                logger().err("It looks like we started using ImpactPortfolioContainerFragment in a not TradeLaunchpadActivity as well.", ce);
            }
        }
    };

    @Override
    public TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
        // The custom tab view is set even while pageAdapter() is null, and text and content
        // description are filled only once an adapter exists.
        return (tab, position) -> {
            final PagerAdapter pageAdapter = pageAdapter();
            tab.setCustomView(R.layout.impact_prominent_toggle_tab_button);
            if (pageAdapter != null) {
                tab.setText(pageAdapter.getPageTitle(position));
                tab.setContentDescription(pageAdapter.getPageContentDescription(position));
            }
        };
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // An empty list means this container offers no config menu items.
        return new ArrayList<>();
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        // Narrows the base check with one condition: if the base allows the launchpad but
        // IMPACT_LENS is selected, the result is false.
        return super.enableImpactTradeLaunchpad() && PortfolioPages.IMPACT_LENS != currentSelectedPage();
    }

    @Override
    public String screenNameForFeedback() {
        // Pages other than the three listed get a null screen name.
        final PortfolioPages portfolioPage = currentSelectedPage();
        if (portfolioPage == PortfolioPages.POSITIONS) {
            return "Portfolio";
        } else if (portfolioPage == PortfolioPages.IMPACT_LENS) {
            return "Impact Dashboard";
        } else if (portfolioPage == PortfolioPages.FIN_LENS) {
            return "Financial Lens";
        } else {
            return null;
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Runs after the base view setup has finished.
        ImpactActivityLogic.Companion.addAccountChooserToToolbar(accessor());
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        final BaseActivity activity = (BaseActivity) getActivity();
        // When the fragment is not attached, getActivity is null and no holders are created on
        // this resume.
        if (activity != null) {
            for (Object toolbar : activity.getTwsToolbars()) {
                // Each toolbar entry is cast to View, and the holder then works on that toolbar.
                m_accountSpinnerHolder.add(new Oe2AccountSpinnerHolder(activity, (View) toolbar));
            }
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();

        // Stops account listening while the fragment is paused. The call in onDestroyGuarded
        // repeats this but does nothing when pause has already emptied the list.
        destroyAccSpinnerHolder();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();

        destroyAccSpinnerHolder();
    }

    private void destroyAccSpinnerHolder() {
        // Each holder stops listening before the list drops its reference.
        for (Oe2AccountSpinnerHolder holder : m_accountSpinnerHolder) {
            holder.stopListenAccount();
        }
        m_accountSpinnerHolder.clear();
    }

    @Override
    public ViewPager2.OnPageChangeCallback createPageChangeListener() {
        return m_pageChangeListener;
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_portfolio_container;
    }
}
