/*
 * Runs the app's login lifecycle as a long-lived stateful subscription. It receives connection and
 * authentication callbacks (login, errors, second-factor prompts, competing sessions, password
 * expiry, logout) and turns each into one of its inner state objects, which show progress,
 * dialogs, auth screens or bottom sheets on the bound activity. After the server reports a login,
 * onLoginImp chains worker-thread steps: descriptor download, settings migration, watchlist sync,
 * feature and user-info requests and an optional homepage preload. These end in finishLogin and
 * FinishLoginState, which route the user to the next screen. The state objects, the auth processor
 * kept by m_sharedLogic, the last credentials and atomic flags for the REST-based login are shared
 * across these steps, and initStates must run before any state field is used.
 */
package com.lannelor.handydsa;

import account.Account;
import account.AccountDataMktWrapper;

import torvenia.PairedTorveNia;

import amc.connection.LoginParameters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.account.AccountFragment;
import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IActivityServiceInterface;
import com.lannelor.activity.config.LoginOptionsActivity;
import com.lannelor.activity.ibkey.challenge.IbKeyChallengeActivity;
import com.lannelor.activity.ibkey.landing.IbKeyLandingActivity;
import com.lannelor.activity.image.WelcomeActivity;
import com.lannelor.activity.login.AuthActivity;
import com.lannelor.activity.login.BaseFullAccessLoginActivity;
import com.lannelor.activity.login.BaseMainLoginActivity;
import com.lannelor.activity.login.ITwoFactorActivity;
import com.lannelor.activity.login.LoginActivity;
import com.lannelor.activity.login.LoginErrorBottomSheetDialog;
import com.lannelor.activity.login.UnsupportedAccountBottomSheetDialog;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.activity.navmenu.TwsMenuItemProvider;
import com.lannelor.activity.partitions.PartitionedPortfolioFragment;
import com.lannelor.activity.pdf.APdfManager;
import com.lannelor.activity.pdf.PdfContractActivity;
import com.lannelor.activity.portfolio.PortfolioContainerActivity;
import com.lannelor.activity.portfolio.PortfolioContainerFragment;
import com.lannelor.activity.portfolio.PortfolioFragment;
import com.lannelor.activity.melneno.restapiwebapp.lens.LensStatesManager;
import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.ibkey.model.TwsIbKeyMainModel;
import com.lannelor.impact.customereffortscore.CesConfigurationManager;
import com.lannelor.impact.login.HsbcLoginActLogic;
import com.lannelor.impact.login.HsbcLoginActivity;
import com.lannelor.impact.login.ImpactLoginActivity;
import com.lannelor.impact.login.ImpactLoginHelpActivity;
import com.lannelor.impact.userapplstatus.UserApplicationStateManager;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ConfigMigrationState;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.config.IConfigurationScreen;
import com.lannelor.shared.activity.login.BaseLoginActLogic;
import com.lannelor.shared.activity.login.GStatCallback;
import com.lannelor.shared.activity.login.GStatManager;
import com.lannelor.shared.activity.login.ISharedLoginSubscription;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.activity.quotes.RolloverProcessor;
import com.lannelor.shared.activity.storage.ResultHandler;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.torvenia.ATorveNia;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.AutoLogoutMgr;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.DefaultTradeAccountManager;
import com.lannelor.shared.app.FeatureIntroManager;
import com.lannelor.shared.app.IDhLoginUrlListener;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.app.InNutshellFyiCounterHandler;
import com.lannelor.shared.app.LogoutManager;
import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.app.ServerMaintenance;
import com.lannelor.shared.app.SharedLoginSubscription;
import com.lannelor.shared.app.SslHandshakeManager;
import com.lannelor.shared.app.UserDemoMailConfirmation;
import com.lannelor.shared.auth.ADsaManager;
import com.lannelor.shared.auth.AuthLogic;
import com.lannelor.shared.auth.token.OauthDhRestAPI;
import com.lannelor.shared.auth.token.TstAccessController;
import com.lannelor.shared.auth.token.UserCredentialsValidationCallback;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.chart.ChartSettingsStudiesHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.logos.BaseSimpleSSOAuthCallback;
import com.lannelor.shared.logos.CallbackProxy;
import com.lannelor.shared.msg.AppCompatProgressDialog;
import com.lannelor.shared.msg.MaintenanceHoursProgressDialog;
import com.lannelor.shared.notification.AsyncNotificationManager;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.FeatureIntro;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.ui.TextProgressBar;
import com.lannelor.shared.ui.component.GuardedWebView;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IBaseCallBack;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.lannelor.shared.web.SearchableNewsRemoteAPI;
import com.connection.auth2.AuthenticationHandler;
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
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.IUserCredentials;
import com.connection.connect.UserType;
import com.connection.dumper.ThreadDumpable;
import com.connection.util.BaseError;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.FirebaseApp;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.IbCommonUtils;

import command.JSONBaseCommand;

import control.AllowedFeatures;
import control.Control;
import control.ErrorReason;
import control.LinksCache;
import control.LoginTelemetryManager;
import control.LogoutState;
import control.ServerErrorReason;
import control.UserInformation;

import cqe.CQEManager;
import cqe.HttpRequestExecutorProvider;

import history.TimeSeriesManager;

import http.HTTPRequester;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lang.CL;

import links.ILinksProcessor;
import links.LinkData;

import login.ILoginContext;
import login.IReadOnlyAccessStateListener;
import login.IUpgradeType;
import login.UserCredentials;

import messages.MessageProxy;

import notify.AsyncNotifyMessage;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import storage.manager.CloudStorageManager;

import utils.BaseWorker;
import utils.FeaturesHelper;
import utils.ICallback;
import utils.Optional;
import utils.S;
import utils.TwsLocalBroadcastObserver;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;
import melneno.WebAppDescriptorsDownloadPayload;
import melneno.WebAppDescriptorsMetaData;
import melneno.WebDrivenCommand;
import melneno.WebDrivenMessage;

/**
 * The subscription is created once per Client and survives for the whole process (survivalLevel is
 * KEEP_FOREVER). Its key is SubscriptionKey.NULL, so one instance serves every activity that binds
 * to it.
 */
public class LoginSubscription extends StatefullSubscription implements ILoginSubscription {

    /**
     * finishLogin compares the screen the user will land on with these two sets to decide whether
     * post-login screen telemetry stays enabled. The sets are raw, so contains accepts any Class,
     * including null.
     */
    public static final Set POST_LOGIN_TELEMETRY_ACTIVITIES = new HashSet<>(Arrays.asList(SharedFactory.getClassProvider().getOrdersTradesActivity(), PortfolioContainerActivity.class));
    public static final Set POST_LOGIN_TELEMETRY_FRAGMENTS = new HashSet<>(Arrays.asList(AccountFragment.class, SharedFactory.getClassProvider().getOrdersTradesFragment(), PortfolioFragment.class, PartitionedPortfolioFragment.class, PortfolioContainerFragment.class));

    public final Client m_client;

    /**
     * These state objects stay null until initStates creates them, except m_normalUpgradeState and
     * m_errBottomSheetState. A callback that reaches one of them before initStates throws
     * NullPointerException.
     */
    public AuthErrorState m_authErrorState;
    public TwoFactorState m_twoFactorState;
    public AuthWithPermanentTokenState m_authWithPermanentTokenState;
    public ConfirmSslState m_confirmSslState;
    public CompetitionState m_competitionState;
    public UpgradeState m_upgradeState;
    public FinishLoginState m_finishLoginState;
    /**
     * Created lazily by error(BaseError, boolean, MobileAuthParams) the first time a server error
     * needs specific processing, then reused with a new m_reason each time.
     */
    public BottomSheetErrorState m_errBottomSheetState;
    public NormalUpgradeState m_normalUpgradeState = new NormalUpgradeState();
    /**
     * Set by authError and onDisconnect and kept until showDelayedMessageIfExists shows it and
     * clears it to null, so each message appears at most once.
     */
    public String m_delayedErrorMessage;
    /**
     * Saved by doPaidLogin and doDemoLogin so that ConfirmSslState.onOk and the TST_ST_EXPIRED
     * branch of AuthErrorState can log in again with the same credentials and user type.
     */
    public UserCredentials m_lastUserCredentials;
    public UserType m_lastUserType;
    public LoginUserMessageState m_userMessageState;
    public ProgressDialogState m_progressDialogState;
    public LaunchAuthActivityState m_launchAuthActivityState;
    public LandingState m_landingState;
    public LogoutAndDisconnectState m_logoutAndDisconnectState;
    public SyncWatchListState m_syncWatchListAndLogoutState;
    /**
     * Reset to false when FinishLoginState starts and set to true only as the last step of its
     * showImpl, so it is true only after every post-login action has been issued.
     */
    public boolean m_finishLoginStatePassed;
    /**
     * keeps a strong reference to the user information callback so it is not garbage collected
     */
    public BaseSimpleSSOAuthCallback m_userInfoListenerForDontGcCollected;

    /**
     * Only stores the flag. clearPassword(true) is called on logout when the login screen is not
     * on top, and again in onLoggedIn.
     */
    public boolean m_clearPassword = false;

    public final AsyncNotificationManager m_asyncNotificationManager;

    /**
     * Holds the current auth processor and the shared login logic. The field initializer runs
     * before the constructor body, so this object receives `this` before m_client and the other
     * final fields are assigned.
     */
    public final SharedLoginSubscription m_sharedLogic = new SharedLoginSubscription(this, this);

    /**
     * Null unless AllowedFeatures.useHsbcUi() was true at construction. Every path of the
     * REST-based login checks this before use.
     */
    public final DhCallback m_oauthDhCallback;
    /**
     * Created lazily on the worker thread by createDhAuthRestIfNeeded and dropped again by
     * destroyDhRestIfNeeded once login succeeds or fails.
     */
    public OauthDhRestAPI m_oauthDhRest;

    /**
     * True only while a login that began through the REST authorization flow is running. While it
     * is set, beginCountdown does nothing and showLoading keeps the accumulated progress values.
     * It is cleared in onLoggedIn and DhCallback.fail.
     */
    public final AtomicBoolean m_authIsDhRestBased = new AtomicBoolean();
    /**
     * Remembers whether the last doLogout kept tokens. doPaidLogin clears it, while doDemoLogin
     * leaves it as it is.
     */
    public final AtomicBoolean m_lastLogoutWithKeepTokens = new AtomicBoolean();

    /**
     * Registered with Control in onLogin and called whenever read-only access mode changes. UI
     * changes are posted to the UI thread, and the async notification is sent on the calling
     * thread, so it may go out before the UI work has run.
     */
    public final IReadOnlyAccessStateListener m_roAccessStateListener =
        new IReadOnlyAccessStateListener() {
            @Override
            public void onStateChanged(boolean readOnlyModeEnabled, boolean allowAsyncNotify) {
                tryToRunInUI(new Runnable() {
                    @Override
                    public void run() {
                        // Resets feature-intro checks and async message permissions so both are
                        // evaluated again under the new access mode.
                        FeatureIntroManager.INSTANCE.resetChecked();
                        LoginSubscription.control().notificationManager().dropAllowCheckAsyncMessages();
                        final Activity currentActivity = SharedBaseActivityLogic.topMostActivity();
                        if (currentActivity != null) {
                            // A full-access login screen is closed. Otherwise, entering read-only
                            // mode collapses the stack to the navigation root and revokes the
                            // paper-account disclaimer for the session, while leaving read-only
                            // mode lets the screen show that disclaimer if needed.
                            if (currentActivity instanceof BaseFullAccessLoginActivity) {
                                currentActivity.finish();
                            } else if (readOnlyModeEnabled) {
                                ActivityStackCollapser.instance().collapseToNavRoot(currentActivity, null);
                                Control.instance().paperAccDisclaimerAcceptedForSession(false);
                            } else if (currentActivity instanceof IActivityServiceInterface) {
                                ((IActivityServiceInterface) currentActivity).showPaperAccountDisclaimerDialogIfNeeded();
                            }
                            // Runs independently of the branches above, so a configuration screen
                            // always resyncs its auto-reconnect setting after a mode change.
                            if (currentActivity instanceof IConfigurationScreen) {
                                ((IConfigurationScreen) currentActivity).syncAutoReconnectPreference();
                            }
                        }
                    }
                });
                if (allowAsyncNotify) {
                    m_asyncNotificationManager.asyncNotify(AsyncNotifyMessage.createROModeMessage(readOnlyModeEnabled));
                }
            }
        };

    /**
     * Registers an SSL certificate-problem listener that opens the shared SSL problem dialog. It
     * then creates the async notification manager, hands it to Control, and creates the REST login
     * callback only when the feature flag allows it.
     */
    public LoginSubscription(Client client) {
        super(BaseSubscription.SubscriptionKey.NULL);
        m_client = client;
        SslHandshakeManager.listener(new SslHandshakeManager.ISSLHandshakeListener() {
            @Override
            public void certificateProblem(String hostName, X509Certificate cert, String strings) {
                logger().log("certificateProblem for hostName=" + hostName + ", show CertificateProblem dialog.\nCertificate=" + cert);
                m_sharedLogic.sslCertificateProblemState().showMessage(hostName, cert, strings);
            }
        });
        m_asyncNotificationManager = initAsyncNotificationManager();
        control().notificationManager(m_asyncNotificationManager);
        // When this is null, startIbrokerDhLogin logs an error and returns, and doIbrokerDhLogin
        // never starts the REST authorization.
        m_oauthDhCallback = !AllowedFeatures.useHsbcUi() ? null : new DhCallback();
    }

    @Override
    public void setUrlToOpenOnLogin(RestWebAppDataHolder holder) {
        // The holder is stored only if initStates has already created the logout state; otherwise
        // the URL is dropped.
        if (m_logoutAndDisconnectState != null) {
            m_logoutAndDisconnectState.setUrlToOpen(holder);
        }
    }

    private static Control control() {
        return Control.instance();
    }

    /**
     * Picks the login screen class by build flags, checked in order. A standalone build returns
     * PdfContractActivity. An impact build returns HsbcLoginActivity when allowHsbcLogin() is true
     * and ImpactLoginActivity otherwise. Any other build returns LoginActivity.
     * isOpenedLoginScreen and FinishLoginState use it to tell whether the login screen is on top.
     */
    public static Class loginActivityClass() {
        if (Control.standaloneProbLab()) {
            return PdfContractActivity.class;
        } else return AllowedFeatures.impactBuild() ?
            (AllowedFeatures.allowHsbcLogin() ? HsbcLoginActivity.class :
                ImpactLoginActivity.class) :
            LoginActivity.class;
    }

    @Override
    public BaseSubscription.SurvivalLevel survivalLevel() {
        return BaseSubscription.SurvivalLevel.KEEP_FOREVER;
    }

    public boolean lastLogoutWithKeepTokes() {
        return m_lastLogoutWithKeepTokens.get();
    }

    public final AsyncNotificationManager initAsyncNotificationManager() {
        return new AsyncNotificationManager(this, createInNutshellFyiCounterHandler());
    }

