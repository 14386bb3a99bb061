/*
 * Handshake payload for the settings web app that carries the version plus two optional extras.
 * putExtrasToPayload adds CEX only when a contract id-exchange is set, and nests OPIM true inside
 * a PRSTS object only when the flag is on, so default values add nothing to the JSON.
 */
package com.lannelor.activity.trades;

import com.connection.util.BaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebDrivenHandshakePayload;

public class TradingSettingsHandshakePayload extends WebDrivenHandshakePayload {
    public final String m_conidEx;
    public final boolean m_openParentPresetIfSpecificIsMissing;

    public TradingSettingsHandshakePayload(String currentVersion, String conidEx, boolean openParentPresetIfSpecificIsMissing) {
        super(currentVersion, null);
        m_conidEx = conidEx;
        m_openParentPresetIfSpecificIsMissing = openParentPresetIfSpecificIsMissing;
    }

    @Override
    public void putExtrasToPayload(JSONObject payload) throws JSONException {
        if (BaseUtils.isNotNull(m_conidEx)){
            payload.put("CEX", m_conidEx);
        }
        if (m_openParentPresetIfSpecificIsMissing){
            JSONObject presetData = new JSONObject();
            presetData.put("OPIM", true);
            payload.put("PRSTS", presetData);
        }
    }
}
