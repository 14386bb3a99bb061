/*
 * Turns a logout reason into the arguments for one BaseClient logout call: whether to fully
 * restart, whether to clear stored auth tokens and whether to force a login. Shorter overloads
 * fill in defaults. After the logout, certain error reasons also clear the read-only access key or
 * the stored token data.
 */
package com.lannelor.shared.app;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.connection.auth2.AuthTokenType;
import com.connection.auth2.MobileAuthParams;
import com.connection.util.BaseError;

import control.Control;
import control.ErrorReason;
import control.LogoutState;

import utils.S;
import utils.StringUtils;

public abstract class LogoutManager {
    
    public static IPersistentStorage store() {
        return SharedFactory.getPersistentStorage();
    }

    public static BaseClient client() {
        return BaseClient.instance();
    }

    /**
     * Defaults to a full restart, ErrorReason.UNKNOWN and a fresh MobileAuthParams.
     */
    public static void applicationLogOut(LogoutState state) {
        applicationLogOut(state, true, ErrorReason.UNKNOWN);
    }
    
    public static void applicationLogOut(LogoutState state, boolean fullRestart, BaseError error) {
        applicationLogOut(state, fullRestart, error, new MobileAuthParams());
    }
    
    public static void applicationLogOut(LogoutState state, boolean fullRestart, BaseError error, MobileAuthParams params) {
        logLogoutState(state, fullRestart);
        
        // Permanent token auth, and for some states a read-only-to-RW switch, force a restart
        // below even when fullRestart is false.
        boolean permanentAuth = client().permanentTokenAuth();
        boolean readonlyToRW = Control.instance().switchingToRw();
        
        if (state == LogoutState.MESSAGE_TIMEOUT) {
            doLogoutAndPauseReadOnly(fullRestart, params);
        } else if (state == LogoutState.AUTH_ERROR) {
            // AUTH_ERROR always clears tokens and never forces a login.
            doLogoutAndPauseReadOnly( fullRestart || permanentAuth || readonlyToRW, true, false, params, state);
        } else if(state == LogoutState.AUTO || state == LogoutState.REGULAR || state == LogoutState.FREE_PDF_NOT_ALLOWED || state == LogoutState.WEBAPP_REQUESTED) {
                //do not change fullRestart if AUTO or REGULAR
            doLogoutAndPauseReadOnly(fullRestart, false, true, params, state);
        } else if (state == LogoutState.NO_LOGOFF_TO_CCP) {
            doLogoutAndPauseReadOnly(fullRestart, false, false, params, state);
        } else if (state == LogoutState.COMPETITION_CANCELL || state == LogoutState.INTERRUPTED_BY_USER) {
            boolean restart = fullRestart || permanentAuth;
            doLogoutAndPauseReadOnly(restart, params);
        } else if (state == LogoutState.ERROR) {
            boolean restart = fullRestart || permanentAuth || readonlyToRW;
            // ERROR clears tokens unless the error is UNABLE_TO_ESTABLISH_SECURE_CONNECT. For
            // example, that error with fullRestart false, no permanent auth and no RW switch logs
            // out without a restart and keeps the tokens.
            doLogoutAndPauseReadOnly(restart, error != ErrorReason.UNABLE_TO_ESTABLISH_SECURE_CONNECT, false, params, state);
        } else if (state == LogoutState.SSL_SWITCH) {
            doLogoutAndPauseReadOnly(true, params);
        } else if (state == LogoutState.TST_ST_EXPIRED) {
            // TST_ST_EXPIRED never restarts, clears no tokens and never forces a login.
            doLogoutAndPauseReadOnly(false, false, false, params, state);
        } else if (AppStartupParamsMgr.startupModePresent()) {
            doLogoutAndPauseReadOnly(fullRestart, false, true, params, state);
        }
        
        // This check and the next depend on the error alone, whatever the state.
        if (error == ErrorReason.READ_ONLY_LOGIN_FAILED) {
            //clear the read-only access key
            store().clearReadOnlyAccessKey();
        }
        
        if (error == ErrorReason.TST_LOGIN_FAILED) {
            store().tstStorage().clearTokenData();
        }
    }
    
    public static void doLogoutAndPauseReadOnly(boolean restart, MobileAuthParams params) {
        doLogoutAndPauseReadOnly(restart, false, false, params, null);
    }
    
    /**
     * The client logout always runs first. Token clearing then picks a type: a concurrent error
     * clears only SOFT tokens, even if it is also a forced disconnect; a forced disconnect or null
     * params uses AuthTokenType.NULL; any other case uses the type from params.
     */
    public static void doLogoutAndPauseReadOnly(boolean restart, boolean clearToken, boolean doForcedLogin, MobileAuthParams params, LogoutState state) {
        client().applicationLogOut(restart, doForcedLogin, state);
        if (clearToken) {
            BaseError error = params != null ? params.error() : null;
            boolean forcedLogout = error != null && error.isForcedServerDisconnect();
            AuthTokenType type = params != null && !forcedLogout ? params.authTokenType() : AuthTokenType.NULL;
            if (error != null && error.isConcurrentError()) {
                BaseClient.instance().clearAvailableTokens(AuthTokenType.SOFT);
                S.log("LogoutManager.doLogoutAndPauseReadOnly due competition cleared ST token", true);
            } else {
                BaseClient.instance().clearAvailableTokens(type);
            }
        }
    }
    
    public static void logLogoutState(LogoutState state, boolean fullRestart) {
        S.log(StringUtils.concatAll("Logging out due to :", state, " [toLogin=", String.valueOf(fullRestart),"]"), true);
    }
    
}
