/*
 * Describes a server endpoint: display name, host, port, redirect flag, last login time, and SSL
 * and secure-connect flags, all fixed at construction. A few static presets are kept, and PEERS
 * lists them. baseUrl and hostPort build address strings from host and port. toString adds a
 * comma-separated list of the set flags, plus a QA tag when the host matches a pattern.
 */
package com.connection.connect;

import com.connection.util.BaseLog;

import java.util.regex.Pattern;

import utils.S;

public class ConnectionParams  {

    /**
     * Plain local endpoint on port 7778 with neither SSL nor secure connect.
     */
    public static final ConnectionParams LOCALHOST = new ConnectionParams("Localhost", "localhost", 7778, false, false);

    /**
     * These three presets have identical values but are separate instances; the class does not
     * override equals, so they compare equal only to themselves.
     */
    public static final ConnectionParams PROD_USER = new ConnectionParams("iserver", "tws.broker.example", 4000, false, false);
    public static final ConnectionParams FREE_USER = new ConnectionParams("iserver", "tws.broker.example", 4000, false, false);
    public static final ConnectionParams DEMO_USER = new ConnectionParams("iserver", "tws.broker.example", 4000, false, false);

    public static final ConnectionParams[] PEERS = {LOCALHOST, PROD_USER, FREE_USER, DEMO_USER};

    public static final String[] SERVER_NAMES = {
            "iserver",
            "ifarmg100x01",
            "ifarmg101x01",
            "ifarmg102x01",
            "ifarmc100x01",
            "ifarmc101x01",
            "ifarmc102x01",
            "iserver-qa",
            "iserver-dst",
            "iserver-yg",
            "iserver-pt",
            "iserver-pt1",
            "iserver-nightly"
    };

    public final String m_name;
    public final String m_host;
    public final int m_port;
    public final boolean m_redirected;
    public final boolean m_useSsl;
    public final boolean m_useSecureConnect;
    /**
     * The five-argument constructor sets this to Long.MAX_VALUE; nothing in this class reads it.
     */
    public final long m_lastLoginTime;

    /**
     * For LOCALHOST this gives "localhost:7778".
     */
    public String hostPort() {
        return m_host + ':' + m_port;
    }

    public ConnectionParams(String name, String host, int port, boolean ssl, boolean sessionConnect) {
        // Delegates with redirected false and lastLoginTime Long.MAX_VALUE.
        this(name, host, port, false, Long.MAX_VALUE, ssl, sessionConnect);
    }

    public ConnectionParams(String name, String host, int port, boolean redirected, long lastLoginTime, boolean ssl, boolean sessionConnect) {
        m_name = name;
        m_host = host;
        m_port = port;
        m_redirected = redirected;
        m_lastLoginTime = lastLoginTime;
        m_useSsl = ssl;
        m_useSecureConnect = sessionConnect;
        // Both flags on is only logged; the object is still built with both set, and no exception
        // is thrown.
        if (ssl && sessionConnect) {
            BaseLog.err("ConnectionParams - ambiguous connect parameters SSL & Secure Connect are ON");
        }
    }

    public boolean isQaConmanHostNameExpected() {
        try {
            // The pattern must match the whole host: at least one character, then
            // "-qa.broker.example" or "-qa.broker.cn.example". So "x-qa.broker.example" matches,
            // but "qa.broker.example" does not. The pattern is compiled again on every call, and
            // toString calls this each time.
            return Pattern.compile(".+-qa[.]broker[.](?:example|cn[.]example)").matcher(host()).matches();
        } catch (Exception e) {
            // Any exception during matching is logged and turned into false, so toString never
            // fails on this check.
            S.err(String.format("ConnectionParams.isQaConmanHostNameExpected failed to match %s", host()), e);
            return false;
        }
    }

    public String baseUrl() {
        return "socket://" + m_host + ':' + m_port + (isSsl() ? "(SSL)" : "");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(m_redirected ? "redirected" : "");
        if (m_useSecureConnect) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("Secure Connect");
        }
        if (m_useSsl) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("SSL Connect");
        }
        if (isQaConmanHostNameExpected()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("QA-conman");
        }
        return m_name + "(" + sb.toString() + ") [" + baseUrl() + "]";
    }

    public String host() {
        return m_host;
    }

    public boolean isSsl() {
        return m_useSsl;
    }

    public String name() {
        return m_name;
    }

    public int port() {
        return m_port;
    }

    public boolean redirected() {
        return m_redirected;
    }

    public boolean useSecureConnect() {
        return m_useSecureConnect;
    }

}
