package com.connection.auth2;

/**
 * Class represents byte string:
 * length N encoded by AuthMsg.intToBytes, followed by N bytes
 */
public class BString {
    /**
     * m_len always equals m_data.length, fixed when the object is built from the array.
     */
    public final int m_len;
    public final byte[] m_data;

    public BString(byte[] data) {
        m_len = data.length;
        m_data = data;
    }

    /**
     * Format data into array according to the rules:
     *      length N encoded by AuthMsg.intToBytes, followed by N bytes
     */
    public byte[] toBytes() {
        byte[] prefix = AuthMsg.intToBytes(m_len);
        byte[] bdata = new byte[prefix.length + m_len];
        System.arraycopy(prefix, 0, bdata, 0, prefix.length);
        // Copies exactly m_len bytes after the prefix, so the result is prefix length plus m_len
        // bytes long.
        System.arraycopy(m_data, 0, bdata, prefix.length, m_len);
        return bdata;
    }

    public byte[] data() {
        return m_data;
    }
}
