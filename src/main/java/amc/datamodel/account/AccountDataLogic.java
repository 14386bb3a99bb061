/*
 * Requests account data for the selected account, turns each reply into per-type holders of
 * column-keyed row lists, and puts them into a cache that is the table model's holder, so the
 * cache's current holder decides what the table renders. subscribeForAccountData switches the
 * cache to a type and marks the table as loading. It then runs a task that calls subscribeData, or
 * delays that task so subscriptions stay at least 500 ms apart. Replies and failures arrive
 * through an IAccountDataProcessor callback and are applied on the UI thread through the model. An
 * account-selection listener clears the cache and resubscribes to the same type, keeping the
 * selected column name.
 */
package amc.datamodel.account;

import account.Account;
import account.AccountAnnotateData;
import account.AccountDataColumn;
import account.AccountDataReplyMessage;
import account.IAccountDataProcessor;
import account.IAccountListener;

import amc.table.AbstractRowsHolder;
import amc.table.ArTableRow;
import amc.table.BaseRowTableModel;
import amc.table.ListState;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.connection.util.BaseUtils;

import control.Control;
import control.LoginTelemetryManager;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lang.CL;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.ArString;
import utils.ArrayList;
import utils.S;

public class AccountDataLogic {

    public final IAccountTableModel m_model;
    public final AccountRowsCache m_rowsCache;
    public final BaseRowTableModel m_tableModel;

    /**
     * When true, a reply reuses the previous holder's column index for that type, and it skips the
     * automatic "Total" column choice once that previous holder had rows.
     */
    public final boolean m_skipResetToTotal;
    /**
     * Pending loading task; each subscribeForAccountData removes the previous one from the
     * platform callbacks before replacing it.
     */
    public Runnable m_dataLoadingTask;
    /**
     * Account of the active subscription. Callbacks compare against it to drop replies for any
     * other account, and unsubscribeData nulls it so late replies are ignored.
     */
    public Account m_account;
    /**
     * Time of the last request whose result isNotNull accepted; set to 0 on unsubscribe, so the
     * next subscribeForAccountData runs at once.
     */
    public final AtomicLong m_lastSubscribeTime = new AtomicLong();

    private Control control() { return Control.instance(); }

    public interface IAccountDataTypeChangeListener {
        void onAccountDataTypeChanged(AccountDataType accountDataType);

        void onAccountDataChanged(boolean available);
    }

    /**
     * Reads the column name before clearCache, because clearing replaces the current holder with a
     * placeholder whose only column is the unknown label. The type read afterwards is unchanged,
     * since init re-puts a placeholder of the current type as current.
     */
    public final IAccountListener m_accountListener = new IAccountListener() {

        @Override
        public void accountSelected(Account acc) {
            m_model.runInUIThread(() -> {
                String currentColumn = m_rowsCache.currentHolder().currentColumnName();
                clearCache();
                subscribeForAccountData(m_rowsCache.accountDataType(), currentColumn);
            });
        }
    };

    /**
     * Maps each AccountDataType to its holder and tracks one current holder, to which rows()
     * delegates. AccountDataType does not override equals, so keys match only by identity, i.e.
     * the shared static instances.
     */
    public static class AccountRowsCache extends AbstractRowsHolder {
        /**
         * Shared empty row list used by every placeholder holder.
         */
        public static final ArTableRow EMPTY_ROWS = new ArTableRow();

        public final List m_accountDataTypeListeners = new java.util.ArrayList();

        public final Hashtable m_cache = new Hashtable();
        public AccountRowsHolder m_currentHolder;

        /**
         * On first init m_currentHolder is null, so BALANCES becomes current; the next line then
         * points the current holder at the requested type's placeholder.
         */
        public AccountRowsCache(AccountDataType accountDataType) {
            init();
            m_currentHolder = ((AccountRowsHolder) m_cache.get(accountDataType));
        }

        public AccountDataType accountDataType() {
            return m_currentHolder.accountDataType();
        }

        @Override
        public ArTableRow rows() {
            return m_currentHolder.rows();
        }

        /**
         * When clearCache calls it again, m_currentHolder is already set, so only the placeholder
         * of the current type takes over as current.
         */
        private void init() {
            put(createEmpty(AccountDataType.BALANCES));
            put(createEmpty(AccountDataType.FUNDS));
            put(createEmpty(AccountDataType.MARGINS));
            put(createEmpty(AccountDataType.MKT_VALUE));
        }

