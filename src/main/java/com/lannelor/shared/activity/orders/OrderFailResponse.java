/*
 * Turns an order-failure message into plain fields. The reject reason and order id are read
 * straight from the message's tag map, while two optional tags carry JSON that is parsed here. One
 * JSON payload is kept whole as an object. The other must hold an "options" array, and each entry
 * in it becomes an Option with a caption and an action URL. A JSONException is logged and leaves
 * that field at its default: null for the payload and an empty list for the options.
 */
package com.lannelor.shared.activity.orders;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class OrderFailResponse {
    public final String m_orderId;
    public final String m_orderRejectReason;
    public JSONObject m_cqeAdditionalData;
    /**
     * Stays the shared immutable empty list unless the options JSON parses completely, so callers
     * must not add to it.
     */
    public List m_orderRejectOptions = Collections.emptyList();

    public static class Option
    {
        public final String m_caption;
        public final String m_actionURL;

        /**
         * Both keys are required: a missing "caption" or "action" throws JSONException, which the
         * enclosing constructor catches.
         */
        public Option(JSONObject optionJson) throws JSONException {
            m_caption   = optionJson.getString("caption");
            m_actionURL = optionJson.getString("action");
        }

        public String actionURL() {
            return m_actionURL;
        }

        public String caption() {
            return m_caption;
        }
    }




    public OrderFailResponse(MessageProxy messageProxy) {
        MapIntToString idMap = messageProxy.idMap();

        m_orderRejectReason = FixTags.CQE_REJECT_REASON.fromStream(idMap);
        m_orderId = FixTags.CCP_ORDER_ID.fromStream(idMap);

        String strCqeAdditionalData = FixTags.CQE_JSON_PAYLOAD.fromStream(idMap);
        if (BaseUtils.isNotNull(strCqeAdditionalData)) {
            try {
                // Stays null when the tag is absent or its text is not valid JSON.
                m_cqeAdditionalData = new JSONObject(strCqeAdditionalData);
            }
            catch (JSONException ex) {
                S.err("OrderFailResponse can't parse CQE_JSON_PAYLOAD from string: " + strCqeAdditionalData);
            }
        }

        String strOrderRejectOptions = FixTags.ORDER_REJECT_OPTIONS.fromStream(idMap);
        if (BaseUtils.isNotNull(strOrderRejectOptions))
            try {
                // Entries are collected locally and published only after the loop ends, so one bad
                // entry leaves the empty list rather than a partial one.
                final List options = new ArrayList();
                JSONObject root = new JSONObject(strOrderRejectOptions);
                // Expected shape: {"options":[{"caption":...,"action":...}]}; a missing "options"
                // key throws and is caught below.
                JSONArray jopts = root.getJSONArray("options");
                for (int i = 0; i < jopts.length(); i++)
                    options.add(new Option(jopts.getJSONObject(i)));
                m_orderRejectOptions = options;
            }
            catch(JSONException ex) {
                S.err("OrderFailResponse can't parse ORDER_REJECT_OPTIONS JSON from string: " +strOrderRejectOptions);
            }

    }

    public JSONObject cqeAdditionalData() {
        return m_cqeAdditionalData;
    }

    public String orderId() {
        return m_orderId;
    }

    public List orderRejectOptions() {
        return m_orderRejectOptions;
    }

    public String orderRejectReason() {
        return m_orderRejectReason;
    }
}
