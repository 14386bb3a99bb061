/*
 * Holds the parsed fields of one time-series reply, all assigned once in the constructor, and
 * builds them from a MessageProxy. create reads the full set of tags of a series reply, collects
 * paired LOW_EDGE/PRICE_INCREMENT entries, builds a PriceRule when both display tags are present,
 * and parses studies. createTick reads only the tags needed to extend an existing tick series and
 * passes null for the rest. parseStudies splits the raw message at STUDY_ID and STUDY_LINE_NAME
 * markers and groups each line record under the study that precedes it.
 */
package history;

import com.connection.util.BaseUtils;

import control.PriceRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import messages.AbstractMapIntToString;
import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class TimeSeriesReplayMessage {

        /**
         * Tag ids given to FixParsingHelper.splitByMarkersMap by parseStudies.
         */
        public static final int[] SPLIT_MARKERS =
                        {FixTags.STUDY_ID.fixId(), FixTags.STUDY_LINE_NAME.fixId()};

        /**
         * Tag id given to FixParsingHelper.splitByMarkersMap by create to collect price-increment
         * entries.
         */
        public static final int[] PRICE_INCREMENT_SPLIT_MARKERS =
            {FixTags.PRICE_INCREMENT.fixId()};

        public final String m_symbol;
        public final String m_text;
        /**
         * TimeSeriesData.init calls longValue on this. createTick leaves it null, and
         * TimeSeriesTickData.init does not read it.
         */
        public final Integer m_priceFactor;
        public final Integer m_volumeFactor;
        public final String m_chartAnnotations;

        public final String m_startTime;
        public final String m_high;
        public final String m_low;

        public final String m_dataPoints;
        public final String m_timePeriod;
        /**
         * Null in tick messages; TimeSeriesData passes null to ChartData as 0.
         */
        public final Long m_barLength;
        public final String m_marketDataAvailability;
        public final Integer m_delay;
        /**
         * In minutes; widthScaleFactor multiplies it by 60 to get seconds.
         */
        public final Integer m_tradingDayDuration;
        public final PriceRule m_priceRule;
        public final List m_studies;
        public final String m_serverId;
        public final String m_requestId;
        /**
         * Set only by createTick; create passes null.
         */
        public final Long m_tickId;
        /**
         * Set only by create. TimeSeriesData disables panning when it is below 2.
         */
        public final Integer m_version;

        /**
         * m_lowEdges and m_priceIncrementIntervals are parallel: entries at the same index come
         * from the same entry. Both are null when no complete pair was found.
         */
        public final List m_lowEdges;
        public final List m_priceIncrementIntervals;

        public TimeSeriesReplayMessage(final String symbol, final String text,
                        final Integer priceFactor, final String startTime, final String high,
                        final String low, final String dataPoints,
                        final String chartAnnotationsOrNull, final String timePeriod,
                        final Long barLength, final String marketDataAvailability,
                        final Integer delay, final Integer tradingDayDuration,
                        final Integer volumeFactor, final PriceRule priceRule, final List studies,
                        final String serverId, final String requestId, final Long tickId,
                        final Integer version, 
                        List lowEdges,
                        List priceIncrements) {
                // Values are stored as given, without validation. Several neighbouring parameters
                // share a type, so callers must keep the positional order exactly.
                m_symbol = symbol;
                m_text = text;
                m_priceFactor = priceFactor;
                m_volumeFactor = volumeFactor;
                m_chartAnnotations = chartAnnotationsOrNull;
                m_startTime = startTime;
                m_high = high;
                m_low = low;
                m_dataPoints = dataPoints;
                m_timePeriod = timePeriod;
                m_barLength = barLength;
                m_marketDataAvailability = marketDataAvailability;
                m_delay = delay;
                m_tradingDayDuration = tradingDayDuration;
                m_priceRule = priceRule;
                m_studies = studies;
                m_serverId = serverId;
                m_requestId = requestId;
                m_tickId = tickId;
                m_version = version;
                
                m_lowEdges = lowEdges;
                m_priceIncrementIntervals = priceIncrements;
        }
        
        /** Splits the message into studies and their lines, sorted by study config. */
        public static List parseStudies(final String message) {
                // Stays null, rather than an empty list, when no segment carries a STUDY_ID.
                List result = null;
                StudyData studyData = null;
                final List list = FixParsingHelper.splitByMarkersMap(SPLIT_MARKERS, message);
                for (int i = 0, size = list.size(); i < size; i++) {
                    final AbstractMapIntToString m = (MapIntToString) list.get(i);
                    final String name = m.getStr(FixTags.STUDY_ID.fixId());
                    // A segment with a STUDY_ID starts a new StudyData that collects the following
                    // line segments. A study error is logged, but the study is still kept.
                    if (BaseUtils.isNotNull(name)) {
                        if( result == null ) result = new ArrayList();
                        studyData = new StudyData(name);
                        result.add(studyData);
                        final String err = m.getStr(FixTags.STUDY_ERROR.fixId());
                        studyData.studyError(err);
                        if (BaseUtils.isNotNull(err)) {
                            S.err("studyError(" + name + "): " + err);
                        }
                    } else {
                        final String lineName = m.getStr(FixTags.STUDY_LINE_NAME.fixId());
                        // Line segments that appear before any study, or that have an empty line
                        // name, are dropped.
                        if (BaseUtils.isNotNull(lineName) && studyData != null) {
                            final Integer scale = m.getInteger(FixTags.STUDY_LINE_SCALE.fixId());
                            final String attributes =
                                    m.getStr(FixTags.STUDY_LINE_ATTRIBUTES.fixId());
                            final String values = m.getStr(FixTags.STUDY_LINE_DATA.fixId());
                            studyData
                                    .addLine(new StudyLineData(lineName, values, scale, attributes));
                        }
                    }
                }
                if (result != null) {
                    // Two study configs are ordered numerically when both parse as integers,
                    // otherwise as strings. "2" comes before "10" under the numeric rule, where
                    // string order would put "10" first.
                    Collections.sort(result, new Comparator<StudyData> () {
                        public int compare(StudyData s1, StudyData s2) {
                            String ss1 = s1.studyConfig();
                            String ss2 = s2.studyConfig();
    
                            int result;
                            try {
                                result = Integer.parseInt(ss1) - Integer.parseInt(ss2);
                            } catch (NumberFormatException e) {
                                result = ss1.compareTo(ss2);
                            }
                            return result;
                        }
                    });
                }

                return result;
        }



        public static TimeSeriesReplayMessage create(final MessageProxy mp) {
                final MapIntToString map = mp.idMap();
                final String symbol = FixTags.SYMBOL.fromStream(map);
                final String text = FixTags.TEXT.fromStream(map);
                final Integer priceFactor = FixTags.PRICE_FACTOR.fromStream(map);
                final Integer volumeFactor = FixTags.VOLUME_FACTOR.fromStream(map);
                final String startTime = FixTags.START_TIME.fromStream(map);
                final String high = FixTags.HIGH.fromStream(map);
                final String low = FixTags.LOW.fromStream(map);
                final String dataPoints = FixTags.DATAPOINTS.fromStream(map);
                final String chartAnnotations = FixTags.CHART_ANNOTATIONS.fromStream(map);
                final String timePeriod = FixTags.TIME_PERIOD.fromStream(map);
                final Long barLength = FixTags.BAR_LENGTH.fromStream(map);
                final String marketDataAvailability =
                                FixTags.MARKET_DATA_AVAILABILITY.fromStream(map);
                final Integer delay = FixTags.MARKET_DATA_DELAY.fromStream(map);
                final Integer tradingDayDuration = FixTags.TRADING_DAY_TIME.fromStream(map);
                final Integer displayRule = FixTags.PRICE_DISPLAY_RULE.fromStream(map);
                final String displayValue = FixTags.PRICE_DISPLAY_VALUE.fromStream(map);
                final String serverId = FixTags.SERVER_ID.fromStream(map);
                final String requestId = FixTags.REQUEST_ID.fromStream(map);
                final Integer version = FixTags.MESSAGE_VERSION.fromStream(map);
                // The raw message text is needed because the split helpers work on it, not on the
                // tag map.
                final String message = mp.message();

                List lowEdges = null;
                List priceIncrementIntervals = null;
                // Only segments that carry both LOW_EDGE and PRICE_INCREMENT add an entry, which
                // keeps the two lists the same length. Both lists are sized to the segment count.
                List intervalMap = FixParsingHelper.splitByMarkersMap(PRICE_INCREMENT_SPLIT_MARKERS, message);
                for (int i = 0, size = intervalMap.size(); i < size; i++) {
                    final AbstractMapIntToString intervalInfo = (MapIntToString)intervalMap.get(i);
                    final String low_edge = intervalInfo.getStr(FixTags.LOW_EDGE.fixId());
                    final String price_increment = intervalInfo.getStr(FixTags.PRICE_INCREMENT.fixId());
                    if( BaseUtils.isNotNull( low_edge ) && BaseUtils.isNotNull( price_increment ) ) {
                        if( lowEdges == null ) lowEdges = new ArrayList( size );
                        if( priceIncrementIntervals == null ) priceIncrementIntervals = new ArrayList( size );
                        lowEdges.add(low_edge);
                        priceIncrementIntervals.add(price_increment);
                    }
                }

                final PriceRule priceRule;
                // A PriceRule is built only when the display rule is present and the display value
                // is non-empty; otherwise it stays null.
                if (displayRule != null && BaseUtils.isNotNull(displayValue)) {
                    priceRule = PriceRule.createPriceRule(displayRule, displayValue);
                } else {
                    priceRule = null;
                }
                if (priceRule != null) {
                    // A missing NEGATIVE_CAPABLE tag counts as false.
                    priceRule.allowNegativePrice(S.safeUnbox(FixTags.NEGATIVE_CAPABLE.fromStream(map), false));
                }
                final List studies = parseStudies(message);
                // The tick id is null because this is a full series reply, not a tick update.
                return new TimeSeriesReplayMessage(symbol, text, priceFactor, startTime, high, low,
                                dataPoints, chartAnnotations, timePeriod, barLength,
                                marketDataAvailability, delay, tradingDayDuration, volumeFactor,
                                priceRule, studies, serverId, requestId, null, version,
                                lowEdges, priceIncrementIntervals);
        }

        /**
         * Constructs TickAPI message to update existing tick data series.
         */
        public static TimeSeriesReplayMessage createTick(final MessageProxy mp) {
                final MapIntToString map = mp.idMap();
                final String text = FixTags.TEXT.fromStream(map);
                final String dataPoints = FixTags.DATAPOINTS.fromStream(map);
                final String chartAnnotations = FixTags.CHART_ANNOTATIONS.fromStream(map);
                final String marketDataAvailabilty =
                                FixTags.MARKET_DATA_AVAILABILITY.fromStream(map);
                final Integer delay = FixTags.MARKET_DATA_DELAY.fromStream(map);
                final Integer tradingDayDuration = FixTags.TRADING_DAY_TIME.fromStream(map);
                final String serverId = FixTags.SERVER_ID.fromStream(map);
                final String requestId = FixTags.REQUEST_ID.fromStream(map);
                final Long tickId = FixTags.TICK_NUM.fromStream(map);
                final List studies = parseStudies(mp.message());

                // Symbol, price and volume factors, start time, high/low, period, bar length,
                // price rule, version and the price-increment lists stay null. Consumers of tick
                // messages must not rely on them.
                final TimeSeriesReplayMessage res = new TimeSeriesReplayMessage(null, text, null,
                                null, null, null, dataPoints, chartAnnotations, null, null,
                                marketDataAvailabilty, delay, tradingDayDuration, null, null,
                                studies, serverId, requestId, tickId, null, null, null);
                return res;
        }

        public Long barLength() {
                return m_barLength;
        }

        public String chartAnnotations() {
                return m_chartAnnotations;
        }

        public String dataPoints() {
                return m_dataPoints;
        }


        public List getLowEdges() {
            return m_lowEdges;
        }
        
        public List getPriceIncrementIntervals() {
            return m_priceIncrementIntervals;
        }
        
        public String marketDataAvailability() {
                return m_marketDataAvailability;
        }

        public Integer priceFactor() {
                return m_priceFactor;
        }

        public PriceRule priceRule() {
            return m_priceRule;
        }

        public String requestId() {
                return m_requestId;
        }

        public String serverId() {
                return m_serverId;
        }

        public String startTime() {
                return m_startTime;
        }

        public List studies() {
            return m_studies;
        }

        public Long tickId() {
                return m_tickId;
        }

        public String timePeriod() {
                return m_timePeriod;
        }

        public Integer tradingDayDuration() {
                return m_tradingDayDuration;
        }

        public Integer version() {
                return m_version;
        }

        /** @return volume factor, can be null */
        public Integer volumeFactor() {
                return m_volumeFactor;
        }

}
