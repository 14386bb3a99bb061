/*
 * Answers server heartbeats and checks how long they take to arrive. "R" stores the ping interval
 * and allowed delay and starts the clock. "O" compares the time since the last ping with interval
 * plus delay and replies "O" or "D". "L" resets the clock and echoes "L". Any other type is logged
 * as an error.
 */
package connect;

import com.connection.util.BaseUtils;

import control.Control;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class HeartbeatForTimeDiffProcessor {

    public int m_pingInterval;
    public int m_allowedDelay;
    public long m_lastPingDeliveryTime;

    public void process(MessageProxy params, String submsgType, String requestID) {
        if (BaseUtils.equals("R", submsgType)) {
            onRequest(FixTags.HEARTBEAT_INTERVAL.intFromStream(params.idMap()), FixTags.HEARTBEAT_TIMEOUT.intFromStream(params.idMap()));

        } else if (BaseUtils.equals("O", submsgType)) {
            onOk(requestID);

        } else if (BaseUtils.equals("L", submsgType)) {
            onLoopback(requestID);
        } else {
            S.err("Unknown heartbeat: " + submsgType);
        }

    }

    public void onLoopback(String requestID) {
        // Zero marks no previous ping, so the next "O" only restarts timing and sends no reply.
        m_lastPingDeliveryTime = 0; // reset time of last ping
        sendHeartbeatResponse(requestID, "L");
    }

    public void onOk(String requestID) {

        long currentTime = System.currentTimeMillis();
        if (m_lastPingDeliveryTime != 0) {
            // Times are in milliseconds. For example, with an interval of 10000 and an allowed
            // delay of 2000, a gap of 13000 exceeds 12000 and the reply is "D".
            boolean inTime = currentTime - m_lastPingDeliveryTime < m_pingInterval + m_allowedDelay;
            if (!inTime) {
                S.err("Heartbeat delayed send");
            }
            sendHeartbeatResponse(requestID, inTime ? "O" : "D");
        }
        m_lastPingDeliveryTime = currentTime;
    }

    public void onRequest(int pingInterval, int allowedDelay) {
        m_pingInterval = pingInterval;
        m_allowedDelay = allowedDelay;
        m_lastPingDeliveryTime = System.currentTimeMillis(); // init time of last ping

    }

    public final void sendHeartbeatResponse(String requestID, String submsgType) {
        HeartbeatMessage hbm = HeartbeatMessage.createResponse(requestID, submsgType);
        Control.instance().sendMessage(hbm, null);
    }
}