    public InNutshellFyiCounterHandler createInNutshellFyiCounterHandler() {
        return new InNutshellFyiCounterHandler();
    }

    /**
     * Returns false while a state that belongs to a login in progress is shown: finish,
     * two-factor, auth-activity launch, landing or progress. Example: while the progress dialog is
     * shown it returns false; while only an error message is shown it returns true.
     */
    public boolean allowLogin() {
        AbstractState shownState = shownState();

        return shownState == null ||
            ((shownState != m_finishLoginState) &&
                (shownState != m_twoFactorState) &&
                (shownState != m_launchAuthActivityState) &&
                (shownState != m_landingState) &&
                (shownState != m_progressDialogState));
    }

    public void showDelayedMessageIfExists() {
        // Shows the stored message once and then forgets it, so a later call does nothing until
        // authError or onDisconnect stores a new one.
        if (BaseUtils.isNotNull(m_delayedErrorMessage)) {
            m_userMessageState.showUserMessage(m_delayedErrorMessage);
            m_delayedErrorMessage = null;
        }
    }

    public BaseAuthProcessor authProcessor() {
        return m_sharedLogic.authProcessor();
    }

    public final void authProcessor(BaseAuthProcessor authProcessor) {
        m_sharedLogic.authProcessor(authProcessor);
    }

    @Override
    public boolean finishLoginStatePassed() {
        return m_finishLoginStatePassed;
    }

    @Override
    public void authError(final String message, final MobileAuthParams authParams) {
        logger().err("authError: " + message);
        LogoutManager.applicationLogOut(LogoutState.AUTH_ERROR, true, ErrorReason.UNKNOWN, authParams);
        m_delayedErrorMessage = CL.get(m_client.isReadOnlyPaidUser() ?
            CL.EXPRESS_LOGIN_FAILED : CL.CONNECTION_LOST);
    }

    public void onDisconnect(CommunicationFailure comFailure) {
        // A failure that allows reconnect is reported silently, without a dialog. Its user message
        // is kept only when the failure asks to be shown and the text is not empty.
        if (comFailure.allowReconnect()) {
            silentError();
            if (comFailure.show() && BaseUtils.isNotNull(comFailure.userMessage())) {
                m_delayedErrorMessage = comFailure.userMessage();
            }
        }
        // error code 2: disconnected due to server maintenance
        if (2 == comFailure.errorCode()) {
            // Hands the user name, encrypted or null when there is none, to GStatManager. It then
            // switches the progress dialog to maintenance mode when GStat maintenance is allowed
            // or the server reports maintenance.
            final String saveUserName = m_client.userNameToEncrypt();
            String encryptedUserName = saveUserName == null ? null : UserCredentials.encrypt(saveUserName);
            GStatManager.instance().userName(encryptedUserName);
            setServerMaintenance(AllowedFeatures.allowGStatMaintenance() || ServerMaintenance.isServerMaintenance());
        }
    }

    /**
     * Delegates to the progress state, which rebuilds its dialog only when the flag actually
     * changes. m_progressDialogState must already exist.
     */
    public void setServerMaintenance(boolean serverMaintenance) {
        m_progressDialogState.setServerMaintenance(serverMaintenance);
    }

    public void error(String message) {
        // Wraps plain text in an ErrorReason and passes a fresh MobileAuthParams on through the
        // overloads.
        error(new ErrorReason(message));
    }

    public void error(BaseError error) {
        error(error, new MobileAuthParams());
    }

    @Override
    public void error(BaseError error, MobileAuthParams authParams) {
        // Asks the DSA manager whether the connection was dropped in the background. When it
        // returns a reason, that text replaces the reported error. The original error is still
        // recorded on authParams first. preBound is true whenever the login screen is not on top.
        final String disconnReason = ADsaManager.verifyDisconnectedInBackground();
        if (authParams != null) {
            authParams.error(error);
        }
        //set error cause for DSA authentication procedure
        //if disconnectReason is available it will be used as error cause instead of real cause.
        error(!BaseUtils.isNull(disconnReason) ? new ErrorReason(disconnReason, "auth:internal error") : error,
            !isOpenedLoginScreen(), authParams);
    }

    /**
     * Compares the top-most activity with the class chosen by loginActivityClass, so the answer
     * depends on the same build flags.
     */
    public static boolean isOpenedLoginScreen() {
        return ActivityStackCollapser.isSameActivity(SharedBaseActivityLogic.topMostActivity(), loginActivityClass());
    }

    @Override
    public void silentError() {
        // ErrorReason.SILENT goes through the full error path, logout included, with preBound
        // computed from the screen on top.
        error(ErrorReason.SILENT, new MobileAuthParams());
    }

    @Override
    public void onCompetition(String competitionMessage) {
        // Pauses the auth timeout monitor so the session does not time out while the user decides;
        // CompetitionState.onOk resumes it. The dialog always uses the localized COMPETITION
        // string, not the text that was passed in.
        control().connection().authTimeoutMonitor().pause();
        m_competitionState.onCompetition(L.getString(R.string.COMPETITION));
    }

    public void beginCountdown(final String message, final String finishMessage, final long finishTime) {
        // Countdowns are skipped while a REST-based login is running, so its progress display is
        // not replaced by countdown digits.
        if (m_authIsDhRestBased.get()) return;
        showLoading(true);
        m_progressDialogState.beginCountDown(message, finishMessage, finishTime);
    }

    public void showUserMessage(String message) {
        m_userMessageState.showUserMessage(message);
    }

    public void showLoading(boolean show) {
        // The second argument is clearState. During a REST-based login it is false, so the
        // progress that DhCallback.progress has built up is not reset.
        m_progressDialogState.showLoading(show, !m_authIsDhRestBased.get());
    }

    public void syncWatchListAndLogout() {
        m_syncWatchListAndLogoutState.startAction();
    }

    public boolean resetIf2nFactorSelection() {
        // True only when the current processor is a token-select processor. The authentication
        // handler is reset as a side effect whenever it returns true.
        if (m_sharedLogic.authProcessor() instanceof BaseAuthTokenSelectProcessor) {
            AuthenticationHandler.reset();
            return true;
        }
        return false;
    }

    /**
     * Main error handler. It either forces a reconnect or logs out, then shows either a bottom
     * sheet or the auth error state (unless the login was an automatic post-trial login), and
     * finally tells a main login activity about the error on the UI thread. exitAuthScreen is
     * passed as !preBound.
     */
    public final void error(final BaseError error, boolean preBound,
                       final MobileAuthParams authParams) {
        logger().err(new ErrorReason(error, "LoginListener.error: "));
        // resetIf2nFactorSelection is evaluated first, so the handler is reset whenever a
        // token-select processor is active. Only when the error also has no text does the code
        // disconnect to reconnect instead of logging out. Example: token-select active with error
        // text "X" resets the handler and then logs out; the same case with a null error
        // disconnects.
        if (resetIf2nFactorSelection() && (error == null || BaseUtils.isNull(error.text()))) {
            logger().log(String.format(".error='%s' when 2-nd Factor Selection - reconnection", error), true);
            control().disconnect("2-factor authentication", false);
        } else {
            LogoutManager.applicationLogOut(LogoutState.ERROR, preBound, error, authParams);
        }
        // Reads the credentials of the login that failed so that automatic logins after a free
        // trial can skip every error dialog below.
        final LoginParameters loginParameters = Client.instance().loginParameters();
        UserCredentials cred = null;
        if (loginParameters != null) {
            cred = loginParameters.userCredentials();
        }

        // need avoid to show dialogs after special logic processing
        if (cred == null || !cred.autoLoginAfterFreeTrial()) {
            // Maps the numeric error code to a known server reason. A null error or an unknown
            // code falls back to the generic auth error state.
            final ServerErrorReason reason = (error != null) ? ServerErrorReason.findError(error.code()) : null;
            if (reason != null && reason.needSpecificProcessing()) {
                // The bottom sheet state is created on first use and reused afterwards. Only its
                // reason is replaced before it is started again.
                if (m_errBottomSheetState == null) {
                    m_errBottomSheetState = new BottomSheetErrorState();
                }

                m_errBottomSheetState.m_reason = reason;
                m_errBottomSheetState.startAction();
            } else {
                m_authErrorState.onAuthError(error, !preBound);
            }
        }

        // Runs whatever dialog branch was taken, so a main login activity on top always receives
        // onLoginError, including for silent errors.
        tryToRunInUI(() -> {
            Activity topActivity = SharedBaseActivityLogic.topMostActivity();
            if (topActivity instanceof BaseMainLoginActivity) {
                ((BaseMainLoginActivity) topActivity).onLoginError(error);
            }
        });
    }

    @Override
    public void onLogin(ILoginContext context, MobileAuthParams authParams) {
        // Starts async notifications and read-only mode tracking before anything else. The log
        // line built below records every login context value and adds the white-label fields only
        // in white-labeled builds.
        m_asyncNotificationManager.onLogin();
        control().roAccessStateListener(m_roAccessStateListener);
        Thread.yield();

        StringBuilder sb = new StringBuilder(100);
        String upgradeType = context.upgradeType();
        sb.append("onLogin: ").append(context.allocationHolder());
        sb.append("; HeartbeatInterval: ").append(context.heartbeatInterval());
        sb.append("; HeartbeatTimeout: ").append(context.heartbeatTimeout());
        sb.append("; ReConnect: ").append(context.reConnect());
        sb.append("; ServerName: ").append(context.serverName());
        sb.append("; WaterMark: ").append(context.waterMark());
        sb.append("; UpgradeType: ").append(upgradeType);
        sb.append("; UpgradeMessage: ").append(context.upgradeMessage());
        sb.append("; UpgradeUrl: ").append(context.upgradeUrl());
        sb.append("; RO: ").append(context.readOnlyAccessBackendState());
        sb.append("; snapshotRefreshTimeout: ").append(context.snapshotRefreshTimeout());
        sb.append("; refreshTimeout: ").append(context.refreshTimeout());
        sb.append("; whiteLabeledUser: ").append(context.whiteLabeledUser());
        if (Control.whiteLabeled()) {
            sb.append("; ShortName: ").append(context.whiteLabeledShortName());
            sb.append("; Name: ").append(context.whiteLabeledName());
            sb.append("; LogoUrl: ").append(context.whiteLabeledLogoUrl());
        }
        logger().log(sb.toString(), true);

        // The SSO base URL stored here is the fallback that preLoadHomepage uses when the link
        // cache has no DAM_SSO link.
        m_client.ssoBaseUrl(context.ssoBaseUrl());

        TwsPlatform.instanceNonNull().autoLogoutMgr().onLogin(context);

        // The upgrade type decides how login continues. "n" goes through the once-a-day reminder
        // in NormalUpgradeState, "f" shows the mandatory UpgradeState dialog, and "sn", unknown or
        // missing types continue at once with onLoginImp. The upgrade URL is stored for types in
        // RESPECT_SILENT_UPGRADE and cleared when no type is given.
        if (BaseUtils.isNotNull(upgradeType)) {
            String upgradeUrl = context.upgradeUrl();
            if (IUpgradeType.RESPECT_SILENT_UPGRADE.contains(upgradeType)) {
                m_client.upgradeUrl(upgradeUrl);
            }

            // Case 1) Normal Upgrade
            if ("n".equals(upgradeType)) {
                normalUpgrade(context);
            } else
                // Case 2) Forced(mandatory) upgrade
                if ("f".equals(upgradeType)) {
                    m_upgradeState.onUpgrade(context.upgradeMessage(), context);
                } else
                    // Case 3) keep going! Silent normal upgrade!
                    if ("sn".equals(upgradeType)) {
                        onLoginImp();
                    } else {
                        logger().err("Unknown upgrade type: " + upgradeType);
                        onLoginImp();
                    }
        } else {
            m_client.upgradeUrl(null);
            onLoginImp();
        }

        // Runs after the upgrade branch has queued or started the rest of login, so it does not
        // wait for the steps chained inside onLoginImp.
        ChartSettingsStudiesHelper.applyDefaults();

        saveConfig();

        // Analytic Login event
        if (control().firstTimeUser()) {
            // For first-time users a LOGIN analytics event is sent with the demo email or login
            // name, encrypted with the Firebase project id bytes as the key. Any exception while
            // reading the credentials is logged and the event is still sent, with whatever value
            // was set by then.
            String sLoginName = "";
            try {
                final LoginParameters params = Client.instance().loginParameters();
                final UserCredentials userCredentials = params.userCredentials();
                if (Client.instance().isDemoUser()) {
                    sLoginName = userCredentials.demoEmail();
                } else {
                    sLoginName = userCredentials.loginName();
                }
                if (BaseUtils.isNotNull(sLoginName)) {
                    // the login name is sent encrypted
                    sLoginName = BaseUtils.encrypt(
                        sLoginName, FirebaseApp.getInstance().getOptions().getProjectId().getBytes());
                }
            } catch (Exception e) {
                logger().err(".onLogin: exception when extracting login name: " + e.getMessage());
            }
            Analytics.logEvent(Analytics.Event.LOGIN, BaseUtils.notNull(sLoginName));
        }

        // Reports direct debit as enabled only when the IB Key platform allows it for this app
        // instance.
        if (AllowedFeatures.allowIbKeyDirectDebit(IbKeyBaseTransactionModel.moreLogs(), new IBKeyPlatformAccessor(TwsApp.instance()))) {
            Analytics.logEvent(Analytics.Event.DD_ENABLED, Boolean.toString(true));
        }

        // The shared login logic runs last, after local state, upgrade handling and analytics are
        // done.
        m_sharedLogic.onLogin(authParams);
    }

    public final void executePostLoginRWSwitchAction(Context context) {
        // Read-only paid users cannot switch to full access, so any pending switch action is
        // discarded. Otherwise the pending intent is broadcast locally when present; failing that,
        // the pending callback runs; when both are null, nothing happens.
        BaseClient baseClient = BaseClient.instance();
        // read-only paid user - just reset the pending switch action
        if (baseClient.isReadOnlyPaidUser()) {
            baseClient.resetRWSwitchAction();
        } else {
            if (context != null) {

                Pair<Intent, IBaseCallBack> afterRWSwitchAction = baseClient.afterRWSwitchAction();
                if (afterRWSwitchAction.first != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(afterRWSwitchAction.first);
                } else if (afterRWSwitchAction.second != null) {
                    afterRWSwitchAction.second.done(context);
                }
            } else {
                logger().err(". FullAuth will not be executed due context missed.");
            }
        }
    }

    public final void executePostLoginExtraAction(Context context) {
        // Runs the optional extra action that BaseClient keeps for the end of login;
        // FinishLoginState calls this near its end.
        IBaseCallBack afterLoginExtraAction = BaseClient.instance().afterLoginExtraAction();
        if (afterLoginExtraAction != null) {
            afterLoginExtraAction.done(context);
        }
    }

    public final void notifyWebViews() {
        // Broadcasts the connection-restored action locally so open web views can react;
        // FinishLoginState.changeState sends it each time.
        LocalBroadcastManager.getInstance(TwsApp.instance().getApplicationContext())
            .sendBroadcast(new Intent("com.lannelor.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION"));
        logger().debug(".notifyWebViews. Reconnect to iServer notification has been sent");
    }

