package control;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazy singleton with double-checked locking. s_instance is volatile, but the list inside it
 * is not synchronized.
 */
public class TimeZoneCache {

	public static volatile TimeZoneCache s_instance;
	public static final Object s_lock = new Object();

	public static TimeZoneCache instance() {
		if ( s_instance != null) {
			return s_instance;
		} else {
			synchronized ( s_lock) {
				if ( s_instance == null) {
					s_instance = new TimeZoneCache();
				}
			}
			return s_instance;
		}
	}

	public List m_timezoneCache = new ArrayList();


	public void clear() {
		m_timezoneCache.clear();
		return;
	}
}
