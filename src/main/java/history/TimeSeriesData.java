/*
 * Turns one TimeSeriesReplayMessage into chart data on top of ChartData by parsing its semicolon-
 * and slash-encoded strings into ticks and annotations. init derives the tick and annotation
 * counts, price decimals, volume factor, start time and width scale from the message and passes
 * them to ChartData's init. After that, initDataStructure must run before loadDataPoints, because
 * each value in a tick is mapped by position to m_dataTypes. Minute offsets are converted through
 * startTime(), so data points and annotations are loaded only after the ChartData init. The copy
 * constructor reuses another instance's key and parsed fields, optionally with a different request
 * status.
 */
package history;

import chart.ChartData;
import chart.FixDateHolder;
import chart.TickData;
import chart.TimeSeriesKey;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import control.MktDataAvailability;

import java.util.Arrays;
import java.util.List;

import utils.ArString;
import utils.NamedLogger;
import utils.S;
import utils.StringUtils;

public class TimeSeriesData extends ChartData {
    public final NamedLogger m_log = new NamedLogger("35=w TimeSeriesData " + hashCode() + " : ");

    public final TimeSeriesManager.RequestStatus m_requestStatus;
    public final TimeSeriesKey m_key;
    public String m_timePeriod;
    public String[] m_dataTypes;
    public String m_marketDataAvailability;

    /**
     * A null partialStatus keeps the source's status. m_dataTypes refers to the same array as in
     * the source, not a copy.
     */
    public TimeSeriesData(TimeSeriesData data, TimeSeriesManager.RequestStatus partialStatus) {
        super(data);
        m_requestStatus = partialStatus == null ? data.requestStatus() : partialStatus;
        m_key = data.key();
        m_timePeriod = data.m_timePeriod;
        m_dataTypes = data.m_dataTypes;
        m_marketDataAvailability = data.m_marketDataAvailability;
    }

    public TimeSeriesData(final TimeSeriesReplayMessage msg, final TimeSeriesKey key,
            final FixDateHolder startTime, TimeSeriesManager.RequestStatus partialStatus) {
        // m_key is set before init because init reads key() and passes m_key to widthScaleFactor.
        // In a subclass such as TimeSeriesTickData, the init call below runs the overriding
        // method.
        m_key = key;
        m_requestStatus = partialStatus;
        init(msg, startTime);
    }

    public boolean isStreaming() {
        return MktDataAvailability.STREAMING.valueContains(m_marketDataAvailability);
    }

    public TimeSeriesData(final TimeSeriesReplayMessage msg, final TimeSeriesKey key,
            TimeSeriesManager.RequestStatus partialStatus) {
        // A null startTime makes init build the start time from msg.startTime().
        this(msg, key, null, partialStatus);
    }

    public void init(final TimeSeriesReplayMessage msg, FixDateHolder startTime) {
        // One tick per ';'-terminated entry, as counted by dataSeriesCount.
        final int ticksCount = dataSeriesCount(msg.dataPoints());
        final long dataPointDecimals = msg.priceFactor().longValue();
        final Integer volumeFactorOrNull = msg.volumeFactor();
        // If the message has no volume factor, 100 is used.
        final int volumeFactor =
                (volumeFactorOrNull == null) ? 100 : volumeFactorOrNull;

        List lowEdges = msg.getLowEdges();
        List priceIncrementIntervals = msg.getPriceIncrementIntervals();

        // A null bar length is passed as 0. The start time given here is what startTime() later
        // returns for the minute-offset conversions.
        super.init(ticksCount, dataSeriesCount(msg.chartAnnotations()), dataPointDecimals,
                volumeFactor, startTime == null ? new FixDateHolder(msg.startTime()) : startTime,
                msg.barLength() == null ? 0L : msg.barLength(),
                widthScaleFactor(msg, m_key, ticksCount), m_key.getLabel(), msg.priceRule(),
                msg.studies(), lowEdges, priceIncrementIntervals);
        initDataStructure(key().dataFormat());
        loadDataPoints(msg.dataPoints());
        loadChartAnnotations(msg.chartAnnotations());
        m_timePeriod = msg.timePeriod();
        m_marketDataAvailability = msg.marketDataAvailability();

        // A message version below 2 disables panning. A null version leaves panning enabled.
        if (msg.version() != null && msg.version() < 2) {
            m_log.log("Pan disabled due msg version " + msg.version(), true);
            disablePan();
        }
    }

