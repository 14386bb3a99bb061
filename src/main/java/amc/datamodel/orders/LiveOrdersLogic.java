/*
 * Drives a table of live orders. subscribeData resets the table on the UI thread, builds a fresh
 * OrdersStorage and, when an account is known, hands it to the subclass's requestLiveOrders;
 * unsubscribeData stops live orders in that storage for the action string. Filters, data flags and
 * account sit in public fields that subclasses read through the accessors when they build the
 * request. The sort mode chosen at construction picks the row comparator, and isCancelAllAllowed
 * scans the stored orders' statuses.
 */
package amc.datamodel.orders;

import account.Account;

import amc.table.BaseRowTableModel;
import amc.table.BaseTableRow;
import amc.table.ListState;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mktdata.MktDataField;

import orders.LiveOrderStatusFilterFlagType;
import orders.OrderDataRecord;
import orders.OrderStatus;
import orders.OrdersCommandLight;
import orders.OrdersStatusFilter;
import orders.OrdersStorage;

import utils.BaseDataRecord;
import utils.IComparator;
import utils.OrdersParentChildSorter;
import utils.S;

/**
 * common logic for live orders
 *
 */
public abstract class LiveOrdersLogic extends AbstractOrdersLogic {
    
    /**
     * Values for the sorting argument; any value other than SORT_TIMESTAMP or SORT_PARENT_CHILD
     * makes comparator() return null, as SORT_NONE does.
     */
    public static int SORT_NONE = 0;
    public static int SORT_TIMESTAMP = 1;
    public static int SORT_PARENT_CHILD = 2;

    public String m_symbolFilter;
    public OrdersStatusFilter m_ordersStatusFilter;
    /**
     * Bit mask of order data fields; setOrderFlags only ORs bits in and never clears them.
     */
    public long m_oiDataFlags;
    public List m_mdDataFlags;
    public Account m_account;
    public OrdersStorage m_ordersStorage;
    /**
     * Set only after subscribeData found an account and sent the request; unsubscribeData acts
     * only while it is true.
     */
    public boolean m_ordersSubscribed;
    public boolean m_unsubscribeOnDestroy = true;

    public LiveOrderStatusFilterFlagType m_liveOrderStatusFilterFlagType;
    /**
     * When null or empty, storages are created with a null server id.
     */
    public final String m_serverIdPrefix;
    
    public final int m_sortingType;
    public final String m_orderAction; 
    
    /**
     * Uses a fixed default action string, autorequest true and no status filter flag type.
     */
    public LiveOrdersLogic(BaseRowTableModel tableModel, IOrdersPlatformDependentActions platformDependentActions, long oiDataFlags, List mdDataFlags, int sorting, String serverIdPrefix) {
        this (tableModel, platformDependentActions, oiDataFlags, mdDataFlags, sorting, "c\u001eo", serverIdPrefix, true, null);
    }

    public LiveOrdersLogic(BaseRowTableModel tableModel, IOrdersPlatformDependentActions platformDependentActions, long oiDataFlags, List mdDataFlags, int sorting, String action, String serverIdPrefix, boolean autorequest, LiveOrderStatusFilterFlagType flag) {
        super(tableModel, platformDependentActions, autorequest);
        m_liveOrderStatusFilterFlagType = flag;
        m_serverIdPrefix = serverIdPrefix;
        // Must come after the m_serverIdPrefix assignment, which it reads; on this first call
        // there is no previous storage whose filter could be copied.
        createNewOrdersStorage();
        m_mdDataFlags = mdDataFlags;
        m_oiDataFlags = oiDataFlags;
        m_sortingType = sorting;
        m_orderAction = action;
    }

    @Override
    public IComparator comparator(List list) {
        if (m_sortingType == SORT_TIMESTAMP) {
            return TIME_COMPARATOR;
        } else if (m_sortingType == SORT_PARENT_CHILD) {
            // A new parent-child comparator is built from the given list on every call.
            return OrdersParentChildSorter.createOrdersComparator(list);
        }
        return null;
    }

    /**
     * Returns true when MktDataField.isChanged reports a difference between the old and new lists;
     * m_mdDataFlags must be non-null here.
     */
    public  boolean setFlags(List mdDataFlags){
        // The old list is copied before the field is replaced, so the comparison sees the previous
        // contents.
        List old = new ArrayList(m_mdDataFlags);
        m_mdDataFlags = mdDataFlags;
        if (MktDataField.isChanged(old, mdDataFlags)) {
            return true; 
        }
        return false;
    }
    
    /**
     * Items must be Integers; starting from 0, items 0 and 3 give a mask of 9.
     */
    public void setOrderFlags(List orderDataFlags) {
        if (S.isNull(orderDataFlags)) {
            return; 
        }
        for (Iterator iterator = orderDataFlags.iterator(); iterator.hasNext();) {
            int  item = ((Integer) iterator.next()).intValue();
            // The shift is on a long, so each item up to 63 maps to its own long bit.
            m_oiDataFlags |= 1L<<item; 
        } 
    }

    @Override
    public void subscribeData() {
        super.subscribeData();
        runInUIThread(new Runnable() {
            @Override public void run() {
                // The table is put in the LOADING state and emptied on the UI thread before the
                // new request is sent.
                tableModel().listState(ListState.LOADING, null);
                tableModel().removeAll();
            }
        });
        // An explicitly set account wins over the control's account; with neither, nothing is
        // requested and m_ordersSubscribed stays false.
        Account account = m_account != null ? m_account : control().account();
        if (account != null) {
            // Each subscription gets a new storage with a new server id, carrying over the
            // previous storage's filter.
            createNewOrdersStorage();
            requestLiveOrders(account);
            m_ordersSubscribed = true;
        }
    }

