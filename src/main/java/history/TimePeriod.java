package history;

import java.util.Enumeration;
import java.util.Hashtable;

import utils.ArrayList;

public abstract class TimePeriod {

    /**
     * Postfix to seconds; "d", "w", "m" and "y" use these fixed multiples of an hour, not calendar
     * lengths.
     */
    public static Hashtable PERIODS = new Hashtable();
    /**
     * Memo of already computed period strings; shared static state with no synchronization.
     */
    public static Hashtable PERIODS_CACHE = new Hashtable();

    public static Hashtable BAR_SIZE_TIME_PERIOD_SWITCH_MAP = new Hashtable();
    static {
        PERIODS.put("s", new Long(1));
        PERIODS.put("min", new Long(60));
        PERIODS.put("h", new Long(3600));
        PERIODS.put("d", new Long(3600 * 7));
        PERIODS.put("w", new Long(3600 * 35));
        PERIODS.put("m", new Long(3600 * 140));
        PERIODS.put("y", new Long(3600 * 1820));

        BAR_SIZE_TIME_PERIOD_SWITCH_MAP.put("1min", "2h");
        BAR_SIZE_TIME_PERIOD_SWITCH_MAP.put("5min", "1d");
        BAR_SIZE_TIME_PERIOD_SWITCH_MAP.put("15min", "1d");
        BAR_SIZE_TIME_PERIOD_SWITCH_MAP.put("30min", "1w");
        BAR_SIZE_TIME_PERIOD_SWITCH_MAP.put("1h", "1w");
        BAR_SIZE_TIME_PERIOD_SWITCH_MAP.put("1d", "1m");
    }
    /**
     * Returns real time period in seconds for a given time period; unknown periods give 0.
     * @param timePeriod
     * @return time in seconds for a given time period 
     */
    static public long getSecondsForTimePeriod(String timePeriod) {
        // An unknown postfix returns the 0 passed as the fallback.
        return getSeconds(timePeriod, 0);
    }
    /**
     * Returns how much to show time period in seconds ...
     * @param howToShow
     * @return how much to show time period in seconds ...
     */
    static public long getSecondsForHowToShow(String howToShow) {
        // Unknown values fall back to 3600*7 seconds, the "d" unit.
        return getSeconds(howToShow, 3600 * 7); // 1d
    }

    /**
     * Returns the default time period for a given bar size.
     * @param barSize
     * @return time period according to bar size, or null if unknown
     */
      
    static public String getTimePeriodForBarSize(String barSize) {
        return (String)BAR_SIZE_TIME_PERIOD_SWITCH_MAP.get(barSize);
    }
    
    
    /**
     * Parses count+postfix, e.g. "2h" gives 2*3600 = 7200; "forever" is returned for an unknown
     * postfix.
     */
    public static long getSeconds(String timePeriod, long forever) {
        long coeff = 1;
        boolean success = true;

        Long cached = (Long) PERIODS_CACHE.get(timePeriod);
        if (cached != null)
            return cached.longValue();

        Enumeration keys = PERIODS.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Hashtable order is not fixed, so "min" may match the "n" free keys only by luck;
            // "1min" also ends with "n" from no key, but "m" cannot match it, so this is safe only
            // because no key is a suffix of another except none here.
            if (timePeriod.endsWith(key)) {
                int length = timePeriod.length() - key.length();
                if (length >= 0) {
                    // => OK we managed to find postfix
                	forever = ((Long) PERIODS.get(key)).longValue();
                    if (length > 0) {
                        // => we have more info  
                        try {
                            // A bad count such as "xh" skips caching and returns 1 times the unit.
                            coeff = Long.parseLong(  timePeriod.substring(0, length)  );
                            // Counts of 0 or less become 1, e.g. "0d" gives one day.
                            if (coeff <= 0) {
                                // correct non-positive values ...
                                coeff = 1;
                            }
                        } catch (NumberFormatException e) {
                            success = false;
                        }
                    }
                }
                if (success) {
                    PERIODS_CACHE.put(timePeriod, new Long(coeff * forever));
                }
                break;
            }
        }
        
        // The product is not checked for overflow.
        return (coeff * forever);
    }
    

    /**
     *  Default time periods.
     *  */
    public static final ArrayList DEF_PERIODS = new ArrayList( new String[] {
            "1d", "1w", "2w", "1m", "3m", "6m", "1y", "2y", "5y"
    } );
}
