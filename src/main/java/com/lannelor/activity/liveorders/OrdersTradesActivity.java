/*
 * Hosts a single OrdersTradesFragment, built from the launching intent's extras. It forwards
 * navigation, back, search, trade-launchpad, snackbar and config-menu events to that fragment.
 * When the fragment is absent or does not consume an event, the base activity behaviour applies.
 * openInRoot() shapes navigation: when it is false, the nav button acts as back, the toolbar shows
 * a back arrow and the search view is hidden.
 */
package com.lannelor.activity.liveorders;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.orderstrades.ITransactionsContainer;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.ui.TwsToolbar;

import java.util.ArrayList;
import java.util.List;

public class OrdersTradesActivity
extends BaseSingleFragmentActivity<OrdersTradesFragment>
implements IConditionalNavigationRootActivity, ITradeLaunchpadProcessor, ITransactionsContainer {

    /**
     * True when the extras carry either a contract/exchange id or local search text; both checks
     * tolerate missing extras.
     */
    public boolean isInSearchMode() {
        return OrdersTradesUtils.isSearchByConIdEx(getIntent().getExtras())
            || OrdersTradesUtils.isSearchBySymbol(getIntent().getExtras());
    }

    @Override
    public void registerFragment(final Fragment fragment) {
        super.registerFragment(fragment);
        // Once the base class has registered the fragment, its early subscription setup is started
        // straight away, guarded because fragment() may still be null.
        if (fragment() != null) {
            fragment().earlySubscriptionInit();
        }
    }

    @Override
    public OrdersTradesFragment createFragment() {
        final OrdersTradesFragment orders = new OrdersTradesFragment();
        // The fragment gets the activity's extras as its arguments, so the destination-tab and
        // search keys read by OrdersTradesUtils reach it.
        orders.setArguments(getIntent().getExtras());
        return orders;
    }
    
    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_orders_and_trades_3dot;
    }

    @Override
    public boolean isNavigationRoot() {
        // With a fragment, both it and openInRoot() must agree before the screen counts as a
        // navigation root; without one, openInRoot() alone decides.
        if (fragment() != null) {
            return fragment().isNavigationRoot() && openInRoot();
        }
        return openInRoot();
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        final OrdersTradesFragment fragment = fragment();
        if (fragment != null) {
            // Wires the toolbar's configure button into the fragment; requireViewById throws if
            // the layout lacks that id.
            fragment.setConfigBtn(requireViewById(R.id.configure));
        } else {
            logger().err(".onCreateGuarded: cannot find fragment for orders trades");
        }
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void onNavMenuClick(final View v) {
        final OrdersTradesFragment fragment = fragment();
        // The fragment gets the first chance and returns true when it handled the click.
        if ((fragment == null) || !fragment.onNavMenuClick(v)) {
            // When not opened at the root, the nav button behaves like back instead of opening the
            // navigation menu.
            if (!openInRoot())
                super.onBackPressed();
            else
                super.onNavMenuClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        final OrdersTradesFragment fragment = fragment();
        if ((fragment == null) || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean processTradeLaunchpadClick(final OrdersTradesPageType page) {
        final OrdersTradesFragment fragment = fragment();
        if (fragment != null) {
            fragment.processTradeLaunchpadClick(page);
        }
        // Reports the click as handled even when there is no fragment to pass it to.
        return true;
    }

    @Override
    public void orderSubmitSnackbarAction() {
        if (fragment() != null) {
            fragment().orderSubmitSnackbarAction();
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        final List<PageConfigContext> list;
        if (fragment() != null) {
            list = fragment().configItemsList();
        } else {
            list = null;
        }
        // Never returns null: a missing fragment or a null list from it becomes an empty list.
        return (list == null) ? new ArrayList<PageConfigContext>() : list;
    }

    @Override
    public void startSearch() {
        final OrdersTradesFragment fragment = fragment();
        if (fragment != null) {
            fragment.startSearch(this);
        }
    }

    @Override
    public void setNavigationType(final TwsToolbar.NavDefaultDrawable type) {
        final TwsToolbar.NavDefaultDrawable floatingViewType;
        // Outside the root, the requested drawable is ignored and BACK is always used.
        if (openInRoot())
            floatingViewType = type;
        else
            floatingViewType = TwsToolbar.NavDefaultDrawable.BACK;
        super.setNavigationType(floatingViewType);
    }

    @Override
    public void setSearchVisibility(final int visibility) {
        final TwsToolbar tb = getTwsToolbar();
        if (tb != null) {
            final View searchView = tb.getSearchView();
            if (searchView != null) {
                final int finalVis;

                // Outside the root, the search view is forced to GONE whatever visibility was
                // requested.
                if (openInRoot())
                    finalVis = visibility;
                else
                    finalVis = View.GONE;

                searchView.setVisibility(finalVis);
            }
        }
    }
}
