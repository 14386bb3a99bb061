/*
 * Connects the login protocol callbacks inherited from LoginProcessor to the shared Control
 * object. Most callbacks forward to control.m_loginListener; others store state on Control, turn
 * failures into ErrorReason values, or build the auth-complete acknowledgement. On login, onLogin
 * merges the received account allocations and then runs a LoginTask, which copies the login
 * context's session settings into Control and finally notifies the listener. Work goes to
 * control.m_worker when one exists and otherwise runs on the calling thread. If the previously
 * selected account is missing, the LoginTask is deferred once by 1.5 s on a daemon Timer.
 */
package control;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import chart.CapabilityRecords;

import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.persistent.Config;
import com.connection.auth2.AuthTokenType;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.BaseBingoProcessor;
import com.connection.auth2.BasePlatinumProcessor;
import com.connection.auth2.ITstAuthProcessor;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.ShortTokenHashBuilder;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.jauthentication.NSMsg;
import com.connection.util.BaseError;
import com.connection.util.BaseUtils;
import com.ib.auth.AuthToken;

import command.ICommand;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import lang.ClMobileTws;

import login.ILoginContext;
import login.ILoginListener;
import login.IReadOnlyAccessStateListener;
import login.LoginMessage;
import login.LoginProcessor;
import login.UserCredentials;

import messages.MessageProxy;
import messages.tags.FixTags;

import storage.manager.CloudStorageManager;

import utils.BaseDeviceInfo;
import utils.CoreSettings;
import utils.S;

class ControlLoginProcessor extends LoginProcessor
{
    /**
     * Daemon timer that holds a deferred LoginTask. It is replaced on each deferral and is
     * cancelled and nulled by LoginTask.cleanup.
     */
    private Timer m_timer;
    /**
     * The LoginTask created by the latest onLogin. Its own cleanup sets this back to null when it
     * finishes.
     */
    LoginTask m_loginTask;
    final Control control;
    /**
     * Credentials given at construction. LoginTask writes the paper user name and the alias user
     * name into this object, while userCredentials() passes it through control.getUserCredentials.
     */
    private final UserCredentials userCredentials;

    ControlLoginProcessor( final Control control, final UserCredentials userCredentials )
    {
        this.control = control;
        this.userCredentials = userCredentials;
    }

    @Override
    public UserCredentials userCredentials()
    {
        // Resolution is left to Control, with the constructor's credentials as its input.
        return control.getUserCredentials( userCredentials );
    }

    @Override
    public String deviceID()
    {
        // The same hardware info string is the base of the ST device info built in
        // produceStFromTstIfNeeded.
        return BaseDeviceInfo.instance().hardwareInfo();
    }

    @Override
    public void showBingoDialog( BaseBingoProcessor processor )
    {
        control.m_loginListener.showBingoDialog( processor );
    }

    @Override
    public void showMobileAuthenticatorDialog( BaseAuthProcessor processor,
                                               AuthenticationMessageSWTK.SwtkConfig swtkConfig )
    {
        control.m_loginListener.showMobileAuthenticatorDialog( processor, swtkConfig );
    }

    @Override
    public void showPlatinumDialog( BasePlatinumProcessor processor )
    {
        // Before the dialog opens, the token protocol list is scanned for IB_KEY_ANDROID. Only on
        // a match are the processor's challenge and the current time stored on Control, and the
        // break stops at the first match. A null list skips the scan and the stored challenge is
        // left as it was.
        final List<AuthToken> tokens = processor.tokensProtocolList();
        if( tokens != null )
        {
            for( AuthToken token : tokens )
            {
                if( token.equals( AuthToken.IB_KEY_ANDROID ) )
                {
                    String challenge = processor.challenge();
                    control.m_logger.err( "save last sdsa challenge: " + challenge );
                    control.m_lastSdsaChallenge = challenge;
                    control.m_lastSdsaChallengeTime = System.currentTimeMillis();
                    break;
                }
            }
        }

        // The dialog is shown in every case, whether or not a challenge was recorded.
        control.m_loginListener.showPlatinumDialog( processor );
    }

    @Override
    public void passwordExpiry( long secondsUntilPasswordChange )
    {
        control.m_loginListener.passwordExpiry( secondsUntilPasswordChange );
        // The stored challenge is cleared after the expiry is reported, as on every other end of a
        // login attempt.
        cleanSdsaChallenge();
    }

