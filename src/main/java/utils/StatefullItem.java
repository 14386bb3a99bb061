/*
 * Base for items that start and stop through bit flags inherited from SynchronizedBitmask: start()
 * runs only when setAndReturn(SET) returns true, and stop() only when setAndReturn(CLEAR) does.
 * After stopping, an item that was given a queue calls its done, so the queue can start the next
 * item.
 */
package utils;

import com.connection.util.SynchronizedBitmask;

abstract public class StatefullItem
    extends SynchronizedBitmask {

    abstract public void start();
    abstract public void stop();

    public StatefullItemsQueue m_queue;

    public void queue(StatefullItemsQueue q) {
        m_queue = q;
    }

    public void startIfNecessary() {
        if (setAndReturn(SET)) {
            start();
            return;
        }
    }

    public void stopIfNecessary() {
        if (setAndReturn(CLEAR)) {
            stop();
            if (m_queue != null) {
                m_queue.done(this);
            }
            return;
        }

    }

    private static final long SET = 1L << 0;
    private static final long CLEAR = 1L << 1;

}
