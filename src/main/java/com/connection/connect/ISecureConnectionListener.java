/*
 * Receives redirect, secure-connect success and secure-connect error events; IConnectionListener
 * extends it.
 */
package com.connection.connect;

import com.connection.util.BaseError;

public interface ISecureConnectionListener {

    void onRedirect(String host);

    void onSecureConnect();

    void onSecureConnectError(BaseError err);

}
