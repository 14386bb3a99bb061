/*
 * Builds the URL that opens a REST-driven web app and hands it to a container, after
 * single-sign-on (SSO) parameters are available. composeUrlAndLoadWebapp either feeds a no-SSO
 * holder straight into m_ssoParamsListener, asks RestWebAppSsoParamsMgr for parameters, or reports
 * a misconfiguration. The listener stores the holder in m_ssoParams, which leads to
 * onSsoParamsReceived, loadWebappIfReady, composeURL and finally IRestWebappProvider.loadWebApp.
 * composeURL appends query parameters in a fixed order, each guarded by an overridable addX()
 * switch with an injectX() writer and a value getter, so subclasses shape the URL by overriding
 * these hooks. handleSsoValidationFailed recovers from a failed SSO check by clearing cookies and
 * re-requesting SSO, bounded by a retry counter and a revalidation flag that the listener
 * callbacks reset.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import account.Account;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import build.BuildId;

import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.restapiwebapp.lens.LensStatesManager;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseDeviceInfo;
import utils.BaseUrlLogic;
import utils.S;

import melneno.WebDrivenUrlHolder;

/**
 * Every hook has a default body here, so subclasses override only the add/inject/value methods
 * they need to change the URL.
 */
public abstract class RestWebAppUrlLogic extends BaseUrlLogic {

    /**
     * Test switch read only by handleSsoValidationFailed on daily or dev builds. getAndSet(false)
     * makes it fire once, scheduling a second delayed failure call that exercises the in-progress
     * guard.
     */
    public static final AtomicBoolean s_simulateR2SsoInvalidateTwice = new AtomicBoolean( false );

    /**
     * Parameter names used by injectFAQPreference, injectService and injectWhiteBrandedBuild.
     */
    public static String FAQ_PREFERENCE_PARAM = "faqPreference";
    public static String SERVICE_PARAM = "SERVICE";
    public static String WHITEBRANDED_PARAM = "wb";

    /**
     * Two ways to put a value into the URL: append it as an encoded query parameter, or substitute
     * an encoded value for a placeholder token already present in the URL. Both leave the URL
     * untouched and only log when the value is null or empty.
     */
    public enum UrlParamInjectMethod {
        APPEND {
            @Override
            public void inject( StringBuilder url, String paramName, String placeHolder, String value ) {
                if( BaseUtils.isNull( value ) ) {
                    S.log( "UrlParamInjectMethod.APPEND.inject didn't add param " + paramName + " due value is null or empty" );
                    return;
                }
                // APPEND ignores placeHolder; only paramName and the encoded value are written.
                appendParamWithEncodeValue( url, paramName, value );
            }
        },
        REPLACE {
            @Override
            public void inject( StringBuilder url, String paramName, String placeHolder, String value ) {
                if( BaseUtils.isNull( value ) ) {
                    S.log( "UrlParamInjectMethod.REPLACE.inject didn't replace place holder " + placeHolder + " due value is null or empty" );
                    return;
                }
                // REPLACE ignores paramName. For example, a URL ending in "/{conid}" with value
                // "265598" becomes one ending in "/265598".
                replaceString( url, placeHolder, encodeParamValue( value ) );
            }
        }
        ;

        abstract public void inject( StringBuilder url, String paramName, String placeHolder, String value );
    }

    /**
     * Inner class, so each instance belongs to an enclosing RestWebAppUrlLogic. composeURL throws
     * it when no base URL is known, and loadWebappIfReady turns it into error code 300.
     */
    public class URLComposeException
            extends Exception {
        public URLComposeException( String message ) {
            super( message );
        }
    }

    /**
     * Contract for the container that shows the web app. activity() may return null, which
     * onSsoError checks. The boolean from errorHandle decides in handleSsoValidationFailed whether
     * SSO is requested again.
     */
    public interface IRestWebappProvider {
        Activity activity( );
        boolean loadWebApp( WebDrivenUrlHolder urlHolder );

