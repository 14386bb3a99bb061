/*
 * Socket contract: open, close, remote address and host name, and the two byte streams;
 * ConnectionWrapper implements all of it except openSocket.
 */
package com.connection.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IConnectionWrapper {

    void openSocket() throws IOException;
    void close() throws IOException;
    String getRemoteAddress();
    String getRemoteHostName();
    InputStream getInputStream() throws IOException;
    OutputStream getOutputStream() throws IOException;


}
