/*
 * Runs the app's single client session: it turns user credentials into LoginParameters, connects
 * to a server farm through the shared Control singleton, and reacts to the login, logout,
 * disconnect and redirect callbacks that Control delivers. A login starts in login(), which swaps
 * in new parameters on the AWorker thread and requests misc URLs; continueLogin() then opens the
 * connection, and doLogin() sends the login request with the capability bits this client
 * advertises. On a disconnect the client either reconnects or hands the failure to the login
 * subscription. A redirect tears the connection down, checks the new host's SSL setting and
 * connects again. The state these paths share is the current LoginParameters from
 * loginParameters(), plus the halted-symbol list and the last-login timestamp kept here.
 */
package com.lannelor.handydsa;

import amc.connection.LoginParameters;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.portfolio.PortfolioTotalsManager;
import com.lannelor.impact.login.ImpactLoginSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.links.SsoLinks;
import com.lannelor.shared.activity.login.BaseLoginActLogic;
import com.lannelor.shared.activity.partitions.ia.IAPartitionDataManager;
import com.lannelor.shared.activity.quotes.RolloverProcessor;
import com.lannelor.shared.activity.scanners.CloudScannersManager;
import com.lannelor.shared.activity.storage.UserStorageInitializer;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.ConnectionStatusListener;
import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.auth.token.StAccessController;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.logos.discover.DiscoverImageManager;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.MiscUrlStorage;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.persistent.TokenStorage;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.ui.table.BaseTableAdapter;
import com.lannelor.shared.util.LinksUtils;
import com.lannelor.shared.util.MobileTool;
import com.lannelor.shared.util.NotificationUtils;
import com.connection.auth2.AuthTokenType;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;
import com.connection.connect.UserType;
import com.connection.util.BaseUtils;
import com.connection.util.IntCodeText;

import contract.IContractDataNotify;

import control.AllowedFeatures;
import control.Control;
import control.DisconnectParams;
import control.LoginTelemetryManager;
import control.LogoutState;
import control.MktDataAvailability;

import cqe.CQEManager;

import beltevia.AvailableCurrenciesDataManager;
import beltevia.CashPositionsDataManager;
import beltevia.CurrencyIncrementDataManager;
import beltevia.ExchangeRatesDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import login.ClientCapabilities;
import login.PermissionInfoMessage;
import login.UserCredentials;

import mktdata.IRolloverProcessor;
import mktdata.UDataFlagMask;

import notify.ClientSettings;

import scanner.ScannersManager;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import utils.BaseDeviceInfo;
import utils.FeaturesHelper;
import utils.Log;
import utils.S;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

/**
 * The constructor registers listeners and a contract notifier with control(), so those
 * registrations happen as soon as s_instance is built.
 */
public class Client extends BaseClient {

    /**
     * Idle gap after which doLogin drops the remembered farm name: 20 minutes is 1,200,000 ms. A
     * login 25 minutes after the last disconnect gives 1,500,000 > 1,200,000, so resetFarmName
     * replaces the stored farm with the looked-up one.
     */
    public static final long ISERVER_FARM_NAME_RESET_TIMEOUT = TimeUnit.MINUTES.toMillis(20L);

