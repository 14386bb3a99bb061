/*
 * Stores a key-to-time map, a maximum capacity and a pace interval in milliseconds, all fixed at
 * construction.
 */
package utils;

import java.util.HashMap;
import java.util.Map;

public class KeyPacer {
  public final Map m_keysAndTimes;
  public final int m_maxCapacity;
  public final long m_paceTimeMs;

  public KeyPacer( int maxCapacity, long paceTime) {
    m_keysAndTimes = new HashMap();
    m_maxCapacity = maxCapacity;
    m_paceTimeMs = paceTime;
  }
}
