/*
 * Counts calls to increment and runs an action once the count reaches a threshold, then starts
 * over. If more than the time-to-live passes between calls, the pending count is dropped first.
 */
package utils;

public class TimedCounter {
    public final long m_timeToLiveMs;
    public final int m_triggerOnCount;
    public int m_counter;
    public long m_lastTime;
    public Runnable m_actionToTrigger;

    // tiggerOnCount == 1 - no batching
    public TimedCounter(int tiggerOnCount, Runnable actionToTrigger, long timeToLiveMs) {
        m_timeToLiveMs = timeToLiveMs;
        m_triggerOnCount = tiggerOnCount;
        m_actionToTrigger = actionToTrigger;
    }


    public void increment() {
        final long now = System.currentTimeMillis();
        // The reset applies only with a non-zero TTL and after a previous call that did not
        // trigger. With TTL 1000 ms and threshold 3, two calls followed by a 1500 ms gap restart
        // the count at 1.
        if (m_timeToLiveMs != 0 && m_lastTime > 0 && now - m_lastTime > m_timeToLiveMs) {
            m_counter = 0;
        }
        if (++m_counter >= m_triggerOnCount) {
            // Both fields are cleared before the action runs, so the action may call increment
            // again and start a fresh count.
            m_lastTime = 0;
            m_counter = 0;
            if (m_actionToTrigger != null) {
                m_actionToTrigger.run();
            }
        } else {
            m_lastTime = now;
        }
    }

    public int counter() {
        return m_counter;
    }
}