    /**
     * Resets the challenge and its timestamp together, so a null challenge always pairs with a
     * time of 0. It is called from passwordExpiry, fail, authError and onLogin.
     */
    private void cleanSdsaChallenge()
    {
        control.m_lastSdsaChallenge = null;
        control.m_lastSdsaChallengeTime = 0L;
    }

    @Override
    public void showTemporaryDialog( BaseAuthProcessor processor )
    {
        control.m_loginListener.showTemporaryDialog( processor );
    }

    @Override
    public void showSelectAuthTokenDialog( BaseAuthTokenSelectProcessor processor )
    {
        control.m_loginListener.showSelectAuthTokenDialog( processor );
    }

    @Override
    public void migrateFromStToTst( ITstAuthProcessor processor )
    {
        control.m_loginListener.reAuthWithToken( processor );
    }

    @Override
    public LoadedTokenDataList allAvailableTokens()
    {
        return control.m_loginListener.allAvailableTokens( LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence );
    }

    @Override
    public void receivedSMSPassthru()
    {
        final Control ctrl = Control.instance();
        // Resumes the auth timeout monitor through the Control.instance() singleton, not through
        // the control field, and does so before the listener is told.
        ctrl.connection().authTimeoutMonitor().resume();

        control.m_loginListener.receivedSMSPassthru();
    }

    @Override
    public void fail( BaseError e )
    {
        // The base processor handles the error first. The error is then logged and sent to the
        // listener together with the current auth params, and the SDSA challenge is cleared.
        super.fail( e );

        control.m_logger.err( e );
        control.m_loginListener.error( e, authParams() );
        cleanSdsaChallenge();
    }

    @Override
    public void onAuthMessage()
    {
        control.m_loginListener.onAuthMessage();
    }

    @Override
    public void authParams( String authParams, Map tokenLifetimes )
    {
        // Applies only to a session that is already logged in. If fewer than
        // AUTH_AFTER_SEAMLESS_TIMEOUT ms have passed since seamless auth, the login fails with
        // SILENT and the new params never reach the base class. At the limit or later, the params
        // are processed normally.
        if( control.m_loggedIn )
        {
            long seamlessTimeout = BaseClient.getPassedFromSeamless();
            if( seamlessTimeout < Control.AUTH_AFTER_SEAMLESS_TIMEOUT )
            {
                // collapsing to login screen
                control.m_logger.log( "collapse to the login screen. " + seamlessTimeout + "ms passed from seamless auth", true );
                fail( ErrorReason.SILENT );
                return;
            }
        }

        super.authParams( authParams, tokenLifetimes );
    }

    @Override
    public void wrongPassword( MobileAuthParams mobileAuthParams )
    {
        // Demo and free users get only a warning, and no failure is raised for them.
        if( !userCredentials.isDemoUser() && !userCredentials.isFreeUser() )
        {
            // A null mobileAuthParams or null config leaves the reason as LOGIN_FAILED.
            BaseAuthenticationHandler.AuthConfig config = mobileAuthParams != null ? mobileAuthParams.config() : null;
            ErrorReason reason = ErrorReason.LOGIN_FAILED;
            if( config != null )
            {
                int chosenAuth = config.soft();
                // Password-auth-possible is checked first, so it wins whatever soft() is.
                // Otherwise soft() equal to the TST code gives TST_LOGIN_FAILED and the PERMANENT
                // code gives READ_ONLY_LOGIN_FAILED. Any other code keeps LOGIN_FAILED.
                if( config.isPwdAuthPossible() )
                {
                    reason = ErrorReason.INVALID_USR_OR_PWD;
                }
                else if( chosenAuth == AuthTokenType.TST.code() )
                {
                    reason = ErrorReason.TST_LOGIN_FAILED;
                }
                else if( chosenAuth == AuthTokenType.PERMANENT.code() )
                {
                    reason = ErrorReason.READ_ONLY_LOGIN_FAILED;
                }
            }
            fail( reason );
        }
        else
        {
            S.warning( "wrongPassword but user is DEMO or FREE - ignoring" );
        }
    }

    @Override
    public void reconnectUsingSsl()
    {
        // An SSL requirement is treated as a failure, with the server reason
        // NSE_USER_REQUIRES_SSL.
        fail( ServerErrorReason.NSE_USER_REQUIRES_SSL );
    }

