/*
 * Callbacks through which the login flow reaches the client side: authentication dialogs for the
 * processor types, token queries, progress, login, logout, redirect and error reports. It also
 * carries boolean questions the flow asks back, such as whether reconnect or read-only access is
 * allowed.
 */
package login;

import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.BaseBingoProcessor;
import com.connection.auth2.BasePlatinumProcessor;
import com.connection.auth2.ITstAuthProcessor;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.util.BaseError;

public interface ILoginListener {
    void onAuthStarted(BaseAuthenticationHandler.AuthConfig config);

    LoadedTokenDataList allAvailableTokens(LoadedTokenDataList.ReadTokensMode inSession_OrUsuaalMode);
    XYZSessionTokenType tstTokenTypeToBeUsed();
    void reAuthWithToken(ITstAuthProcessor processorToReAuth);
    void cleanup();

    boolean tstKeyAvailableForCurrentUser();
    boolean readOnlyKeyAvailableForCurrentUser();


    void showPlatinumDialog(final BasePlatinumProcessor processor);
    boolean keepPstToken();
    boolean allowReconnect();

    void showBingoDialog(BaseBingoProcessor bgp);

    void showSelectAuthTokenDialog(final BaseAuthTokenSelectProcessor stp);

    void showMobileAuthenticatorDialog(BaseAuthProcessor inSession_OrUsuaal_Processor, AuthenticationMessageSWTK.SwtkConfig inSession_OrUsuaalSwtkConfiguration);
    void showTemporaryDialog(BaseAuthProcessor webAuthProcessor);


    void setUrlToOpenOnLogin(RestWebAppDataHolder url);
    boolean userEnabledAutoReconnect();
    void onCompetition(String message);
    void onAuthMessage();
    /**
     * Unlike ILoginProcessor.onLogin, this receives the MobileAuthParams together with the login
     * context.
     */
    void onLogin(final ILoginContext loginContext, final MobileAuthParams mAuthParams);
    void onLoginProgress(int i);

    void onLogout();
    void receivedSMSPassthru();
    void redirect(String url);
    /**
     * There are two error paths. error takes a structured BaseError, while authError takes plain
     * message text, and both also carry the MobileAuthParams.
     */
    void error(final BaseError loginError, final MobileAuthParams authParams);
    /**
     * Fires when a password expiry warning is received.
     */
    void passwordExpiry(long daysBeforeExpiry);
    /**
     * Lets the flow hand work to the implementation for its UI thread. The method returns nothing,
     * so completion is not reported back.
     */
    void invokeInUIThread(Runnable runnable);
    void authError(String message, final MobileAuthParams authParams);
    boolean isInBackgroundMode();
    boolean pwdDepended();
    boolean canPublishTst();
    boolean readOnlyAccessEnabledByUser();
    void silentError();
    void doLogout(final boolean logout);
}
