/*
 * Holds a long bit set guarded by one lock object. Each method takes m_lock, and the combined
 * set/unset methods nest the other locked calls, which works because Java monitors are reentrant.
 */
package com.connection.util;

public abstract class SynchronizedBitmask {
    public final Object m_lock = new Object();
    public long m_state;

    public void setState( long state )
    {
        synchronized( m_lock )
        {
            m_state |= state;
        }
    }

    public boolean isStateSet( long state )
    {
        synchronized( m_lock )
        {
            // All requested bits must be set: with state 0b101, 0b100 gives true and 0b110 gives
            // false. An argument of 0 always gives true.
            return( (m_state & state) == state );
        }
    }

    public boolean isClear()
    {
        synchronized( m_lock )
        {
            return( m_state == 0 );
        }
    }

    public boolean setAndReturn( long stateBit )
    {
        synchronized( m_lock )
        {
            boolean wasSet = isStateSet( stateBit );
            if(!wasSet)
                setState( stateBit );
            // True only when this call changed the bit from clear to set.
            return( !wasSet );
        }
    }

    public boolean unsetAndReturn( long stateBit )
    {
        synchronized( m_lock )
        {
            boolean wasSet = isStateSet( stateBit );
            if(wasSet)
                m_state &= ~stateBit;
            return( wasSet );
        }
    }

    public void clear()
    {
        synchronized( m_lock )
        {
            m_state = 0;
        }
    }

    /**
     * Callers that synchronize on this object exclude every method here, so several calls can act
     * as one step.
     */
    public Object lock()
    {
        return( m_lock );
    }
}
