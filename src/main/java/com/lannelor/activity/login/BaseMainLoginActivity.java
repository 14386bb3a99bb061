/*
 * Provides the base main login screen: it routes startup modes, shuts the app down on request,
 * optionally asks about battery optimization, starts a forwarded intent or key migration, and
 * otherwise tries automatic login, either through BaseLoginActLogic or with stored tokens. Manual
 * paid-login clicks are throttled by blocked and blockedOrNotAllowed, then credentials are
 * validated and handed to the login subscription. A maintenance banner is polled while the
 * activity is resumed and stopped on pause. The m_doNotTryAuthenticate flag, read once from the
 * start intent and kept across recreation, suppresses one token login after a logout that kept
 * tokens.
 */
package com.lannelor.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.base.IRootActivity;
import com.lannelor.activity.base.PageConfigurationDialog;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.image.BaseStartupActivity;
import com.lannelor.activity.image.WelcomeActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.LoginSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.handydsa.TwsPlatform;
import com.lannelor.shared.activity.configmenu.IPageConfigDialog;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.login.BaseLoginActLogic;
import com.lannelor.shared.activity.login.GStatManager;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.AutoLogoutMgr;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.auth.token.UserCredentialsValidationCallback;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.raltara.TwsPushConnectionHandler;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.lannelor.util.RootActivityDescription;
import com.lannelor.util.UIUtil;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.util.BaseError;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import login.UserCredentials;

import utils.S;

