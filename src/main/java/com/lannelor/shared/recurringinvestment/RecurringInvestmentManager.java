/*
 * Keeps one shared holder of recurring-investment data, plus helpers that open the
 * recurring-investment SSO page in a browser. Requests go through ImpactRemoteAPI, and each JSON
 * array reply becomes a list of RecurringInvAccountData. That list is used in one of two ways: it
 * picks the eligible accounts, which are stored in the allocation data holder before the account
 * listeners are told, or it fills m_data before the data listeners are told. Eligibility is read
 * from the allocation data holder, and m_simRecInv and s_simRecInvCount can override the answers.
 * The query methods filter m_data by Control's current account and by conid.
 */
package com.lannelor.shared.recurringinvestment;

import account.Account;
import account.AllocationDataHolder;
import account.IAccountRecInvDataUpdateListener;

import android.content.Context;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.web.ImpactRemoteAPI;
import com.connection.util.BaseError;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;

import ssoserver.SsoAction;

import utils.DateFormatHelper;
import utils.ICallback;
import utils.ListenersList;
import utils.NamedLogger;
import utils.S;

public class RecurringInvestmentManager {

    
    
    public static RecurringInvestmentManager    s_instance = null;
    
    /**
     * When true, every eligibility check passes whatever the allocation data holder says, except
     * that an account check still needs a non-null account whose isAccount() is true.
     */
    public static final AtomicBoolean           m_simRecInv = new AtomicBoolean(false);
    /**
     * When non-null, recurringInvestmentCount returns this value instead of counting m_data.
     */
    public static Integer                       s_simRecInvCount = null;
    
    public static RecurringInvestmentManager instance() {
        if (s_instance == null) {
            s_instance = new RecurringInvestmentManager();
        }
        
        return s_instance;
    }
    
    
    public static SsoAction prepareSSOAction() {
        return SsoAction.RECURR_INV.copy();
    }

    /**
     * The account goes in as accountId, and the two SSO methods below add conId or
     * recurringInvestmentId on top of it.
     */
    public static SsoAction prepareSSOAction(String accountNumber) {
        SsoAction ssoAction = prepareSSOAction();
        ssoAction.extraParams().put("accountId", accountNumber);
        return ssoAction;
    }

    /**
     * Uses Control's current account; when none is selected, account() gives null and that null is
     * passed on as the account number.
     */
    public static void createRecurringInvestmentSso(Context context, int conid) {
        createRecurringInvestmentSso(context, conid, account());
    }

    public static void createRecurringInvestmentSso(Context context, int conid, String accountNumber) {
        SsoAction ssoAction = prepareSSOAction(accountNumber);
        ssoAction.extraParams().put("conId", String.valueOf(conid));
        AssoAuthenticator.openBrowser(context, ssoAction);
    }

    public static void manageRecurringInvestmentSso(Context context, int recInvId, String accountNumber) {
        SsoAction ssoAction = prepareSSOAction(accountNumber);
        ssoAction.extraParams().put("recurringInvestmentId", String.valueOf(recInvId));
        AssoAuthenticator.openBrowser(context, ssoAction);
    }
    
    /**
     * Returns null when there is no record or no next maturity date; otherwise the date is
     * formatted as month-day-year into the localized RI_NEXT_OCCURRENCE text.
     */
    public static String getNextOccurrenceString(RecurringInvData recInv) {
        if (recInv != null && recInv.nextMaturityDate() != null) {
            return L.getString(R.string.RI_NEXT_OCCURRENCE, DateFormatHelper.MONTH_DAY_YEAR_FORMAT.format(recInv.nextMaturityDate()));
        }
        
        return null;
    }
    
    public static Control control() {
        return Control.instance();
    }

    /**
     * The per-account queries below compare custAcctNumber against this value, taken fresh on each
     * call.
     */
    public static String account() {
        Account acc = control().account();
        return acc != null ? acc.accountOrAccountCode() : null;
    }
    
    
    
    public final ListenersList                             m_recInvAccListeners = new ListenersList();
    public final ListenersList               m_recInvListeners    = new ListenersList();
    
