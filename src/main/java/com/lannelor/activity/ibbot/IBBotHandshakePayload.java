/*
 * Builds the handshake extras for a bot started from a context. It writes an optional BOT object
 * holding the origin id and, when order data is present, an ORDER object of short keys, followed
 * by a CEX contract id. Each order field is copied only if it passes a string or number check, so
 * blank or unparsable values are omitted rather than sent empty. The subscription creates this
 * payload when no intent id is set.
 */
package com.lannelor.activity.ibbot;

import com.lannelor.shared.activity.orders.OrderDataParcelable;
import com.lannelor.shared.util.MobileTool;
import com.connection.util.BaseUtils;

import messages.tags.FixTag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.NumberUtils;
import utils.S;

import melneno.WebDrivenHandshakePayload;

public class IBBotHandshakePayload extends WebDrivenHandshakePayload {
    public final String m_origin;
    public final String m_conidEx;
    public final OrderDataParcelable m_orderData;
    public IBBotHandshakePayload(String webAppVersion, String lastMessageId, String origin, String conidEx, OrderDataParcelable orderData) {
        super(webAppVersion, lastMessageId);
        m_origin = origin;
        m_conidEx = conidEx;
        m_orderData = orderData;
    }

    @Override
    public void putExtrasToPayload(JSONObject payload) throws JSONException {
        // Order data is ignored entirely when there is no origin. The contract id is written
        // independently at the end.
        if (m_origin != null) {
            JSONObject bot = new JSONObject();
            bot.put("ORIGIN_ID", m_origin);

            if (m_orderData != null){
                JSONObject order = new JSONObject();
                String qty = m_orderData.getQuantity();
                Boolean inCash = m_orderData.isInCash();
                // The quantity goes under CASH_SIZE only when isInCash is explicitly true, and a
                // null flag counts as a share size. For example, qty "500" with inCash true gives
                // CASH_SIZE "500".
                if(isValidStr(qty)) {
                    if (inCash != null && inCash) {
                        order.put("CASH_SIZE", qty.toString());
                    } else {
                        order.put("SIZE", qty.toString());
                    }
                }

                String tif =  m_orderData.getTIF();
                if(isValidStr(tif)) {
                    order.put("TIF", tif.toString());
                }
                String limitPrice =  (m_orderData.getLmtPrice());
                // Price fields use the numeric check, so a value like "abc" is dropped while
                // "12.5" is sent as the original string.
                if(isValidDouble(limitPrice)) {
                    order.put("LP", limitPrice);
                }

                String displaySize =  (m_orderData.getDisplaySize());
                if(isValidStr(displaySize)) {
                    order.put("DSZ", displaySize);
                }

                String stop =  (m_orderData.getStopPrice());
                if(isValidDouble(stop)) {
                    order.put("SP", stop);
                }

                String trailingAmt =  (m_orderData.getTrailingAmount());
                if(isValidDouble(trailingAmt)) {
                    order.put("TA", trailingAmt);
                }

                String trailingAmtUnit =  (m_orderData.getTrailingAmountUnit());
                if(isValidStr(trailingAmtUnit)) {
                    order.put("TU", trailingAmtUnit);
                }

                String outsideRTH =  (m_orderData.getOutsideRTH());
                if(isValidStr(outsideRTH)) {
                    // The text is parsed as a boolean, so anything other than a case-insensitive
                    // "true" becomes false before FIX encoding.
                    order.put("ORTH", FixTag.toFixEncodable(Boolean.parseBoolean(outsideRTH.toString())));
                }

                String triggerPrice =  (m_orderData.getTriggerPrice());
                if(isValidDouble(triggerPrice)) {
                    order.put("TT", triggerPrice);
                }

                String trailStopPrice =  (m_orderData.getRelOffset());
                if(isValidDouble(trailStopPrice)) {
                    order.put("ROA", trailStopPrice);
                }

                String orderType =  (m_orderData.getOrderType());
                if(isValidStr(orderType)) {
                    order.put("OT", orderType);
                }

                final String relOffsetPct = m_orderData.getRelOffsetPct();
                if(isValidDouble(relOffsetPct)) {
                    order.put("ROP", relOffsetPct);
                }

                String acctSel =  (m_orderData.getAccount());
                if(isValidStr(acctSel)) {
                    order.put("ALLOC_ID", acctSel);
                }

                String allocMethod = m_orderData.allocationMethod();
                if(isValidStr(allocMethod)) {
                    order.put("ALLOC_MTH", allocMethod);
                }

                String allocParam = m_orderData.allocationPctChange();
                if(isValidStr(allocParam)) {
                    order.put("ALLOC_PCT", allocParam);
                }

                // SIDE is added unconditionally. Concatenation turns any action value, including
                // null, into text.
                order.put("SIDE", ""+m_orderData.getAction());

                bot.put("ORDER", order);
            }

            payload.put("BOT", bot);

            S.log("IBot startup: conid: " + m_conidEx + " params: " + bot.toString());
        }
        if (m_conidEx != null) {
            payload.put("CEX", m_conidEx);
        }
    }

    /**
     * True for a non-null object whose text passes BaseUtils.isNotNull.
     */
    public static boolean isValidStr(Object obj) {
        return obj != null && BaseUtils.isNotNull(obj.toString());
    }

    /**
     * True when the text converts through NumberUtils.stringToDouble. A null result counts as
     * invalid.
     */
    public static boolean isValidDouble(Object obj) {
        return obj != null && NumberUtils.stringToDouble(obj.toString()) != null;
    }

    @Override
    public JSONArray getSupportedTools() {
        return MobileTool.getJSONArrayOfSupportedTools();
    }
}
