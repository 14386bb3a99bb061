/*
 * Base activity that guards order transmission with a lock flag. doTransmit sets the flag and
 * calls transmitImpl, and any further call is ignored until clearTransmitLock resets it. On
 * resume, the subscription's transmit state is checked before the superclass resume runs.
 */
package com.lannelor.activity.alrafen;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;

abstract public class BaseAlraFenActivity<T extends BaseSubscription> extends BaseActivity<T>
{

    /**
     * blocks repeated transmits until cleared
     */
    private boolean m_transmitLock;

    public void doTransmit(int event)
    {
        // A second transmit while the lock is set is dropped silently; nothing is queued.
        if(!m_transmitLock)
        {
            m_transmitLock = true;
            transmitImpl(event);
        }
    }

    abstract public void transmitImpl(int event);

    @Override
    public void onResumeGuarded()
    {
        // Assumes this activity's subscription is a BaseAlraFenSubscription and is not null.
        BaseAlraFenSubscription subscription = (BaseAlraFenSubscription) getSubscription();
        subscription.checkInTransmitState();
        super.onResumeGuarded();
    }

    public void clearTransmitLock()
    {
        m_transmitLock = false;
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_base_book_trader;
    }

}
