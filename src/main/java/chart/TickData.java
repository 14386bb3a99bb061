/*
 * Holds one price bar (open, close, high, low, volume, time) as long values, with Long.MAX_VALUE
 * marking a field not yet received. Fields are filled one at a time by setData from tagged input,
 * or combined through merge, which overwrites only with incoming values that are set. Copies are
 * built by merging into a fresh, all-unset instance. A time of -1, or an error text that
 * BaseUtils.isNotNull accepts, marks the tick as an error.
 */
package chart;

import com.connection.util.BaseUtils;

import utils.IDeepCopy;
import utils.NamedLogger;

public class TickData implements IDeepCopy {

  public static final NamedLogger LOG = new NamedLogger("35=w TickData: ");

  public long m_open = Long.MAX_VALUE;
  public long m_close = Long.MAX_VALUE;
  public long m_high = Long.MAX_VALUE;
  public long m_low = Long.MAX_VALUE;
  public long m_volume = Long.MAX_VALUE;
  public long m_time = Long.MAX_VALUE;
  public String m_err = null;

  public TickData() {
  }

  /**
   * Sets high, puts low at 0 and leaves every other field unset.
   */
  public TickData(long high) {
    m_high = high;
    m_low = 0;
  }

  public TickData(TickData other) {
    // merge copies each set price and volume field from other into this all-unset instance but
    // never touches time or error, so those two are copied here.
    merge(other);
    m_time = other.m_time;
    m_err = other.m_err;
  }

  @Override
  public TickData deepCopy() {
    return new TickData(this);
  }

  @Override
  public String toString() {
    return "Tick: open=" + m_open + " close=" + m_close + " high=" + m_high + " low=" + m_low + " vol=" + m_volume + " time=" + m_time;
  }

  public static long getUpdatedValue(long filed, long incomingValue) {
    // An unset incoming value keeps the existing one: (5, MAX_VALUE) gives 5, and (5, 7) gives 7.
    return incomingValue == Long.MAX_VALUE ? filed : incomingValue;
  }

  public long close() {
    return m_close;
  }

  /**
   * Volume and time are not checked; a bar counts as complete once all four prices are set.
   */
  public boolean hasBarData() {
    return (m_open != Long.MAX_VALUE) && (m_close != Long.MAX_VALUE) &&
            (m_high != Long.MAX_VALUE) && (m_low != Long.MAX_VALUE);
  }

  public boolean isErr() {
    return BaseUtils.isNotNull(m_err) || m_time == -1;
  }

  public long high() {
    return m_high;
  }

  public long low() {
    return m_low;
  }

  public long open() {
    return m_open;
  }

  /**
   * Unknown tags are ignored.
   */
  public void setData(String tag, long value) {
    if ("%o".equals(tag)) {
      m_open = value;
    } else if ("%c".equals(tag)) {
      m_close = value;
    } else if ("%h".equals(tag)) {
      m_high = value;
    } else if ("%l".equals(tag)) {
      m_low = value;
    } else if ("%v".equals(tag)) {
      m_volume = value;
    } else if ("%t".equals(tag)) {
      m_time = value;
    }
  }

  public long time() {
    return m_time;
  }

  public boolean timeValid() {
    return (m_time != -1) && (m_time != Long.MAX_VALUE);
  }

  public long volume() {
    return m_volume;
  }

  public void merge(TickData inData) {
    m_open = getUpdatedValue(m_open, inData.open());
    m_close = getUpdatedValue(m_close, inData.close());
    m_high = getUpdatedValue(m_high, inData.high());
    m_low = getUpdatedValue(m_low, inData.low());
    m_volume = getUpdatedValue(m_volume, inData.volume());
    // merge never changes time; it only compares the two, and a mismatch between two set times is
    // logged while the price fields are still merged.
    if (inData.time() != Long.MAX_VALUE && m_time != Long.MAX_VALUE) {
      if (inData.time() != m_time) {
        LOG.err("Attempt to merge different ticks! current time:" + m_time + " incoming:" + inData.time());
      }
    }
  }
}
