/*
 * Adapts the shared live-orders list for one contract, picking the row layout by UI variant and
 * hiding the header.
 */
package com.lannelor.impact.transactionhistory;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.activity.liveorders.LiveOrdersAdapter;
import com.lannelor.shared.ui.table.BaseLayoutManager;

import control.AllowedFeatures;

public class ImpactLiveOrdersAdapter extends LiveOrdersAdapter {
    public ImpactLiveOrdersAdapter(IBaseFragment fragment, ContractLiveOrdersTableModel model){
        // AllowedFeatures.useHsbcUi() picks the HSBC row layout when true and the default row
        // layout otherwise.
        super(fragment, model, AllowedFeatures.useHsbcUi() ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row, BaseLayoutManager.getImpactOrdersLayout());

    }

    @Override
    public boolean showHeader() {
        return false;
    }

}