    /**
     * Capability codes sent with every login. doLogin passes them through applyCapabilities and
     * may append SUPPORTS_MULTI_CRYPTO before packing them into a UDataFlagMask, so adding or
     * removing an entry here changes what the server is told this client supports.
     */
    public static final Integer[] CLIENT_CAPABILITIES = {
        ClientCapabilities.SUPPRESSIBLE_NOTIFY_POPUP,
        ClientCapabilities.FARM_SESSION_TOKEN,
        ClientCapabilities.REGISTER_TIMEOUT,
        ClientCapabilities.AUTH_TIMEOUT,
        ClientCapabilities.READONLY_ACCESS,
        ClientCapabilities.SUPPORTS_COMBO_CONTRACTS,
        ClientCapabilities.SUPPORTS_COMBO_PREMIUM_CALCULATION,
        ClientCapabilities.SUPPORTS_DESCRIPTION_4,
        ClientCapabilities.AUTH_SESSION_ID,
        ClientCapabilities.SUPPORTS_CHART_VOLUME_FACTOR,
        ClientCapabilities.SUPPORTS_FUT_ROLL,
        ClientCapabilities.SUPPORTS_ISIN_IOPT,
        ClientCapabilities.SUPPORTS_CFD_ON_CASH,
        ClientCapabilities.SUPPORTS_MOC_LOC_TRAILLMT_LIT_MIT_MKTPROT_STPPRT_OPG,
        ClientCapabilities.SUPPORTS_FARMS__SHORT_AUT,
        ClientCapabilities.SUPPORTS_CHART_STUDIES_CONFIG,
        ClientCapabilities.SUPPORTS_REALTIME_CHARTS,
        ClientCapabilities.SUPPORTS_OPTION_EXCHANGE_SELECT,
        ClientCapabilities.SUPPORTS_PENDING_ACCOUNTS,
        ClientCapabilities.SUPPORTS_PARTITION_PORTFOLIO,
        ClientCapabilities.SUPPORTS_FCBAG,
        ClientCapabilities.SUPPORTS_COMBO_POSITIONS,
        ClientCapabilities.SUPPORTS_FACELIFT,
        ClientCapabilities.SUPPORTS_CLOSE_ALL,
        ClientCapabilities.SUPPORTS_SHOW_EXCHANGES,
        ClientCapabilities.SUPPORTS_SHARED_PRESETS,
        ClientCapabilities.SUPPORTS_SEARCH_BY_NAME,
        ClientCapabilities.SUPPORTS_LIVE_TO_PAPER_FLIP,
        ClientCapabilities.SUPPORTS_LONG_ALIAS,
        ClientCapabilities.SUPPORTS_REJECTS_WITH_URLS,
        ClientCapabilities.SUPPORTS_ADVANCED_PROMPT,
        ClientCapabilities.SUPPORTS_LONG_PWD,
        ClientCapabilities.SUPPORTS_CONTINUOUS_FUTURES,
        ClientCapabilities.SUPPORTS_FA,
        ClientCapabilities.SUPPORTS_FUTURES_DISAMBIGUATION,
        ClientCapabilities.SUPPORTS_FRACTIONS,
        ClientCapabilities.SUPPORTS_SUPPORTS_2ND_FACTORS_LIST,
        ClientCapabilities.SUPPORTS_EXTENDED_MARKET_DATA_AVAILABILITY_FLAGS,
        ClientCapabilities.SUPPORTS_RTAO,
        ClientCapabilities.SUPPORTS_TEXT_ABBREVIATION,
        ClientCapabilities.SUPPORTS_FOPS,
        ClientCapabilities.SUPPORTS_OPTION_CHAIN_IN_THE_MONEY,
        ClientCapabilities.SUPPORTS_MOBILE_TELEMETRY,
        ClientCapabilities.SUPPORTS_FUND_TRADING,
        ClientCapabilities.SUPPORTS_SEVEN_DAY_TRADES,
        ClientCapabilities.SUPPORTS_BASE64_ALLOWED_FEATURES,
        ClientCapabilities.SUPPORTS_BOND_TRADING,
        ClientCapabilities.SUPPORTS_TRADING_SETTINGS,
        ClientCapabilities.SUPPORTS_IN_NUTSHELL_FYI,
        ClientCapabilities.SUPPORTS_OTP_ALTERNATIVE_DELIVERY,
        ClientCapabilities.SUPPORTS_MIDPRICE,
        ClientCapabilities.SUPPORTS_UNKNOWN_SEC_TYPE,
        ClientCapabilities.SUPPORTS_BASE_CURRENCY_IN_CASH_ROW,
        ClientCapabilities.SUPPORTS_SLOW_SORTING,
        ClientCapabilities.SUPPORTS_COLUMN_SENSITIVE_DATA,
        ClientCapabilities.SUPPORTS_COLUMN_POSITION_DECOLORIZATION,
        ClientCapabilities.SUPPORTS_IN_NUTSHELL_SUBSCRIPTION,
        ClientCapabilities.SUPPORTS_UNSOLICITED_ADDITIONAL_FIELDS,
        ClientCapabilities.SUPPORTS_SPLIT_HTML,
        ClientCapabilities.SUPPORTS_OUT_OF_RESOURCES,
        ClientCapabilities.SUPPORTS_CCP_SESSION_ID,
        ClientCapabilities.SUPPORTS_CQE_AND_LINKS_IN_MESSAGE,
        ClientCapabilities.SUPPORTS_ORDER_DESCRIPTION_IN_CLIENT_HEADER,
        ClientCapabilities.SUPPORTS_CLOSE_VIA_BUY_SELL,
        ClientCapabilities.SUPPORT_FUND_BUTTON,
        ClientCapabilities.SUPPORTS_MKT_DATA_IN_SHARES,
        ClientCapabilities.SUPPORTS_IMPACT_LEAF,
        ClientCapabilities.SUPPORTS_FX_CONVERSION,
        ClientCapabilities.SUPPORTS_NAV_MENU_RESEARCH_2,
        ClientCapabilities.SUPPORTS_ASX_PRODUCT,
        ClientCapabilities.SUPPORTS_NEWS_TOOL,
        ClientCapabilities.SUPPORTS_REJECT_OPTIONS,
        ClientCapabilities.SUPPORTS_IPO_PRICE,
        ClientCapabilities.SUPPORTS_EU_COST_REPORT,
        ClientCapabilities.SUPPORTS_RATING_WIZARD,
        ClientCapabilities.SUPPORTS_CHART_PRICE_INCREMENT,
        ClientCapabilities.SUPPORTS_MORNING_EXPIRATION,
        ClientCapabilities.SUPPORTS_COMBO_ALGO,
        ClientCapabilities.SUPPORTS_OVERNIGHT_TRADING,
        ClientCapabilities.SUPPORTS_IBCAMPUS_FAQ_LINK
    };

    /**
     * Created eagerly when the class loads and returned by instance(). Control.instance() and
     * control() must therefore already be usable when Client is first touched, because the
     * constructor calls them.
     */
    public static final Client s_instance = new Client();

    /**
     * Registered with control() in the constructor and handed out by connectionListener().
     */
    public final ConnectionStatusListener m_connectionListener;

    /**
     * Chosen once, at construction. The impact variant is used when the build allows impact. It is
     * registered as Control's login listener and drives the login UI: loading state, countdowns,
     * logout and URL opening.
     */
    public final LoginSubscription m_loginSubscription;

    /**
     * Wall-clock ms of the last continueLogin call. login() refuses a new, not-yet-connected
     * attempt that starts within 1000 ms of it.
     */
    public long m_lastLoginTime;

    /**
     * Set through upgradeUrl(). While it is null, upgradeTws only logs an error.
     */
    public String m_upgradeUrl;