        /**
         * Returns true only when the holder became current. Callers use false to skip table
         * updates: if FUNDS is current and a MARGINS reply arrives, it is stored but the table is
         * not refreshed.
         */
        public boolean put(AccountRowsHolder rowsHolder) {
            m_cache.put(rowsHolder.accountDataType(), rowsHolder);
            if (m_currentHolder == null || m_currentHolder.accountDataType() == rowsHolder.accountDataType()) {
                m_currentHolder = rowsHolder;
                return true;
            }
            return false;
        }

        private AccountRowsHolder get(AccountDataType accountDataType) {
            return (AccountRowsHolder) m_cache.get(accountDataType);
        }

        /**
         * Listeners are notified on every call, even when the type is already current.
         */
        public void switchTo(AccountDataType accountDataType) {
            m_currentHolder = (AccountRowsHolder) m_cache.get(accountDataType);
            notifyAccountDataTypeChangeListeners(accountDataType);
        }

        public void notifyAccountDataTypeChangeListeners(AccountDataType accountDataType) {
            for (IAccountDataTypeChangeListener listener : (List<IAccountDataTypeChangeListener>) m_accountDataTypeListeners) {
                listener.onAccountDataTypeChanged(accountDataType);
            }
        }

        public void notifyAccountDataChangeListeners(boolean available) {
            for (IAccountDataTypeChangeListener listener : (List<IAccountDataTypeChangeListener>) m_accountDataTypeListeners) {
                listener.onAccountDataChanged(available);
            }
        }

        private AccountRowsHolder currentHolder() {
            return m_currentHolder;
        }

        /**
         * Placeholder with a single column named by the localized unknown label and holding the
         * shared empty row list.
         */
        public static AccountRowsHolder createEmpty(AccountDataType accountDataType) {
            AccountRowsHolder emptyRowsHolder = new AccountRowsHolder(1, accountDataType);
            emptyRowsHolder.addRows(CL.get(CL.UNKNOWN), EMPTY_ROWS);
            return emptyRowsHolder;
        }

        /**
         * Holds one row whose name and value are both the message, so the table shows that text in
         * place of data.
         */
        public static AccountRowsHolder createEmptyForEmptyResponse(AccountDataType accountDataType, String message) {
            AccountRowsHolder emptyRowsHolder = new AccountRowsHolder(1, accountDataType);
            ArTableRow emptyRowForEmptyResponse = new ArTableRow();
            emptyRowForEmptyResponse.add(new AccountBaseRow(message, message, null));
            emptyRowsHolder.addRows(CL.get(CL.UNKNOWN), emptyRowForEmptyResponse);
            return emptyRowsHolder;
        }
    }

    /**
     * Column names and row lists are parallel lists indexed by column; m_currentColumn selects
     * which row list rows() returns.
     */
    public static class AccountRowsHolder extends AbstractRowsHolder {
        public final ArString m_columnNames;
        public final ArrayList m_rows;
        public final AccountDataType m_accountDataType;
        public final List m_accountDataWarnings = new java.util.ArrayList();
        public int m_currentColumn = 0;
        public String m_accountDataSuffix;

        /**
         * totalCount only sizes the initial capacity of both lists.
         */
        public AccountRowsHolder(int totalCount, AccountDataType accountDataType) {
            m_accountDataType = accountDataType;
            m_columnNames = new ArString(totalCount);
            m_rows = new ArrayList(totalCount);
        }

        public void addRows(String columnName, ArTableRow rows) {
            m_columnNames.add(columnName);
            m_rows.add(rows);
        }

        /**
         * Replaces the stored warnings rather than appending to them.
         */
        public void addAccountWarnings(List accountWarning) {
            m_accountDataWarnings.clear();
            m_accountDataWarnings.addAll(accountWarning);
        }

        @Override
        public ArTableRow rows() {
            return (ArTableRow) m_rows.get(m_currentColumn);
        }

        public ArString columnNames() {
            return m_columnNames;
        }

        public int currentColumn() {
            return m_currentColumn;
        }

        public void currentColumn(int newCurrentColumn) {
            m_currentColumn = newCurrentColumn;
        }

        public String currentColumnName() {
            return m_columnNames.getString(m_currentColumn);
        }

        /**
         * The first matching header wins; if none matches, the current column is left as it was
         * and false is returned.
         */
        public boolean setCurrentColumnName(String columnName) {
            for (int i = 0; i < m_columnNames.size(); i++) {
                if (m_columnNames.getString(i).equals(columnName)) {
                    m_currentColumn = i;
                    return true;
                }
            }
            return false;
        }

