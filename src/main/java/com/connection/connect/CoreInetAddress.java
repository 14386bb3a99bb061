/*
 * Value object holding a host name, raw address bytes and a port. equals and hashCode compare the
 * array by content together with host and port. toString prints host, then ":port", then the bytes
 * as unsigned dotted decimals in parentheses.
 */
package com.connection.connect;

import com.connection.util.BaseUtils;

import java.util.Arrays;

public class CoreInetAddress {
    public final byte[] m_address;
    public final String m_host;
    public final int m_port;

    public CoreInetAddress(String host, byte[] address, int port) {
        // The caller's array is stored as is, so later changes to it change equality and the hash.
        m_address = address;
        m_host = host;
        m_port = port;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + hashCode(m_address);
        result = prime * result + ((m_host == null) ? 0 : m_host.hashCode());
        result = prime * result + m_port;
        return result;
    }

    /**
     * Same formula as Arrays.hashCode for bytes: each byte is sign-extended and folded with 31,
     * starting from 1, and null gives 0. For example {1,2} gives 31*(31*1+1)+2 = 994.
     */
    public static int hashCode(byte[] array) {
        if (array == null) return 0;
        final int prime = 31;
        int result = 1;
        for (int element : array) {
            result = prime * result + element;
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final CoreInetAddress other = (CoreInetAddress) obj;
        // Content comparison matches the content-based hash above, which keeps equal objects in
        // the same hash bucket.
        if (!Arrays.equals(m_address, other.m_address)) return false;
        if (m_port != other.m_port) return false;
        if (!BaseUtils.equals(m_host, other.m_host)){
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // A null host is appended as the text "null".
        buf.append(m_host);
        // The port is appended unless BaseUtils.isNull reports it as null.
        if (!BaseUtils.isNull(m_port)) {
            buf.append(':').append(m_port);
        }

        if (m_address != null) {
            buf.append('(');
            for (int i = 0; i < m_address.length; i++) {
                buf.append(m_address[i] & 0xFF);
                if (i < m_address.length - 1) {
                    buf.append('.');
                }
            }
            buf.append(')');
        }

        return buf.toString();
    }

    /**
     * @return address
     */
    public byte[] address() {
        // Returns the stored array itself, not a copy.
        return m_address;
    }


}