        default boolean errorHandle( int errorCode, String error ) {
            return true;
        }
    }

    /**
     * Reset to false by destroy; this class does not otherwise read or write it.
     */
    public final AtomicBoolean m_webAppCheckFinished = new AtomicBoolean( );

    public final IRestWebappProvider m_webappProvider;
    /**
     * Null when the one-argument constructor is used. composeUrlAndLoadWebapp, composeURL and
     * destroy check for null, but baseUrl() dereferences it directly, so it must be set before
     * baseUrl() is called.
     */
    public RestWebAppDataHolder m_webAppInitData;

    /**
     * Last SSO holder received. null means none yet, which makes loadWebappIfReady start a
     * request. destroy clears it.
     */
    public final AtomicReference< RestWebAppSsoParamsMgr.SsoResponseParamsHolder > m_ssoParams = new AtomicReference<>( null );
    /**
     * Written by loadWebappIfReady just before createWebDrivenUrlHolder and getUrlForLogging()
     * read it.
     */
    public String m_urlForLoading;
    /**
     * True while an SSO re-request started by handleSsoValidationFailed is pending. Both listener
     * callbacks and loadWebappIfReady clear it, so a later failure can start a new attempt.
     */
    public final AtomicBoolean m_ssoRevalidationInProgress = new AtomicBoolean( false );
    /**
     * Counts recovery attempts. Only getAndIncrement touches it, so it is never reset in this
     * class, and once three retries are used every later failure goes straight to the error path.
     */
    public final AtomicInteger m_ssoReloadsCounter = new AtomicInteger( 0 );

    /**
     * Receives the results of every SSO request made by this class, both the initial one and
     * revalidations.
     */
    public final RestWebAppSsoParamsMgr.ISsoParametersListener m_ssoParamsListener
            = new RestWebAppSsoParamsMgr.ISsoParametersListener( ) {

        @Override
        public void onSsoParams( RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoParams ) {
            final RestWebAppSsoParamsMgr.SsoResponseParamsHolder lastNotEmptyHolder = m_ssoParams.get( );
            // Only a change between two holders counts. The first holder ever received gives
            // false, because there is nothing to compare it with.
            final boolean ssoTokenChanged
                    = lastNotEmptyHolder != null && !BaseUtils.equals( lastNotEmptyHolder.xyzabToken( ), ssoParams.xyzabToken( ) );
            if( lastNotEmptyHolder != null ) {
                m_logger.log( String.format( "onSsoParams: SSO token %s", ssoTokenChanged ? "has been changed" : " has not change" ), true );
            }
            // Stored before onSsoParamsReceived runs, because loadWebappIfReady reads m_ssoParams.
            // If the order were swapped it would see the old value or null and request SSO again.
            m_ssoParams.set( ssoParams );
            // onSsoParamsReceived reads m_ssoRevalidationInProgress while it is still set, so a
            // holder that arrives from a revalidation loads with reloadRequired true.
            RestWebAppUrlLogic.this.onSsoParamsReceived( ssoParams, ssoTokenChanged );
            m_ssoRevalidationInProgress.set( false );
        }

        @Override
        public void onSsoError( String error, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode errorCode ) {
            final Activity activity = m_webappProvider.activity( );
            // The error goes to the UI thread with code 100. If there is no activity nothing is
            // shown, but the flag below is still cleared.
            if( activity != null ) {
                activity.runOnUiThread( ( ) -> m_webappProvider.errorHandle( 100, L.getString( R.string.NOTHING_TO_DISPLAY_AT_THIS_TIME ) ) );
            }
            m_ssoRevalidationInProgress.set( false );
            m_logger.err( ".onSsoError Error: " + error + " errorCode: " + errorCode.name( ) );
        }
    };

    /**
     * Leaves m_webAppInitData null. A subclass must supply it before composeURL runs, or
     * composeURL throws URLComposeException.
     */
    public RestWebAppUrlLogic( IRestWebappProvider webAppProvider ) {
        m_webappProvider = webAppProvider;
    }

