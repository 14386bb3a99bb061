/*
 * A JSON command that hands every response and every failure to the IJSONProcessor given at
 * construction. It also carries an instance id and a sub message type for callers to read.
 * processJson and fail each forward directly to the processor, so all response handling lives
 * there.
 */
package melneno;

import command.IContinuousCommand;
import command.INotTrackableCommand;
import command.JSONBaseCommand;

import messages.MessageProxy;

import org.json.JSONObject;

public class WebDrivenCommand extends JSONBaseCommand implements IContinuousCommand, INotTrackableCommand {
    // provides callbacks for success and error response
    public final IJSONProcessor m_processor;

    /**
     * This class never uses these two values itself. They are only exposed through instanceId()
     * and subMsgType().
     */
    public final String m_instanceId;
    public final String m_subMsgType;

    /**
     * Each constant carries the string returned by type(). Some strings differ from the constant
     * name: HOMEPAGE gives "HOME", OPTION_EXERCISE gives "EXERCISE" and PHYSICAL_DELIVERY gives
     * "PHYSS".
     */
    public enum Type {
        BOT("BOT"),
        SWIFT("SWIFT"),
        OPTION_EXERCISE("EXERCISE"),
        COLUMN("COLUMN"),
        COMBO("COMBO"),
        PERF("PERF"),
        MFUNDS("MFUNDS"),
        PRESETS("PRESETS"),
        VIDEO("VIDEO"),
        WATCHLIST("WATCHLIST"),
        FUNDUMENTALS("FUNDUMENTALS"),
        HOMEPAGE("HOME"),
        PHYSICAL_DELIVERY("PHYSS"),
        IMPACT_EXPLORE("IMPACT_EXPLORE"),
        OPTION_WIZARD("OPTWIZARD"),
        TRADING_VIEW_CHART("TRADING_VIEW_CHART"),
        TWS_WIDGETS("TWSWIDGETS"),
        BALANCES("BALANCES");

        private final String m_type;

        Type(String type) {
            m_type = type;
        }

        public String type() {
            return m_type;
        }
    }

    /**
     * The processor is not checked for null. A null processor would throw NullPointerException on
     * the first response or failure.
     */
    public WebDrivenCommand(IJSONProcessor processor, String instanceId, String subMsgType) {
        m_processor = processor;
        m_subMsgType = subMsgType;
        m_instanceId = instanceId;
    }

    @Override
    public void processJson(JSONObject data, MessageProxy proxy) {
        // invoke json processor
        m_processor.onReceiveData(data, proxy);
    }

    @Override
    public void fail(String msg) {
        // invoke json processor
        m_processor.onFail(msg);
    }

    public String instanceId() {
        return m_instanceId;
    }

    public String subMsgType() {
        return m_subMsgType;
    }
}