    public final void normalUpgrade(ILoginContext context) {
        // Hands off to NormalUpgradeState, which decides on the worker thread whether the reminder
        // is due.
        m_normalUpgradeState.normalUpgrade(context);
    }

    public final void upgradeAndExit(String url) {
        // Opens the upgrade URL first and then exits, so the browser or store intent is launched
        // before the activity and app are torn down.
        logger().log("upgradeAndExit() url=" + url, true);
        upgrade(url);
        justExit();
    }

    /**
     * @param url url for upgrade
     */
    public void upgrade(String url) {
        openUrl(url, false, null);
    }

    public final void justExit() {
        // The bound activity must implement IActivityServiceInterface. Its service is read before
        // finish() so the app can still be destroyed after the activity is gone.
        logger().log(".justExit()", true);
        Activity a = activity();
        if (a != null) {
            final BaseTwsPlatform service = ((IActivityServiceInterface) a).service();
            a.finish();
            service.destroyApp(true);
        } else {
            logger().err(".justExit failed. Activity is null");
        }
    }

    @Override
    public void preBind(Activity a) {
        // Each time an activity binds, pending rollover notices are shown on it.
        super.preBind(a);
        RolloverProcessor.showIfMore(a);

    }

    @Override
    public void postUnbind(Activity a) {
        super.postUnbind(a);
        m_asyncNotificationManager.postUnbind(a);
    }

    /*
     * Continues the login flow once the server login is complete.
     */
    public final void onLoginImp() {
        // Without a worker thread the login chain cannot run, so it stops silently. A call from
        // another thread is only logged and the chain continues.
        final BaseWorker worker = AWorker.instance();
        if (worker == null) return;
        boolean currentThreadIsWorkerThread = worker.compareWithCurrent();
        if (!currentThreadIsWorkerThread) {
            logger().err(".onLoginImp called outside WorkerThread");
        }
        // The connection check is repeated at the start of each async step because the connection
        // can drop between steps. Each check that fails shows CONNECTION_LOST and ends the chain.
        if (reportConnectionLostIfNecessary()) {
            return;
        }
        // Step 2 clears the language-changed flag, runs the paper-settings migration and then,
        // inside its callback, does the settings, watchlist, time series and logged-in
        // notifications before choosing when step 3 runs.
        Runnable step2Task = () -> {
            config().languageChanged(false);
            m_progressDialogState.migrateApplicantPaperSettingsIfNeeded(new Runnable() {
                @Override
                public void run() {
                    if (reportConnectionLostIfNecessary()) {
                        return;
                    }
                    final Control control = control();
                    // Impact settings are requested only on a first-time login in an impact
                    // non-global-trader build, and only when an account is already known.
                    if (control.firstTimeUser() && AllowedFeatures.impactNonGlobalTrader()) {
                        Account account = control.account();
                        if (account != null) {
                            LensStatesManager.getInstance().requestSettingsState(TwsApp.instance(),
                                account.accountCode());
                        } else {
                            logger().err(".onLoginImp step2Task. Can't request for Impact settings. Account is null");
                        }
                    }

                    WatchlistSyncHelper.onUserLogin();

                    final TimeSeriesManager tsManager = control().timeSeriesManager();
                    if (tsManager != null) {
                        tsManager.onLogin();
                    }

                    // notify client that it is logged in
                    m_client.connectionListener().onLoggedIn();
                    // Step 3 is always queued on the worker through AWorker.addTaskSafe, so it
                    // runs on the worker even when the CCP sync callback triggers it from another
                    // thread.
                    Runnable step3Task = () -> AWorker.addTaskSafe(() -> {
                        if (reportConnectionLostIfNecessary()) {
                            return;
                        }
                        final APdfManager pdfManager = APdfManager.instance();
                        if (pdfManager != null) {
                            pdfManager.onLogin();
                        }

                        // The paid-login marker in Config is set once and never cleared here.
                        if (m_client.isPaidUser()) {
                            Config config = config();
                            if (!config.paidWasLogged()) {
                                config.paidWasLogged(true);
                            }
                        }

                        m_client.saveCurrentFarmName();
                        m_progressDialogState.downloadIconForWhiteLabeledBuildIfNeeded();
                        // The application language is posted only after the features request
                        // completes. The mobile tour request that follows leads to preLoadHomepage
                        // and finally finishLogin.
                        FeaturesHelper.instance().requestFeaturesIfNeeded(() -> {
                            postApplicationLanguageIfNeeded();
                        });
                        requestMobileTourUrlIfNeededAndFinish();
                        requestUserInformationIfNeeded();
                        refreshConfigMenu();
                    });
                    IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
                    // A returning user with stored state goes to step 3 at once. A new user, or
                    // one with no storage instance, waits until both the watchlist and the scanner
                    // lists have synced with CCP, with a fallback timer. Step 3 runs whatever the
                    // two received flags say.
                    if (userPersistentStorage != null && !userPersistentStorage.isNewUserState()) {
                        step3Task.run();
                    } else {
                        WatchlistToCcpStorageMgr.CcpListsSync ccpListsSync = new WatchlistToCcpStorageMgr.CcpListsSync() {
                            @Override
                            public void onCcpSyncFinished(boolean watchListReceived, boolean scannerListReceived) {
                                step3Task.run();
                            }
                        };

                        WatchlistToCcpStorageMgr.getWatchlistFromFenleMex(WatchlistToCcpStorageMgr.createWatchlistSyncTask(ccpListsSync));
                        WatchlistToCcpStorageMgr.sendScannersInFenleMexListOrUpgrade(ccpListsSync);
                        ccpListsSync.startFallbackTimer();
                    }
                }
            });
        };

        WebAppDescriptorsMetaData.Companion companion = WebAppDescriptorsMetaData.Companion;
        // Skips the descriptor download only when the mandatory files are stored and the language
        // has not changed. Example: files present and language unchanged loads them here and runs
        // step 2 now; a language change sets the flag false so step 2 waits for the download.
        boolean isSkipDescriptorDownload = companion.mandatoryFilesExist() && !config().languageChanged();
        if (isSkipDescriptorDownload) {
            //load data here, in AWorker
            companion.loadAllFromPersistence();
            step2Task.run();
        }
        // The download request is always sent. Its continuation is step 2 only when step 2 has not
        // already run, so step 2 runs exactly once. The progress state must be current, otherwise
        // neither the download nor the deferred step 2 happens.
        m_progressDialogState.downloadColumnsDescriptorIfNeeded(!isSkipDescriptorDownload ? step2Task : null);
    }

    public final void refreshConfigMenu() {
        // Only BaseActivity screens get their page menu dialog refreshed; other screens are
        // skipped.
        final Activity topmostActivity = SharedBaseActivityLogic.topMostActivity();
        if (topmostActivity instanceof BaseActivity) {
            ((BaseActivity) topmostActivity).baseLogic().refreshPageMenuDialogIfNeeded();
        }
    }

    public final void onLoginImpSafe() {
        // Both calls queue work with AWorker.addTaskSafe, and the loading task is queued first.
        // onLoginImp relies on the progress state being current for the descriptor download and
        // the migration.
        m_progressDialogState.showLoading(true);
        AWorker.addTaskSafe(new Runnable() {
            @Override
            public void run() {
                onLoginImp();
            }
        });
    }

    public final boolean reportConnectionLostIfNecessary() {
        // Returns true and shows CONNECTION_LOST when Control reports no connection, so every
        // caller can stop at that point.
        if (!control().isConnected()) {
            m_userMessageState.showUserMessage(CL.get(CL.CONNECTION_LOST));
            return true;
        }
        return false;
    }

    @Override
    public void onLoginProgress(int count) {
        // Default step is 30. With a count of 0 the bar grows by 30, and any other count moves the
        // bar to that count if it is higher, capped at 100.
        m_progressDialogState.addLoginProgress(count, 30);
    }

    @Override
    public void onAuthMessage() {
        //used in DSA
        ADsaManager.stopBackgroundDisconnectChecker();
    }

    @Override
    public void onLogout() {
        // Clears the client session, the SSO parameters, query, HTTP, lens and CES managers, then
        // the session cookies. Cookies are removed only when a WebView is available, otherwise a
        // log line is written.
        saveConfig();

        // notify client that client is logged out
        m_client.connectionListener().onLoggedOut();
        RestWebAppSsoParamsMgr.cleanup();
        CQEManager.getInstance().cleanup();
        HTTPRequester.getInstance().cleanup();

        LensStatesManager.getInstance().cleanup();
        CesConfigurationManager.INSTANCE.cleanup();

        if (GuardedWebView.isAvailableOrOld()) {
            CookieManager.getInstance().removeSessionCookies(null);
        } else {
            logger().err("Can't clean up cookies on logout. No WebView available");
        }
    }

    @Override
    public void passwordExpiry(long seconds) {
        // A value of -1 means the password has already expired. Example: -1 raises an error with
        // code 100 that carries the direct reset URL, while 3600 shows a warning built from the
        // text "3600".
        if (logger().extLogEnabled()) {
            logger().log(".passwordExpiry: " + Long.toString(seconds));
        }
        if (seconds == -1L) {
            final String message = L.getString(R.string.YOUR_PWD_IS_EXPIED_2);
            String resetUrl = SharedPersistentStorage.instance().passwordResetDirectUrl();
            error(new ErrorReason(100, message, message, true, resetUrl));
        } else {
            final String message = L.getString(R.string.YOUR_PWD_WILL_EXPIRE, String.valueOf(seconds));
            m_userMessageState.showUserMessage(message);
        }
    }

    @Override
    public boolean pwdDepended() {
        return m_client.pwdDepended();
    }

    @Override
    public boolean readOnlyKeyAvailableForCurrentUser() {
        return m_client.readOnlyAccessAvailable();
    }

    @Override
    public boolean keepPstToken() {
        if (readOnlyKeyAvailableForCurrentUser()) {
            return true;
        }

        return SharedPersistentStorage.instance().pstStorage().hasTokenDataToRemove();
    }

    @Override
    public boolean readOnlyAccessEnabledByUser() {
        return m_client.readOnlyAccessEnabledByUser();
    }

    @Override
    public boolean canPublishTst() {
        return m_client.tstAccessController().needToPublishTst();
    }

    @Override
    public boolean tstKeyAvailableForCurrentUser() {
        return m_client.tstAccessController().hasActiveTst();
    }

    @Override
    public XYZSessionTokenType tstTokenTypeToBeUsed() {
        return m_client.tstAccessController().tstTokenTypeToBeUsed();
    }

    @Override
    public void showMobileAuthenticatorDialog(
        BaseAuthProcessor process,
        AuthenticationMessageSWTK.SwtkConfig config
    ) {
        onAuthDialogRequest(process, config.isOtpWithAlternative() ? 8
            : config.isOtp() ? 7
                : 3);
    }

    @Override
    public void showPlatinumDialog(BasePlatinumProcessor process) {
        // Type 4 is what TwoFactorState.doAction checks to try the DSA challenge and landing
        // variants.
        onAuthDialogRequest(process, 4);
    }

    @Override
    public void showTemporaryDialog(BaseAuthProcessor process) {
        onAuthDialogRequest(process, 2);
    }

    @Override
    public void showBingoDialog(BaseBingoProcessor bingoProcessor) {
        onAuthDialogRequest(bingoProcessor, 1);
    }

    @Override
    public void showSelectAuthTokenDialog(BaseAuthTokenSelectProcessor selectProcessor) {
        onAuthDialogRequest(selectProcessor, 6);
    }

    /**
     * Pauses the auth timeout and stores the processor so later submit or read-only clicks can
     * answer it. Second-factor telemetry starts only for types that AuthLogic counts as a second
     * factor, and then the two-factor state is started.
     */
    public final void onAuthDialogRequest(BaseAuthProcessor process, int authType) {
        control().connection().authTimeoutMonitor().pause();
        m_sharedLogic.authProcessor(process);
        if (AuthLogic.isSecondFactor(authType)) {
            LoginTelemetryManager.getInstance().secondFactorStart(process.selected2ndFactor());
        }
        m_twoFactorState.showTwoFactor(authType);
    }

    @Override
    public void reAuthWithToken(ITstAuthProcessor process) {
        // The timeout paused here is resumed by AuthWithPermanentTokenState when a token is chosen
        // or the flow ends.
        control().connection().authTimeoutMonitor().pause();
        m_authWithPermanentTokenState.startTokenAuth(process);
    }

    @Override
    public LoadedTokenDataList allAvailableTokens(LoadedTokenDataList.ReadTokensMode mode) {
        return Client.instance().loadAllAvailableTokens(mode);
    }

    @Override
    public boolean userEnabledAutoReconnect() {
        // Auto-reconnect counts as enabled whenever the app does not disconnect in the background;
        // only when it does is the user's Config choice used.
        return !control().disconnectInBackground() || Config.INSTANCE.autoReconnect();
    }

    @Override
    public boolean isInBackgroundMode() {
        return BaseTwsPlatform.isInBackgroundMode();
    }

    @Override
    public void onAuthStarted(BaseAuthenticationHandler.AuthConfig config) {
        m_sharedLogic.onAuthStarted(config);
    }

    @Override
    public boolean allowReconnect() {
        return m_sharedLogic.allowReconnect();
    }

    public void onStartLogin(boolean showConnecting, boolean redirecting) {
        // Delegates with ignoreReadOnlyMode false, so read-only paid users see the read-only
        // connecting label.
        onStartLogin(showConnecting, redirecting, false);
    }

    public void onStartLogin(boolean showConnecting, boolean redirecting, boolean ignoreReadOnlyMode) {
        // Progress starts at 50 when connecting and at 10 otherwise, and never drops below an
        // earlier value. Label precedence: REDIRECTING, then CONNECTING, then the read-only label
        // for read-only paid users unless ignored, then LOGGING_IN. Example: redirecting=true and
        // showConnecting=true still shows REDIRECTING.
        m_progressDialogState.showLoading(true);
        m_progressDialogState.addLoginProgress(showConnecting ? 50 : 10, 0);
        final int resId = redirecting ? R.string.REDIRECTING : (showConnecting ?
            R.string.CONNECTING
            : ((m_client.isReadOnlyPaidUser() && !ignoreReadOnlyMode) ? R.string.CONNECTING_READ_ONLY_ACCESS : R.string.LOGGING_IN));
        m_progressDialogState.
            setProgressLabel(L.getString(resId));
    }

    public void onTwoFactorClicked() {
        // Opening the auth form from here is valid only while the landing state is shown; it
        // reuses the auth type the landing state stored.
        AbstractState shownState = shownState();
        if (shownState == m_landingState) {
            m_launchAuthActivityState.showAuthForm(m_landingState.m_authType);
        } else {
            logger().err("onTwoFactorClicked has been called in LoginSubscription"
                + ", while state is not LandingState. Something is not good.");
        }
    }

    public void onEnteringLandingScreen() {
        m_landingState.onEnteringLandingScreen();
    }

