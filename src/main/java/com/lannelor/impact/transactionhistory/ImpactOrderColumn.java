/*
 * Defines the one table column for order rows, which binds each row view to an
 * ImpactContractOrderViewHolder.
 */
package com.lannelor.impact.transactionhistory;

import android.view.Gravity;
import android.view.View;

import com.lannelor.impact.contractdetails3.components.ImpactContractOrderViewHolder;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;

public class ImpactOrderColumn extends Column {
    /**
     * The arguments go to Column as given: 100, left gravity, -1 and one empty header label.
     */
    public ImpactOrderColumn() { super(100, Gravity.LEFT, -1, new String[]{""}); }

    @Override
    public ViewHolder createViewHolder(View rowView) {
        return new ImpactContractOrderViewHolder(rowView);
    }
}
