/*
 * Base activity for screens that list a contract's live child orders in the activity's table list.
 * initOrders finds the orders label, and initOrdersList builds a ContractOrdersAdapter over a
 * LiveOrdersTableModel once, hooks it to the list and then binds the table. Data changes arrive
 * through updateContactOrders, which resizes the list and shows the label only when rows exist. A
 * row click opens the order edit screen in read-write mode when the order has a conidExch and its
 * status allows editing.
 */
package com.lannelor.activity.orders;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.contractdetails.ContractOrdersAdapter;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.activity.liveorders.LiveOrdersTableModel;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.orders.IContractOrdersListener;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.ui.table.TableListActivity;
import com.connection.util.BaseUtils;

import orders.OrderDataRecord;

import utils.S;

public abstract class BaseWitchChildOrdersActivity<T extends BaseSubscription, U extends IBaseFragment> extends TableListActivity<T, U> implements IContractOrdersListener {

    /**
     * Label above the orders list, shown only while the adapter has rows; stays null until
     * initOrders runs.
     */
    private View m_ordersLabel;
    /**
     * Null until initOrdersList runs, so hasChildOrders and adapter() report no orders and return
     * null before then.
     */
    private ContractOrdersAdapter m_ordersAdapter;

    //----------------------------------------------------------------------------------------------
    public abstract void childNavigation(boolean enable);

    //----------------------------------------------------------------------------------------------
    public View ordersLabel() {
        return m_ordersLabel;
    }

    //----------------------------------------------------------------------------------------------
    public boolean hasChildOrders() {
        return m_ordersAdapter != null && m_ordersAdapter.getCount() > 0;
    }

    //----------------------------------------------------------------------------------------------
    public void updateOrdersTableHeight() {
        // Resizes the list to fit the adapter's rows, then shows or hides the label to match
        // whether any rows exist.
        BaseUIUtil.updateTableHeight(m_ordersAdapter, getList(), true);
        boolean ordersAvailable = hasChildOrders();
        BaseUIUtil.visibleOrGone(m_ordersLabel, ordersAvailable);
    }

    //----------------------------------------------------------------------------------------------
    public void initOrders() {
        // The view lookup happens once; later calls keep the first label found.
        if (m_ordersLabel == null) {
            m_ordersLabel = findViewById(R.id.orders_label);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void initOrdersList(LiveOrdersTableModel liveTable) {
        // The adapter is created once; later calls, even with a different table model, leave the
        // existing adapter in place.
        if (m_ordersAdapter == null) {
            m_ordersAdapter = new ContractOrdersAdapter(this, liveTable, this);
            // The table model keeps this adapter so that model changes can reach the list.
            liveTable.adapter(m_ordersAdapter);

            ListView list = getList();
            list.setAdapter(m_ordersAdapter);
            list.setOnItemClickListener(m_ordersListItemClick);

            m_ordersAdapter.notifyDataSetChanged();

            // Called only after the adapter and click listener are in place.
            bindTable();
        }
    }

    private final AdapterView.OnItemClickListener m_ordersListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView p, View v, int position, long id) {
            // The list position indexes straight into the adapter, whose items are LiveOrderRow
            // objects.
            LiveOrderRow liveRow = (LiveOrderRow) m_ordersAdapter.getItem(position);
            onLiveOrderClick(liveRow);
        }
    };

    //----------------------------------------------------------------------------------------------
    public void onLiveOrderClick(LiveOrderRow row) {
        OrderDataRecord record = row.record();
        // Orders without a contract/exchange id can't be shown, so the user gets a toast instead
        // of the edit screen.
        if (BaseUtils.isNull(record.conidExch())) {
            S.err("Click on order without conidExch: " + record);
            Toast.makeText(this, L.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
        } else if (OrderUtils.allowOrderEditOpening(record.orderStatus())) {
            openOrderEditActivity(record, null);
        }
    }

    public void openOrderEditActivity(OrderDataRecord orderData, Double ordersTotalSelected) {
        Intent intent = BaseOrderEditFragment.getStartIntent(BaseWitchChildOrdersActivity.this, orderData, true, ordersTotalSelected);
        // The edit screen is started in read-write mode through the activity's
        // read-only/read-write switch logic.
        roRwSwitchLogic().startActivityRwMode(intent);
    }

    @Override
    public void updateContactOrders() {
        // Adapter data changes re-run the height and label update.
        updateOrdersTableHeight();
    }

    @Override
    public BaseTableModelAdapter adapter() {
        return m_ordersAdapter;
    }
}
