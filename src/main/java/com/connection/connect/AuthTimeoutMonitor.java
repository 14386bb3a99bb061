/*
 * Tracks how long authentication has been running and, when the latest activation came from an
 * unsolicited auth-params notification, calls the subclass's disconnect() once the configured
 * timeout passes. Two activation origins are ranked, the connection thread above unsolicited, and
 * an equal or lower origin cannot restart a running activation unless it overrides. Pause and
 * resume take idle periods out of the elapsed time: the timer is cancelled on pause and
 * rescheduled on resume with only the remaining active time. Deactivation clears all timing state
 * and cancels the timer.
 */
package com.connection.connect;

import com.connection.util.ILog;

import java.util.Timer;
import java.util.TimerTask;

/** Monitors if authentication process hasn't completed within the timeout */
public abstract class AuthTimeoutMonitor {

    /**
     * Constructor
     *
     * @param logger A logger
     */
    public AuthTimeoutMonitor(ILog logger) {
        m_logger = logger;
    }

    /**
     * Connection-thread activation outranks unsolicited, so it cancels any unsolicited fuse and,
     * because scheduleTimer only runs for the unsolicited origin, starts none.
     */
    public synchronized void activate() { activateInternal(ACTIVATED_FROM_CONNECTIONTHREAD, false); }

    public synchronized void authParams() {
         // The flag is read before activateInternal clears it. The first notification therefore
         // cannot displace a running activation, while repeats restart the timing even over the
         // connection-thread origin, which keeps its priority.
         activateInternal(ACTIVATED_FROM_UNSOLICITED, m_authParamsReceived);
         // mark that we have already received auth params so the next ones re-activate the timeout
         m_authParamsReceived = true;
     }

    /**
     * NOT_ACTIVATED acts as a wildcard and deactivates whichever origin is active.
     */
    public void deactivate() { deactivate(NOT_ACTIVATED); }

    public void deactivateUnsolicited() { deactivate(ACTIVATED_FROM_UNSOLICITED); }

    public void deactivateConnThread() { deactivate(ACTIVATED_FROM_CONNECTIONTHREAD); }

    public synchronized void pause() {
        if (m_idleStartTime == 0)                     // mark pause start only for the first notification
            m_idleStartTime = System.currentTimeMillis();
        cancelTimer();
        // Clamped at zero once the active time has passed the timeout.
        long remaining = m_authTimeout >= getTotalTime() ? m_authTimeout - getTotalTime() : 0;
        m_logger.log("AuthTimeoutMonitor: pause (remaining " + remaining + ")", true);
    }

    public synchronized void resume() {
        if (m_idleStartTime == 0)
            return;                           // we were not paused - do nothing
        // Example: activated at 0, paused at 1000 and resumed at 4000 adds 3000 idle. At 6000,
        // getTotalTime is then 3000, and a 5000 timeout leaves 2000.
        m_idleTime += System.currentTimeMillis() - m_idleStartTime;
        m_idleStartTime = 0L;
        long remaining = m_authTimeout >= getTotalTime() ? m_authTimeout - getTotalTime() : 0L;
        scheduleTimer(remaining);                // restart timer with remaining interval
        m_logger.log("AuthTimeoutMonitor: resume (idle " + m_idleTime + ", remaining " + remaining + ")", true);
    }

    public synchronized boolean isTimeout() {
        // deactivate resets m_activationTime to zero, so an inactive monitor never reports a
        // timeout.
        return m_activationTime > 0 && getTotalTime() > m_authTimeout;
    }

    public synchronized void cancelTimer() {
        if (m_timer != null) {
            m_logger.log("AuthTimeoutMonitor: cancel scheduled disconnect fuse");
            // Timer.cancel also ends the timer's thread, which is why scheduleTimer creates a new
            // Timer each time.
            m_timer.cancel();
            m_timer = null;
        }
    }

    public abstract IConnectionLogic connectionLogic();

    public abstract void disconnect();

    private static final int NOT_ACTIVATED = 0;
    private static final int ACTIVATED_FROM_UNSOLICITED = 1;
    private static final int ACTIVATED_FROM_CONNECTIONTHREAD = 2;

    /**
     * Origination point of last activation (ConnectionThread is considered to be higher priority activation)
     */
    public int m_activationPoint = NOT_ACTIVATED;

    public final ILog m_logger;

    public boolean m_authParamsReceived;

    public Timer m_timer;
    public long m_authTimeout, m_activationTime, m_idleStartTime, m_idleTime;

    public final void activateInternal(final int activationPoint, final boolean override) {
        // A non-positive timeout from the connection logic disables monitoring and leaves all
        // state unchanged.
        int timeout = connectionLogic().getAuthTimeout();
        if (timeout <= 0) {
            m_logger.log("AuthTimeoutMonitor: activate skipped, no timeout specified", true);
            return;
        }
        // skip if already activated with the same or a higher priority origin, unless overriding
        if (activationPoint <= m_activationPoint && !override) {
            m_logger.log("AuthTimeoutMonitor: activate skipped, already activated", true);
            return;
        }

        cancelTimer();
        m_activationTime = System.currentTimeMillis();
        // Restarts the active-time count from now and discards any earlier pause.
        m_idleStartTime = m_idleTime = 0;
        // higher priority activation point (connThread) overrides lower one, i.e. Unsolicited
        if (activationPoint > m_activationPoint)
            m_activationPoint = activationPoint;
        m_authTimeout = timeout;

        m_authParamsReceived = false; // reset flag
        scheduleTimer(m_authTimeout);

        m_logger.log("AuthTimeoutMonitor: activate with timeout=" + Integer.toString(timeout) + " (incoming: " + originatorName(activationPoint) + ", result: " + originatorName(m_activationPoint) + ")", true);
    }

    public final void scheduleTimer(long timeLeft) {
        if (m_activationPoint != ACTIVATED_FROM_UNSOLICITED)
            return;                          // the disconnect timer only runs for unsolicited activation
        cancelTimer();
        m_logger.log("AuthTimeoutMonitor: schedule disconnect fuse in " + timeLeft);
        // The task calls disconnect on the timer's own thread, not under this monitor's lock.
        m_timer = new Timer("AuthTimeout");
        m_timer.schedule(new TimerTask() {
            public void run() {
                disconnect();
            }
        }, timeLeft);
    }

    public final synchronized void deactivate(int activationPoint) {
        // Example: deactivateUnsolicited while the connection-thread origin is active is skipped
        // and leaves its timing intact.
        if (activationPoint != NOT_ACTIVATED && m_activationPoint != activationPoint) {
            m_logger.log("AuthTimeoutMonitor: deactivate skipped", true);
            return;
        }

        m_activationTime = m_idleStartTime = m_idleTime = 0;
        m_activationPoint = NOT_ACTIVATED;
        cancelTimer();

        m_logger.log("AuthTimeoutMonitor: deactivate " + originatorName(activationPoint), true);
    }

    public final synchronized long getTotalTime() {
        long now = System.currentTimeMillis();
        // An ongoing pause counts as idle up to now, so the total stays frozen while paused.
        long totalIdleTime = m_idleTime + (m_idleStartTime > 0 ? (now - m_idleStartTime) : 0);
        return (now - m_activationTime) - totalIdleTime;
    }

    public final String originatorName(int activationPoint)
    {
        // Any other value, including NOT_ACTIVATED, gives an empty name.
        return activationPoint == ACTIVATED_FROM_CONNECTIONTHREAD ? "ConnectionThread" : activationPoint == ACTIVATED_FROM_UNSOLICITED ? "Unsolicited" : "";
    }

}
