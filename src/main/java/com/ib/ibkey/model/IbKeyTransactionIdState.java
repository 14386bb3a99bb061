/*
 * Tracks one transaction id and whether it has started. start sets the flag atomically, logs the
 * first call, reports each repeat call as an error with a stack trace, and returns the previous
 * state.
 */
package com.ib.ibkey.model;

import com.ib.factory.IbKeyModuleBridge;

import java.util.concurrent.atomic.AtomicBoolean;

public class IbKeyTransactionIdState {

    public final AtomicBoolean m_started = new AtomicBoolean();
    public String m_id;

    public IbKeyTransactionIdState(String id) {
        m_id = id;
    }

    public boolean started() {
        return m_started.get();
    }

    public boolean start() {
        // getAndSet lets only one caller see false, even under concurrent calls; duplicates get
        // true.
        final boolean wasStarted = m_started.getAndSet(true);
        if (wasStarted) {
            IbKeyModuleBridge.factoryImpl().err("IBK:duplicate call of transaction start for id:" + m_id, new Exception());
        } else {
            IbKeyModuleBridge.factoryImpl().log("IBK:starting transaction:" + m_id, true);
        }
        return wasStarted;
    }

    @Override public String toString() {
        return "TRID " + m_id + " st:" + started();
    }

    public String id() {
        return m_id;
    }
}
