/*
 * Live-orders table model for one contract. Its logic helper is a ContractLiveOrdersLogic built in
 * the constructor, and each table-change notification is followed by a run of the registered extra
 * listeners. When rows are added, post-login telemetry for orders is also reported.
 */
package com.lannelor.shared.activity.liveorders;

import amc.datamodel.orders.ContractLiveOrdersLogic;
import amc.datamodel.orders.LiveOrdersLogic;
import amc.table.BaseRowTableModel;

import contract.ConidEx;

import control.LoginTelemetryManager;

import java.util.ArrayList;
import java.util.List;

public abstract class ContractLiveOrdersTableModel extends LiveOrdersTableModel {

    public final List<Runnable> m_extraListeners = new ArrayList<Runnable>();

    public ContractLiveOrdersTableModel(ConidEx conIdEx, List<String> fields) {
        this(conIdEx, fields, LiveOrdersLogic.SORT_PARENT_CHILD);
    }

    public ContractLiveOrdersTableModel(ConidEx conIdEx, List<String> fields, int coloring) {
        // createLogicInstance runs inside the constructor, so subclass overrides of it,
        // ordersFlags, requestType or serverIdPrefix run before subclass fields are initialized.
        helper(createLogicInstance(conIdEx,fields, coloring));
    }

    public ContractLiveOrdersLogic createLogicInstance(ConidEx conIdEx, List<String> fields, int coloring) {
        return new ContractLiveOrdersLogic(this,this, conIdEx, ordersFlags(), fields, coloring, requestType(),serverIdPrefix(), true, null);
    }

    public ConidEx conIdEx() {
        // Casts the helper, so it only works while the helper is the ContractLiveOrdersLogic set
        // by the constructor.
        return ((ContractLiveOrdersLogic)helper()).conIdEx();
    }

    public void conidEx(ConidEx conIdEx) {
        ((ContractLiveOrdersLogic)helper()).conidEx(conIdEx);
    }

    public String requestType() {
        return "c\u001eo";
    }

    @Override
    public void fireTableChanged() {
        super.fireTableChanged();
        notifyExtra();
    }

    @Override
    public void fireRowUpdated(int[] rows) {
        super.fireRowUpdated(rows);
        notifyExtra();
    }

    @Override
    public void fireRowUpdated(int rowId) {
        super.fireRowUpdated(rowId);
        notifyExtra();
    }

    @Override
    public void fireDataChangedEvent(int[] rows) {
        super.fireDataChangedEvent(rows);
        notifyExtra();
    }

    @Override
    public void fireDataChangedEvent(int eventType, int rowsCount) {
        super.fireDataChangedEvent(eventType, rowsCount);
        notifyExtra();
        // Reported on each ROWS_ADDED event, after the extra listeners have run.
        if(eventType == BaseRowTableModel.ROWS_ADDED) {
            LoginTelemetryManager.getInstance().reportPostLoginTelemetry("orders");
        }
    }

    /**
     * Adding the same runnable twice keeps one entry, but it is run immediately on each call,
     * repeats included.
     */
    public void addExtraListener(Runnable runnable) {
        if (!m_extraListeners.contains(runnable)) {
            m_extraListeners.add(runnable);
        }
        runnable.run();
    }

    public void removeExtraListener(Runnable runnable) {
        m_extraListeners.remove(runnable);
    }

    public final void notifyExtra() {
        // Runs the listeners in registration order on the caller's thread.
        m_extraListeners.forEach(Runnable::run);
    }
}