    public abstract void requestLiveOrders(Account account);

    /**
     * The server id is the prefix joined to the next id from OrdersCommandLight, so prefix "P" and
     * next id 7 give "P7". The old storage is only read for its filter and is not unsubscribed
     * here.
     */
    public final void createNewOrdersStorage() {
        String serverId = BaseUtils.isNull(m_serverIdPrefix) ? null : (m_serverIdPrefix + OrdersCommandLight.getNextServerId());
        OrdersStorage oldStorage = m_ordersStorage;
        m_ordersStorage = control().createOrdersStorage(serverId);
        if (oldStorage != null) {
            m_ordersStorage.setFilter(oldStorage.filter());
        }
    }

    @Override
    public void unsubscribeData() {
        super.unsubscribeData();
        if (m_ordersSubscribed) {
            if (m_ordersStorage != null) {
                m_ordersStorage.unsubscribeLiveOrders(orderAction());
            }
            // Reset so that a second unsubscribe does nothing until the next successful subscribe.
            m_ordersSubscribed = false;
        }
    }

    @Override
    public int indexOfRecord(Object key) {
        // The key must be a Long; any other type throws ClassCastException.
        return indexOfRecord((Long)key);
    }

    public int indexOfRecord(final Long orderId) {
        // Linear scan for the row whose record key equals the order id; rows that have no record
        // never match.
        return tableModel().rows().indexOf(object -> {
            BaseDataRecord r = ((BaseOrderRow) object).record();
            if (r == null) {
                return false;
            }
            return ((Long) r.key()).equals(orderId);
        });
    }

    @Override
    public OrdersStorage storage() {
        return m_ordersStorage;
    }

    @Override public boolean needSortAfterUpdate(BaseDataRecord r, BaseTableRow tableRow) { 
        // resort when the parent order id has changed
        if(tableRow instanceof BaseOrderRow && r instanceof OrderDataRecord) {                
            BaseOrderRow lvOrderRow = (BaseOrderRow)tableRow;
            OrderDataRecord orderRecord = (OrderDataRecord)r;        
            // Only order rows paired with order records can trigger a resort; all other
            // combinations return false.
            return !BaseUtils.equals(orderRecord.parentOderId(), lvOrderRow.parentOrderId());    
        }
        return false;
    }
    
    /**
     * True only if at least one order allows cancelation and every other order is done, cancelled
     * or inactive. For example, one filled and one cancelable order gives true, but adding any
     * active order that cannot be cancelled gives false. A value that is not an OrderDataRecord
     * also gives false, as does an empty or null map.
     */
    public boolean isCancelAllAllowed() {
        Map orders = m_ordersStorage.orders();
        if (orders == null || orders.isEmpty()) {
            return false;
        } 
        boolean result = false;
        for (Iterator iterator = orders.values().iterator(); iterator.hasNext();) {
            Object object = iterator.next();
            if (!(object instanceof OrderDataRecord)) {
                return false;
            }        
            OrderDataRecord rec = (OrderDataRecord)object;
            String orderStatus = rec.orderStatus();
            if (OrderStatus.doneOrCancelled(orderStatus) || OrderStatus.isInactive(orderStatus)) {
                continue;
            } else if (OrderStatus.cancelationAllowed(orderStatus)) {
                result = true;
                continue;
            } else {
                return false;
            }
        }
        return result;
    }
    
    public String orderAction() {
        return m_orderAction;
    }

    @Override
    public boolean unsubscribeOnDestroy() {
        return m_unsubscribeOnDestroy;
    }

    public void unsubscribeOnDestroy(boolean v) {
        m_unsubscribeOnDestroy  = v;
    }

    public OrdersStatusFilter ordersStatusFilter() {
        return m_ordersStatusFilter;
    }

    public void ordersStatusFilter(OrdersStatusFilter filter) {
        m_ordersStatusFilter = filter;
    }

    public String symbolFilter() {
        return m_symbolFilter;
    }

    public void symbolFilter(String v) {
        m_symbolFilter = v;
    }

    public void account(Account account) {
        m_account = account;
    }

     public long oiDataFlags() {
        return m_oiDataFlags;
    }

    public List mdDataFlags() {
        return m_mdDataFlags;
    }

     public OrdersStorage ordersStorage() {
        return m_ordersStorage;
    }
     
     public LiveOrderStatusFilterFlagType liveOrderStatusFilterFlagType() {
         return m_liveOrderStatusFilterFlagType;
     }
     public void liveOrderStatusFilterFlagType(LiveOrderStatusFilterFlagType f) {
          m_liveOrderStatusFilterFlagType = f;
     }
     
    /**
     * Used for SORT_TIMESTAMP: sorts rows in ascending order of their order time, so "100" comes
     * before "250". A time that is not a decimal number throws NumberFormatException.
     */
    public static final IComparator TIME_COMPARATOR = new IComparator() {
        @Override public int compare(Object o1, Object o2) {
            OrderDataRecord r1 = ((BaseOrderRow)o1).record();
            OrderDataRecord r2 = ((BaseOrderRow)o2).record();
            long t1 = Long.parseLong(r1.orderTime());
            long t2 = Long.parseLong(r2.orderTime());
            return t1 == t2 ? 0 : ( t1 < t2 ? -1 : 1);
        }
    };
}
