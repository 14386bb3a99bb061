/*
 * A thread base class that registers itself with ThreadsDumper when started and keeps an active
 * flag that interrupt clears. It runs runGuarded inside a catch-all that logs any Throwable and
 * passes it to processError. By default runGuarded runs the Runnable given to the constructor.
 */
package com.connection.dumper;

import com.connection.util.BaseLog;

public class ThreadDumpable extends Thread {
  public Runnable m_target;
  public volatile boolean m_active;
  

  public ThreadDumpable(Runnable target, String name) {
    super(target, name);
    m_target = target;
  }


  public ThreadDumpable(String name) {
    super(name);
  }


  public void start() {
    // Registration and setting the flag happen before the thread starts, so the new thread already
    // sees active as true.
    ThreadsDumper.instance().register(this);
    m_active = true;
    super.start();
  }


  public final void run() {
    // Catching Throwable keeps errors from reaching the thread's default uncaught handler;
    // subclasses react through processError.
    try {
      runGuarded();
    }
    catch (Throwable th) {
      BaseLog.err("Uncaught error: " 
          + BaseLog.errorDetails(th), th);
      processError(th);
    }
  }


  public void runGuarded() {
    final Runnable target = m_target;
    // The name-only constructor leaves the target null, so this does nothing unless a subclass
    // overrides it.
    if (target != null)
      target.run();
  }


  public String toString() {
    return new StringBuffer().append("ThreadDumpable[name=").append(getName()).append(
        ", target=").append(m_target).append("]").toString();
  }


  public void interrupt() {
    m_active = false;
    super.interrupt();
  }


  public boolean active() {
    return m_active;
  }


  public void processError(Throwable th) {
  }
}
