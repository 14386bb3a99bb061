/*
 * Parses fixed-layout GMT timestamps and formats them as local time strings, and turns durations
 * into localized period strings or hour and minute counts. parseFixDate reads digits at fixed
 * positions into a calendar set to GMT. toLocalCalendar then moves that same calendar to the
 * default zone, and the formatters build text from it with appendTimeValue. The caller's calendar
 * is changed in place and returned, so its zone differs after the call.
 */
package utils;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.i18n.L;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public abstract class TimeUtilities {

    public static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
    /**
     * The default zone is captured once when the class loads, so a later change of the default
     * time zone is not picked up.
     */
    public static final TimeZone LOCAL_TIME_ZONE = TimeZone.getDefault();

    public static final SimpleDateFormat EEEMMd_FORMATTER = new SimpleDateFormat("EEE. MMM d");

    public static Date parseFixDate(String d) {
        return parseFixDate(d, Calendar.getInstance());
    }

    /**
     * Reads the year at positions 0-3, month 4-5, day 6-7, hour 9-10, minute 12-13 and second
     * 15-16. Positions 8, 11 and 14 are never read. A string shorter than 17 characters throws
     * StringIndexOutOfBoundsException, and a non-digit reads as -1 through Character.digit.
     */
    public static Date parseFixDate(String d, Calendar aCalendar) {
        // The zone is set before the fields, so they are interpreted as GMT.
        aCalendar.setTimeZone(GMT_TIME_ZONE);

        int year = digit(d, 0) * 1000 +
                digit(d, 1) * 100 +
                digit(d, 2) * 10 + digit(d, 3);
        int month = digit(d, 4) * 10 + digit(d, 5);
        int date = digit(d, 6) * 10 + digit(d, 7);
        // Skip the separator between date and time
        int hour = digit(d, 9) * 10 + digit(d, 10);
        int min = digit(d, 12) * 10 + digit(d, 13);
        int second = digit(d, 15) * 10 + digit(d, 16);

        aCalendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so "03" becomes 2.
        aCalendar.set(Calendar.MONTH, month - 1);
        aCalendar.set(Calendar.DATE, date);
        aCalendar.set(Calendar.HOUR_OF_DAY, hour);
        aCalendar.set(Calendar.MINUTE, min);
        aCalendar.set(Calendar.SECOND, second);
        // Milliseconds are zeroed, so the same timestamp always yields an equal Date whatever the
        // calendar held before.
        aCalendar.set(Calendar.MILLISECOND, 0);

        return aCalendar.getTime();
    }

    public static int digit(String ts, int position) {
        // not checking for non-digits
        return Character.digit(ts.charAt(position), 10);
    }

    /**
     * Produces "HH:mm:ss" in the local zone, with each part zero-padded, such as "09:05:30".
     */
    public static String toLocalTimeZoneHHMMSS(String fixGmtTimeStamp, Calendar calendar) {
        Calendar localUtcTimeCalendar = toLocalCalendar(fixGmtTimeStamp, calendar);
        StringBuffer result = new StringBuffer();
        appendTimeValue(localUtcTimeCalendar.get(Calendar.HOUR_OF_DAY), result, true);
        appendTimeValue(localUtcTimeCalendar.get(Calendar.MINUTE), result, true);
        appendTimeValue(localUtcTimeCalendar.get(Calendar.SECOND), result, false);
        return result.toString();
    }

    public static String toLocalTimeZoneMMMDDHHMMSS(String fixGmtTimeStamp, Calendar calendar) {
        Calendar localUtcTimeCalendar = toLocalCalendar(fixGmtTimeStamp, calendar);

        StringBuffer result = new StringBuffer();
        // The month name and day come from calendar, which toLocalCalendar has already moved to
        // local time and returned as the same object. So they agree with the time part.
        result.append(
                calendar.getDisplayName(
                        Calendar.MONTH,
                        Calendar.SHORT,
                        LanguageManager.getCurrentLocale()));

        result.append(" ");
        result.append(calendar.get(Calendar.DATE));
        result.append(" ");
        appendTimeValue(localUtcTimeCalendar.get(Calendar.HOUR_OF_DAY), result, true);
        appendTimeValue(localUtcTimeCalendar.get(Calendar.MINUTE), result, true);
        appendTimeValue(localUtcTimeCalendar.get(Calendar.SECOND), result, false);

        return result.toString();
    }

    /**
     * Only the largest non-zero unit is used and the rest is truncated, so 90,000,000 ms gives 1
     * day rather than 1 day and 1 hour. English uses the _1 resources and other languages use the
     * _S ones. Zero, negative and sub-second durations return null.
     */
    public static String createPeriod(long durationMs) {
        final boolean isEn = LanguageManager.getCurrentAppLang().equals("en");
        final long days = TimeUnit.MILLISECONDS.toDays(durationMs);
        if (days > 0) {
            return L.getString(isEn ? R.string.TIME_DAY_1 : R.string.TIME_DAY_S, days);
        }
        final long hrs = TimeUnit.MILLISECONDS.toHours(durationMs);
        if (hrs > 0) {
            return L.getString(isEn ? R.string.TIME_HOUR_1 : R.string.TIME_HOUR_S, hrs);
        }
        final long mins = TimeUnit.MILLISECONDS.toMinutes(durationMs);
        if (mins > 0) {
            return L.getString(isEn ? R.string.TIME_MINUTE_1 : R.string.TIME_MINUTE_S, mins);
        }
        final long sec = TimeUnit.MILLISECONDS.toSeconds(durationMs);
        if (sec > 0) {
            return L.getString(isEn ? R.string.TIME_MILLISECOND_1 : R.string.TIME_MILLISECOND_S, sec);
        }
        return null;
    }

    /**
     * The date is parsed in GMT first; switching the zone and resetting the same instant then
     * makes the fields read as local time.
     */
    public static Calendar toLocalCalendar(String fixGmtTimeStamp, Calendar calendar) {
        // Parse date in GMT, set to local time zone calendar
        Date date = parseFixDate(fixGmtTimeStamp, calendar);
        calendar.setTimeZone(LOCAL_TIME_ZONE);
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Pads values below 10 with one zero, so 7 becomes "07" and 42 stays "42". The colon is
     * appended only when colon is true.
     */
    public static void appendTimeValue(int c, StringBuffer result, boolean colon) {
        if (c < 10) {
            // Make it two digit
            result.append("0");
        }
        result.append(c);
        if (colon) result.append(":");
    }

    /**
     * Counts whole hours, truncated and floored at 0, so 5,400,000 ms gives 1.
     */
    public static int hoursOfDuration(long durationMillis) {
        final long millisInHour = 60 * 60 * 1000;
        return Math.max(0, (int) (durationMillis / millisInHour));
    }

    /**
     * Gives the minutes within the current hour: total seconds mod 3600, then divided by 60. For
     * 5,400,000 ms, 5400 % 3600 = 1800 and 1800 / 60 = 30. Negative input clamps to 0.
     */
    public static int minutesOfDuration(long durationMillis) {
        final long millisInHour = 60 * 60 * 1000;
        final long millisInMinute = 60 * 1000;
        return Math.max(0, (int) (durationMillis / 1000) % (int) (millisInHour / 1000) / (int) (millisInMinute / 1000));
    }
}
