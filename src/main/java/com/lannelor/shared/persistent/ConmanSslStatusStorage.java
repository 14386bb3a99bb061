/*
 * Holds SSL status records keyed by host and port, and encodes them all into one string and back.
 * Each record is an AbstractConfigMap with host-port in field 1, status in field 2 and timestamp
 * in field 3, and records are joined by a doubled field separator. decode clears the map first, so
 * it replaces rather than merges. setConmanSSLStatusData adds or overwrites one entry and logs it.
 */
package com.lannelor.shared.persistent;

import com.lannelor.shared.app.MiscUrlsProcessor;
import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import persistent.AbstractConfigMap;
import persistent.IDecodable;
import persistent.IEncodable;

import utils.S;
import utils.StringUtils;

public class ConmanSslStatusStorage implements IEncodable, IDecodable {
    /**
     * ConcurrentHashMap rejects null keys and values, so a null hostPort passed to
     * setConmanSSLStatusData throws NullPointerException.
     */
    public final Map m_data = new ConcurrentHashMap();
    /**
     * This doubled separator is what splits the encoded string into records.
     */
    public static final String ITEMSEPARATOR = StringUtils.concatAll(AbstractConfigMap.FIELD_SEPARATOR, AbstractConfigMap.FIELD_SEPARATOR);

    @Override
    public void decode(String encoded) {
        m_data.clear();
        StringTokenizer tokenizer = new StringTokenizer(encoded, ITEMSEPARATOR);
        while (tokenizer.hasMoreTokens()) {
            ConmanSSLStatusData data = new ConmanSSLStatusData(tokenizer.nextToken());
            // If two records share a hostPort, the later one in the string wins.
            m_data.put(data.hostPort(), data);
        }
    }

    @Override
    public String encode() {
        StringBuilder result = new StringBuilder();
        Collection values = m_data.values();
        // Each record is followed by the separator, the last one included, so the result ends with
        // ITEMSEPARATOR; an empty map encodes as "".
        for (Iterator it = values.iterator(); it.hasNext();) {
            ConmanSSLStatusData conmanSSLStatusData = (ConmanSSLStatusData) it.next();
            result.append(conmanSSLStatusData.encode());
            result.append(ITEMSEPARATOR);
        }
        return result.toString();
    }

    public void setConmanSSLStatusData(long timestamp, String hostPort, MiscUrlsProcessor.SslStatus sslStatus) {
        ConmanSSLStatusData conmanSSLStatusData = new ConmanSSLStatusData(timestamp, hostPort, sslStatus);
        S.log("Conman SSL status updated:" + conmanSSLStatusData.encode());
        m_data.put(hostPort, conmanSSLStatusData);
    }

    /**
     * Scans the values for a matching hostPort rather than using a key lookup, and returns null
     * when no record matches.
     */
    public ConmanSSLStatusData findData(String hostPort) {
        for (Iterator iterator = m_data.values().iterator(); iterator.hasNext(); ) {
            ConmanSSLStatusData data = (ConmanSSLStatusData)iterator.next();
            if (BaseUtils.equals(data.hostPort(), hostPort)) {
                return data;
            }
        }
        return null;
    }

    public static class ConmanSSLStatusData implements IEncodable {
        public ConmanSSLStatusData(long timestamp, String hostPort, MiscUrlsProcessor.SslStatus sslStatus) {
            m_data = new AbstractConfigMap();
            m_data.put(1, hostPort);
            m_data.put(3, timestamp);
            // These field numbers fix the encoded layout, and the getters below read the same
            // numbers. Changing them breaks decoding of strings already saved.
            m_data.put(2, sslStatus.toString());
        }

        public ConmanSSLStatusData(String encoded) {
            m_data = new AbstractConfigMap();
            m_data.decode(encoded);
        }

        public String hostPort() {
            return m_data.getStr(1);
        }

        public MiscUrlsProcessor.SslStatus sslStatus() {
            // The status is saved through toString and read back through SslStatus.decode, so the
            // two must agree on the text form.
            return MiscUrlsProcessor.SslStatus.decode(m_data.getStr(2));
        }

        public long timestamp() {
            return m_data.getLong(3);
        }

        @Override
        public String encode() {
            return m_data.encode();
        }

        public AbstractConfigMap m_data;
    }

    public void clear() {
        m_data.clear();
    }
}
