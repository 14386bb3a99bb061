/*
 * Holds a custom-string key, the value returned for it, and an error text set when the reply
 * rejected the key; PENDING_ACCOUNT_DISCLAIMERS is a shared key-only instance.
 */
package custom;

public class CustomString {

    public static CustomString PENDING_ACCOUNT_DISCLAIMERS = new CustomString("PEND_ACC_DISCLAIMERS");

    public final String m_key;
    public final String m_value;
    /**
     * The only mutable field; parse sets it on entries whose IS_OK tag is not 1.
     */
    public String m_error;

    public CustomString(String key) {
        this(key, null);
    }

    public CustomString(String key, String value) {
        m_key = key;
        m_value = value;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder("CustomString[");
        ret.append("key=").append(m_key);
        // Null value and error are left out, so a bare key prints as "CustomString[key=...]".
        ret.append(m_value == null ? "" : ",value=" + m_value);
        ret.append(m_error != null ? ",error=" + m_error : "");
        ret.append("]");
        return ret.toString();
    }

    public String error() {
        return m_error;
    }

    public void error(String error) {
        m_error = error;
    }

    public String key() {
        return m_key;
    }

    public String value() {
        return m_value;
    }

}
