/*
 * Chart data for tick updates. It reuses TimeSeriesData's parsing but overrides init to fill only
 * ticks, annotations and studies. The status is fixed to TICK, and the caller must supply the
 * start time, because this init has no fallback to the message.
 */
package history;

import chart.FixDateHolder;
import chart.TimeSeriesKey;

/**
 * Tick API data
 * */
public class TimeSeriesTickData extends TimeSeriesData {

    public TimeSeriesTickData(final TimeSeriesReplayMessage msg, final TimeSeriesKey key,
            final FixDateHolder startTime) {
        // The TimeSeriesData constructor calls init, which runs the override below.
        super(msg, key, startTime,TimeSeriesManager.RequestStatus.TICK);
    }

    @Override
    public void init(final TimeSeriesReplayMessage msg, final FixDateHolder startTime) {
        final int ticksCount = TimeSeriesData.dataSeriesCount(msg.dataPoints());
        // Decimals and volume factor are fixed here rather than read from the message, whose
        // factors are null for ticks.
        final long dataPointDecimals = Long.MAX_VALUE;
        final int volumeFactor = 100;

        // Bar length 0, width factor 0.0, and no label, price rule or price-increment lists are
        // passed. m_timePeriod and m_marketDataAvailability are not set, and the version check
        // that disables panning does not run.
        super.init(ticksCount, TimeSeriesData.dataSeriesCount(msg.chartAnnotations()), dataPointDecimals,
                volumeFactor, startTime, 0L, 0.0, null, null, msg.studies(), null, null);
        initDataStructure(key().dataFormat());
        loadDataPoints(msg.dataPoints());
        // Annotations are loaded after the ticks, as in TimeSeriesData.init, so both use the start
        // time passed above.
        loadChartAnnotations(msg.chartAnnotations());
    }


    @Override
    public String toString() {
        return "TimeSeriesTickData [ m_ticks=" + ticks() + ", m_annotations=" + annotations() + ", m_studiesData=" + studies() + "]";
    }

}