    @Override
    public void redirect( String hostPort )
    {
        // Only the log line depends on extended logging. The redirect is always forwarded.
        if( control.m_logger.extLogEnabled() )
        {
            control.m_logger.log( "redirect: host/port=" + hostPort );
        }
        control.m_loginListener.redirect( hostPort );
    }

    /**
     * Merges the new allocations into control.m_allocatDataHolder and returns false only when an
     * account was already selected and it is not in the merged global list. A false result makes
     * onLogin defer the LoginTask. When an earlier account list existed, it also records on
     * loginTask the accounts whose pending flag changed. If no earlier list existed, loginTask's
     * changed list stays null.
     */
    private boolean parseAllocationsList( final AllocationDataHolder allocatDataHolder, final String baseSsoAccountName, final LoginTask loginTask )
    {
        List<Account> oldListAccounts = null;

        // Only the first ACCOUNT allocation entry is used for the old snapshot.
        final List<AllocationDetailsHolder> alloc_curr = control.m_allocatDataHolder.find( AllocationDetailsHolder.AllocationType.ACCOUNT );
        if( !S.isNull( alloc_curr ) )
        {
            // A copy is taken so that the comparison below sees the accounts as they were before
            // updateAllocations.
            oldListAccounts = new ArrayList<>( alloc_curr.get( 0 ).accounts() );
        }

        control.m_allocatDataHolder.updateAllocations( allocatDataHolder );

        boolean ok = true;
        if( control.m_account == null )
        {
            // With no account selected yet, the holder's default account is used and ok stays
            // true.
            control.m_account = control.m_allocatDataHolder.defaultAccount();
        }
        else
        {
            final List<Account> newListAccounts = control.m_allocatDataHolder.createGlobalAccountsList();
            // Membership relies on Account.equals through indexOf.
            ok = newListAccounts.indexOf( control.m_account ) >= 0;
            if( !ok )
            {
                S.warning( "Previously selected account [" + control.m_account + "] is not arrived in new account list. Maybe it will arrive later." );
            }
        }

        if( BaseUtils.isNotNull( baseSsoAccountName ) )
        {
            // The base SSO account is found by name, or created if not found.
            control.m_baseSsoAccount = AllocationDataHolder.findAccountOrCreate( baseSsoAccountName, AllocationDetailsHolder.SearchBy.NAME );
        }

        // если хоть какие-то аккаунты были, найти изменившиеся
        if( !S.isNull( oldListAccounts ) )
        {
            final List<Account> diff = new ArrayList<>();
            // The diff walks the incoming holder's list, not Control's merged list.
            final List<Account> newListAccounts = allocatDataHolder.createGlobalAccountsList();
            for( int i = 0; i < newListAccounts.size(); i++ )
            {
                Account account = newListAccounts.get( i );
                // An account in both lists is a diff only if isPending differs. For example, A
                // pending in the old list and not pending in the new list is added. An account B
                // that is only in the new list is skipped because old is null.
                int idx = oldListAccounts.indexOf( account );
                Account old = idx >= 0 ? oldListAccounts.get( idx ) : null;
                if( old != null && old.isPending() != account.isPending() )
                {
                    diff.add( account );
                }
            }
            loginTask.setChangedAccounts( diff );
        }

        return ok;
    }

