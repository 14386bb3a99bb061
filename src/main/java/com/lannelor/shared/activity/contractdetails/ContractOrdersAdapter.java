/*
 * Table adapter over a live-orders model for the contract details orders list, with rows built by
 * ContractOrderViewHolder. After each change or invalidate notification, it compares the row count
 * with the last count it reported. When the count differs, it calls the listener on the UI thread.
 */
package com.lannelor.shared.activity.contractdetails;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.liveorders.LiveOrdersTableModel;
import com.lannelor.shared.activity.orders.IContractOrdersListener;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;

public class ContractOrdersAdapter extends BaseTableModelAdapter {

    public final IContractOrdersListener m_contractOrdersListener;
    /**
     * Starts at -1 so the first notification always reaches the listener, even for zero rows.
     */
    public int m_lastOrdersNum = -1;

    public ContractOrdersAdapter(Activity activity, LiveOrdersTableModel model, IContractOrdersListener cl) {
        this(activity, model, cl, new OrderColumn(), R.layout.contract_details_order_row_new);
    }

    public ContractOrdersAdapter(Activity activity, LiveOrdersTableModel model, IContractOrdersListener cl,
                                    Column columnClass, int viewResourceId) {
        super(activity, model, viewResourceId, columnClass);
        m_contractOrdersListener = cl;
    }

    @Override
    public BaseTableModel createTableModel(BaseTableModelAdapter adapter) {
        // Returns null; the model is the one passed to the constructor.
        return null;
    }

    @Override
    public boolean useCompactEmptyView() {
        return true;
    }

    @Override
    public void notifyChange() {
        super.notifyChange();
        updateOrdersIfNeeded();
    }

    @Override
    public void notifyInvalidate() {
        super.notifyInvalidate();
        updateOrdersIfNeeded();
    }

    /**
     * For example, with 3 rows and a last count of 2, it posts a task that calls the listener and
     * then records 3. The count is recorded only when the posted task runs.
     */
    public final void updateOrdersIfNeeded() {
        // update contract orders here
        final int size = getCount();
        if (size != m_lastOrdersNum) {
            activity().runOnUiThread(() -> {
                m_contractOrdersListener.updateContactOrders();
                m_lastOrdersNum = size;
            });
        }
    }

    public static class OrderColumn extends Column {

        public OrderColumn() {
            super(100, Gravity.LEFT, -1, new String[]{""});
        }

        @Override
        public ViewHolder createViewHolder(View view) {
            // true attaches a child-order shift holder to each row.
            return new ContractOrderViewHolder(view, true);
        }

    }

}
