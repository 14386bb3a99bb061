/*
 * Drives the live orders table. It maps each row kind to its own layout, row resource and view
 * type, and keeps item ids stable by using order ids. It also re-sorts rows when the data or the
 * sort choice changes. Sorting goes through the nested sorting model, which cycles composite
 * columns through their sub-fields, sets auxiliary rows aside, sorts the rest with a parent-child
 * order comparator and appends the auxiliary rows after them. resortNeeded lets the base adapter
 * skip a re-sort when the latest update touched no field the active sort depends on.
 */
package com.lannelor.shared.activity.liveorders;

import amc.datamodel.orders.ContractLiveOrdersLogic;
import amc.table.BaseTableRow;

import android.content.Context;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.BaseTableAdapter;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ContractClarificationColumn;
import com.lannelor.shared.ui.table.GFisColumn;
import com.lannelor.shared.ui.table.ICompositeColumn;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.OCAGroupColumn;
import com.lannelor.shared.ui.table.sort.OrdersParentChildSorter;
import com.lannelor.shared.ui.table.sort.SortingModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import utils.ISortableOrder;
import utils.S;

public class LiveOrdersAdapter extends BaseTableModelAdapter {

    /**
     * Single-column layouts for the three special row kinds, returned by getRowLayout. Each is
     * built once per adapter and shared by every row of that kind.
     */
    public final Layout m_contractClarificationLayout = new Layout(Layout.asList(new ContractClarificationColumn()));
    public final Layout m_gfisLayout = new Layout(Layout.asList(new GFisColumn()));
    public final Layout m_ocaGroupLayout = new Layout(Layout.asList(new OCAGroupColumn()));


    public ContractLiveOrdersTableModel liveOrdersTableModel() {
        return (ContractLiveOrdersTableModel) tableModel();
    }

    /**
     * Uses the default live orders row resource and layout; the four-argument form lets callers
     * supply their own.
     */
    public LiveOrdersAdapter(IBaseFragment activity, ContractLiveOrdersTableModel tableModel) {
        this(activity, tableModel, R.layout.live_orders_row_adv_new, BaseLayoutManager.getLiveOrdersLayout());
    }

    public LiveOrdersAdapter(IBaseFragment activity, ContractLiveOrdersTableModel tableModel, int rowResourceId, Layout viewLayout) {
        super(activity, tableModel, rowResourceId, viewLayout);
    }


    /**
     * Ids come from order ids in getItemId, so they stay the same when rows are re-sorted.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Clears the initial sort and forces a full re-sort before the base class notifies, so views
     * are rebuilt against the new order.
     */
    @Override
    public void notifyInvalidate() {
        initialSort(null);
        sortRowsForcedAndNotify();
        super.notifyInvalidate();
    }
    
    public void updateSortedRows() {
        updateSortedRows(false, false);
    }

    /**
     * Sorted rows are refreshed first so the base notification sees the current order.
     */
    @Override
    public void notifyChange() {
        updateSortedRows();
        super.notifyChange();
    }
    
    @Override
    public SortingModel createSortModel(Context context) {
        return new LiveOrdersSortingModel(context, this);
    }
    
    @Override
    public BaseTableModel createTableModel(BaseTableModelAdapter dataSource) {
        return null;
    }
    
    @Override
    public LiveOrdersSortingModel sortingModel() {
        return (LiveOrdersSortingModel) super.sortingModel();
    }

    /**
     * Defaults to true. It returns false only when there is a model, at least one row, a sort
     * model and a non-null set of updated fields that holds none of the sort model's required
     * tags. For example, updated fields {a} against required tags {b} skip the re-sort, while a
     * null set means the changed fields are unknown and forces one.
     */
    @Override
    public boolean resortNeeded() {

        List rows = getNonFilteredSortedRows();
        SortingModel sortModel = sortingModel();
        
        LiveOrdersTableModel tableModel = (ContractLiveOrdersTableModel) tableModel();
        boolean needToUpdate = true;
        if (tableModel != null && !rows.isEmpty() && sortModel != null) {
            ContractLiveOrdersLogic logic = (ContractLiveOrdersLogic)tableModel.helper();
            Set updatedFields = logic.storage().updatedFields();
            
            needToUpdate = updatedFields == null
                    || sortModel.requiredTags().stream().anyMatch(tag -> updatedFields.contains(tag));
        }
        return needToUpdate;
    }
   
    /**
     * Stores the chosen column id and direction after the base sort, and always reports the sort
     * as handled.
     */
    @Override
    public boolean onSort(Column column, Boolean reversed, boolean append, boolean resort) {
        super.onSort(column, reversed, append, resort);
        saveSorting(null, column.idForSorting(), reversed);
        return true;
    }
    
    @Override
    public Layout getRowLayout(BaseTableRow row) {
        return getRowLayout((LiveOrderRow)row); 
    }
    

    /**
     * Each special row subclass gets its own single-column layout, and ordinary orders fall
     * through to the base layout. Keep this in step with getRowResourceId and getItemViewType,
     * which test the same three subclasses in the same order.
     */
    public Layout getRowLayout(LiveOrderRow row) {
        if ( row instanceof LiveOrderContractClarificationRow ) {
            return m_contractClarificationLayout;
        } else if ( row instanceof LiveOrderGfisRow ) {
            return m_gfisLayout;
        } else if (row instanceof LiveOrdersOCAGroupRow) {
            return m_ocaGroupLayout;
        }
        return super.getRowLayout(row);
    }
    
