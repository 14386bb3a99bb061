/*
 * Extends the web-driven handshake payload with an optional conidEx, which putExtrasToPayload adds
 * to the JSON payload under the "CEX" key.
 */
package com.lannelor.activity.melneno;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebDrivenHandshakePayload;

/**
 * Handshake payload that also carries the conidEx, when set.
 */
public class ConidExHandshakePayload extends WebDrivenHandshakePayload {

		public ConidExHandshakePayload(final String ssoToken, final String sessionId, final String conidEx) {
			super(ssoToken, sessionId);
			m_conidEx = conidEx;
		}

		@Override
		public void putExtrasToPayload(final JSONObject payload) throws JSONException {
			// A null conidEx leaves the payload without any "CEX" key at all.
			if (m_conidEx != null)
				payload.put("CEX", m_conidEx);
		}

		public final String m_conidEx;
	}
