/*
 * Callbacks an authentication client receives: three forms of error report, wrong password, SSL
 * reconnect, start, progress and clear.
 */
package com.connection.auth2;

import com.connection.util.BaseError;

public interface IAuthClient {

    void error(AuthenticationProtocol.AuthenticationErrorCode errorCode);

    void error(BaseError baseError);

    void error(String errorString);

    void reconnectUsingSsl();

    void wrongPassword();

    void startAuthentication();

    void authProgress(int progress);

    void clear();
}
