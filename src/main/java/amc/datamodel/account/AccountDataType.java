/*
 * An account data category: a localized display name, a short code that subscribeData sends as the
 * request key, and a loading message built once from the name. Four static instances are defined
 * and listed in ACCOUNT_DATA_TYPES. There is no equals override, so these shared instances act as
 * the cache keys.
 */
package amc.datamodel.account;

import lang.CL;

import utils.StringUtils;

public class AccountDataType {
    public static final AccountDataType MKT_VALUE = new AccountDataType(CL.get(CL.MKT_VALUE), "K");
    public static final AccountDataType FUNDS = new AccountDataType(CL.get(CL.FUNDS), "F");
    public static final AccountDataType MARGINS = new AccountDataType(CL.get(CL.MARGINS), "M");
    public static final AccountDataType BALANCES = new AccountDataType(CL.get(CL.BALANCES), "B");

    public static final AccountDataType[] ACCOUNT_DATA_TYPES = new AccountDataType[] { BALANCES, MARGINS, FUNDS, MKT_VALUE };

    public final String m_name;
    public final String m_type;
    public final String m_loadingString;

    public AccountDataType(String name, String type) {
        m_name = name;
        m_type = type;
        // Built once at construction as the localized loading word, a space, the name and "...".
        m_loadingString = StringUtils.concatAll(CL.get(CL.LOADING), " ", name(), "...");
    }

    public String loadingString() {
        return m_loadingString;
    }

    public String name() {
        return m_name;
    }

    public String type() {
        return m_type;
    }
}
