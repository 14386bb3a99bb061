/*
 * Builds a static table that maps message codes to localized text, filled once when the class is
 * loaded. The three order-confirmation codes carry a second confirmation string as their
 * description. The four deposit-balance codes carry only a body text and a null description.
 * findMessage reads the table only while the client's send-locale flag is off.
 * SuppressibleDialog.suppress uses that lookup to decide whether a suppression is also reported to
 * the server.
 */
package com.lannelor.shared.msg;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import java.util.HashMap;
import java.util.Map;

import notify.ClientSettings;

import scanner.CodeText;

public abstract class MessagesList {

    /**
     * Raw, public and mutable map keyed by the code string; every value put here is a
     * MessageCodeText, which is what lets findMessage cast without checking.
     */
    public static final Map MESSAGES = new HashMap();

    static {
        CodeText mktConfirmation = new MessageCodeText("o10151",
                L.getString(R.string.GUARD_RAILS_MKT_WARNING_O10151),
                L.getString(R.string.MARKET_ORDER_CONFIRMATION));
        MESSAGES.put(mktConfirmation.code(), mktConfirmation);
        CodeText stpConfirmation = new MessageCodeText("o10152",
                L.getString(R.string.GUARD_RAILS_STP_WARNING_O10152),
                L.getString(R.string.STOP_VARIANT_ORDER_CONFIRMATION));
        MESSAGES.put(stpConfirmation.code(), stpConfirmation);
        // The price-cap warning is built with getWhiteLabeledString, passing the placeholder token
        // exactly as written.
        CodeText capPriceConfirmation = new MessageCodeText("o10153",
                L.getWhiteLabeledString(R.string.GUARD_RAILS_PRICE_CAP_WARNING_O10153, "${companyName}"),
                L.getString(R.string.CONFIRM_MANDATORY_CAP_PRICE));
        MESSAGES.put(capPriceConfirmation.code(), capPriceConfirmation);

        // A null description means callers reading description() for these codes get null rather
        // than a confirmation string.
        CodeText mobileDepositBalanceAuth = new MessageCodeText("a10160",
                L.getString(R.string.INSURED_DEPOSIT_BALANCES_MOBILE_POPUP),
                null);
        MESSAGES.put(mobileDepositBalanceAuth.code(), mobileDepositBalanceAuth);
        CodeText mobileDepositBalanceAuthFDIC = new MessageCodeText("a10161",
                L.getString(R.string.INSURED_DEPOSIT_BALANCES_FDIC_MOBILE_POPUP),
                null);
        MESSAGES.put(mobileDepositBalanceAuthFDIC.code(), mobileDepositBalanceAuthFDIC);
        CodeText mobileDepositBalanceAccount = new MessageCodeText("a10162",
                L.getString(R.string.INSURED_DEPOSIT_BALANCES_MOBILE_ACCOUNT_MSG),
                null);
        MESSAGES.put(mobileDepositBalanceAccount.code(), mobileDepositBalanceAccount);
        CodeText mobileDepositBalanceAccountFDIC = new MessageCodeText("a10163",
                L.getString(R.string.INSURED_DEPOSIT_BALANCES_FDIC_MOBILE_ACCOUNT_MSG),
                null);
        MESSAGES.put(mobileDepositBalanceAccountFDIC.code(), mobileDepositBalanceAccountFDIC);
    }

    /**
     * Returns null when the locale is sent to the server or the code is empty.
     */
    public static MessageCodeText findMessage(String code) {
        // The flag is checked before the code, so while it is on even a known code such as
        // "o10151" returns null.
        if (ClientSettings.s_sendLocale) {
            return null;
        }
        // An empty code and a code with no entry both yield null, so callers only need a single
        // null check.
        return !BaseUtils.isNull(code) ? (MessageCodeText) MESSAGES.get(code) : null;
    }

    /**
     * Extends the plain code/text pair with an optional second string, which may be null.
     */
    public static class MessageCodeText extends CodeText {
        public final String m_description;

        public MessageCodeText(String code, String text, String description) {
            super(code, text);
            m_description = description;
        }

        public String description() {
            return m_description;
        }
    }
}
