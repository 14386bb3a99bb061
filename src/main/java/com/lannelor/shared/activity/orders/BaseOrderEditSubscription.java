/*
 * Thin facade for an order-edit screen's subscription: nearly every call is forwarded to an
 * attached OrderSubscriptionLogic. Each forward is null-guarded, so before baseLogic(...) attaches
 * a logic, or after it is set to null, getters return null or false and commands do nothing.
 * Account-list and recurring-investment callbacks are re-posted to the UI thread and read the
 * logic or fragment only there. subscribeForAccounts and unSubscribeForAccounts must be paired so
 * that the account listener registered on Control is removed again. The exit-OK runnable is held
 * here until onUnsubscribe drops it.
 */
package com.lannelor.shared.activity.orders;

import account.Account;
import account.AccountsListListener;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.recurringinvestment.IRecurringInvestmentListener;

import control.Control;
import control.Record;

import java.util.Collection;

import messages.InvalidDataException;

import orders.AbstractOrderData;
import orders.CreateOrderRequest;
import orders.ICancelOrderProcessor;
import orders.OrderRulesResponse;
import orders.preview.OrderPreviewCostsFlagsHolder;

public abstract class BaseOrderEditSubscription extends BaseOrderSubscription {

    /**
     * Registered only through subscribeForAccounts. The null check runs inside the UI-thread task,
     * so a logic detached between the callback and the task is tolerated.
     */
    public final AccountsListListener m_accountsListListener = new AccountsListListener() {
        @Override
        public void onAccountListChanged() {
            BaseTwsPlatform.invokeInUIThread(()-> {
                if (m_baseLogic != null) {
                    m_baseLogic.onAccountsListChanged();
                }
            });
        }
    };
    public OrderSubscriptionLogic m_baseLogic;
    /**
     * On the UI thread, casts fragment() to BaseOrderEditFragment and refreshes its
     * recurring-investment ads from the current record().
     */
    public IRecurringInvestmentListener m_recInvListener = new IRecurringInvestmentListener() {
        @Override
        public void onRecurringInvestmentDataUpdated() {
            BaseTwsPlatform.invokeInUIThread(()-> {
                final BaseOrderEditFragment fragment = (BaseOrderEditFragment) fragment();
                if (fragment != null) {
                    fragment.updateRecurringInvestmentAds(record());
                }
            });
        }
    };
    /**
     * Action for the screen's OK exit, set and read through onExitOkAction and cleared in
     * onUnsubscribe.
     */
    public Runnable m_runnableOnExitOK;