    /**
     * Queued on AWorker by applicationLogOut when serverLogout is true. Bulletins are cleaned
     * first, and then the client disconnects after sending a logout message to the server.
     */
    public final Runnable m_logoutAndDisconnectTask = new Runnable() {
        @Override public void run() {
            cleanupBulletins();
            logoutAndDisconnect(new DisconnectParams().sendLogoutMsg(true));
        }
    };

    /**
     * Same steps as m_logoutAndDisconnectTask, except that no logout message is sent;
     * applicationLogOut uses it when serverLogout is false.
     */
    public final Runnable m_disconnectTask = new Runnable() {
        @Override
        public void run() {
            cleanupBulletins();
            logoutAndDisconnect(new DisconnectParams().sendLogoutMsg(false));
        }
    };

    /**
     * Symbols reported as halted. The list is only changed inside the notifier's UI-thread
     * runnable, and the contains check keeps each symbol in it once. haltedSymbols() returns this
     * same list object.
     */
    public final List m_haltedSymbols = new ArrayList();

    /**
     * Static, so the trader log is reset at most once per process, on the first continueLogin that
     * finds a Log instance.
     */
    public static boolean s_logReseted;

    /**
     * Installed on Control in onLoggedIn and removed again (set to null) in onLoggedOut.
     */
    public final IRolloverProcessor m_rollProcessor;