    /**
     * Takes the type codes from the first '%' up to the next '#' (or the end). For "#%c/%v/%t#a"
     * the range is 1..9, giving "%c", "%v" and "%t".
     */
    public void initDataStructure(String dataFormat) {
        int typesStartPos = dataFormat.indexOf("%");
        int typesEndPos = dataFormat.indexOf("#", typesStartPos);
        if (typesEndPos == -1) {
            typesEndPos = dataFormat.length();
        }
        ArString types =
                StringUtils.stringSplit(dataFormat.substring(typesStartPos, typesEndPos), "/");
        // The array gets one slot per type, plus three more when a bar type is present.
        int timeFormatLen = types.size();
        // a bar entry expands into open, close, high and low
        if (types.contains("%b")) {
            timeFormatLen += 3;
        }
        m_dataTypes = new String[timeFormatLen];
        int spreadsNumber = 0;
        // Each type after "%b" moves right by spreadsNumber. For "%b/%t" the result is %o, %c, %h,
        // %l, %t: "%t" goes to 1 + 3 = 4.
        for (int i = 0; i < types.size(); i++) {
            String type = types.getString(i);
            if ("%b".equals(type)) {
                m_dataTypes[i] = "%o";
                m_dataTypes[i + 1] = "%c";
                m_dataTypes[i + 2] = "%h";
                m_dataTypes[i + 3] = "%l";
                spreadsNumber += 3;
            } else {
                m_dataTypes[i + spreadsNumber] = type;
            }
        }
    }

    /**
     * Each ';'-separated token becomes one tick, and its '/'-separated values are matched by
     * position to m_dataTypes. Surplus values beyond the known types are ignored, and a short
     * token leaves the later types unset. A non-numeric value that is not a null marker makes
     * Long.parseLong throw NumberFormatException.
     */
    public void loadDataPoints(String datapoints) {
        if (datapoints != null) {
            final StringTokenizer st = new StringTokenizer(datapoints, ";");
            while (st.hasMoreTokens()) {
                final String tickStr = st.nextToken();
                final ArString values = StringUtils.stringSplit(tickStr, "/");
                final int minLen = Math.min(m_dataTypes.length, values.size());
                TickData tick = new TickData();
                for (int i = 0; i < minLen; i++) {
                    long tickData;
                    if (isNullValue(values.getString(i))) {
                        // Null markers are stored as Long.MAX_VALUE, which
                        // convertMinutesOffsetTimetoDate passes through unchanged.
                        tickData = Long.MAX_VALUE;
                    } else {
                        tickData = Long.parseLong(values.getString(i));
                    }
                    if (BaseUtils.equals(m_dataTypes[i], "%t")) {
                        tickData = convertMinutesOffsetTimetoDate(tickData);
                    }
                    tick.setData(m_dataTypes[i], tickData);
                }
                addTick(tick);
            }
            // Min/max is recomputed once, after all ticks are added.
            recheckMinMax();
        }
    }

    /**
     * Treats as missing a value that BaseUtils.isNull rejects, or the strings "-" and "n".
     */
    public static boolean isNullValue(String value) {
        return BaseUtils.isNull(value) || value.equals("-") || value.equals("n");
    }

