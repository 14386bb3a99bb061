/*
 * Builds the list of time-axis labels for a chart of indexed bars, each label tying a formatted
 * date to a bar index. The constructor's init reads the visible start, end and initial period from
 * the data and picks the tick formatter. The four-argument init then clears and refills
 * m_labelsData by walking a tick ladder from coarse to fine and calling addLabels for each level,
 * which may in turn call addExtendedLabels for ticks beyond the last bar. One Calendar is shared
 * by every step of a pass and is overwritten by each rounding, stepping and formatting call.
 * Callers read the result through getLabelsCount and getLabelData.
 */
package chart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Computes the time axis labels of a chart.
 */
public class TimeLabelParams {

    /**
     * Raw list of LabelData entries, kept in the order they were added: today and horizon first,
     * then each level's ticks from the end backward, followed by any extended ticks. The
     * four-argument init clears it at the start of each pass.
     */
    public final List /*LabelData*/ m_labelsData = new ArrayList();
    public final IGraphData m_data;
    public final boolean m_daysOnly;
    /**
     * Start of the initial data window; addExtendedLabels sets its cutoff relative to this date,
     * not to m_startDate.
     */
    public Date m_initialStartDate;
    public Date m_startDate;
    /**
     * The first init sets this to m_startDate plus the data period; the four-argument init
     * overwrites it with the end it is given.
     */
    public Date m_endDate;
    /**
     * Chosen from the initial period. The four-argument init matches it by reference against the
     * ladder it receives to decide which level gets NORMAL labels.
     */
    public TickIntervalFormatter m_tickIntervalFormatter;
    /**
     * When non-null, the four-argument init adds a TODAY and a HORIZON label; set through
     * exitStrategyLabels.
     */
    public String m_todayLabel;
    public String m_horizonLabel;
    public boolean m_needAdditionalDateChangeLabels = false;

    public TimeLabelParams(IGraphData data, boolean daysOnly) {
        m_data = data;
        m_daysOnly = daysOnly;
        // m_data must be assigned before this call, because init reads it and isMultiDay calls
        // time().
        init(daysOnly);
    }

    public TimeLabelParams(IGraphData data) {
        this(data, false);
    }

    public final void init(boolean daysOnly) {
        m_startDate = m_data.startTime().date();
        m_initialStartDate = m_data.initialStartTime().date();
        // The end comes from the current period, while the formatter below depends on the initial
        // period, so the two can differ.
        m_endDate = new Date(m_startDate.getTime() + m_data.period());
        m_tickIntervalFormatter = TickIntervalFormatter.get(m_data.initialPeriod(), daysOnly);
        TickInterval tickInterval = m_tickIntervalFormatter.m_interval;
        // True only for sub-day tick intervals (no month or day part) on data whose start and last
        // bar fall on different calendar days; always false in days-only mode.
        m_needAdditionalDateChangeLabels = !daysOnly
                && tickInterval.month() == 0
                && tickInterval.day() == 0
                && isMultiDay();
    }