    /**
     * Holds one entry per account from the last data reply; copy-on-write, so the queries can
     * iterate while a reply is being appended.
     */
    public final CopyOnWriteArrayList<RecurringInvAccountData>          m_data           = new CopyOnWriteArrayList<>();
    /**
     * True while a data request is pending; both reply paths clear it, and isUpdating reads it.
     */
    public final AtomicBoolean                                          m_lock           = new AtomicBoolean(false);
    
    
    /**
     * True while a trade id request is pending, so getRecurringInvestmentIdForTrade ignores calls
     * made in that time.
     */
    public final AtomicBoolean                                          m_tradeLock      = new AtomicBoolean(false);
    
    public final ILog                    m_logger             = new NamedLogger("RecurringInvestmentManager");
    
   
    
    /**
     * A second call while a request is pending returns at once, and that call's callback is never
     * invoked. m_data is emptied before sending, so the queries return empty lists until a caller
     * refills it; this method hands the parsed list to callback and never fills m_data itself.
     */
    public final void requestRecurringInvestmentsData(Context context, List<String> accountNumbers, final ICallback callback) {
        if (m_lock.getAndSet(true)) return;
        
        m_data.clear();
        
        ImpactRemoteAPI.requestRecurringInvestmentsData(context, accountNumbers, new ICallback() {
            @Override
            public void done(Object v) {
                // The lock is released once the reply has been handled, so a new request can start
                // even if parsing throws.
                try {
                    if (logger().extLogEnabled()) { logger().log("RecurringInvestmentsRemoteAPI data: " + v); }
                    // The reply is parsed only after the null check below. A failed parse is
                    // reported through callback.fail.
                    if (v != null) {
                        // Each array element becomes one RecurringInvAccountData, in reply order;
                        // an empty array gives an empty list to callback.done.
                        JSONArray jAccsData = new JSONArray((String)v);
                        List<RecurringInvAccountData> accountsData = new ArrayList<>();
                        for (int i = 0; i < jAccsData.length(); i ++) {
                            accountsData.add(new RecurringInvAccountData(jAccsData.getJSONObject(i)));
                        }
                        
                        // callback.done runs before the finally block, so isUpdating still returns
                        // true inside it.
                        callback.done(accountsData);
                    } else {
                        callback.fail("Recurring Investments data is empty");
                    }
                } catch (JSONException e) {
                    logger().err(new BaseError(e.getMessage(), "RecurringInvestmentsRemoteAPI"));
                    e.printStackTrace();
                    
                    callback.fail(e.getMessage());
                } finally {
                    m_lock.set(false);
                }
            }

            @Override
            public void fail(String error) {
                // Released before the callback, so the callback can start a new request.
                m_lock.set(false);
                logger().err(new BaseError(error, "RecurringInvestmentsRemoteAPI"));
                callback.fail(error);
            }
        });
    }
    
    

    
    /**
     * Runs only while isEligibleForRecurringInvestments is false: no primary account, no stored
     * accounts and no simulation. It asks about the accounts from generateAccountList(2L) and
     * stores the custAcctNumber of each one marked eligible. The list is stored and account
     * listeners are told even when no account is eligible.
     */
    public void updateRecurringInvestmentsAccountsIfNeeded(Context context) {
        if (!isEligibleForRecurringInvestments()) {
            requestRecurringInvestmentsData(context, ((List<Account>) AllocationDataHolder.generateAccountList(2L)).stream().map(Account::accountOrAccountCode).collect(Collectors.toList()), new ICallback() {
                @Override
                public void done(Object v) {
                    List<RecurringInvAccountData> incomingData = (List<RecurringInvAccountData>)v;
                    
                        List<String> accountNumbers = new ArrayList<>();
                        for (RecurringInvAccountData accData : incomingData) {
                            if (accData.isAcctEligible()) {
                                accountNumbers.add(accData.custAcctNumber());
                            }
                        }
                        
                        control().allocatDataHolder().recurringInvestmentsAccounts(accountNumbers);                        
                        // Notified after the holder is updated, so listeners read the new account
                        // list.
                        m_recInvAccListeners.notifyListeners(listener -> { ((IAccountRecInvDataUpdateListener) listener).onRecurringInvAccountDataUpdated(); });
                }

                @Override
                public void fail(String error) {
                    // Only logged; the holder keeps its old accounts and no listener is told.
                    logger().err("RecurringInvestmentsRemoteAPI accounts request failed: " + error);
                }
            });
        }
    }
    
