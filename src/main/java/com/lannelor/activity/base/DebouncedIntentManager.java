package com.lannelor.activity.base;

import android.content.Intent;
import android.os.SystemClock;

/**
 * Detects an intent that repeats the last started one within a short time (a double tap on the
 * same item), so the second start can be skipped.
 */
public class DebouncedIntentManager {

    private static final long DEBOUNCE_INTERVAL_MS = 1000;

    private Intent m_lastIntent;
    private long m_lastIntentTime;

    /**
     * Returns true when the intent matches (same action, data, type, class and categories) the
     * last one passed within the interval; otherwise remembers it and returns false.
     */
    public boolean debounceIntent(Intent intent) {
        long now = SystemClock.elapsedRealtime();
        if (m_lastIntent != null && m_lastIntent.filterEquals(intent) && now - m_lastIntentTime < DEBOUNCE_INTERVAL_MS) {
            return true;
        }
        m_lastIntent = intent;
        m_lastIntentTime = now;
        return false;
    }
}
