/*
 * Base subscription for the order screens. The subscribe, unsubscribe, failed-order and
 * submit-status hooks are left empty, and the transmit lock is cleared through the attached
 * activity on the UI thread. A finished order starts the finish-activity action, and validatePrice
 * rejects a zero price by showing a message and releasing the lock.
 */
package com.lannelor.activity.alrafen;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.orders.BaseOrderSubscription;
import com.lannelor.shared.i18n.L;

abstract public class BaseAlraFenSubscription extends BaseOrderSubscription
{
    public StatefullSubscription.FinishActivityState m_finishActivityState = new StatefullSubscription.FinishActivityState();

    public BaseAlraFenSubscription(BaseSubscription.SubscriptionKey subscriptionKey)
    {
        super(subscriptionKey);
    }

    @Override
    public void onSubscribe()
    {
    }

    @Override
    public void onUnsubscribe()
    {
    }

    @Override
    public void clearTransmitLock()
    {
        // Runs on the UI thread because the lock belongs to the activity. If no activity is
        // attached, nothing is cleared.
        tryToRunInUI(() -> {
            BaseAlraFenActivity activity = (BaseAlraFenActivity) activity();
            if (activity != null)
            {
                activity.clearTransmitLock();
            }
        });
    }

    @Override
    public void setOrderDoneState(Long usersOrderId, Long orderId)
    {
        m_finishActivityState.startAction();
    }

    @Override
    public void clearFailedOrderState()
    {
    }

    @Override
    public void initSubmitStatusSubscription(Long orderId, Long permId, boolean isUserChangedModified)
    {
    }


    public boolean validatePrice(double transmitPrice)
    {
        // Only an exact zero is rejected, so any other value passes. The lock is released so the
        // user can transmit again.
        if (transmitPrice == 0)
        {
            setMessageState(L.getString(R.string.INVALID_PRICE));
            clearTransmitLock();
            return false;
        }
        return true;
    }

}
