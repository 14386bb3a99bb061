/*
 * Routes each incoming time-series reply to an ITimeSeriesProcessor. process first checks IS_OK:
 * when it is present and false, the reply is reported through fail. Otherwise a non-null
 * REQUEST_ID means a full series parsed by TimeSeriesReplayMessage.create, and a SERVER_ID alone
 * means a tick update parsed by createTick. Anything else is only logged as a warning. typeId
 * identifies the command by a fixed string.
 */
package history;

import com.connection.util.BaseUtils;

import command.ICommand;
import command.IContinuousCommand;
import command.ISingleTypeCommand;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

/**
 * Handle time series API and Tick API.
 */
public class TimeSeriesCommand implements ICommand, ISingleTypeCommand, IContinuousCommand {

        public final ITimeSeriesProcessor m_processor;

        public TimeSeriesCommand(final ITimeSeriesProcessor processor) {
                m_processor = processor;
        }

        @Override
        public void process(final MessageProxy mp) {
                final MapIntToString map = mp.idMap();
                // Only an IS_OK tag that is present and false counts as failure; a reply without
                // IS_OK falls through to the id checks below.
                if (FixTags.IS_OK.isSet(map) && !FixTags.IS_OK.isTrue(map)) {
                        m_processor.fail(FixTags.TEXT.get(map), FixTags.REQUEST_ID.get(map),
                                        FixTags.SERVER_ID.get(map), FixTags.MESSAGE_VERSION.fromStream(map));
                } else if (BaseUtils.isNotNull(FixTags.REQUEST_ID.get(map))) {
                        // REQUEST_ID is checked before SERVER_ID, so a reply carrying both ids is
                        // parsed as a full series, not as a tick update.
                        final TimeSeriesReplayMessage timeSeriesMessage = TimeSeriesReplayMessage.create(mp);
                        m_processor.onTimeSeriesReceived(timeSeriesMessage);
                } else if (BaseUtils.isNotNull(FixTags.SERVER_ID.get(map))) {
                        // Reached only when REQUEST_ID is null or empty but SERVER_ID is set.
                        final TimeSeriesReplayMessage timeSeriesMessage = TimeSeriesReplayMessage
                                        .createTick(mp);
                        m_processor.onTimeSeriesReceived(timeSeriesMessage);
                } else {
                        S.warning("TimeSeriesCommand can't recognize response [" + mp + "]");
                }
        }

        @Override
        public String typeId() {
                return "time.series";
        }

        @Override
        public String toString() {
                return "TimeSeriesCommand[" + hashCode() + ", m_processor=" + m_processor + "]";
        }

}
