/*
 * Keeps a BaseRowTableModel in step with order or alert updates from storage. m_orderListener
 * moves each update onto the UI thread through the platform actions and calls updateOrdersUI. That
 * method merges the listed ids into the rows, then sorts and trims only when rows were added,
 * removed or reordered, and fires either a full table change or a row update. Subclasses supply
 * the storage, row lookup, comparator and sort test. When resubscription is enabled, subscribeData
 * registers for account changes, and each account selection re-runs subscribeData on the UI
 * thread.
 */
package amc.datamodel.orders;

import account.Account;
import account.IAccountListener;

import amc.table.BaseRowTableModel;
import amc.table.BaseTableRow;
import amc.table.ListState;

import control.Control;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import orders.IOrdersListener;
import orders.OrderDataRecord;

import utils.AbstractStorage;
import utils.BaseDataRecord;
import utils.CoreSettings;
import utils.IComparator;
import utils.ICriteria;
import utils.S;

/**
 * Common logic for order and alert tables
 *
 */
public abstract class AbstractOrdersLogic {
    public final BaseRowTableModel m_tableModel;
    public final IOrdersPlatformDependentActions m_actions;
    public final boolean m_resubscribeOnAccountChange;
    /**
     * Set on the first updateOrdersUI call and never cleared in this class.
     */
    public final AtomicBoolean m_ordersResponseReceived = new AtomicBoolean();

    public Control control() {
        return Control.instance();
    }
    
    public final IAccountListener m_accountListener = new IAccountListener() {
        @Override
        public void accountSelected(Account account) {
            if (S.debugEnabled()) S.debug("AbstractOrdersLogic: accountChangeEvent. New account is: " + account);
            // subscribeData is re-run so that subclass overrides can request data for the newly
            // selected account.
            m_actions.runInUIThread(()->subscribeData());
        }
    };
    
    public void subscribeData() {
        if (m_resubscribeOnAccountChange) {
            control().addAccountListener(m_accountListener);
        }
    }

    public void unsubscribeData() {
        if (m_resubscribeOnAccountChange) {
            control().removeAccountListener(m_accountListener);
        }
    }
    
    
    public final IOrdersListener m_orderListener = new IOrdersListener() {
        @Override
        public void ordersChanged(List ordersOrAlerts, boolean newSubscr) {
            m_actions.runInUIThread(()->updateOrdersUI(ordersOrAlerts, newSubscr));
        }
        
        @Override
        public void requestFailed(final String msg) {
            m_actions.runInUIThread(()->{
                // On failure the table is put in ERROR state and redrawn before the message is
                // shown.
                m_tableModel.listState(ListState.ERROR, null);
                m_tableModel.fireTableChanged();
                m_actions.showUserMsg(msg);
            } );
        }
    };
    