        public AccountDataType accountDataType() {
            return m_accountDataType;
        }

        public List accountDataWarnings() {
            return m_accountDataWarnings;
        }

        public String accountDataSuffix() {
            return m_accountDataSuffix;
        }

        public void accountDataSuffix(String accountDataSuffix) {
            m_accountDataSuffix = accountDataSuffix;
        }
    }

    public AccountDataLogic(final IAccountTableModel model, boolean skipResetToTotal) {
        m_skipResetToTotal = skipResetToTotal;
        m_model = model;
        m_rowsCache = (AccountRowsCache) model.holder();
        m_tableModel = model.tableModel();
    }

    public ArString columnNames() {
        return m_rowsCache.currentHolder().columnNames();
    }

    public List accountDataWarnings() {
        return m_rowsCache.currentHolder().accountDataWarnings();
    }

    public String accountDataSuffix() {
        return m_rowsCache.currentHolder().accountDataSuffix();
    }

    public void currentColumn(int col) {
        m_rowsCache.currentHolder().currentColumn(col);
    }

    public int currentColumn() {
        return m_rowsCache.currentHolder().currentColumn();
    }

    public AccountDataType currentAccountDataType() {
        return m_rowsCache.currentHolder().accountDataType();
    }

    public void addAccountDataTypeListener(IAccountDataTypeChangeListener listener) {
        m_rowsCache.m_accountDataTypeListeners.add(listener);
    }

    public void removeAccountDataTypeListener(IAccountDataTypeChangeListener listener) {
        m_rowsCache.m_accountDataTypeListeners.remove(listener);
    }

    /**
     * Detaches from a previous account before registering the listener and storing the new
     * account.
     */
    public void subscribeData(final String newColumnName, final Account acc) {
        if (m_account != null) {
            unsubscribeData();
        }
        control().addAccountListener(m_accountListener);

        final Control control = Control.instance();

        m_account = acc;
        // The type is read once here and captured by the callback, so a reply is stored under the
        // type that was requested even if the user has switched since.
        final AccountDataType accountDataType = m_rowsCache.accountDataType();
        String typeKey = accountDataType.type();

        // m_lastSubscribeTime moves only when acc is non-null and isNotNull accepts the
        // requestAccountData result.
        if (acc != null && BaseUtils.isNotNull(control.requestAccountData(acc, typeKey, new IAccountDataProcessor() {
            @Override
            public void onAccountData(final AccountDataReplyMessage data) {
                // Identity check that discards replies for an account that is no longer
                // subscribed.
                if (acc != m_account) {
                    return;
                }
                ArrayList columns = data.columns();

                // An empty reply becomes a placeholder holder. Table state and listeners change
                // only if this type is still current when the UI task runs.
                if (columns.isEmpty()) {
                    S.err("Account data colums are empty for type=" + accountDataType.type());
                    String noDataMessage = m_tableModel.noDataString();
                    final AccountRowsHolder emptyHolder = AccountRowsCache.createEmptyForEmptyResponse(accountDataType, noDataMessage);
                    m_model.runInUIThread(() -> {
                        boolean put = m_rowsCache.put(emptyHolder);
                        if (put) {
                            m_tableModel.listState(ListState.EMPTY, null);
                            m_tableModel.fireTableChanged();
                            m_rowsCache.notifyAccountDataChangeListeners(false);
                        }
                    });
                    return;
                }
                // Runs directly on the callback's thread, not through runInUIThread, before the
                // new holder is built.
                m_rowsCache.notifyAccountDataChangeListeners(true);
                AccountRowsHolder prevRowsHolder = m_rowsCache.get(accountDataType);
                final AccountRowsHolder rowsHolder = new AccountRowsHolder(columns.size(), accountDataType);

                // The previous index is kept only if it fits the new column count; with 3 columns
                // a previous index 3 is dropped and the holder starts at 0.
                if (m_skipResetToTotal && prevRowsHolder != null && prevRowsHolder.currentColumn() < columns.size()) {
                    rowsHolder.currentColumn(prevRowsHolder.currentColumn());
                }

                boolean totalSelected = false;
                for (int i = 0; i < columns.size(); i++) {
                    AccountDataColumn col = (AccountDataColumn) columns.elementAt(i);
                    ArrayList messages = col.rows();

                    ArTableRow rows = new ArTableRow(messages.size());
                    for (int j = 0; j < messages.size(); j++) {
                        BaseMessage m = (BaseMessage) messages.elementAt(j);
                        final String rowName = FixTags.GENERIC_ATTRIBUTE_NAME.get(m);
                        final String value = FixTags.GENERIC_ATTRIBUTE_VALUE.get(m);

                        final AccountAnnotateData annotateFieldHolder = AccountAnnotateData.createFromBaseMessage(m);
                        rows.add(new AccountBaseRow(rowName, value, annotateFieldHolder));
                    }

                    final String columnHeader = col.getHeader();
                    rowsHolder.addRows(columnHeader, rows);
                    // Once the previous holder had rows, the restored index stands. A
                    // placeholder's empty rows fail this test, so after clearCache the Total
                    // search runs again.
                    if (m_skipResetToTotal && prevRowsHolder != null && !prevRowsHolder.rows().isEmpty()) continue;
                    // select the first "Total" column unless another column is already selected
                    if (rowsHolder.currentColumn() != 0 || totalSelected) continue;
                    // Example: headers "A", "Total", "B Total" select index 1; later matches are
                    // skipped because a Total column is already selected. A real Total at index 0
                    // stays selected.
                    if (BaseUtils.isNotNull(columnHeader) && columnHeader.indexOf("Total") > -1) {
                        rowsHolder.currentColumn(i);
                        totalSelected = true;
                    }
                }

                // A requested column name overrides both the restored index and the Total choice,
                // but only if some header equals it.
                if (newColumnName != null) {
                    rowsHolder.setCurrentColumnName(newColumnName);
                }
                rowsHolder.addAccountWarnings(data.accountDataWarnings());
                rowsHolder.accountDataSuffix(data.accountDataSuffix());
                // The holder is built off the UI thread and published on it; if it did not become
                // current, there is no refresh and no telemetry report.
                m_model.runInUIThread(() -> {
                    if (!m_rowsCache.put(rowsHolder)) {
                        return;
                    }
                    m_tableModel.fireTableChanged();
                    LoginTelemetryManager.getInstance().reportPostLoginTelemetry("account");
                });
            }

            @Override
            public void fail(final String message) {
                // Stale failures for another account are dropped; otherwise the table goes to the
                // ERROR state and the message is shown.
                if (acc != m_account) {
                    return;
                }
                S.err("AccountScreen.fail(): " + message);
                m_model.runInUIThread(() -> {
                    m_tableModel.listState(ListState.ERROR, null);
                    m_tableModel.fireTableChanged();
                    m_model.showAccountRequestFailed(message);
                });
            }

        }))) {
            m_lastSubscribeTime.set(System.currentTimeMillis());
        }
    }