    public BaseOrderEditSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }


    public OrderPreviewCostsFlagsHolder costsReportStatsHolder() {
        return m_baseLogic != null ? m_baseLogic.costsReportStats() : null;
    }

    public void predefinedSize(double size) {
        if (m_baseLogic != null) {
            m_baseLogic.predefinedSize(size);
        }
    }

    public OrderRulesResponse orderRules() {
        return m_baseLogic != null ? m_baseLogic.orderRules() : null;
    }

    public Collection ibalgoList() {
        return m_baseLogic != null ? m_baseLogic.ibalgoList() : null;
    }

    public OrderAccountRelatedData orderAccountRelatedData() {
        return m_baseLogic != null ? m_baseLogic.orderAccountRelatedData() : null;
    }

    public void requestAlgoParameters(Record record, String algoStrategy) {
        if (m_baseLogic != null) {
            m_baseLogic.requestAlgoParameters(record, algoStrategy);
        }
    }

    public boolean updatedFromOrderRules() {
        return m_baseLogic != null && m_baseLogic.updatedFromOrderRules();
    }

    public AbstractOrderData  orderData() {
        return m_baseLogic != null ? m_baseLogic.orderData() : null;
    }

    public void subscribeForAccounts() {
        Control.instance().addAccountListener(m_accountsListListener);
    }

    public void unSubscribeForAccounts() {
        Control.instance().removeAccountListener(m_accountsListListener);
    }

    /**
     * Lock changes are applied only while an activity is attached, unlike clearTransmitLock, which
     * unlocks whenever a logic exists.
     */
    public void transmitLock(boolean lock) {
        if (activity() !=null && m_baseLogic != null) {
            m_baseLogic.transmitLock(lock);
        }
    }

    public boolean transmitLock() {
        return m_baseLogic != null && m_baseLogic.transmitLock();
    }

    public Long orderId() {
        return m_baseLogic != null ? m_baseLogic.orderId() : null;
    }

    public void setInCancelState() {
        if (m_baseLogic != null) {
            m_baseLogic.setInCancelState();
        }
    }

    public ICancelOrderProcessor orderCancelProcessor() {
        return m_baseLogic != null ? m_baseLogic.orderCancelProcessor() : null;
    }

    public void setHourglassState() {
        if (m_baseLogic != null) {
            m_baseLogic.setHourglassState();
        }
    }

    public void clearHourglassStateIfNeeded() {
        if (m_baseLogic != null) {
            m_baseLogic.clearHourglassStateIfNeeded();
        }
    }

    public void setupMtaTradeAlert() {
        if (m_baseLogic != null) {
            m_baseLogic.setupMtaTradeAlert();
        }
    }

    public void backNavigation(boolean isBack) {
        if (m_baseLogic != null) {
            m_baseLogic.backNavigation(isBack);
        }
    }

    public abstract RecordListener snapshotRecordListener();
    public abstract void snapshotRecordListener(RecordListener listener);

    public RecordListener recordListener() {
        return m_baseLogic != null ? m_baseLogic.recordListener() : null;
    }

    public void recordListener(RecordListener listener) {
        if (m_baseLogic !=null) {
            m_baseLogic.recordListener(listener);
        }
    }

    public void notifyAccountChanged(Account account) {
        if (m_baseLogic !=null) {
            m_baseLogic.notifyAccountChanged(account);
        }
    }
    /**
     * Sliders are reset only when the current state is a sync-message state. That check runs
     * before super clears the state, since super may replace it. Buttons are re-checked after the
     * clear so that they reflect the resulting state.
     */
    @Override
    public void clearStateSync(StatefullSubscription.AbstractState state) {
        if (currentState() instanceof StatefullSubscription.SyncMessageState && m_baseLogic !=null) {
            m_baseLogic.resetSliders();
        }
        super.clearStateSync(state);
        if (m_baseLogic !=null) {
            m_baseLogic.checkButtons();
        }
    }

    /**
     * Sliders are reset before the logic clears its failed-order state. With no logic attached
     * nothing is cleared, and super is not called.
     */
    @Override
    public void clearFailedOrderState() {
        if (m_baseLogic != null) {
            m_baseLogic.resetSliders();
            m_baseLogic.clearFailedOrderState();
        }
    }

    /**
     * Passes the request, together with this subscription's orderSubmitProcessor(), to the logic,
     * which either transmits it or postpones it for a costs report. The call is dropped when no
     * logic is attached.
     */
    public void transmitOrderOrPostponeWithCostsReport(CreateOrderRequest request) {
        if (m_baseLogic != null) {
            m_baseLogic.transmitOrderOrPostponeWithCostsReport(request, orderSubmitProcessor());
        }
    }

    @Override
    public void clearTransmitLock() {
        if (m_baseLogic !=null) {
            m_baseLogic.transmitLock(false);
        }
    }

    /**
     * Attaching a logic enables all forwarding methods; passing null disables them again.
     */
    public void baseLogic(OrderSubscriptionLogic logic) {
        m_baseLogic = logic;
    }

    /**
     * The exit action is dropped before super tears down the subscription, so onExitOkAction()
     * returns null afterwards.
     */
    @Override
    public void onUnsubscribe() {
        m_runnableOnExitOK=null;
        super.onUnsubscribe();
    }

    /**
     * Uses the logic's current order data, which is null when no logic is attached.
     */
    public void requestOrderPreviewWithIbkrEuCostReport() {
        requestOrderPreviewWithIbkrEuCostReport(orderData());
    }

    /**
     * Builds the request through the logic's provider with both flags false. Returns null if
     * either the logic or its provider is missing.
     */
    @Override
    public CreateOrderRequest createOrderRequestForCostImpact() throws InvalidDataException {
        IBaseOrderEditProvider provider = m_baseLogic != null ? m_baseLogic.baseProvider() : null;
        return provider != null ? provider.createOrderRequest(false, false) : null;
    }

    public Runnable onExitOkAction() {
        return m_runnableOnExitOK;
    }

    public void onExitOkAction(Runnable m_runnableOnExitOK) {
        this.m_runnableOnExitOK = m_runnableOnExitOK;
    }
}
