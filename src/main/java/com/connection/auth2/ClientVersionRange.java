/*
 * Immutable holder of the lowest and highest client version, printed as ClientVersionRange=[min,
 * max].
 */
package com.connection.auth2;

/**
 * Max and min client versions supported
 */
public class ClientVersionRange {
    public final int m_minVersion;
    public final int m_maxVersion;

    public ClientVersionRange(int minVersion, int maxVersion) {
        m_minVersion = minVersion;
        m_maxVersion = maxVersion;
    }

    @Override
    public String toString() {
        // Example: new ClientVersionRange(9, 12) prints ClientVersionRange=[9, 12].
        return "ClientVersionRange=[" + m_minVersion + ", " + m_maxVersion + "]";
    }

    public int maxVersion() {
        return m_maxVersion;
    }

    public int minVersion() {
        return m_minVersion;
    }
}
