/*
 * Contract for connection-attempt handling. It reports attempt counts, auth and socket timeouts,
 * and the next or a user-type-specific ConnectionParams. It is told of socket opening,
 * authorization start, login, drop, logout, reconnection, redirection, DNS start and network
 * status changes; the Android Context is passed only to networkStatusChanged.
 */
package com.connection.connect;

import android.content.Context;

public interface IConnectionLogic {
    int connectionAttemptForUI();

    int currentAttempt();

    void destroy();

    void dump();

    int getAuthTimeout();

    ConnectionParams getNextConnectionParams();

    ConnectionParams getOrCreateConnectionParams(UserType userType, String host, boolean reset);

    long getTimeout();

    void networkStatusChanged(Context ctx, boolean isAvailable);

    void noCoverageOnReconnect();

    void notifyProgress(String caller, String title, long nextTimeoutTime);

    void onConnectionDrop();

    void onLoggedIn();

    void onLogoutDisconnect();

    void onNSAuthorizationStart();

    void onOpeningSocket();

    void onReconnectionAttempt();

    void onRedirection(String host);

    void onRedirectionFailed();

    long socketOpenTimeout();

    void startDnsResolution();


}
