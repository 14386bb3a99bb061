/*
 * Formats calendar fields into short chart labels and a GMT timestamp in HTTP style. Each of the
 * seven shared instances implements format(Calendar), and format(Date) turns a Date into a
 * Calendar in the default time zone and then calls it. None of the instances holds any state, so
 * they can be reused. FORMAT_MONTH_DAY_HOUR_MINUTE joins two other instances, and FORMAT_HTTP
 * overrides format(Date) so it formats in GMT.
 */
package chart;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class DateFormatter {
    /**
     * Implementations read fields straight from the given calendar, so the calendar's own time
     * zone decides the printed values.
     */
    abstract public String format(Calendar cal);

    /**
     * Calendar.getInstance uses the default time zone and locale, so the same Date can give
     * different labels on machines set to different zones.
     */
    public String format(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return format(cal);
    }

    /**
     * Produces an apostrophe, a two-digit year, a dash and an unpadded month; year 2005 and month
     * index 2 give '05-3.
     */
    static final public DateFormatter FORMAT_YEAR_MONTH = new DateFormatter() {
        public String format(Calendar cal) {
            StringBuffer sb = new StringBuffer();
            sb.append('\'');
            // Keeps the last two digits: 2005 % 100 = 5, which the check below pads to 05.
            int year = cal.get(Calendar.YEAR) % 100;
            if (year < 10) {
                sb.append('0');
            }
            sb.append(year);
            sb.append('-');
            // Calendar.MONTH counts from 0, so 1 is added; March, index 2, prints as 3.
            sb.append(cal.get(Calendar.MONTH) + 1);
            return sb.toString();
        }
    };
    /**
     * Neither month nor day is padded; month index 11 and day 7 give 12/7.
     */
    static final public DateFormatter FORMAT_MONTH_DAY = new DateFormatter() {
        public String format(Calendar cal) {
            StringBuffer sb = new StringBuffer();
            sb.append(cal.get(Calendar.MONTH) + 1);
            sb.append('/');
            sb.append(cal.get(Calendar.DAY_OF_MONTH));
            return sb.toString();
        }
    };
    /**
     * The same two-digit year as FORMAT_YEAR_MONTH but without the apostrophe, then month/day;
     * year 2005, month index 2 and day 7 give 05-3/7.
     */
    static final public DateFormatter FORMAT_YEAR_MONTH_DAY = new DateFormatter() {
        public String format(Calendar cal) {
            StringBuffer sb = new StringBuffer();
            int year = cal.get(Calendar.YEAR) % 100;
            if (year < 10) {
                sb.append('0');
            }
            sb.append(year);
            sb.append('-');
            sb.append(cal.get(Calendar.MONTH) + 1);
            sb.append('/');
            sb.append(cal.get(Calendar.DAY_OF_MONTH));
            return sb.toString();
        }
    };
    /**
     * HOUR_OF_DAY runs from 0 to 23, and hour and minute are each padded to two digits; 9 and 5
     * give 09:05.
     */
    static final public DateFormatter FORMAT_HOUR_MINUTE = new DateFormatter() {
        public String format(Calendar cal) {
            StringBuffer sb = new StringBuffer();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour < 10) {
                sb.append('0');
            }
            sb.append(hour);
            sb.append(':');
            int minute = cal.get(Calendar.MINUTE);
            if (minute < 10) {
                sb.append('0');
            }
            sb.append(minute);
            return sb.toString();
        }
    };
    /**
     * Hour, minute and second are each padded to two digits and milliseconds to three; 9, 5, 3 and
     * 45 give 09:05:03.045.
     */
    static final public DateFormatter FORMAT_TIME = new DateFormatter() {
        public String format(Calendar cal) {
            StringBuffer sb = new StringBuffer();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour < 10) {
                sb.append('0');
            }
            sb.append(hour);
            sb.append(':');
            int minute = cal.get(Calendar.MINUTE);
            if (minute < 10) {
                sb.append('0');
            }
            sb.append(minute);
            sb.append(':');
            int second = cal.get(Calendar.SECOND);
            if (second < 10) {
                sb.append('0');
            }
            sb.append(second);
            sb.append('.');
            int milliSecond = cal.get(Calendar.MILLISECOND);
            // Milliseconds are padded to three digits: 5 gives 005, 45 gives 045, 123 gives 123.
            if (milliSecond < 100) {
                sb.append('0');
            }
            if (milliSecond < 10) {
                sb.append('0');
            }
            sb.append(milliSecond);
            return sb.toString();
        }
    };
    /**
     * Both parts read the same calendar, so they agree on time zone; month index 2, day 7, hour 9
     * and minute 5 give 3/7 09:05.
     */
    static final public DateFormatter FORMAT_MONTH_DAY_HOUR_MINUTE = new DateFormatter() {
        public String format(Calendar cal) {
            StringBuffer sb = new StringBuffer();
            sb.append(FORMAT_MONTH_DAY.format(cal));
            sb.append(' ');
            sb.append(FORMAT_HOUR_MINUTE.format(cal));
            return sb.toString();
        }
    };
    static final public DateFormatter FORMAT_HTTP = new DateFormatter() {
        // Only this Date path switches the calendar to GMT before formatting.
        public String format(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.setTime(date);
            return format(cal);
        }

        // When called directly with a Calendar, the fields are read in that calendar's zone, yet
        // the text below always ends in GMT, so pass a calendar already set to GMT.
        public String format(Calendar cal) {
            StringBuffer sb = new StringBuffer();
            // Day and month names are fixed English abbreviations and do not depend on the locale.
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    sb.append("Sun");
                    break;
                case Calendar.MONDAY:
                    sb.append("Mon");
                    break;
                case Calendar.TUESDAY:
                    sb.append("Tue");
                    break;
                case Calendar.WEDNESDAY:
                    sb.append("Wed");
                    break;
                case Calendar.THURSDAY:
                    sb.append("Thu");
                    break;
                case Calendar.FRIDAY:
                    sb.append("Fri");
                    break;
                case Calendar.SATURDAY:
                    sb.append("Sat");
                    break;
            }
            sb.append(", ");
            // The day of month is not padded, so day 7 prints as 7.
            sb.append(cal.get(Calendar.DAY_OF_MONTH));
            sb.append(' ');
            switch (cal.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    sb.append("Jan");
                    break;
                case Calendar.FEBRUARY:
                    sb.append("Feb");
                    break;
                case Calendar.MARCH:
                    sb.append("Mar");
                    break;
                case Calendar.APRIL:
                    sb.append("Apr");
                    break;
                case Calendar.MAY:
                    sb.append("May");
                    break;
                case Calendar.JUNE:
                    sb.append("Jun");
                    break;
                case Calendar.JULY:
                    sb.append("Jul");
                    break;
                case Calendar.AUGUST:
                    sb.append("Aug");
                    break;
                case Calendar.SEPTEMBER:
                    sb.append("Sep");
                    break;
                case Calendar.OCTOBER:
                    sb.append("Oct");
                    break;
                case Calendar.NOVEMBER:
                    sb.append("Nov");
                    break;
                case Calendar.DECEMBER:
                    sb.append("Dec");
                    break;
            }
            sb.append(' ');
            // The full year is printed here, unlike the two-digit years of the label formats.
            sb.append(cal.get(Calendar.YEAR));
            sb.append(' ');
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour < 10) {
            	sb.append('0');
            }
            sb.append(hour);
            sb.append(':');
            int minute = cal.get(Calendar.MINUTE);
            if (minute < 10) {
                sb.append('0');
            }
            sb.append(minute);
            sb.append(':');
            int second = cal.get(Calendar.SECOND);
            if (second < 10) {
                sb.append('0');
            }
            sb.append(second);
            sb.append(" GMT");
            return sb.toString();
        }
    };
}