    public RestWebAppUrlLogic( RestWebAppDataHolder initData, IRestWebappProvider webAppProvider ) {
        m_webAppInitData = initData;
        m_webappProvider = webAppProvider;
    }

    public String baseUrl( ) {
        return m_webAppInitData.baseUrl( );
    }

    /**
     * Used only by composeUrlAndLoadWebapp to choose which SSO parameters to request.
     */
    public RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType( ) {
        return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
    }

    @Override public String loggerName() {
        return "RestWebAppUrlLogic";
    }

    /**
     * No-op hook for subclasses; nothing in this class calls it.
     */
    public void subscribe( ) {
    }

    /**
     * Entry point for loading. The result always comes back through m_ssoParamsListener, so all
     * three branches end in onSsoParams or onSsoError.
     */
    public void composeUrlAndLoadWebapp( ) {
        if( m_webAppInitData != null && m_webAppInitData.skipSsoAuthentication( ) ) {
            // Feeds the no-SSO holder into the listener synchronously, so loading follows the same
            // path as a real SSO response.
            m_ssoParamsListener.onSsoParams( RestWebAppSsoParamsMgr.SsoResponseParamsHolder.NO_SSO_HOLDER );
        } else if( AllowedFeatures.canRequestSSO( ) ) {
            final Activity activity = m_webappProvider.activity( );
            RestWebAppSsoParamsMgr.requestOrGetSsoParams( activity, ssoType( ), m_ssoParamsListener );
        } else {
            // Sends the failure through onSsoError, so the container shows the same error code 100
            // as a failed request.
            m_ssoParamsListener.onSsoError( "Misconfiguration happened. Client can't request SSO but SSO data is require", RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode.MISCONFIGURATION );
            m_logger.log( ".requestSsoParamsAndLoadWebapp skipped - !canRequestSSO", true );
        }
    }

    /**
     * Override point for reacting to tokenChanged. The default passes the current revalidation
     * flag on as reloadRequired.
     */
    public void onSsoParamsReceived( RestWebAppSsoParamsMgr.SsoResponseParamsHolder webAppsSsoParams, boolean tokenChanged ) {
        loadWebappIfReady( m_ssoRevalidationInProgress.get( ) );
    }

    /**
     * Clears the revalidation flag first. With no holder it starts composeUrlAndLoadWebapp, which
     * calls back here through the listener. With a valid holder it composes and loads the URL.
     * With an invalid holder it only logs, and nothing is loaded.
     */
    public void loadWebappIfReady( boolean reloadRequired ) {
        m_ssoRevalidationInProgress.set( false );
        final RestWebAppSsoParamsMgr.SsoResponseParamsHolder actual = m_ssoParams.get( );
        if( actual == null ) {
            composeUrlAndLoadWebapp( );
        } else {
            if( actual.isValid( ) ) {
                try {
                    m_urlForLoading = composeURL( actual ).toString( );
                    final String urlForLogging = getUrlForLogging( );
                    m_webappProvider.loadWebApp( createWebDrivenUrlHolder( reloadRequired ) );
                    m_logger.log( String.format( ".loadWebappIfReady: %s", urlForLogging ), true );
                } catch( URLComposeException e ) {
                    // Error code 300 is delivered on the UI thread, because composition may run on
                    // whatever thread delivered the SSO result.
                    BaseUIUtil.invokeInUiThreadIfNeeded( ( ) -> m_webappProvider.errorHandle( 300, null ) );
                    m_logger.err( ".loadWebappIfReady exception occurred during URL composing: " + e.getMessage( ) );
                }
            } else
                m_logger.err( ".loadWebappIfReady can't load webapp. holder.isValid() = " + actual.isValid( ) );
        }
    }