    public void updateOrdersUI(List orders, boolean newSubscr) {
        m_ordersResponseReceived.set(true);
        int nOrders = orders.size();
        boolean rebuild = false;
        List tableRows = m_tableModel.rows();
        // A new subscription discards all rows and forces a rebuild; otherwise the fake-row hook
        // runs first, and addFakeRow puts it back at the end.
        if (newSubscr) {
            tableRows.clear();
            rebuild = true;
        } else {
            removeFakeRow(tableRows);
        }

        for (int i = 0; i < nOrders; i++) {
            Object oid = orders.get(i);
            BaseDataRecord order = storage().getOrderData(oid);
            int rowIndex = indexOfRecord(oid);
            
            // An id whose record has left storage counts as a removal, and rows are rebuilt only
            // if a row for it existed.
            if (order == null) {  //order is no longer in storage
                if (rowIndex != -1) {
                    tableRows.remove(rowIndex);
                    rebuild = true; 
                }

                continue;
            }
            
            BaseTableRow existingRow = rowIndex != -1 ? (BaseTableRow) tableRows.get(rowIndex) : null;  

            // The existing row, or null, is handed over so the platform can reuse or replace it.
            BaseTableRow row = m_actions.createRow(order, existingRow);
            
            if (rowIndex != -1) {
                // When a rebuild is already due, the subclass sort test is skipped.
                if (!rebuild) {
                    //see if sorting changes
                    rebuild = needSortAfterUpdate(order, existingRow);
                }
                
                // Order rows are refreshed in place with the new record, and the freshly created
                // row is then unused; other row types are swapped for the created row.
                if (existingRow instanceof BaseOrderRow && order instanceof OrderDataRecord) {
                    ((BaseOrderRow)existingRow).updateRecord((OrderDataRecord)order);
                } else {
                    tableRows.set(rowIndex, row);
                }
            } 
            else { //new row
                tableRows.add(row);
                rebuild = true;
            }
        }
        
        if (rebuild) {
            // The comparator may depend on the current rows; a null comparator leaves the rows in
            // their current order.
            IComparator comparator = comparator(tableRows); //sometimes comparator is created with this data  
            if (comparator != null) {
                CoreSettings.collectionSorter().sort(tableRows, comparator);
            }
            
            // Trimming removes rows from the end after sorting: maxRows 50 with 53 rows drops the
            // last three. Zero or less means no limit.
            int maxRows = m_tableModel.maxRowsToShow();
            if (maxRows > 0) {
                while(tableRows.size() > maxRows) {
                    tableRows.remove(tableRows.size()-1);
                }
            }
        }

        // The state is set before the fake row is added, so an otherwise empty list still reports
        // EMPTY.
        m_tableModel.listState(tableRows.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);

        addFakeRow(tableRows);

        fireModelChange(rebuild);
    }

    public void fireModelChange(boolean rebuild) {
        if (rebuild) {
            m_tableModel.fireTableChanged();
        } else {
            // When nothing was rebuilt, a row update with an empty index array is fired instead of
            // a full table change.
            m_tableModel.fireRowUpdated(new int[0]);
        }
    }
    
    public AbstractOrdersLogic(BaseRowTableModel tableModel, IOrdersPlatformDependentActions actions) {
        // Defaults to resubscribing on account changes.
        this(tableModel, actions, true);
    }
    
    public AbstractOrdersLogic(BaseRowTableModel tableModel, IOrdersPlatformDependentActions actions, boolean resubscribeOnAccountChange) {
        m_tableModel = tableModel;
        m_actions = actions;
        m_resubscribeOnAccountChange = resubscribeOnAccountChange;
    }

    public void setFilter(ICriteria criteria) {
        AbstractStorage storage = storage();
        if (storage != null) {
            storage.setFilter(criteria);
        }
    }
    
    public abstract IComparator comparator(List tableRows);
    
    public abstract boolean needSortAfterUpdate(BaseDataRecord record, BaseTableRow existingRow);

    public abstract AbstractStorage storage();
    
    /**
     * Both fake-row hooks do nothing here; subclasses may insert or remove an auxiliary row.
     */
    public void addFakeRow(List tableRows) {
    }

    public void removeFakeRow(List tableRows) {
    }
    
    /**
     * Rows are cleared first, then data is unsubscribed unless unsubscribeOnDestroy is overridden
     * to return false.
     */
    public void destroy() {
        m_tableModel.removeAll(); 
        if (unsubscribeOnDestroy()) {
            unsubscribeData();
        }
   }

    public boolean unsubscribeOnDestroy() {
        return true;
    }

    public abstract int indexOfRecord(Object oid);

    public IOrdersListener orderListener() {
        return m_orderListener;
    }

    public BaseRowTableModel tableModel() {
        return m_tableModel;
    }
    
    public boolean ordersResponseReceived() {
        return m_ordersResponseReceived.get();
    }

    public void runInUIThread(Runnable r) {
        m_actions.runInUIThread(r);
    }
}
