/*
 * Runs Runnables queued from any thread on one dedicated worker thread. registerTask adds a task
 * to the Queue's input vector and notifies m_mutex. WorkThread waits on that mutex while the input
 * is empty, then, holding the out lock, swaps the input and output vectors and runs the output
 * batch in order. init must be called to start the thread; stopWork interrupts it, and flush
 * drains the pending tasks on the caller's thread.
 */
package utils;

import com.connection.dumper.ThreadDumpable;

import java.util.Enumeration;
import java.util.Vector;

public abstract class BaseWorker {

  /**
   * Double-buffered task list: producers append to m_in, and batches run from m_out once the two
   * vectors have been swapped.
   */
  public static class Queue {
    public Vector m_in = new Vector();
    public Vector m_out = new Vector();
    public final Object m_outLock = new Object();

    public synchronized void addElement(Runnable task) {
      m_in.addElement(task);
    }

    /**
     * First runs any leftover output, then swaps to take everything queued, then runs that too. It
     * holds the out lock so it cannot interleave with the worker's batch, and the tasks run on the
     * calling thread.
     */
    public void flush() {
      synchronized (m_outLock) {
        out();
        switchQueue();
        out();
      }
    }

    public void out() {
      synchronized (m_outLock) {
        execute(m_out);
      }
    }

    /**
     * Runs each task on the current thread and logs any task that takes over 500 ms. The vector is
     * cleared only after the loop finishes, so a task that throws leaves the whole batch in place,
     * including tasks that already ran.
     */
    public final void execute(Vector queue) {
      if (!queue.isEmpty()) {
        Enumeration tasks = queue.elements();
        while (tasks.hasMoreElements()) {
          Runnable runnable = (Runnable) tasks.nextElement();
          long time = System.currentTimeMillis();

          runnable.run();

          final long executed = System.currentTimeMillis() - time;
          if (executed > 500)
            S.log("....Task executed in " + executed + " ms.... " + runnable, true);

        }
        queue.removeAllElements();
      }
    }

    public Object outLock() {
      return m_outLock;
    }

    /**
     * Synchronized on the Queue like addElement, so a producer never adds to a vector while the
     * two are being exchanged.
     */
    public synchronized void switchQueue() {
      Vector temp = m_in;
      m_in = m_out;
      m_out = temp;
    }
  }

  public Queue m_tasks = new Queue();
  public final Object m_mutex = new Object();
  public final Thread m_logThread;

  /**
   * notify is issued while holding m_mutex, matching the worker's wait on the same object.
   */
  public final void registerTask(Runnable task) {
    synchronized (m_mutex) {
      m_tasks.addElement(task);
      m_mutex.notify();
    }
  }

  public void init() {
    m_logThread.start();
  }

  public Object outMutex() {

    return m_tasks.outLock();
  }

  public void flush() {
    m_tasks.flush();
  }

  public void stopWork() {
    m_logThread.interrupt();
  }

  /**
   * True only when called on this worker's own thread.
   */
  public boolean compareWithCurrent() {
    return m_logThread == Thread.currentThread();
  }

  public Object mutex() {
    return m_mutex;
  }

  public class WorkThread extends ThreadDumpable {

    public WorkThread(String name) {
      super(name);
    }

    /**
     * The loop ends when an interrupt arrives during the wait; errors from the guarded run reach
     * processError, which hands them to the outer onError.
     */
    @Override
    public void runGuarded() {
      while (isAlive() && active()) {
        synchronized (m_mutex) {
          try {
            // Waits only when no tasks are pending; notify under the same mutex means a task added
            // before the wait is not lost. The swap is done under the out lock together with the
            // batch, and the queue lock keeps producers from writing mid-swap.
            if (m_tasks.m_in.size() == 0)
              m_mutex.wait();
          } catch (InterruptedException e) {
            break;
          }
        }
        synchronized (m_tasks.outLock()) {
          m_tasks.switchQueue();
          m_tasks.out();
        }
      }
    }

    @Override
    public void processError(Throwable e) {
      BaseWorker.this.onError(this, e);
    }
  }

  public abstract void onError(Thread t, Throwable e);


  /**
   * Creates the worker thread but does not start it; init does that.
   */
  public BaseWorker(String name) {
    m_logThread = new WorkThread(name);

  }
}
