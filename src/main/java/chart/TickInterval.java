/*
 * Defines the supported chart bar sizes, each as minute, hour, day and month counts plus its own
 * rule for moving a date onto a bar boundary in a Calendar the caller supplies. The static round
 * helpers set the calendar from the date, adjust its fields and return that same calendar, so a
 * shared Calendar is overwritten on each call. Minute, hour and single-day intervals round down to
 * the boundary. The month, 7-day, quarter-year and half-year rules move a date that is not already
 * on a boundary forward to the next one.
 */
package chart;

import java.util.Calendar;
import java.util.Date;

public abstract class TickInterval {

  /**
   * Interval of a whole number of hours; rounding uses the hour count given at construction.
   */
  public static class HourBasedInterval extends TickInterval {

    public HourBasedInterval(int minute, int hour, int day, int month) {
      super(minute, hour, day, month);
    }

    @Override
    public Calendar roundToStartOfTick(Date theDate, Calendar cal) {
      return roundToStartOfHour(theDate, cal, hour());
    }
  }
  public static final TickInterval TICK_INTERVAL_5MIN = new TickInterval(5, 0, 0, 0) {

    @Override
    public Calendar roundToStartOfTick(Date date, Calendar cal) {
      return roundToStartOf5Min(date, cal);
    }
  };
  public static final TickInterval TICK_INTERVAL_15MIN = new TickInterval(15, 0, 0, 0) {

    @Override
    public Calendar roundToStartOfTick(Date date, Calendar cal) {
      return roundToStartOf15Min(date, cal);
    }
  };
  public static final TickInterval TICK_INTERVAL_30MIN = new TickInterval(30, 0, 0, 0) {

    @Override
    public Calendar roundToStartOfTick(Date date, Calendar cal) {
      return roundToStartOf30Min(date, cal);
    }
  };
  /**
   * The hour counts 1, 2, 3, 4, 6 and 12 all divide 24, so the floored boundaries repeat
   * identically every day, starting at midnight.
   */
  public static final TickInterval TICK_INTERVAL_1HOUR = new HourBasedInterval(0, 1, 0, 0);
  public static final TickInterval TICK_INTERVAL_2HOUR = new HourBasedInterval(0, 2, 0, 0);
  public static final TickInterval TICK_INTERVAL_3HOUR = new HourBasedInterval(0, 3, 0, 0);
  public static final TickInterval TICK_INTERVAL_4HOUR = new HourBasedInterval(0, 4, 0, 0);
  public static final TickInterval TICK_INTERVAL_6HOUR = new HourBasedInterval(0, 6, 0, 0);
  public static final TickInterval TICK_INTERVAL_12HOUR = new HourBasedInterval(0, 12, 0, 0);

  public static final TickInterval TICK_INTERVAL_1DAY = new TickInterval(0, 0, 1, 0) {
    @Override
    public Calendar roundToStartOfTick(Date theDate, Calendar newCal) {
      return roundToStartOfDay(theDate, newCal);
    }
  };

  public static final TickInterval TICK_INTERVAL_1MONTH = new TickInterval( 0, 0,0, 1) {
    @Override
    public Calendar roundToStartOfTick(Date theDate, Calendar newCal) {
      return roundToStartOfMonth(theDate, newCal);
    }
  };

