/*
 * Holds one rule saying whether a security type on an exchange is allowed, kept in an
 * AbstractConfigMap with secType in field 1, exchange in field 2 and the flag in field 3. The
 * getters and setters read and write that map directly, and encode returns its string form for
 * DataAvailabilityStorage to join.
 */
package com.lannelor.shared.persistent;

import persistent.AbstractConfigMap;

public class DataAvailabilityPersistentItem {
    public final AbstractConfigMap m_data;
    /**
     * These token numbers are the stored layout; renumbering them would misread items already
     * encoded.
     */
    private static final int SECTYPE_TOK = 1;
    private static final int EXCHANGE_TOK = 2;
    private static final int ALLOWED_TOK = 3;

    public String secType() {
        return m_data.getStr(SECTYPE_TOK);
    }

    public String exchange() {
        return m_data.getStr(EXCHANGE_TOK);
    }

    public boolean allowed() {
        return m_data.getBool(ALLOWED_TOK);
    }

    public void secType(String secType) {
        m_data.put(SECTYPE_TOK, secType);
    }

    public void exchange(String exchange) {
        m_data.put(EXCHANGE_TOK, exchange);
    }

    public void allowed(boolean allowed) {
        m_data.put(ALLOWED_TOK, allowed);
    }

    public DataAvailabilityPersistentItem(String secType, String exchange, boolean allowed) {
        m_data = new AbstractConfigMap();
        secType(secType);
        exchange(exchange);
        allowed(allowed);
    }

    public DataAvailabilityPersistentItem(String encoded) {
        // All fields come from the encoded string; nothing is filled in for fields the string
        // lacks.
        m_data = new AbstractConfigMap(encoded);
    }

    public String encode() {
        return m_data.encode();
    }

    @Override
    public String toString() {
        return "DataAvailabilityPersistentItem" + formattedDetails();
    }

    public String formattedDetails() {
        return "[secType=" + secType() + ", exchange=" + exchange() + ", allowed=" + allowed() + ']';
    }

    //all types of items is allowed
    public static DataAvailabilityPersistentItem ALLOW_ALL = new DataAvailabilityPersistentItem("", "", true);
}
