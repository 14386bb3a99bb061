/*
 * Tracks on-demand allocation requests, keyed by request type and parent account, together with
 * the Runnable listeners waiting on each. request runs on the UI thread: it finds or creates the
 * key and registers the listener. It sends the matching message only while the key is Initialized,
 * and runs the listener at once if the data was already Received. Replies come in through
 * onAccountDataUpdated, which maps the reply's type and parent id back to a key, marks it Received
 * and runs its listeners. An account-level "A" update drops the non-default keys and sends the
 * rest again.
 */
package account;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import messages.BaseMessage;

import utils.ListenersList;
import utils.S;
import utils.SimulationValueHolder;
import utils.Timer;

public class AllocationDataRequestManager {
    public static Control control() {
        return Control.instance();
    }

    /**
     * When this simulation value is on, each send is deferred through Timer.runLater by its long
     * value, which is 5000 ms by default.
     */
    public static final SimulationValueHolder.SimulationLongValueHolder s_simulateAllocDataUpdateDelay =
            new SimulationValueHolder.SimulationLongValueHolder(
                    "Simulate Allocations Data Response Delay", null, 5000L);

    /**
     * Maps RequestHolder keys to their ListenersList. A key's presence also records that the
     * request was made, so once a key is removed the next request sends again.
     */
    public final Map m_requestListeners = new ConcurrentHashMap();

    /**
     * Runs each listener in the list. The Object overload casts to Runnable, so every entry must
     * be a Runnable.
     */
    public static void notifyDataUpdate(final ListenersList listeners) {
        listeners.notifyListeners(new ListenersList.IListenerAction() {
            public void doAction(final Object listener) {
                doAction((Runnable) listener);
            }

            public void doAction(final Runnable listener) {
                listener.run();
            }
        });
    }

    /**
     * Initialized means not yet sent, Requested means sent and waiting, and Received means a reply
     * has arrived. request sends only from Initialized, runs the new listener at once in Received,
     * and in Requested only adds the listener.
     */
    public static enum RequestState {
        Initialized,
        Requested,
        Received
    }

    public static enum RequestType {
        GLOBAL_MODELS,
        GROUPS_PROFILES,
        SUB_ACCOUNTS,
        SUB_MODELS
    }

    /**
     * A fresh holder is enough to find the key, because equality uses only the type and the
     * parent, and a null parent is treated as Account.SELECT. The method returns true only when a
     * stored key was removed, and its listeners are dropped with it.
     */
    public boolean remove(final RequestType requestType, final Account parentLevelIdOrAccount) {
        final RequestHolder mockHolder = findRequestHolderOrCreate(requestType,
                parentLevelIdOrAccount == null ? Account.SELECT : parentLevelIdOrAccount,
                false);
        return mockHolder != null && m_requestListeners.remove(mockHolder) != null;
    }

    /**
     * Keys the request with Account.SELECT as parent, which is how global models and
     * groups/profiles are keyed.
     */
    public void request(final RequestType requestType, final Runnable dataArrivedListener) {
        request(requestType, Account.SELECT, dataArrivedListener);
    }

    public void request(final RequestType requestType, final Account parentLevelAccount, final Runnable dataArrivedListener) {
        request(requestType, parentLevelAccount, dataArrivedListener, null);
    }

