/*
 * One strike row of a contracts reply: the strike text, the call and put strings, and the strike
 * parsed as a Double for numeric use.
 */
package chain;

import utils.S;

public class OptionChainStrikeContractsData {

    public final String m_strike;
    public final String m_call;
    public final String m_put;
    public Double m_strikeNum;

    public OptionChainStrikeContractsData(String strike, String  call, String  put) {
        m_strike = strike;
        m_call = call;
        m_put = put;
        // A strike that is not a number, such as an empty string from a missing JSON field, logs
        // an error and leaves m_strikeNum null instead of throwing, so callers of strikeNum must
        // handle null.
        try {
            m_strikeNum = Double.parseDouble(m_strike);
        } catch (NumberFormatException nfe) {
            m_strikeNum = null;
            S.err("Strike value is not a double number");
        }
    }

    @Override
    public String toString() {
        return "OptionChainStrikeContractsData{" +
                "strike='" + m_strike + '\'' +
                ", call='" + m_call + '\'' +
                ", put='" + m_put + '\'' +
                '}';
    }

    public String call() {
        return m_call;
    }
    public String put() {
        return m_put;
    }
    public String strike() {
        return m_strike;
    }

    public Double strikeNum() {
        return m_strikeNum;
    }
}