public abstract class BaseMainLoginActivity<T extends BaseLoginActLogic> extends LoginAbstractActivity<T>
        implements IRootActivity, IPageConfigurable {

    /**
     * Set when an automatic or token login was started; activityNotStartedLogin skips the keyboard
     * warning when it is true.
     */
    protected boolean m_autoLoginInProgress;
    /**
     * Time in ms of the last login attempt that passed the throttle; attempts within 1000 ms of it
     * are refused.
     */
    protected long m_lastBlockAttempt = 0;
    
    private View m_maintenanceBanner;
    private TextView m_maintenanceLabel;

    /**
     * Null until first read from the start intent; after that a true value is consumed once by
     * checkLogoutWithKeepTokens.
     */
    private Boolean m_doNotTryAuthenticate;	  // do not log in with available tokens

    private boolean getBooleanExtra(String key) {
        return getIntent().getBooleanExtra(key, false);
    }

    /**
     * Returns true when it has already sent the user elsewhere, so the caller should stop; nothing
     * happens once login has started or when there is no startup mode.
     */
    public boolean handleStartupMode() {
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.currentMode();
        if (startupMode != null && !Client.instance().isLoginStarted()) {
            switch (startupMode.loginMode()) {
                case NO_LOGIN_REQUIRED_DROP_TO_WELCOME:
                    BaseStartupActivity.finishAndStartWelcomeActivity(this);
                    return true;
                case NO_LOGIN_REQUIRED:
                    startupMode.proceedInMode(this);
                    return true;
                default:
                    if (startupMode.restartLoginActivity()) {
                        Intent i = getIntent();
                        String modeName = i.getStringExtra("com.lannelor.startup-mode.name");
                        // The intent carries the mode name it was started for, so the login
                        // activity is restarted only when that name differs from the current mode;
                        // an activity already started for this mode falls through and returns
                        // false.
                        if (!BaseUtils.equals(modeName, startupMode.name())) {
                            BaseStartupActivity.startLoginActivity(this, true);
                            return  true;
                        }
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // A shutdown request is handled before super.onCreateGuarded: the stored key is saved, the
        // activity finished and the app destroyed, with no UI set up.
        if (intent != null && intent.hasExtra("com.lannelor.handydsa.shutdown")) {
            BaseClient.instance().stAccessController().tryToSaveStKey();
            finish();
            TwsPlatform.instanceNonNull().destroyApp(true, true, false);
            return;
        }

        super.onCreateGuarded(savedInstanceState);
        RootActivityDescription.clearRootActivity();
        AutoLogoutMgr.clearState();

        if (savedInstanceState == null) {
            S.log("RaltaRa-Request-Ignore-Battery-Optimization:" + TwsPushConnectionHandler.collectIgnoreBatteryOptimizationDebugInfo(this), true);
        }

        // On a fresh start that needs the battery-optimization request, the saved state is parked
        // in the logic and dialog 140 is shown instead of running onCreateGuardedInt here; on
        // recreation this goes straight to onCreateGuardedInt.
        if (savedInstanceState == null && TwsPushConnectionHandler.needsToDisplayRequestIgnoreBatteryOptimizationIfNeeded(this, false)) {
            m_logic.lastSavedInstanceState(savedInstanceState);
            showDialog(140);
        } else {
            onCreateGuardedInt(savedInstanceState);
        }

        // Runs in both branches, so the banner views exist before onResumeGuarded polls for a
        // maintenance message.
        initStatBanner();
        
        GStatManager.instance().initialize(savedInstanceState);
    }
    
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        
        // A null message hides the banner, any other text shows it with that text.
        GStatManager.instance().pollMaintenanceMessage(msg -> {
            BaseUIUtil.visibleOrGone(m_maintenanceBanner, BaseUtils.isNotNull(msg));
            if (m_maintenanceLabel != null) {
                m_maintenanceLabel.setText(msg);
            }
        });
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Polling stops here and restarts in onResumeGuarded, so messages are fetched while the
        // screen is resumed.
        GStatManager.instance().stopPollingMaintenanceMessage();
    }

    private void initStatBanner() {
        
        // The layout must contain this banner; the result is used without a null check.
        m_maintenanceBanner = findViewById(R.id.gstat_maintenance_banner);
        m_maintenanceBanner.setOnClickListener(v -> {
            createMaintenanceBottomSheet()
                    .show(getSupportFragmentManager(), "");
        });
        m_maintenanceLabel = (TextView) m_maintenanceBanner.findViewById(R.id.maintenance_label);
    }

    public abstract TwsBottomSheetDialogFragment createMaintenanceBottomSheet();
    
    @Override
    public void onCreateGuardedInt(Bundle savedInstanceState) {
        // Does nothing in this class; subclasses can override it to run first during setup.
        initUseSsl();
        
        boolean bStartedIntent = false;
        if (savedInstanceState == null) {
            // Only on first creation: a recreated activity skips key generation and the forwarded
            // intent.
            Client.instance().generateStoreKeyIfNecessary(BaseMainLoginActivity.this);

            Intent parcelableExtra = (Intent) getIntent().getParcelableExtra("com.lannelor.activity.login.startIntent");
            if (parcelableExtra != null) {
                // The class loader lets extras holding app classes such as RestWebAppDataHolder be
                // unmarshalled when the forwarded intent is read.
                parcelableExtra.setExtrasClassLoader(RestWebAppDataHolder.class.getClassLoader());
                startActivity(parcelableExtra);
                bStartedIntent = true;
            }
        }

        // The non-short-circuit | makes startMigrationOrRecoveryIfNeeded run even when an intent
        // was already started; login is attempted only when neither started anything.
        if (!(bStartedIntent | IbKeyFragmentController.startMigrationOrRecoveryIfNeeded(this))) {
            activityNotStartedLogin(savedInstanceState);
        }
    }

    public void activityNotStartedLogin(Bundle savedInstanceState) {
        autoLogin(savedInstanceState);
        if (!m_autoLoginInProgress) {
            //SOFTWARE KEYBOARD WARNING
            m_logic.showThirdPartySoftwareKeyboardWarning();
        }
    }

    /**
     * The toolbar's back arrow is kept only when the welcome screen may be shown, since
     * onBackPressed returns there; otherwise it is hidden.
     */
    public void initToolbar(int toolbarId) {
        TwsToolbar twsToolbar = findViewById(toolbarId);
        View backButton = twsToolbar.getNavigationView();
        if (backButton != null) {
            if (WelcomeActivity.shouldShowWelcome()) {
                backButton.setOnClickListener(v -> onBackPressed());
            } else {
                backButton.setVisibility(View.GONE);
            }
        }
    }

    public void autoLogin(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // avoid attempt to login when startup mode implying auto login is not allowed
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.currentMode();
        // Startup modes that forbid auto login stop here, leaving m_autoLoginInProgress unchanged.
        if (startupMode != null && !startupMode.autoLoginAllowed()) return;
        if (BaseLoginActLogic.attemptAutoLogin(savedInstanceState, Client.instance().loginSubscription().allowLogin(), intent)) {
            m_autoLoginInProgress = true;
        } else {
            Bundle extras = intent.getExtras();
            // Fallback token login happens only on first creation, when login is allowed and the
            // intent carries the form.login.ro extra.
            if (Client.instance().loginSubscription().allowLogin()
                    && savedInstanceState == null
                    && extras != null
                    && extras.containsKey("com.lannelor.form.login.ro")) {
                doLoginWithAvailableTokens();
            }
        }
    }

    public void doLoginWithAvailableTokens() {
        // With no stored tokens nothing is attempted and m_autoLoginInProgress stays as it was.
        LoadedTokenDataList loaded = Client.instance().loadAllAvailableTokens();
        if (!loaded.isEmpty()) {
            onPaidLoginClick(loaded);
            // Set after the call, so it marks only that a token login was started, not that it
            // succeeded.
            m_autoLoginInProgress = true;
        }
    }

    // after a logout that kept the tokens, logs in with them unless the start intent asks not to
    public void checkLogoutWithKeepTokens() {
        if (Client.instance().loginSubscription().lastLogoutWithKeepTokes()) {
            Intent intent = this.getIntent();
            Intent parcelableExtra = null;
            if (intent != null) {
                parcelableExtra = (Intent) intent.getParcelableExtra("com.lannelor.activity.login.startIntent");
            }
            // The intent is read only once; later calls keep the restored or already consumed
            // value.
            if (m_doNotTryAuthenticate == null) {
                m_doNotTryAuthenticate = (parcelableExtra != null) && (parcelableExtra.getBooleanExtra("com.lannelor.activity.login.no_auth", false));
            }
            S.log(String.format("BaseMainLoginActivity.checkLogoutWithKeepTokens:%s", m_doNotTryAuthenticate ? "do NOT login" : "login with available tokens"), true);
            // A true value skips this one login and is reset, so the next call with kept tokens
            // logs in.
            if (m_doNotTryAuthenticate) {
                m_doNotTryAuthenticate = false;
            } else {
                doLoginWithAvailableTokens();
            }
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);

        if (m_doNotTryAuthenticate != null) {
            // Saved only once it has been read, so after recreation checkLogoutWithKeepTokens does
            // not re-read the intent and repeat a consumed skip.
            outState.putBoolean("com.lannelor.activity.login.startIntent", m_doNotTryAuthenticate);
        }
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);

        if (savedInstanceState.containsKey("com.lannelor.activity.login.startIntent")) {
            m_doNotTryAuthenticate = savedInstanceState.getBoolean("com.lannelor.activity.login.startIntent");
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super: with a startup mode the whole app is destroyed, otherwise the
        // welcome flag is cleared and the welcome screen started.
        if (AppStartupParamsMgr.startupModePresent()) {
            finish();
            TwsPlatform.instanceNonNull().destroyApp(true);
        } else {
            Config.INSTANCE.welcomeSecreen(false);
            BaseStartupActivity.finishAndStartWelcomeActivity(this, false, false);
        }
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        return false;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }
    
    @Override
    public boolean isFullAccessLogin() {
        return false;
    }

    @Override
    public boolean isHandleStartupMode() {
        return false;
    }

    @Override
    public boolean allowedToCreate(boolean createdActivity) {
        // The collapse simulation flag always refuses creation; it is logged so the refusal is
        // visible.
        if (BaseUIUtil.s_simulateCollapseAll) {
            S.err("not allowed to create - s_simulateCollapseAll on " + this);
        }

        return TwsApp.correctStartUp()
                && !BaseUIUtil.s_simulateCollapseAll;
    }

    public void onLoginError(BaseError e) {
        clearPasswordIfNeeded();
    }
    
    public void clearPasswordIfNeeded() {
        LoginSubscription subscription = Client.instance().loginSubscription();
        // The subscription flag is reset after one clear, so the password is wiped once per
        // request; initUsername refills the username field.
        if (subscription.clearPassword()) {
            editPassword().setText("");
            initUsername();
            subscription.clearPassword(false);
        }
    }

    @Override
    public void onPaidLoginClick(LoadedTokenDataList loadedTokenDataList) {
        // Throttled or disallowed clicks are dropped only when no token list is given; a
        // token-based login proceeds anyway. blockedOrNotAllowed may also record the attempt time
        // as a side effect.
        if (blockedOrNotAllowed()) {
            if (BaseUtils.isNull(loadedTokenDataList)) {
                return;
            }
        }
        doPaidLogin(loadedTokenDataList);
    }

    private void doPaidLogin(final LoadedTokenDataList tokenList) {
        if (S.debugEnabled()) S.debug("loginPressed");
        validatePaidUserCredentials(new UserCredentialsValidationCallback(tokenList, this) {
            @Override
            public void onUserCredentialsValidated(UserCredentials credentials) {
                // Null credentials end the flow without a login request.
                if (UserCredentials.isNull(credentials)) {
                    return;
                }
                Client.instance().loginSubscription().doPaidLogin(credentials);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                dialog = UIUtil.createExitAppDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Dialog 82 gets three entries in the same order as configItemsList, each shown or hidden
        // by the logic's flags.
        if (id == 82 && dialog instanceof IPageConfigDialog) {
            List<Pair<String, Boolean>> items = new ArrayList<>(3);
            items.add(new Pair<>(L.getString(R.string.LIVE_LOGIN),
                    m_logic.showLiveLoginConfigItem()));
            items.add(new Pair<>(L.getString(R.string.PAPER_LOGIN),
                    m_logic.showPaperLoginConfigItem()));
            items.add(new Pair<>(L.getString(R.string.PAPER_LOGIN_FAQ),
                    m_logic.showPaperFaqConfigItem()));
            ((PageConfigurationDialog) dialog).showConfigItems(items);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    public Tooltip createProdPaperInvalidLoginTooltip(Runnable callback) {
        return m_logic == null ? null : m_logic.createProdPaperInvalidLoginTooltip(callback);
    }

    public void showProdPaperInvalidLoginTooltip(Tooltip tooltip) {
        if (m_logic != null) {
            m_logic.showProdPaperInvalidLoginTooltip(tooltip);
        }
    }

    public boolean blocked() {
        // Example: an attempt passed at t=5000 ms, so a click at 5600 is blocked and one at 6000
        // is not; a paused activity is always blocked.
        return System.currentTimeMillis() - m_lastBlockAttempt < 1000 || states().paused();
    }
    
    public boolean blockedOrNotAllowed() {
        if (blocked()) {
            S.log("Too frequent attempt to login. Ignoring.");
            return true;
        }
        // The time is stored only for attempts that pass the throttle, so clicks every 600 ms get
        // through at 0, 1200 and 2400.
        m_lastBlockAttempt = System.currentTimeMillis();
    
        if (!Client.instance().loginSubscription().allowLogin()) {
            S.log("Finish login in progress. Ignoring.");
            return true;
        }
        
        return false;
    }

    @Override
    public RootActivityDescription description() {
        return RootActivityDescription.CLEANER;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Each action switches paper trading mode or opens the paper FAQ through the logic; the
        // uppercase strings serve as item keys.
        List<PageConfigContext> items = new ArrayList<>();
        items.add(new PageConfigContext(L.getString(R.string.LIVE_LOGIN),
                PageConfigContext.PageConfigType.ACTION, () -> m_logic.selectPaperTradingMode(false),
                null, "LIVE_LOGIN"));
        items.add(new PageConfigContext(L.getString(R.string.PAPER_LOGIN),
                PageConfigContext.PageConfigType.ACTION, () -> m_logic.selectPaperTradingMode(true),
                null, "PAPER_LOGIN"));
        items.add(new PageConfigContext(L.getString(R.string.PAPER_LOGIN_FAQ),
                PageConfigContext.PageConfigType.ACTION, () -> m_logic.openPaperLoginFAQ(),
                null, "PAPER_LOGIN_FAQ"));
        return items;
    }

    public void initUseSsl() {
    }

    @Override
    public boolean allowFeatureIntro() {
        return false;
    }
}
