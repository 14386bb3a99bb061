/*
 * Receives the server's responses to an order submission and turns each into a state change on the
 * BaseOrderSubscription. A successful submit leads to a warnings or done state, a confirmation
 * request to a confirmation state, and failures or timeouts to a message state. The submitted,
 * fail and timeout paths each clear the transmit lock at the end; the confirmation path leaves it
 * set. The submitted and confirmation paths also store the account's allocation id when the
 * subscription asks for that.
 */
package com.lannelor.shared.activity.orders;

import account.Account;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import control.OrderEntryTelemetryManager;

import java.util.Map;

import orders.ConfirmOrderRequest;
import orders.IOrderSubmitResponseProcessor;
import orders.OrderSubmitMessage;

import utils.IDevOverrides;
import utils.S;
import utils.StringUtils;

public class OrderSubmitProcessor  implements IOrderSubmitResponseProcessor {
    public BaseOrderSubscription m_subscription;

    public OrderSubmitProcessor(BaseOrderSubscription subscription) {
        m_subscription = subscription;
    }

    public void fail(String errorMessage) {
        fail(errorMessage, null);
    }

    @Override
    public void fail(String errorMessage, OrderFailResponse failResponse) {
        // Sync state is cleared first; when BaseUtils.isNotNull rejects errorMessage, a localized
        // generic submit error is shown instead, and the fail response travels with it.
        m_subscription.clearStateSync(null);
        S.err("Order submit fail:" + errorMessage);
        if (!BaseUtils.isNotNull(errorMessage)){
            errorMessage = L.getString(R.string.ERR_ORDER_SUBMIT);
        }
        m_subscription.setCqeMessageState(errorMessage, failResponse);
        m_subscription.clearTransmitLock();
    }

    public void submitWarnings(Map warnings, Long orderId, Long parentOrderId, String orderStatusCode) {
        m_subscription.submitWarningsState(warnings, orderId, parentOrderId, orderStatusCode);
    }



    @Override
    public void onOrderSubmitted(OrderSubmitMessage response) {
        Map warnings = response.getWarnings();
        Long orderId = response.orderId();
        Long parentOrderId = response.parentOrderId();

        // Warnings present: the warnings state gets order id, parent id and status code; absent:
        // the order is marked done. Both then clear the lock, save the allocation and notify
        // telemetry.
        if (warnings != null) {
            // The debug check keeps the warnings string from being built when debugging is off.
            if (S.debugEnabled()) {
                S.debug(StringUtils.concatAll(" warnings: ", warnings));
            }
            m_subscription.submitWarningsState(warnings, orderId, parentOrderId, response.orderStatus());
        } else {
            m_subscription.setOrderDoneState(orderId, parentOrderId);
        }
        m_subscription.clearTransmitLock();
        setLastUsedAllocation();
        OrderEntryTelemetryManager.INSTANCE.onOrderSubmit();
    }

    @Override
    public void onConfirmation(ConfirmOrderRequest confirmationRequest) {
        // The transmit lock is not cleared here, unlike the other response paths.
        m_subscription.setTransmitConfirmationState(confirmationRequest);
        setLastUsedAllocation();
    }

    /**
     * Writes the account's allocation id only when saveLastSubmittedAccount is true and both the
     * storage and the account exist; otherwise nothing is stored.
     */
    public final void setLastUsedAllocation() {
        if(m_subscription.saveLastSubmittedAccount()) {
            IUserPersistentStorage ps = UserPersistentStorage.instance();
            if (ps != null) {
                Account account = m_subscription.account();
                if (account != null) {
                    ps.orderLastUsedAllocation(account.allocationId());
                }
            }
        }
    }

    @Override
    public void failOnTimeout() {
        S.err("Order submit fail on timeout");
        // Only with dev overrides on and closeOrderOnTimeout off is the error shown without
        // logging out; every other case logs out with the same message.
        if (IDevOverrides.INSTANCE.overridesEnabled() && !IDevOverrides.INSTANCE.closeOrderOnTimeout()){
            m_subscription.setMessageState(L.getString(R.string.ERROR_COMMUNICATING_WITH_SERVER));
        }
        else{
            m_subscription.setMessageStateAndLogout(L.getString(R.string.ERROR_COMMUNICATING_WITH_SERVER));
        }
        m_subscription.clearTransmitLock();
    }
}