    /**
     * The impact flag is read once here, so changing it later does not swap the login subscription
     * type.
     */
    public Client() {
        final boolean allowImpact = Control.instance().allowedFeatures().impactBuild();
        m_connectionListener = new ConnectionStatusListener(this);
        m_loginSubscription = allowImpact ? new ImpactLoginSubscription(this)
                                          : new LoginSubscription(this);
        control().connectionListener(m_connectionListener);
        control().loginListener(m_loginSubscription);

        // Contract notifier handed to Control. Halts are recorded and shown only when some
        // activity is on top; isClientReadyToNotify reports the same condition.
        final IContractDataNotify notifier = new IContractDataNotify() {
            @Override
            public void onContractHalted(final String symbol) {
                // The top activity is captured once. When there is none, the halt is dropped
                // entirely: it is not even added to m_haltedSymbols.
                final Activity topActivity = SharedBaseActivityLogic.topMostActivity();
                if (topActivity != null) {
                    // Both the list update and the dialog run on the UI thread of the captured
                    // activity, so the list is only ever changed on that thread.
                    topActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!m_haltedSymbols.contains(symbol)) {
                                m_haltedSymbols.add(symbol);
                            }

                            // Only BaseActivity screens refresh their halted alert. Every top
                            // activity, of whatever type, still gets showDialog(36).
                            if (topActivity instanceof BaseActivity) {
                                ((BaseActivity)topActivity).updateHaltedAlertIfNeeded();
                            }
                            // symbol halted alert dialog
                            topActivity.showDialog(36);
                        }
                    });
                }
            }

            @Override
            public boolean isClientReadyToNotify() {
                // Returns false while no screen is on top, which is the same condition under which
                // onContractHalted does nothing.
                return SharedBaseActivityLogic.topMostActivity() != null;
            }
        };

        // Registered last, after the anonymous notifier is fully built.
        control().contractDataNotifier(notifier);

        // Kept idle until onLoggedIn installs it on Control.
        m_rollProcessor = new RolloverProcessor();
    }

    public ConnectionStatusListener connectionListener() {
        return m_connectionListener;
    }

    @Override
    public void doLogin() {
        // The user-started path. It is the same as doLogin(false), so a fresh login id may be
        // generated.
        doLogin(false);
    }

    /**
     * Sends the login request built from the current LoginParameters. If there are no parameters,
     * it only logs. isServerRequest is true for server-driven relogins such as switchToRWMode; in
     * that case the existing login id is kept and AuthenticationHandler is reset before the
     * credentials go out.
     */
    public void doLogin(boolean isServerRequest) {
        final LoginParameters loginParameters = loginParameters();
        // A new id is generated only for a user-started login that is neither competing nor
        // connected. relogin() sets compete true, so its retries reuse the old id.
        if (loginParameters != null && !loginParameters.compete() && !loginParameters.connected() && !isServerRequest) {
            loginParameters.regenerateId();
        }

        StringBuilder infoMsg = new StringBuilder("Login to ")
            .append(loginParameters);
        // The session-level disable is checked before the config flag, so at most one redirect tag
        // is appended to the log line.
        final boolean localRedirectDisableState = disableRedirection();
        if (localRedirectDisableState) {
            infoMsg.append("[disabled redirect for session]");
        } else if (config().disableRedirect()) {
            infoMsg.append("[disabled redirect via. config]");
        }
        S.log(infoMsg.toString(), true);

        // The subscription is told a login started only when the transport is already up;
        // otherwise only the request below is sent.
        if (control().isConnected()) {
            m_loginSubscription.onStartLogin(isFreeUser(), redirected(), isServerRequest);
        }

        if (loginParameters != null) {
            if (isServerRequest) {
                AuthenticationHandler.reset();
            }

            final UserCredentials userCredentials = loginParameters.userCredentials();
            // The list applyCapabilities returns must accept add, since the multi-crypto bit may
            // be appended to it.
            List<Integer> capabilities = applyCapabilities(CLIENT_CAPABILITIES);

            if (control().allowedFeatures().allowMultiCrypto()) {
                capabilities.add(ClientCapabilities.SUPPORTS_MULTI_CRYPTO);
            }

            final UDataFlagMask uDataFlagMask = UDataFlagMask.createFromBits(capabilities);
            final ClientSettings clientSettings = createSettings();
            final long prevDisconnectTime = control().lastDisconnectTime();
            // The farm is reset only when a disconnect time was recorded (a value above 0) and
            // more than 20 minutes have passed. A value of 0 means no disconnect was recorded, so
            // the farm name is kept.
            if (prevDisconnectTime > 0 && System.currentTimeMillis()
                    - prevDisconnectTime > ISERVER_FARM_NAME_RESET_TIMEOUT) {
                resetFarmName(loginParameters);
            }
            // The timestamp is cleared after the check, so the same idle gap cannot trigger
            // another farm reset on a later login.
            control().resetLastDisconnectTime();
            // The final argument is true only for a DEMO_USER when MiscUrlStorage allows
            // white-labeled demo.
            control().login(
                    userCredentials,
                    loginParameters.loginId(),
                    loginParameters.compete(),
                    UserStorageInitializer.detectFirstTimeUser(userCredentials),
                    loginParameters.farmName(),
                    redirected(),
                    localRedirectDisableState,
                    AWorker.instance(),
                    uDataFlagMask,
                    isServerRequest,
                    StAccessController.s_stTokenLifeTime,
                    clientSettings,
                    loginParameters.userType() == UserType.DEMO_USER && MiscUrlStorage.isWhiteLabeledDemoAllowed()
            );
        }
    }

    @Override
    public void resetFarmName() {
        resetFarmName(loginParameters());
    }

    /**
     * Overwrites the stored farm name with the name of the connection params looked up for the
     * current user type. The old and new names are logged, and null parameters make this a no-op.
     */
    public final void resetFarmName(final LoginParameters loginParameters) {
        if (loginParameters != null) {
            final String farmName = lookupConnectionParams().name();
            S.log("Farm name reset from " + loginParameters.farmName() + " to " + farmName, true);
            loginParameters.farmName(farmName);
        }
    }

    @Override
    public void switchToRWMode(UserCredentials userCredentials) {
        final LoginParameters loginParameters = loginParameters();
        if (loginParameters != null && control().isConnected()) {
            final LoginParameters roParams = new LoginParameters(
                    userCredentials,
                    loginParameters.loginId(),
                    false,
                    UserType.PROD_USER,
                    loginParameters.connected(),
                    loginParameters.disableRedirect()
            );
            loginParameters(roParams, true);
            doLogin(true);
        }
        else {
            S.err("Unable to switch to RW!");
        }
    }

    @Override
    public boolean permanentTokenAuth() {
        final LoginParameters lp = loginParameters();
        return lp != null && lp.userCredentials().hasPermanentData();
    }

    @Override
    public void login(final UserCredentials credentials, final UserType type) {
        BaseLoginActLogic.logConnectivity(context());

        final String hp = lookupConnectionParams(type).hostPort();
        final boolean useSsl = Config.INSTANCE.useSsl(hp);
        Control.instance().useSsl(useSsl);

        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                // Logins that are not free-user logins drop the scanner managers and clear
                // portfolio totals. A free-user login keeps them.
                if (!credentials.isFreeUser()) {
                    ScannersManager.destroy();
                    CloudScannersManager.destroy();
                    PortfolioTotalsManager.INSTANCE.cleanup(true);
                }

                final LoginParameters oldParams = loginParameters();
                final boolean localRedirectDisableState = disableRedirection();
                LoginParameters newParams = null;
                // The old login id is reused only when a connected free-user session moves to
                // another free-user login. Every other case uses the constructor that takes no
                // login id.
                if (oldParams == null
                    || !isFreeUser()
                    || !credentials.isFreeUser()
                    || !oldParams.connected()) {
                    newParams = new LoginParameters(
                            credentials,
                            false,
                            type,
                            control().isLoggedIn(),
                            localRedirectDisableState
                    );
                } else {
                    newParams = new LoginParameters(
                            credentials,
                            oldParams.loginId(),
                            false,
                            type,
                            control().isLoggedIn(),
                            localRedirectDisableState
                    );
                }

                final LoginParameters finalNewParams = newParams;
                loginParameters(finalNewParams, false);
                if (S.extLogEnabled()) {
                    StringBuilder newParamsDbgMsg = new StringBuilder("Client.login ").append(finalNewParams);
                    if (localRedirectDisableState) {
                        newParamsDbgMsg.append("[disabled redirect for session]");
                    } else if (config().disableRedirect()) {
                        newParamsDbgMsg.append("[disabled redirect via. config]");
                    }
                    S.log(newParamsDbgMsg.toString());
                }

                control().clearReconnecting();

                // The connected flag comes from control().isLoggedIn(). When it is true, login is
                // finished without reconnecting and without fetching misc URLs.
                if (finalNewParams.connected()) {
                    m_loginSubscription.finishLogin();
                } else {
                    // Throttle: if the previous continueLogin ran, say, 400 ms ago, the attempt
                    // returns before any loading UI is shown. m_lastLoginTime is only stamped in
                    // continueLogin, not here.
                    if (System.currentTimeMillis() - m_lastLoginTime < 1000) {
                        S.warning("Ignoring connection attempt since previous attempt was less than second ago.");
                        return;
                    }
                    m_loginSubscription.initStates();
                    m_loginSubscription.showLoading(true);

                    // Misc URLs are fetched before connecting. Their callback is routed back onto
                    // AWorker: it runs inline when already on that worker (compareWithCurrent) and
                    // is queued otherwise, so continueLogin always runs there.
                    MiscUrlsProcessor.requestMiscUrls(null, false, new Runnable() {
                                @Override
                                public void run() {
                                    Runnable r = new Runnable() {
                                                @Override
                                                public void run() {
                                                    continueLogin(finalNewParams, credentials, type, localRedirectDisableState);
                                                }
                                    };
                                    if (AWorker.instance().compareWithCurrent()) {
                                        r.run();
                                    } else {
                                        AWorker.instance().addTask(r);
                                    }
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Stamps the throttle time, then resets the parameters, authentication and logging. It drops
     * any live connection and connects using params created for the current user type.
     */
    public final void continueLogin(final LoginParameters newParams, final UserCredentials credentials, final UserType type,
            final boolean localRedirectDisableState) {
        m_lastLoginTime = System.currentTimeMillis();
        final Control control = Control.instance();
        newParams.reset();

        AuthenticationHandler.reset();

        if (Log.instance() != null) {
            Log.instance().applyConfig();
            // Only the first pass through here resets the trader log; applyConfig runs on every
            // login.
            if (!s_logReseted) {
                Log.instance().resetTraderLog();
                s_logReseted = true;
            }
        }

        control.resetUsername();

        // A connection that is still open is dropped without a logout message. The parameters are
        // then rebuilt from the same credentials, without a login id, before reconnecting.
        if (control.isConnected()) {
            logoutAndDisconnect(new DisconnectParams().sendLogoutMsg(false));
            loginParameters(new LoginParameters(credentials,
                    false, type, control.isLoggedIn(), localRedirectDisableState), false);
        }

        // Paid users' stored bulletins are read before the connect starts.
        initBulletinsIfneeded();
        final ConnectionParams cp = createConnectionParams();
        S.debug("continueLogin() createConnectionParams() = " + cp);
        // The server name is recorded from the params before connect is called.
        serverName(cp.name());
        control.connect(cp);
        // Saved table sorting is cleared on every continueLogin.
        BaseTableAdapter.resetSavedSorting();
    }

    public final void initBulletinsIfneeded() {
        // Only paid users have persistent bulletins loaded.
        if (isPaidUser()) {
            m_loginSubscription.asyncNotificationManager().bulletinsMessageHandler().readBulletinsFromPersistent();
        }
    }

    /**
     * Marks the existing parameters as competing and logs in again. Because compete is true,
     * doLogin keeps the current login id. Without parameters it does nothing.
     */
    public void relogin() {
        final LoginParameters lp = loginParameters();
        if (lp != null) {
            lp.compete(true);
            doLogin();
        }
    }

    public final ConnectionParams createConnectionParams() {
        return createConnectionParams(getUserType());
    }

    /**
     * Same as the two-argument form with lookup false.
     */
    public static ConnectionParams createConnectionParams(final UserType userType) {
        return createConnectionParams(userType, false);
    }

    @Override
    public ConnectionParams lookupConnectionParams() {
        // The lookup variants pass true; the create variants pass false.
        return createConnectionParams(getUserType(), true);
    }

    @Override
    public ConnectionParams lookupConnectionParams(UserType type) {
        return createConnectionParams(type, true);
    }

    /**
     * Free user types are merged by UserType.uniteFreeUsers before the call, and the farm name
     * always comes from config().
     */
    public static ConnectionParams createConnectionParams(final UserType userType,
            final boolean lookup) {
        final String farmName = config().farm();
        return connectionLogic().getOrCreateConnectionParams(UserType.uniteFreeUsers(
                userType), farmName, lookup);
    }

    /**
     * Free is checked before demo. A user that is neither, including one with no parameters if
     * both checks return false, maps to PROD_USER.
     */
    public final UserType getUserType() {
        UserType userType = UserType.PROD_USER;

        if (isFreeUser()) {
            userType = UserType.FREE;
        } else if (isDemoUser()) {
            userType = UserType.DEMO_USER;
        }

        return userType;
    }

    @Override
    public Context context() {
        // Always the application context of TwsApp, not an activity.
        return TwsApp.instance().getApplicationContext();
    }

    /**
     * Logs the looked-up connection params and the login parameters, each ending with ";\r\n",
     * then dumps the connect logic. The log call is skipped when neither part was appended.
     */
    @Override
    public void logConnectionDetails() {
        final ConnectionParams cp = lookupConnectionParams();
        final StringBuilder connectionStackInfoBuilder = new StringBuilder(100);

        if (cp != null) {
            connectionStackInfoBuilder.append("Connected to: ").append(cp).append(";\r\n");
        }

        final LoginParameters lp = loginParameters();
        if (lp != null) {
            connectionStackInfoBuilder.append("Logged to: ").append(lp).append(";\r\n");
        }

        BaseConnectLogic.instance().dump();

        if (connectionStackInfoBuilder.length() != 0) {
            S.log(connectionStackInfoBuilder.toString(), true);
        }
    }

    @Override
    public void onDisconnected(final CommunicationFailure error) {
        S.log("Client.onDisconnected() error=" + error, true);
        super.onDisconnected(error);

        FeaturesHelper.instance().allowReRequestFeatures();
        BaseDeviceInfo.instance().logRadioInfo();
        RecurringInvestmentManager.instance().cleanup();

        final LoginParameters lp = loginParameters();
        if (error != null && lp != null) {
            if (S.extLogEnabled()) {
                S.log("Client.onDisconnected from " + error.connectionParams() + ": " + error);
            }

            // When a reconnect is allowed but there is no coverage and login never completed, the
            // UI gets the failure instead of a retry. Any other allowed case reconnects.
            // NO_RECONNECT errors always reach the subscription; the debug branch only adds a log
            // line.
            if (error.allowReconnect()) {
                if (!BaseDeviceInfo.instance().haveCoverage() && !lp.connected()) {
                    m_loginSubscription.onDisconnect(error);
                } else {
                    runReconnectorIfNeeded();
                }
            } else if (S.debugEnabled()) {
                S.debug("Disconnected with NO_RECONNECT, noop.");
                m_loginSubscription.onDisconnect(error);
            } else {
                m_loginSubscription.onDisconnect(error);
            }
        }
    }

    /**
     * Despite its name, this always reconnects. It holds m_reconnectLock so that the market-data
     * clean, the loading UI and the connect of concurrent callers do not interleave. It passes
     * false to cleanMktData, where onLoggedOut passes true.
     */
    public final void runReconnectorIfNeeded() {
        synchronized (m_reconnectLock) {
            control().cleanMktData(false);
            m_loginSubscription.showLoading(true);

            final ConnectionParams cp = createConnectionParams();
            control().connect(cp);
        }
    }

    @Override
    public void onLoggedOut() {
        if (S.extLogEnabled()) {
            S.log("Client.onLoggedOut");
        }
        final Control control = Control.instance();
        control.setRollowerProcessor(null);
        control.marketDataAvailabilityListener(null);
        control.cleanMktData(true);

        DiscoverImageManager.clearCache();
    }

    @Override
    public void onLoggedIn() {
        if (S.extLogEnabled()) {
            S.log("Client.onLoggedIn");
        }

        loginParameters().onLoggedIn();
        Control.instance().setRollowerProcessor(m_rollProcessor);

        AvailableCurrenciesDataManager.INSTANCE.cleanUp();
        ExchangeRatesDataManager.INSTANCE.cleanUp();
        CashPositionsDataManager.INSTANCE.cleanUp();
        CurrencyIncrementDataManager.INSTANCE.cleanUp();
        IAPartitionDataManager.INSTANCE.resetCacheIfNeeded();
        m_loginSubscription.onLoggedIn();
        config().lastLoginTime(System.currentTimeMillis());

        config().allowHotBackup(control().allowedFeatures().allowHotBackup());
        if (!config().allowNightly()) {
            config().allowNightly(control().allowedFeatures().allowNightly());
        }

        BaseConnectLogic.instance().onLoggedIn();
        final boolean paidUser;
        // isPaidUser() is always evaluated, so paidUser is assigned even when the demo check
        // decides the branch. Paid and demo users get the REST endpoint and FAQ links; only paid
        // users get SSO links and the services list.
        if ((paidUser = isPaidUser()) || isDemoUser()) {
            LinksUtils.requestRestApiEndpointAndFaqUrl();
        }

        if (paidUser) {
            SsoLinks.requestSsoLinks();
            CQEManager.getInstance().requestServicesList();
        }

        TwsApp.instance().startOrStopRaltaRaService(null);

        // The base onLoggedIn runs after the local state and requests above.
        super.onLoggedIn();

        // Update our permissions information
        PermissionInfoMessage.requestPermissionInfoIfNeeded();

        // Clear pending promotion login notification if any
        NotificationUtils.cancelPromotionNotification();

        RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(context());
    }

    @Override
    public void applicationLogOut(boolean skipConfirmation, boolean serverLogout, LogoutState state) {
        AWorker worker = AWorker.instance();
        if (serverLogout) {
            worker.addTask(m_logoutAndDisconnectTask);
        } else {
            worker.addTask(m_disconnectTask);
        }

        m_loginSubscription.applicationLogout(skipConfirmation, state);
    }

    public final void cleanupBulletins() {
        // Only paid users have bulletins to clean up.
        if (isPaidUser()) {
            m_loginSubscription.asyncNotificationManager().bulletinsMessageHandler().onLogout();
        }
    }

    @Override
    public void onResetSuppressedMessages() {
    }

    public List haltedSymbols() {
        return m_haltedSymbols;
    }

    public void upgradeUrl(final String upgradeUrl) {
        m_upgradeUrl = upgradeUrl;
    }

    /**
     * Does nothing when there is no subscription, and logs an error when no URL was set.
     */
    public void upgradeTws() {
        if (loginSubscription() != null) {
            if (m_upgradeUrl != null) {
                loginSubscription().upgrade(m_upgradeUrl);
            } else {
                S.err("Can't start upgrade, since URL is undefined.");
            }
        }
    }

    @Override
    public boolean customFarmUsed(final String roFarmName) {
        final LoginParameters lp = loginParameters();
        return lp != null && !roFarmName.equals(lp.farmName());
    }

    @Override
    public boolean isFreeUser() {
        return BaseClient.isFreeUser(loginParameters());
    }

    @Override
    public boolean isLoginDone() {
        // True only after parameters exist and are marked connected. isLoginStarted needs only the
        // parameters.
        LoginParameters lp = loginParameters();
        return lp != null && lp.connected();
    }

    public boolean isLoginStarted() {
        return loginParameters() != null;
    }

    @Override
    public boolean isDemoUser() {
        return BaseClient.isDemoUser(loginParameters());
    }

    @Override
    public boolean isPaidUser() {
        return BaseClient.isPaidUser(loginParameters());
    }

    /**
     * Reads the parameters once and applies both checks to that one object.
     */
    public boolean isPaidOrDemo() {
        final LoginParameters loginParameters = loginParameters();
        return BaseClient.isPaidUser(loginParameters) || BaseClient.isDemoUser(loginParameters);
    }

    @Override
    public boolean isMobileTradingAssistantAllowed() {
        return isPaidUser() && control().allowedFeatures().allowMobileTradingAssistant();
    }

    @Override
    public boolean localSwitchToTokens(LoadedTokenDataList list) {
        final LoginParameters loginParameters = loginParameters();
        if (loginParameters != null && loginParameters.userType() == UserType.PROD_USER) {
            loginParameters(loginParameters.localSwitchToTokens(list), true);
            AuthenticationHandler.reset();
            return true;
        }
        S.err("Unable to switch to tokens!" + loginParameters);
        return false;
    }

    @Override
    public String paidUsername() {
        final LoginParameters loginParameters = loginParameters();
        return BaseClient.isPaidUser(loginParameters)
            ? loginParameters.userCredentials().loginName()
            : null;
    }

    /**
     * Builds "name@host / ip" for config. The host is appended only when not null, and the ip only
     * when not null and different from the host. With name farmA, host h1 and ip equal to h1, the
     * result is "farmA@h1".
     */
    public void saveCurrentFarmName() {
        final Control control = control();
        StringBuilder sb = new StringBuilder();

        String name = control.serverName();
        sb.append(name);

        String host = control.serverHostName();
        if (BaseUtils.isNotNull(host)) {
            sb.append("@");
            sb.append(host);
        }

        String ip = control.serverIpAddress();
        if (BaseUtils.isNotNull(ip) && !BaseUtils.equals(ip, host)) {
            sb.append(" / ");
            sb.append(ip);
        }

        Config.INSTANCE.lastFarm(sb.toString());
        serverName(name);
        Config.INSTANCE.serverBuildAndRev(control.serverBuildAndRev());
    }

    /**
     * The order matches getUserType: free maps to DELAYED, demo to FAUX_DATA, and everything else
     * to REALTIME.
     */
    public MktDataAvailability getMktDataStatus() {
        if (isFreeUser()) {
            return MktDataAvailability.DELAYED;
        } else if (isDemoUser()) {
            return MktDataAvailability.FAUX_DATA;
        } else {
            return MktDataAvailability.REALTIME;
        }
    }

    @Override public boolean isHomePageAllowed() {
        // Allowed exactly when a HOMEPAGE web app descriptor is registered.
        return RestWebAppDescriptor.byType(RestWebAppType.HOMEPAGE) != null;
    }

    @Override
    public void redirect(final String hostPort) {
        IntCodeText hp = null;
        try {
            hp = BaseConnectLogic.parseHostPort(hostPort);
        }
        catch (Throwable ex) {}

        if (hp == null) {
            onRedirectFailed();
            S.err(String.format("Client.redirect failed->invalid \"host:port\" format \"%s\"", hostPort));
        } else {
            executeRedirect(hostPort);
        }
    }

    /**
     * The steps run in order: telemetry, the redirected flag, storing the redirect host, a quiet
     * disconnect that keeps the competition flag, destroying the connection and notifying the UI.
     * Reconnecting waits for the misc URL request against the new host.
     */
    public final void executeRedirect(final String hostPort) {
        S.log("Client.redirect to " + hostPort, true);

        LoginTelemetryManager.getInstance().conmanRedirect();

        onRedirected();
        config().redirectHost(this, hostPort);

        control().logoutAndDisconnect(new DisconnectParams().sendLogoutMsg(false).reportTelemetry(false)
                .cleanCompetitionFlag(false).isRedirect(true));
        control().connection().destroy(Connection.ConnectionDestroyTraker.NULL);
        m_loginSubscription.onStartLogin(isFreeUser(), redirected());

        Runnable callback = new Runnable() {
            // Guard so the callback connects at most once; a second invocation logs and returns.
            public boolean m_called = false;

            @Override
            public void run() {
                if (m_called) {
                    S.err("continueRedirect callback was already called - skipping");
                    return;
                }
                m_called = true;
                S.log("continueRedirect after ssl check");

                // SSL is recomputed for the new host before the connection logic is switched to
                // it.
                final boolean useSsl = Config.INSTANCE.useSsl(hostPort);
                Control.instance().useSsl(useSsl);

                connectionLogic().onRedirection(hostPort);
                ConnectionParams cp = createConnectionParams();
                S.debug("redirect ConnectionParams: " + cp);
                serverName(cp.name());
                control().connect(cp);
            }
        };

        S.debug("Checking conman ssl on " + hostPort + " before continue redirect login.");
        MiscUrlsProcessor.requestMiscUrls(hostPort, true, callback);
    }

    @Override
    public void onRedirectFailed() {
        final LoginParameters loginParameters = loginParameters();
        if (loginParameters == null) {
            return;
        }

        config().redirectHost(this, null);

        connectionLogic().onRedirectionFailed();
        final ConnectionParams cp = createConnectionParams();
        serverName(cp.name());
        resetRedirected();

        m_loginSubscription.onStartLogin(isFreeUser(), redirected());

        control().connect(cp);
    }

    @Override
    public void reloginLive() {
        LoginParameters oldLoginParameters = loginParameters();

        if (oldLoginParameters != null) {
            UserCredentials crd = oldLoginParameters.userCredentials();

            if (crd != null && BaseUtils.isNotNull(crd.password())) {
                S.log("Client.reloginLive with PWD", true);
                reloginLive(crd);
            } else {
                S.log("Client.reloginLive without PWD, ask for PWD", true);
                RoRwSwitchLogic.startFullAuthForAutoApprovalRelogin(SharedBaseActivityLogic.topMostActivity());
            }
        }
        else {
            m_loginSubscription.applicationLogout(true, null);
        }
    }

    /**
     * Rebuilds the credentials from the login name and password alone. If the paper-trading flag
     * of the rebuilt credentials differs from the original's, the shared subscription's paper
     * selection is set to the new value. It then logs out with a message, destroys the connection
     * and drops PWD tokens before installing the new parameters.
     */
    public void reloginLive(UserCredentials crd) {
        final Control control = control();

        boolean autoSwithToLive = crd.isSimulatedTradingPaperUser();
        crd = new UserCredentials(crd.loginName(), crd.password(), null, false);
        if (autoSwithToLive != crd.isSimulatedTradingPaperUser()) {
            SharedFactory.getClient().loginSubscription().sharedLoginSubscription().paperTradingSelection(
                crd.isSimulatedTradingPaperUser());
            S.log("Client.reloginLive: force-switchto LIVE mode", true);
        }

        control.logoutAndDisconnect(new DisconnectParams().sendLogoutMsg(true).reportTelemetry(false));
        control.connection().destroy(Connection.ConnectionDestroyTraker.NULL);

        clearAvailableTokens(AuthTokenType.PWD);
        AuthenticationHandler.reset();

        // new login parameters keep the farm name of the previous ones
        final LoginParameters oldLoginParameters = loginParameters();
        // The user type and farm name carry over from the old parameters. The new ones start
        // unconnected and with redirection enabled.
        final LoginParameters newLoginParameters = new LoginParameters(
            crd,
            false,
            oldLoginParameters.userType(),
            /*connected*/ false,
            /*localRedirectDisableState*/ false
        );
        newLoginParameters.farmName(oldLoginParameters.farmName());
        loginParameters(newLoginParameters, false);

        // The connect is queued on AWorker after the new parameters are in place, so the params
        // are built from them.
        AWorker.instance().addTask(() -> {
            final ConnectionParams cp = createConnectionParams();
            S.debug("reloginLive ConnectionParams: " + cp);
            control.connect(cp);
        });
    }

    @Override
    public boolean openUrl(String url, boolean useSso, String title, boolean closeOnLoad, SsoAction ssoAction, RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoAppHint, MobileTool.IMobileToolDataProvider mobileToolDataProvider) {
        // Delegates unchanged to the login subscription.
        return loginSubscription().openUrl(url, useSso, title, closeOnLoad, ssoAction, ssoAppHint, mobileToolDataProvider);
    }

    @Override
    public LoginSubscription loginSubscription() {
        return m_loginSubscription;
    }

    @Override
    public void requestReadOnlyAccessKey(Runnable runnable) {
        // Delegates to the read-only access controller, passing the runnable on.
        readOnlyAccessController().requestAccessKey(runnable);
    }

    /**
     * True only when storage exists, read-only access is enabled, token data is present, and the
     * token's user matches paidUsername().
     */
    public boolean readOnlyAccessAvailable() {
        final SharedPersistentStorage storage = SharedPersistentStorage.instance();
        final String currentUsername = paidUsername();
        final TokenStorage tokenData = storage != null ? storage.pstStorage() : null;

        return storage != null && storage.readOnlyAccessEnabled() && tokenData != null && tokenData.hasTokenData()
                && BaseUtils.equals(currentUsername, tokenData.tokenData().user());
    }

    /**
     * Because && binds tighter than ||, an impact build or the remember-me config yields true even
     * when storage is null.
     */
    public boolean readOnlyAccessEnabledByUser() {
        final SharedPersistentStorage storage = SharedPersistentStorage.instance();
        return storage != null && storage.readOnlyAccessEnabled() || AllowedFeatures.impactBuild()
                || Config.INSTANCE.remeberMe();
    }

    public void cleanup() {
        // Only resets the redirected state; the login parameters are untouched.
        resetRedirected();
    }

    @Override
    public void beginCountdown(String text, String countdownPrefix, long totalCountdownSeconds) {
        // Delegates to the login subscription.
        loginSubscription().beginCountdown(text, countdownPrefix, totalCountdownSeconds);
    }

    @Override
    public boolean allowContractPnl() {
        return (isDemoUser() || isPaidUser()) && control().allowedFeatures().allowContractPnl();
    }

    @Override
    public boolean allowAccountDailyPnl() {
        return isPaidUser() && control().allowedFeatures().allowAccountDailyPnl();
    }

    /**
     * Passes its own source tag to openIAFromTopActivity, as wizardMoneyManagerButtonDidClick does
     * with its tag.
     */
    public void wizardInvestButtonDidClick() {
        openIAFromTopActivity("mobile_pp_wizard_invest");
    }

    public void wizardMoneyManagerButtonDidClick() {
        openIAFromTopActivity("mobile_pp_wizard_money_manager");
    }

    /**
     * Both partitioned portfolio wizard links open the Interactive Advisors page over the top screen;
     * source names the link.
     */
    public final void openIAFromTopActivity(String source) {
        // When no activity is on top, or the top one is not a FragmentActivity, nothing is opened.
        final Activity activity = SharedBaseActivityLogic.topMostActivity();
        if (activity instanceof FragmentActivity) {
            SharedFactory.getIADisclosureHelper().startActivity((FragmentActivity) activity, source);
        }
    }

    /**
     * Returns the eager singleton.
     */
    public static Client instance() {
        return s_instance;
    }

    /**
     * Stays 0 until the first continueLogin stamps it.
     */
    public long lastLoginTime() {
        return m_lastLoginTime;
    }
}
