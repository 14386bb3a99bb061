/*
 * A process-wide registry holding weak references to started threads, so the registry does not
 * keep them reachable. On each registration, if the JVM's active thread count reaches the
 * threshold (127 by default), it logs a warning that lists every registered thread still
 * reachable. Each entry shows the thread's name, whether it is alive, and its priority. Once more
 * than 25 entries exist, each registration also prunes entries whose thread was collected or has
 * died.
 */
package com.connection.dumper;

import com.connection.util.BaseLog;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class ThreadsDumper {
  public static final ThreadsDumper INSTANCE = new ThreadsDumper();

  public final Object m_mutex = new Object();
  public final Vector m_threads = new Vector();

  public int m_safeThreadsCount = 127;


  public void register(final Thread thread) {
    synchronized (m_mutex) {
      m_threads.addElement(new WeakReference(thread));
      if (Thread.activeCount() >= m_safeThreadsCount) {
        // dump is called while m_mutex is held. Java monitors are reentrant, so dump's own
        // synchronized block proceeds.
        dump();
      }
      if(m_threads.size() > 25) {
        for(int i = 0; i < m_threads.size(); ++i) {
          Thread t = (Thread)((WeakReference)m_threads.elementAt(i)).get();
          if(t == null || !t.isAlive()) {
            // Decrementing i makes the loop check the element that shifted into the freed slot.
            m_threads.removeElementAt(i--);
          }
        }
      }
    }
  }


  public final void dump() {
    final WeakReference[] threads;
    final int count;
    synchronized (m_mutex) {
      // The snapshot is taken under the lock and the message is built outside it, so a dump
      // started elsewhere blocks registration only during the copy.
      count = m_threads.size();
      threads = new WeakReference[count];
      m_threads.copyInto(threads);
    }

    final StringBuilder message = new StringBuilder("....Threads dump(").append(Thread.activeCount()).append(")....:\n");

    for (int i = 0; i < count; i++) {
      final Thread thread = (Thread)threads[i].get();
      if (thread != null)
        dumpThread(thread, message);
    }

    BaseLog.warning(message.toString());
  }


  public final void dumpThread(Thread thread, StringBuilder msg) {
    msg.append(thread.getName()).append(" ").append(thread.isAlive() ? "alive" : "dead").append(" ")
    .append(thread.getPriority()).append("\n");
  }


  public static ThreadsDumper instance() {
    return INSTANCE;
  }


  /**
   * The byte parameter caps the threshold at 127. A zero or negative value makes every
   * registration dump.
   */
  public void safeThreadsCount(byte count) {
    m_safeThreadsCount = count;
  }
}
