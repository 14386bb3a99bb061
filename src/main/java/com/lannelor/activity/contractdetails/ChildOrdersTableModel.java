/*
 * Live-orders table listing the child orders of one contract id. The constructor installs an
 * OrderChildOrdersLogic sorted parent-child and sets its status filter to ALL, so orders of every
 * status are listed, with NO_ORDERS as the empty text.
 */
package com.lannelor.activity.contractdetails;

import amc.datamodel.orders.LiveOrdersLogic;
import amc.datamodel.orders.OrderChildOrdersLogic;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.liveorders.LiveOrdersTableModel;
import com.lannelor.shared.i18n.L;

import java.util.List;

import orders.OrdersStatusFilter;

public abstract class ChildOrdersTableModel extends LiveOrdersTableModel {

    @Override
    public String noDataString() {
        return L.getString(R.string.NO_ORDERS);
    }

    public ChildOrdersTableModel(Long conid, final List liveOrderTypes) {
        helper(new OrderChildOrdersLogic(this, this, conid, ordersFlags(), liveOrderTypes, LiveOrdersLogic.SORT_PARENT_CHILD, serverIdPrefix()));
        ((OrderChildOrdersLogic)helper()).ordersStatusFilter(OrdersStatusFilter.ALL);
    }
}
