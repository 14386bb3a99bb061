/*
 * Builds the handshake extras that ask the bot to run a named intent. BOT.COMMAND holds INTENT and
 * an INTENT_PARAMETERS object copied from the bundle. A null bundle gives an empty parameter
 * object.
 */
package com.lannelor.activity.ibbot;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebDrivenHandshakePayload;

public class IBBotHandshakePayloadOpenCommand extends WebDrivenHandshakePayload {
    public final String m_intentId;
    public final Bundle m_intentParams;
    public IBBotHandshakePayloadOpenCommand(String webAppVersion, String lastMessageId, String intentId, Bundle intentParams) {
        super(webAppVersion, lastMessageId);
        m_intentId = intentId;
        m_intentParams = intentParams;
    }

    @Override
    public void putExtrasToPayload(JSONObject payload) throws JSONException {
        JSONObject bot = new JSONObject();

        bot.put("COMMAND", createIntentCommandObject());

        payload.put("BOT", bot);
    }

    public final JSONObject createIntentCommandObject() throws JSONException {
        final JSONObject res = new JSONObject();
        res.put("INTENT", m_intentId);
        res.put("INTENT_PARAMETERS", createIntentParametersObject());
        return res;
    }

    public final JSONObject createIntentParametersObject() throws JSONException {
        final JSONObject res = new JSONObject();
        if (m_intentParams != null){
            for (String key : m_intentParams.keySet()) {
                // Bundle.getString returns null for non-string values, and putting null removes
                // the key, so such parameters are left out.
                res.put(key, m_intentParams.getString(key));
            }
        }
        return res;
    }
}
