/*
 * Runs its body through runGuardedInt and, however that body ends, reports completion by setting
 * its assigned bit in a shared SynchronizedBitmask and then calling destroyIfNeeded. A tracker may
 * be registered before or after the thread finishes. If the thread is not alive at registration
 * time, the bit is reported at once.
 */
package com.connection.dumper;

import com.connection.util.SynchronizedBitmask;

public abstract class FinalazableThread extends ThreadDumpable {
  
  
  public volatile SynchronizedBitmask m_doneTracker;
  
  public volatile long                m_threadFinalizeBit;
  
  public final Object                 m_doneLock = new Object();

  
  public FinalazableThread(final String name) {
    super(name);
  }

  
  /* (non-Javadoc)
   * @see com.connection.dumper.ThreadDumpable#runGuarded()
   */
  public final void runGuarded() {
    try {
      runGuardedInt();
    }
    finally {
      onDone();
    }
    
  }
  
  
  public final void onDone() {
    SynchronizedBitmask doneTracker;
    // The tracker is read under the same lock that registerDestroyTracker uses, so completion and
    // registration do not interleave on the reference.
    synchronized (m_doneLock) {
      doneTracker = m_doneTracker;
    }
    if (doneTracker != null)
      doneTracker.setState(m_threadFinalizeBit);
    destroyIfNeeded();
  }

  
  public void registerDestroyTracker(final SynchronizedBitmask doneTracker, final long threadFinalizeBit) {
    synchronized (m_doneLock) {
      m_doneTracker = doneTracker;
      m_threadFinalizeBit = threadFinalizeBit;
    }
    
    // isAlive is false both after the thread ends and before it is started, so registering on an
    // unstarted thread also calls onDone right away.
    if (!isAlive())
      onDone();
  }


  public void destroyIfNeeded() {
    // nop
  }


  public abstract void runGuardedInt();
}
