/*
 * Base table model for live orders. It builds LiveOrderRow rows from order records and tracks
 * whether order data is subscribed. The account is set on the helper logic before subscribing and
 * cleared before unsubscribing.
 */
package com.lannelor.shared.activity.liveorders;

import account.Account;

import amc.datamodel.orders.BaseOrderRow;
import amc.datamodel.orders.LiveOrdersLogic;
import amc.table.BaseTableRow;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import orders.OrderDataRecord;

import utils.BaseDataRecord;

public abstract class LiveOrdersTableModel extends BaseOrdersTableModel {

    public boolean m_ordersSubscribed = false;
    
    public long ordersFlags() {
        return 123145914683231L;
    }

    public String serverIdPrefix() {
        return null;
    }

    @Override
    public BaseOrderRow createRow(BaseDataRecord record, BaseTableRow parent) {
        return new LiveOrderRow((OrderDataRecord)record, (BaseOrderRow)parent);
    }

    /**
     * Destroys the helper logic and marks the model unsubscribed; the helper must be a
     * LiveOrdersLogic or the cast fails.
     */
    public void destroy() {
        ((LiveOrdersLogic)helper()).destroy();
        m_ordersSubscribed = false;
    }

    @Override
    public void showUserMsg(String message) {
    }
    
    @Override
    public String noDataString() {
        return L.getString(R.string.NO_ITEMS_TO_DISPLAY);
    }

    /**
     * The account must be on the helper before the base subscription starts, so it is set first.
     */
    public void subscribeData(Account account) {
        ((LiveOrdersLogic)helper()).account(account);
        subscribeData();
    }
    
    @Override
    public void subscribeData() {
        super.subscribeData();
        m_ordersSubscribed = true;
    }
    
    @Override
    public void unsubscribeData() {
        ((LiveOrdersLogic)helper()).account(null);
        super.unsubscribeData();
        m_ordersSubscribed = false;
    }

    public boolean isOrdersSubscribed() {
        return m_ordersSubscribed;
    }
}
