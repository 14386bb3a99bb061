/*
 * Hosts an OrderEditFragment for entering or editing an order and hands most work over to it. Back
 * handling, navigating away, post-trade, order size and config items all go through the fragment.
 * The content is wrapped in a sliding pane with a chart trader on the right when that feature is
 * allowed. After the activity is recreated, the fragment's subscription is pointed at the new
 * fragment again.
 */
package com.lannelor.activity.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.main.IAwayNavigationActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.orders.IOrderSizeAcceptor;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.QueryContractStarter;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class OrderEditActivity extends BaseOrderEditActivity<OrderSubscription, OrderEditFragment> implements IAwayNavigationActivity, IOrderSizeAcceptor {
    @Override
    public int customTitleLayoutId() {
        // An intent that carries an OCA group id gets a title bar without the search control.
        if(getIntent().hasExtra("com.lannelor.act.order.oca_group_id")) {
            return R.layout.window_title_spinner_back_no_search;
        }
        return R.layout.window_title_spinner_back;
    }


    @Override
    public OrderEditFragment createFragment() {
        OrderEditFragment orderEditFragment = new OrderEditFragment();
        // The fragment gets the launching intent's extras as its arguments.
        orderEditFragment.setArguments(getIntent().getExtras());
        return orderEditFragment;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);

        // Only on recreation: the restored subscription is given the new fragment as its
        // order-edit provider; either one may be null, and then this is skipped.
        if (savedInstanceState != null) {
            OrderSubscription subscription = getFragmentSubscription();
            OrderEditFragment fragment = fragment();

            if (subscription != null && fragment != null) {
                subscription.updateOrderEditProvider(fragment);
            }
        }

        // The keyboard starts hidden, and the window resizes instead of panning when it appears.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void setupNavigationViewClickListener(){
        // The toolbar's back arrow goes through onKeyDown, so it closes an open chart pane first,
        // exactly as the hardware back key does.
        getTwsToolbar().getNavigationView().setOnClickListener(view -> onKeyDown(KeyEvent.KEYCODE_BACK, null));
    }

    public OrderSubscription getFragmentSubscription() {
        return fragment().getSubscription();
    }

    @Override
    public void childNavigation(boolean isChildEnabled) {
        getFragmentSubscription().childNavigation(isChildEnabled);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When allowed, back first closes an open right sliding pane; otherwise it asks the
        // fragment to navigate away. Either way the key is consumed, and only other keys reach
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK && (BaseActivity.isKeyDownAllowed(keyCode, this, this, navigationDrawer()))) {

            final SlidingPaneLayout pane = fragment().slidingPanel();
            if (pane != null) {
                boolean isPaneOpen = pane.isOpen();
                if (ChartTraderModel.extraLogs()) {
                    S.debug("slidingPanel.isOpen=" + isPaneOpen);
                }
                if (isPaneOpen) {
                    fragment().closeRightPanel();
                    return true;
                }
            }

            fragment().navigateAway();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Both preset-editor request codes are handled before super, which is called for every
        // result.
        if (requestCode == ActivityRequestCodes.START_PRESET_EDITOR_ASK) {
            showDialog(139);
        } else if (requestCode == ActivityRequestCodes.START_PRESET_EDITOR_RESTART) {
            fragment().restartActivityWithRestartIntent();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }


    @Override
    public void navigateAway(Runnable onNavigated) {
        fragment().navigateAway(onNavigated);
    }

    public void startPostTrade() {
        fragment().startPostTrade();
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        // Extras from the new intent replace the inner fragment's arguments.
        fragment().getFragment().setArguments(intent.getExtras());
    }


    @Override public void invokeFullSearch(String query) {
        // The contract search starts only after the fragment has finished navigating away.
        fragment().navigateAway(() -> {
            char side = getSide();
            // anything other than buy or sell falls back to buy
            char searchSide = (side == 'B' || side == 'S') ?
                side :
                'B';

            startActivity(QueryContractStarter.searchIntentForOrderCreation(this, searchSide, query, true));
        });

    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Returns an empty list, never null, when there is no fragment or it has no items.
        @Nullable List<PageConfigContext> configItemsList = fragment() != null
            ? fragment().configItemsList()
            : null;

        return (configItemsList == null) ? new ArrayList<>() : configItemsList;
    }

    @Override
    public View wrapContentPanelIfNeeded(View content) {
        return super.wrapContentPanelIfNeeded(wrapInSlidingPaneIfNeeded(content));
    }


    /**
     * When chart trading is allowed, the content goes into the panel's main slot and a chart
     * trader layout into its right slot; otherwise the view is returned unchanged.
     */
    private View wrapInSlidingPaneIfNeeded(View view) {
        if (Control.instance().allowedFeatures().allowChartTrader()) {
            final View slidingPanel = getLayoutInflater().inflate(R.layout.right_sliding_panel, null);
            ((FrameLayout) slidingPanel.findViewById(R.id.sliding_main)).addView(view);
            final View rightChartTrader = getLayoutInflater().inflate(R.layout.chart_trader, null);
            ((FrameLayout) slidingPanel.findViewById(R.id.sliding_right)).addView(rightChartTrader);
            return slidingPanel;
        }
        return view;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // When a chart price selector attaches, the fragment in the holder, assumed to be an
        // OrderEditFragment, is synced with its subscription.
        if (fragment instanceof ChartPriceSelectFragment) {
            Fragment target = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            if (target != null) {
                ((OrderEditFragment) target).syncChartPriceSelectSubscription((ChartPriceSelectFragment) fragment);
            }
        }
    }


    @Override public boolean canShowNavigationCes() { return false; }
    @Override public int listId() { return R.id.live_orders_list; }
    @Override public boolean supportsTooltips() { return true; }

    @Override
    public void setOrderSize(double orderSize) {
        // The size is dropped if no fragment exists yet.
        OrderEditFragment fragment = fragment();
        if (fragment != null) {
            fragment.setOrderSize(orderSize);
        }
    }
}