    /**
     * Rebuilds m_labelsData for the range from start to end. tickFormatters must run from finest
     * to coarsest, as the arrays below do, because the walk starts at the last element. A true
     * dense flag suppresses the finer DENSE levels.
     */
    public void init(TickIntervalFormatter[] tickFormatters, long start, long end, boolean dense) {
        m_startDate = new Date(start);
        m_endDate = new Date(end);
        m_labelsData.clear();
        Calendar calendar = Calendar.getInstance();

        if (m_todayLabel != null) {
            TickInterval tickInterval = tickFormatters[0].m_interval;
            int size = m_data.size();
            Date endDate = tickInterval.roundToStartOfTick(m_endDate, calendar).getTime();
            // findIndex returns the bar just after the latest bar not later than the rounded end,
            // or -1 when no such bar exists.
            int index = findIndex(endDate, size);
            m_labelsData.add(new LabelData(index, m_todayLabel, false, LabelType.TODAY));
            // the horizon label mirrors the today label around the visible start
            Date startDate = tickInterval.roundToStartOfTick(m_startDate, calendar).getTime();
            // Example: if the end maps to 80 and the start to 30, the horizon goes at 80 + 50 - 1
            // = 129.
            index = index + (index - findIndex(startDate, size)) - 1;
            m_labelsData.add(new LabelData(index, m_horizonLabel, false, LabelType.HORIZON));
        }

        // Holds the previous level's interval, compared by reference. Consecutive formatters that
        // share one TickInterval object, such as the two 7-day ones, therefore produce labels only
        // once.
        TickInterval tickInterval = null;
        int i = tickFormatters.length - 1;
        for (; i >= 0 ;i--) {
            TickIntervalFormatter tickFormatter = tickFormatters[i];
            TickInterval currTickInterval = tickFormatter.m_interval;
            // Reference comparison: the chosen formatter is found only if the same object is in
            // the array, and _DAYS_ONLY is in none. If it is absent, every level gets BROAD labels
            // and i ends at -1.
            boolean finalLabels = tickFormatter == m_tickIntervalFormatter;
            // If the chosen formatter shares its interval with the previous level, its ticks
            // already exist as BROAD and no NORMAL copy is added.
            if (tickInterval != currTickInterval) {
                addLabels(calendar, tickFormatter, finalLabels ? LabelType.NORMAL : LabelType.BROAD);
            }
            tickInterval = currTickInterval;
            if (finalLabels) {
                break;
            }
        }
        // At this point i still indexes the chosen formatter. Up to two finer levels below it get
        // DENSE labels: for example, i = 3 adds levels 2 and 1, while i = 1 adds only level 0.
        if (i > 0 && !m_daysOnly && !dense) {
            for (int j = 0; j < 2 && --i >= 0; j++) {
                addLabels(calendar, tickFormatters[i], LabelType.DENSE);
            }
        }

    }

    /**
     * Caps the ticks visited per pass in addLabels and addExtendedLabels at 50, which bounds the
     * work when the interval is small relative to the range.
     */
    private static final int MAX_ITERATION = 50;
    public long time(int index) {

        return m_data.time(index);

    }

    /**
     * Walks tick boundaries backward from the end of the range to its start and maps each tick to
     * a bar index. A label is added only when the index is strictly below the previous one, so two
     * ticks that land on the same bar yield a single label, the later tick's.
     */
    public final void addLabels(Calendar calendar, TickIntervalFormatter tickFormatter, LabelType labelType) {
        long start = m_startDate.getTime();
        long end = m_endDate.getTime();
        TickInterval tickInterval = tickFormatter.m_interval;
        // Starts from the rounded end tick. If rounding lands after the end, the walk steps one
        // tick back so the first label lies inside the range.
        Date date = tickInterval.roundToStartOfTick(m_endDate, calendar).getTime();
        long dateTime = date.getTime();
        if (dateTime > end) {
            date = getNextDate(calendar, date, tickInterval, false);
            dateTime = date.getTime();
        };

        // Because the first bound equals size, the first tick may map to any bar.
        int fromIndex = m_data.size();

        int counter = 0;
        while (dateTime >= start) {
            // A result of -1 means no bar below the last is at or before this tick. Earlier ticks
            // cannot map either, so the walk stops.
            int index = findIndex(date, fromIndex);
            if (index == -1) {
                break;
            }
            int labelIndex = fromIndex - index;
            // In days-only mode, a tick that maps to index 0 is skipped.
            if (labelIndex > 0 && (!m_daysOnly || index > 0)) {
                String label = tickFormatter.formatLabel(date, calendar);
                m_labelsData.add(new LabelData(index, label, false, labelType));
            }
            date = getNextDate(calendar, date, tickInterval, false);
            dateTime = date.getTime();

            if (++counter == MAX_ITERATION) {
                break;
            }
            // The next tick's search scans downward from this index. A result that is not strictly
            // below it gives labelIndex of zero or less and is skipped.
            fromIndex = index;
        }

        // Extended labels are added only outside days-only mode, and only when both the initial
        // period and the tick interval's fixed length pass isIntraday.
        if (!m_daysOnly) {
            long initialPeriod = m_data.initialPeriod();
            if (!isIntraday(initialPeriod)) {
                return;
            }
            // add labels for the extended data
            long mhdInMillisec = tickInterval.getMhdInMillisec();
            if (!isIntraday(mhdInMillisec)) {
               return;
            }
            // Restarts at the end: a rounded tick that falls before the end moves one tick
            // forward, so extended labels begin at or after the end of the range.
            date = tickInterval.roundToStartOfTick(m_endDate, calendar).getTime();
            dateTime = date.getTime();
            if (dateTime < end) {
               date = getNextDate(calendar, date, tickInterval, true);
               dateTime = date.getTime();
            }
            addExtendedLabels(calendar, tickFormatter, tickInterval, date, end,  dateTime);
        }
    }