  /**
   * Its boundaries are days 1, 7, 14, 21 and 28 of each month, set by roundToStartOfQuarterMonth.
   */
  public static final TickInterval TICK_INTERVAL_7DAY = new TickInterval(0, 0, 7, 0) {
    @Override
    public Calendar roundToStartOfTick(Date theDate, Calendar newCal) {
      return roundToStartOfQuarterMonth(theDate, newCal);
    }
  };
  public static final TickInterval TICK_INTERVAL_3MONTH = new TickInterval(0, 0, 0, 3) {
    @Override
    public Calendar roundToStartOfTick(Date theDate, Calendar newCal) {
      return roundToStartOfQuarterYear(theDate, newCal);
    }
  };
    public static final TickInterval TICK_INTERVAL_6MONTH = new TickInterval(0, 0, 0, 6) {
      @Override
      public Calendar roundToStartOfTick(Date theDate, Calendar newCal) {
        return roundToStartOfHalfYear(theDate, newCal);
      }
    };
  /**
   * Keeps the date and clears hour, minute and second, e.g. 14:37:12 becomes 00:00:00 the same
   * day.
   */
  public static Calendar roundToStartOfDay(Date date, Calendar cal) {
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    return cal;
  }

  /**
   * Floors the hour to a multiple of the interval: 14:37 with hour 4 gives 14 / 4 = 3 and 3 * 4 =
   * 12, so 12:00:00. The hour count must be positive, since 0 would divide by zero.
   */
  public static Calendar roundToStartOfHour(Date date, Calendar cal, int hour) {
    cal.setTime(date);
    int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
    hourOfDay = hourOfDay / hour * hour; //integer math!
    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    return cal;
  }

  public static Calendar roundToStartOf30Min(Date date, Calendar cal) {
    return roundToStartOfMinutes(date, cal, 30);
  }

  public static Calendar roundToStartOf15Min(Date date, Calendar cal) {
    return roundToStartOfMinutes(date, cal, 15);
  }

  public static Calendar roundToStartOf5Min(Date date, Calendar cal) {
    return roundToStartOfMinutes(date, cal, 5);
  }

