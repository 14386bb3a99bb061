/*
 * Table model for orders that hands data subscription to an AbstractOrdersLogic helper, which must
 * be set through helper(AbstractOrdersLogic) before subscribeData or unsubscribeData is called.
 */
package com.lannelor.shared.activity.liveorders;

import amc.datamodel.orders.AbstractOrdersLogic;
import amc.datamodel.orders.IOrdersPlatformDependentActions;

import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;

public abstract class BaseOrdersTableModel extends BaseTableModel implements IOrdersPlatformDependentActions {

    public AbstractOrdersLogic m_helper;

    public BaseOrdersTableModel() {
        // No simulator adapter is passed to the base model.
        this(null);
    }

    public BaseOrdersTableModel(BaseTableModelAdapter simulatorHelper) {
        super(simulatorHelper);
    }

    @Override
    public void subscribeData() {
        m_helper.subscribeData();
    }

    @Override
    public void unsubscribeData() {
        // The base unsubscribe runs first, then the helper's; subscribeData calls only the helper.
        super.unsubscribeData();
        m_helper.unsubscribeData();
    }

    /**
     * @return the helper
     */
    public AbstractOrdersLogic helper() {
        return m_helper;
    }

    /**
     * @param helper the helper to set
     */
    public void helper(AbstractOrdersLogic helper) {
        m_helper = helper;
    }
}
