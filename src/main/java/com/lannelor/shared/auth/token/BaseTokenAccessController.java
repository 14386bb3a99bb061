/*
 * Abstract base for controllers that keep login tokens and produce new ones; subclasses supply
 * token loading, clearing, the token suffix and the log prefix. onLogin sends paid users to
 * onPaidLoggedIn and clears token data for everyone else, or when that call throws. produceToken
 * checks for a current session token, asks AuthenticationHandler for a token tagged with
 * tokenSuffix(), and reports the outcome through a TokenCreationCallback. produceTokenToStore
 * turns such a result into encrypted bytes. A single cached entry, keyed by the active account
 * data's hash code, lets a later read in UseCacheTokens mode reuse loaded token data.
 */
package com.lannelor.shared.auth.token;

import android.app.Activity;
import android.util.Pair;

import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.persistent.TokenStorage;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.Util;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.util.BigInteger;

import control.Control;

import java.util.Date;

import login.UserCredentials;

import utils.DateFormatHelper;
import utils.NamedLogger;

public abstract class BaseTokenAccessController {
    /**
     * logPrefix() runs while this base class is being constructed, before subclass fields are
     * assigned, so an override must not depend on subclass instance state.
     */
    public final NamedLogger m_log = new NamedLogger( logPrefix() );
    /** Cache loaded token data to check that account has changed or not. */
    public Pair<Integer, LoadedTokenData>  m_cacheTokenData;

    public static Control control() {
        return Control.instance();
    }

    public static IPersistentStorage storage() {
        return SharedFactory.getPersistentStorage();
    }

    public static BaseClient client() {return BaseClient.instance(); }

    public KeyStoreAccessor keyStore() {
        return client().securityProvider();
    }

    public NamedLogger log() {
        return m_log;
    }

    public static Activity topActivity() {
        return SharedBaseActivityLogic.topMostActivity();
    }

    /**
     * log(String) uses this result as its verbose flag, so such messages are verbose-only when
     * either check is true.
     */
    public boolean moreLogs() {
        return AuthenticationHandler.logAuthSecrets() || ADeviceInfo.isDailyOrDev();
    }


    /**
     * Token creation is refused for a simulated-trading login by a live user and for a new shared
     * demo user.
     */
    public boolean tokenCreationAllowed(UserCredentials c ) {
        return !UserCredentials.isSimulatedTradingLoginWithLiveUser( c ) && !UserCredentials.isNewSharedDemoUser(c);
    }

    /**
     * Loads and validates token data.
     */
    public abstract LoadedTokenData loadInitialTokenData(LoadedTokenDataList.ReadTokensMode readTokensMode);