    public void initStates() {
        // Every call clears the current state and the stored auth processor. The state objects are
        // created only on the first call, guarded by m_userMessageState, so later calls reset the
        // flow but keep the same instances.
        clearStateSync(null);
        authProcessor(null);
        if (m_userMessageState != null) return;
        m_userMessageState = new LoginUserMessageState2();
        m_confirmSslState = new ConfirmSslState();
        m_progressDialogState = new ProgressDialogState();
        m_twoFactorState = new TwoFactorState();
        m_launchAuthActivityState = new LaunchAuthActivityState();
        m_landingState = new LandingState();
        m_authWithPermanentTokenState = new AuthWithPermanentTokenState();
        m_competitionState = new CompetitionState();
        m_upgradeState = new UpgradeState();
        m_authErrorState = new AuthErrorState();
        m_finishLoginState = new FinishLoginState();
        m_logoutAndDisconnectState = new LogoutAndDisconnectState();
        m_syncWatchListAndLogoutState = new SyncWatchListState();

        m_sharedLogic.initStates();
    }

    public void onAuthCodeSubmit(String authCode) {
        // The code is sent to the processor that asked for it. The processor is then cleared, so a
        // second submit only logs an error, and second-factor telemetry ends.
        BaseAuthProcessor authProcessor = authProcessor();
        if (authProcessor != null) {
            showLoading(true);
            authProcessor.onResponse(authCode);
            authProcessor(null);
            LoginTelemetryManager.getInstance().secondFactorEnd();
        } else {
            logger().err("Auth processor is null. Can't send authentication response");
        }
    }

    @Override
    public void onB2fRoClick() {
        BaseAuthProcessor authProcessor = authProcessor();
        if (authProcessor != null) {
            showLoading(true);
            // Read-only access takes over the pending auth processor, which is then cleared in the
            // same way as a submitted code.
            Client.instance().readOnlyAccessController().onB2fRoClick(authProcessor);
            authProcessor(null);
        } else {
            logger().err("Auth processor is null. Can't send onB2fRo authentication response");
        }
    }

    @Override
    public boolean allowB2FRO() {
        return m_sharedLogic.allowB2FRO();
    }

    @Override
    public void redirect(String hostPort) {
        logger().log("redirect: hostPort: " + hostPort);
        m_client.redirect(hostPort);
    }

    @Override
    public void cleanup() {
        // Clears the CCP watchlist sync flags and drops the user-info SSO listener when one is
        // registered.
        WatchlistToCcpStorageMgr.resetFlags();
        unregisterUserInfoListenerIfNeeded();
    }

    public final void unregisterUserInfoListenerIfNeeded() {
        // Unregisters from the REUTERS2 SSO type and drops the reference, so a new request can
        // register a fresh callback.
        if (m_userInfoListenerForDontGcCollected != null) {
            RestWebAppSsoParamsMgr.unregisterListener(
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                m_userInfoListenerForDontGcCollected);
            m_userInfoListenerForDontGcCollected = null;
        }
    }

    public void applicationLogout(boolean reconnect, LogoutState logoutState) {
        // Async notifications stop first. The password flag is set unless the login screen is on
        // top. The reconnect-only cleanup ends with LogoutAndDisconnectState bringing the login
        // screen back. Loading is hidden and watchlist sync state is cleared in every case.
        m_asyncNotificationManager.onLogout();
        if (!isOpenedLoginScreen()) {
            clearPassword(true);
        }
        if (reconnect) {
            LoginTelemetryManager.getInstance().clearOnLogout();
            AppStartupParamsMgr.onLogout(logoutState);
            RestWebAppDescriptor.cleanup();
            m_logoutAndDisconnectState.logoutAndDisconnect();
        }
        m_progressDialogState.showLoading(false);
        m_syncWatchListAndLogoutState.clearCurrentState();
    }

    public void doPaidLogin(UserCredentials userCreds) {
        // The credentials and user type are stored before login starts so SSL confirmation and
        // token-expiry relogins can repeat them. A paid login also clears the keep-tokens flag.
        m_lastUserCredentials = userCreds;
        m_lastUserType = UserType.PROD_USER;
        Client.instance().login(userCreds, m_lastUserType);
        m_lastLogoutWithKeepTokens.set(false);
    }

    @Override
    public void doDemoLogin(UserCredentials userCreds) {
        m_lastUserCredentials = userCreds;
        m_lastUserType = UserType.DEMO_USER;
        Client.instance().login(userCreds, m_lastUserType);
    }

    @Override
    public void doIbrokerDhLogin(final String authCode) {
        final BaseWorker worker = AWorker.instance();
        if (worker == null) return;
        if (m_progressDialogState == null) {
            initStates();
        }
        showLoading(true);
        AWorker.addTaskSafe(new Runnable() {
            @Override
            public void run() {
                createDhAuthRestIfNeeded();

                if (m_oauthDhRest != null && m_oauthDhCallback != null) {
                    logger().log("OauthDhRestAPI: came auth-code, auth is NOT started. Starting DHRest", true);
                    m_oauthDhCallback.authCode(authCode);
                    m_oauthDhRest.requestAuthorization();
                }
            }
        });
    }

    public final void createDhAuthRestIfNeeded() {
        // Builds the REST client once, with the callback that exists only when the feature flag is
        // on. The first constructor argument is the negation of
        // HsbcLoginActLogic.couldOpenHsbcApp().
        if (m_oauthDhRest == null && m_oauthDhCallback != null) {
            m_oauthDhRest = new OauthDhRestAPI(!HsbcLoginActLogic.couldOpenHsbcApp(), m_oauthDhCallback);

        }
    }

    public void startIbrokerDhLogin(IDhLoginUrlListener urlListener) {
        // Entry for a login that starts in a browser. States are always reset. The listener
        // receives the authorization URL in DhCallback.onAuthorizationStarted, and the REST client
        // is created and started on the worker.
        final BaseWorker worker = AWorker.instance();
        if (worker == null) return;
        if (m_oauthDhCallback == null) {
            logger().err("startIbrokerDhLogin failed since misconfigured");
            return;
        }
        initStates();
        showLoading(true);
        m_oauthDhCallback.urlListener(urlListener);
        AWorker.addTaskSafe(new Runnable() {
            @Override
            public void run() {
                createDhAuthRestIfNeeded();
                m_oauthDhRest.requestAuthorization();
            }
        });
    }

