/*
 * Holds shared date formats and builds timestamp strings for logs, file names and FIX-style
 * stamps. Three locale-dependent formats are created on their first call, using the locale
 * LanguageManager reports at that moment, and the same instance is returned afterward. The English
 * FIX formatter is shared behind synchronized methods because SimpleDateFormat keeps mutable state
 * while it works. Log strings are built by hand from a Calendar the caller supplies, and the
 * getters overwrite its time before timeInLogFormat appends the clock part. The raw time zone
 * offset is read once, when the class loads.
 */
package utils;

import com.lannelor.shared.activity.login.LanguageManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Contains static DateFormat objects and date/time formatting helpers.
 */
public abstract class DateFormatHelper {

    /**
     * Stays null until snapShotDateFormat first runs, so read it through that method rather than
     * directly.
     */
    public static SimpleDateFormat SNAPSHOT_DATE_FORMAT;
    public static SimpleDateFormat IMPACT_ORDER_ENTRY_SNAPSHOT_DATE_FORMAT;
    public static SimpleDateFormat MMMM_DD_COMMA_YYYY;
    /**
     * Shared by formatFixDateEng and parseFixDateEng, which lock on the class because one
     * SimpleDateFormat must not be used by two threads at once.
     */
    public final static SimpleDateFormat FULL_DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);

    /**
     * Uses the short date and time styles of the default locale in effect when the class loads.
     */
    public static final DateFormat S_DATETIME_SHORT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Formats built without a locale argument take the default locale in effect when the class
     * loads.
     */
    public final static DateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("MMM dd");
    public final static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    public final static DateFormat TIME_FORMAT_ENGLISH = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    public final static DateFormat MONTH_DAY_YEAR_FORMAT = new SimpleDateFormat("M/d/yy");
    public final static DateFormat YYYYMMDD_FORMAT = new SimpleDateFormat("yyyyMMdd",Locale.ENGLISH);
    public final static DateFormat DD_MMM_YY_FORMAT = new SimpleDateFormat("dd MMM yy");
    public final static DateFormat DD_MMM_HH_MIN_FORMAT = new SimpleDateFormat("dd MMM HH:mm");
    public final static DateFormat MMM_FORMAT = new SimpleDateFormat("MMM");
    public final static DateFormat DD_FORMAT = new SimpleDateFormat("dd");
    public final static DateFormat YYYY_FORMAT = new SimpleDateFormat("yyyy");

    public final static int TIME_ZONE_OFFSET;
    static {
        Calendar calendar = Calendar.getInstance();
        // Raw offset in whole hours, ignoring daylight saving; integer division truncates toward
        // zero, so UTC+5:30 (19,800,000 ms) gives 5 and UTC-3:30 gives -3.
        TIME_ZONE_OFFSET = calendar.getTimeZone().getRawOffset() / (60 * 60 * 1000);
    }

    /**
     * Method returns <code>SimpleDateFormat</code> object for format "HH:mm:ss z"
     */
    public static synchronized SimpleDateFormat snapShotDateFormat() {
        // The locale is read only on this first call, so a later change in LanguageManager does
        // not alter the cached format.
        if (SNAPSHOT_DATE_FORMAT == null) {
            SNAPSHOT_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss z", LanguageManager.getCurrentLocale());
        }
        return SNAPSHOT_DATE_FORMAT;
    }

    /**
     * Method returns <code>SimpleDateFormat</code> object for format "HH:mm:ss"
     */
    public static synchronized SimpleDateFormat impactOEsnapShotDateFormat() {
        if (IMPACT_ORDER_ENTRY_SNAPSHOT_DATE_FORMAT == null) {
            IMPACT_ORDER_ENTRY_SNAPSHOT_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss", LanguageManager.getCurrentLocale());
        }
        return IMPACT_ORDER_ENTRY_SNAPSHOT_DATE_FORMAT;
    }

    /**
     * Method returns <code>SimpleDateFormat</code> object for format "MMM dd, yyyy"
     */
    public static synchronized SimpleDateFormat mmmmDdCommaYyyyFormat() {
        if (MMMM_DD_COMMA_YYYY == null) {
            MMMM_DD_COMMA_YYYY = new SimpleDateFormat("MMM dd, yyyy", LanguageManager.getCurrentLocale());
        }
        return MMMM_DD_COMMA_YYYY;
    }

    /**
     * Returns a new instance on every call, so a caller can keep and use it without the class
     * lock.
     */
    public static SimpleDateFormat fixDateFormatEngInstance() {
        return new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * DateFormat.format(Object) treats the Long as milliseconds since the epoch.
     */
    public static synchronized String formatFixDateEng(Long time) {
        return FULL_DATE_FORMATTER.format(time);
    }

    public static synchronized String formatFixDateEng(Date date) {
        return FULL_DATE_FORMATTER.format(date);
    }

    /**
     * Throws ParseException when the text does not start with the yyyyMMdd-HH:mm:ss pattern;
     * characters after a match are not checked.
     */
    public static synchronized Date parseFixDateEng(String date) throws ParseException {
        return FULL_DATE_FORMATTER.parse(date);
    }

    /**
     * Milliseconds follow a colon rather than a dot, the same layout timeInLogFormat produces with
     * millis.
     */
    public static SimpleDateFormat fullTimeFormatEngInstance() {
        return new SimpleDateFormat("HH:mm:ss:SSS", Locale.ENGLISH);
    }

    public static SimpleDateFormat timeFormatEngInstance() {
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    }

    public static String dateTimeShortFormat(long time) {
        return S_DATETIME_SHORT.format(new Date(time));
    }

    /**
     * Overwrites the caller's Calendar time, so that Calendar's time zone decides the hour shown;
     * for example, 13:05:07.042 becomes "13:05:07:042".
     */
    public static String getTimeInLogFormat(long time, Calendar calendar) {
        calendar.setTimeInMillis(time);
        StringBuilder sb = new StringBuilder();
        timeInLogFormat(calendar, sb, true);
        return sb.toString();
    }

    public static String getTimeInIbKeyLogFormat(long time, Calendar calendar) {
        calendar.setTimeInMillis(time);
        StringBuilder sb = new StringBuilder(20);
        String year = NumberUtils.leftFilled(calendar.get(Calendar.YEAR), 2);
        // A year string longer than two characters is cut to its last two, so a four-character
        // year gives offset 2.
        int yearOffset = year.length() > 2 ? year.length() - 2 : 0;
        sb.append(year, yearOffset, year.length());
        // Calendar.MONTH counts from 0, hence the +1.
        sb.append(NumberUtils.leftFilled(calendar.get(Calendar.MONTH) + 1, 2));
        sb.append(NumberUtils.leftFilled(calendar.get(Calendar.DAY_OF_MONTH), 2));
        sb.append(' ');
        // The clock part comes without milliseconds, giving a yyMMdd HH:mm:ss layout.
        timeInLogFormat(calendar, sb, false);
        return sb.toString();
    }

    /**
     * Formats time in format {@code HH:mm:ss[:SSS]}.
     */
    public static void timeInLogFormat(Calendar calendar, StringBuilder sb, boolean addMillis) {
        // HOUR_OF_DAY gives 0 to 23, so afternoon hours stay unambiguous.
        sb.append(NumberUtils.leftFilled(calendar.get(Calendar.HOUR_OF_DAY), 2));
        sb.append(':');
        sb.append(NumberUtils.leftFilled(calendar.get(Calendar.MINUTE), 2));
        sb.append(':');
        sb.append(NumberUtils.leftFilled(calendar.get(Calendar.SECOND), 2));
        if (addMillis) {
            sb.append(':');
            // Milliseconds run from 0 to 999, so they are filled to width 3.
            sb.append(NumberUtils.leftFilled(calendar.get(Calendar.MILLISECOND), 3));
        }
    }

    /**
     * Compose name in format {@code prefix + Year + Month + Day + Hour + Minute + Seconds + suffix}
     */
    public static String composeFileName(String prefix, String suffix) {
        // Uses the current time in the default time zone; a null prefix or suffix throws
        // NullPointerException at length().
        final Calendar calendar = Calendar.getInstance();
        // The year is appended unfilled and each other field goes through leftFilled to width 2,
        // so a four-digit year gives 14 stamp characters, matching the extra buffer capacity.
        return new StringBuffer(prefix.length() + suffix.length() + 14)
                .append(prefix)
                .append(calendar.get(Calendar.YEAR))
                .append(NumberUtils.leftFilled(calendar.get(Calendar.MONTH) + 1, 2) )
                .append(NumberUtils.leftFilled(calendar.get(Calendar.DAY_OF_MONTH), 2) )
                .append(NumberUtils.leftFilled(calendar.get(Calendar.HOUR_OF_DAY), 2) )
                .append(NumberUtils.leftFilled(calendar.get(Calendar.MINUTE), 2) )
                .append(NumberUtils.leftFilled(calendar.get(Calendar.SECOND), 2) )
                .append(suffix)
                .toString();
    }

    /**
     * Fixed at class load, so a later change to the default time zone is not reflected.
     */
    public static int timeZoneOffset() {
        return TIME_ZONE_OFFSET;
    }
}