    @Override
    public void onLogin( final ILoginContext loginContext )
    {
        final String authSessToken = loginContext.authSessionTokenName();
        // The resume telemetry path needs both the server resume auth params and a session token
        // name. Each mask id falls back to 0 when the token type is unknown or no token is held.
        if( BaseUtils.isNotNull( authParams().serverResumeAuthParams() ) && BaseUtils.isNotNull( authSessToken ) )
        {
            final XYZSessionTokenType authSessTokenType = XYZSessionTokenType.byName( authSessToken );
            final long currentToken = authSessTokenType != null ? authSessTokenType.xyzMaskId() : 0L;
            final XYZSessionToken currentK = AuthenticationHandler.k();
            final long sentNaxosToken = currentK != null ? currentK.tokenType().xyzMaskId() : 0L;

            LoginTelemetryManager.getInstance().loginMsgRespOnResume( sentNaxosToken, currentToken );
        }
        else
        {
            LoginTelemetryManager.getInstance().loginMsgResp();
        }

        final Runnable loginTask = () ->
        {
            // The LoginTask constructor already applies the login's allowed features, before the
            // allocations are parsed.
            m_loginTask = new LoginTask( loginContext );

            if( parseAllocationsList( loginContext.allocationHolder(), loginContext.baseSsoAccount(), m_loginTask ) )
            {
                m_loginTask.onLogin();
            }
            else
            {
                // With account-on-demand, the first account is selected on the UI thread right
                // away, while the full login stays deferred.
                if( control.allowedFeatures().allowAccountOnDemand() )
                {
                    control.m_loginListener.invokeInUIThread( () ->
                    {
                        control.selectAccount( control.m_allocatDataHolder.firstAccount(), true );
                    } );
                }
                // Any earlier timer is cancelled, so at most one deferred task is pending. After
                // 1500 ms, run() queues onLogin without checking the selected account again.
                if( m_timer != null )
                {
                    m_timer.cancel();
                }
                m_timer = new Timer( "Previously selected account snooze", true /*isDaemon*/ );
                m_timer.schedule( m_loginTask, 1500 );
            }
        };

        // The task is queued on the worker when one exists; otherwise it runs inline on the
        // caller's thread.
        if( control.m_worker != null )
        {
            control.m_worker.registerTask( loginTask );
        }
        else
        {
            loginTask.run();
        }

        // The challenge is cleared at once, which can happen before the queued login task has run.
        cleanSdsaChallenge();
    }

    @Override
    public void onCompetition( String msg )
    {
        control.m_logger.log( "Allow competition: " + control.m_allowCompetition, true );

        // Competition is accepted only while m_allowCompetition is set. LoginTask.onLogin resets
        // it to false on each completed login, and otherwise the session is failed with
        // DISCONNECTED_BY_CONCURRENT.
        if( control.m_allowCompetition )
        {
            control.m_loginListener.onCompetition( msg );
        }
        else
        {
            control.m_logger.err( "Concurrent it the middle of app session detected! Closing session." );
            fail( ErrorReason.DISCONNECTED_BY_CONCURRENT );
        }
    }

    @Override
    public void authCompleted()
    {
        ICommand command = control.findLoginCommand();
        LoginTelemetryManager.getInstance().nsFixStart();

        final MobileAuthParams mobileAuthParams = authParams();

        // If the token from AuthenticationHandler.k() is a TST token and an ST was requested, the
        // derived ST becomes the source for the short hashes. Here the ST is used only for hashing
        // and is not stored.
        XYZSessionToken toShorten = AuthenticationHandler.k();
        final XYZSessionToken K = produceStFromTstIfNeeded( toShorten );
        if( K != null )
        {
            toShorten = K;
        }

        final String shortTokens;
        // Short hashes are built only when a token exists and NSMsg supports them; otherwise null
        // is sent.
        if( toShorten != null && NSMsg.supportsShortTokenHashes() )
        {
            final long masks = authParams().publishTokens();
            final ShortTokenHashBuilder hashBuilder = ShortTokenHashBuilder.custom();
            // Each token type whose mask bit is set in publishTokens adds one converted token. For
            // example, a mask holding the SOFT and TST bits adds two tokens and skips PERM.
            if( ( XYZSessionTokenType.SOFT_TOKEN.xyzMaskId() & masks ) > 0L )
            {
                hashBuilder.token( AuthTokenUtilities.convertToken( toShorten, XYZSessionTokenType.SOFT_TOKEN ) );
            }
            if( ( XYZSessionTokenType.PERM_TOKEN.xyzMaskId() & masks ) > 0L )
            {
                hashBuilder.token( AuthTokenUtilities.convertToken( toShorten, XYZSessionTokenType.PERM_TOKEN ) );
            }
            if( ( XYZSessionTokenType.TST_TOKEN.xyzMaskId() & masks ) > 0L )
            {
                hashBuilder.token( AuthTokenUtilities.convertToken( toShorten, XYZSessionTokenType.TST_TOKEN ) );
            }
            shortTokens = hashBuilder.build();
        }
        else
        {
            shortTokens = null;
        }

        // The acknowledgement is sent together with the login command found on Control.
        control.sendMessage( LoginMessage.createAuthCompleteAckResponse( mobileAuthParams, shortTokens ), command );
    }

