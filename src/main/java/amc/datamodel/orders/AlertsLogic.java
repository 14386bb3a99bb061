/*
 * Drives an alerts table from an AlertsStorage obtained from Control. subscribeData registers the
 * account listener and skips the request when storage last requested the current account.
 * Otherwise it sets LOADING and empties the table on the UI thread, then requests alerts with the
 * shared order listener, whose updates flow into updateOrdersUI. Rows are sorted by alert time,
 * in-place updates never force a resort, and no fake row is ever added.
 */
package amc.datamodel.orders;

import account.Account;

import alerts.AlertsStorage;

import amc.table.BaseRowTableModel;
import amc.table.BaseTableRow;
import amc.table.ListState;

import com.connection.util.BaseUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import orders.OrderDataRecord;

import utils.AbstractStorage;
import utils.BaseDataRecord;
import utils.IComparator;
import utils.ICriteria;
import utils.S;
import utils.TimeUtilities;

public class AlertsLogic extends AbstractOrdersLogic {
    public static final IComparator TIME_COMPARATOR = new AlertsComparator();
    
    public final AlertsStorage m_alertsStorage = control().createAlertsStorage();
    public AlertRow m_fakeRow;
    
    @Override
    public void subscribeData() {
        super.subscribeData();
        Account acct = control().account();
        // The request is skipped when the current account equals the one last requested from
        // storage.
        if (BaseUtils.equals(acct, m_alertsStorage.lastRequestedAccount())) {
            S.log(String.format("AlertsLogic.subscribeData: don't resubscribe since already subscribed to %s", acct), true);
            return;
        }

        // show loading state until alerts arrive
        m_actions.runInUIThread(new Runnable() {
            @Override
            public void run()  {
                tableModel().listState(ListState.LOADING, null);
                tableModel().removeAll();
            }
        } );
        
        // With no account nothing is requested, so the table stays empty in LOADING state.
        if (acct != null) {
            m_alertsStorage.requestAlerts(acct, orderListener());
        }
    }
    
    @Override
    public void unsubscribeData() {
        super.unsubscribeData();
        AlertsStorage alerts = m_alertsStorage;
        if (alerts != null) {
            m_alertsStorage.unsubscribeForAlerts();
        }
    }


    public AlertsLogic(BaseRowTableModel tableModel, IOrdersPlatformDependentActions actions) {
        super(tableModel, actions);
        // The fake row has a null record and is marked auxiliary; addFakeRow here never inserts
        // it.
        m_fakeRow = new AlertRow(null, null);
        m_fakeRow.auxiliary(true);
    }
    
    @Override
    public IComparator comparator(List tableRows) {
        return TIME_COMPARATOR;
    }
    
    @Override
    public AbstractStorage storage() {
        return m_alertsStorage;
    }
    
    @Override
    public void removeFakeRow(List tableRows) {
    }

    @Override
    public void addFakeRow(List tableRows) {
        // don't add fake rows in alerts table
    }

    @Override
    public boolean needSortAfterUpdate(BaseDataRecord orderOrAlert, BaseTableRow existingRow) {
        // Changes to existing alerts never trigger a resort on their own; only additions, removals
        // and new subscriptions do.
        return false;
    }

    @Override
    public int indexOfRecord(Object oid) {
        // The generic lookup casts the id to Long and delegates to the overload below.
        return indexOfRecord((Long) oid);
    }

    public int indexOfRecord(final Long oid) {
        // Matches rows by record key; updateOrdersUI treats -1 as not found.
        return tableModel().rows().indexOf(new ICriteria() {
            @Override
            public boolean accept(Object c) {
                    return ((Long) ((BaseOrderRow) c).record().key()).equals(oid);
            }
        } );
    }
    
    public static class AlertsComparator implements IComparator {
        /**
         * One Calendar is reused for every parse, and TIME_COMPARATOR is a single static instance
         * shared by all AlertsLogic objects.
         */
        public final Calendar CALENDAR = Calendar.getInstance();
        
        @Override
        public int compare(Object o1, Object o2) {
            OrderDataRecord ord1 = ((BaseOrderRow)o1).record();
            // A row with a null record sorts first; if both records are null, the result is still
            // -1.
            if (ord1 == null) {
                return -1;
            }

            OrderDataRecord ord2 = ((BaseOrderRow)o2).record();
            if (ord2 == null) {
                return 1;
            }
            
            Date date1 = null;
            Date date2 = null;
            // A missing or unparseable time becomes 0 below, so such alerts sort before dated
            // ones.
            try { date1 = TimeUtilities.parseFixDate(ord1.orderTime(), CALENDAR); } catch (Exception e) {}
            try { date2 = TimeUtilities.parseFixDate(ord2.orderTime(), CALENDAR); } catch (Exception e) {}

            long time1 = date1 != null ? date1.getTime() : 0;
            long time2 = date2 != null ? date2.getTime() : 0;
            
            // Ascending by time: 1000 against 2000 gives -1, so the older alert comes first.
            return time1 >= time2 ? time1 == time2 ? 0 : 1 : -1;
        }
    }
}
