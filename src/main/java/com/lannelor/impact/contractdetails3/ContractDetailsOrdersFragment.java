/*
 * Orders section of the contract details screen: a ContractOrdersFragment that lists live orders
 * for one ContractRecord through an OrdersAdapter and OrdersTableModel. Its layout comes from a
 * SectionDescriptor read lazily from the fragment arguments. setRecord must be called before the
 * first view creation, because that is when the subscription is created with the current record.
 * The root view is inflated once and cached. updateContactOrders hides the whole section when
 * there are no child orders. Several base hooks are overridden with empty bodies.
 */
package com.lannelor.impact.contractdetails3;

import orders.OrderRequest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import common.AppLog;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.ActivityDescriptor;
import com.lannelor.shared.activity.base.ActivityStateManager;
import com.lannelor.shared.activity.orderlist.OrdersAdapter;
import com.lannelor.shared.activity.liveorders.LiveOrders;
import com.lannelor.shared.activity.liveorders.LiveOrdersSource;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.orders.ContractOrdersFragment;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.TableRowHolder;
import com.lannelor.shared.util.AppUtils;

import contract.ContractRecord;

public class ContractDetailsOrdersFragment extends ContractOrdersFragment<ContractDetailsSubscription> implements ContractDetailsHost {

    private SectionDescriptor m_sectionDescriptor;
    /**
     * Cached root view; later onCreateViewGuarded calls return this same instance.
     */
    private View m_rootView;
    /**
     * Handed to the subscription at creation time; null if setRecord was not called first.
     */
    private ContractRecord m_record;

    public void setRecord(ContractRecord record) {
        m_record = record;
    }

    @Override
    protected OrdersAdapter createOrdersAdapter(LiveOrdersSource source) {
        return new OrdersAdapter(getActivity(), source, this, new OrdersTableModel(), R.layout.impact_cd_order_row);
    }

    /**
     * Empty override with no super call, so the base create logic never runs for this fragment.
     */
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected ContractDetailsSubscription createSubscription(ActivityDescriptor.Arguments arguments, Object... extraArgs) {
        return new ContractDetailsSubscription(arguments, m_record);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates the view and creates the subscription; later calls return
        // the cached view whatever container is passed.
        if (m_rootView == null) {
            m_rootView = inflater.inflate(getLayoutResId(), container, false);
            getOrCreateSubscription();
        }
        return m_rootView;
    }

    @Override
    protected boolean activitySupportsWideScreen() {
        return false;
    }

    @Override
    protected void notifyRootContainerIfNeeded() {
    }

    @Override
    protected int listId() {
        return R.id.live_orders_list;
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The list is bound only if the subscription already has live orders, but the table height
        // is updated either way.
        initOrders();
        LiveOrders orders = getSubscription().getLiveOrders();
        if (orders != null) {
            initOrdersList(orders);
        }
        updateOrdersTableHeight();
    }

    public String sectionName() {
        return sectionDescriptor() != null ? sectionDescriptor().getName() : null;
    }

    @Override
    public SectionDescriptor sectionDescriptor() {
        // Read once from the arguments under the section descriptor key; if there are no arguments
        // it stays null and is looked up again on the next call.
        if (m_sectionDescriptor == null) {
            Bundle args = getArguments();
            if (args != null) {
                m_sectionDescriptor = (SectionDescriptor) args.getSerializable("impact.contractdetails.sectionDescriptor");
            }
        }
        return m_sectionDescriptor;
    }

    int getLayoutResId() {
        SectionDescriptor sd = sectionDescriptor();
        if (sd != null) {
            return sd.layoutResId();
        } else {
            AppLog.error("BaseContractDetailsFragment.getLayout section descriptor is null");
            // After logging, Integer.MIN_VALUE is returned as the layout id.
            return Integer.MIN_VALUE;
        }
    }

    @Override
    public void setContainer(ContractContainer container) {
    }

    @Override
    protected ActivityStateManager activityStateMask() {
        // Returns null when the hosting activity is not a BaseActivity.
        return (getActivity() instanceof BaseActivity) ? ((BaseActivity) getActivity()).states() : null;
    }

    @Override
    protected void openOrderEditActivity(OrderRequest blTicket, Double updatedPrice) {
        // When getActivityIfSafe returns null the edit screen is not opened, and the failure is
        // only logged.
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            Intent intent = BaseOrderEditFragment.getStartIntent(activity, blTicket, true, updatedPrice);
            // Launched through roRwSwitchLogic rather than a direct startActivity call.
            roRwSwitchLogic().launch(intent);
        } else {
            AppLog.error("ContractDetailsOrdersFragment.openOrderEditActivity: failed due none-safe state");
        }
    }

    @Override
    public void updateContactOrders() {
        // The table height is recalculated only when there are child orders, and the root view's
        // visibility follows the same flag, so the section disappears when empty.
        boolean hasOrders = hasChildOrders();

        if (hasOrders) {
            updateOrdersTableHeight();
        }

        AppUtils.setVisible(m_rootView, hasOrders);
    }

    @Override
    protected void childNavigation(boolean nativeOrders) {
    }

    /**
     * Table model for rows inflated from impact_cd_order_row, with each row view wrapped in an
     * OrdersRowHolder.
     */
    public static class OrdersTableModel extends BaseTableModel {

        OrdersTableModel() {
            super(100, 3, -1, new String[] { "" });
        }

        @Override
        public TableRowHolder createRowHolder(View root) {
            return new OrdersRowHolder(root);
        }
    }
}
