/*
 * Wraps a telemetry event's JSON payload in a message of type mt and stamps it with a time, unless
 * the event or the payload opts out.
 */
package telemetry;

import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class TelemetryDataMessage extends BaseMessage {

    public TelemetryDataMessage(final String eventName, final JSONObject payloadJson, Long time) {
        super("mt");

        // Login events and payloads that already carry sstm or t are left alone. Otherwise t is
        // added as a string from time, or from the current clock when time is null or 0; time 1500
        // gives "1500". The caller's JSONObject itself is changed.
        if (!BaseUtils.equals(eventName, "login_rest") && !BaseUtils.equals(eventName, "sso_login") && !payloadJson.has("sstm") && !payloadJson.has("t")) {
            try {
                payloadJson.put("t", String.valueOf(time == null || time == 0 ? System.currentTimeMillis() : time));
            } catch (final JSONException e) { S.err(e); }
        }
        addRequestId();
        // Serialized after stamping, so payload() returns exactly the tagged text.
        m_payload = payloadJson.toString();
        add(FixTags.JSON_PAYLOAD.mkTag(m_payload));
    }

    public String payload() {
        return m_payload;
    }

    public final String m_payload;
}
