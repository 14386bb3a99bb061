/*
 * Parses one account's recurring investment JSON into fields, creating a RecurringInvData for each
 * element of the optional recurringInvestments array and passing the account number down to each.
 * If "user" or "custAcctNumber" is missing, or any entry fails to parse, a JSONException is
 * thrown; it is logged together with the whole JSON and then rethrown.
 */
package com.lannelor.shared.recurringinvestment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class RecurringInvAccountData {

    public final String m_user;
    public final String m_custAcctNumber;
    public final boolean m_isAcctEligible;
    public final List<RecurringInvData> m_recurringInvestments = new ArrayList<>();

    public RecurringInvAccountData(final JSONObject json) throws JSONException {
        try {
            m_user = json.getString("user");
            m_custAcctNumber = json.getString("custAcctNumber");
            m_isAcctEligible = json.optBoolean("isAcctEligible", false);

            final JSONArray jsonArray = json.optJSONArray("recurringInvestments");
            // A missing array leaves the list empty. The list is returned as is, so callers share
            // this instance.
            if (jsonArray != null) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    m_recurringInvestments.add(new RecurringInvData(jsonArray.getJSONObject(index), m_custAcctNumber));
                }
            }
        } catch (final JSONException e) {
            S.err("RecurringInvestmentsRemoteAPI Can not parse recurring inv account data: " + json, e);
            throw e;
        }
    }

    public String custAcctNumber() {
        return m_custAcctNumber;
    }

    public boolean isAcctEligible() {
        return m_isAcctEligible;
    }

    public List<RecurringInvData> recurringInvestments() {
        return m_recurringInvestments;
    }
}
