/*
 * Keeps one lazily created, resettable manager that caches the user's default trade account and
 * asks the server to read or change it. Get and set requests go out through Control with a
 * GetOrSetAccountCommand wrapping a processor, and the in-flight request is held in
 * m_getRequestData or m_setRequestData so later callers can join it instead of sending a
 * duplicate. Each server reply, whether it answers a get or a set, replaces the shared cached
 * data, clears the matching request slot and answers every queued callback on the UI thread.
 * getDefaultAccountData weighs that cache against order-rule responses by timestamp, and
 * onTradeSettingsChanged and cleanup invalidate it.
 */
package com.lannelor.shared.app;

import account.Account;
import account.AllocationDataHolder;
import account.DefaultAccountMessage;
import account.GetOrSetAccountCommand;
import account.IAccountGetOrSetProcessor;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import control.AllowedFeatures;
import control.Control;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import orders.OrderPresets;
import orders.OrderRulesResponse;

import utils.ICallback;
import utils.NamedLogger;
import utils.Optional;
import utils.PairData;
import utils.S;
import utils.TripleData;

public class DefaultTradeAccountManager {

    /**
     * Stays null while instance() declines to create a manager, so the feature conditions are
     * checked again on every call until one is created; cleanup sets it back to null.
     */
    public static final AtomicReference<DefaultTradeAccountManager> s_instanceRef =
                            new AtomicReference<>(null);

    /**
     * Placeholder for no known default account: it holds Account.SELECT, false and -1, and
     * isValid() is false. Failures, settings changes and cleanup reset the cache to this object.
     */
    public static final DefaultTradeAccountData INVALID_ACC_DATA =
            new DefaultTradeAccountData(Account.SELECT, Boolean.FALSE, -1L) {
        @Override
        public boolean isValid() {
            return false;
        }
    };

    public final ILog m_logger = new NamedLogger("DefaultTradeAccountManager");

    public RequestData m_getRequestData, m_setRequestData;
    public DefaultTradeAccountData m_defaultTradeAccountData = INVALID_ACC_DATA;
    /**
     * Time of the last onTradeSettingsChanged call, or -1 when there has been none since creation
     * or cleanup.
     */
    public long m_tradeSettingChangedTimeStamp = -1;

    /**
     * Account, whether different default accounts apply, and the time the data was obtained. The
     * getters turn a null flag into false and a null time into -1.
     */
    public static class DefaultTradeAccountData extends TripleData {

        public DefaultTradeAccountData(Account account, Boolean differentDefAccounts, Long timeStamp) {
            super(account, differentDefAccounts, timeStamp);
        }

        public Account account() {
            return (Account) valOne();
        }

        public boolean differentAccounts() {
            return S.safeUnbox((Boolean) valTwo(), false);
        }

        public long timeStamp() {
            return S.safeUnbox((Long) valThree(), -1L);
        }

        public boolean isValid() {
            return true;
        }
    }

    public static Optional<DefaultTradeAccountManager> instance() {
        // Creates the manager only when preferred accounts are allowed and the allocation setup is
        // not single-account; otherwise the reference stays null and an empty Optional is
        // returned.
        return Optional.ofNullable(s_instanceRef.updateAndGet(m -> m != null ? m :
                AllowedFeatures.allowPreferredAccount() &&
                !Control.instance().allocatDataHolder().singleAccountSetup() ?
                    new DefaultTradeAccountManager() : null));
    }

    public void setDefaultAccount(Optional<Account> accountOpt, Optional<ICallback> callbackOpt) {

        RequestData requestData = m_setRequestData;
        Account account = accountOpt.orElse(null);

        // A request for the account already cached is answered at once without a server round
        // trip. Because the invalid placeholder holds Account.SELECT, asking for Account.SELECT
        // after an invalidation also returns here.
        Account cachedAccount = m_defaultTradeAccountData.account();
        if (BaseUtils.equals(cachedAccount, account)) {
            callbackOpt.ifPresent(val ->
                    val.done(Optional.ofNullable(m_defaultTradeAccountData.account())));
            return;
        }

        if (requestData != null) {
            Account requestedAccount = accountOpt.orElse(null);
            // A pending set for the same account is joined rather than resent; a pending set for
            // another account is removed from Control and replaced by the new one.
            if (BaseUtils.equals(((AccountSetProcessor) requestData.processor()).m_account, requestedAccount)) {
                callbackOpt.ifPresent(((AccountSetProcessor) requestData.processor())::addCallback);
                callbackOpt.ifPresent(val ->
                        val.done(Optional.of(m_defaultTradeAccountData.account())));
                return;
            } else {
                Control.instance().removeCommand(requestData.requestId());
            }
        }

        AccountSetProcessor processor = new AccountSetProcessor(callbackOpt);
        processor.m_account = account;
        // The callbacks of a superseded set are answered with this request's result.
        if (requestData != null) {
            ((AccountSetProcessor) requestData.processor()).m_callbacks.forEach(processor::addCallback);
        }
        String reqId = Control.instance().sendMessage(DefaultAccountMessage.createSetMessage(accountOpt),
               new GetOrSetAccountCommand(processor));

        // With no request id nothing was sent, so the processor fails right away. That answers its
        // callbacks (including any taken over above) with the error, resets the cache to invalid
        // and nulls m_setRequestData.
        if (reqId != null) {
            m_setRequestData = new RequestData(reqId, processor);
        } else {
            processor.fail("Can't send set request");
        }
    }