  /**
   * Floors the minute to a multiple of min, clears seconds and leaves the hour: 10:47 with min 15
   * gives 47 / 15 = 3 and 3 * 15 = 45, so 10:45:00.
   */
  public static Calendar roundToStartOfMinutes(Date date, Calendar cal, int min) {
    cal.setTime(date);
    int minute = cal.get(Calendar.MINUTE);
    minute = minute / min * min;
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, 0);
    return cal;
  }

  /**
   * Day 1, 7, 14, 21 or 28 stays; any other day moves forward to the next of those, e.g. day 3 to
   * 7 and day 15 to 21, and days 29 to 31 go to day 1 of the next month. The time of day is then
   * cleared.
   */
  public static Calendar roundToStartOfQuarterMonth(Date date, Calendar cal) {
    cal.setTime(date);
    int dawOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    if (dawOfMonth == 1 || dawOfMonth == 7 || dawOfMonth == 14 || dawOfMonth == 21 || dawOfMonth == 28) {
      // already at the start of a period
    } else if (dawOfMonth < 7) {
      cal.set(Calendar.DAY_OF_MONTH, 7);
    } else if (dawOfMonth < 14) {
      cal.set(Calendar.DAY_OF_MONTH, 14);
    } else if (dawOfMonth < 21) {
      cal.set(Calendar.DAY_OF_MONTH, 21);
    } else if (dawOfMonth < 28) {
      cal.set(Calendar.DAY_OF_MONTH, 28);
    } else { //28 ... 31 => next month
      int month = cal.get(Calendar.MONTH);
      int newMonth = month;
      // Calendar months are zero-based, so 11 is December; it wraps to January (0) of the next
      // year.
      if (month == 11) {
        newMonth = 0;
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
      } else {
        newMonth++;
      }
      cal.set(Calendar.MONTH, newMonth);
      cal.set(Calendar.DAY_OF_MONTH, 1);
    }
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    return cal;
  }

  /**
   * Day 1 stays; any other day moves forward to the 1st of the next month, e.g. 15 March to 1
   * April and 10 December to 1 January of the next year.
   */
  public static Calendar roundToStartOfMonth(Date date, Calendar cal) {
    cal.setTime(date);
    int dawOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    if (dawOfMonth == 1) {
    } else { //next month
      int month = cal.get(Calendar.MONTH);
      int newMonth = month;
      if (month == 11) {
        newMonth = 0;
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
      } else {
        newMonth++;
      }
      cal.set(Calendar.MONTH, newMonth);
      cal.set(Calendar.DAY_OF_MONTH, 1);
    }
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    return cal;
  }

  /**
   * Only the 1st of January, April, July or October stays; any other date moves forward to the
   * next quarter start, e.g. 10 February to 1 April, 2 April to 1 July, and 5 November to 1
   * January of the next year.
   */
  public static Calendar roundToStartOfQuarterYear(Date date, Calendar cal) {
    cal.setTime(date);
    int dawOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    int month = cal.get(Calendar.MONTH);
    if (dawOfMonth == 1 && (month == Calendar.JANUARY || month == Calendar.APRIL || month == Calendar.JULY || month == Calendar.OCTOBER)) {
      // already at the start of a quarter
    } else if (month < Calendar.APRIL) {
      cal.set(Calendar.MONTH, Calendar.APRIL);
      cal.set(Calendar.DAY_OF_MONTH, 1);
    } else if (month < Calendar.JULY) {
      cal.set(Calendar.MONTH, Calendar.JULY);
      cal.set(Calendar.DAY_OF_MONTH, 1);
    } else if (month < Calendar.OCTOBER) {
      cal.set(Calendar.MONTH, Calendar.OCTOBER);
      cal.set(Calendar.DAY_OF_MONTH, 1);
    } else {
      cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
      cal.set(Calendar.MONTH, Calendar.JANUARY);
      cal.set(Calendar.DAY_OF_MONTH, 1);
    }
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    return cal;
  }

  /**
   * Only 1 January or 1 July stays; dates from January to June move to 1 July, e.g. 15 January,
   * and dates from July on, e.g. 2 July, move to 1 January of the next year.
   */
  public static Calendar roundToStartOfHalfYear(Date date, Calendar cal) {
    cal.setTime(date);
    int dawOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    int month = cal.get(Calendar.MONTH);
    if (dawOfMonth == 1 && (month == Calendar.JANUARY || month == Calendar.JULY)) {
      // already at the start of a half year
    } else if (month < Calendar.JULY) {
      cal.set(Calendar.MONTH, Calendar.JULY);
      cal.set(Calendar.DAY_OF_MONTH, 1);
    } else {
      cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
      cal.set(Calendar.MONTH, Calendar.JANUARY);
      cal.set(Calendar.DAY_OF_MONTH, 1);
    }
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    return cal;
  }
  public final int m_minute;
  public final int m_hour;
  public final int m_day;
  public final int m_month;
  /**
   * Cached span in milliseconds, with -1 meaning not yet computed.
   */
  public long m_mhdInMillisec = -1l;

  public TickInterval(int minute, int hour, int day, int month) {
    this.m_minute = minute;
    this.m_hour = hour;
    this.m_day = day;
    this.m_month = month;
  }

  public int day() {
    return m_day;
  }

  /**
   * Computes minutes, hours and days as milliseconds on first call and ignores months: 1 hour
   * gives 3,600,000, 7 days gives 604,800,000, and month-only intervals give 0.
   */
  public long getMhdInMillisec() {
    if (m_mhdInMillisec == -1) {
      m_mhdInMillisec = m_minute * 60 * 1000l + m_hour * 60 * 60 * 1000l + m_day * 24 * 60 * 60 * 1000l;
    }
    return m_mhdInMillisec;
  }

  public int hour() {
    return m_hour;
  }

  /**
   * Minute and hour intervals give false; any interval with a day or month count gives true.
   */
  public boolean isDaysInterval() {
    return m_day > 0 || m_month > 0;
  }

  public int month() {
    return m_month;
  }

  /**
   * Each implementation moves newCal onto the bar boundary for theDate and returns it.
   */
  public abstract Calendar roundToStartOfTick(Date theDate, Calendar newCal);
}
