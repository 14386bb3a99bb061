/*
 * Credential access: login name, password and user names, simulated-trading selection flags, and
 * loaded soft-token data, with setters for demo and paper user names and a password reset.
 */
package com.connection.connect;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;

public interface IUserCredentials {
    String demoUserName();
    void demoUserName(String demoUserName);
    boolean isSimulatedTradingSelected();
    boolean isSimulatedTradingPaperUser();
    boolean isSimulatedTradingSharedDemoUser();
    String loginName();
    void paperUserName(String paperUserName);
    String password();
    LoadedTokenData prefferedSoftToken();
    void resetPassword();
    String sUserName();
    LoadedTokenDataList tokenData();
}
