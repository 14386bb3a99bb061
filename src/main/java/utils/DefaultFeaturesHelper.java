/*
 * Builds the default features JSON object. Each FEATURES entry becomes an object with id, state
 * and, when non-null, value, collected in array order under "features". An "SSO" array is also
 * added. If the JSON library throws, the stack trace is printed and null is returned, so callers
 * must handle null.
 */
package utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the default features JSON.
 */
public abstract class DefaultFeaturesHelper {

    /**
     * Serialized in this array order; currently this single entry has no value.
     */
    public static final Feature[] FEATURES = new Feature[] {
            new Feature("LOGIN_TELEMETRY", 1, null)
    };

    public static final SsoFeature[] SSO = new SsoFeature[] {};

    public static JSONObject defaultFeaturesJson() {
        try {
            JSONObject obj = new JSONObject();
            JSONArray generalFeatures = new JSONArray();

            for (Feature feature : FEATURES) {
                JSONObject feature1 = new JSONObject();
                feature1.put("id", feature.id());
                feature1.put("state", feature.state());
                // putOpt skips the key when the value is null, so the LOGIN_TELEMETRY entry
                // carries only id and state.
                feature1.putOpt("value", feature.value());
                generalFeatures.put(feature1);
            }
            obj.put("features", generalFeatures);
            JSONArray ssoFeatures = new JSONArray();
            if (SSO.length > 0) {
                SsoFeature ssoFeature = SSO[0];
                JSONObject sso = new JSONObject();
            }
            obj.put("SSO", ssoFeatures);
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Immutable record of one feature; a null value leaves the "value" key out of the JSON.
     */
    public static class Feature {
        public final String m_id;
        public final int m_state;
        public final Integer m_value;

        public Feature(String id, int state, Integer value) {
            this.m_id = id;
            this.m_state = state;
            this.m_value = value;
        }

        public String id() {
            return m_id;
        }

        public int state() {
            return m_state;
        }

        public Integer value() {
            return m_value;
        }
    }

    public static abstract class SsoFeature {
    }
}
