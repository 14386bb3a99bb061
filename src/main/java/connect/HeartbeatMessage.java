/*
 * Heartbeat message of type "u" whose submessage type tells request, response, ok or loopback
 * apart. It carries the IDoNotNeedLoginMessage marker.
 */
package connect;

import com.connection.connect.IDoNotNeedLoginMessage;
import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.IDevOverrides;

public class HeartbeatMessage extends BaseMessage implements IDoNotNeedLoginMessage {

    @Override
    public boolean isLoggable() {
        String submsgType = FixTags.SUBMSG_TYPE.get(this);
        // Messages with no submessage type, or with "O", are never logged. Others are logged
        // unless dev overrides are enabled and set to omit heartbeats.
        if (submsgType == null || "O".equals(submsgType)) {
            return false;
        } else {
            return !IDevOverrides.INSTANCE.overridesEnabled() || !IDevOverrides.INSTANCE.omitHeartbeatMessages();
        }
    }

    public static HeartbeatMessage createRequest() {
        HeartbeatMessage result = new HeartbeatMessage("H");
        result.addRequestId();
        return result;
    }

    public static HeartbeatMessage createResponse(String requestID) {
        // A plain response uses submessage type "h".
        return createResponse(requestID, "h");
    }

    public static HeartbeatMessage createResponse(String requestID, String type) {
        HeartbeatMessage result = new HeartbeatMessage(type);
        // The given request id is reused so the reply matches its request; when BaseUtils reports
        // it as null, a fresh id is made instead.
        if (BaseUtils.isNotNull(requestID)) {
            result.add(FixTags.REQUEST_ID.mkTag(requestID));
        } else {
            result.addRequestId();
        }
        return result;
    }

    public HeartbeatMessage(String type) {
        super("u");
        add(FixTags.SUBMSG_TYPE.mkTag(type));
    }
}