    /**
     * Reads from persistence, so any cached entry is ignored.
     */
    public LoadedTokenData loadInitialTokenData() {
        return loadInitialTokenData(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    }

    /**
     * If either argument is null the call does nothing, and an earlier cache entry stays in place.
     */
    public void setCacheTokenData(LoadedTokenData tokenData, LoadedTokenData dataActiveAccount) {
        if (tokenData != null && dataActiveAccount != null) {
            m_cacheTokenData = new Pair<>(dataActiveAccount.hashCode(), tokenData);
        }
    }

    public void cleartCacheTokenData() {
        m_cacheTokenData = null;
    }

    /**
     * If we read tokens from cache, need to check
     * that user account has not been changed.
     * @param readMode               is it read from cache mode or not?
     * @param dataActiveAccount      data of the active account
     * @return loaded token data if read mode is UseCacheTokens and user account is the same as saved in the cache. Return null in all other cases.
     */
    public LoadedTokenData validateAndGetCacheTokenData(LoadedTokenDataList.ReadTokensMode readMode, LoadedTokenData dataActiveAccount) {
        // The cache is used only in UseCacheTokens mode, and dataActiveAccount must then be
        // non-null because its hashCode is taken. Two account data objects with equal hash codes
        // count as the same account.
        if (m_cacheTokenData != null && readMode == LoadedTokenDataList.ReadTokensMode.UseCacheTokens) {
            if (m_cacheTokenData.first == dataActiveAccount.hashCode()) {
                return m_cacheTokenData.second;
            }
        }
        return null;
    }

    /** Called on login of a paid user. */
    public abstract void onPaidLoggedIn( MobileAuthParams mobileAuthParams );

    public void onLogin(MobileAuthParams mobileAuthParams) {
        boolean paidUser = BaseClient.instance().isPaidUser();

        if( paidUser ) {
            // Any Throwable from the subclass login handling is logged, then token data is
            // cleared.
            try {
                onPaidLoggedIn(mobileAuthParams);
            } catch (Throwable d) {
                log().err("onLogin: failed to access", d);
                clearTokenData();
            }
        } else {
            // Users who are not paid keep no token data.
            clearTokenData();
        }
    }
    /** Clears token data on user logout. */
    public void userPressedLogout() {
        clearTokenData();
    }

    /**
     * Clears all token data.
     */
    public abstract void clearTokenData();

    /** Token suffix used in logs and for token production. */
    public abstract String tokenSuffix();

    /** Create prefix for logger */
    public abstract String logPrefix();

    public void produceToken(String pcStr, TokenCreationCallback tokenCreationCallback, XYZSessionTokenType reason ) {
        // pcStr is read as a base-10 number; the message string is passed along for a parse
        // failure.
        BigInteger pc = Util.parseBigInt(pcStr, 10, "Failed to parse pc:" + pcStr);
        produceToken( pc, tokenCreationCallback, reason );
    }

    public void produceToken(BigInteger pc, TokenCreationCallback tokenCreationCallback, XYZSessionTokenType reason) {
        XYZSessionToken sessionToken = AuthenticationHandler.k();
        // Production fails early through the callback when there is no session token or its
        // token() is null.
        if ((sessionToken != null ? sessionToken.token() : null) == null) {
            String msg = "Token produce requested while authorization data is missing!";
            tokenCreationCallback.tokenCreationFailed( msg );
            return;
        }
        BigInteger t;
        try {
            t = AuthenticationHandler.produceToken(tokenSuffix(), reason );
        } catch (IllegalStateException e) {
            tokenCreationCallback.tokenCreationFailed( e.getMessage() );
            return;
        }
        // When the method returns normally, exactly one of the two callback methods has been
        // called.
        tokenCreationCallback.onTokenCreated(t,pc,reason);
    }

    /**
     * Receives the outcome of produceToken: an error message, or the new token together with the
     * caller's pc and reason unchanged.
     */
    public interface TokenCreationCallback {
        void tokenCreationFailed(String error);
        void onTokenCreated(BigInteger token, BigInteger pc, XYZSessionTokenType reason);
    }

    /**
     * Return encrypted token.
     */
    public static byte[] produceTokenToStore(BigInteger t, BigInteger pc, NamedLogger log) throws SessionCoding.CodingException {
        // Both numbers are converted to byte arrays and passed through Util.trim; the trimmed pc
        // bytes go in as the second argument to SessionCoding.encrypt.
        final byte[] tt = Util.trim(t.toByteArray());
        final byte[] pc_b = Util.trim(pc.toByteArray());

        if (AuthenticationHandler.logAuthSecrets()) {
            log.log("pc:" + pc.toString(16));
        }

        return SessionCoding.encrypt(tt, pc_b);
    }

    /** Prolong timestamp of a token. */
    public void prolongTimeStamp(TokenStorage tokenStorage) {
        // A missing storage is only logged, with the suffix in the message; nothing is changed.
        if(tokenStorage == null) {
            String format = String.format("Failed to sync %s token, storage is not available", tokenSuffix());
            log().err(format);
            return;
        }

        // The old data d is kept so the log can show both timestamps. Any Throwable from cloning,
        // storing or logging, including a null d, is caught and logged.
        LoadedTokenData d = tokenStorage.tokenData();
        try {
            LoadedTokenData tokenData = d.cloneAndUpdateTimeStamp();
            tokenStorage.tokenData(tokenData);

            // Timestamps are read as epoch milliseconds by new Date(long); this message is
            // verbose-only.
            log(String.format("token timestamp prolonged from \"%s\" to \"%s\"",
                    DateFormatHelper.formatFixDateEng(new Date(d.timestamp())),
                    DateFormatHelper.formatFixDateEng(new Date(tokenData.timestamp()))),
                    true);
        } catch (Throwable e) {
            log().err("Failed to save tst key!", e );
        }
    }

    public void log(String message, boolean verboseOnly ) {
        m_log.log(message, verboseOnly );
    }

    public void log(String message) {
        m_log.log(message,moreLogs());
    }

}
