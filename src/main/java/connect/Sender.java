/*
 * Connection sender that plugs the shared base log into BaseSender, discards its debug output, and
 * asks Control to run a per-request timeout timer.
 */
package connect;

import com.connection.connect.BaseSender;
import com.connection.connect.ISendMessage;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;

import control.Control;

import utils.S;

public class Sender extends BaseSender {

	public Sender(String appZone, com.connection.connect.Connection con) {
		super(appZone, con, BaseLog.instance());
	}

	@Override
	public void debug(String msg) {
	}

	@Override
	public void tryStartTimeout(ISendMessage msg) {
		long timeout = msg.timeout();
		String requestId = msg.requestId();
		// No timer starts when the request id is missing, when S treats the timeout as null, or
		// when the timeout is -1.
		if (BaseUtils.isNotNull(requestId) && !S.isNull(timeout) && timeout != -1) {
			Control.instance().runFixMessageTimer(requestId, timeout);
		}
	}
}
