/*
 * Computes how long to wait before the next connection attempt, and how long a socket open may
 * take, from an attempt counter and the time the last socket was opened. Callers record each
 * socket open with setLastSocketOpenTime and raise or reset the counter. getTimeout then picks a
 * randomized delay for the current attempt and subtracts the time already spent since the last
 * socket open, never going below zero. getMaxTimeout gives the same wait using the largest delay
 * for a chosen attempt, and subclasses decide through logAll whether it logs.
 */
package com.connection.connect;

import com.connection.util.ILog;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public abstract class TimeoutLogic {
  public static final Random RND = new Random();
  /**
   * Base delay in seconds, indexed by attempt and clamped to the last entry, so attempt 6 and
   * every later attempt use 60.
   */
  public static final int BASE[] = {0, 0, 5, 15, 30, 50, 60};
  /**
   * Socket-open timeouts in seconds; any attempt of 2 or more uses the last value, 30.
   */
  public static final int SOCKET_OPEN[] = {20, 20, 30};

  public int m_currentAttempt;
  /**
   * While this is zero, timeFromLastSocket equals the whole current epoch time, so the wait is
   * zero and the last open is logged as UNKNOWN.
   */
  public long m_lastSocketOpenTime = 0;
  public final ILog m_logger;
  

  public TimeoutLogic(ILog logger) {
    m_logger = logger;
  }


  public void setLastSocketOpenTime() {
    m_lastSocketOpenTime = System.currentTimeMillis();
    m_logger.log("Opening socket:" + m_lastSocketOpenTime, true);
  }


  public void increaseAttempt() {
    m_currentAttempt++;
    m_logger.log("Timeout attempt increased:" + m_currentAttempt, true);
  }


  public void resetAttempt() {
    m_currentAttempt = 0;
    m_logger.log("Timeout attempt reset:" + m_currentAttempt, true);
  }
  
  

  public long getTimeout(int k) {
    long now = System.currentTimeMillis();
    long timeFromLastSocket = now - m_lastSocketOpenTime;
    long timeout = 0;
    int base = 0, range = 0;
    if (m_currentAttempt > 0) {
      base = getBase(m_currentAttempt);
      range = getRange(m_currentAttempt);
      // The random part only ever adds less than range seconds, and the whole sum is divided by k.
      // For example, attempt 3 gives base 15 and range 15, so with k=1 the timeout is 17000 to
      // just under 32000 ms. A k of zero throws ArithmeticException.
      timeout = ((base + 2) * 1000 + (long) (range * 1000 * RND.nextDouble())) / k;
    }
    // Time already spent since the last socket open counts toward the delay: with a 17000 ms
    // timeout and a socket opened 10000 ms ago, the wait is 7000 ms.
    long waitTime = Math.max(0, timeout - timeFromLastSocket);
    
    int socketOpenTimeout = getSocketOpenTimeout();

    
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(m_lastSocketOpenTime));
    
    String lastSocketOpen = m_lastSocketOpenTime == 0 ? "UNKNOWN" : format(calendar);
        
    
    // The logged next-connect time is the current time plus the wait that is returned.
    calendar.setTime(new Date(now + waitTime));
    String nextConnect = format(calendar);
    
    StringBuffer logBuff = new StringBuffer("Timeout: N=").append(m_currentAttempt)
        .append(";lastSocketOpen=").append(lastSocketOpen)
        .append(";base=").append(base)
        .append(";range=").append(range)
        .append(";timeout=").append(timeout)
        .append(";k=").append(k)
        .append(";wait=").append(waitTime).append(" ms")
        .append(" nextConnect at:" + nextConnect)
        .append(";socketTimeout=").append(socketOpenTimeout);    
    m_logger.log(logBuff.toString(), true);
    
    return waitTime;
  }


  public long getMaxTimeout(int attempt, int k) {
    long now = System.currentTimeMillis();
    long timeFromLastSocket = now - m_lastSocketOpenTime;
    // This uses the full range instead of a random share of it, so it is an upper bound on what
    // getTimeout yields for the same attempt and k.
    long timeout = calculateAttemptDelay(attempt, k);
    long waitTime = Math.max(0, timeout - timeFromLastSocket);
    if (logAll())
      m_logger.log("MaxTimeout:attmpt=" + attempt + "(" + m_currentAttempt + ");curTime=" + now
          + ";lastSocket=" + m_lastSocketOpenTime + ";timeFormSocket=" + timeFromLastSocket
          + ";timeout=" + timeout + ";k=" + k + ";nextIn=" + waitTime, true);
    return waitTime;
  }
  
  
  public static int calculateAttemptDelay(int attempt, int k) {
    // Attempt 0 gives 0. Attempt 4 with k=1 gives (30 + 2 + 20) * 1000 = 52000 ms, computed in int
    // arithmetic.
    return attempt > 0 ? (getBase(attempt) + 2 + getRange(attempt)) * 1000 / k : 0;
  }

  
  /** @return socket open timout in ms */
  public int getSocketOpenTimeout() {
    return getSocketOpenTimeout(m_currentAttempt);
  }

  
  /** @return socket open timout in ms */
  public static int getSocketOpenTimeout(int currentAttempt) {
    return SOCKET_OPEN[Math.min(currentAttempt, SOCKET_OPEN.length - 1)] * 1000;
  }
  
  
  public static int getBase(int attempt) {
    return BASE[Math.min(attempt, BASE.length - 1)];
  }


  public static int getRange(int attempt) {
    // The range grows by 5 seconds per attempt and reaches its cap of 20 at attempt 4.
    return Math.min(attempt * 5, 20);
  }


  /**
   * Produces HH:mm:ss.SSS in the calendar's time zone, padding each part with zeros by hand.
   */
  public String format(final Calendar calendar) {
    StringBuffer res = new StringBuffer();

    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    if (hours < 10)
      res.append('0');
    res.append(hours).append(':');

    int min = calendar.get(Calendar.MINUTE);
    if (min < 10)
      res.append('0');
    res.append(min).append(':');

    int sec = calendar.get(Calendar.SECOND);
    if (sec < 10)
      res.append('0');
    res.append(sec).append('.');

    int mil = calendar.get(Calendar.MILLISECOND);
    // Milliseconds are padded to three digits, so 45 ms prints as "045".
    if (mil < 100)
      res.append('0');
    if (mil < 10)
      res.append('0');
    return res.append(mil).toString();
  }


  public int currentAttempt() {
    return m_currentAttempt;
  }


  public abstract boolean logAll();

}