    /**
     * Picks whichever source changed last. Example: response time 500, settings change at 300,
     * cache time 400 gives 500, and the response's presets are used. With a cache time of 600, the
     * cache is returned instead. A tie between the response and the cache goes to the response,
     * because the filter only checks equality.
     */
    public DefaultTradeAccountData getDefaultAccountData(Optional<OrderRulesResponse> responseOpt) {

        long lastExternalSettingTimeStamp = responseOpt.map(OrderRulesResponse::timeStamp).orElse(-1L);
        long lastSettingTimeStamp =
                Math.max(m_tradeSettingChangedTimeStamp, m_defaultTradeAccountData.timeStamp());
        long settingTimeStamp = Math.max(lastExternalSettingTimeStamp, lastSettingTimeStamp);

        // -1 means no response was given, the settings have not changed and the cache is the
        // placeholder.
        if (settingTimeStamp == -1) {
            return INVALID_ACC_DATA;
        }

        OrderPresets orderPresets = responseOpt
                .filter(respOpt -> respOpt.timeStamp() == settingTimeStamp)
                .map(OrderRulesResponse::orderPresets)
                .orElse(null);

        if (orderPresets != null) {
            return new DefaultTradeAccountData(orderPresets.defaultAccount(),
                    orderPresets.differentDefAccounts(), settingTimeStamp);
        }

        // When the settings change is the newest time, this is normally the placeholder set by
        // onTradeSettingsChanged.
        return m_defaultTradeAccountData;
    }

    public void getOrRequestDefaultAccount(Optional<ICallback> callbackOpt, boolean forceRequest) {

        // forceRequest only skips the cache. A get that is already pending is still joined rather
        // than sent again.
        if (!forceRequest && m_defaultTradeAccountData.isValid()) {
            callbackOpt.ifPresent(val -> val.done(m_defaultTradeAccountData));
            return;
        }

        RequestData requestData = m_getRequestData;

        if (requestData != null) {
            callbackOpt.ifPresent(((AccountGetProcessor) requestData.processor())::addCallback);
            return;
        }

        AccountGetProcessor processor = new AccountGetProcessor(callbackOpt);
        String reqId = Control.instance().sendMessage(DefaultAccountMessage.createGetMessage(),
                new GetOrSetAccountCommand(processor));

        if (reqId != null) {
            m_getRequestData = new RequestData(reqId, processor);
        } else {
            processor.fail("Can't send get request");
        }
    }

    /**
     * Drops the pending commands, resets all state and clears the singleton, so the next
     * instance() call builds a new manager.
     */
    public void cleanup() {
        Control control = Control.instance();
        if (m_getRequestData != null) {
            control.removeCommand(m_getRequestData.requestId());
        }

        if (m_setRequestData != null) {
            control.removeCommand(m_setRequestData.requestId());
        }

        m_defaultTradeAccountData = INVALID_ACC_DATA;
        m_tradeSettingChangedTimeStamp = -1;

        DefaultTradeAccountManager.s_instanceRef.set(null);
    }

    /**
     * Shared reply handling: both get and set replies overwrite the outer cache, and subclasses
     * supply the callback list, the success payload and which request slot to clear.
     */
    public abstract class BaseAccountGetOrSetProcessor implements IAccountGetOrSetProcessor {

