/*
 * Sender lifecycle: start, queue messages, debug output, interrupt, liveness check, then flush and
 * stop.
 */
package com.connection.connect;

public interface ISender {
    void debug(String msg);
    void flushAndDie();
    void interrupt();
    boolean isAlive();
    void queueMessage(ISendMessage msg);
    void start();
}
