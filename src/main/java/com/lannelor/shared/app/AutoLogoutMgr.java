/*
 * Schedules what happens after the app goes to the background: either a connection drop timer for
 * paid users whose allowed features permit it, or an auto-logout timer, both run through the
 * inherited timer's start and stop. The static s_state is shared by all paths: dropConnectionInt
 * moves it to DROP_CONNECTION, the auto-logout task then moves it to
 * WAITING_FOR_TOKEN_CONFIRMATION while it tries token re-authentication, or to OTHER_LOGOUT on
 * full logout, and reconnect returns it to NONE. onResume reconnects when the state shows a drop.
 * The static helpers build the login screen intent and launch it at most once until clearState.
 */
package com.lannelor.shared.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import amc.connection.LoginParameters;

import com.lannelor.shared.auth.token.StAccessController;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.ITstAuthProcessor;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.Connection;
import com.connection.connect.IUserCredentials;

import control.Control;
import control.ErrorReason;
import control.LogoutState;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import login.ILoginContext;

import utils.NamedLogger;

/**
 * Class which helps to close an app with autologout or the connection in background.
 */
public class AutoLogoutMgr extends TimedManager {
    public static final NamedLogger LOG = new NamedLogger("Autologout: ");

    /**
     * Volatile, so writes made from timer, worker and token callbacks are seen by other threads.
     */
    public static volatile STATE s_state = STATE.NONE;

    /**
     * Flag which indicates if reconnect is required because client returned from background and connection was dropped.
     */
    public static final AtomicBoolean s_reconnectFromBackground = new AtomicBoolean(false);
    /**
     * Set by onPause and cleared by onResume; posted UI tasks check it again because the app may
     * resume before they run.
     */
    public static volatile boolean s_paused;
    /**
     * Set by extendDropTimeOut and consumed by the next dropConnection, which reads the timeout
     * and then clears the flag, so one extension covers one drop.
     */
    public static boolean s_dropTimeoutExtended;

    /**
     * In seconds, taken from the login context in onLogin and converted to milliseconds in
     * getConnectionDropTimeoutMs.
     */
    public int m_socketDropTimeout;

    /**
     * True once the state is OTHER_LOGOUT, which the auto-logout task sets just before calling
     * LogoutManager.
     */
    public static boolean loggingOut() {
        return s_state == STATE.OTHER_LOGOUT;
    }

    /**
     * Also clears the login screen flag so the next logout can open the login screen again.
     */
    public static void clearState() {
        s_state = STATE.NONE;
        s_loginActivityIntentSent = false;
    }

    /**
     * @return Control object or null.
     */
    public static Control control() {
        return Control.instance();
    }

    /**
     * @return BaseClient object or null.
     */
    public static BaseClient client() {
        return BaseClient.instance();
    }

    public static boolean isSwitchingToRW() {
        return control() != null && control().switchingToRw();
    }

    public static Application app() {
        return SharedFactory.getTwsApp().instance();
    }

    /**
     * @return Persistent storage object to read app data from.
     */
    public static IPersistentStorage store() {
        return SharedFactory.getPersistentStorage();
    }

    /**
     * Returns true when the app is backgrounded and a drop has been posted to the UI thread; that
     * drop stops any running timer and then happens at once (needDropSocket false) instead of
     * waiting on the timer.
     */
    public boolean pauseConnectionIfNeeded() {
        if (!s_paused) {
            return false;
        }

        BaseTwsPlatform.invokeInUIThread(() -> {
            //Check if app was started again instantly.
            if (!s_paused || isConnectionDropped()) {
                return;
            }
            stop();
            dropConnection(false, "Connection down while being in background");
        });
        return true;
    }

