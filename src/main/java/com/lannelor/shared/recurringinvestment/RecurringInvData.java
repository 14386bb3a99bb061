/*
 * Builds one recurring investment plan from a JSON object, with the account number supplied by the
 * enclosing account. The id, conid, amount, currency, purchase method and frequency keys are
 * required, and a missing one throws JSONException, which is logged with the JSON and rethrown.
 * The purchase method and frequency codes are turned into enums by their getByCodeName lookups.
 */
package com.lannelor.shared.recurringinvestment;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class RecurringInvData {

    public final int m_recurringInvestmentId;
    public final String m_custAcctNumber;
    public final int m_conid;
    public final double m_amount;
    public final String m_currency;
    public final RecurringInvPurchaseMethod m_purchaseMethod;
    public final boolean m_isAutoConvertFX;
    public final RecurringInvFrequency m_frequency;
    public final Long m_startDate;
    public final Long m_endDate;
    public final Long m_deleteDate;
    public final Long m_nextMaturityDate;
    public final boolean m_isActive;

    public RecurringInvData(final JSONObject json, final String custAcctNumber) throws JSONException {
        // Set before the try block because it comes from the caller and not from the JSON.
        m_custAcctNumber = custAcctNumber;

        try {
            m_recurringInvestmentId = json.getInt("recurringInvestmentId");
            m_conid = json.getInt("conid");
            m_amount = json.getDouble("amount");
            m_currency = json.getString("currency");
            // An unknown code gives null here rather than an exception, and the same holds for
            // frequency below.
            m_purchaseMethod = RecurringInvPurchaseMethod.getByCodeName(json.getString("purchaseMethod"));
            m_isAutoConvertFX = json.optBoolean("isAutoConvertFX", false);
            m_frequency = RecurringInvFrequency.getByCodeName(json.getString("frequency"));
            // optLong returns 0 when the key is missing or not numeric, and that value is boxed,
            // so these Long date fields are 0 rather than null.
            m_startDate = json.optLong("startDate");
            m_endDate = json.optLong("endDate");
            m_deleteDate = json.optLong("deleteDate");
            m_nextMaturityDate = json.optLong("nextMaturityDate");
            // Active and auto FX conversion both default to false when absent.
            m_isActive = json.optBoolean("isActive", false);
        } catch (final JSONException e) {
            S.err("RecurringInvestmentsRemoteAPI Can not parse recurring investment data: " + json, e);
            throw e;
        }
    }

    public double amount() {
        return m_amount;
    }

    public int conid() {
        return m_conid;
    }

    public String currency() {
        return m_currency;
    }

    public String custAcctNumber() {
        return m_custAcctNumber;
    }

    public RecurringInvFrequency frequency() {
        return m_frequency;
    }

    public boolean isActive() {
        return m_isActive;
    }

    public Long nextMaturityDate() {
        return m_nextMaturityDate;
    }

    public RecurringInvPurchaseMethod purchaseMethod() {
        return m_purchaseMethod;
    }

    public int recurringInvestmentId() {
        return m_recurringInvestmentId;
    }
}
