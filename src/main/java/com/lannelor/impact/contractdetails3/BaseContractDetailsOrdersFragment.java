/*
 * Base for the orders section on the contract details screen, built on the shared contract orders
 * list. It inflates a subclass-provided layout once, keeps it in m_rootView and creates the
 * subscription at that moment. After view creation it initialises the list from the subscription's
 * order list and sizes the table. Resume attaches the order cache before the parent resume logic,
 * and the root view is shown only while child orders exist. Opening an order either shows an
 * unsupported-order sheet or launches the edit screen, depending on a feature flag and the
 * security type.
 */
package com.lannelor.impact.contractdetails3;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.orders.ContractOrdersFragment;

import contract.SecType;

import core.FeatureFlags;
import core.MarketDataRecord;

import views.ViewUtils;

import logging.AppLogger;

import orderentry.OrderRequest;

import orders.OrderList;

import execution.OrderCache;

import subscription.StateMask;

public abstract class BaseContractDetailsOrdersFragment extends ContractOrdersFragment<ContractOrdersSubscription> {
    /**
     * Set from outside through setRecord; subclasses read it, for example when building their
     * subscription.
     */
    public MarketDataRecord m_record;
    public View m_rootView;

    public void setRecord(MarketDataRecord data) {
        m_record = data;
    }

    @Override
    public StateMask activityStateMask() {
        // Returns null when the hosting activity is not a BaseActivity.
        return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).states() : null;
    }

    @Override
    public void childNavigation(boolean noOrders) {
        // has no effect
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }


    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflates only on the first call; later calls return the same m_rootView, and the
        // subscription is created alongside that first inflation.
        if (m_rootView == null) {
            m_rootView = inflater.inflate(getLayoutResId(),
                    parent, false);
            getOrCreateSubscription();
        }
        return m_rootView;
    }

    @Override
    public void onResumeGuarded() {
        // Attaches the order cache to the context before the parent resume logic runs.
        OrderCache.instance().attach(requireContext());
        super.onResumeGuarded();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        initOrders();

        OrderList orderList = getSubscription().orderList();
        // Skips initOrdersList when the subscription has no order list yet, but still updates the
        // table height.
        if (orderList != null){
            initOrdersList(orderList);
        }
        updateOrdersTableHeight();
    }

    @Override
    public void openOrderEditActivity(OrderRequest orderRequest, Double stopPrice) {

        FragmentActivity activity = getActivityIfSafe();
        if (activity != null) {
            SecType secType = SecType.of(orderRequest.getSecTypeCode());
            // With the check flag on, an unsupported security type opens a bottom sheet instead of
            // the editor; with the flag off, every order goes to the editor.
            if (FeatureFlags.isOrderTypeCheckEnabled() && !SecType.isSupported(secType)) {
                UnsupportedOrderBottomSheetFragment
                        .newInstance(orderRequest)
                        .show(getParentFragmentManager());
            } else {
                Intent intent = BaseOrderEditFragment.getStartIntent(activity, orderRequest, true , stopPrice);
                roRwSwitchLogic().launch(intent);
            }
        } else {
            // If the activity is not safe to use, nothing opens and only an error is logged.
            AppLogger.error("ContractDetailsOrdersFragment.openOrderEditActivity: failed due none-safe state");
        }
    }

    @Override
    public void notifyRootContainerIfNeeded() {
    }

    @Override
    public void updateContactOrders(){
        // Recomputes the table height when orders exist, before the root is shown; with no orders
        // the whole root view is hidden.
        boolean hasOrders= hasChildOrders();
        if (hasOrders) {
            updateOrdersTableHeight();
        }
        ViewUtils.setVisible(m_rootView, hasOrders);
    }

    @Override
    public boolean activitySupportsWideScreen() {
        return false;
    }

    /**
     * Layout used for the one-time inflation in onCreateViewGuarded.
     */
    public abstract int getLayoutResId();
}
