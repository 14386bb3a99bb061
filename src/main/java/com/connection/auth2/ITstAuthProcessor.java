/*
 * Supplies the current user credentials and accepts a selected token list.
 */
package com.connection.auth2;

import com.connection.connect.IUserCredentials;

public interface ITstAuthProcessor {
    IUserCredentials currentUserCredentials();
    boolean onTokenSelected(LoadedTokenDataList tokenData);
}
