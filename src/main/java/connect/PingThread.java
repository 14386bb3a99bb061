/*
 * Keeps a connection alive by watching how long ago Control last received a message. The thread
 * sleeps, and once the quiet time reaches m_sleepTime it starts a pong timer and sends a heartbeat
 * request. A heartbeat response stops that timer through PingCommand; if the timer expires first,
 * it ends this thread and asks Control to disconnect. m_pongTimer is shared between this thread,
 * the timer and response handling, and is guarded by m_lock.
 */
package connect;

import com.connection.connect.StreamReader;
import com.connection.dumper.ThreadDumpable;

import command.ICommand;
import command.INotTransferableCommand;

import control.Control;

import messages.MessageProxy;

import utils.S;
import utils.StringUtils;
import utils.Timer;

public class PingThread extends ThreadDumpable {
    /**
     * Both values are in milliseconds: the quiet time allowed before a ping, and the time to wait
     * for its answer.
     */
    public final long m_sleepTime;
    public final long m_heartbeatTimeout;
    public final Object m_lock = new Object();
    public Timer m_pongTimer;

    /**
     * Callback for the heartbeat response; any reply counts as an answer and cancels the pending
     * pong timer.
     */
    public class PingCommand implements ICommand, INotTransferableCommand {
        @Override
        public void process(MessageProxy serverMessage) {
            S.warning("heartbeat response: " + serverMessage);
            stopTimerIfNeeded();
        }
    }

    public PingThread(long sleepTime, long heartbeatTimeout, String sessionName) {
        super(sessionName);
        m_sleepTime = sleepTime;
        m_heartbeatTimeout = heartbeatTimeout;
    }

    /**
     * Interrupting the thread makes sleep2 return false, which ends the loop in runGuarded.
     */
    public void destroy() {
        S.warning("destroying PingThread");
        if (isAlive()) {
            interrupt();
        } else {
            S.warning(" pingThread is not alive");
        }
        stopTimerIfNeeded();
    }

    @Override
    public void runGuarded() {
        if (S.extLogEnabled()) {
            S.log("PingThread Started");
        }
        long sleepMillis = m_sleepTime;
        while (isAlive() && active() && sleep2(sleepMillis)) {
            // The wait is measured from the last received message of any kind, so normal traffic
            // delays pings.
            long elapsed = System.currentTimeMillis() - Control.instance().lastMsgReceiveTime();
            if (elapsed >= m_sleepTime) {
                S.warning(StringUtils.concatAll("PingThread  last message was received ", Long.toString(elapsed), "ms ago, - sending ping"));
                createAndStartPongTimer(m_heartbeatTimeout);
                sendPing();
                sleepMillis = m_sleepTime;
            } else {
                // The next sleep lasts only until the quiet time would reach the limit; with
                // m_sleepTime 30000 and elapsed 12000, the thread sleeps 18000 ms before checking
                // again.
                sleepMillis = m_sleepTime - elapsed;
            }
        }
        if (S.extLogEnabled()) {
            S.log("PingThread Terminated");
        }
    }

    /**
     * The timer is taken and cleared under the lock but interrupted outside it, so the interrupt
     * never runs while m_lock is held.
     */
    public final void stopTimerIfNeeded() {
        Thread pongTimerToBeCanceled = null;
        synchronized (m_lock) {
            if (null != m_pongTimer && m_pongTimer.isAlive()) {
                pongTimerToBeCanceled = m_pongTimer;
                m_pongTimer = null;
            }
        }
        if (null != pongTimerToBeCanceled) {
            try {
                pongTimerToBeCanceled.interrupt();
                S.warning(" interrupted pongTimer");
            } catch (Throwable thw) {
                S.err("Error:", thw);
            }
        }
    }

    /**
     * Any earlier timer is stopped first, so at most one pong timer is pending at a time.
     */
    public final void createAndStartPongTimer(final long heartbeatTimeout) {
        stopTimerIfNeeded();
        synchronized (m_lock) {
            m_pongTimer = Timer.runLater("pong waiter", heartbeatTimeout, () -> {
                // This isAlive refers to the ping thread; once that thread has ended, an expiring
                // timer only logs.
                if (isAlive()) {
                    synchronized (m_lock) {
                        m_pongTimer = null;
                    }
                    S.err(StringUtils.concatAll("no ping response received from server in ",
                            Long.toString(heartbeatTimeout),
                            " ms. Dropping connection..."));
                    // Interrupting the ping thread stops further pings once the answer is overdue.
                    PingThread.this.interrupt();
                    // No disconnect is requested while StreamReader reports it is stuck.
                    if (!StreamReader.isStuck()) {
                        Control.instance().disconnectDueToMissedPing();
                    }
                } else {
                    S.warning("pongTimer is not alive");
                }
            });
        }
    }

    /**
     * Sends a ping only when no live pong timer is pending, so repeated calls do not stack
     * requests.
     */
    public void startPongTimerAndSendPing() {
        Thread currentPongTimer;
        synchronized (m_lock) {
            currentPongTimer = m_pongTimer;
        }
        if (currentPongTimer == null || !currentPongTimer.isAlive()) {
            createAndStartPongTimer(m_heartbeatTimeout);
            sendPing();
        }
    }

    public final void sendPing() {
        HeartbeatMessage heartbeatReq = HeartbeatMessage.createRequest();
        Control.instance().sendMessage(heartbeatReq, new PingCommand());
    }

    public boolean sleep2(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException ex) {
            if (S.extLogEnabled()) {
                S.log("PingThread Interrupted");
            }
            // Restores the interrupt flag cleared by the caught exception; returning false then
            // ends the ping loop.
            interrupt();
            return false;
        }
    }
}