    /**
     * Pairs the real URL with its log-safe form. reloadRequired tells the container to reload the
     * WebView rather than reuse it.
     */
    public WebDrivenUrlHolder createWebDrivenUrlHolder( boolean reloadRequired ) {
        String urlForLogging = getUrlForLogging( );
        return new WebDrivenUrlHolder( m_urlForLoading, urlForLogging ).webViewReloadRequired( reloadRequired );
    }

    public String getUrlForLogging( ) {
        return getUrlForLogging( m_urlForLoading );
    }

    public String getUrlForLogging( String url ) {
        // Callers log the value returned here rather than the raw URL, so user mentions pass
        // through BaseUIUtil's log helper first.
        return BaseUIUtil.obfuscateUserMentionsForLog( url );
    }

    /**
     * Unregisters the listener only when init data was set. Clearing m_ssoParams makes the next
     * loadWebappIfReady request SSO again.
     */
    public void destroy( ) {
        if( m_webAppInitData != null )
            RestWebAppSsoParamsMgr.unregisterListener( RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, m_ssoParamsListener );
        m_ssoParams.set( null );
        m_webAppCheckFinished.set( false );
    }

    /**
     * Builds base URL + relUrl, then the query parameters in the order below, and always ends with
     * the init data's preformatted extra parameters. With the default switches these are added:
     * the SSO pair, env, client_app, theme, lang, tz, SESSIONID, supportsLeaf, lastMutedReset and
     * nextGenManageAccountConvDepWith. supportsSharing, wb and wbType are added when their feature
     * checks pass.
     */
    public StringBuilder composeURL( RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoParams ) throws URLComposeException {
        String baseUrl = m_webAppInitData != null ? m_webAppInitData.baseUrl( ) : null;
        // Once this check passes, m_webAppInitData is known to be non-null, which the later
        // injectors such as injectSSO and injectCustomParams rely on.
        if( BaseUtils.isNull( baseUrl ) ) {
            throw new URLComposeException( "URL was not found in webapp init data" );
        }
        final String relUrl = m_webAppInitData.relUrl( );
        final StringBuilder webAppUrl = new StringBuilder( baseUrl );
        if( BaseUtils.isNotNull( relUrl ) )
            webAppUrl.append( relUrl );
        if( addSSO( ) )
            injectSSO( webAppUrl, ssoParams );
        if( addEnvironment( ) )
            injectEnvironment( webAppUrl );
        if( addDebug( ) )
            injectDebug( webAppUrl );
        if( addPlatform( ) )
            injectPlatform( webAppUrl );
        if( addOriginator( ) )
            injectOriginator( webAppUrl );
        if( addBuildType( ) )
            injectBuildType( webAppUrl );
        if( addUpgradeState( ) )
            injectUpgradeState( webAppUrl );
        if( addClientInfo() )
            injectClientInfo( webAppUrl );
        if( addAccount( ) )
            injectAccountCode( webAppUrl );
        if( addUserName( ) )
            injectUserName( webAppUrl );
        if( addTheme( ) )
            injectTheme( webAppUrl );
        if( addLanguage( ) )
            injectLanguage( webAppUrl );
        if( addTimeZone( ) )
            injectTimeZone( webAppUrl );
        if( addUserState( ) )
            injectUserState( webAppUrl );
        if( addSessionId( ) )
            injectSessionId( webAppUrl );
        // Has no add switch. It writes only when conid() and injectConidMethod() are both
        // non-null, which is never the case with the defaults.
        injectConid( webAppUrl );
        if( addContext( ) )
            injectContext( webAppUrl );
        if( addFrom( ) )
            injectFrom( webAppUrl );
        if( addNewsId( ) )
            injectNewsId( webAppUrl );
        if( addFAQPreference( ) )
            injectFAQPreference( webAppUrl );
        if( addService( ) )
            injectService( webAppUrl );
        if( addWhiteBrandedBuild( ) )
            injectWhiteBrandedBuild( webAppUrl );
        if( addWhiteBrandedType( ) )
            injectWhiteBrandedType( webAppUrl );
        if( addLeafSupports( ) )
            injectLeafSupport( webAppUrl );
        if( addSharingSupports( ) )
            injectSharingSupport( webAppUrl );
        if( addShowFinLens( ) )
            injectShowFinLens( webAppUrl );
        if( addInputSupport( ) )
            injectInputSupport( webAppUrl );
        if( addLastMutedReset( ) )
            injectLastMutedReset( webAppUrl );
        if( addConvertAndDepositSupport( ) )
            injectConvertAndDepositSupport( webAppUrl );
        if( addSourceParam( ) )
            injectSourceParam( webAppUrl );
        if( addCustomParams( ) )
            injectCustomParams( webAppUrl );
        if( addPrivacyMode( ) )
            injectPrivacyModeParam( webAppUrl );
        if( addTraditionalChineseColors( ) )
            injectTraditionalChineseColorsParam( webAppUrl );
        appendFormattedQueryString( webAppUrl, m_webAppInitData.extraParamsFormatted( ) );
        return webAppUrl;
    }

