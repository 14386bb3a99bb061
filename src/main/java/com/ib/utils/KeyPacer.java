/*
 * Per-key rate limiter: allowed is true when a key is first seen, and after that only once the
 * pace time has passed since the key's last allowed call.
 */
package com.ib.utils;

import java.util.HashMap;
import java.util.Map;

public class KeyPacer {
    public final long m_paceTimeMs;
    public final int m_maxCapacity;
    public final Map m_keysAndTimes = new HashMap();

    public KeyPacer(int capacity, long paceTimeMs) {
        m_maxCapacity = capacity;
        m_paceTimeMs = paceTimeMs;
    }

    public boolean allowed(String key) {
        boolean result;
        // Once more than m_maxCapacity keys are stored, new keys pass without being recorded, so
        // they are never limited.
        if (m_keysAndTimes.size() > m_maxCapacity
                && m_keysAndTimes.get(key) == null) {
            // capacity exceeded: unknown keys are not tracked and always allowed
            return true;
        }

        Long oldTime = (Long) m_keysAndTimes.get(key);
        if (oldTime == null) {
            m_keysAndTimes.put(key, System.currentTimeMillis());
            return true;
        }
        long currTime = System.currentTimeMillis();
        // E.g. with pace 10000 and the last allowed call at 0, the result is true at 10001 and
        // false at 10000; a refusal keeps the old time.
        result = (oldTime + m_paceTimeMs) < currTime;

        if (result) {
            m_keysAndTimes.put(key, currTime);
        }

        return result;
    }

}
