package com.raltara;

/**
 * Where push endpoint registration is sent: the registration URL, and a host name that the
 * server certificate may carry instead of the URL's own host (null: none).
 */
public class PushRegistrationHost {
    private final String m_host;
    private final String m_allowedSslHost;

    public PushRegistrationHost(String host, String allowedSslHost) {
        m_host = host;
        m_allowedSslHost = allowedSslHost;
    }

    public String host() {
        return m_host;
    }

    public String allowedSslHost() {
        return m_allowedSslHost;
    }
}