    @Override
    public boolean allowCompetition()
    {
        return control.m_allowCompetition;
    }

    @Override
    public void username( final String username )
    {
        control.m_userName = username;
    }

    @Override
    public void loginProgress( int progress )
    {
        control.m_loginListener.onLoginProgress( progress );
    }

    @Override
    public void authError( final String errorMessage )
    {
        // Logs first, then forwards the message with the current auth params, then clears the
        // challenge.
        logProtocolK( "Auth error while k set:" );

        control.m_loginListener.authError( errorMessage, authParams() );
        cleanSdsaChallenge();
    }

    @Override
    public void authParams( String authParams, Map tokenLifetimes, String altAuthParams, Integer altTokenLifetime )
    {
        // The login-message send time is reset as soon as any auth params arrive.
        control.m_loginMsgSentTime = 0L;

        // This is a simulation switch. Params are split on ';' and, when field 2 is not "1", field
        // 2 is set to "1" and field 4 to "0". For example, "a;b;0;c;d" becomes "a;b;1;c;0". At
        // least five fields are expected when field 2 differs. Both strings are logged as a
        // warning.
        if( CoreSettings.simulateCcpPwdLogin() )
        {
            final String rawDataStr = authParams;
            final String[] authParamParts = rawDataStr.split( ";" );
            if( !BaseUtils.equals( authParamParts[ 2 ], "1" ) )
            {
                authParamParts[ 2 ] = "1";
                authParamParts[ 4 ] = "0";
                authParams = Arrays.stream( authParamParts ).collect( Collectors.joining( ";" ) );
                S.warning( String.format( "Control.authParams->simulation: replaced auth params \"%s\" by \"%s\"", rawDataStr, authParams ) );
            }
        }
        // The possibly rewritten params then take the normal base path.
        super.authParams( authParams, tokenLifetimes, altAuthParams, altTokenLifetime );
    }

    @Override
    public void onAuthStarted( BaseAuthenticationHandler.AuthConfig authConfig )
    {
        control.m_loginListener.onAuthStarted( authConfig );
    }

    @Override
    public boolean allowReconnect()
    {
        return control.m_loginListener.allowReconnect();
    }

    @Override
    public void onAccountsUpdate( MessageProxy msg )
    {
        final Runnable updateAccounts;
        // A message with ACCOUNT_CONFIGS goes wholly to control.handleAccountConfigs. Any other
        // message is parsed into an AllocationDataHolder at once on the calling thread and applied
        // later inside the task.
        if( !BaseUtils.isNull( FixTags.ACCOUNT_CONFIGS.get( msg.idMap() ) ) )
        {
            updateAccounts = new Runnable()
            {
                @Override
                public void run()
                {
                    control.handleAccountConfigs( msg );
                }
            };
        }
        else
        {
            final AllocationDataHolder allocatDataHolder = new AllocationDataHolder( msg );
            updateAccounts = new Runnable()
            {
                @Override
                public void run()
                {
                    // Non-applicants merge the new allocations. Applicants instead have the
                    // internal allocation data cleaned with CLEAN_ON_DISCONNECT.
                    if( !control.m_allowedFeatures.isApplicant() )
                    {
                        control.m_allocatDataHolder.updateAllocations( allocatDataHolder );
                    }
                    else
                    {
                        control.m_allocatDataHolder.cleanupInternal( AllocationDataHolder.CleanUpCommand.CLEAN_ON_DISCONNECT );
                    }

                    // If the current account does not pass isThinOk against the new list, the
                    // first new account is selected. Otherwise the allocations are merged in this
                    // branch as well, so non-applicants get the same data merged a second time.
                    if( !control.m_account.isThinOk( allocatDataHolder.createGlobalAccountsList() ) )
                    {
                        control.selectAccount( allocatDataHolder.firstAccount(), true );
                    }
                    else
                    {
                        control.m_allocatDataHolder.updateAllocations( allocatDataHolder );
                    }
                }
            };
        }

        // The task is queued on the worker when one exists; otherwise it runs inline.
        if( control.m_worker != null )
        {
            control.m_worker.registerTask( updateAccounts );
        }
        else
        {
            updateAccounts.run();
        }
    }

