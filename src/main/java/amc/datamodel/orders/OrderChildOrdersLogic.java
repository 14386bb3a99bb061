/*
 * Live orders view limited to the children of one order. It uses the default action string and
 * autorequest, and the request passes the stored order id together with the current filters, data
 * flags, listener and status filter flag type.
 */
package amc.datamodel.orders;

import account.Account;

import amc.table.BaseRowTableModel;

import java.util.List;

/**
 * logic for the child orders of an order
 */
public class OrderChildOrdersLogic extends LiveOrdersLogic {
    
    public final Long m_orderId;

    public OrderChildOrdersLogic(BaseRowTableModel tableModel, IOrdersPlatformDependentActions platformDependentActions, Long orderId, long oiDataFlags, List mdDataFlags, int sortType, String serverIdPrefix) {
        super (tableModel, platformDependentActions, oiDataFlags, mdDataFlags, sortType, serverIdPrefix);
        m_orderId = orderId;
    }

    @Override
    public void requestLiveOrders(Account account) {
        // Sent to the storage created for this subscription.
        ordersStorage().requestLiveOrders(account, m_orderId,  ordersStatusFilter(), symbolFilter(), oiDataFlags(), mdDataFlags(), orderListener(), orderAction(), liveOrderStatusFilterFlagType());
    }
}