    /**
     * Counterpart of the method above: runs only when eligible, asks for data on
     * recurringInvestmentsAccounts(), puts the reply in m_data and tells the data listeners.
     */
    public void updateRecurringInvestmentsDataIfNeeded(Context context) {
        if (isEligibleForRecurringInvestments()) {
            requestRecurringInvestmentsData(context, recurringInvestmentsAccounts(), new ICallback() {
                @Override
                public void done(Object v) {
                    List<RecurringInvAccountData> allAcctsInvData = (List<RecurringInvAccountData>)v;
                    
                    // m_data was cleared when the request was sent, so afterwards it holds this
                    // reply's accounts.
                    m_data.addAll(allAcctsInvData);

                    m_recInvListeners.notifyListeners(listener -> { ((IRecurringInvestmentListener) listener).onRecurringInvestmentDataUpdated(); });
                }

                @Override
                public void fail(String error) {
                    // On failure, m_data stays empty from the request's clear and the data
                    // listeners are not told.
                    logger().err("RecurringInvestmentsRemoteAPI accounts request failed: " + error);
                }
            });
        }
    }
    
    /**
     * Eligibility is checked on the current account, not on accountNumber. When that check fails
     * or a trade request is pending, the callback is never invoked.
     */
    public void getRecurringInvestmentIdForTrade(Context context, String accountNumber, ICallback callback) {
        if (isCurrentAccountEligibleForRecurringInvestments() && !m_tradeLock.get()) {
            m_tradeLock.set(true);
            ImpactRemoteAPI.requestRecurringInvestmentTradeId(context, accountNumber, new ICallback() {
                @Override
                public void done(Object v) {
                    // Cleared first, so the lock is released even when parsing fails.
                    m_tradeLock.set(false);
                    if (BaseUtils.isNotNull((String)v)) {
                        try {
                            // "42" gives Integer 42 to callback.done; "4x2" or a value beyond int
                            // range makes parseInt throw, and the caller gets the parse failure
                            // message.
                            Integer tradeId = Integer.parseInt((String)v);
                            callback.done(tradeId);
                        } catch (Exception e) {
                            callback.fail("Can't parse Recurring Investment ID");
                        }
                        
                    } else {
                        // empty id
                        callback.fail("Recurring Investment ID is empty");
                    }
                }

                @Override
                public void fail(String error) {
                    m_tradeLock.set(false);
                    logger().err(new BaseError(error, "RecurringInvestmentsRemoteAPI"));
                    callback.fail(error);
                }
            });            
        }
    }
    
    /**
     * Only m_data is emptied; listeners, locks and the simulation fields keep their state.
     */
    public void cleanup() {
        m_data.clear();
    }
    
    public void addRecurringInvestmentsAccountListener(IAccountRecInvDataUpdateListener l) { 
        // addIfAbsent keeps one registration per listener, and the count is logged only when one
        // is actually added.
        if (m_recInvAccListeners.addIfAbsent(l)) logger().log("RecurringInvestmentsAccountListeners count(add):" + m_recInvAccListeners.size() + ":" + l, true); }
    
    public void removeRecurringInvestmentsAccountListener(IAccountRecInvDataUpdateListener l) { 
        // The count is logged even when l was never registered.
        m_recInvAccListeners.remove(l); 
        logger().log("RecurringInvestmentsAccountListeners count(remove):" + m_recInvAccListeners.size() + ":" + l, true); }    
    

    public void addRecurringInvestmentsDataListener(IRecurringInvestmentListener l) { 
        if (m_recInvListeners.addIfAbsent(l)) logger().log("RecurringInvestmentsListeners count(add):" + m_recInvListeners.size() + ":" + l, true); }
    
    public void removeRecurringInvestmentsDataListener(IRecurringInvestmentListener l) { m_recInvListeners.remove(l); 
        logger().log("RecurringInvestmentsListeners count(remove):" + m_recInvListeners.size() + ":" + l, true); }    
    
    /**
     * True when the holder has a primary account, a non-empty account list, or simulation is on.
     * The two update methods are gated on opposite outcomes of this check.
     */
    public boolean isEligibleForRecurringInvestments() {
        AllocationDataHolder holder = control().allocatDataHolder();
        return holder.recurringInvestmentsPrimaryAccount() != null || !holder.recurringInvestmentsAccounts().isEmpty() || m_simRecInv.get();
    }
    