    /**
     * Returns a new ST only when the given token is a TST token and either no auth params exist or
     * an ST was requested for publishing. In every other case, and when generation returns null,
     * it returns null and logs why. The ST's device info is the hardware info plus the SOFT_TOKEN
     * suffix. Both tokens are logged only when logAuthSecrets is on.
     */
    final private XYZSessionToken produceStFromTstIfNeeded( XYZSessionToken xyzSessionToken )
    {
        if( xyzSessionToken != null && xyzSessionToken.tokenType().isTstToken() )
        {
            final MobileAuthParams mobileAuthParams = authParams();
            if( mobileAuthParams == null || mobileAuthParams.requestedStToPublish() )
            {
                final String stDeviceInfo = BaseDeviceInfo.instance().hardwareInfo() + XYZSessionTokenType.SOFT_TOKEN.hardwareInfoSuffix();

                XYZSessionToken newK = xyzSessionToken.generateTstStToken( stDeviceInfo );
                if( newK != null )
                {
                    if( AuthenticationHandler.logAuthSecrets() )
                    {
                        control.m_logger.log( String.format( "Produced ST on TST: originalToken=%s newToken=%s", xyzSessionToken, newK ), true );
                    }
                    return newK;
                }
                control.m_logger.err( "Control.produceStFromTst: failed to Produced ST on TST" );
            }
            else
            {
                control.m_logger.err( "Control.produceStFromTst skipped since was no request to publish. MobileAuthParams:" + mobileAuthParams );
            }
        }
        return null;
    }

    /**
     * A TimerTask, so the same object can run at once through onLogin or be deferred on m_timer
     * through run(). It captures the feature state from before the login so a read-only switch can
     * be found.
     */
    class LoginTask extends TimerTask
    {
        private final ILoginContext m_loginContext;
        /**
         * Read in the constructor before setFeatures, so it holds the pre-login value.
         */
        private final boolean m_wasInitialized;
        /**
         * True when the session was read-write before this login's features were applied.
         */
        private final boolean m_wasLoggedInRW;
        /**
         * Raw list of Account objects set by parseAllocationsList. It stays null when there was no
         * earlier account list.
         */
        private List m_changedAccounts;

        private LoginTask( final ILoginContext loginContext )
        {
            m_loginContext = loginContext;
            m_wasInitialized = control.m_allowedFeatures.initialized();
            m_wasLoggedInRW = !control.m_allowedFeatures.readOnlyAccess();

            // Both listeners are started before setFeatures, and the two snapshot fields are read
            // before it too.
            CdSectionWrapperId.startListenAllowedFeatures();
            ChartAdapter.startListenAllowedFeatures();
            control.m_allowedFeatures.setFeatures( loginContext.allowedFeatures() );
            Config.INSTANCE.initLiteProUser();
        }

        public void setChangedAccounts( final List changedAccounts )
        {
            m_changedAccounts = changedAccounts;
        }

        /**
         * Cancelling the timer here is allowed even when this task is the one running on it,
         * because Timer.cancel does not stop a task that is already executing.
         */
        private void cleanup()
        {
            m_loginTask = null;
            if( m_timer != null )
            {
                m_timer.cancel();
                m_timer = null;
            }
        }

