/*
 * Adds a status colour view to the base order holder: after the base binding, any order row paints
 * the status view with that row's background colour.
 */
package com.lannelor.shared.activity.contractdetails;

import amc.datamodel.orders.BaseOrderRow;
import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.liveorders.StatusView;

public class ContractOrderViewHolder extends BaseContractOrderViewHolder {

    public final StatusView m_status;

    public ContractOrderViewHolder(View v, boolean addChildOrderShiftViewHolder) {
        super(v, addChildOrderShiftViewHolder);
        m_status = v.findViewById(R.id.view_status);

    }

    private void setupStatusColor(BaseOrderRow row) {
        int bgColor = row.getBgColor();
        m_status.setColor(bgColor, true);
    }

    @Override
    public void update(BaseTableRow modelRow) {
        super.update(modelRow);

        // The base update skips auxiliary rows, but this check does not, so those rows still get
        // their status colour.
        if (!(modelRow instanceof BaseOrderRow)) {
            return;
        }

        BaseOrderRow row = (BaseOrderRow) modelRow;

        setupStatusColor(row);
    }

}