    /**
     * Returns true when it takes ownership of the error: the context handles SSO and the error
     * equals "sso_validation_failed", ignoring case. Otherwise it returns false so the caller
     * handles the error.
     */
    public boolean handleSsoValidationFailed( final String error, final IWebDrivenContextProvider context ) {
        if( context != null && context.handlesSSO( ) && S.equalsIgnoreCase( error, "sso_validation_failed" ) ) {
            if( BaseDeviceInfo.instance( ).isDailyOrDevBuild( ) && s_simulateR2SsoInvalidateTwice.getAndSet( false ) ) {
                BaseTwsPlatform.invokeInUIThread( ( ) -> handleSsoValidationFailed( error, context ), 100 );
            }
            // getAndSet claims the revalidation atomically. A second failure that arrives while
            // one is pending is reported as handled without doing anything.
            if( m_ssoRevalidationInProgress.getAndSet( true ) ) {
                // SSO validation is already initiated.
                m_logger.log( ".handleSsoValidationFailed SSO validation is in progress already", true );
                return true;
            }
            // Counter values 0, 1 and 2 retry, so the first three failures trigger a re-request
            // and the fourth and later ones show the final error.
            if( m_ssoReloadsCounter.getAndIncrement( ) < 3 ) {
                BaseTwsPlatform.invokeInUIThread( ( ) -> {
                    m_logger.log( ".handleSsoValidationFailed", true );
                    final CookieManager manager = CookieManager.getInstance( );
                    // The SSO re-request is issued only inside this callback, after cookie removal
                    // has finished.
                    manager.removeAllCookies( b -> {
                        m_logger.log( ".handleSsoValidationFailed cookies have been cleaned" );
                        // Code 200 tells the container that authentication is in progress. If it
                        // returns false, the flag is cleared so a later failure can try again.
                        if( m_webappProvider.errorHandle( 200, L.getString( R.string.SESSION_HAS_EXPIRED_AUTHENTICATION_IN_PROGRESS ) ) ) {
                            RestWebAppSsoParamsMgr.requestOrGetSsoParams( m_webappProvider.activity( ), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, m_ssoParamsListener, true );
                        } else {
                            m_logger.err( ".handleSsoValidationFailed webapp container doesn't handle SSO invalidation" );
                            m_ssoRevalidationInProgress.set( false );
                        }
                    } );
                } );
            } else {
                BaseTwsPlatform.invokeInUIThread( ( ) -> {
                    m_logger.log( ".handleSsoValidationFailed thrice", true );
                    // The final error is shown and the flag cleared on the UI thread. The
                    // analytics event below is logged on the calling thread.
                    m_webappProvider.errorHandle( 200, L.getString( R.string.SOMETHING_WENT_WRONG_SSO ) );
                    m_ssoRevalidationInProgress.set( false );
                } );
                final Map< String, String > params = new HashMap<>();
                // The username passes through Analytics.encrypt before it is placed in the event.
                params.put( Analytics.Param.METHOD.id(), Analytics.encrypt( Config.INSTANCE.username( ) ) );
                params.put( Analytics.Param.URL.id(), baseUrl( ) );
                Analytics.logEvent( Analytics.Event.WEBAPP_SSO_VALIDATION_FAILED, params );
            }
            return true;
        }
        return false;
    }