        void onLogin()
        {
            final String authSessToken = m_loginContext.authSessionTokenName();
            // The token update on resume runs through BaseTelemetryManager.execute whenever the
            // context names a session token.
            if( BaseUtils.isNotNull( authSessToken ) )
            {
                BaseTelemetryManager.execute( () ->
                {
                    updateTokenOnResumeIfNeededOrLogoutIfFailed( authSessToken );
                } );
            }

            // Listeners for each changed account are notified before the reset-password task and
            // the account-list listeners.
            if( m_changedAccounts != null )
            {
                for( Iterator iter = m_changedAccounts.iterator(); iter.hasNext(); )
                {
                    final Account account = ( Account ) iter.next();
                    control.notifyAccountUpdateListeners( account );
                }
            }

            // The reset-password task runs only for non-applicants and only when one is set.
            final Runnable onUpdateFinished = !control.allowedFeatures().isApplicant() ? control.m_resetPwdTask : null;
            if( onUpdateFinished != null )
            {
                onUpdateFinished.run();
            }

            // notify account list update listeners
            control.notifyAccountListUpdateListeners();

            // drop the flag regardless of its current value
            control.m_loginMsgSentTime = 0L;
            // Marking the session logged in enables the seamless-timeout check in authParams on
            // later logins.
            control.m_loggedIn = true;
            control.m_disconnectInBackground = false;
            control.setServerName( m_loginContext.serverName() );
            control.setServerBuildAndRev( m_loginContext.serverBuildAndRev() );
            Config.INSTANCE.serverBuildAndRev( m_loginContext.serverBuildAndRev() );
            control.m_waterMark = m_loginContext.waterMark();
            control.m_chartCapabilities = new CapabilityRecords( m_loginContext.availableChartPeriods() );
            control.m_predefinedContracts = m_loginContext.predefinedContracts();
            control.m_readOnlyAccessBackendState = m_loginContext.readOnlyAccessBackendState();
            // The heartbeat values are multiplied by 1000; for example, 30 becomes 30000.
            control.m_heartbeatInterval = m_loginContext.heartbeatInterval() * 1000;
            control.m_heartbeatTimeout = m_loginContext.heartbeatTimeout() * 1000;
            int snapshotRefreshTimeout = m_loginContext.snapshotRefreshTimeout();
            // A snapshot refresh timeout of zero or less keeps the previous value.
            if( snapshotRefreshTimeout > 0 )
            {
                control.m_snapshotRefreshTimeout = snapshotRefreshTimeout * 1000;
            }

            control.m_fyiSessionTimeout = m_loginContext.refreshTimeout();
            // Pinging starts with the current m_switchingToRw, so that flag may be cleared only
            // further down.
            control.startPinging( control.m_heartbeatInterval, control.m_heartbeatTimeout, "HB", control.m_switchingToRw );
            control.m_whiteLabeledId = m_loginContext.whiteLabeledId();
            control.m_whiteLabeledShortName = m_loginContext.whiteLabeledShortName();
            control.m_whiteLabeledUser = m_loginContext.whiteLabeledUser();
            control.m_whiteLabeledName = m_loginContext.whiteLabeledName();
            // An unexpected company name is only warned about; the name is replaced in either
            // case.
            if( BaseUtils.isNotNull( control.m_whiteLabeledShortName ) )
            {
                if( !Control.whiteLabeled() || Control.whiteLabeledEx() )
                {
                    S.warning( "Unexpected company name sent on logon: " + control.m_whiteLabeledShortName );
                }
                ClMobileTws.replaceCompanyName( control.m_whiteLabeledShortName, control.m_whiteLabeledName );
            }
            control.m_whiteLabeledLogoUrl = m_loginContext.whiteLabeledLogoUrl();

            control.m_connection.authTimeoutMonitor().deactivateConnThread();

            control.m_userAccountTypes.setUserAccountTypes( m_loginContext.userAccountTypesMask() );

            // The local credentials come from Control. The paper user name and alias user name
            // below are written to the constructor's object.
            final UserCredentials userCredentials = control.getUserCredentials( ControlLoginProcessor.this.userCredentials );
            final String paperUserName = m_loginContext.paperUserName();
            if( BaseUtils.isNotNull( paperUserName ) )
            {
                ControlLoginProcessor.this.userCredentials.paperUserName( paperUserName );

                updateSessionTokenIfNeeded();
            }

            // A TST token is swapped for a freshly produced ST when one was requested, and the new
            // token is passed back to AuthenticationHandler.k.
            XYZSessionToken k = AuthenticationHandler.k();
            XYZSessionToken newK = produceStFromTstIfNeeded( k );
            if( newK != null )
            {
                AuthenticationHandler.k( newK );
            }

            final String userNameFromAlias = m_loginContext.userNameFromAlias();
            if( BaseUtils.isNotNull( userNameFromAlias ) )
            {
                ControlLoginProcessor.this.userCredentials.userNameFromAlias( userNameFromAlias );
            }

            // setup the storage manager connection params and create the manager instance
            if( control.m_allowedFeatures.allowCloud() && !control.m_reconnecting && !userCredentials.isDemoUser() && !userCredentials.isFreeUser() &&
                    ( !BaseDeviceInfo.instance().isDevelopmentVersion() || control.m_forceAllowCloud ) )
            {
                control.m_storageVendorServer = m_loginContext.storageVendorServer();
                control.m_storageVendorType = m_loginContext.storageVendorType();
                control.m_storageVendorAccessKey = m_loginContext.storageVendorAccessKey();

                control.m_storageManager = CloudStorageManager.create( userCredentials.paperOrLoginOrNameFromAlias(), control.m_storageVendorType,
                        control.m_storageVendorServer, control.m_storageVendorAccessKey );
            }

            control.getTelemetryManager().onLogin();
            LoginTelemetryManager.getInstance().loginTelemetrySent();

            // drop the RW switch flag
            control.m_switchingToRw = false;

            // reset competition flag
            control.m_allowCompetition = false;

            // notify about an RO/RW switch received via the login message
            if( m_wasInitialized )
            {
                final IReadOnlyAccessStateListener roAccessStateListener = control.m_roAccessStateListener;

                if( m_wasLoggedInRW && control.m_allowedFeatures.readOnlyAccess() )
                {
                    control.m_logger.log( "RO switch received via login msg", true );
                    if( roAccessStateListener != null )
                    {
                        roAccessStateListener.onStateChanged( true, true );
                    }
                }
                else if( !m_wasLoggedInRW && !control.m_allowedFeatures.readOnlyAccess() )
                {
                    control.m_logger.log( "RW switch received via login msg", true );
                    if( roAccessStateListener != null )
                    {
                        roAccessStateListener.onStateChanged( false, false );
                    }
                }
            }

            // reset the BBO exchanges map
            control.m_bboExchangesMapMap.clear();

            // save nse links, permission timestamp, drop account-change flag
            control.m_nseLinks = m_loginContext.nseLinks();
            control.m_permissionTimeStamp = m_loginContext.permissionTimeStamp();
            control.m_accountChangePending = false;

            // save ccp session id
            control.m_ccpSessionId = m_loginContext.ccpSessionId();

            // Upload Key initialization
            Config.INSTANCE.logUploadKey( m_loginContext.logUploadKey() );

            // Settings are reset after the new session values are stored.
            control.resetSettingsBuilder();

            // clear the timed task
            cleanup();

            // The web socket connection and the listener are told last, after cleanup has
            // cancelled any timer.
            control.getWsConnection().onUserLoggedIn();

            control.m_loginListener.onLogin( m_loginContext, authParams() );
        }

