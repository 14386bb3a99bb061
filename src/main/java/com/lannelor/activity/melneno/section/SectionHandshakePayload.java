/*
 * Carries a conid-exchange code along with the portfolio id, passing null as the parent's second
 * argument, and writes the code under the key "CEX" into the outgoing handshake JSON.
 */
package com.lannelor.activity.melneno.section;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebDrivenHandshakePayload;

public abstract class SectionHandshakePayload extends WebDrivenHandshakePayload {
    /** Code of conid-exchange (CEX) that is sent during handshake. */
    public final String m_conidex;

    public SectionHandshakePayload(final String portfId, final String conidex) {
        super(portfId, null);
        m_conidex = conidex;
    }

    @Override
    public void putExtrasToPayload(final JSONObject dst) throws JSONException {
        dst.put("CEX", m_conidex);
    }
}