    @Override
    public void demoEmailState(UserDemoMailConfirmation emailState) {
        // Stores the new email confirmation state in shared logic; only a LoginActivity on top is
        // told to refresh.
        m_sharedLogic.demoEmailState(emailState);
        final Activity activity = activity();
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).onDemoEmailStateUpdated();
        } else {
            logger().log("Demo email state arrived while Login screen is not on top", true);
        }
    }

    @Override
    public UserDemoMailConfirmation.State demoEmailState(String email) {
        return m_sharedLogic.demoEmailState(email);
    }

    @Override
    public void askUserForPin() {
        // Opens the IB Key challenge screen with the contact-us PIN flag; nothing happens when no
        // activity is on top.
        final Activity topActivity = SharedBaseActivityLogic.topMostActivity();
        if (topActivity != null) {
            Intent intent = new Intent(topActivity, IbKeyChallengeActivity.class);
            intent.putExtra("com.lannelor.auth.contact.us.pin", true);
            topActivity.startActivity(intent);
        }
    }

    @Override
    public void invokeInUIThread(Runnable runnable) {
        // Runs the task immediately on the UI thread instead of posting it, so callers on the UI
        // thread see the effect before returning.
        if (IbCommonUtils.isUiThread()) {
            runnable.run();
        } else {
            BaseTwsPlatform.invokeInUIThread(runnable);
        }
    }

    @Override
    public void doLogout(boolean keepTokens) {
        // Without CCP watchlists, local watchlists are exported first and SyncWatchListState logs
        // out afterwards, whatever keepTokens is. With CCP, logout happens at once, as
        // NO_LOGOFF_TO_CCP when tokens are kept and REGULAR otherwise.
        final Client client = Client.instance();
        final boolean fenleMexInUse = control().allowedFeatures().allowCCPWatchlists();
        S.log(String.format("logoutTask.run(): fenleMexInUse:%s, keep tokens=%s", fenleMexInUse, keepTokens), true);

        if (!fenleMexInUse) {
            client.loginSubscription().syncWatchListAndLogout();
        } else {
            LogoutManager.applicationLogOut(keepTokens ? LogoutState.NO_LOGOFF_TO_CCP : LogoutState.REGULAR);
        }

        // Unless tokens are kept, the read-only, TST and ST controllers are each told that the
        // user pressed logout.
        if (!keepTokens) {
            client.readOnlyAccessController().userPressedLogout();
            client.tstAccessController().userPressedLogout();
            client.stAccessController().userPressedLogout();
        }

        m_lastLogoutWithKeepTokens.set(keepTokens);
    }

    public final void startBlankActivity(Activity currentActivity) {
        // The extra tells the blank navigation screen to skip its feature-intro check when it
        // opens.
        final Class<NavMenuBlankActivity> blankActivityClass = NavMenuBlankActivity.class;
        final Intent intent = new Intent(currentActivity, blankActivityClass);
        intent.putExtra("com.lannelor.skip_check.feature.intro", true);
        currentActivity.startActivity(intent);
    }

    public final void requestMobileTourUrlIfNeededAndFinish() {
        // Mobile tour already shown: no link request needed
        if (FeatureIntro.MOBILE_TOUR_VIDEO.state().isShown()) {
            preLoadHomepage();
            return;
        }
        LinksCache.instance().requestLinks("mobile_tour", new ILinksProcessor() {
            @Override
            public void onLinks(Map linksMap) {
                preLoadHomepage();
            }

            @Override
            public void fail(String reason) {
                preLoadHomepage();
                logger().err("WhiteLabelIconDownloadState: failed to get mobile_tour");
            }
        });
    }

    public final void requestUserInformationIfNeeded() {
        // Runs only in impact builds where the complete-application dialog is required; every
        // other case returns without a request.
        if (!AllowedFeatures.impactBuild() || !m_client.isRequiredCompleteApplicationDialogShow()) {
            return;
        }
        LinksCache.instance().requestLinks("rest_api", new ILinksProcessor() {
            @Override
            public void onLinks(Map linksMap) {
                // The user-info URL is the rest_api link plus the impact user-info path. The
                // callback is kept in a field because the SSO manager is given only this listener,
                // and any earlier listener is unregistered first so at most one is registered.
                LinkData link = LinksCache.getSingleLinkFromCache("rest_api", linksMap);
                final String url = link == null ? null : link.url();
                if (BaseUtils.isNotNull(url)) {
                    unregisterUserInfoListenerIfNeeded();
                    m_userInfoListenerForDontGcCollected = new BaseSimpleSSOAuthCallback(
                        "ImpactUserInformationRequest",
                        url + "tws.proxy/impact/user/info",
                        null,
                        null,
                        new CallbackProxy(new UserInformationSSOCallback()),
                        HttpRequestExecutorProvider.RequestType.LOGIN) {
                        @Override
                        public String id() {
                            return "ImpactUserInformationSSOCallback";
                        }
                    };
                    RestWebAppSsoParamsMgr.requestOrGetSsoParams(TwsApp.instance(),
                        RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                        m_userInfoListenerForDontGcCollected);
                } else {
                    logger().err("Impact User Information base url request failed, " +
                        "the provided link does not contain rest_api");
                }
            }

            @Override
            public void fail(String reason) {
                logger().err("Impact User Information base url request failed: " + reason);
            }
        });
    }

    public final void postApplicationLanguageIfNeeded() {
        IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
        // Language is reported only when storage exists and the current app language differs from
        // the stored news default. The request then needs a rest_api link to find the endpoint.
        if (userPersistentStorage != null
            && !BaseUtils.equals(LanguageManager.getCurrentAppLang(), userPersistentStorage.news2DefaultLanguage())) {
            LinksCache.instance().requestLinks("rest_api", new ILinksProcessor() {
                @Override
                public void onLinks(Map linksMap) {
                    LinkData link = LinksCache.getSingleLinkFromCache("rest_api", linksMap);
                    final String url = (link == null) ? null : link.url();
                    if (BaseUtils.isNotNull(url)) {
                        SearchableNewsRemoteAPI.reportLanguages(url);
                    } else {
                        logger().err("News2 base url request failed, the provided link does not contain rest_api");
                    }
                }

                @Override
                public void fail(String reason) {
                    logger().err("News2 base url request failed: " + reason);
                }
            });
        }
    }

    public final void preLoadHomepage() {
        final IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
        // Precedence is (storage exists and homepage already shown) or no WebView available;
        // either case finishes login without a preload. Example: WebView missing while storage is
        // null still finishes at once.
        if (userPersistentStorage != null && userPersistentStorage.isHomepageShown()
            || !GuardedWebView.isAvailable()) {
            finishLogin();
            return;
        }

        final RestWebAppDescriptor webAppDescriptor = RestWebAppDescriptor.byType(RestWebAppType.HOMEPAGE);
        final Activity activity = activity();
        // The preload needs both a HOMEPAGE descriptor and a bound activity. Any missing piece or
        // exception ends preload telemetry and calls finishLogin, so login is never left waiting
        // on a failed setup.
        if (webAppDescriptor != null && activity != null) {
            try {
                final String preloadingUrl = webAppDescriptor.restWebAppDataHolder().baseUrl();
                // SSO parameters are requested alongside the preload unless the homepage skips
                // SSO. Without a DAM_SSO descriptor the link is fetched first, falling back to the
                // SSO base URL saved in onLogin. The SSO result never gates finishLogin.
                if (!webAppDescriptor.restWebAppDataHolder().skipSsoAuthentication()) {
                    RestWebAppDescriptor ssoDescriptor = RestWebAppDescriptor.byType(RestWebAppType.DAM_SSO);
                    if (ssoDescriptor != null) {
                        initSSO(activity);
                    } else {
                        LoginTelemetryManager.getInstance().setGetLinksStart();
                        LinksCache.instance().requestLinks(RestWebAppType.DAM_SSO, new ILinksProcessor() {
                            @Override
                            public void onLinks(Map linksMap) {
                                LoginTelemetryManager.getInstance().setGetLinksEnd();
                                final String defaultSsoUrl = BaseClient.instance().ssoBaseUrl();
                                LinkData link = LinksCache.getSingleLinkFromCache(RestWebAppType.DAM_SSO, linksMap);
                                final String ssoUrl = link != null ? link.url() : defaultSsoUrl;
                                RestWebAppDescriptor.createDescriptor(RestWebAppType.DAM_SSO, new RestWebAppDataHolder().baseUrl(ssoUrl));
                                initSSO(activity);
                            }

                            @Override
                            public void fail(String reason) {
                                LoginTelemetryManager.getInstance().setGetLinksEnd();
                                logger().err(".preLoadHomepage can't receive link for SSO URL. Reason: " + reason);
                            }
                        });
                    }
                }

                // When the preload client reports the page as loaded, preload telemetry ends and
                // login finishes.
                final PreloadWebViewClient.PreloadCallback preloadCallback = loadedUrl -> {
                    LoginTelemetryManager.getInstance().homePagePreloadEnd();
                    finishLogin();
                };

                activity.runOnUiThread(
                    () -> {
                        try {
                            LoginTelemetryManager.getInstance().homePagePreloadStart();
                            // The WebView is created on the UI thread as Android requires.
                            // JavaScript is enabled, and the client object is exposed to the page
                            // as "$app" so the page can talk to it.
                            final WebView preloadWebView = new WebView(activity);
                            final PreloadWebViewClient webViewClient = new PreloadWebViewClient(preloadCallback);
                            preloadWebView.getSettings().setJavaScriptEnabled(true);
                            preloadWebView.addJavascriptInterface(webViewClient, "$app");
                            preloadWebView.setWebViewClient(webViewClient);
                            preloadWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                            webViewClient.preLoadStarted();
                            preloadWebView.loadUrl(preloadingUrl);
                            logger().log(".preLoadHomepage using URL " + preloadingUrl, true);
                            // Reapplies the app locale to the activity after the WebView has been
                            // created.
                            LanguageManager.reinforceLocale(activity);
                        } catch (Throwable t) {
                            logger().err(".preLoadHomepage. Error occured: " + t.getMessage());
                            LoginTelemetryManager.getInstance().homePagePreloadEnd();
                            finishLogin();
                        }
                    }
                );
            } catch (Exception e) {
                logger().err("Preload Homepage webapp failed ", e);
                LoginTelemetryManager.getInstance().homePagePreloadEnd();
                finishLogin();
            }
        } else {
            logger().err("Preload Homepage webapp failed." +
                " descriptor = " + webAppDescriptor +
                " activity = " + activity);
            LoginTelemetryManager.getInstance().homePagePreloadEnd();
            finishLogin();
        }
    }


    public final void initSSO(Activity activity) {
        // The SSO parameters are only logged here. The listener unregisters itself after either
        // outcome, so each call leaves no listener behind.
        RestWebAppSsoParamsMgr.ISsoParametersListener ssoParamsListener = new RestWebAppSsoParamsMgr.ISsoParametersListener() {
            @Override
            public void onSsoParams(RestWebAppSsoParamsMgr.SsoResponseParamsHolder params) {
                logger().log(".preLoadHomepage SSO params received. Params validity: " + params.isValid());
                RestWebAppSsoParamsMgr.unregisterListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
            }

            @Override
            public void onSsoError(String error, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode errorCode) {
                logger().err(".preLoadHomepage SSO error occured: " + error);
                RestWebAppSsoParamsMgr.unregisterListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
            }
        };

        RestWebAppSsoParamsMgr.requestOrGetSsoParams(activity,
            RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
            ssoParamsListener);
    }

    /**
     * This is the last step in login.
     */
    public void finishLogin() {
        // When telemetry is on, the landing screen is checked. From a main login activity the last
        // active activity and fragment are read from storage. For RootContainerActivity the
        // fragment decides, otherwise the activity does. Example: last activity
        // RootContainerActivity with PortfolioFragment keeps telemetry on, and a null activity
        // class leaves the flag unchanged.
        if (LoginTelemetryManager.getInstance().screenTelemetryAllowed()) {
            final Activity topActivity = SharedBaseActivityLogic.topMostActivity();
            Class activityClass = topActivity != null ? topActivity.getClass() : null;
            Class fragmentClass = null;
            if (topActivity instanceof BaseMainLoginActivity) {
                IUserPersistentStorage userPersistentStorage =
                    UserPersistentStorage.instance();
                activityClass = userPersistentStorage != null ? userPersistentStorage.lastActiveActivity() : null;
                if (userPersistentStorage != null) {
                    fragmentClass = userPersistentStorage.lastActiveFragment();
                }
            }
            if (activityClass != null) {
                if (activityClass.equals(RootContainerActivity.class)) {
                    LoginTelemetryManager.getInstance().screenTelemetryAllowed(
                        POST_LOGIN_TELEMETRY_FRAGMENTS.contains(fragmentClass));
                } else {
                    LoginTelemetryManager.getInstance().screenTelemetryAllowed(
                        POST_LOGIN_TELEMETRY_ACTIVITIES.contains(activityClass));
                }
            }
        }
        // After telemetry the menu items and the reconnecting flag are cleared, and
        // FinishLoginState performs the routing on the UI.
        LoginTelemetryManager.getInstance().finish();
        cleanMenuItems();
        final Control control = control();
        control.clearReconnecting();
        m_finishLoginState.finishLogin();
    }

    public void cleanMenuItems() {
        TwsMenuItemProvider.INSTANCE.clearMenuItems();
    }

    public final void loginInterruptedByUser(Activity currentActivity) {
        // The interruption is flagged for URL processing. The progress state is cleared only when
        // it is current, then the app logs out with INTERRUPTED_BY_USER and telemetry records it.
        MiscUrlsProcessor.loginInterruptedByUser(true);
        final AbstractState curState = currentState();
        if (curState instanceof ProgressDialogState) {
            curState.clearCurrentState();
        }
        LogoutManager.applicationLogOut(LogoutState.INTERRUPTED_BY_USER, true, ErrorReason.UNKNOWN);
        LoginTelemetryManager.getInstance().loginInterruptedByUser();
    }

    public void onLoggedIn() {
        // Announces login locally, resubscribes all subscriptions on the UI thread and sets the
        // clear-password flag. It then notifies account data listeners and ends any REST-based
        // login, releasing its client.
        TwsLocalBroadcastObserver.sendBroadcastForAction("com.lannelor.LOGGED_IN");

        tryToRunInUI(new Runnable() {
            @Override
            public void run() {
                SubscriptionMgr.resubscribeAll();
            }
        });

        clearPassword(true);
        tryToRunInUI(AccountDataMktWrapper.AccountDataMktCallback::onLoggedIn);

        m_authIsDhRestBased.set(false);
        destroyDhRestIfNeeded();
    }

    public final void destroyDhRestIfNeeded() {
        // Runs on the worker, the same thread that creates the REST client, and resets the
        // callback's URL listener and auth code only when a client existed.
        AWorker.addTaskSafe(new Runnable() {
            @Override
            public void run() {
                if (m_oauthDhRest != null) {
                    m_oauthDhRest = null;
                    if (m_oauthDhCallback != null)
                        m_oauthDhCallback.clear();
                }
            }
        });
    }

    public final void saveConfig() {

    }

    public static Config config() {
        return Config.INSTANCE;
    }

    public void clearPassword(boolean flag) {
        m_clearPassword = flag;
    }

    public boolean clearPassword() {
        return m_clearPassword;
    }

    @Override
    public UserCredentials lastUserCredentials() {
        return m_lastUserCredentials;
    }

    @Override
    public AsyncNotificationManager asyncNotificationManager() {
        return m_asyncNotificationManager;
    }

    @Override
    public ISharedLoginSubscription sharedLoginSubscription() {
        return m_sharedLogic;
    }

    @Override
    public void onSubscribe() {
    }

    @Override
    public void onUnsubscribe() {
    }

    @Override
    public void receivedSMSPassthru() {
    }

    @Override
    public String loggerName() {
        return "LoginSubscription";
    }

    @Override
    public void cleanup(Activity a) {
    }

    /**
     * Adapts the message state to the bound screen. Each hook returns false or null, or does
     * nothing, when the activity type does not match, so the base class keeps its default
     * behavior.
     */
    public class LoginUserMessageState2
        extends LoginUserMessageState {
        @Override
        public boolean showLoginErrorInAppStartupMode(AppStartupParamsMgr.StartupMode loginContext) {
            final Activity activity = LoginSubscription.this.activity();
            if (activity instanceof ImpactLoginActivity) {
                ((ImpactLoginActivity) activity).
                    showLoginErrorInAppStartupMode(onClose(), errorReason(), loginContext);
                return true;
            }
            return false;
        }

        @Override
        public Tooltip createProdPaperInvalidLoginTooltip() {
            final Activity a = LoginSubscription.this.activity();
            if (a instanceof BaseMainLoginActivity) {
                return ((BaseMainLoginActivity) a).createProdPaperInvalidLoginTooltip(onClose());
            }
            return null;
        }

        @Override
        public void showProdPaperInvalidLoginTooltip(Tooltip tooltip) {
            final Activity a = LoginSubscription.this.activity();
            if (a instanceof BaseMainLoginActivity) {
                ((BaseMainLoginActivity) a).showProdPaperInvalidLoginTooltip(tooltip);
            }
        }

        @Override
        public Dialog createLoginErrorBottomSheetDialog(Activity activity) {
            return new LoginErrorBottomSheetDialog(activity);
        }
    }

    /**
     * Upgrade dialog state. OK opens the upgrade URL and exits. Cancel continues login for "n",
     * exits for "f" and for any other type only closes the dialog.
     */
    public class UpgradeState extends SyncMessageState {
        public ILoginContext m_loginContext;
        public Runnable m_okCallback = new Runnable() {
            @Override
            public void run() {
                // onClose().run() closes the dialog state before the upgrade or exit starts.
                onClose().run();
                upgradeAndExit(loginContext().upgradeUrl());
            }
        };
        public Runnable m_cancelCallback = new Runnable() {
            @Override
            public void run() {
                onClose().run();
                final String type = loginContext().upgradeType();
                // Continue with the session for normal upgrade
                if ("n".equals(type)) {
                    onLoginImpSafe();
                }
                // Exit if it is forced(mandatory)
                else if ("f".equals(type)) {
                    LoginSubscription.this.logger().log("forced upgrade", true);
                    justExit();
                }
            }
        };

        public void onUpgrade(String message, ILoginContext loginContext) {
            loginContext(loginContext);
            showMessage(message);
        }

        @Override
        public Dialog createDialog() {
            // Without an upgrade URL a plain message dialog is shown whose close runs the cancel
            // path. With a URL the cancel button reads REMIND_LATER for "n" and QUIT otherwise.
            // Example: a forced upgrade with a URL shows UPGRADE and QUIT, and QUIT exits the app.
            final Activity activity = LoginSubscription.this.activity();
            if (activity != null) {
                if (BaseUtils.isNull(loginContext().upgradeUrl())) {
                    return BaseUIUtil.createMessageDialog(activity, message(), m_cancelCallback);
                } else {
                    int cancelLabel = "n".equals(loginContext().upgradeType()) ? R.string.REMIND_LATER : R.string.QUIT;
                    return BaseUIUtil.createOKCancelDialog(activity, message(), R.string.UPGRADE, cancelLabel,
                        m_okCallback, m_cancelCallback);
                }
            }
            return null;
        }

        @Override
        public String logName() {
            return "UpgradeState";
        }

        public ILoginContext loginContext() {
            return m_loginContext;
        }

        public void loginContext(ILoginContext loginContext) {
            m_loginContext = loginContext;
        }
    }

    /**
     * Decides in doAction which second-factor path fits and carries it out in show: the merged IB
     * Key challenge, the landing screen or the standard auth form.
     */
    public class TwoFactorState extends AbstractState {
        public final int RESULT_UNSPECIFIED = -1;   //unspecified result
        public final int RESULT_CHALLENGE = 0;      //Merged DSA with mobile authenticator
        public final int RESULT_AUTH = 1;           //default result for all other 2-fa variants
        public final int RESULT_LANDING = 2;        //DSA asynchronous variant: prompt user to approve 2nd factor auth on mobile
        /**
         * The fields are volatile because doAction, called a background method in the error below,
         * may write them on a different thread from show.
         */
        public volatile int m_result = RESULT_UNSPECIFIED;
        public volatile String m_challenge;
        public volatile String m_verifier;
        public volatile int m_authType;
        public volatile boolean m_multiple2ndFactor;

        public void showTwoFactor(int authType) {
            m_authType = authType;
            startAction();
        }

        @Override
        public void doAction() {
            // 4: platinum authentication
            if (m_authType == 4) {
                // Only platinum auth (type 4) with a DSA subtype can take the challenge or landing
                // paths. Example: type 1 or a non-DSA platinum processor goes straight to
                // RESULT_AUTH.
                final BasePlatinumProcessor platinumProcessor = (BasePlatinumProcessor) LoginSubscription.this.authProcessor();
                if (ADsaManager.isDsaSubType(platinumProcessor)) {
                    String verifier = platinumProcessor.verifier();
                    String challenge = platinumProcessor.challenge();
                    final ADsaManager.DsaChallengeProcessor dsAvailable = ADsaManager.isSdsaAvailable(challenge, verifier);
                    LoginSubscription.this.logger().log(".TwoFactorState - sdsaAvailable=" + dsAvailable, true);
                    if (dsAvailable == ADsaManager.DsaChallengeProcessor.MERGED) {
                        m_challenge = challenge;
                        m_verifier = verifier;
                        List<Integer> tokenList = platinumProcessor.tokensProtocolList();
                        // Multiple second factors means the protocol list has more than one entry;
                        // a null or single-entry list gives false.
                        m_multiple2ndFactor = !S.isNull(tokenList) && tokenList.size() > 1;
                        if (AuthenticationHandler.logAuthSecrets()) {
                            int tokenSubType = platinumProcessor.tokenSubtype();
                            LoginSubscription.this.logger().log(String.format("LoginSubscription.TwoFactorState - verifier=%s tokenSubType=%s%s",
                                    m_verifier, tokenSubType, m_multiple2ndFactor ? ";tokens list=" + tokenList : ""),
                                true);
                        }
                        //challenge has been already verified
                        m_result = RESULT_CHALLENGE;
                        return;
                    } else if (!dsAvailable.challengeVerified() &&
                        Config.INSTANCE.isSdsaLandingAuthPreferred()) {
                        m_result = RESULT_LANDING;
                        return;
                    }
                }
            }
            m_result = RESULT_AUTH;
        }

        @Override
        public void show() {
            final Activity activity = LoginSubscription.this.activity();
            if (activity != null) {
                // Commits autofill data before another screen opens, so entered credentials are
                // not lost.
                BaseUIUtil.commitAutofillContext(activity);
                switch (m_result) {
                    case RESULT_CHALLENGE: {
                        boolean allowB2FRO = LoginSubscription.this.allowB2FRO();
                        activity.startActivity(TwsIbKeyMainModel
                            .showIbKeyChallengeAuthenticate(m_challenge, m_multiple2ndFactor,
                                m_verifier, allowB2FRO, activity));
                        // The challenge data is cleared and the state ends right after the
                        // challenge screen starts, so the values are not reused by a later show.
                        m_challenge = null;
                        m_verifier = null;
                        m_multiple2ndFactor = false;
                        clearCurrentState();
                        break;
                    }
                    // Landing is used only on a main login activity. Otherwise there is no break,
                    // so execution falls through to the RESULT_AUTH case and opens the standard
                    // auth form.
                    case RESULT_LANDING:
                        if (activity instanceof BaseMainLoginActivity) {
                            TwsIbKeyMainModel.showIbKeyLanding(activity);
                            m_landingState.showLandingState(this.m_authType);
                            break;
                        }
                    case RESULT_AUTH:
                        m_launchAuthActivityState.showAuthForm(m_authType);
                        break;
                    default:
                        LoginSubscription.this.logger().err("Result is unspecified. It should not happen. Don't you start a state from another state's doAction() background method?");
                }
            } else {
                LoginSubscription.this.logger().err(".show Error: activity is absent");
            }
        }

        @Override
        public void hide() {
        }

        @Override
        public String logName() {
            return "TwoFactorState";
        }
    }

    /**
     * Login progress UI. It shows either a progress bar in the activity layout or a dialog, with
     * an optional countdown, and acts as the current state that the worker-side login steps check
     * before they run.
     */
    public class ProgressDialogState
        extends AbstractState {
        public Timer m_countDownTimer;
        public long m_countdownTime = -1;  // in millisecond
        /**
         * The time when the label last changed; for the first 3 seconds after it, m_altText is
         * shown instead of the countdown.
         */
        public long m_progressStart = -1;
        public int m_progress;
        public String m_text;
        public String m_altText;
        public boolean m_isServerMaintenance;
        public boolean m_gStatMaintenanceAvailable;
        public final Runnable m_updateTask = () -> doUpdateInUi();
        /**
         * Set when maintenance mode changes so the wrapper is rebuilt with the matching dialog
         * type; recreate clears it.
         */
        public boolean m_needRecreate;
        public Runnable m_onFinishCallBack;
        /**
         * Built in recreate and dropped in cleanup. Each wrapper method checks for a null wrapper,
         * while hide assumes it exists.
         */
        public ProgressWrapper m_wrapper;

        public void downloadColumnsDescriptorIfNeeded(Runnable onFinishCallBack) {
            final ILog l = LoginSubscription.this.logger();
            // Runs only while this state is current. The COLUMN descriptor request is sent, and
            // both failure and a response, even one that cannot be parsed, lead to
            // onColumnsDownloadFinished. Telemetry starts only when a continuation is given,
            // matching the end call there.
            if (LoginSubscription.this.currentState() == this) {
                m_onFinishCallBack = onFinishCallBack;
                LoginSubscription.this.notifyUI();
                final WebDrivenMessage webDrivenMessage = WebDrivenMessage.createSendDataMessage(null,
                    new WebAppDescriptorsDownloadPayload().toString(), WebDrivenCommand.Type.COLUMN.type(), false);
                if (m_onFinishCallBack != null) {
                    LoginTelemetryManager.getInstance().columnsDescriptorStart();
                }
                control().sendMessage(webDrivenMessage, new JSONBaseCommand() {
                    @Override
                    public void fail(String error) {
                        l.err("ProgressDialogState.downloadColumnsDescriptor failed:" + error);
                        ProgressDialogState.this.onColumnsDownloadFinished();
                    }

                    @Override
                    public void processJson(JSONObject object, MessageProxy messageProxy) {
                        l.log("ProgressDialogState.downloadColumnsDescriptor.processJson: " + object);
                        try {
                            WebAppDescriptorsDownloadPayload.handleFileDescriptorResponse(object);
                        } catch (Exception e) {
                            l.err("ProgressDialogState.downloadColumnsDescriptor.processJson: failed to parse" + object, e);
                        }
                        ProgressDialogState.this.onColumnsDownloadFinished();
                    }
                });
            } else {
                l.err("ProgressDialogState.downloadColumnsDescriptorIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        public final void onColumnsDownloadFinished() {
            // Without a continuation nothing more happens. Otherwise telemetry ends and the
            // continuation is queued on the worker.
            if (m_onFinishCallBack == null) {
                return;
            }

            LoginTelemetryManager.getInstance().columnsDescriptorEnd();
            AWorker.addTaskSafe(m_onFinishCallBack);
        }

        public final void migrateApplicantPaperSettingsIfNeeded(Runnable callback) {
            // The migration state is given the callback that continues login. Outside this state
            // the callback never runs, so the login chain stops at this point.
            if (LoginSubscription.this.currentState() == this) {
                new ConfigMigrationState(callback);
            } else {
                LoginSubscription.this.logger().err("ProgressDialogState.migrateApplicantPaperSettingsIfNeeded" +
                    " stopped since called outside of ProgressDialogState");
            }
        }

        public final void downloadIconForWhiteLabeledBuildIfNeeded() {
            // The icon download is started only while this state is current; it does not block the
            // steps that follow.
            if (LoginSubscription.this.currentState() == this) {
                new WhiteLabelIconDownloadState();
            } else {
                LoginSubscription.this.logger().err("ProgressDialogState.downloadIconForWhiteLabeledBuildIfNeeded" +
                    " stopped since called outside of ProgressDialogState");
            }
        }

        @Override
        public void hide() {
            m_wrapper.hide();
        }

        @Override
        public void show() {
            showDialog(true);
        }

        @Override
        public String logName() {
            return "LoginSubscription.ProgressDialogState";
        }

        @Override
        public void recreate() {
            m_needRecreate = false;
            m_wrapper = new ProgressWrapper(m_isServerMaintenance);
        }

        public final void showDialog(boolean update) {
            // With update=true the text and progress are refreshed before showing. Without a
            // wrapper only the log line is written.
            if (m_wrapper != null) {
                if (update) {
                    doUpdateInUi();
                }
                m_wrapper.show();
            }
            LoginSubscription.this.logger().log("Show login progress dialog");
        }

        public final void update() {
            // Posts the shared refresh task to the UI thread; the countdown timer calls this every
            // second.
            LoginSubscription.this.tryToRunInUI(m_updateTask);
        }

        public final void doUpdateInUi() {
            if (m_wrapper != null) {
                String text = m_text;
                // With a countdown, m_altText is shown for 3 seconds; after that the label is
                // joined with the seconds left. Example: finish 10,500 ms after start, at 4,000 ms
                // gives (10500-4000)/1000 = 6. Once time goes negative the timer is cancelled and
                // 0 is shown. A null m_altText starts the digits at once.
                if (m_countdownTime != -1) {
                    final long now = System.currentTimeMillis();
                    long time = (m_countdownTime - now) / 1000;
                    if (now - m_progressStart < 3000 && m_altText != null) {
                        text = m_altText;
                    } else {
                        if (time < 0) {
                            if (m_countDownTimer != null) {
                                m_countDownTimer.cancel();
                            }
                            time = 0;
                        }
                        text = CL.unite(text, String.valueOf(time));
                    }
                }
                m_wrapper.setProgress(text, m_progress);
            }
        }

        public void showLoading(boolean show) {
            showLoading(show, true);
        }

        public void showLoading(final boolean show, final boolean clearState) {
            // Runs on the worker. Showing resets values only when clearState is set and the state
            // was not yet current, so an active display keeps its progress. Hiding resets values
            // when clearState is set and always clears the state. Either way the UI is notified.
            AWorker.addTaskSafe(() -> {
                if (show) {
                    if (clearState && LoginSubscription.this.currentState() != this) {
                        resetValues();
                    }
                    setupCurrentState();
                } else {
                    if (clearState) {
                        resetValues();
                    }
                    clearCurrentState();
                }
                LoginSubscription.this.notifyUI();
            });
        }

        public void setServerMaintenance(boolean value) {
            // Nothing happens unless the value changes. With GStat maintenance allowed, the
            // recreate request waits for the GStat reply, and m_gStatMaintenanceAvailable is true
            // only when data arrived; the request is raised only if this state is shown. Without
            // GStat the flag set by the comparison stays true even when the state is not shown.
            m_needRecreate = m_isServerMaintenance != value;
            if (m_needRecreate) {
                m_isServerMaintenance = value;
                Runnable runnable = () -> {
                    if (this == LoginSubscription.this.shownState()) {
                        m_needRecreate = true;
                        LoginSubscription.this.notifyUI();
                    }
                };

                if (AllowedFeatures.allowGStatMaintenance()) {
                    m_needRecreate = false;
                    GStatManager.instance().requestMaintenanceMessage(new GStatCallback() {
                        @Override
                        public void done(String gStatData) {
                            m_gStatMaintenanceAvailable = true;
                            runnable.run();
                        }

                        @Override
                        public void onNoContent() {
                            m_gStatMaintenanceAvailable = false;
                            runnable.run();
                        }

                        @Override
                        public void fail(String error) {
                            m_gStatMaintenanceAvailable = false;
                            runnable.run();
                        }
                    });
                } else {
                    runnable.run();
                }
            }
        }

        /**
         * Makes this state current if needed and shows loading.
         */
        public final void setupAndShowLoading() {
            final AbstractState state = LoginSubscription.this.currentState();
            // Logs a warning and makes this state current before showing, so callers outside the
            // progress flow still get a progress display.
            if (state != this) {
                LoginSubscription.this.logger().warning("ProgressDialogState.setupAndShowLoading since current=" + state);
                setupCurrentState();
            }
            showLoading(true);
        }

        public void addLoginProgress(int count, int defaultCount) {
            // Only the current progress state accepts updates. A count of 0 adds defaultCount, and
            // any other count raises progress to that count, never lowering it, capped at 100.
            // Example: 40 with count 0 and default 30 gives 70; 40 with count 10 stays 40; 90 plus
            // 30 gives 100.
            final AbstractState state = LoginSubscription.this.currentState();
            if (state != this) {
                LoginSubscription.this.logger().warning("ProgressDialogState.addLoginProgress skipped, curent=" + state);
                return;
            }
            int progress;
            if (count == 0) {
                progress = m_progress + defaultCount;
            } else {
                progress = m_progress > count ? m_progress : count;
            }
            if (progress > 100) {
                progress = 100;
            }
            m_progress = progress;
            update();
        }

        public void setProgressLabel(String label) {
            // finishTime -1 means no countdown: any running timer is cancelled and the label is
            // shown plainly.
            beginCountDown(label, null, -1);
        }

        public void beginCountDown(final String message,
                                   final String finishMessage,
                                   final long finishTime) {
            // A previous timer is always cancelled so that two countdowns never update the label
            // at the same time. The first tick comes after 1 second and then every second until
            // doUpdateInUi sees the time run out.
            if (m_countDownTimer != null) {
                m_countDownTimer.cancel();
            }
            m_text = message;
            m_altText = finishMessage;
            m_countdownTime = finishTime;
            m_progressStart = System.currentTimeMillis();
            update();
            if (finishTime != -1) {
                m_progress = 0; //progress is replaced with digits with setting m_countdowntime
                m_countDownTimer = new Timer();
                m_countDownTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        update();
                    }
                }, 1000, 1000);
            }
        }

        public final void resetValues() {
            // Restores the default CONNECTING label with no countdown and zero progress. The start
            // time and any running timer are left unchanged.
            m_text = L.getString(R.string.CONNECTING);
            m_altText = null;
            m_countdownTime = -1;
            m_progress = 0;
        }

        @Override
        public void doAction() {
        }

        @Override
        public boolean needRecreate() {
            return m_needRecreate;
        }

        @Override
        public void cleanup() {
            m_wrapper = null;
        }

        /**
         * Prefers the TextProgressBar with id glass_progress_bar in the bound activity and creates
         * a dialog only when the layout has no such bar.
         */
        public class ProgressWrapper {
            public AppCompatProgressDialog m_progressDialog;
            public TextProgressBar m_bar;

            public ProgressWrapper(boolean maintenance) {
                final Activity activity = LoginSubscription.this.activity();
                m_bar = (TextProgressBar) ((activity == null) ? null : activity.findViewById(R.id.glass_progress_bar));
                if (m_bar == null) {
                    m_progressDialog = createDialog(maintenance);
                }
            }

            public final AppCompatProgressDialog createDialog(final boolean serverMaintenance) {
                AppCompatProgressDialog progressDialog = null;
                final Activity activity = LoginSubscription.this.activity();
                if (activity != null) {
                    // Cancelling the dialog interrupts the login. Clicking the status link stores
                    // its URL, marked not to open in an external browser, for
                    // LogoutAndDisconnectState and then cancels the dialog.
                    final MaintenanceHoursProgressDialog.OnMaintenanceHoursDialogListener listener = new MaintenanceHoursProgressDialog.OnMaintenanceHoursDialogListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            loginInterruptedByUser(activity);
                        }

                        @Override
                        public void onStatusClicked(DialogInterface dialog, String url) {
                            m_logoutAndDisconnectState.setUrlToOpen(new RestWebAppDataHolder().baseUrl(url).allowNavigateInExtBrowser(false));
                            dialog.cancel();
                        }
                    };

                    // The maintenance dialog is used when GStat data is available, or when the
                    // server is in maintenance and GStat is not allowed. Example: GStat allowed
                    // with no data gives the plain dialog even during maintenance; GStat not
                    // allowed with maintenance gives the maintenance dialog.
                    progressDialog = (!m_gStatMaintenanceAvailable &&
                        (AllowedFeatures.allowGStatMaintenance() || !serverMaintenance)) ?
                        new AppCompatProgressDialog(activity, m_text, true, true, R.string.CANCEL,
                            listener)
                        :
                        new MaintenanceHoursProgressDialog(activity, m_text, true, true, R.string.CANCEL,
                            listener);
                }
                return progressDialog;
            }

            public void setProgress(final String message, final int progress) {
                // The dialog takes precedence when both exist, though the constructor only creates
                // a dialog when no bar was found.
                if (m_progressDialog != null) {
                    m_progressDialog.setMessage(message);
                    m_progressDialog.setProgress(progress);
                } else if (m_bar != null) {
                    m_bar.setText(message);
                    m_bar.setProgress(progress);
                }
            }

            public void show() {
                if (m_progressDialog != null) {
                    m_progressDialog.show();
                } else if (m_bar != null) {
                    m_bar.setVisibility(View.VISIBLE);
                }
            }

            public void hide() {
                // References are dropped on hide, so later calls do nothing until recreate builds
                // a new wrapper.
                if (m_progressDialog != null) {
                    m_progressDialog.dismiss();
                    m_progressDialog = null;
                    LoginSubscription.this.logger().log("Hide login progress dialog");
                } else if (m_bar != null) {
                    m_bar.setVisibility(View.GONE);
                    m_bar = null;
                    LoginSubscription.this.logger().log("Hide login progress bar");
                }
            }
        }
    }

    /**
     * Asks whether to switch to SSL. On confirmation it turns SSL on, logs out and logs in again
     * with the last credentials and user type, which must have been set by doPaidLogin or
     * doDemoLogin.
     */
    public final class ConfirmSslState extends ConfirmationState {
        public ConfirmSslState() {
            super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
        }

        @Override
        public void onOk() {
            LoginSubscription.this.logger().log("useSsl confirmed");
            Config.INSTANCE.useSsl(true);

            final Client context = Client.instance();
            // SSL use is decided per host, using the connection parameters of the last user type.
            final ConnectionParams connectionParams =
                context.lookupConnectionParams(m_lastUserType);
            control().useSsl(Config.INSTANCE.useSsl(connectionParams.hostPort()));

            final Activity a = LoginSubscription.this.activity();
            // An open auth screen is closed before the relogin so it does not stay over the new
            // login flow.
            if (a instanceof AuthActivity) {
                a.finish();
            }

            LogoutManager.applicationLogOut(LogoutState.SSL_SWITCH);
            context.login(m_lastUserCredentials, m_lastUserType);
        }

        @Override
        public void onCancel() {
        }

        public void showConfirmMessage() {
            showMessage(L.getString(R.string.USE_SSL_CONFIRM));
        }
    }

    /**
     * Shown when another session competes for this login. OK resumes the auth timeout paused in
     * onCompetition and logs in again; cancel logs out with COMPETITION_CANCELL.
     */
    public class CompetitionState extends ConfirmationState {
        public void onCompetition(String message) {
            showMessage(message);
        }

        @Override
        public void onOk() {
            control().connection().authTimeoutMonitor().resume();
            Client.instance().relogin();
        }

        @Override
        public void onCancel() {
            LogoutManager.applicationLogOut(LogoutState.COMPETITION_CANCELL);
        }

        @Override
        public String logName() {
            return "CompetitionState";
        }
    }

    public class NormalUpgradeState extends SinglePassUiState {

        public ILoginContext m_context;

        public void normalUpgrade(ILoginContext context) {
            // Runs on the worker: it stores the context, makes this state current, runs doAction
            // and asks the UI to show it.
            AWorker.addTaskSafe(() -> {
                m_context = context;
                setupCurrentState();
                doAction();
                LoginSubscription.this.notifyUI();
            });
        }

        @Override
        public void showImpl(Activity activity) {
            // The reminder dialog appears at most once per 24 hours (86,400,000 ms), and showing
            // it records the time. Example: the last reminder 10 hours ago skips the dialog and
            // continues with onLoginImpSafe; 30 hours ago shows UpgradeState.
            final Config config = config();
            final long lastTime = config.upgradeReminderTime();
            final long now = System.currentTimeMillis();
            //Dialog will be shown at once, if reminderTime has passed and re-shown only after 24hrs...
            if (now - lastTime > 1000 * 60 * 60 * 24) {
                config.upgradeReminderTime(now);
                m_upgradeState.onUpgrade(m_context.upgradeMessage(), m_context);
            } else {
                onLoginImpSafe();
            }
        }

        @Override
        public void changeState() {
        }
    }

    /**
     * Shows the title and description of a ServerErrorReason that needs specific processing in a
     * bottom sheet. It asks to be recreated whenever it is shown again.
     */
    public class BottomSheetErrorState
        extends BaseState {
        public ServerErrorReason m_reason;
        public final DialogInterface.OnDismissListener m_dismissListener;

        public BottomSheetErrorState() {
            super(false);
            // The state is cleared on dismissal only while the owner activity is alive. When the
            // activity is being destroyed the state stays current, so the sheet can be shown again
            // through show().
            m_dismissListener = di -> {
                Activity activity = ((BottomSheetDialog) di).getOwnerActivity();
                if (activity != null && !activity.isDestroyed()) {
                    LoginSubscription.this.clearStateSync(this);
                }
            };
        }

        @Override
        public void actionImpl() {
            showBottomSheetDialog();
        }

        @Override
        public void show() {
            showBottomSheetDialog();
        }

        public final void showBottomSheetDialog() {
            if (m_reason == null) {
                LoginSubscription.this.logger().err("BottomSheetState.actionImpl failed: NO reason defined.");
                return;
            }
            final Activity activity = LoginSubscription.this.activity();
            // Activities without fragment support get a long toast with the description instead;
            // with no activity nothing is shown.
            if (activity instanceof FragmentActivity) {
                UnsupportedAccountBottomSheetDialog.showDialog(
                    ((FragmentActivity) activity).getSupportFragmentManager(),
                    m_reason.title(), m_reason.errorDescription()
                ).setDismissListener(m_dismissListener);
            } else if (activity != null) {
                LoginSubscription.this.logger().err("BottomSheetState_2_null_activity");
                Toast.makeText(activity, m_reason.errorDescription(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public String logName() {
            return "BottomSheetErrorState";
        }

        @Override
        public boolean needRecreate() {
            return true;
        }
    }

    /**
     * Handles re-authentication with permanent tokens: it lets the user validate stored tokens or,
     * when no suitable screen is available, falls back to the non-TST tokens.
     */
    public class AuthWithPermanentTokenState extends SinglePassUiState {
        public ITstAuthProcessor m_tstAuthProcessor;

        public void startTokenAuth(ITstAuthProcessor tstAuthProcessor) {
            m_tstAuthProcessor = tstAuthProcessor;
            startAction();
        }

        @Override
        public void showImpl(Activity activity) {
            final LoadedTokenDataList fullTList = m_client.loadAllAvailableTokens();
            final ILog log = LoginSubscription.this.logger();
            log.log("AuthWithPermanentTokenState.showImpl() activity=" + activity);
            // Without an AppCompatActivity no validation UI can be shown, so only non-TST tokens
            // are offered and the state completes at once.
            final FragmentManager fragmentManager =
                activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportFragmentManager() : null;
            if (fragmentManager == null) {
                log.err("TST auth requested while activity is wrong or missing! Attempt to fallback to RO:" + activity);
                final LoadedTokenDataList roList = new LoadedTokenDataList();
                TstAccessController.addNonTstTokens(fullTList, roList);
                done(m_tstAuthProcessor.onTokenSelected(roList));
            } else {
                // ST tokens are left out of the list offered for validation.
                final LoadedTokenDataList tokenList = fullTList.excludeSt();
                final UserCredentialsValidationCallback callback =
                    new UserCredentialsValidationCallback(tokenList, (FragmentActivity) activity) {
                        @Override
                        public void onUserCredentialsValidated(UserCredentials userCreds) {
                            control().connection().authTimeoutMonitor().resume();
                            LoadedTokenDataList loadedTokenDataList = null;
                            // Validated credentials supply the token list; null or empty
                            // credentials give an empty list, which is logged. The processor's
                            // answer decides whether loading continues.
                            if (!UserCredentials.isNull(userCreds) && !userCreds.tokenData().isEmpty()) {
                                loadedTokenDataList = userCreds.tokenData();
                            } else {
                                loadedTokenDataList = new LoadedTokenDataList();
                            }
                            if (loadedTokenDataList.isEmpty()) {
                                log.err("User failed to provide fingerprint and no fallbacks to PST available! TST:");
                            }
                            AuthWithPermanentTokenState.this.done(
                                AuthWithPermanentTokenState.this.m_tstAuthProcessor.onTokenSelected(loadedTokenDataList));
                        }
                    };
                // The validation callback is prefilled with the login name, password and
                // simulated-trading choice of the credentials the processor is authenticating.
                final IUserCredentials currentUserCredentials = m_tstAuthProcessor.currentUserCredentials();
                callback.login(currentUserCredentials.loginName());
                callback.pwd(currentUserCredentials.password());
                callback.simTradingSelected(currentUserCredentials.isSimulatedTradingSelected());
                m_client.verifyUserTokensIfNeeded(callback);
            }
        }

        public final void done(boolean tokenSelected) {
            // Resumes the auth timeout paused in reAuthWithToken and ends this state. Loading is
            // shown again only when a token was selected.
            control().connection().authTimeoutMonitor().resume();
            clearCurrentState();
            LoginSubscription.this.logger().log("AuthWithPermanentTokenState.done->tokenSelected=" + tokenSelected);
            if (tokenSelected) {
                m_progressDialogState.setupAndShowLoading();
            }
        }

        @Override
        public String logName() {
            return "AuthWithPermanentTokenState";
        }

        @Override
        public void doAction() {

        }

        @Override
        public void hide() {

        }
    }


    /**
     * Shows an authentication error. Specific reasons get special handling, and the auth screen is
     * told afterwards whether to close.
     */
    public class AuthErrorState extends SinglePassUiState {
        public BaseError m_message;
        public boolean m_exitAuthScreen;

        public void onAuthError(final BaseError message, final boolean exitAuthScreen) {
            // Runs on the worker: stores the message and the exit flag, makes this state current,
            // runs doAction and notifies the UI.
            AWorker.addTaskSafe(() -> {
                m_exitAuthScreen = exitAuthScreen;
                m_message = message;
                setupCurrentState();
                doAction();
                LoginSubscription.this.notifyUI();
            });
        }

        public AuthErrorState() {
            super();
        }

        @Override
        public void actionImpl() {
            // Messages that cannot be shown are skipped. Text containing "Locked Out" is replaced
            // by LOGIN_FAILED_1. The reasons are compared by identity: SSL-required asks for SSL,
            // expired TST or ST logs out and logs in again as a prod user, and everything else
            // shows a message whose close informs the auth screen.
            if (m_message != null && m_message.canBeShown()) {
                final String text = m_message.text().contains("Locked Out") ?
                    L.getString(R.string.LOGIN_FAILED_1) : m_message.text();
                if (m_message == ServerErrorReason.NSE_USER_REQUIRES_SSL) {
                    m_confirmSslState.showConfirmMessage();
                } else if (m_message == ServerErrorReason.TST_ST_EXPIRED) {
                    LogoutManager.applicationLogOut(LogoutState.TST_ST_EXPIRED);
                    final Client client = Client.instance();
                    client.login(m_lastUserCredentials, UserType.PROD_USER);
                } else {
                    m_userMessageState.errorReason(m_message);
                    m_userMessageState.showUserMessage(text, new Runnable() {
                        @Override
                        public void run() {
                            AuthActivity a = (LoginSubscription.this.activity() instanceof AuthActivity) ?
                                ((AuthActivity) LoginSubscription.this.activity()) : null;
                            if (a != null) {
                                a.authenticationError(m_exitAuthScreen);
                            }
                        }
                    });
                }
            }

            LoginSubscription.this.tryToRunInUI(new Runnable() {
                @Override
                public void run() {
                    // Whatever branch ran, dialog 126 is removed from the top activity on the UI
                    // thread so a stale factor chooser does not remain.
                    final Activity activity = SharedBaseActivityLogic.topMostActivity();
                    if (activity != null) {
                        // 126: second factor choice dialog
                        activity.removeDialog(126);
                    }
                }
            });
        }

        @Override
        public void show() {
            // The base show runs only for messages that can be shown, matching the check in
            // actionImpl.
            if (m_message != null && m_message.canBeShown()) {
                super.show();
            }
        }

        @Override
        public void showImpl(Activity activity) {
            AuthActivity a = (activity instanceof AuthActivity) ?
                ((AuthActivity) LoginSubscription.this.activity()) : null;
            if (a != null) {
                a.authenticationError(m_exitAuthScreen);
            }
        }
    }

    /**
     * Marks that the landing screen is waiting for approval on another device. It has no UI of its
     * own; allowLogin and onTwoFactorClicked check for it, and its stored auth type opens the
     * matching form.
     */
    public class LandingState extends AbstractState {

        public volatile int m_authType;

        public void showLandingState(int authType) {
            m_authType = authType;
            startAction();
        }

        public void onEnteringLandingScreen() {
            this.startAction();
        }

        @Override
        public void doAction() {

        }

        @Override
        public void show() {
            /*
            No Additional UI logic required, since everything handled by Activity.
             */
        }

        @Override
        public void hide() {
            /*
            No deals. All from activity side.
             */
        }

        @Override
        public String logName() {
            return "LandingState";
        }
    }

    /**
     * Opens the right UI for an auth type: the factor chooser dialog for type 6, otherwise the
     * auth screen.
     */
    public class LaunchAuthActivityState extends AbstractState {
        public int m_authType;

        public void showAuthForm(int authType) {
            m_authType = authType;
            startAction();
        }

        @Override
        public void doAction() {
        }

        @Override
        public void show() {
            // Without a processor there is nothing to answer, so a generic auth error runs the
            // full error path. A LoginOptionsActivity on top gets nothing.
            final BaseAuthProcessor authProcessor = LoginSubscription.this.authProcessor();
            if (authProcessor == null) {
                LoginSubscription.this.logger().err("Auth processor is null. Can't process authentication with type=" + m_authType);
                LoginSubscription.this.error(new BaseError(L.getString(R.string.AUTH_ERROR), "auth:internal error"));
                return;
            }
            final Activity activity = LoginSubscription.this.activity();
            if (activity instanceof LoginOptionsActivity) {
                return;
            }
            // 6: select 2nd factor auth type
            if (m_authType == 6) {
                // The protocol list is copied into an ArrayList so it can be stored as a
                // Serializable in the dialog arguments.
                Bundle args = new Bundle();
                args.putSerializable("com.lannelor.auth.second_factor.list",
                    new ArrayList<>(authProcessor.tokensProtocolList()));
                // 126: second factor choice dialog
                activity.showDialog(126, args);
            } else {
                if (activity instanceof AuthActivity) {
                    // An auth screen already on top is reused only when it was started for the
                    // same type; a missing extra counts as type 0. Example: a screen started with
                    // type 1 while type 4 is requested is finished and replaced.
                    final Intent intent = activity.getIntent();
                    int type = 0;
                    if (intent != null) {
                        type = intent.getIntExtra("com.lannelor.form.login.authenticationType", type);
                    }
                    if (intent == null || type != m_authType) {
                        LoginSubscription.this.logger().log("LaunchAuthActivityState#show() current auth type - " + m_authType +
                            ", old auth type - " + type);
                        activity.finish();
                        startAuthActivity(activity, authProcessor);
                    } else {
                        ((AuthActivity) activity).initChallenge();
                    }
                } else {
                    startAuthActivity(activity, authProcessor);
                }
            }


        }

        public final void startAuthActivity(Activity activity, BaseAuthProcessor authProcessor) {
            // The bingo counter grows only while it is at most 3, so it stops at 4. Example: 3
            // becomes 4 and the reduced description is requested; 0 becomes 1 and it is not.
            try {
                // 1: bingo authentication
                if (m_authType == 1 &&
                    Config.INSTANCE.bingoShownCounter() <= 3) {
                    final Config config = Config.INSTANCE;
                    config.bingoShownCounter(config.bingoShownCounter() + 1);
                }
                // Back cancels auth unless the landing screen opened the form. fromLogin is true
                // for the landing screen and for a main login activity.
                final boolean cancelAuthOnBack = !(activity instanceof IbKeyLandingActivity);
                final boolean fromLogin = !cancelAuthOnBack || (activity instanceof BaseMainLoginActivity);
                // The intent targets AuthActivity in the app package context. If that package
                // cannot be found the error is logged and no screen opens.
                final Intent intent = new Intent(activity.createPackageContext(BaseUIUtil.APP_PACKAGE_NAME, 0), AuthActivity.class);
                intent.putExtra("com.lannelor.form.login.authenticationType", m_authType);
                intent.putExtra("com.lannelor.form.login.fromLogin", fromLogin);
                intent.putExtra("com.lannelor.form.login.cancelAuthOnBack", cancelAuthOnBack);
                intent.putExtra("show.dsa.ads", ADsaManager.canShowDsaAdsOnSecondFactorAuth());
                List<Integer> tokenList = authProcessor.tokensProtocolList();
                // A change-device option is offered only when the processor lists more than one
                // token protocol.
                if (!S.isNull(tokenList) && tokenList.size() > 1) {
                    intent.putExtra("com.lannelor.auth.second_factor.change_device", true);
                }
                if (m_authType == 1) {
                    intent.putExtra("reduce.bingo.description",
                        Config.INSTANCE.bingoShownCounter() > 3);
                }
                activity.startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
                LoginSubscription.this.logger().err(e);
            }
        }

        @Override
        public void hide() {
        }

        @Override
        public String logName() {
            return "LaunchAuthActivityState";
        }

        @Override
        public boolean needRecreate() {
            return true;
        }
    }

    public class LogoutAndDisconnectState extends SinglePassUiState {
        /**
         * The URL is set by setUrlToOpenOnLogin or by the maintenance dialog link, and is used at
         * most once because actionImpl takes it with getAndSet(null).
         */
        public final AtomicReference<RestWebAppDataHolder> m_urlToOpen = new AtomicReference<>();

        public void setUrlToOpen(RestWebAppDataHolder uri) {
            m_urlToOpen.set(uri);
        }


        public LogoutAndDisconnectState() {
            super();
        }

        public final void logoutAndDisconnect() {
            startAction();
        }

        @Override
        public void actionImpl() {
            // Records OTHER_LOGOUT unless an automatic logout is already running, so the cause of
            // an automatic logout is not overwritten.
            if (!AutoLogoutMgr.loggingOut()) {
                AutoLogoutMgr.state(AutoLogoutMgr.STATE.OTHER_LOGOUT);
            }
            //restarting to ensure user will see login interface
            final RestWebAppDataHolder urlHolder = m_urlToOpen.getAndSet(null);
            Intent intent = null;
            // A stored URL becomes an intent that opens with the login screen: the internal
            // browser when external navigation is not allowed, otherwise an external browser, with
            // the no-auth flag added for the EVENT_TRADER action.
            if (urlHolder != null) {
                if (!urlHolder.allowNavigateInExtBrowser()) {
                    intent = StatefullSubscription.createInternalBrowserIntent(TwsApp.instance(),
                        LoginSubscription.this.getInternalBrowserContainerActivityClass(null), urlHolder);
                } else {
                    intent = StatefullSubscription.createExternalBrowserIntent(Uri.parse(urlHolder.baseUrl()));
                    if (BaseUtils.equals(SsoAction.EVENT_TRADER, urlHolder.ssoAction())) {
                        intent.putExtra("com.lannelor.activity.login.no_auth", true);
                    }
                }
            }
            AutoLogoutMgr.showLoginActivityOnLogout(TwsApp.instance(), intent);
        }

        @Override
        public void showImpl(Activity curActivity) {
            // Cleans up all subscriptions when this state is shown.
            SubscriptionMgr.cleanupSubscriptions(null);
        }
    }

    /**
     * Receives the results of the REST authorization login and carries the deep-link auth code or
     * the URL listener from start to end of that flow.
     */
    public class DhCallback implements OauthDhRestAPI.DhRestApiCallback {
        public IDhLoginUrlListener m_urlListener;
        public String m_authCode;

        @Override
        public void success(final String sessionToken, String userBrokersString) {

            logger().log("doIbrokerDhLogin succeeded", true);
            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
                @Override
                public void run() {
                    // Continues only if the progress state is still current, meaning the user has
                    // not cancelled. It then builds credentials with a ZENITH_KEY session token
                    // and logs in as a paid user. The REST flag records whether this happened.
                    final boolean stillLogin =
                        currentState() == m_progressDialogState;
                    if (stillLogin) {
                        UserCredentials userCredentials = BaseLoginActLogic.
                            createUserCredentials(userBrokersString, sessionToken,
                                XYZSessionTokenType.ZENITH_KEY, false);

                        doPaidLogin(userCredentials);
                    } else {
                        S.warning("LoginSubscription->OauthDhRestAPI succeeded, stopping due login was stopped");
                    }
                    m_authIsDhRestBased.set(stillLogin);
                }
            });

        }

        @Override
        public void onAuthorizationStarted(String url, String token) {
            // An auth code from a deep link leads to a user-info request and loading stays
            // visible. Otherwise the URL goes to the listener, logged when missing, and loading is
            // hidden while the user is away in the browser.
            boolean isAuthForClientSideApp = BaseUtils.isNotNull(m_authCode);
            boolean show = true;

            if (isAuthForClientSideApp && m_oauthDhRest != null) {
                logger().log("OauthDhRestAPI: authCode came from deeplink", true);
                m_oauthDhRest.requestDhUserInfo(m_authCode, token);
            } else {
                if (m_urlListener != null) {
                    logger().log("OauthDhRestAPI: open deeplink " + url, true);
                    m_urlListener.onDhAuthUrlReceived(url);
                } else {
                    logger().err("onAuthorizationStarted failed to continue due missing auth URL listener");
                }
                show = false;
            }
            showLoading(show);
        }

        @Override
        public void fail(final String reason) {
            logger().err("BaseStartupActivity.checkRestOauthDhAndStartLogin failed:" + reason);
            // Failure shows the service-login error through the normal error path, then clears the
            // REST flag and releases the client.
            LoginSubscription.this.error(L.getString(R.string.SERVICE_LOGIN_FAILED));
            m_authIsDhRestBased.set(false);
            destroyDhRestIfNeeded();
        }

        @Override
        public void progress(OauthDhRestAPI.RequestType requestType) {
            // Moves progress to at least 2, 5 and 10 for authentication, user info and sessions.
            // Since the counts are non-zero, the default of 10 is never used, and progress never
            // goes down.
            if (requestType == OauthDhRestAPI.RequestType.Authentication) {
                m_progressDialogState.addLoginProgress(2, 10);
            } else if (requestType == OauthDhRestAPI.RequestType.Userinfo) {
                m_progressDialogState.addLoginProgress(5, 10);
            } else if (requestType == OauthDhRestAPI.RequestType.Sessions) {
                m_progressDialogState.addLoginProgress(10, 10);
            }
        }

        public void clear() {
            m_urlListener = null;
            m_authCode = null;
        }

        public final void urlListener(IDhLoginUrlListener urlListener) {
            m_urlListener = urlListener;
        }

        public final void authCode(String authCode) {
            m_authCode = authCode;
        }
    }

    /**
     * The last login step. On the UI it hides loading, resets cookies when the user changed,
     * routes to the next screen and starts the post-login requests.
     */
    public class FinishLoginState extends SinglePassUiState {
        public final void finishLogin() {
            m_finishLoginStatePassed = false;
            startAction();
        }

        @Override
        public void showImpl(Activity currentActivity) {
            AppStartupParamsMgr.StartupMode loginMode = AppStartupParamsMgr.currentMode();
            LoginSubscription.this.logger().log(String.format(".FinishLoginState.showImpl activity: %s StartupMode : %s",
                currentActivity, loginMode));

            LoginSubscription.this.setServerMaintenance(false);
            LoginSubscription.this.showLoading(false);

            // The connection may have dropped after onLoginImpSafe; then only the connection-lost
            // message is shown and no routing happens.
            if (reportConnectionLostIfNecessary()) {
                // disconnected after onLoginImpSafe()
                return;
            }

            // Cookies are cleared when the saved user name differs from the one stored in Config.
            // Example: the previous user is null and a user is now saved, so all cookies are
            // removed; the log shows both names obscured.
            final String prevUser = config().username();
            final String currentUser = m_client.saveUsername();
            if (!BaseUtils.equals(prevUser, currentUser)) {
                // reset web session cookies since user was changed
                CookieManager.getInstance().removeAllCookies(value ->
                    LoginSubscription.this.logger().log(String.format(".FinishLoginState.showImpl All cookies has been" +
                            " reset due user change. Prev user: %s Current user: %s",
                        CloudStorageManager.makeObfuscatedLogin(prevUser), CloudStorageManager.makeObfuscatedLogin(currentUser))));
            }

            BaseUIUtil.commitAutofillContext(currentActivity);

            // Each flag is false when an earlier one is true, so at most one screen kind applies.
            boolean twoFactorActivity = currentActivity instanceof ITwoFactorActivity;
            boolean blankNavMenu = !twoFactorActivity && currentActivity instanceof NavMenuBlankActivity;
            boolean isWelcomeVideoActivity = !blankNavMenu &&
                currentActivity instanceof WelcomeActivity;
            boolean isHelpActivity = !isWelcomeVideoActivity &&
                currentActivity instanceof ImpactLoginHelpActivity;

            // Login-required startup always goes to the blank navigation screen. Otherwise routing
            // happens only from a login-type screen. A paid or demo two-factor screen is told auth
            // succeeded and opens a destination only if it came from login, and a reconnect keeps
            // the current screen.
            if ((loginMode != null && loginMode.loginMode() ==
                AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED)) {
                startBlankActivity(currentActivity);
            } else if (ActivityStackCollapser.isSameActivity(currentActivity, loginActivityClass()) ||
                twoFactorActivity || blankNavMenu ||
                isWelcomeVideoActivity || isHelpActivity) {
                boolean openDestination = true;
                if (m_client.isPaidOrDemo() && twoFactorActivity) {
                    ITwoFactorActivity twoFactorActivity1 = ((ITwoFactorActivity) currentActivity);
                    twoFactorActivity1.onAuthenticationOk();
                    openDestination = twoFactorActivity1.fromLoginActivity();
                } else if (control().reconnecting()) {
                    openDestination = false;
                }
                // Standalone builds never navigate. Other screens open the blank navigation
                // screen, and when it is already on top only free users are sent to their
                // destination from there.
                if (openDestination && !Control.standaloneProbLab()) {
                    if (!blankNavMenu) {
                        startBlankActivity(currentActivity);
                    } else if (m_client.isFreeUser()) {
                        NavMenuBlankActivity.openDestinationActivity((AppCompatActivity) currentActivity);
                    }
                }
            }

            // The post-login actions run for every route, including reconnects, and the completion
            // flag is set only after all of them.
            executePostLoginRWSwitchAction(currentActivity);

            CQEManager.serviceCQEonLogin(currentActivity);

            DefaultTradeAccountManager.instance().ifPresent(defaultTradeAccountManager ->
                defaultTradeAccountManager.getOrRequestDefaultAccount(Optional.empty(), true));

            LensStatesManager.getInstance().init();
            UserApplicationStateManager.Companion.getInstance().requestOrSetUserState(currentActivity);

            CesConfigurationManager.INSTANCE.requestConfigurations(currentActivity);

            executePostLoginExtraAction(currentActivity);

            RecurringInvestmentManager.instance().updateRecurringInvestmentsAccountsIfNeeded(currentActivity);
            m_finishLoginStatePassed = true;
        }

        @Override
        public void changeState() {
            // Web views are told the connection is back each time this state changes.
            super.changeState();
            notifyWebViews();
        }
    }

    /**
     * Handles the impact user-info response. It stores the parsed info in Control and, on the UI
     * thread, has a visible BaseActivity check its obligation dialogs and feature intro again.
     */
    public class UserInformationSSOCallback implements ICallback {
        public void done(String response) {
            try {
                final UserInformation info = new UserInformation(response);
                control().userInformation(info);
                // The full response is logged only when auth secrets may be logged; otherwise only
                // the application flag and region are.
                if (AuthenticationHandler.logAuthSecrets()) {
                    logger().log("Impact user information response: " + response);
                } else {
                    logger().log("Impact user information response: " +
                        "canFinishApplication = " + info.canFinishApplication() +
                        ", region = " + info.region());
                }
                BaseTwsPlatform.invokeInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = activity();
                        if (activity instanceof BaseActivity) {
                            BaseActivity baseActivity = (BaseActivity) activity;
                            if (baseActivity.states().visible()) {
                                baseActivity.baseLogic().checkObligationDialogsAndFeatureIntro();
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                logger().err("Impact user information parsing failed, unparsed json: " + response, e);
            }
        }

        @Override
        public void done(Object object) {
            // Responses arrive as objects and must be Strings, since this cast hands them to
            // done(String).
            done((String) object);
        }

        @Override
        public void fail(String response) {
            logger().err("Impact User Information request failed: " + response);
        }
    }

    /**
     * Downloading starts from the constructor. The URL exists only for white-labeled builds that
     * are not whiteLabeledEx, so other builds do nothing.
     */
    public class WhiteLabelIconDownloadState {
        public WhiteLabelIconDownloadState() {
            startDownload();
        }

        public void startDownload() {
            final String url = Control.whiteLabeled() && !Control.whiteLabeledEx()
                ? control().whiteLabeledLogoUrl()
                : null;
            if (BaseUtils.isNotNull(url)) {
                LoginTelemetryManager.getInstance().downloadWlbIconStart();
                // The image loads on its own thread. Non-empty bytes are decoded into the client's
                // logo Bitmap, decode failures are logged, and telemetry ends after every
                // response.
                new ThreadDumpable("Whitelabeled logo loader") {
                    @Override
                    public void runGuarded() {
                        LoginSubscription.this.logger().log("Loading white labeled logo...", true);
                        ATorveNia.loadImage(null, url, new PairedTorveNia.IDataProcessor() {
                            @Override
                            public void processData(byte[] data, String error, String pageUrl) {
                                if (data != null && data.length > 0) {
                                    try {
                                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,
                                            data.length);
                                        Client.instance().whiteLabeledLogoImage(bmp);
                                    } catch (Exception e) {
                                        LoginSubscription.this.logger().err("Can't create Logo Icon", e);
                                    }
                                }
                                LoginTelemetryManager.getInstance().downloadWlbIconEnd();
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * Shows an hourglass while local watchlists are exported and logs out when the export ends.
     * The runnable handed to HourglassState leads to the same logout step.
     */
    public class SyncWatchListState extends HourglassState {
        public SyncWatchListState() {
            super(true, new Runnable() {
                @Override
                public void run() {
                    LoginSubscription.this.m_syncWatchListAndLogoutState.hideHourGlassAndLogOut();
                }
            });
        }

        @Override
        public void doAction() {
            super.doAction();
            // Success and failure both lead to the same logout step, so logout does not depend on
            // the export result.
            WatchlistSyncHelper.tryRunExport(false, new ResultHandler() {
                @Override
                public void notDoneGuarded() {
                    SyncWatchListState.this.hideHourGlassAndLogOut();
                }

                @Override
                public void doneGuarded() {
                    SyncWatchListState.this.hideHourGlassAndLogOut();
                }
            });
        }

        public final void hideHourGlassAndLogOut() {
            // Logout happens only when clearCurrentState reports true. A second call, for example
            // from the hourglass runnable after the export result, logs without logging out again.
            // Hiding the hourglass is always queued on the worker.
            if (AWorker.instance() == null) return;
            if (clearCurrentState()) {
                LogoutManager.applicationLogOut(LogoutState.REGULAR);
                LoginSubscription.this.logger().log("WatchList Export finished with logout.");
            } else {
                LoginSubscription.this.logger().log("WatchList Export finished without logout.");
            }

            AWorker.addTaskSafe(HIDE_HOURGLASS_TASK);
        }

        public final Runnable HIDE_HOURGLASS_TASK = new Runnable() {
            @Override
            public void run() {
                SyncWatchListState.this.clearCurrentState();
                LoginSubscription.this.notifyUI();
            }
        };

        @Override
        public String logName() {
            return "SyncWatchListState";
        }
    }
}