    /**
     * Zeroing the timestamp means the next subscribeForAccountData is not delayed.
     */
    public void unsubscribeData() {
        control().removeAccountListener(m_accountListener);
        m_account = null;
        m_lastSubscribeTime.set(0);
    }

    public void subscribeForAccountData(AccountDataType accountDataType) {
        subscribeForAccountData(accountDataType, null);
    }

    public void subscribeForAccountData(AccountDataType accountDataType, String newColumnName) {
        // Switches first, so listeners and the loading text reflect the new type before any
        // request goes out.
        m_rowsCache.switchTo(accountDataType);
        if (m_dataLoadingTask != null) {
            BaseTwsPlatform.removeCallbacks(m_dataLoadingTask);
        }
        m_tableModel.listState(ListState.LOADING, accountDataType.loadingString());
        m_tableModel.fireTableChanged();
        // The account is resolved when the task runs, preferring the sub-allocation over the main
        // account, so a delayed run uses whichever one is current then.
        m_dataLoadingTask = () -> {
            Control control = Control.instance();
            Account acc = control.subAllocation();
            if (acc == null) {
                acc = control.account();
            }
            if (acc != null) {
                subscribeData(newColumnName, acc);
            } else {
                S.err(String.format("AccountDataLogic.subscribeForAccountData for [%s, %s] since account is null.",
                        accountDataType != null ? accountDataType.name() : "", newColumnName));
            }
        };
        // Example: the last subscription was 200 ms ago, so delta is 200 and the task is posted
        // with a 300 ms delay. At 500 ms or more it runs synchronously on the caller's thread.
        long delta = System.currentTimeMillis() - m_lastSubscribeTime.get();
        if (delta < 500) {
            BaseTwsPlatform.invokeInUIThread(m_dataLoadingTask, 500 - delta);
        } else {
            m_dataLoadingTask.run();
        }
    }

    public void clearCache() {
        // Resets every type to its placeholder; see init for how the current type is kept.
        m_rowsCache.init();
    }
}