    /**
     * Subclasses enable this by returning a conid. injectConidMethod chooses between appending
     * "conid" and replacing a "{conid}" placeholder.
     */
    public void injectConid(StringBuilder webAppUrl ) {
        final Integer conid = conid( );
        final UrlParamInjectMethod injectMethod = injectConidMethod( );
        if( conid != null && injectMethod != null )
            injectMethod.inject( webAppUrl, "conid", "{conid}", conid.toString( ) );
    }

    public Integer conid( ) { return null; }

    /**
     * Returning null suppresses the conid, even when one is available.
     */
    public UrlParamInjectMethod injectConidMethod( ) { return UrlParamInjectMethod.APPEND; }

    public boolean addAccount( ) { return false; }

    /**
     * The placeholder "{account}" is used only when injectAccountMethod returns REPLACE.
     */
    public void injectAccountCode( StringBuilder webAppUrl ) {
        injectAccountMethod( ).inject( webAppUrl, "account", "{account}", accountCode( ) );
    }

    /**
     * Returns "" when there is no account. "All" accounts and entries that are not real accounts
     * go through the two hooks below, whose defaults return the plain account code.
     */
    public String accountCode( ) {
        Account account = account( );
        if( account == null ) return "";

        String accountCode = account.accountCode( );
        if( account.isAll( ) )
            accountCode = accountCodeForAllAccounts( account );
        else if( !account.isAccount( ) )
            accountCode = accountCodeForNonAccounts( account );
        return accountCode;
    }

    public String accountCodeForAllAccounts( Account account ) { return account.accountCode(); }

    public String accountCodeForNonAccounts( Account account ) { return account.accountCode(); }

    public UrlParamInjectMethod injectAccountMethod( ) { return UrlParamInjectMethod.APPEND; }

    public boolean addUserName( ) { return false; }