    /**
     * The lookup, the listener registration and the send all run inside invokeInUIThread.
     */
    public void request(final RequestType requestType, final Account parentLevelAccount, final Runnable dataArrivedListener,
                        final IRequestCallBack requestCallBack) {
        control().invokeInUIThread(new Runnable() {
            public void run() {
                final RequestHolder requestHolder = findRequestHolderOrCreate(requestType, parentLevelAccount, true);
                if (requestHolder == null) {
                    requestCallBack.onRequestDone(false);
                    return;
                }
                // A key seen for the first time is stored here with a new list, and this entry is
                // what later requests and replies find.
                CopyOnWriteArrayList listeners = (ListenersList) m_requestListeners.get(requestHolder);
                if (listeners == null) {
                    listeners = new ListenersList();
                    m_requestListeners.put(requestHolder, listeners);
                }
                // A Runnable is registered at most once per key, so repeated requests do not cause
                // repeated notifications.
                if (dataArrivedListener != null && !listeners.contains(dataArrivedListener)) {
                    listeners.add(dataArrivedListener);
                }
                // The data is already here, so only the new listener is run, through a one-element
                // list, and the others are not run again.
                if (requestHolder.m_state == RequestState.Received) {
                    if (dataArrivedListener != null) {
                        final ListenersList objects = new ListenersList();
                        objects.add(dataArrivedListener);
                        notifyDataUpdate(objects);
                    }
                } else if (requestHolder.m_state == RequestState.Initialized) {
                    final Control control = AllocationDataRequestManager.control();
                    if (control.isConnected()) {
                        BaseMessage msgToSend = null;
                        if (requestType == RequestType.GLOBAL_MODELS) {
                            msgToSend = AccountOnDemandModelsOrSubAccount.createGlobalModelsRequests();
                        } else if (requestType == RequestType.GROUPS_PROFILES) {
                            msgToSend = new AccountOnDemandGroupAndProfile();
                        } else if (requestType == RequestType.SUB_ACCOUNTS) {
                            // Sub-accounts are fetched only for a real parent, not the
                            // Account.SELECT hint, and only if that parent carries the
                            // sub-accounts marker. Sub-models instead need models to be enabled.
                            if (parentLevelAccount != null && !Account.isSelectHint(parentLevelAccount) &&
                                    parentLevelAccount.hasSubAccountsMarker()) {
                                msgToSend = AccountOnDemandModelsOrSubAccount.createSubAccountsRequests(parentLevelAccount.allocationId());
                            }
                        } else if (requestType == RequestType.SUB_MODELS) {
                            if (parentLevelAccount != null && !Account.isSelectHint(parentLevelAccount) &&
                                    control.userAccountTypes().isModelsEnabled()) {
                                msgToSend = AccountOnDemandModelsOrSubAccount.createModelsRequests(parentLevelAccount.allocationId());
                            }
                        }
                        if (msgToSend != null) {
                            // The key is marked Requested before sending, so further calls for it
                            // only add listeners until the reply arrives.
                            requestHolder.state(RequestState.Requested);
                            final BaseMessage pending = msgToSend;
                            if (s_simulateAllocDataUpdateDelay.get()) {
                                Timer.runLater("AllocationDataRequestManager.notifyDataUpdate pacer", s_simulateAllocDataUpdateDelay.longValue(),
                                        new TimerTask() {
                                        public void run() {
                                            control.sendMessage(pending, null);
                                        }
                                    });
                            } else {
                                control.sendMessage(msgToSend, null);
                            }
                            // The callback gets true once the message is sent or scheduled, not
                            // when the reply arrives.
                            if (requestCallBack != null) {
                                requestCallBack.onRequestDone(true);
                            }
                            return;
                        }
                    }
                    // This point is reached when offline or when the type's conditions produced no
                    // message. The key is dropped with its listeners, so a later request starts
                    // again from Initialized.
                    m_requestListeners.remove(requestHolder);
                    if (requestCallBack != null) {
                        requestCallBack.onRequestDone(false);
                    }
                }
            }
        });
    }

    /**
     * Key for one request. equals and hashCode use only the type and the parent account, while
     * m_state is mutable and ignored, so a new holder can look up a stored one.
     */
    public static class RequestHolder {
        public RequestState m_state = RequestState.Initialized;
        public final RequestType m_requestType;
        public final Account m_parentLevelAccount;

        public RequestHolder(final RequestType requestType, final Account parentLevelAccount) {
            m_requestType = requestType;
            m_parentLevelAccount = parentLevelAccount;
        }

        public boolean equals(final Object o) {
            boolean result;
            if (this == o) {
                result = true;
            } else if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                final RequestHolder that = (RequestHolder) o;

                result = m_requestType == that.m_requestType &&
                        BaseUtils.equals(m_parentLevelAccount, that.m_parentLevelAccount);
            }
            return result;
        }

        /**
         * Adds the type's hash to the hash of the parent's accountOrAllocId, and a null parent
         * adds 0.
         */
        public int hashCode() {
            int result = m_requestType.hashCode();
            result = result + (m_parentLevelAccount != null ? m_parentLevelAccount.accountOrAllocId().hashCode() : 0);
            return result;
        }