        /**
         * Returns true only when the named token is found in the persisted tokens and the update
         * on resume succeeds. A missing listener or empty map, an unknown name, a missing token
         * and a coding exception each set their own error message. Any error is reported through
         * loginListener.authError with the current auth params.
         */
        private boolean updateTokenOnResumeIfNeededOrLogoutIfFailed( final String authSessToken )
        {
            control.m_logger.log( "updateTokenOnResumeIfNeededOrLogoutIfFailed:" + authSessToken, true );
            String errMsg = null;

            final ILoginListener loginListener = control.m_loginListener;
            final AbstractMap m = loginListener != null ? loginListener.allAvailableTokens( LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence ) : null;
            if( !BaseUtils.isNull( m ) )
            {
                final XYZSessionTokenType sessionTokenType = XYZSessionTokenType.byName( authSessToken );
                if( sessionTokenType != null )
                {
                    // The map is keyed by XYZSessionTokenType, so the name is resolved to a type
                    // first.
                    final LoadedTokenData token = ( LoadedTokenData ) m.get( sessionTokenType );
                    if( token != null )
                    {
                        try
                        {
                            AuthenticationHandler.updateKonResumeIfNeeded( token );
                        }
                        catch( SessionCoding.CodingException cE )
                        {
                            control.m_logger.err( "Control.onLogin", cE );
                            errMsg = String.format( "failed to set %s", authSessToken );
                        }
                    }
                    else
                    {
                        errMsg = String.format( "token %s not found", authSessToken );
                    }
                }
                else
                {
                    errMsg = String.format( "token %s is unknown", authSessToken );
                }
            }
            else
            {
                errMsg = "available tokens list is empty";
            }

            if( BaseUtils.isNotNull( errMsg ) )
            {
                loginListener.authError( errMsg, authParams() );
            }
            return BaseUtils.isNull( errMsg );
        }

        /**
         * Called on the timer's thread when deferred. onLogin is moved to the worker when one
         * exists, matching the path that is not deferred.
         */
        @Override
        public void run()
        {
            if( control.m_worker != null )
            {
                control.m_worker.registerTask( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onLogin();
                    }
                } );
            }
            else
            {
                onLogin();
            }
        }
    }
}
