/*
 * Identifies one time-series request and serves as its cache key. Equality and hashing use only
 * the string built by createTSCacheKey from the contract's exchange id, period, bar size, data
 * format, outsideRth flag, studies, fx precision and pan. Constructors chain toward the
 * twelve-argument one, building the data format and then the key along the way, and the createCopy
 * methods build new keys the same way. Chart type, indicators and annotations reach the key only
 * through the data format.
 */
package chart;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import history.TimeSeriesPan;
import history.TimeSeriesQueryMessage;

import java.util.Iterator;
import java.util.List;

public class TimeSeriesKey {

    public final String m_key;
    public final ConidEx m_conidEx;
    public final String m_timePeriod;
    public final String m_dataFormat;
    public final ChartType m_chartType;
    public final String[] m_indicators;
    public final String[] m_annotations;
    public final String m_barSize;
    public final Boolean m_outsideRth;
    public final Boolean m_fxPrecision;
    /**
     * Mutable and outside the key, so changing it never affects equality. The createCopy methods
     * do not carry it over, so copies start at 0; the same holds for m_tradingViewBarsCount.
     */
    public int m_multiplier;
    public final List m_studies;
    public final TimeSeriesPan m_pan;
    public int m_tradingViewBarsCount;

    public TimeSeriesKey(ConidEx conidEx, String dataFormat, String timePeriod, Boolean fxPrecision) {
        // Convenience form: a line chart with no bar size, outsideRth, studies or pan, and empty
        // indicator and annotation arrays.
        this(conidEx, dataFormat, fxPrecision, timePeriod, null, null, ChartType.LINE, new String[0], new String[0], null, null);
    }

    public TimeSeriesKey(ConidEx conidEx, String dataFormat, String timePeriod,
                         String barSize, ChartType chartType, String[] indicators, String[] annotations,
                         List studies, Boolean outsideRth, Boolean fxPrecision, TimeSeriesPan pan) {
        // Rebuilds the data format from the given one, the chart's bar-type flag, the indicators
        // and the annotations before the key is computed.
        this(conidEx, TimeSeriesQueryMessage.createDataFormat(dataFormat, ChartType.isBarType(chartType), indicators, annotations),
                fxPrecision, timePeriod, outsideRth,
                barSize, chartType, indicators, annotations, studies, pan);
    }

    public TimeSeriesKey(ConidEx conidEx, String dataFormat, Boolean fxPrecision, String timePeriod, Boolean outsideRth,
                          String barSize, ChartType chartType, String[] indicators, String[] annotations, List studies, TimeSeriesPan pan) {
        this(conidEx, dataFormat, fxPrecision, timePeriod, outsideRth, barSize, chartType,
                indicators, annotations, studies, createTSCacheKey(conidEx, dataFormat, timePeriod, barSize, outsideRth, studies, fxPrecision, pan),
                pan);
    }

    /**
     * Stores the fields as given and takes key unchecked; a null pan is replaced by
     * TimeSeriesPan.NONE.
     */
    public TimeSeriesKey(ConidEx conidEx, String dataFormat, Boolean fxPrecision,
                          String timePeriod,
                          Boolean outsideRth, String barSize, ChartType chartType, String[] indicators,
                          String[] annotations, List studies, String key, TimeSeriesPan pan) {
        m_conidEx = conidEx;
        m_timePeriod = timePeriod;
        m_dataFormat = dataFormat;
        m_barSize = barSize;
        m_outsideRth = outsideRth;
        m_indicators = indicators;
        m_annotations = annotations;
        m_studies = studies;
        m_chartType = chartType;
        m_key = key;
        m_fxPrecision = fxPrecision;
        m_pan = pan == null? TimeSeriesPan.NONE : pan;
    }

    /**
     * Keeps the format, chart type and studies but takes a new period, bar size and pan; the key
     * is recomputed with the pan as passed.
     */
    public TimeSeriesKey createCopy(String timePeriod, String barSize, TimeSeriesPan pan) {
        String key = createTSCacheKey(m_conidEx, m_dataFormat, timePeriod, barSize, m_outsideRth, m_studies, m_fxPrecision, pan);
        return new TimeSeriesKey(m_conidEx, m_dataFormat, m_fxPrecision, timePeriod, m_outsideRth, barSize, m_chartType, m_indicators,
                m_annotations, m_studies, key, pan);
    }

    /**
     * Rebuilds the data format for the new chart type and indicators while keeping this key's
     * annotations, bar size and pan.
     */
    public TimeSeriesKey createCopy(ChartType chartType, String timePeriod, String dataFormat, String[] indicators) {
        String updatedDataFormat = TimeSeriesQueryMessage.createDataFormat(dataFormat, ChartType.isBarType(chartType), indicators, m_annotations);
        String key = createTSCacheKey(m_conidEx, updatedDataFormat, timePeriod, m_barSize, m_outsideRth, m_studies, m_fxPrecision, m_pan);
        return new TimeSeriesKey(m_conidEx, updatedDataFormat, m_fxPrecision, timePeriod, m_outsideRth, m_barSize, chartType, indicators,
                m_annotations, m_studies, key, m_pan);
    }

