/*
 * Parses a JSON string and reads its "user" object, keeping canFinishApplication (false when
 * absent) and region (null when absent). Malformed JSON or a missing "user" object throws
 * JSONException.
 */
package control;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInformation {
    
    public final boolean m_canFinishApplication;
    public final String m_region;

    public UserInformation(String s) throws JSONException {

        JSONObject userObj = new JSONObject(s).getJSONObject("user");

        m_canFinishApplication = userObj.optBoolean("canFinishApplication", false);
        m_region = userObj.optString("region", null);
    }

    public boolean canFinishApplication() {
        return m_canFinishApplication;
    }

    public String region() {
        return m_region;
    }

}
