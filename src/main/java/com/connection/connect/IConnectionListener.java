/*
 * Connection events go here: log text, connect, disconnect with its CommunicationFailure, failed
 * redirection and a pause query, plus the inherited secure-connect callbacks.
 */
package com.connection.connect;

public interface IConnectionListener extends ISecureConnectionListener {

    void log(String msg);

    void onConnected(long sessionIntSequence, boolean connectedWithOtherSoftToken);

    void onDisconnected(CommunicationFailure communicationFailure, Connection con);

    void onRedirectionFailed();

    boolean pauseConnectionIfNeeded();

}