        @Override
        public final void onOk(MessageProxy proxy) {

            MapIntToString idMap = proxy.idMap();
            // The reply carries an allocation id and a flag for whether default accounts differ. A
            // missing or unknown id leaves the account null, which set callbacks receive as an
            // empty Optional.
            String allocId = FixTags.REQUESTED_ACCT.get(idMap);
            Boolean differentDefAccounts = FixTags.HAS_MORE.isTrue(idMap);

            m_logger.log(".BaseAccountGetOrSetProcessor.onOk " +
                    "Server returned default account with allocation id: " + allocId);

            Account account = null;
            if (BaseUtils.isNotNull(allocId)) {
                account = AllocationDataHolder.findAccountByAllocId(allocId);
                if (account == null) {
                    m_logger.err(".m_commandProcessor.onOk " +
                            "account for allocation id: " + allocId + " was not found");
                }
            }

            m_defaultTradeAccountData = new DefaultTradeAccountData(account,
                    differentDefAccounts, System.currentTimeMillis());

            notifyCallbacksAndClear(m_defaultTradeAccountData, Optional.empty());
            // The request slot is cleared at once, while the callbacks run later on the UI thread.
            // A call made in between therefore starts a new request instead of joining this one.
            resetRequestData();
        }

        @Override
        public final void fail(String error) {
            m_logger.err(".BaseAccountGetOrSetProcessor.fail " +
                    "Set default account failed. Reason: " + error);

            m_defaultTradeAccountData = INVALID_ACC_DATA;

            notifyCallbacksAndClear(m_defaultTradeAccountData, Optional.of(BaseUtils.notNull(error)));
            resetRequestData();
        }

        // Notifies on the UI thread: every callback fails when a reason is given, otherwise success is reported
        public void notifyCallbacksAndClear(DefaultTradeAccountData dtaData,
                                             Optional<String> failReason) {
            // The list itself is captured, not a copy, and it is cleared after notifying, so each
            // callback is answered at most once.
            List<ICallback> callbacks = callbacks();
            BaseTwsPlatform.invokeInUIThread(() -> {
                failReason.ifPresentOrElse(
                        errMsg -> callbacks.forEach(cb -> cb.fail(errMsg)),
                        () -> notifySuccess(dtaData)
                );
                callbacks.clear();
            });
        }

        public abstract void notifySuccess(DefaultTradeAccountData dtaData);
        public abstract List<ICallback> callbacks();
        public abstract void resetRequestData();
    }

    public class AccountSetProcessor extends BaseAccountGetOrSetProcessor {

        /**
         * The account this set asked for. setDefaultAccount compares it to spot a repeated
         * request.
         */
        private Account m_account;

        public final List<ICallback> m_callbacks = new LinkedList<>();

        public AccountSetProcessor(Optional<ICallback> callbackOpt) {
            callbackOpt.ifPresent(this::addCallback);
        }

        public void addCallback(ICallback callback) { m_callbacks.add(callback); }

        @Override
        public void resetRequestData() { m_setRequestData = null; }

        @Override
        public void notifySuccess(DefaultTradeAccountData dtaData) {
            m_callbacks.forEach(val -> val.done(Optional.ofNullable(dtaData.account())));
        }

        @Override
        public List<ICallback> callbacks() { return m_callbacks; }
    }

    public class AccountGetProcessor extends BaseAccountGetOrSetProcessor {

        public final List<ICallback> m_callbacks = new LinkedList<>();

        public AccountGetProcessor(Optional<ICallback> callbackOpt) {
            callbackOpt.ifPresent(this::addCallback);
        }

        public void addCallback(ICallback callback) { m_callbacks.add(callback); }

        @Override
        public void resetRequestData() { m_getRequestData = null; }

        @Override
        public void notifySuccess(DefaultTradeAccountData dtaData) {
            m_callbacks.forEach(val -> val.done(dtaData));
        }

        @Override
        public List<ICallback> callbacks() { return m_callbacks; }
    }

    public static class RequestData extends PairData<String, BaseAccountGetOrSetProcessor> {
        public RequestData(String requestId, BaseAccountGetOrSetProcessor processor) {
            super(requestId, processor);
        }

        public String requestId() {
            return Objects.requireNonNull(super.valOne());
        }

        /**
         * Both accessors throw NullPointerException when the stored value is null.
         */
        public BaseAccountGetOrSetProcessor processor() { return Objects.requireNonNull(super.valTwo()); }
    }

    public void onTradeSettingsChanged() {
        // Marks the cache invalid and stamps the change, so getDefaultAccountData ignores
        // order-rule responses older than this moment.
        m_defaultTradeAccountData = INVALID_ACC_DATA;
        m_tradeSettingChangedTimeStamp = System.currentTimeMillis();
    }
}