    public void loadChartAnnotations(String chartAnnotations) {
        if (chartAnnotations != null) {
            final StringTokenizer st = new StringTokenizer(chartAnnotations, ";");
            while (st.hasMoreTokens()) {
                final String aStr = st.nextToken();
                // parse chart annotation string here which comes in form A/text/minutes
                int slash = aStr.indexOf('/');
                // If a token lacks either slash, an index is -1 and the substring calls below
                // throw.
                int slash2 = aStr.indexOf('/', slash + 1);

                String iconLetter = aStr.substring(0, slash);
                String iconName = aStr.substring(slash + 1, slash2);
                String timeStr = aStr.substring(slash2 + 1);
                long time = Long.parseLong(timeStr);
                long annotationDate = convertMinutesOffsetTimetoDate(time);
                addAnnotation(iconLetter, iconName, annotationDate);
            }
        }
    }

    /**
     * Multiplies the offset by 60 and then by 1000 and adds the start time, so an offset of 5
     * becomes startTime().time() + 300000. The markers Long.MAX_VALUE and -1 are returned
     * unchanged.
     */
    public final long convertMinutesOffsetTimetoDate(long tickData) {
        final int minutesInHour = 60;
        final int msInMinute = 1000;
        if (Long.MAX_VALUE != tickData && -1 != tickData) {
            tickData = tickData * minutesInHour * msInMinute + startTime().time();
        }
        return tickData;
    }


    /**
     * Counts ';' occurrences: "a;b;" gives 2. A non-empty string without any ';' counts as 1, and
     * null gives 0.
     */
    public static int dataSeriesCount(String dataSeriesString) {
        int count = 0;
        if (dataSeriesString != null) {
            int semicolonIndex = 0;
            while (true) {
                semicolonIndex = dataSeriesString.indexOf(";", semicolonIndex);
                if (semicolonIndex == -1) {
                    break;
                } else {
                    count++;
                }
                semicolonIndex++;
            }
        }
        if (count == 0 && BaseUtils.isNotNull(dataSeriesString)) {
            count = 1;
        }
        return count;
    }

    /**
     * The factor stays 1.0 unless the key's period is "1d" and both the trading day duration and
     * the bar length are known. The trading day comes in minutes and is converted to seconds, and
     * the bar length is multiplied by the point count in the same unit.
     */
    public static double widthScaleFactor(TimeSeriesReplayMessage msg, TimeSeriesKey key,
            int dataPointsCount) {
        double factor = 1.0;
        if ("1d".equals(key.timePeriod())) {
            Integer tradingDayDurationMin = msg.tradingDayDuration();
            Long barLength = msg.barLength();
            if (tradingDayDurationMin != null && barLength != null) {
                long tradingDayDurationSec = tradingDayDurationMin * 60L;
                long dataPointsLengthSec = barLength * dataPointsCount;
                S.debug("barLength=" + barLength + ", dataPointsCount=" + dataPointsCount
                        + ", dataPointsLengthSec=" + dataPointsLengthSec + ", tradingDayDuration="
                        + tradingDayDurationMin + ", tradingDayDurationSec="
                        + tradingDayDurationSec + ", key=" + key.key());
                // The factor shrinks only when the data is shorter than the day. With a day of 390
                // minutes (23400 s), a bar length of 60 and 100 points (6000 s), the factor is
                // 6000/23400, about 0.256. Data covering the full day or more keeps 1.0.
                if (tradingDayDurationSec > dataPointsLengthSec) {
                    factor = (double) dataPointsLengthSec / tradingDayDurationSec;
                }
            }
        }
        return factor;
    }


    @Override
    public String toString() {
        return "TimeSeriesData [m_timePeriod=" + m_timePeriod + ", m_dataTypes="
                + Arrays.toString(m_dataTypes) + ", m_key=" + m_key + "]" + super.toString();
    }

    public TimeSeriesKey key() {
        return m_key;
    }

    public TimeSeriesManager.RequestStatus requestStatus() {
        return m_requestStatus;
    }

    public String timePeriod() {
        return m_timePeriod;
    }


}
