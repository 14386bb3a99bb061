/*
 * Live-orders logic narrowed to one contract. It is built with the same settings as
 * LiveOrdersLogic plus a ConidEx. The ConidEx is passed to the storage live-orders request along
 * with the inherited filters, flags, listener, action and status-filter type. conidEx(cx) swaps
 * the contract, and the change only affects later requests.
 */
package amc.datamodel.orders;

import account.Account;

import amc.table.BaseRowTableModel;

import contract.ConidEx;

import java.util.List;

import orders.LiveOrderStatusFilterFlagType;

public class ContractLiveOrdersLogic extends LiveOrdersLogic {
    public ConidEx m_conidEx;
    
    public ContractLiveOrdersLogic(BaseRowTableModel tableModel, IOrdersPlatformDependentActions actions, ConidEx conidEx, long oiDataFlags, List mdDataFlags, int sorting, String action, String serverIdPrefix, boolean autorequest, LiveOrderStatusFilterFlagType flag) {
        super(tableModel, actions, oiDataFlags, mdDataFlags, sorting, action, serverIdPrefix, autorequest, flag);
        m_conidEx = conidEx;
    }
    
    @Override
    public void requestLiveOrders(Account acct) {
        ordersStorage().requestLiveOrders(acct, m_conidEx, ordersStatusFilter(), symbolFilter(), oiDataFlags(), mdDataFlags(), orderListener(), orderAction(), liveOrderStatusFilterFlagType());
    }
    
    /**
     * Runs the remove hook and then the add hook, so any fake row ends up re-added last.
     */
    public void updateFakeRows(List orderRows) {
        removeFakeRow(orderRows);
        addFakeRow(orderRows);
    }
    
    public ConidEx conIdEx() {
        return m_conidEx;
    }
    
    public void conidEx(ConidEx cx) {
        m_conidEx = cx;
    }
}