    public void injectUserName( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "userName", userName( ) );
    }

    public boolean addTimeZone( ) { return true; }

    /**
     * Writes the zone ID, for example "Europe/London", under a parameter name that subclasses can
     * change.
     */
    public void injectTimeZone( StringBuilder webAppUrl ) {
        appendParamWithEncodeValue( webAppUrl, getTimeZoneParamName( ), timeZone( ).getID( ) );
    }

    public boolean addUserState( ) { return false; }

    public void injectUserState( StringBuilder webAppUrl ) {
        final LensStatesManager.UserState userState = userState( );
        // The parameter is written only when the lens user state is defined.
        if( LensStatesManager.UserState.defined( userState ) )
            appendParam( webAppUrl, "userState", userState.codeName( ) );
    }

    public boolean addOriginator( ) { return false; }

    public void injectOriginator( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "originator", originator( ) );
    }

    public boolean addBuildType( ) { return false; }

    public void injectBuildType( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "build", buildType( ) );
    }

    public boolean addUpgradeState( ) { return false; }

    public void injectUpgradeState( StringBuilder webAppUrl ) {
        // Writes 1 only when the platform reports UpgradeState.UPGRADE; every other state writes
        // 0.
        final int upgraded = BaseTwsPlatform.upgradeState( ) == BaseTwsPlatform.UpgradeState.UPGRADE ? 1 : 0;
        appendParam( webAppUrl, "isaupgraded", upgraded );
    }

    public boolean addSessionId( ) { return true; }

    public void injectSessionId( StringBuilder webAppUrl ) {
        appendParamWithEncodeValue( webAppUrl, "SESSIONID", sessionId( ) );
    }

    public boolean addTheme( ) { return true; }

    public void injectTheme( StringBuilder webAppUrl ) {
        // The theme is read from the shared app instance used as the Context.
        appendParamWithEncodeValue( webAppUrl, "theme", theme( SharedFactory.getTwsApp(  ).instance( ) ) );
    }

    public boolean addLanguage( ) { return true; }

    public void injectLanguage( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "lang", language( ) );
    }

    public boolean addSSO( ) { return true; }

    /**
     * Does nothing when SSO is skipped. An invalid holder is only logged, so the URL then carries
     * no USERID or XYZAB.
     */
    public void injectSSO(StringBuilder webAppUrl, RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoParams ) {
        if( !m_webAppInitData.skipSsoAuthentication( ) ) {
            if( ssoParams.isValid( ) ) {
                appendParam( webAppUrl, "USERID", ssoParams.userId( ) );
                appendParam( webAppUrl, "XYZAB", ssoParams.xyzabToken( ) );
            } else
                m_logger.err( ".injectSSO: holder is invalid" );
        }
    }

    public boolean addEnvironment( ) { return true; }

    public void injectEnvironment( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "env", environment( ) );
    }

    public boolean addClientInfo() { return true; }

    public void injectClientInfo( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "client_app", clientInfo() );
    }

    public boolean addContext() { return false; }

    public void injectContext( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "context", context() );
    }

    public String context() { return null; }

    public boolean addFrom() { return false; }

    public void injectFrom( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "from", from() );
    }

    public String from() { return null; }

    public boolean addNewsId() { return false; }

    public void injectNewsId( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "newsId", newsId() );
    }

    public String newsId() { return null; }

    public boolean addFAQPreference() { return false; }

    public void injectFAQPreference( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, FAQ_PREFERENCE_PARAM, faqPreference() );
    }

    public boolean addService() { return false; }

    public void injectService( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, SERVICE_PARAM, service() );
    }

    public void injectWhiteBrandedBuild( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, WHITEBRANDED_PARAM, whiteLabeledClient( ) );
    }

    public void injectWhiteBrandedType( StringBuilder webAppUrl ) {
        final String wbType = BuildId.WB_TYPE;
        // Lowercased here. addWhiteBrandedType already requires a non-null WB_TYPE, so the null
        // branch matters only if a subclass changes that switch.
        appendParam( webAppUrl, "wbType", wbType != null ? wbType.toLowerCase() : null );
    }

    public boolean addLeafSupports() { return true; }

    public void injectLeafSupport( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "supportsLeaf",  Boolean.TRUE);
    }

    /**
     * Sharing support is advertised only when social media sharing is an allowed feature.
     */
    public boolean addSharingSupports() { return Control.instance().allowedFeatures().allowSocialMediaSharing(); }

    public void injectSharingSupport( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "supportsSharing", Boolean.TRUE );
    }

    public boolean addShowFinLens() { return false; }

    public void injectShowFinLens( StringBuilder webAppUrl ) {
        appendParam(  webAppUrl, "showFinLens", showFinLens( ) );
    }

    public boolean addInputSupport() { return false; }

    public void injectInputSupport( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "supportsInput", Boolean.TRUE );
    }

    public boolean addLastMutedReset() { return true; }

    public void injectLastMutedReset( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "lastMutedReset", lastMutedResetTime( ) );
    }

    public boolean addConvertAndDepositSupport( ) { return true; }
    public void injectConvertAndDepositSupport( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "nextGenManageAccountConvDepWith", 1 );
    }

    public boolean addSourceParam() { return false; }

    public void injectSourceParam( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "source", AppType.currentApp().srcSite( ) );
    }

    public boolean addCustomParams() { return false; }

    public void injectCustomParams( StringBuilder webAppUrl ) {
        // Entries come from the init data's URI query map. Nothing is written when the map is null
        // or empty.
        final Map< String, Object > customParams = m_webAppInitData.uriQuery();
        if( !BaseUtils.isNull( customParams ) ) appendParams( webAppUrl, customParams, true );
    }

    public boolean addPrivacyMode() { return false; }

    public void injectPrivacyModeParam(  StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "privacyMode", privacyModeParamValue( ) );
    }

    public boolean addTraditionalChineseColors() { return false; }

    public void injectTraditionalChineseColorsParam(  StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "traditionalChineseColors", traditionalChineseColorsParamValue() );
    }

    public boolean addDebug( ) { return false; }

    public void injectDebug( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "debug", debug( ) );
    }

    public String debug( ) {
        // "true" on daily or dev builds, otherwise null.
        return ADeviceInfo.isDailyOrDev( ) ? "true" : null;
    }

    public boolean addPlatform( ) { return false; }

    public void injectPlatform( StringBuilder webAppUrl ) {
        appendParam( webAppUrl, "platform", platform( ) );
    }

    public String platform( ) { return "aTWS"; }

    public String originator( ) { return BaseDeviceInfo.instance( ).buildId(); }

    /**
     * Returns "nightly" when the configured farm name contains "nightly" or the forcing flag is
     * set, otherwise null.
     */
    public String environment() {
        String result = null;
        if( BaseUtils.notNull( Config.INSTANCE.farm( ) ).contains( "nightly" ) || AllowedFeatures.s_forceSendNightlyInR2URL.get( ) )
            result = "nightly";
        return result;
    }

    public String buildType() { return ADeviceInfo.isDailyOrDev( ) ? "daily" : "production" ; }

    public String service () { return null; }

    public String language() {
        return LanguageManager.getCurrentAppLang();
    }

    public Account account() { return Control.instance().account(); }

    public TimeZone timeZone() { return TimeZone.getDefault(); }

    public LensStatesManager.UserState userState() { return LensStatesManager.getInstance().currentUserState(); }

    public String getTimeZoneParamName() { return "tz"; }

    public String sessionId() { return Control.instance().ccpSessionId(); }

    public String theme( Context context ) {
        return TwsThemeUtils.themeToStream( context );
    }

    public String clientInfo() {
        return AssoAuthenticator.clientAppInfo();
    }

    /**
     * Impact builds get "globaltrader" when global trader is enabled and "impact" otherwise. Every
     * other build gets null.
     */
    public String faqPreference( ) {
        if( AllowedFeatures.impactBuild() ) {
            if( AllowedFeatures.globalTrader() )
                return "globaltrader";
            else
                return "impact";
        }
        return null;
    }

    public String showFinLens() {
        // "true" when the fin lens feature is allowed, otherwise null.
        return Control.instance().allowedFeatures().allowFinLens() ? Boolean.TRUE.toString() : null;
    }

    public boolean addWhiteBrandedBuild() { return Control.whiteLabeled(); }

    /**
     * The type is sent only for white-labeled builds that also define WB_TYPE.
     */
    public boolean addWhiteBrandedType() { return addWhiteBrandedBuild() && BuildId.WB_TYPE != null; }

    /**
     * "1" for white-labeled builds, otherwise null.
     */
    public String whiteLabeledClient() {
        Control.instance( );
        final boolean wb = Control.whiteLabeled( );
        return wb ? "1" : null;
    }

    public Long lastMutedResetTime( ) {
        final IUserPersistentStorage persistentStorage = UserPersistentStorage.instance( );
        // Gives null when no user storage instance exists.
        return persistentStorage != null ? persistentStorage.webappsMutedMessagesTime( ) : null;
    }

    /**
     * Always "true" or "false", never null, unlike debug() or showFinLens().
     */
    public String privacyModeParamValue( ) {
        return Config.INSTANCE.privacyMode( ) ? "true" : "false";
    }

    /**
     * "true" when inverted tick colors are configured, otherwise "false".
     */
    public String traditionalChineseColorsParamValue( ) {
        return Config.INSTANCE.invertedTickColors( ) ? "true" : "false";
    }
}