    /**
     * Adds ticks from endTime, which is the time of date, forward to the cutoff below. Each tick
     * is placed past the last bar by counting whole bar lengths from end. With 300-second bars, a
     * tick 1,800,000 ms after end gets index size - 1 + 6. These labels are marked extended and
     * typed NORMAL.
     */
    public final void addExtendedLabels(Calendar calendar, TickIntervalFormatter tickFormatter, TickInterval tickInterval, Date date,
            long end, long endTime) {
        // 6.5 hours after the initial start
        long timeNow = m_initialStartDate.getTime() + 23400000L;
        // barLength() is treated as seconds and converted to milliseconds.
        long barLengthInMillis = m_data.barLength() * 1000L;
        int counter = 0;
        int index = m_data.size() - 1;
        while (endTime < timeNow) {
            // Integer division truncates, so a tick less than one bar length after end lands on
            // the last bar.
            int labelIndex = (int) ((endTime - end) / barLengthInMillis);
            String label = tickFormatter.formatLabel(date, calendar);
            m_labelsData.add(new LabelData(labelIndex + index, label, true, LabelType.NORMAL));

            date = getNextDate(calendar, date, tickInterval, true);
            endTime = date.getTime();
            if (++counter == MAX_ITERATION) {
                break;
            }
        }
    }

    /**
     * Compares the calendar day, month and year of m_startDate with those of the last bar's time,
     * in the default time zone of Calendar.getInstance(). Fewer than two bars count as a single
     * day.
     */
    public final boolean isMultiDay() {
        if (m_data.size() < 2) {
            return false;
        }
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(m_startDate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date(time(m_data.size() - 1)));

        return startCalendar.get(Calendar.DAY_OF_MONTH) != endCalendar.get(Calendar.DAY_OF_MONTH)
                || startCalendar.get(Calendar.MONTH) != endCalendar.get(Calendar.MONTH)
                || startCalendar.get(Calendar.YEAR) != endCalendar.get(Calendar.YEAR);
    }

    public int getLabelsCount() {
        return m_labelsData.size();
    }

    public LabelData getLabelData(int index) {
        return (LabelData)m_labelsData.get(index);
    }

    /**
     * Moves date one tick back, or forward when later is true. It first applies the interval's
     * fixed millisecond length, then its month count through Calendar.add, so month steps follow
     * calendar month lengths. The passed calendar is overwritten.
     */
    public static Date getNextDate(Calendar calendar, Date date, TickInterval tickInterval, boolean later) {
        long dateTime = date.getTime();
        long intervalMsecs = tickInterval.getMhdInMillisec();
        calendar.setTimeInMillis(dateTime + (later ? intervalMsecs : -intervalMsecs));
        int monthDelta = tickInterval.month();
        if (monthDelta > 0) {
            calendar.add(Calendar.MONTH, later ? monthDelta : -monthDelta);
        }
        return calendar.getTime();
    }