    /**
     * Prefers the period. Without one, it returns the bar size followed by " bars", or null if
     * there is no bar size either.
     */
    public String getLabelForChart() {
        if (m_timePeriod == null) {
            return m_barSize != null ? m_barSize + " bars" : null;
        }
        return m_timePeriod;
    }

    @Override
    public boolean equals(Object o) {
        // Because of the getClass comparison, a subclass instance never equals a TimeSeriesKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TimeSeriesKey that = (TimeSeriesKey) o;

        return BaseUtils.equals(m_key, that.m_key);
    }

    @Override
    public int hashCode() {
        // Requires a non-null key; createTSCacheKey always returns one.
        return m_key.hashCode();
    }

    /**
     * Joins the fields with ':' in the order exchId, period, barSize, format, then + or -, then
     * each study followed by ';', then fx_p_on or fx_p_off, with any non-NONE pan appended
     * directly. For example, a 1d period with no bar size, outsideRth true and studies a and b
     * gives EXCH:1d::FMT:+:a;b;fx_p_on.
     */
    public static String createTSCacheKey(ConidEx conidEx, String dataFormat, String timePeriod, String barSize, Boolean outsideRth,
                                          List studies, Boolean fxPrecision, TimeSeriesPan pan) {
        StringBuilder tsCacheKeybuilder = new StringBuilder();
        String exchId = conidEx.conIdExchange();
        // With no exchange id, or with neither a period nor a bar size, the builder stays empty
        // and all such keys compare equal.
        if (exchId != null && (timePeriod != null || barSize != null)) {
            tsCacheKeybuilder.append(exchId);
            tsCacheKeybuilder.append(":");
            if (timePeriod != null) {
                tsCacheKeybuilder.append(timePeriod);
            }
            tsCacheKeybuilder.append(":");
            if (barSize != null) {
                tsCacheKeybuilder.append(barSize);
            }
            tsCacheKeybuilder.append(":");
            tsCacheKeybuilder.append(dataFormat);
            tsCacheKeybuilder.append(":");
            // A null outsideRth counts as false, as does a null fxPrecision below.
            tsCacheKeybuilder.append(outsideRth != null && outsideRth ? '+' : '-');
            tsCacheKeybuilder.append(":");

            if (studies != null) {
                for (Iterator it = studies.iterator(); it.hasNext(); ) {
                    // Study entries must be Strings; any other type throws ClassCastException
                    // here.
                    tsCacheKeybuilder.append((String) it.next());
                    tsCacheKeybuilder.append(";");
                }
            }
            tsCacheKeybuilder.append(fxPrecision != null && fxPrecision? "fx_p_on" : "fx_p_off");

            if (pan != null && pan != TimeSeriesPan.NONE) {
                tsCacheKeybuilder.append(pan);
            }
        }
        return tsCacheKeybuilder.toString();
    }

    @Override
    public String toString() {
        return "TimeSeriesKey[" +
               "key=" + m_key +
               (m_pan.isPan() ? "; pan=" + m_pan: "") +
               ']';
    }

    /**
     * A plain substring test on the data format, so either token matches anywhere in it.
     */
    public boolean isBidAskPriceSource() {
        return m_dataFormat.contains("#YIELD_BID_ASK") || m_dataFormat.contains("#BID_ASK");
    }


    public String[] annotations() {
        return m_annotations;
    }

    public String barSize() {
        return m_barSize;
    }

    public ChartType chartType() {
        return m_chartType;
    }

    public ConidEx conidEx() {
        return m_conidEx;
    }

    public String dataFormat() {
        return m_dataFormat;
    }

    /**
     * Same as getLabelForChart but without the " bars" suffix.
     */
    public String getLabel() {
        return m_timePeriod != null ? m_timePeriod :
               m_barSize != null ? m_barSize : null;
    }

    public String[] indicators() {
        return m_indicators;
    }

    public String key() {
        return m_key;
    }

    public int multiplier() {
        return m_multiplier;
    }

    public void multiplier(int multiplier) {
        m_multiplier = multiplier;
    }

    public Boolean outsideRth() {
        return m_outsideRth;
    }

    public TimeSeriesPan pan() {
        return m_pan;
    }

    public List studies() {
        return m_studies;
    }

    public String timePeriod() {
        return m_timePeriod;
    }

    public int tradingViewBarsCount() {
        return m_tradingViewBarsCount;
    }

    public void tradingViewBarsCount(int tradingViewBarsCount) {
        m_tradingViewBarsCount = tradingViewBarsCount;
    }

}
