/*
 * Wraps data from the web app in an envelope that names the explore action for the chosen dialect.
 * preparePayload puts the dialect's action name under "action" and the caller's data under "data".
 */
package com.lannelor.impact.explore;

import com.lannelor.impact.app.web.IWebappToIserverBridge;
import com.lannelor.impact.app.web.WebAppJSONCommand;

import messages.MessageProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreJSONCommand extends WebAppJSONCommand {
    public ExploreTopDialects m_dialect;

    public ExploreJSONCommand(
        IWebappToIserverBridge interactor,
        String actionName,
        ExploreTopDialects dialect
    ) {
        super(interactor, actionName);
        m_dialect = dialect;
    }

    @Override
    public JSONObject preparePayload(JSONObject data, MessageProxy messageProxy) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("action", m_dialect.actionName());
            ret.put("data", data);
        }
        catch(JSONException je) {
            // A JSON failure is logged together with the action name, and the partly built object
            // is still returned instead of null.
            m_interactor.logger().err("ExploreJSONCommand.preparePayload() error occurred while processing action: "
                                      + m_dialect.actionName() + ". Error: " + je.getMessage());
        }
        return ret;
    }
}
