/*
 * Builds outgoing time-series request messages of type "w". createCancelRequest carries only a
 * request id. createClientRequest adds tags taken from a TimeSeriesKey: source widget, conidEx, an
 * optional period, a bar size or line mode, pan direction with a start time, data format,
 * OUTSIDE_RTH, viewport height, LIST_SIZE and one STUDY_ID per study. createDataFormat assembles
 * the format string that TimeSeriesData.initDataStructure later splits back into type codes.
 */
package history;

import chart.ChartType;
import chart.TimeSeriesKey;

import com.connection.util.BaseUtils;

import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.S;

public class TimeSeriesQueryMessage extends BaseMessage {

        public TimeSeriesQueryMessage() {
                super("w");
        }

        public static TimeSeriesQueryMessage createCancelRequest() {
                final TimeSeriesQueryMessage tsMessage = new TimeSeriesQueryMessage();
                tsMessage.addRequestId();
                return tsMessage;
        }

        public static TimeSeriesQueryMessage createClientRequest(final TimeSeriesKey key,
                        final SourceWidget sourceWidget, final int viewportHeight) {
                // Passes no pan start time, so a key with a pan set only logs an error and sends
                // no pan tags.
                return createClientRequest(key, sourceWidget, viewportHeight, null);
        }

        public static TimeSeriesQueryMessage createClientRequest(final TimeSeriesKey key,
                        final SourceWidget sourceWidget, final int viewportHeight,
                        final String panStartTimeOrNull) {
                final TimeSeriesQueryMessage tsMessage = new TimeSeriesQueryMessage();
                tsMessage.addRequestId();
                tsMessage.add(FixTags.SOURCE_WIDGET.mkTag(sourceWidget.reqId()));
                tsMessage.add(FixTags.CONIDEX.mkTag(key.conidEx().conIdExchange()));
                if (key.timePeriod() != null) {
                    tsMessage.add(FixTags.TIME_PERIOD.mkTag(key.timePeriod()));
                }
                // A bar size takes precedence. A LINE chart without a bar size sends "l", and any
                // other chart type without one sends no HOW_TO_SHOW tag.
                if (key.barSize() != null) {
                    tsMessage.add(FixTags.HOW_TO_SHOW.mkTag(key.barSize()));
                } else if (key.chartType() == ChartType.LINE) {
                    tsMessage.add(FixTags.HOW_TO_SHOW.mkTag("l"));
                }
                if (key.pan().isPan()) {
                    // DIRECTION and CHART_PAN_START_TIME are added together or not at all. Without
                    // a start time the request still goes out, without pan tags.
                    if (!BaseUtils.isNull(panStartTimeOrNull)) {
                        tsMessage.add(FixTags.DIRECTION.mkTag(key.pan().directionKey()));
                        tsMessage.add(FixTags.CHART_PAN_START_TIME.mkTag(panStartTimeOrNull));
                    } else {
                        S.err("Attempt to pan without date value! key:" + key);
                    }
                }
                tsMessage.add(FixTags.DATA_FORMAT.mkTag(key.dataFormat()));
                if (key.outsideRth() != null) {
                    tsMessage.add(FixTags.OUTSIDE_RTH.mkTag(key.outsideRth()));
                }

                // A zero or negative height or multiplier is left out of the message.
                if (viewportHeight > 0) {
                        tsMessage.add(FixTags.VIEWPORT_HEIGHT.mkTag(viewportHeight));
                }

                final int multiplier = key.multiplier();
                if (multiplier > 0) {
                        tsMessage.add(FixTags.LIST_SIZE.mkTag(multiplier));
                }

                List studies = key.studies();

                if (studies != null) {
                    for (int i = 0, size = studies.size(); i < size; ++i){
                        // Each entry of studies must be a String, or the cast throws
                        // ClassCastException.
                        final String studyId = (String)studies.get(i);
                        tsMessage.add(FixTags.STUDY_ID.mkTag(studyId));
                    }
                }
                return tsMessage;
        }

        /**
         * For ("x", true, {"v"}, {"s"}) the result is "#x%b/%v/%t#a/s". initDataStructure turns
         * its "%b/%v/%t" part into %o, %c, %h, %l, %v, %t. The time code "%t" always ends the type
         * list.
         */
        public static String createDataFormat(String dataPointCloseOrBar, boolean youUseBars,
                        String[] yData, String[] otherData) {
                StringBuilder sb = new StringBuilder();
                sb.append("#");
                sb.append(dataPointCloseOrBar);
                sb.append(youUseBars ? "%b" : "%c");
                sb.append("/");
                if (yData != null) {
                        for (int i = 0; i < yData.length; i++) {
                                sb.append("%");
                                sb.append(yData[i]);
                                sb.append("/");
                        }
                }
                sb.append("%t");
                sb.append("#");
                sb.append("a");
                if (otherData != null) {
                        for (int j = 0; j < otherData.length; j++) {
                                sb.append("/");
                                sb.append(otherData[j]);
                        }
                }
                return sb.toString();
        }

}
