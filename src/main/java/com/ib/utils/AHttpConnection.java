/*
 * HttpURLConnection-backed connection that initFactory installs as the BaseHttpConnection factory.
 * The constructor only stores settings; getConnection opens and configures the HttpURLConnection
 * on first use, and every accessor goes through it, so the first getter call decides when the
 * connection exists. close disconnects and clears it, after which the next getter opens a new one
 * with the same settings. Checked exceptions are rethrown unchanged without being declared.
 */
package com.ib.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class AHttpConnection extends BaseHttpConnection {

    public static void initFactory() {
        // The constructor reference fits IConnectionFactory because the parameter order matches,
        // doOutput before doInput.
        BaseHttpConnection.initFactory(AHttpConnection::new);
    }

    public final String m_url;
    public final String m_requestMethod;
    public final Map m_requestProperties;
    public final int m_timeout;
    public final boolean m_doInput;
    public final boolean m_doOutput;
    public HttpURLConnection m_connection;
    /**
     * Cleared by the first switchToNextNetConfig call and never set back.
     */
    public boolean m_hasMoreNetConfigs = true;

    public AHttpConnection(String url,
                           String requestMethod,
                           Map requestProperties,
                           boolean doOutput,
                           boolean doInput,
                           int timeout) {
        m_url = url;
        m_requestMethod = requestMethod;
        m_requestProperties = requestProperties;
        m_doInput = doInput;
        m_doOutput = doOutput;
        m_timeout = timeout;
    }

    @Override
    public void close() {
        if (m_connection != null) {
            m_connection.disconnect();
            m_connection = null;
        }
    }

    @Override
    public InputStream getInputStream() {
        try {
            return getConnection().getInputStream();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public InputStream getErrorStream() {
        return getConnection().getErrorStream();
    }

    @Override
    public OutputStream getOutputStream() {
        // For uploads, write the body here before calling getResponseCode or getInputStream, since
        // reading the response sends the request.
        try {
            return getConnection().getOutputStream();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int getResponseCode() {
        try {
            return getConnection().getResponseCode();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public long getLastModified() {
        return getConnection().getLastModified();
    }

    @Override
    public String getResponseMessage() {
        try {
            return getConnection().getResponseMessage();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int getContentLength() {
        return getConnection().getContentLength();
    }

    @Override
    public String getHeaderField(String name) {
        return getConnection().getHeaderField(name);
    }

    /**
     * Request method and properties can only be applied before the connection is made, which is
     * why they are set only when the object is created here.
     */
    public final HttpURLConnection getConnection() {
        // The connection is created lazily on first use.
        try {
            if (m_connection == null) {
                m_connection = (HttpURLConnection) (new URL(m_url)).openConnection();
                if (m_requestMethod != null) {
                    m_connection.setRequestMethod(m_requestMethod);
                }
                if (m_requestProperties != null) {
                    for (Object o : m_requestProperties.keySet()) {
                        // Keys and values must be Strings; any other type throws
                        // ClassCastException, which the catch below rethrows.
                        String key = (String) o;
                        String val = (String) m_requestProperties.get(o);
                        m_connection.setRequestProperty(key, val);
                    }
                }
                // Only true is applied; false leaves the HttpURLConnection default in place.
                if (m_doInput) {
                    m_connection.setDoInput(true);
                }
                if (m_doOutput) {
                    m_connection.setDoOutput(true);
                }
                // A timeout of 0, which the factory helpers without a timeout pass, means no
                // timeout for HttpURLConnection.
                m_connection.setConnectTimeout(m_timeout);
                m_connection.setReadTimeout(m_timeout);
            }
            return m_connection;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String toString() {
        return "AHttpConnection{" +
                "m_url='" + m_url + '\'' +
                ", m_requestMethod='" + m_requestMethod + '\'' +
                ", m_requestProperties=" + m_requestProperties +
                ", m_timeout=" + m_timeout +
                ", m_doInput=" + m_doInput +
                ", m_doOutput=" + m_doOutput +
                ", m_hasMoreNetConfigs=" + m_hasMoreNetConfigs +
                '}';
    }

    /**
     * Returns true on the first call and false after that; it neither closes nor reopens the
     * connection.
     */
    @Override
    public boolean switchToNextNetConfig() {
        boolean result = m_hasMoreNetConfigs;
        m_hasMoreNetConfigs = false;
        return result;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