        public String toString() {
            return m_requestType + "-" + (m_parentLevelAccount !=null ? m_parentLevelAccount.toString() : "");
        }

        public Account parentLevelAccount() {
            return m_parentLevelAccount;
        }

        public final void state(final RequestState requestState) {
            m_state = requestState;
        }
    }

    /**
     * The scan returns the stored instance, because its m_state is the one that counts. The fresh
     * holder is returned only when the key is absent and createIfNotThere is true; otherwise the
     * result is null.
     */
    public final RequestHolder findRequestHolderOrCreate(final RequestType requestType, final Account parentLevelIdOrAccount,
            final boolean createIfNotThere) {
        final RequestHolder mockHolder = new RequestHolder(requestType, parentLevelIdOrAccount);
        if (!m_requestListeners.keySet().contains(mockHolder)) {
            return createIfNotThere ? mockHolder : null;
        }
        for (Iterator iterator = m_requestListeners.keySet().iterator(); iterator.hasNext(); ) {
            final RequestHolder holder = (RequestHolder) iterator.next();
            if (BaseUtils.equals(holder, mockHolder)) {
                return holder;
            }
        }
        return createIfNotThere ? mockHolder : null;
    }

    public void onAccountDataUpdated(final AllocationDataHolder accountDataHolder) {
        control().invokeInUIThread(new Runnable() {
            public void run() {
                onAccountDataUpdatedInt(accountDataHolder);
            }
        });
    }

    /**
     * Maps a reply to its key: "am" with an empty parent id goes to GLOBAL_MODELS and with a
     * parent to SUB_MODELS, "ag" goes to GROUPS_PROFILES and "ac" to SUB_ACCOUNTS. These lookups
     * never create keys, so a reply with no matching key is only logged.
     */
    public final void onAccountDataUpdatedInt(final AllocationDataHolder accountDataHolder) {
        final String rt = accountDataHolder.requestType();
        final String pla = accountDataHolder.parentAllocationID();
        RequestHolder requestHolder = null;
        if (AccountOnDemandModelsOrSubAccount.isModelType(rt)) {
            final Account parentLevelAccount = findParentAllocation(pla);
            // An empty parent id yields Account.SELECT, which matches how global models are keyed.
            // An unknown parent is logged and the reply is dropped.
            if (BaseUtils.isNull(pla) || parentLevelAccount != null) {
                requestHolder = findRequestHolderOrCreate(BaseUtils.isNull(pla) ? RequestType.GLOBAL_MODELS :
                        RequestType.SUB_MODELS, parentLevelAccount, false);
            } else {
                S.err(String.format("AllocationDataRequestManager.onAccountDataUpdated failed to find parent account'%s' for update %s",
                        pla, accountDataHolder));
            }
        } else if (AccountOnDemandGroupAndProfile.isGroupOrProfile(rt)) {
            requestHolder = findRequestHolderOrCreate(RequestType.GROUPS_PROFILES, Account.SELECT, false);
        } else if (AccountOnDemandModelsOrSubAccount.isSubAccountType(rt)) {
            final Account parentLevelAccount = findParentAllocation(pla);
            // Unlike models, an unknown parent is only logged, and the lookup still runs with a
            // null parent.
            if (!BaseUtils.isNull(pla) && parentLevelAccount == null) {
                S.err(String.format("AllocationDataRequestManager.onAccountDataUpdated failed to find parent account'%s' for update %s",
                        pla, accountDataHolder));
            }
            requestHolder = findRequestHolderOrCreate(RequestType.SUB_ACCOUNTS, parentLevelAccount, false);
        }

        if (requestHolder != null) {
            // Received is set even when no listeners remain, so a later request for this key runs
            // its listener at once without sending.
            requestHolder.state(RequestState.Received);
            final ListenersList listeners = (ListenersList) m_requestListeners.get(requestHolder);
            if (!S.isNull(listeners)) {
                notifyDataUpdate(listeners);
            } else {
                S.log(String.format("AllocationDataRequestManager.onAccountDataUpdated ignoring '%s' since no actual listeners.", accountDataHolder), true);
            }
        } else if (BaseUtils.equals("A", rt)) {
            // account-level update: drop all but the default account's requests and re-request the rest
            cleanupForAllButDefaultAccount();
            // Snapshot of the keys left after the cleanup, that is, those whose parent is null or
            // Account.SELECT.
            final List<RequestHolder> reReQueuedHolders = new ArrayList<>(m_requestListeners.keySet());
            for (RequestHolder holder : reReQueuedHolders) {
                // Resetting the state makes request send the message again instead of waiting or
                // notifying. The key and its listeners stay in the map.
                holder.state(RequestState.Initialized);
                // Passes no new listener and no callback, so the existing listeners run when the
                // new reply arrives.
                request(holder.m_requestType, holder.parentLevelAccount(), null);
            }
            if(!S.isNull(reReQueuedHolders) && S.extLogEnabled()){
                S.log(String.format("AllocationDataRequestManager.onAccountDataUpdated-relogin re-requested %s", reReQueuedHolders));
            }
        } else {
            S.log(String.format("AllocationDataRequestManager.onAccountDataUpdated ignoring %s", accountDataHolder), true);
        }
    }

    /**
     * An empty id gives Account.SELECT. Otherwise the account is looked up by allocation id and
     * then in the sub-account structure, and the result is null if both fail.
     */
    public static Account findParentAllocation(final String parentLevelAllocId) {
        Account parentLevelAccount;
        if (BaseUtils.isNull(parentLevelAllocId)) {
            parentLevelAccount = Account.SELECT;
        } else {
            parentLevelAccount = AllocationDataHolder.findAccountByAllocId(parentLevelAllocId);
            if (parentLevelAccount == null) {
                parentLevelAccount = AllocationDataHolder.findInSubAccountStructure(parentLevelAllocId);
            }
        }
        return parentLevelAccount;
    }

    /**
     * Removes the listener from every key's list and returns true if any list held it. Keys stay
     * in the map even when their lists become empty. With extended logging on, it logs the
     * listener count and the lists that remain.
     */
    public boolean unSubscribe(final Runnable listener) {
        boolean removed = false;
        for (ListenersList l : (Collection<ListenersList>) m_requestListeners.values()) {
            if (l.remove(listener)) {
                removed = true;
            }
        }
        if (S.extLogEnabled()) {
            final StringBuilder sb = new StringBuilder();
            int count = 0;
            for (RequestHolder holder : (Set<RequestHolder>) m_requestListeners.keySet()) {
                final CopyOnWriteArrayList listeners = (CopyOnWriteArrayList) m_requestListeners.get(holder);
                if (!S.isNull(listeners)) {
                    count += listeners.size();
                    sb.append(holder + "=" + listeners);
                }
            }
            S.log(String.format("AllocationDataRequestManager.unSubscribe current listeners(%s):", count) + sb.toString());
        }
        return removed;
    }

    /**
     * Victims are collected first and removed afterwards. Keys with a null parent account count
     * as the default account and are kept.
     */
    public final void cleanupForAllButDefaultAccount() {
        final ArrayList accountsRequestToWipe = new ArrayList();
        for (RequestHolder mapEntryRequest: (Set<RequestHolder>)m_requestListeners.keySet()) {
            // Keys for Account.SELECT are kept, such as global models and groups/profiles
            // requested through the two-argument request.
            if (mapEntryRequest.parentLevelAccount() == null || mapEntryRequest.parentLevelAccount().equals(Account.SELECT)) {
                continue;
            }
            accountsRequestToWipe.add(mapEntryRequest);
        }
        for (Iterator iterator1 = accountsRequestToWipe.iterator(); iterator1.hasNext();) {
            RequestHolder mapEntryToWipe = (RequestHolder) iterator1.next();
            m_requestListeners.remove(mapEntryToWipe);
        }
    }

    /**
     * request calls this with true when a message was sent or scheduled, and with false when none
     * was sent.
     */
    public static interface IRequestCallBack {
        public void onRequestDone(boolean requestSent);
    }

    /**
     * Clears all keys and listeners on the UI thread, so each later request starts from
     * Initialized and sends again.
     */
    public void cleanup() {
        Control.instance().invokeInUIThread(new Runnable() {
            public void run() {
                m_requestListeners.clear();
            }
        });
    }
}
