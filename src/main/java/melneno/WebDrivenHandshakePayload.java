package melneno;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

/**
 * The handshake a web driven screen sends to its iServer web app: "T" type "HS", optional "V"
 * version, and "P" with the screen's extras, the optional last message id "LM" and the settings the
 * web app saved locally ("LS").
 */
public abstract class WebDrivenHandshakePayload {

    public final String m_version;
    public final String m_lastMessageId;

    public WebDrivenHandshakePayload(String version, String lastMessageId) {
        m_version = version;
        m_lastMessageId = lastMessageId;
    }

    /** Adds the screen specific fields to the "P" object. */
    public abstract void putExtrasToPayload(JSONObject payload) throws JSONException;

    /** The tools the screen supports; none by default. */
    public JSONArray getSupportedTools() {
        return null;
    }

    /**
     * @param localSettings JSON saved by the web app's "save_settings_local", or null
     * @return the handshake text, or null if it could not be built
     */
    public String encode(String localSettings) {
        try {
            final JSONObject data = new JSONObject();
            data.put("T", "HS");
            if (m_version != null) {
                data.put("V", m_version);
            }
            final JSONObject payload = new JSONObject();
            putExtrasToPayload(payload);
            if (m_lastMessageId != null) {
                payload.put("LM", m_lastMessageId);
            }
            if (localSettings != null) {
                payload.put("LS", new JSONObject(localSettings));
            }
            data.put("P", payload);
            return data.toString();
        } catch (JSONException e) {
            S.log("Error creating handshake payload: " + e.getMessage(), true);
            return null;
        }
    }
}
