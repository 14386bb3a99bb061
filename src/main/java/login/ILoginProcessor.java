/*
 * Receives the outcome of login responses and authentication steps. LoginCommand.process calls
 * onAuthMessage first for every message, then one of onLogin, onCompetition, redirect or fail.
 */
package login;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.IBaseLoginProcessor;
import com.connection.util.BaseError;

import java.util.Map;

import messages.MessageProxy;

public interface ILoginProcessor extends IBaseLoginProcessor {
    void onLogin(final ILoginContext loginContext);
    void onCompetition(String message);
    void simpleAuthMessage(String message, byte[] png, Integer errorCode, String digits);
    void reconnectUsingSsl();
    void authParams(String svrstr, Map<String, String[]> ltdb, String fix, Integer errorCode);
    void onAuthMessage();
    void authCompleted();
    /**
     * @see com.connection.auth2.MobileAuthParams.XYZAuthMessageType
     */
    void authMessage(byte[] digits, MobileAuthParams.XYZAuthMessageType required);
    void wrongPassword(MobileAuthParams mAuthParams);

    /**
     * LoginCommand passes either a ServerErrorReason or a plain ErrorReason built from the
     * response text.
     */
    void fail(final BaseError message);
    void server(String message);
    void username(String username);
    void onAccountsUpdate(MessageProxy msg);
}