    public boolean isCurrentAccountEligibleForRecurringInvestments() {
        return isAccountEligibleForRecurringInvestments(control().account());
    }
    
    public boolean isAccountEligibleForRecurringInvestments(Account acc) {
        // The account's accountOrAccountCode must be in recurringInvestmentsAccounts(), unless
        // simulation is on.
        return acc != null && acc.isAccount() && (recurringInvestmentsAccounts().contains(acc.accountOrAccountCode()) || m_simRecInv.get());
    }
    
    public List<String> recurringInvestmentsAccounts() {
        AllocationDataHolder holder = control().allocatDataHolder();
        // A primary account wins, and the list is only its number even if other accounts are
        // stored; otherwise each stored account maps to accountOrAccountCode in holder order.
        return holder.recurringInvestmentsPrimaryAccount() != null
                ? Collections.singletonList(holder.recurringInvestmentsPrimaryAccount().accountOrAccountCode())
                : ((List<Account>) holder.recurringInvestmentsAccounts())
                    .stream()
                    .map(Account::accountOrAccountCode)
                    .collect(Collectors.toList());
    }
    
    public int recurringInvestmentCount() {
        // With s_simRecInvCount at 5 the result is 5. With it null and two accounts holding 2 and
        // 1 investments, the result is 3, counted across all accounts and not just the current
        // one.
        Integer simCount = s_simRecInvCount;
        if (simCount != null) return simCount;
        
        int count = 0;
        for(RecurringInvAccountData account : m_data) {
            count += account.recurringInvestments().size();
        }
        
        return count;
    }
    
    
    public List<RecurringInvData> getRecurringInvestmentsDataForAllAccounts() {
        List<RecurringInvData> result = new ArrayList<>();
        for (RecurringInvAccountData acc : m_data) {
            result.addAll(acc.recurringInvestments());
        }
        
        return result;      
    }
    
    public List<RecurringInvData> getRecurringInvestmentsData() {
        List<RecurringInvData> result = new ArrayList<>();
        // With no current account the result is empty; each call returns a new list.
        if (account() != null) {
        for (RecurringInvAccountData acc : m_data) {
            if (BaseUtils.equals(acc.custAcctNumber(), account())) {
                result.addAll(acc.recurringInvestments());
            }
        }
        }
        
        return result;
    }
    
    /**
     * Also filters by conid, but unlike the method above it has no early check for a missing
     * current account.
     */
    public List<RecurringInvData> getRecurringInvestmentsData(int conid) {
        List<RecurringInvData> result = new ArrayList<>();
        for (RecurringInvAccountData acc : m_data) {
            if (BaseUtils.equals(acc.custAcctNumber(), account())) {
                for (RecurringInvData inv : acc.recurringInvestments()) {
                    if (inv.conid() == conid) result.add(inv);
                }
            }
        }
        
        return result;
    }
    
    public List<RecurringInvData> getRecurringInvestmentsDataForAllAccounts(int conid) {
        List<RecurringInvData> result = new ArrayList<>();
        for (RecurringInvAccountData acc : m_data) {
            for (RecurringInvData inv : acc.recurringInvestments()) {
                if (inv.conid() == conid) result.add(inv);
            }
        }
        
        return result;
    }
    
    /**
     * Among the current account's investments for conid, keeps the active one with the earliest
     * next maturity date and skips those without a date. For example, dates 200 and 150 give the
     * 150 entry; on equal dates the first found stays because the comparison is strict. Returns
     * null when none qualifies.
     */
    public RecurringInvData getNextRecurringInvestmentData(int conid) {
        RecurringInvData result = null;
        List<RecurringInvData> investments = getRecurringInvestmentsData(conid);
        for (RecurringInvData data: investments) {
            if (data.isActive()) {
                if (data.nextMaturityDate() != null) {
                    if (result == null || S.safeUnbox(data.nextMaturityDate(), 0L) < S.safeUnbox(result.nextMaturityDate(), 0L)) result = data;
                }
            }
        }
        
        return result;
    }
    
    public boolean isUpdating () {
        return m_lock.get();
    }
    
    /**
     * Also true after a finished reply whose array was empty, since m_data then holds no accounts.
     */
    public boolean isUpdatingOrDataNotYetInitialized() {
        return isUpdating() || m_data.isEmpty();
    }

    public final ILog logger() { return m_logger; }
    
    
}
