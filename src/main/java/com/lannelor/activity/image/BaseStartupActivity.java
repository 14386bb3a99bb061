package com.lannelor.activity.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IRootActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.impact.welcome.ImpactWelcomeActivity;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.launcher.LauncherActLogic;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.RestFeaturesHelper;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.RootActivityDescription;
import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import utils.AutomationTestIds;
import utils.S;

/**
 * Startup act is responsible for loading the platform and login.
 * It can be replaced in subclasses for build specific startup functionality.
 */
public abstract class BaseStartupActivity extends BaseActivity<StartupSubscription> implements IRootActivity {

    public static final long REST_AB_FEATURES_LOADING_DELAY = TimeUnit.SECONDS.toMillis(3);

    private Handler m_handler;

    private StartupSubscription m_subscription;
    private static Timer s_restReqTimer;
    private static boolean s_started;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionMgr.STARTUP;
    }

    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // Set before super runs so isStarted() already reports true while the rest of creation
        // proceeds, even if it fails partway.
        s_started = true;
        super.preOnCreateGuarded(savedInstanceState);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        tintStatusBar(BaseUIUtil.getColorFromTheme(this, R.attr.colorPrimaryDark), false);
        // The subscription is kept forever and survives recreation, so a new one is made only when
        // none is registered yet; making another would restart loading and its 2000 ms timeout.
        if (locateSubscription() == null) {
            SubscriptionMgr.setSubscription(new StartupSubscription(createSubscriptionKey()));
        }
        setContentView(R.layout.single_fragment);

        // The fragment is added only on a fresh creation; after recreation with a saved state the
        // fragment manager restores it.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();
        }

        AutomationTestIds.switchWebViewDebug();
    }

    @Override
    public void onResumeGuarded() {
        // Looked up on every resume because the subscription may have reached state 2 while this
        // activity was not visible; replaying its state here catches that up.
        m_subscription = locateSubscription();
        super.onResumeGuarded();
        if (m_subscription != null) onStateChange(m_subscription.state());
    }

    @Override
    public BaseSubscription getSubscription() {
        return m_subscription == null ? BaseSubscription.NULL_SUBSCRIPTION : m_subscription;
    }

    /**
     * State 1: loading in progress, state 2: loading done.
     */
    public void onStateChange(int newState) {
        // State 1 can be replayed on every resume, so the handler doubles as a once-only guard:
        // platform init is posted a single time per activity instance, 50 ms later.
        if (newState == 1) {
            if (m_handler == null) {
                m_handler = new Handler();
                m_handler.postDelayed(PLATFORM_INIT_TASK, 50);
            }
        } else if (newState == 2) {
            // Removed before moving on so a later startup creates a fresh subscription rather than
            // replaying state 2.
            SubscriptionMgr.removeSubscription(createSubscriptionKey());

            // The intro shows only to existing users whose system language is right-to-left and
            // who have not seen it; new users skip it.
            if (BaseTwsPlatform.upgradeState() != BaseTwsPlatform.UpgradeState.NEW_USER
                    && LanguageManager.isSystemDefaultRtlLanguage()
                    && !Config.INSTANCE.rtlFeatureIntroSeen()) {
                Config.INSTANCE.rtlFeatureIntroSeen(true);
                RtlFeatureIntroActivity.startNewFeatureActivity(this);
            } else {
                // Marked seen on this branch as well, so users who skip the intro now never get it
                // later.
                Config.INSTANCE.rtlFeatureIntroSeen(true);
                continueAppLaunch(BaseStartupActivity.this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while loading; once loading is done it closes the whole app rather than
        // going back.
        if (m_subscription != null && m_subscription.state() == 2) {
            finishApp();
        }
    }

    /**
     * Continues the launch according to the current startup mode.
     *
     * @see AppStartupParamsMgr
     */
    public static void continueAppLaunch(Activity activity) {
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.currentMode();
        // No startup mode means a normal launch, which follows the welcome-or-login path.
        if (mode == null) {
            finishAndStartWelcomeOrLogin(activity);
            return;
        }
        switch (mode.loginMode()) {
            case LOGIN_REQUIRED:
                startLoginActivity(activity, true /*finishInvoker*/);
                break;
            case NO_LOGIN_REQUIRED_DROP_TO_WELCOME:
                finishAndStartWelcomeActivity(activity);
                break;
            case NO_LOGIN_REQUIRED:
                // Modes handling in-app notifications go through the regular welcome/login flow.
                if (mode.handlesInAppNotification()) {
                    finishAndStartWelcomeOrLogin(activity);
                    break;
                }
                // The mode carries on the launch itself, and this activity is finished afterwards.
                mode.proceedInMode(activity);
                activity.finish();
                break;
            default:
                // Do nothing
        }
    }

    /**
     * Starts the welcome screen if it should be shown, otherwise the login.
     *
     * @see WelcomeActivity#shouldShowWelcome()
     */
    private static void finishAndStartWelcomeOrLogin(Activity activity) {
        // Welcome is shown only when the welcome flag in Config is still unset; startLoginImpl
        // sets it, so after the first login start this always goes to login.
        if (!Config.INSTANCE.welcomeSecreen() && AllowedFeatures.allowWelcome() && WelcomeActivity.shouldShowWelcome()) {
            finishAndStartWelcomeActivity(activity);
        } else {
            startLoginActivity(activity, true /*finishInvoker*/);
        }
    }

    /**
     * Starts the login activity with the given credentials, token and token type flag.
     */
    public static void startLoginActivityAndAuthenticate(Activity activity, boolean finishInvoker, String userName, String password, long tokenTypeFlag) {
        Intent i = createStartLoginIntent(activity);
        i.putExtra("com.lannelor.paid.auto.login.credentials", userName);
        i.putExtra("com.lannelor.paid.auto.login.token", password);
        i.putExtra("com.lannelor.paid.auto.login.token.type.flag", tokenTypeFlag);
        startLoginImpl(activity, finishInvoker, i);
    }

    /**
     * Starts the login activity, using DH REST authentication when Zenith authentication has started.
     */
    public static void startLoginActivity(Activity activity, boolean finishInvoker) {
        if (zenithAuthStarted()) {
            startLoginWithDhRestAuth(activity, finishInvoker);
        } else {
            startLoginImpl(activity, finishInvoker, createStartLoginIntent(activity));
        }
    }

    /**
     * Adds startup mode or auto login extras to the intent and starts the login activity.
     */
    private static void startLoginImpl(Activity activity, boolean finishInvoker, Intent i) {
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.currentMode();
        // With a startup mode the caller is always finished, whatever finishInvoker says.
        if (mode != null) {
            i.putExtra("com.lannelor.startup-mode.name", mode.name());
            LauncherActLogic.addAutoLoginIfNecessary(mode, i);
            activity.startActivity(i);
            activity.finish();
        } else {
            i.putExtra("com.lannelor.form.login.ro", true);
            // An auto-login value already on the intent, such as the false set for DH auth, is
            // kept; true is added only when the key is absent.
            boolean autoLoginPresent = i.getExtras() != null && i.getExtras().containsKey("com.lannelor.paid.auto.login");
            if (!autoLoginPresent) {
                i.putExtra("com.lannelor.paid.auto.login", true);
            }
            LauncherActLogic.addDemoAutoLoginIfNecessary(activity, i);
            activity.startActivity(i);
            if (finishInvoker) activity.finish();
        }
        // Set on every path, so a later launch skips the welcome screen.
        Config.INSTANCE.welcomeSecreen(true);
    }

    /**
     * Creates an intent for starting of login activity.
     */
    private static Intent createStartLoginIntent(Activity activity) {
        Class loginActClass = SharedFactory.getClassProvider().getLoginActivity();
        Intent i = new Intent(activity, loginActClass);
        // CLEAR_TOP makes an existing login activity in the task come to the front with the
        // activities above it cleared, so no second copy is created.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Finishes current startup activity and starts welcome screen as a new activity.
     *
     * @see #finishAndStartWelcomeActivity(Context, boolean, boolean)
     */
    public static void finishAndStartWelcomeActivity(Context context) {
        finishAndStartWelcomeActivity(context, true /*finishCaller*/, true /*loginRequired*/);
    }

    /**
     * Starts welcome screen as a new activity and optionally finishes the caller.
     *
     * @param finishCaller  should the method finish caller or not.
     * @param loginRequired passed to {@link WelcomeActivity#startWelcomeActivity}.
     * @see #finishAndStartWelcomeActivity(Context)
     * @see WelcomeActivity
     */
    public static void finishAndStartWelcomeActivity(Context context, boolean finishCaller, boolean loginRequired) {
        if (AllowedFeatures.allowWelcome()) {
            if (AllowedFeatures.impactBuild()) {
                ImpactWelcomeActivity.startActivity(context, false);
            } else {
                WelcomeActivity.startWelcomeActivity(context, loginRequired);
            }
        } else {
            S.err("finishAndStartWelcomeActivity(...) is called while allowWelcome() is false. " +
                    "Technically it is possible, but it should not happen with current business logic.");
        }

        // Only an Activity can be finished; with any other Context the welcome screen still
        // starts.
        if (finishCaller && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * True only when the feature requires Zenith auth and the current startup mode is
     * DH_AUTHENTICATION.
     */
    public static boolean zenithAuthStarted() {
        return AllowedFeatures.zenithAuthRequired()
        && AppStartupParamsMgr.currentMode() == AppStartupParamsMgr.StartupMode.DH_AUTHENTICATION;
    }

    /**
     * Requests AB features via REST API and starts {@link ImpactWelcomeActivity} once they arrive
     * or the loading delay has passed, whichever comes first.
     *
     * @param context              of an activity invoked the method.
     * @param finishCallerActivity should caller be finished or not.
     * @see #REST_AB_FEATURES_LOADING_DELAY
     */
    private static void checkRestAbFeatureAndStartImpactWelcome(Context context, boolean finishCallerActivity) {
        // Whichever comes first, the 3 s timer or the features reply, starts the welcome screen;
        // the timer field being non-null marks that neither has done so yet.
        s_restReqTimer = new Timer();
        s_restReqTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BaseUIUtil.invokeInUiThreadIfNeeded(() -> startImpactWelcomeIfNeeded(context, finishCallerActivity));
            }
        }, REST_AB_FEATURES_LOADING_DELAY);

        RestFeaturesHelper.INSTANCE.requestFeaturesIfNeeded(() ->
                BaseUIUtil.invokeInUiThreadIfNeeded(() -> startImpactWelcomeIfNeeded(context, finishCallerActivity)));
    }

    /**
     * @see #checkRestAbFeatureAndStartImpactWelcome(Context, boolean)
     */
    private static void startImpactWelcomeIfNeeded(Context context, boolean finishCallerActivity) {
        // The second arrival finds the field null and does nothing, so the welcome screen starts
        // only once.
        if (s_restReqTimer != null) {
            s_restReqTimer.cancel();
            startImpactWelcomeAndFinish(context, finishCallerActivity);
            // Also cleared inside startImpactWelcomeAndFinish; the field ends up null either way.
            s_restReqTimer = null;
        }
    }

    /**
     * @see #checkRestAbFeatureAndStartImpactWelcome(Context, boolean)
     */
    private static void startImpactWelcomeAndFinish(Context context, boolean finishCallerActivity) {
        ImpactWelcomeActivity.startActivity(context, false);
        s_restReqTimer = null;
        if (finishCallerActivity && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private static void startLoginWithDhRestAuth(Activity activity, boolean finishCaller) {
        Intent intent = createStartLoginIntent(activity);
        // The auth code is read before resetMode, which clears the mode that zenithAuthStarted
        // checks.
        intent.putExtra("com.lannelor.paid.auto.login.dh.auth_code", AppStartupParamsMgr.instance().dhAuthorizationCode());
        intent.putExtra("com.lannelor.paid.auto.login.token.type.flag", XYZSessionTokenType.ZENITH_KEY.xyzMaskId());
        intent.putExtra("com.lannelor.paid.auto.login", false);

        // Cleared before startLoginImpl, so that method takes its no-mode branch and the DH login
        // is not handled again as a startup mode.
        AppStartupParamsMgr.resetMode();
        startLoginImpl(activity, finishCaller, intent);
    }

    /**
     * Finishes this activity and destroys the app.
     */
    private void finishApp() {
        finish();
        service().destroyApp(true);
    }

    @Override
    public RootActivityDescription description() {
        return RootActivityDescription.CLEANER;
    }

    public static boolean isStarted() {
        return s_started;
    }

    public abstract Fragment createFragment();

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    /**
     * False by default, subclasses of this activity shall re-implement it if they want to handle
     * a startup mode.
     *
     * @return true/false the startup mode is going to be handled in one way or another or not.
     *
     * @see AppStartupParamsMgr.StartupMode
     */
    @Override
    public boolean isHandleStartupMode() {
        return false;
    }

    /**
     * Posted from onStateChange with a 50 ms delay.
     */
    private static final Runnable PLATFORM_INIT_TASK = () ->
        SharedFactory.initPlatformIfNeeded(BaseTwsPlatform.PlatformContext.TwsApp);
}
