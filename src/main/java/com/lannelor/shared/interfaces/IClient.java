/*
 * Declares the session contract that shared code sees. It covers starting a login and switching to
 * read-write mode, lifecycle notifications (logged in, logged out, disconnected, redirect failed),
 * connection parameter lookup, and boolean queries about the user type and permitted features. It
 * also exposes managers and access controllers. The on... methods are events pushed into the
 * implementation rather than queries.
 */
package com.lannelor.shared.interfaces;

import amc.connection.LoginParameters;

import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.app.ReadOnlyAccessController;
import com.lannelor.shared.auth.token.TstAccessController;
import com.lannelor.shared.intro.NewIntroManager;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.UserType;

import fyi.FYIManager;

import login.UserCredentials;

public interface IClient {
    boolean isLoginDone();

    FYIManager fyiManager();

    NewIntroManager newIntroManager();

    void doLogin();

    void serverName(String nameOfServer);

    void login(UserCredentials userCredentials, UserType userType);

    void switchToRWMode(UserCredentials userCredentials);

    LoginParameters loginParameters();

    void onResetSuppressedMessages();

    void onDisconnected(CommunicationFailure failure);

    void onLoggedOut();

    void onLoggedIn();

    ConnectionParams lookupConnectionParams();

    /**
     * Overload that lets the caller pick the UserType used for the lookup, instead of leaving the
     * choice to the implementation.
     */
    ConnectionParams lookupConnectionParams(UserType userType);

    void resetFarmName();

    boolean isMobileTradingAssistantAllowed();

    boolean isFreeUser();

    boolean localSwitchToTokens(LoadedTokenDataList li);

    void logConnectionDetails();

    boolean customFarmUsed(String requestedPgm);

    ReadOnlyAccessController readOnlyAccessController();

    TstAccessController tstAccessController();

    boolean allowB2FRO();

    boolean allowContractPnl();

    boolean allowAccountDailyPnl();

    /**
     * Completion is reported only through the Runnable, so any work that depends on the key being
     * requested must go there and not after the call.
     */
    void requestReadOnlyAccessKey(Runnable onFinished);

    ILoginSubscription loginSubscription();

    String paidUsername();

    boolean isPaidUser();

    boolean isDemoUser();

    boolean isReadOnlyPaidUser();

    boolean isRequiredCompleteApplicationDialogShow();

    boolean isRequiredPaperNoLongerInPreviewModeAcceptance();

    boolean permanentTokenAuth();

    String ssoBaseUrl();

    void onRedirectFailed();

    /**
     * finishTime is a raw long; its unit and reference clock are not fixed here and must match the
     * implementation.
     */
    void beginCountdown(String title, String message, long finishTime);

    boolean isReadOnlyAccessRestricted();

    void redirect(String url);
}