    @Override
    public int getRowResourceId(BaseTableRow row) {
        return getRowResourceId((LiveOrderRow)row);
    }

    public int getRowResourceId(LiveOrderRow row) {
        if (row instanceof LiveOrderContractClarificationRow) {
            return R.layout.crypto_inline_notification_row_wrapper;
        } else if (row instanceof LiveOrderGfisRow) {
            return R.layout.gfis_row;
        } else if (row instanceof LiveOrdersOCAGroupRow) {
             return R.layout.oca_order_group_header_row;
        }
        return super.getRowResourceId(row);
    }
    
    /**
     * Covers the special types 1 to 3 plus the type the base class returns for ordinary rows;
     * raise it if a row kind is added.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }    
   
    @Override
    public int getItemViewType(BaseTableRow row) {
        return getItemViewType((LiveOrderRow)row);
    }

    public int getItemViewType(LiveOrderRow row) {
        if ( row instanceof LiveOrderContractClarificationRow ) {
            return 1;
        } else if ( row instanceof LiveOrderGfisRow ) {
            return 2;
        } else if (row instanceof LiveOrdersOCAGroupRow) {
            return 3;
        }
        return super.getItemViewType(row);
    }
    
    /**
     * Uses the order id of the row at that position. Any failure, such as a bad position or a row
     * that is not a LiveOrderRow, falls back to the base id.
     */
    @Override
    public long getItemId(int position) {
        try {
            return ((LiveOrderRow)getSortedRows().get(position)).orderId();
        } catch (Exception e) {
            return super.getItemId(position);
        }
    }

    /**
     * Auxiliary rows cannot be selected.
     */
    @Override
    public boolean isEnabled(int position) {
        LiveOrderRow row = (LiveOrderRow)getSortedRows().get(position); 
        return !row.auxiliary();
    }
    
    /**
     * Sort model for live orders that adds composite column handling and keeps auxiliary rows out
     * of the comparison.
     */
    public static class LiveOrdersSortingModel extends SortingModel {
        
        /**
         * Null defers to the base allowNoSort. FALSE blocks the unsorted state while a composite
         * column is on a sorted sub-field.
         */
        public Boolean m_allowOrdColumnNoSort;

        public LiveOrdersSortingModel(Context context, BaseTableAdapter adapter) {
            super(context, adapter);
        }

        @Override
        public boolean allowNoSort() {
            return m_allowOrdColumnNoSort != null ? m_allowOrdColumnNoSort.booleanValue() : super.allowNoSort();
        }

        @Override
        public void onSort(Column column) {
            
            // Read before super.onSort, so the branches below see the column that was sorted
            // before this request.
            Column sortedColumn = sortColumn();

            // A composite column moves to its next sub-field after a descending sort of the same column
            if ( column instanceof ICompositeColumn && ((ICompositeColumn)column).isCompositeSortingSupported() ) {
                ICompositeColumn ordersColumn = (ICompositeColumn)column;
                if ( sortedColumn == column ) {
                    if (sign() == -1) {
                        ordersColumn.changeSortField();
                        if (ordersColumn.notSorted()) {
                            m_allowOrdColumnNoSort = null;
                        } else {
                            m_allowOrdColumnNoSort = Boolean.FALSE;
                        }
                    }
                } else {
                    // A composite column chosen anew steps off its current sub-field, for example
                    // from NONE to its first sortable sub-field.
                    ordersColumn.changeSortField();
                }
            } else {
                // Choosing a plain column restores the base no-sort rule. It also resets any
                // composite column that was sorted, so that column starts fresh when picked again.
                m_allowOrdColumnNoSort = null;
                if (sortedColumn instanceof ICompositeColumn) {
                    ICompositeColumn ordersColumn = (ICompositeColumn)sortedColumn;
                    if (ordersColumn.isCompositeSortingSupported()) {
                        ordersColumn.resetSort();
                    }
                }
            }
            super.onSort(column);
        }
        
        /**
         * While the model has an active sort, rows are compared through compareRows with the
         * current sign; otherwise the sorter's own default order applies.
         */
        public OrdersParentChildSorter createComparator() {
            
            return new OrdersParentChildSorter() {
                
                @Override
                public int compareOrders(ISortableOrder order11, ISortableOrder order21) {
                    LiveOrderRow order1 = (LiveOrderRow)order11;
                    LiveOrderRow order2 = (LiveOrderRow)order21;
                    if ( LiveOrdersSortingModel.this.isSorted() ) {
                        return LiveOrdersSortingModel.this.compareRows(LiveOrdersSortingModel.this.sign(), order1, order2);
                    } else {
                        return super.compareOrders(order1, order2);
                    }
                }
            };
        }

        /**
         * Auxiliary rows are split off and appended after the sorted orders in their incoming
         * order, so they never mix with orders. The comparator receives a separate copy of the
         * orders list, so changes to ordersForSort during the sort do not reach it.
         */
        @Override
        public List sort(List rows) {
            OrdersParentChildSorter comparator = createComparator();
            
            List ordersForSort = new ArrayList();
            List auxiliaryRows = new ArrayList();
            for (Object row : rows) {
                if ( ((LiveOrderRow)row).auxiliary() ) {
                    auxiliaryRows.add(row);
                    continue;
                }
                ordersForSort.add(row);
            }
            
            comparator.setOrders(new ArrayList(ordersForSort)); 
            List result = new ArrayList(safeSort(ordersForSort, comparator));
            if (S.isNotNull(auxiliaryRows)) {
                result.addAll(auxiliaryRows);
            }
            return result;
        }
    }
}
