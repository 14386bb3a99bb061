/*
 * Base class for a connection built on a socket. Subclasses supply openSocket and store the result
 * with socket(Socket). The stream and address getters forward to that socket and return null while
 * none is set. close shuts the socket and clears the reference, so calling it twice does nothing.
 */
package com.connection.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public abstract class ConnectionWrapper implements IConnectionWrapper {

    public final ConnectionParams m_connectionParams;
    public Socket m_socket;

    public ConnectionWrapper(ConnectionParams connectionParams) {
        m_connectionParams = connectionParams;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return m_socket != null ? m_socket.getInputStream() : null;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // There is no null check here, so a socket must be set first; with m_socket null this
        // throws NullPointerException.
        return m_socket.getOutputStream();
    }

    @Override
    public String getRemoteAddress() {
        return m_socket != null ? m_socket.getInetAddress().getHostAddress() : null;
    }

    @Override
    public String getRemoteHostName() {
        String remoteHostName = null;
        if (m_socket != null) {
            final InetAddress address = m_socket.getInetAddress();
            if (m_connectionParams.host().equals("10.0.2.2")) {
                remoteHostName = "10.0.2.2";
            } else {
                remoteHostName = address.getHostName();
            }
        }
        return remoteHostName;
    }

    @Override
    public void close() throws IOException {
        if (m_socket != null) {
            m_socket.close();
            // Clearing the field makes a later close a no-op, and makes the address getters and
            // getInputStream return null.
            m_socket = null;
        }
    }

    public ConnectionParams connectionParams() {
        return m_connectionParams;
    }

    public Socket socket() {
        return m_socket;
    }

    public void socket(Socket socket) {
        m_socket = socket;
    }

}