    /**
     * Scans down from min(count - 1, maxIndex) and returns i + 1 for the first bar i below the
     * last whose time is not later than date, or -1 if there is none. For bar times 10, 20, 30,
     * 40: date 25 gives 2, date 45 gives 3, and date 5 gives -1.
     */
    public final int findIndex(Date date, int maxIndex) {
        long timeMs = date.getTime();
        int count = m_data.size();
        for (int i = Math.min(count - 1, maxIndex); i >= 0; i--) {
            long curTime = m_data.time(i);
            if (curTime <= timeMs && i + 1 < count) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Counts intervals up to and including 86400000 ms, which is 24 hours, as intraday.
     */
    public static boolean isIntraday(long timeInterval) {
        return timeInterval <= 86400000;
    }

    public boolean isDaysInterval() {
        return m_tickIntervalFormatter.m_interval.isDaysInterval();
    }
    /**
     * Must be called before the four-argument init for TODAY and HORIZON labels to appear; a
     * non-null today label alone triggers both.
     */
    public void exitStrategyLabels(String todayLabel, String horizonLabel) {
        m_todayLabel = todayLabel;
        m_horizonLabel = horizonLabel;

    }

     /**
      * Scans upward from fromIndex for the first bar not earlier than timeMs and returns that bar
      * or the one before it, whichever is closer. Ties go to the earlier bar, and a match at
      * fromIndex returns fromIndex. For times 10, 20, 30 from 0: 24 gives 1 and 26 gives 2. A time
      * past every bar gives count - 1, and empty data gives -1.
      */
     public int findIndex(long timeMs, int fromIndex) {
        long prevTime = 0;
        int count = m_data.size();
        for (int i = fromIndex; i < count; i++) {
            long curTime = m_data.time(i);
            if (timeMs <= curTime) {
                return i == fromIndex? i: (timeMs - prevTime > curTime - timeMs? i: i - 1);
            }
            prevTime = curTime;
        }
        return count > 0 ? count -1 : -1;
    }

    public boolean needAdditionalDateChangeLabels() {
        return m_needAdditionalDateChangeLabels;
    }

    /**
     * BROAD marks levels coarser than the chosen one; NORMAL marks the chosen level and extended
     * ticks; DENSE marks finer levels; TODAY and HORIZON are the two labels from
     * exitStrategyLabels.
     */
    public static enum LabelType {
        BROAD,
        NORMAL,
        DENSE,
        TODAY,
        HORIZON
    }

    /**
     * Immutable label entry holding the bar index, the text, whether it lies past the last bar,
     * and its level.
     */
    public static class LabelData {
        public final String m_label;
        public final int m_index;
        public final boolean m_extended;
        public final LabelType m_labelType;

        public LabelData(int index, String label, boolean extended, LabelType labelType) {
            m_index = index;
            m_label = label;
            m_extended = extended;
            m_labelType = labelType;
        }

        public boolean extended() {
            return m_extended;
        }

        public int index() {
            return m_index;
        }

        public String label() {
            return m_label;
        }

        public LabelType labelType() {
            return m_labelType;
        }

        @Override
        public String toString() {
            return "LabelData{" +
                    "index=" + m_index +
                    ", label='" + m_label + '\'' +
                    ", extended=" + m_extended +
                    ", labelType=" + m_labelType +
                    '}';
        }
    }

    public static class TickIntervalFormatter {

        public final TickInterval m_interval;
        public final DateFormatter m_formatter;

        public TickIntervalFormatter(TickInterval interval, DateFormatter formatter) {
            m_interval = interval;
            m_formatter = formatter;
        }

        /**
         * Overwrites the given calendar with date before formatting, so a shared calendar loses
         * its previous time.
         */
        public String formatLabel(Date date, Calendar calendar) {
            calendar.setTime(date);
            return m_formatter.format(calendar);
        }

        /**
         * Returns the formatter for the first threshold the initial period does not exceed. For
         * example, 3 days (259,200,000 ms) passes the 2-day test and stops at 4 days, giving
         * _3HOUR. _5MIN, _2HOUR, _4HOUR, _6HOUR and _12HOUR are never returned here; they appear
         * only in the ladders below.
         */
        public static TickIntervalFormatter get(long initialPeriodMillis, boolean daysOnly) {
            if (daysOnly) {
                return _DAYS_ONLY;
            }

            // The long is compared against a double literal here.
            if (initialPeriodMillis <= 5.4E06) { // 90 minutes
                return _15MIN;
            } else if (initialPeriodMillis <= 86400000L) { // 1 day
                return _30MIN;
            } else if (initialPeriodMillis <= 172800000L) { // 2 days
                return _1HOUR;
            } else if (initialPeriodMillis <= 345600000L) { // 4 days
                return _3HOUR;
            } else if (initialPeriodMillis <= 604800000L) { // 1 week
                return _1DAY;
            } else if (initialPeriodMillis <= 2678400000L) { // 31 days
                return _7DAY_FOR_MONTH;
            } else if (initialPeriodMillis <= 8035200000L) { // 93 days
                return _7DAY_FOR_3MONTH;
            } else if (initialPeriodMillis <= 31622400000L) { // 366 days
                return _1MONTH;
            } else if (initialPeriodMillis <= 63244800000L) { // 732 days
                return _3MONTH;
            } else {
                return _6MONTH;
            }
        }

        public static final TickIntervalFormatter _DAYS_ONLY = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_1DAY, DateFormatter.FORMAT_MONTH_DAY);
        public static final TickIntervalFormatter _5MIN = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_5MIN, DateFormatter.FORMAT_HOUR_MINUTE);
        public static final TickIntervalFormatter _15MIN = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_15MIN, DateFormatter.FORMAT_HOUR_MINUTE);
        public static final TickIntervalFormatter _30MIN = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_30MIN, DateFormatter.FORMAT_HOUR_MINUTE);
        public static final TickIntervalFormatter _1HOUR = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_1HOUR, DateFormatter.FORMAT_HOUR_MINUTE);
        public static final TickIntervalFormatter _2HOUR = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_2HOUR, DateFormatter.FORMAT_HOUR_MINUTE);
        public static final TickIntervalFormatter _3HOUR = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_3HOUR, DateFormatter.FORMAT_HOUR_MINUTE);
        public static final TickIntervalFormatter _4HOUR = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_4HOUR, DateFormatter.FORMAT_HOUR_MINUTE);
        public static final TickIntervalFormatter _6HOUR = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_6HOUR, DateFormatter.FORMAT_HOUR_MINUTE);
        public static final TickIntervalFormatter _12HOUR = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_12HOUR, DateFormatter.FORMAT_HOUR_MINUTE);
        public static final TickIntervalFormatter _1DAY = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_1DAY, DateFormatter.FORMAT_MONTH_DAY);
        public static final TickIntervalFormatter _7DAY_FOR_MONTH = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_7DAY, DateFormatter.FORMAT_MONTH_DAY);
        public static final TickIntervalFormatter _7DAY_FOR_3MONTH = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_7DAY, DateFormatter.FORMAT_MONTH_DAY);
        public static final TickIntervalFormatter _1MONTH = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_1MONTH, DateFormatter.FORMAT_YEAR_MONTH);
        public static final TickIntervalFormatter _3MONTH = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_3MONTH, DateFormatter.FORMAT_YEAR_MONTH);
        public static final TickIntervalFormatter _6MONTH = new TickIntervalFormatter(TickInterval.TICK_INTERVAL_6MONTH, DateFormatter.FORMAT_YEAR_MONTH);

        /**
         * Each ladder runs from finest to coarsest, as the four-argument init requires.
         */
        public static final TickIntervalFormatter[] ALL = {
            _5MIN, _15MIN, _30MIN, _1HOUR, _2HOUR, _3HOUR, _4HOUR, _6HOUR, _12HOUR, _1DAY, _7DAY_FOR_MONTH, _7DAY_FOR_3MONTH,
            _1MONTH, _3MONTH, _6MONTH
        };

        public static final TickIntervalFormatter[] DAY_FORMATTED = {
            _6HOUR, _12HOUR, _1DAY, _7DAY_FOR_MONTH, _7DAY_FOR_3MONTH, _1MONTH, _3MONTH, _6MONTH
        };

        public static final TickIntervalFormatter[] DAY_ONLY_FORMATTED = {
            _1DAY, _7DAY_FOR_MONTH, _7DAY_FOR_3MONTH, _1MONTH, _3MONTH, _6MONTH
        };

        public static final TickIntervalFormatter[] TIME_FORMATTED = {
            _5MIN, _15MIN, _30MIN, _1HOUR, _2HOUR, _3HOUR, _4HOUR, _6HOUR, _12HOUR
        };

    }

}