    /**
     * Returns early if a timer is already running, or when switching to read-write, with no
     * client, or in standalone mode. Paid users whose features allow it get a socket drop, timed
     * while the connection is still up and immediate otherwise; all other cases go straight to the
     * auto-logout timer with no offset.
     */
    public synchronized void onPause() {
        s_paused = true;
        if (started()) { //Timer is already running.
            return;
        }

        BaseClient client = client();
        if (isSwitchingToRW() || client == null || Control.standaloneProbLab()) {
            return;
        }

        Connection connection = control().connection();
        if (connection != null && client.isPaidUser() && control().allowedFeatures().allowSocketDropOnInactivity()) {
            dropConnection(connection.isConnected(), "Connection dropped by timer");
        } else {
            autoLogout(client, 0);
        }
    }

    /**
     * Handles a login that finishes while the app is already backgrounded: if no timer runs and
     * nothing is pending, onPause is run again with the new drop timeout.
     */
    public void onLogin(ILoginContext data) {
        m_socketDropTimeout = data.socketDropTimeout();
        if (s_paused && !started() && s_state == STATE.NONE) {
            LOG.log("Logged in in paused state!", true);
            onPause();
        }
    }

    /**
     * timeOffset is time already waited, subtracted so the total delay stays the same. Example: a
     * token lifetime of 30 min and an offset of 4000 ms give 1,800,000 − 4000 = 1,796,000 ms,
     * logged as 1796 sec. Free and demo users use the token lifetime directly; paid users use
     * autoLogoutTimeout, which a simulated value can override; any other user type gets no timer.
     */
    public final void autoLogout(BaseClient client, long timeOffset) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LOG.log("State: " + s_state.name() + " (" + s_state.ordinal() +
                        ") allowRoDowngrade: " + allowRoDowngrade(client) + " allowTstOnAutoLogout: " + allowTstOnAutoLogout(client), true);
                // Token re-authentication is tried only after a connection drop; in any other
                // state the timer goes straight to logout.
                if (s_state == STATE.DROP_CONNECTION && (allowRoDowngrade(client) || allowTstOnAutoLogout(client))) {
                    // Makes dropConnectionInt skip further drops while the token answer is
                    // pending.
                    s_state = STATE.WAITING_FOR_TOKEN_CONFIRMATION;
                    LOG.log("Allowed to use RO(PST) or TST", true);
                    AuthenticationHandler.reset();
                    // Captured now so currentUserCredentials can answer later from the callback.
                    LoginParameters loginParameters = client.loginParameters();
                    client.loginSubscription().reAuthWithToken(new ITstAuthProcessor() {

                        @Override
                        public boolean onTokenSelected(LoadedTokenDataList authRequests) {
                            // An empty selection means no token was provided, so a full logout
                            // follows.
                            if (authRequests.isEmpty()) {
                                LOG.log("User failed to provide token auth! Log out! Move to Login Screen", true);
                                autoLogout(true);
                                return false;
                            }

                            boolean isSwitched;
                            LOG.log("Switching to token auth " + authRequests, true);
                            if (client.localSwitchToTokens(authRequests)) {
                                isSwitched = true;
                                // Set before reconnect so resetReconnectInBackground reports this
                                // reconnect once.
                                s_reconnectFromBackground.set(true);

                                reconnect();
                            } else {
                                isSwitched = false;
                                autoLogout(true);
                            }
                            return isSwitched;
                        }

                        @Override
                        public IUserCredentials currentUserCredentials() {
                            return loginParameters != null ? loginParameters.userCredentials() : null;
                        }
                    });
                } else {
                    autoLogout(false);
                }
            }

            // authenticatedWithPast goes to LogoutManager: true after a failed token attempt,
            // false when no token path was tried.
            private void autoLogout(boolean authenticatedWithPast) {
                LOG.log("By timer", true);
                s_state = STATE.OTHER_LOGOUT;
                LogoutManager.applicationLogOut(LogoutState.AUTO, authenticatedWithPast, ErrorReason.UNKNOWN);
            }
        };
        if (client.isFreeUser() || client.isDemoUser()) {
            long timeOut = StAccessController.s_stTokenLifeTime * 60000L - timeOffset;
            LOG.log("Auto logout timer set for " + (timeOut / 1000) + " sec", true);
            start(timeOut, runnable);
        } else if (client.isPaidUser()) {
            long timeOut = (long) autoLogoutTimeout() * 60000 - timeOffset;
            LOG.log("Auto logout timer set for " + (timeOut / 1000) + " sec", true);
            start(timeOut, runnable);
        }
    }

    /**
     * With needDropSocket true, the drop waits the timeout on the timer, and onTick is also posted
     * to the UI thread after the same delay; with false, the drop happens at once. The timeout is
     * read before s_dropTimeoutExtended is cleared, so a pending extension still applies to this
     * drop.
     */
    public final void dropConnection(boolean needDropSocket, String message) {
        long timeout = getConnectionDropTimeoutMs();
        s_dropTimeoutExtended = false;
        LOG.log("Connection drop timer set for " + (timeout / 1000) + " sec", true);
        if (needDropSocket) {
            start(timeout, () -> dropConnectionInt(timeout, message));
            BaseTwsPlatform.invokeInUIThread(this::onTick, timeout);
        } else {
            dropConnectionInt(timeout, message);
        }
    }

    public final void dropConnectionInt(long timeoutMs, String message) {
        // Prevents a second drop, for example from the timer after pauseConnectionIfNeeded has
        // already dropped.
        if (isConnectionDropped()) {
            LOG.log("Connection is already dropped", true);
            return;
        }

        // A token re-authentication is in progress, so this drop is skipped.
        if (s_state == STATE.WAITING_FOR_TOKEN_CONFIRMATION) {
            LOG.log("Waiting for token confirmation, can't drop connection", true);
            return;
        }
        // Set before autoLogout is scheduled so the logout task later sees DROP_CONNECTION and may
        // offer token re-authentication.
        s_state = STATE.DROP_CONNECTION;

        LOG.log(message, true);
        SharedFactory.getSubscriptionMgr().unsubscribeAll();
        BaseClient client = client();
        // Read-only paid users get no logout timer after a drop; the drop timeout is passed as the
        // offset so the time already waited counts toward the logout delay.
        if (!client.isReadOnlyPaidUser()) {
            LOG.log("Checking for autologout...", true);
            autoLogout(client, timeoutMs);
        }
        BaseClient.instance().stAccessController().tryToSaveStKey();

        AWorker worker = AWorker.instance();
        if (worker != null) {
            // The socket disconnect runs as a worker task and is skipped when no worker exists.
            worker.addTask(() -> control().connection().disconnectDueToInactivity());
        }
    }

    public static boolean isConnectionDropped() {
        return s_state == STATE.DROP_CONNECTION;
    }

    public long getConnectionDropTimeoutMs() {
        // A simulated timeout in seconds replaces the login value. Example: 60 s gives 60000 ms;
        // when extended the result is at least 300000 ms (a zero timeout also becomes 300000),
        // otherwise a zero timeout becomes 4000 ms.
        long timeout = TimeUnit.SECONDS.toMillis(s_simulateSocketDropTimeout == null ? m_socketDropTimeout : s_simulateSocketDropTimeout);
        if (s_dropTimeoutExtended) {
            return Math.max(DateUtils.MINUTE_IN_MILLIS * 5, timeout);
        }
        return timeout == 0 ? 4000 : timeout;
    }

    /**
     * A read-only downgrade needs a paid user who is not already read-only, read-only access
     * enabled in storage, and stored PST token data.
     */
    public static boolean allowRoDowngrade(BaseClient client) {
        return client.isPaidUser() && !client.isReadOnlyPaidUser() &&
                store().readOnlyAccessEnabled() &&
                store().pstStorage().hasTokenData();
    }

    public static boolean allowTstOnAutoLogout(BaseClient client) {
        return client.isPaidUser() && client.tstAccessController().canLoginWithTst();
    }

    @Override
    public void onResume() {
        // A timer still running on resume means the pause was too short to fire it, as with a
        // rotation.
        boolean looksLikeOrientationChange = started();

        s_paused = false;

        // Captured before the timer is ticked and resumed, and used below so a ping is sent only
        // when that short pause lasted over 5000 ms.
        long timeSinceStart = timeSinceStart();
        onTick();

        super.onResume();
        if (isConnectionDropped()) {
            s_reconnectFromBackground.set(true);
            reconnect();
        } else if (looksLikeOrientationChange && timeSinceStart > 5000) {
            Control.instance().trySendPingMessage();
        }

    }

    @Override
    public void onTick() {
        super.onTick();
        LOG.log("Tick", true);
    }

    @Override
    public void stop() {
        super.stop();
        LOG.log("Stop", true);
    }

    /**
     * Clears the state first, then on the worker reports a "RESTORE" failure to the client only if
     * the connection is not already up.
     */
    public final void reconnect() {
        s_state = STATE.NONE;

        AWorker.instance().addTask(() -> {
            if (!control().connection().isConnected()) {
                client().onDisconnected(connect.Connection.createCommonFailure(null, "RESTORE", 0));
            }
        });
    }

    /**
     * Returns value of flag indicating that connection should be reconnected because it was dropped
     * while user was in background and now he brought app to foreground.
     *
     * @return value of flag indicating that connection should be reconnected.
     */
    public static boolean resetReconnectInBackground() {
        // getAndSet makes the read and the clear atomic, so only one caller sees true per
        // reconnect.
        return s_reconnectFromBackground.getAndSet(false);
    }

    /**
     * Direct login or the welcomeSecreen config opens the login activity; otherwise the welcome
     * activity intent from the class provider is used.
     */
    public static Intent createLoginIntent(boolean isDirectLogin) {
        Intent ret;

        if (isDirectLogin || Config.INSTANCE.welcomeSecreen()) {
            ret = new Intent(app(), SharedFactory.getClassProvider().getLoginActivity());
        } else {
            ret = SharedFactory.getClassProvider().getWelcomeActivityIntent(app());
        }

        //Following 2 actions prevent from creating new copies of already opened Activity.
        ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ret.setAction(Intent.ACTION_MAIN);
        return ret;
    }

    public static volatile boolean s_loginActivityIntentSent = false;

    /**
     * The flag is set before the activity starts, so repeated logout calls open the login screen
     * only once until clearState resets it; a given startIntent travels along as an extra.
     */
    public static void showLoginActivityOnLogout(Context context, Intent startIntent) {
        if (!s_loginActivityIntentSent) {
            s_loginActivityIntentSent = true;

            Intent intent = createLoginIntent(false);
            if (startIntent != null) {
                intent.putExtra("com.lannelor.activity.login.startIntent", startIntent);
            }
            context.startActivity(intent);
        }
    }

    public static void showLoginActivityOnLogout(Context context) {
        showLoginActivityOnLogout(context, null);
    }

    /**
     * In minutes; when set, it replaces the token lifetime in autoLogoutTimeout, which only the
     * paid-user path uses.
     */
    public static Integer s_simulateAutoLogout = null;

    //Simulate socket drop timeouts
    public static Integer s_simulateSocketDropTimeout = null;

    public static int autoLogoutTimeout() {
        return s_simulateAutoLogout == null ? StAccessController.s_stTokenLifeTime :
                s_simulateAutoLogout;
    }

    /**
     * Takes effect at the next dropConnection, which then uses a drop timeout of at least five
     * minutes.
     */
    public static void extendDropTimeOut() {
        s_dropTimeoutExtended = true;
    }

    /**
     * Sets the shared state directly, outside the transitions made by dropConnectionInt, the
     * logout task and reconnect.
     */
    public static void state(STATE state) {
        s_state = state;
    }


    public enum STATE{
        NONE, OTHER_LOGOUT, DROP_CONNECTION, WAITING_FOR_TOKEN_CONFIRMATION
    }
}
