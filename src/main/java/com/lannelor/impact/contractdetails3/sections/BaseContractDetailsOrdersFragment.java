/*
 * Base for section fragments that show a contract's live orders table, built on
 * ContractOrdersFragment with a ContractDetailsOrderSubscription. The root view is inflated once
 * and cached until onDestroyViewGuarded clears it. The subscription is fetched at that first
 * inflation, so onViewCreatedGuarded can bind the orders list to its model. updateContactOrders
 * shows the whole root only while child orders exist. Subclasses supply the layout through
 * getLayoutResId, and setRecord stores the record they work with.
 */
package com.lannelor.impact.contractdetails3.sections;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.orders.ContractOrdersFragment;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.util.BaseUIUtil;

import contract.SecType;

import control.AllowedFeatures;
import control.Record;

import orders.OrderDataRecord;

import utils.S;

public abstract class BaseContractDetailsOrdersFragment extends ContractOrdersFragment<ContractDetailsOrderSubscription> {
    protected View m_rootView;
    protected Record m_record;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @NonNull
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A cached root is reused as is. Only the first inflation also creates the subscription
        // that getSubscription reads in onViewCreatedGuarded.
        if (m_rootView == null) {
            m_rootView = inflater.inflate(getLayoutResId(), container, false);
            getOrCreateSubscription();
        }
        return m_rootView;
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        initOrders();

        final ContractDetailsOrderSubscription contractDetailsOrderSubscription = getSubscription();
        if (contractDetailsOrderSubscription != null) {
            // With no subscription the list is not bound, but the table height is still updated.
            initOrdersList(contractDetailsOrderSubscription.getModel());
        }
        updateOrdersTableHeight();
    }

    @Override
    public void onDestroyViewGuarded() {
        // The table is unbound before the cached root is dropped, so the next onCreateViewGuarded
        // inflates and binds a fresh view.
        unbindTable();
        m_rootView = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onResumeGuarded() {
        // Recurring-investment data is refreshed before the parent's resume work runs.
        RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(requireContext());
        super.onResumeGuarded();
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public ActivityStateMask activityStateMask() {
        // Returns null when the host is missing or is not a BaseActivity.
        return getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).states() : null;
    }

    @Override
    public void notifyRootContainerIfNeeded() {
    }

    @Override
    public boolean activitySupportsWideScreen() {
        // Always false, whatever the device width.
        return false;
    }

    @Override
    public void openOrderEditActivity(OrderDataRecord record, Double price) {
        // The activity may be null when the fragment is not in a usable state; then nothing opens
        // and only an error is logged.
        FragmentActivity activity = getActivityIfSafe();
        if (activity != null) {
            SecType secType = SecType.get(record.secType());
            // In impact builds, a security type that impact order edit does not support gets an
            // explanatory bottom sheet instead of the editor.
            if (AllowedFeatures.impactBuild() && !SecType.supportedByImpactOrderEdit(secType)) {
                UnsupportedOrderBottomSheetFragment.newInstance(record).show(getParentFragmentManager());
            } else {
                Intent intent = BaseOrderEditFragment.getStartIntent(activity, record, Boolean.TRUE, price);
                // The editor is started through the read-only/read-write switch logic in
                // read-write mode.
                roRwSwitchLogic().startActivityRwMode(intent);
            }
        } else {
            S.err("ContractDetailsOrdersFragment.openOrderEditActivity: failed due none-safe state");
        }

    }

    @Override
    public void childNavigation(boolean enable) {

    }

    @Override
    public void updateContactOrders() {
        // The table height is recalculated only when it will be shown; with no child orders the
        // whole root is gone.
        boolean isVisible = hasChildOrders();
        if (isVisible) {
            updateOrdersTableHeight();
        }
        BaseUIUtil.visibleOrGone(m_rootView, isVisible);
    }

    public abstract int getLayoutResId();

    /**
     * Only stored here; subclasses read m_record, for example when building their subscription.
     */
    public void setRecord(final Record record) {
        m_record = record;
    }

}
