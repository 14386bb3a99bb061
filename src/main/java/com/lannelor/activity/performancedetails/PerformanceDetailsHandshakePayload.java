/*
 * Handshake payload for the performance-details web app. The base payload is built from "1" and
 * the contract id, and this class adds a PRF object that holds the quantity under QTY.
 */
package com.lannelor.activity.performancedetails;

import com.lannelor.activity.melneno.section.SectionHandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceDetailsHandshakePayload extends SectionHandshakePayload {

    public final int m_quantity;

    public PerformanceDetailsHandshakePayload(String conid, int quantity) {
        super("1", conid);
        m_quantity = quantity;
    }

    @Override
    public void putExtrasToPayload(JSONObject payloadJson) throws JSONException {
        super.putExtrasToPayload(payloadJson);
        // create and put "PRF" JSON object
        if (m_quantity != 0) {
            JSONObject prProps = new JSONObject();
            prProps.put("QTY", m_quantity);
            payloadJson.put("PRF", prProps);
        }
    }
}
