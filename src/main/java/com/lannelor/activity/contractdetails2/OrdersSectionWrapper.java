/*
 * Shows a contract's orders as a list section on the contract details screen, fed by the live
 * orders table model of the section helper's subscription. The constructor registers
 * m_ordersUpdateAction as an extra listener on that model, and destroy removes it again. On each
 * model update, the action shows or hides the section, refreshes the list height and the "live /
 * total" counter, and passes the sorted rows to the activity's single-order bottom sheet. The
 * adapter, list and click handling are only set up in onInflated, and only when the host is
 * ContractDetailsActivity2. The counter view is created in initTitle.
 */
package com.lannelor.activity.contractdetails2;

import amc.datamodel.orders.BaseOrderRow;
import amc.table.BaseTableRow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.contractdetails.ContractOrdersAdapter;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.util.BaseUIUtil;

import contract.ContractInfo;

import java.util.List;

import orders.OrderDataRecord;
import orders.OrderStatus;

public class OrdersSectionWrapper extends BaseCdSectionWrapper {

  public ContractOrdersAdapter m_ordersAdapter;
  public ListView m_ordersList;
  public TextView m_ordersCounter;

  /**
   * Depends on m_ordersAdapter from onInflated, because getSortedRows() is called on it whenever
   * the host is ContractDetailsActivity2.
   */
  public final Runnable m_ordersUpdateAction = new Runnable() {

    @Override
    public void run() {
      final boolean hasOrders = hasOrders();
      showSection(hasOrders);
      if (hasOrders) {
        updateSection();
      }
      // for single order BottomSheet handling
      Activity activity = helper().activity();
      if (activity instanceof ContractDetailsActivity2) {
        ((ContractDetailsActivity2) activity)
            .updateOrderBottomSheetIfNeeded(m_ordersAdapter.getSortedRows());
      }
    }
  };

  public OrdersSectionWrapper(ViewGroup container, ICdSectionHelper helper,
      ContractInfo contractInfo) {
    super(CdSectionWrapperId.ORDERS.id(), container, helper, contractInfo,
        R.layout.contract_details_2_orders_section, CdSectionWrapperId.ORDERS.captionId());
    // Must be matched by removeExtraListener in destroy, or the model keeps calling into this
    // section.
    ordersTableModel().addExtraListener(m_ordersUpdateAction);
  }

  @Override
  public void init(Object data) {}

  @Override
  public void destroy() {
    ordersTableModel().removeExtraListener(m_ordersUpdateAction);
    super.destroy();
  }

  @Override
  public View initTitle(String caption) {
    View frame = super.initTitle(caption);

    ViewGroup extra = (ViewGroup) frame.findViewById(R.id.sectionTitleExtraContainer);
    LayoutInflater inflater = LayoutInflater.from(frame.getContext());
    inflater.inflate(R.layout.contract_details_orders_section_header, extra);

    m_ordersCounter = ((TextView) extra.findViewById(R.id.counter));

    return frame;
  }

  @Override
  public void onInflated() {
    super.onInflated();

    Activity activity = helper().activity();
    if (activity instanceof ContractDetailsActivity2) {
      ContractLiveOrdersTableModel ordersModel = ordersTableModel();
      ContractDetailsActivity2 cdActivity = (ContractDetailsActivity2) activity;
      m_ordersAdapter = new ContractOrdersAdapter(activity, ordersModel, cdActivity);
      // Makes the model push its changes to this section's adapter.
      ordersModel.adapter(m_ordersAdapter);

      m_ordersList = ((ListView) sectionContainer().findViewById(R.id.orders_list));
      m_ordersList.setAdapter(m_ordersAdapter);
      m_ordersList.setOnItemClickListener(new OrdersClickListener());

      m_ordersAdapter.notifyDataSetChanged();

      // Gives the activity the list and adapter as a pair.
      cdActivity.bindTable(m_ordersList, m_ordersAdapter);

      updateSection();
    }
  }

  @Override
  public void onResume() {
    Activity activity = helper().activity();
    if (activity instanceof ContractDetailsActivity2) {
      // If the model now points at a different adapter, this section's adapter is put back so
      // updates reach this list again.
      BaseTableModel rows = ordersTableModel();
      IBaseTableModelAdapter adapter = rows.adapter();
      if (adapter != m_ordersAdapter) {
        rows.adapter(m_ordersAdapter);
      }
    }
  }

  /**
   * The counter shows orders whose status still allows cancellation over all rows. For example,
   * five rows with two cancellable orders show "2 / 5". Rows that are not BaseOrderRow count only
   * toward the total.
   */
  public void updateSection() {
    BaseUIUtil.updateTableHeight(m_ordersAdapter, m_ordersList, true);
    if (m_ordersCounter != null) {
      List<?> ordersRows = ordersTableModel().rows();
      int orders = ordersRows.size();
      int liveOrders = 0;
      for (BaseTableRow row : (List<BaseTableRow>) ordersRows) {
        if (row instanceof BaseOrderRow) {
          if (OrderStatus.cancelationAllowed(((BaseOrderRow) row).record().orderStatus())) {
            liveOrders++;
          }
        }
      }
      m_ordersCounter.setText(liveOrders + " / " + orders);
    }
  }

  @SuppressWarnings("rawtypes")
  public boolean hasOrders() {
    return ordersTableModel().rows().size() > 0;
  }

  /**
   * Looked up through the helper's subscription on every call rather than cached.
   */
  public final ContractLiveOrdersTableModel ordersTableModel() {
    return helper().getSubscription().model();
  }

  public class OrdersClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView listView, View view, int position, long itemId) {
      final LiveOrderRow orderRow = (LiveOrderRow) m_ordersAdapter.getItem(position);
      final OrderDataRecord orderData = orderRow.record();
      // Rows without order data, or whose status does not allow opening the order editor, ignore
      // the tap.
      if (orderData != null && OrderUtils.allowOrderEditOpening(orderData.orderStatus())) {
        // for single order BottomSheet handling
        Activity activity = helper().activity();
        if (activity instanceof ContractDetailsActivity2) {
          ((ContractDetailsActivity2) activity).showOrderBottomSheet(orderRow);
        }
      }
    }
  }
}
