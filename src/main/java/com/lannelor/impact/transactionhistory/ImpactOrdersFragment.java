/*
 * Changes three things in the orders fragment. The adapter it builds sets a specific status filter
 * on the model's orders logic. The show-all switch only resubscribes. The list is drawn without
 * dividers.
 */
package com.lannelor.impact.transactionhistory;

import amc.datamodel.orders.ContractLiveOrdersLogic;
import amc.datamodel.orders.LiveOrdersLogic;

import android.view.View;
import android.widget.ListView;

import com.lannelor.activity.liveorders.OrdersFragment;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.activity.liveorders.LiveOrdersAdapter;
import com.lannelor.shared.util.BaseUIUtil;

import orders.OrdersStatusFilter;

public class ImpactOrdersFragment extends OrdersFragment {

    @Override
    public LiveOrdersAdapter createAdapter(ContractLiveOrdersTableModel model) {
        LiveOrdersLogic contractLiveOrdersLogic = (LiveOrdersLogic) model.helper();
        ((ContractLiveOrdersLogic) contractLiveOrdersLogic).ordersStatusFilter(OrdersStatusFilter.buildSpecificFilter());

        return new ImpactLiveOrdersAdapter(this, model);
    }

    @Override
    public void onShowAllSwitch(boolean isChecked) {
        LiveOrdersLogic contractLiveOrdersLogic = (LiveOrdersLogic) getSubscription().model().helper();

        // Switching off does nothing. Switching on resubscribes, and the data stays under the
        // filter set in createAdapter.
        if(isChecked)
            contractLiveOrdersLogic.subscribeData(); // already filtered
    }

    @Override
    public View initList() {
        View listView = super.initList();
        // Only a ListView has its divider removed; any other view from initList is returned
        // unchanged.
        if (listView instanceof ListView){
            BaseUIUtil.removeDivider(((ListView) listView));
        }
        return listView;
    }
}
