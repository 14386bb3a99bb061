/*
 * Parses a preview reply message into its request id, the submit and cancel option strings and,
 * from a JSON payload, a list of currency conversion rows plus commission, total, order type and
 * routing. Each row holds the from and to amounts and currencies, with flag image file names
 * derived from the currency codes. JSON errors are logged and swallowed, so a partly filled object
 * can result, and isValid is the check for that.
 */
package com.lannelor.activity.beltevia;

import com.lannelor.shared.beltevia.FlagImageLoader;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;
import utils.StringsPairData;

public class CloseCurrencyPreviewResponse {

    /**
     * Raw list of CloseCurrencyPreviewRow objects, filled only from the first account entry; it
     * stays empty when the payload is missing or parsing fails before the loop.
     */
    public final List m_rows = new ArrayList();

    public final String m_requestId;
    public String m_submitOption;
    public String m_cancelOption;
    public StringsPairData m_commission;
    public StringsPairData m_total;
    public String m_orderType;
    public String m_routing;

    public CloseCurrencyPreviewResponse(MessageProxy messageProxy){
        // load your data from message

        final MapIntToString message = messageProxy.idMap();
        m_requestId = FixTags.REQUEST_ID.fromStream(message);
        // The options are used only when the split gives exactly two parts, submit first and
        // cancel second; for example "Y;N" gives submit "Y" and cancel "N", while one or three
        // parts leave both fields null.
        final String[] options = BaseUtils.notNull(FixTags.MESSAGE_OPTIONS.fromStream(message)).split(";");
        if (options.length == 2){
            m_submitOption = options[0];
            m_cancelOption = options[1];
        }
        // With no payload, rows stay empty and the other fields stay null, so isValid returns
        // false.
        final String json = FixTags.JSON_PAYLOAD.fromStream(message);
        if (json != null){
            try{
                JSONObject body = new JSONObject(json);
                JSONArray contracts = body.getJSONArray("account_contracts");
                // Only the first element of account_contracts is read; contracts under any later
                // account are ignored.
                JSONArray allSells = ((JSONObject) contracts.get(0)).getJSONArray("contracts");

                for (int i = 0; i < allSells.length(); i++)
                    m_rows.add(new CloseCurrencyPreviewRow((JSONObject) allSells.get(i)));

                // Only the first commission entry and the first total entry are kept, each as a
                // currency and value pair.
                JSONObject comm= (JSONObject) body.getJSONArray("commissions").get(0);
                m_commission = new StringsPairData(comm.getString("currency"), comm.getString("value"));

                JSONObject total= (JSONObject) body.getJSONArray("total").get(0);
                m_total = new StringsPairData(total.getString("currency"), total.getString("value"));

                m_orderType = body.getString("order_type");
                m_routing = body.getString("routing");

            } catch (JSONException e){
                S.err(e.getMessage(), e);
            }
        }
    }

    /**
     * True only when there is at least one row and commission, total, order type and routing all
     * hold data; the submit and cancel options are not checked.
     */
    public boolean isValid() {
        return !m_rows.isEmpty()
                && StringsPairData.hasData(m_commission)
                && StringsPairData.hasData(m_total)
                && BaseUtils.isNotNull(m_orderType)
                && BaseUtils.isNotNull(m_routing);
    }

    public String cancelOption() {
        return m_cancelOption;
    }

    public StringsPairData commission() {
        return m_commission;
    }

    public String orderType() {
        return m_orderType;
    }

    public String requestId() {
        return m_requestId;
    }

    public String routing() {
        return m_routing;
    }

    public List rows() {
        return m_rows;
    }

    public String submitOption() {
        return m_submitOption;
    }

    public StringsPairData total() {
        return m_total;
    }

    public static class CloseCurrencyPreviewRow{

        public final String m_amountFrom;
        public final String m_amountTo;
        public final String m_currencyFrom;
        public final String m_currencyTo;
        public final String m_imgFrom;
        public final String m_imgTo;

        /**
         * Throws on any missing key; the enclosing constructor catches it, so a bad row ends the
         * loop and earlier rows stay in the list.
         */
        public CloseCurrencyPreviewRow(JSONObject jsonObject) throws JSONException {
            m_amountFrom = jsonObject.getString("amount_from");
            m_amountTo = jsonObject.getString("amount_to");
            m_currencyFrom = jsonObject.getString("currency_from");
            m_currencyTo = jsonObject.getString("currency_to");
            // Flag file names are computed at parse time so the subscription can start their
            // downloads as soon as the reply is stored.
            m_imgFrom = FlagImageLoader.fileName(m_currencyFrom);
            m_imgTo = FlagImageLoader.fileName(m_currencyTo);
        }

        public String amountFrom() {
            return m_amountFrom;
        }

        public String amountTo() {
            return m_amountTo;
        }

        public String currencyFrom() {
            return m_currencyFrom;
        }

        public String currencyTo() {
            return m_currencyTo;
        }

        public String imgFrom() {
            return m_imgFrom;
        }

        public String imgTo() {
            return m_imgTo;
        }
    }
}
