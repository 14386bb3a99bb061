/*
 * Abstract activity base that wraps the Android lifecycle so subclasses receive the *Guarded hooks
 * only while the activity is allowed to show, and that builds the root view set through
 * setContentView around a toolbar header and an optional navigation drawer. onCreate chooses one
 * of three outcomes: finish, show a screen-limit toast, or create a BaseActivityLogic (impact or
 * standard variant) plus a RoRwSwitchLogic and then call onCreateGuarded. The resume, save, pause
 * and destroy callbacks keep the ActivityStateMask in step and forward work to that logic, and
 * onDestroyLogic runs its teardown at most once. Privacy mode is held per instance, seeded from
 * Config and the saved bundle, and mirrored to toolbar and extra toggles. Activity starts pass a
 * check that stamps a counter extra, from which each instance derives its subscription key, and
 * static helpers refresh toolbar icons when notification data changes.
 */
package com.lannelor.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lannelor.activity.config.AppCompatConfigurationActLogic;
import com.lannelor.activity.config.LoginOptionsActivity;
import com.lannelor.activity.ibkey.SMSToIbKeyBottomSheet;
import com.lannelor.activity.main.IAwayNavigationActivity;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.activity.navmenu.NavigationDrawer;
import com.lannelor.activity.rating2.RatingBottomSheet;
import com.lannelor.handydsa.LoginSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.handydsa.TwsPlatform;
import com.lannelor.impact.app.base.ImpactActivityLogic;
import com.lannelor.impact.customereffortscore.CesConfigurationManager;
import com.lannelor.impact.feedback.FeedbackLogic;
import com.lannelor.shared.activity.alerts.AlertsDialogFactory;
import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.IActivityInstanceStateProvider;
import com.lannelor.shared.activity.base.ICollapseToFinishedCallback;
import com.lannelor.shared.activity.base.IRoRwSwitchContextProvider;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.FeatureIntroManager;
import com.lannelor.shared.app.IFullscreenDialogActivity;
import com.lannelor.shared.app.InNutshellFyiCounterHandler;
import com.lannelor.shared.app.TwsUncaughtExceptionHandler;
import com.lannelor.shared.bulletin.BulletinsMessageHandler;
import com.lannelor.shared.bulletin.INotificationsUIListener;
import com.lannelor.shared.fyi.BaseFyiListLogic;
import com.lannelor.shared.fyi.TwsNotificationButton;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.CheckableImageView;
import com.lannelor.shared.ui.TwsCollapsingLayout;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.component.IPrivacyModeHolder;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.ui.component.VerticalEllipsisForConfig;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IColorMap;
import com.lannelor.shared.util.OrdersTradesIntentBuilder;
import com.lannelor.shared.util.PermissionsManager;
import com.lannelor.shared.util.PipUtils;
import com.lannelor.shared.util.QueryContractStarter;
import com.lannelor.shared.util.TwsThemeUtils;
import com.lannelor.util.RootActivityDescription;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.snackbar.Snackbar;
import com.ib.utils.IbCommonUtils;

import control.AllowedFeatures;
import control.Control;

import cqe.CQEManager;
import cqe.CQEToastMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import notify.AsyncToastMessage;
import notify.AsyncWizardMessage;

import telemetry.ITelemetryOptionalInfoProvider;
import telemetry.TelemetryAppComponent;

import utils.S;

/**
 * Parent for all activities.
 */
public abstract class BaseActivity<T extends BaseSubscription> extends AppCompatActivity
    implements IActivityServiceInterface, IActivityInstanceStateProvider, IFiveClickDebug, IColorMap, INotificationsUIListener, IBaseActivity,
    ISharedBaseActivity, IPrivacyModeHolder, IRoRwSwitchContextProvider, ISubscriptionProvider, IToastShower, AlertsDialogFactory.IFeatureIntroAwareActivity,
    ITelemetryOptionalInfoProvider, IFullscreenDialogActivity {

    /**
     * Extra key read from the result Intent when a CONVERTER_REQUEST_CODE request returns
     * RESULT_OK; its string becomes the second line of the order-submitted snackbar.
     */
    public static final String ORDER_SUBMIT_EXTRA = "order_submit_extra";

    /**
     * Prepended by logState, so each lifecycle trace reads ActivityState:(<activity
     * toString>).<step>.
     */
    private static final String ACTIVITY_STATE_PREFIX = "ActivityState:";

    private static BaseActivityLifecycleListener s_lifecycleListener;

    /**
     * Bundle keys for the per-instance privacy flag and for the Config value it was derived from;
     * both are written in saveInstanceStateInt and read back in onCreate.
     */
    private static final String PRIVACY_MODE = "PrivacyMode";
    private static final String PRIVACY_MODE_FROM_CONFIG = "PrivacyModeConfig";

    /**
     * Selects the root layout that inflateTwsContentView inflates; setRootContainerType has to be
     * called before setContentView, because the root is inflated there.
     */
    public enum ContainerType {
        LINEAR_LAYOUT,
        COORDINATOR_LAYOUT,
        IMPACT
    }

    public static abstract class BaseActivityLifecycleListener {
    }

    /**
     * Static and shared by every BaseActivity subclass: per component name, the number of
     * instances that finished onCreate minus those finalized. A ConcurrentHashMap is used because
     * finalize, which decrements it, runs on a finalizer thread rather than the UI thread.
     */
    private static Map<ComponentName, Integer> s_map = new ConcurrentHashMap<ComponentName, Integer>();

    /**
     * Used by onNavMenuClick, which either runs it at once or hands it to
     * IAwayNavigationActivity.navigateAway; the null check covers activities whose logic was never
     * created.
     */
    private final     Runnable m_navMenuTask    = new Runnable() {
        @Override
        public void run() {
            if (m_logic != null) {
                m_logic.toggleDrawer();
            }
        }
    };
    /**
     * Created in onCreate only when creation is allowed and the activity is accepted as root; it
     * stays null on the finishing paths and after a failure earlier in onCreate, which is why
     * nearly every use below checks for null.
     */
    private BaseActivityLogic m_logic;
    /**
     * Built lazily by createSubscriptionKey and then reused, so the key stays the same for the
     * life of the instance; onDestroyLogic uses it to drop the subscription tree when finishing.
     */
    private BaseSubscription.SubscriptionKey m_subscriptionKey;

    /**
     * Set from intent extras in the root branch of onCreate; both default to false when the extras
     * are absent or onCreate took another branch.
     */
    private boolean m_openInRoot;

    private boolean m_transparent;

    /**
     * Color cache served through IColorMap; setTheme clears it because resolved colors depend on
     * the theme.
     */
    private final Map<Integer, Integer> m_colorMap = new ConcurrentHashMap<>();
    /**
     * Snapshot of theme id, overlay ids and the legacy-menu setting taken in onCreate (theme
     * values only when supportsTheming is true); onResume compares them with the current values
     * and recreates the activity when one differs.
     */
    private int     m_lastSetTheme;
    private boolean m_lastShowLegacyMenu;
    private String  m_lastSetThemeOverlays = "";
    /**
     * Set for the duration of onActivityResult so a nested call made while one is running is
     * rejected.
     */
    private boolean m_onActivityResultEntered;
    /**
     * The Config.privacyMode value this instance last synced with; when Config moves away from it,
     * the instance flag is reset to the new Config value and the user's per-screen toggle is
     * dropped.
     */
    private boolean m_privacyModeFromConfig;
    /**
     * Boxed so that null means not yet set, in which case privacyMode() falls back to Config.
     */
    private Boolean m_privacyMode;
    /**
     * Holds the dialog that onCreateDialog built for id 93, so hidePaperDisclaimerDialogIfNeeded
     * can dismiss it later.
     */
    private Dialog  m_paperAccountDisclaimerDialog;

    /**
     * Allow/Disallow showing of any screen element.<br>
     * Must be set to false if user should not have access to the screen, for example, on log out.
     */
    public static boolean s_allowedToShow = true;

    /**
     * Created in onCreate right after m_logic; roRwSwitchLogic() throws IllegalStateException
     * while it is still null.
     */
    private RoRwSwitchLogic m_roRwSwitchLogic;
    /**
     * Parsed from the launch extras when the contract-details key is present and returned by
     * getOptionalInfo; null otherwise.
     */
    private ContractSelectedParcelable m_csParcelable;

    /*
     * holds the TwsToolbars, empty if no TwsToolbar was initialized
     */
    private final ArrayList<TwsToolbar> m_twsToolbar = new ArrayList<>();

    /**
     * Set only when the inflated title contains a collapsingHeader view; stays null for
     * single-toolbar titles.
     */
    private TwsCollapsingLayout m_twsToolbarCollapser;

    /**
     * Set true in onStop and false in onResumeGuarded, so when picture-in-picture ends
     * onPictureInPictureModeChanged can tell a stopped (dismissed) window from one expanded back
     * to full screen.
     */
    private boolean m_PiPmodeClosed;

    /**
     * Holds list of extra privacy mode toggles.
     * Extra toggles will be updated/refreshed together with toggles from toolbars and toggled in synch.
     */
    private ArrayList<CheckableImageView> m_privacyModeExtraToggles = new ArrayList<>();

    /*
     * lazily created feedback logic
     */
    private FeedbackLogic m_feedbackLogic;

    /**
     * Consulted only by the three-argument startActivityForResult, and only while
     * debounceActivityIntents() returns true.
     */
    private final DebouncedIntentManager m_intentManager = new DebouncedIntentManager();

    /**
     * Updated from onCreate, onResume, onPause, onSaveInstanceState, onDestroy and finish; read by
     * isKeyDownAllowed, onDestroyLogic, showCqeBottomSheet and isPausedOrDestroyed.
     */
    private final ActivityStateMask  m_states          = new ActivityStateMask(this);

    /**
     * Lets onDestroyLogic run once, although both onPause (when finishing) and onDestroy call it.
     */
    private boolean     m_logicDestroyed;

    /**
     * While true, onResumeGuarded applies the current AppStartupParamsMgr mode through
     * handleStartupMode on each resume.
     */
    public boolean isHandleStartupMode() {
        return true;
    }

    public void setDarkTheme(){
        setTheme(R.style.Theme_AppCompat_NoActionBar);
    }

    /**
     * Subclasses return true to have the application theme and overlays set in onCreate and to be
     * recreated in onResume when they change.
     */
    public boolean supportsTheming() {
        return false;
    }

    @Override
    public TwsPlatform service() {
        // While m_logic is null the call goes to TwsPlatform.instanceNonNull(), so callers get a
        // platform even before or without onCreate's root branch.
        return m_logic != null ? m_logic.service() : TwsPlatform.instanceNonNull();
    }

    public TwsPlatformBindHelper serviceHelper() {
        // Unlike service(), this returns null when there is no logic.
        return m_logic != null ? m_logic.serviceHelper() : null;
    }

    public TwsToolbar getTwsToolbar() {
        // With a collapsing header the first entry is the source toolbar; otherwise it is the
        // single title toolbar.
        return m_twsToolbar.isEmpty() ? null : m_twsToolbar.get(0);
    }

    public List<TwsToolbar> getTwsToolbars() {
        return m_twsToolbar;
    }

    public TwsCollapsingLayout getTwsToolbarCollapser() {
        return m_twsToolbarCollapser;
    }

    /**
     * Hooks for screens that put notification or feedback buttons outside any toolbar;
     * updateIconsVisibility consults them only when the activity has no toolbars. Each call builds
     * a new list.
     */
    @SuppressWarnings("ReturnOfCollection")
    public List<View> notificationViewsOutsideToolbar() {
        return new ArrayList<>();
    }

    @SuppressWarnings("ReturnOfCollection")
    public List<View> feedbackViewsOutsideToolbar() {
        return new ArrayList<>();
    }

    public int getThemeId() {
        return TwsThemeUtils.getApplicationThemeId(this);
    }

    public boolean inPortraitNow() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public BaseActivityLogic baseLogic() {
        return m_logic;
    }

    public boolean  hasBulletins()      {
        return m_logic != null && m_logic.hasBulletins();
    }

    public NavigationDrawer navigationDrawer() {
        return m_logic != null ? m_logic.navigationDrawer() : null;
    }

    public boolean isCollapsing() {
        return ActivityStackCollapser.instance().isCollapsing();
    }

    /**
     * Creates the FeedbackLogic on first use and caches it; onDestroy clears the cache, so a call
     * after that builds a fresh instance.
     */
    public FeedbackLogic getOrCreateFeedbackLogic() {
        FeedbackLogic feedbackLogic = m_feedbackLogic;
        if (feedbackLogic == null) {
            feedbackLogic = createFeedbackLogic();
        }
        m_feedbackLogic = feedbackLogic;
        return feedbackLogic;
    }

    public FeedbackLogic createFeedbackLogic() {
        return new FeedbackLogic(this);
    }

    /**
     * In impact builds allowFeedback() alone decides; otherwise the button is also hidden when the
     * page is configurable and its config icon is present in the decor view, so the two icons do
     * not show together.
     */
    public boolean showFeedbackButton() {
        boolean result;
        if (AllowedFeatures.impactBuild()) {
            result = allowFeedback();
        } else {
            boolean configImageVisible =
                    SharedBaseActivityLogic.isPageConfigurable(this) &&
                    VerticalEllipsisForConfig.getConfigIcon(getWindow().getDecorView())!=null;
            result = allowFeedback() && !configImageVisible;
        }
        return result;
    }

    public List<View> getFeedbackViews() {
        List<View> result = new ArrayList<>();
        for (TwsToolbar twsToolbar : getTwsToolbars()) {
            View feedbackView = twsToolbar.getFeedbackView();
            if (feedbackView != null) {
                result.add(feedbackView);
            }
        }
        return result;
    }

    @Override
    public void setupFeedbackListeners() {
        getOrCreateFeedbackLogic().setupFeedbackListeners();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Final so subclasses react through onConfigurationChangeGuarded, which is skipped while
        // allowedToShow() is false.
        logState("onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        if (allowedToShow()) {
            onConfigurationChangeGuarded(newConfig);
        } else {
            S.log("onConfiguartionChanged is ignored since allowedToShow() is false", true);
        }
    }

    /**
     * When a subclass opts in through allowOnLayoutChanged, this waits for the next layout pass of
     * the content view, so onLayoutChanged receives the bounds produced by the new configuration.
     */
    public void onConfigurationChangeGuarded(Configuration newConfig) {
        if (allowOnLayoutChanged()) {
            final View contentView = contentView();
            if (contentView != null) {
                contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself first, so onLayoutChanged fires for a single
                        // layout pass per configuration change.
                        contentView.removeOnLayoutChangeListener(this);
                        BaseActivity.this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                    }
                });
            }
        }
    }

    public boolean allowOnLayoutChanged() {
        return false;
    }

    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    /**
     * Impact builds always allow the drawer; other builds follow the legacy-menu setting, whose
     * change onResume also turns into a recreate.
     */
    public boolean allowShowNavMenu() {
        return AllowedFeatures.impactBuild() || Config.INSTANCE.showLegacyMenu();
    }

    /**
     * Snackbars attach to the window's content frame; an override returning null makes
     * showSnackBar do nothing.
     */
    public ViewGroup snackBarView() {
        return findViewById(android.R.id.content);
    }

    public TelemetryAppComponent getTelemetryAppComponent() {
        return TelemetryAppComponent.Empty;
    }

    /**
     * Throws IllegalStateException if called before onCreate has created the switch logic.
     */
    public final boolean showSmsToIbKeyBottomSheet() {
        return allowSmsToIbKeyAds() && !roRwSwitchLogic().switchRequestHandled();
    }

    public boolean allowSmsToIbKeyAds() {
        return true;
    }
    /**
     * @deprecated Use {@link #setFeatureFullscreen()} instead.
     */
    @Deprecated
    public void setFullscreen() {
        setFeatureFullscreen();
    }

    /**
     * Must run before setContentView: it requests the no-title feature and sets
     * m_featureFullscreen, which stops requestWindowFeatureNoTitle from asking again and makes
     * setContentView skip the toolbar root.
     */
    public void setFeatureFullscreen() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        m_featureFullscreen = true;
    }

    public boolean isFeatureBottomNavMenu() {
        return NavigationBase.isNavigationRoot(this);
    }

    /**
     * Sets whether setContentView inflates the custom title into the header stub; false removes
     * the stub instead.
     */
    public void isFeatureWindowTitle(boolean featureWindowTitleInsertion) {
        m_featureWindowTitleInsertion = featureWindowTitleInsertion;
    }

    public boolean bindToLoginSubscription() {
        return true;
    }

    /**
     * Dismisses only when the dialog is still showing and the disclaimer is accepted for this
     * session; otherwise the reference is kept for a later call.
     */
    public void hidePaperDisclaimerDialogIfNeeded() {
        if (m_paperAccountDisclaimerDialog != null) {
            if (m_paperAccountDisclaimerDialog.isShowing() && Control.instance().paperAccDisclaimerAcceptedForSession()) {
                m_paperAccountDisclaimerDialog.dismiss();
                m_paperAccountDisclaimerDialog = null;
            }
        }
    }

    /**
     * Leaving picture-in-picture after onStop counts as a dismiss, leaving it without a stop
     * counts as an expand; entering it calls neither hook.
     */
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        if (m_PiPmodeClosed && !isInPictureInPictureMode)
            onPipModeCloseWithDismiss();
        else if (!m_PiPmodeClosed && !isInPictureInPictureMode)
            onPipModeCloseWithExpand();
    }

    public void onPipModeCloseWithDismiss() {

    }

    public void onPipModeCloseWithExpand() {

    }

    /**
     * Class name alone, or class name plus the counter extra when the intent has one. Example:
     * counter extra 7 gives SubscriptionKey(name, 7); a missing extra reads as -1 and gives
     * SubscriptionKey(name). preStartActivityCheck stamps that extra, so instances of one class
     * started through it get distinct keys.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        if (m_subscriptionKey == null) {
            Intent intent = getIntent();
            int activityCounter = intent.getIntExtra("com.lannelor.intent.counter", -1);
            String activityClassName = getClass().getName();
            if (activityCounter == -1) {
                m_subscriptionKey = new BaseSubscription.SubscriptionKey(activityClassName);
            } else {
                m_subscriptionKey = new BaseSubscription.SubscriptionKey(activityClassName, activityCounter);
            }
        }
        return m_subscriptionKey;
    }

    public T locateSubscription() {
        return locateSubscription(createSubscriptionKey());
    }

    /**
     * Unchecked cast: a subscription of another type registered under the key is returned as T and
     * fails only where the caller uses it.
     */
    public T locateSubscription(BaseSubscription.SubscriptionKey key) {
        BaseSubscription subscription = SubscriptionMgr.getSubscriptionByKey(key);
        return (T) subscription;
    }

    public Drawable setWindowBackground(int resId) {
        return setWindowBackground(resId, false);
    }

    /**
     * Loads the image scaled for the display size, crops it to the display's aspect ratio and
     * installs it as the window background. Example: a 1080x1920 display gives a crop ratio of
     * 1080/1920 = 0.5625.
     */
    public Drawable setWindowBackground(int resId, boolean applyLightFilter) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Bitmap origImage = BaseUIUtil.loadImageFromResourceForSize(getResources(), resId, dm.widthPixels, dm.heightPixels);
        Bitmap croppedIg = BaseUIUtil.cropBitmap(origImage, (double) dm.widthPixels / (double) dm.heightPixels);
        // cropBitmap may return its input unchanged; the original is recycled only when a new
        // bitmap came back, since the returned bitmap is still drawn.
        if (origImage != croppedIg) {
            origImage.recycle();
        }
        Drawable window_bg = new BitmapDrawable(getResources(), croppedIg);
        // The white filter color is drawn over the image with SRC_OVER, and only when the theme is
        // not dark.
        if (applyLightFilter && !TwsThemeUtils.isDarkTheme(this)) {
            window_bg.setColorFilter(L.getColor(R.color.ibkey_white_bg_filter), PorterDuff.Mode.SRC_OVER);
        }
        getWindow().setBackgroundDrawable(window_bg);
        return window_bg;
    }

    private boolean m_featureFullscreen       = false;
    private boolean m_featureWindowTitleInsertion = true;

    /**
     * False whenever fullscreen; otherwise it needs title insertion or the screen being a
     * navigation root. Example: not fullscreen, insertion off, not a root gives false, and the
     * caller's layout is used without the toolbar root.
     */
    public boolean canShowBottomOrInsertTitleNavMenu(){
        return !m_featureFullscreen && (m_featureWindowTitleInsertion || isFeatureBottomNavMenu());
    }
    /**
     * Skipped when setFeatureFullscreen has already requested the same feature.
     */
    private void requestWindowFeatureNoTitle() {
        if (!m_featureFullscreen) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * Builds either the toolbar root, with the header stub filled and the caller's layout inflated
     * into the content stub, or just the caller's layout.
     */
    private View createTwsContentView(int layoutResID) {
        View twsContentView;
        if (canShowBottomOrInsertTitleNavMenu()) {
            twsContentView = inflateTwsContentView();
            initializeTwsToolbar(twsContentView, m_featureWindowTitleInsertion);
            inflateContentView(layoutResID, twsContentView);
        } else {
            twsContentView = getLayoutInflater().inflate(layoutResID, null);
        }
        // Screens that support tooltips get a frame wrapper, which showTooltip relies on when it
        // casts contentView() to FrameLayout.
        return supportsTooltips() ? BaseUIUtil.wrapLayoutIntoFrame(this, twsContentView) : twsContentView;
    }

    public boolean supportsTooltips() {
        return false;
    }

    private ContainerType m_rootContainerType = ContainerType.LINEAR_LAYOUT;

    public void setRootContainerType(ContainerType rootContainerType) {
        m_rootContainerType = rootContainerType;
    }

    /**
     * LINEAR_LAYOUT and any unknown type pick the max-width root in narrow-screen mode, else the
     * impact root in impact builds, else tws_root; COORDINATOR_LAYOUT and IMPACT only choose
     * between their max-width and normal variants.
     */
    private View inflateTwsContentView() {
        int layoutRes = R.layout.tws_root;
        boolean isImpactBuild = AllowedFeatures.impactBuild();
        switch (m_rootContainerType) {
            case LINEAR_LAYOUT:
                if(useNarrowScreen()) {
                    layoutRes = R.layout.tws_root_max_width;
                } else if (isImpactBuild) {
                    layoutRes = R.layout.tws_root_impact;
                }
                break;
            case COORDINATOR_LAYOUT:
                layoutRes = useNarrowScreen() ? R.layout.tws_root_max_width_coordinatorlayout : R.layout.tws_root_coordinatorlayout;
                break;
            case IMPACT:
                layoutRes = useNarrowScreen() ? R.layout.impact_root_layout_max_width : R.layout.impact_root_layout;
                break;
            default:
                S.err("Unknown root container type (" + m_rootContainerType + ") is in use. Using LinearLayout for fallback.");
                if(useNarrowScreen()) {
                    layoutRes = R.layout.tws_root_max_width;
                } else if (isImpactBuild) {
                    layoutRes = R.layout.tws_root_impact;
                }
                break;
        }
        return getLayoutInflater().inflate(layoutRes, null);
    }

    /**
     * Requires the root to contain R.id.contentViewStub; inflating the stub replaces it with the
     * caller's layout.
     */
    public void inflateContentView(int layoutResID, View twsContentView) {
        ViewStub stub = twsContentView.findViewById(R.id.contentViewStub);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
    }

    private View m_contentView;

    /**
     * Looks only under the root built by setContentView; returns null before setContentView has
     * run.
     */
    public View findViewByIdFromContentRoot(int viewId) {
        return null == m_contentView ? null : m_contentView.findViewById(viewId);
    }

    /**
     * Variant for a ready-made view: the content stub is removed and the view is added in its
     * place, taking the stub's layout params when the caller passed none.
     */
    private View createTwsContentView(View view, ViewGroup.LayoutParams params) {
        View twsContentView;
        if (canShowBottomOrInsertTitleNavMenu()) {
            twsContentView = inflateTwsContentView();
            initializeTwsToolbar(twsContentView, m_featureWindowTitleInsertion);

            ViewStub stub = twsContentView.findViewById(R.id.contentViewStub);
            ViewGroup parent;
            // In the max-width roots the stub lives inside R.id.content, so the view goes there;
            // otherwise it goes directly into the root.
            parent = (ViewGroup) (useNarrowScreen() ? twsContentView.findViewById(R.id.content) : twsContentView);
            if (params == null){
                params = stub.getLayoutParams();
            }
            // In impact builds the stub sits inside its own wrapper, so the wrapper is removed
            // rather than the stub alone.
            if (AllowedFeatures.impactBuild()) {
                parent.removeView((View) stub.getParent());
            } else {
                parent.removeView(stub);
            }
            if (params != null) {
                parent.addView(view, params);
            } else {
                parent.addView(view);
            }
        } else {
            twsContentView = view;
        }
        return supportsTooltips() ? BaseUIUtil.wrapLayoutIntoFrame(this, twsContentView) : twsContentView;
    }

    /**
     * With title insertion on, fills the header stub with customTitleLayoutId() and collects
     * toolbars from it; with it off, removes the stub. A missing stub is only reported.
     */
    private void initializeTwsToolbar(View twsContentView, boolean featureWindowTitleInsertion) {
        ViewStub stub = twsContentView.findViewById(R.id.headerViewStub);
        if (null != stub) {
            if (featureWindowTitleInsertion) {
                stub.setLayoutResource(customTitleLayoutId());
                View titleView = stub.inflate();
                // Clearing keeps a second setContentView from adding toolbars from the discarded
                // root to those of the new one.
                m_twsToolbar.clear();
                View wrap = titleView.findViewById(R.id.collapsingHeader);
                if (wrap != null) {
                    // Inside a collapsing header the toolbars are looked up under the source and
                    // target ids; either may be absent.
                    int[] idTwsToolbar = {R.id.source, R.id.target};
                    for (int id : idTwsToolbar) {
                        TwsToolbar toolbar = titleView.findViewById(id);
                        if (toolbar != null) {
                            m_twsToolbar.add(toolbar);
                        }
                    }
                    m_twsToolbarCollapser = (TwsCollapsingLayout) wrap;
                } else if (titleView instanceof TwsToolbar) {
                    m_twsToolbar.add((TwsToolbar) titleView);
                } else {
                    S.debug("Custom window title is not a TwsToolbar.");
                }
            } else {
                ((ViewGroup) twsContentView).removeView(stub);
            }
        } else {
            S.err("HeaderViewStub wasn't find in twsContentView in initializeTwsToolbar(...).");
        }
    }

    /**
     * Each overload builds the toolbar root and then passes it through setContentViewDrawer, which
     * may wrap it in a navigation drawer before the framework receives it.
     */
    @Override
    public void setContentView(int layoutResID) {
        requestWindowFeatureNoTitle();
        m_contentView = createTwsContentView(layoutResID);
        setContentViewDrawer(m_contentView);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        requestWindowFeatureNoTitle();
        m_contentView = createTwsContentView(view, params);
        setContentViewDrawer(m_contentView);
    }

    /**
     * A title set before setContentView reaches no toolbar, because the list is still empty then.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (title != null) {
            for (TwsToolbar twsToolbar : m_twsToolbar) {
                if (twsToolbar != null) {
                    twsToolbar.setTitleText(title.toString());
                }
            }
        }
    }

    public @LayoutRes int customTitleLayoutId() {
        return R.layout.window_title_default;
    }

    public boolean supportsWideScreen() {
        return false;
    }

    /**
     * Narrow-screen mode applies on wide screens to activities that do not declare wide-screen
     * support.
     */
    private boolean useNarrowScreen() {
        return !supportsWideScreen() && BaseUIUtil.isWideScreen(this);
    }

    /**
     * Existing click listeners are kept, so a subclass that wires the navigation icon itself is
     * not overridden.
     */
    public void setupNavigationViewClickListener() {
        for (TwsToolbar twsToolbar : m_twsToolbar) {
            if (twsToolbar != null) {
                View navigationView = twsToolbar.getNavigationView();
                if (navigationView != null) {
                    if (!navigationView.hasOnClickListeners()) {
                        navigationView.setOnClickListener(this::onNavMenuClick);
                    }
                }
            }
        }
    }

    public boolean supportsAutofill() {
        return false;
    }

    /**
     * Disables autofill for the whole decor view tree unless the subclass opts in.
     */
    private void setupImportanceForAutofill() {
        if (!supportsAutofill()) {
            BaseUIUtil.disableAutofill(getWindow().getDecorView());
        }
    }

    public View.OnClickListener getSearchClickListener() {
        return v -> startSearch();
    }

    public void startSearch() {
        // Goes through the overridden startActivity, so the counter stamp and open check apply.
        final Intent intent = QueryContractStarter.simpleQueryContractIntent(this);
        startActivity(intent);
    }

    /**
     * Default implementation of start feedback form.
     * Derived classes may wish to implement additional actions before default one goes.
     */
    public void startFeedbackForm() {
        getOrCreateFeedbackLogic().startFeedbackForm(screenNameForFeedback());
    }

    /**
     * Can and should be overwritten to provide name of the screen for Feedback form.
     *
     * @return screen name
     */
    @Nullable
    public String screenNameForFeedback() {
        return null;
    }

    /**
     * Provides way for SDK level independent way of registering {@link android.content.BroadcastReceiver}
     * @param receiver broadcast receiver
     * @param filter filter
     * @param systemBroadcast whether the receiver is registered as exported
     */
    public void registerReceiverApiIndependently(BroadcastReceiver receiver, IntentFilter filter, boolean systemBroadcast) {
        // From Android 13 (TIRAMISU) the exported or not-exported flag must be passed; earlier
        // releases use the two-argument overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, systemBroadcast ? RECEIVER_EXPORTED : RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Called from onStart, after onCreateGuarded has built the toolbars; in MINI search mode the
     * title text opens search as well.
     */
    private void setupSearchClickListener() {
        for (TwsToolbar twsToolbar : m_twsToolbar) {
            if (twsToolbar != null) {
                View searchView = twsToolbar.getSearchView();
                if (searchView != null) {
                    View.OnClickListener listener = getSearchClickListener();
                    searchView.setOnClickListener(listener);
                    if (twsToolbar.searchViewMode() == TwsToolbar.SearchDefault.MINI) {
                        twsToolbar.getTitleView().setOnClickListener(listener);
                    }
                }
            }
        }
    }

    /**
     * Runs the common creation steps and delegates to onCreateGuarded().
     *
     * @param savedInstanceState bundle
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The locale is set before anything resolves resources, then the manifest label, if any,
        // becomes the title.
        LanguageManager.setPrefLocale(this);
        try {
            PackageManager pm = getPackageManager();
            ActivityInfo aInfo = pm.getActivityInfo(getComponentName(), 0);
            int nTitleRes = aInfo.labelRes;
            // labelRes is 0 when the manifest entry has no label resource; the title is then left
            // unchanged.
            if (nTitleRes != 0) {
                setTitle(nTitleRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            S.err("Activity title resolution failed.", e);
        }
        // The theme must be set before super.onCreate and before any view is inflated; the ids are
        // kept for the onResume comparison.
        if (supportsTheming()) {
            m_lastSetTheme = getThemeId();
            m_lastSetThemeOverlays = TwsThemeUtils.getApplicationThemeOverlayIds();
            setTheme(m_lastSetTheme);
        }

        m_lastShowLegacyMenu = Config.INSTANCE.showLegacyMenu();

        logState("onCreate(" + (savedInstanceState == null ? "null" : "savedInstanceState") + ")");
        boolean superCalled = false;
        try {
            // Runs before super.onCreate and before the allowed checks, so m_logic is still null
            // here.
            preOnCreateGuarded(savedInstanceState);
            Bundle bndExtras = getIntent().getExtras();
            if (null != bndExtras) {
                if (bndExtras.containsKey("com.lannelor.contractdetails.data")) {
                    m_csParcelable = ContractSelectedParcelable.getFromBundle(bndExtras);
                }
            }

            // RootActivityDescription.onCreate is consulted only when creation is allowed, and the
            // states mask records creation only for activities that pass both checks.
            boolean allowedToCreate = allowedToCreate(true);
            boolean isRootActivity = allowedToCreate && RootActivityDescription.onCreate(this);

            if (allowedToCreate && isRootActivity) {
                m_states.onCreate();
            }
            // Called after the decision but before any branch finishes the activity; superCalled
            // lets the finally block make the call when an exception occurred earlier.
            super.onCreate(savedInstanceState);
            superCalled = true;
            if (!allowedToCreate) {
                if (!isCollapsing()) {
                    S.warning("onCreate: not allowed to create: " + this);
                }
                // After the process was killed by the OS, the login screen restarts the app with a
                // cleared task; any other screen finishes and calls finishedOnIncorrectStartup.
                if (TwsUncaughtExceptionHandler.isKilledByOS()) {
                    finish();
                    if (ActivityStackCollapser.isSameActivity(this, LoginSubscription.loginActivityClass())) {
                        boolean clearTaskOnLaunch = true;
                        TwsUncaughtExceptionHandler.restartApp(clearTaskOnLaunch);
                    } else {
                        finishedOnIncorrectStartup();
                    }
                } else {
                    // Otherwise subscription cleanup runs only if the collapser is collapsing to
                    // this activity, and then finishOnLogout closes it.
                    cleanUpOnCollapseIfNeeded(true);
                    UIUtil.finishOnLogout(this);
                }
            } else if (!isRootActivity) {
                // Creation was allowed but the activity was not accepted as root: a long toast
                // about the screen limit, then finish.
                showScreensLimitReached();
                finish();
            } else {
                Intent intent = getIntent();
                Bundle bundle = intent != null ? intent.getExtras() : null;
                if (bundle != null) {
                    m_transparent = bundle.getBoolean("com.lannelor.activity.transparent", false);
                    m_openInRoot = bundle.getBoolean("open_in_root", false);
                }
                // The logic and switch logic exist before onCreateGuarded, so subclasses can use
                // baseLogic() and roRwSwitchLogic() there.
                m_logic = createBaseActivityLogic(createActivityInterface());

                m_roRwSwitchLogic = createRoRwSwitchLogic();

                logState("onCreateGuarded()");
                onCreateGuarded(savedInstanceState);
                setupImportanceForAutofill();
                setupNavigationViewClickListener();
                initImpactTradeLaunchpadFAB(R.id.tradeLaunchpadFAB);

                // The static flag stops further attempts in every activity after the first
                // failure.
                if (!BaseUIUtil.s_isPrivateHotKeyManagerInaccessible) {
                    try {
                        PrivateHotKeyManager.openKeyboardOnFifthClick(this);
                    } catch (Exception e) {
                        BaseUIUtil.s_isPrivateHotKeyManagerInaccessible = true;
                        S.err("PrivateHotKeyManager access error: " + e, e);
                    }
                }

                // Restored state keeps the user's toggle only if Config still has the value it had
                // when saved. Example: saved config true, toggle false, Config now false: Config
                // changed, so both fields become false. With Config still true, the saved toggle
                // false is kept.
                if (savedInstanceState != null) {
                    m_privacyModeFromConfig = savedInstanceState.getBoolean(PRIVACY_MODE_FROM_CONFIG, Config.INSTANCE.privacyMode());
                    if (m_privacyModeFromConfig != Config.INSTANCE.privacyMode()) {
                        m_privacyModeFromConfig = Config.INSTANCE.privacyMode();
                        m_privacyMode = m_privacyModeFromConfig;
                    } else {
                        m_privacyMode = savedInstanceState.getBoolean(PRIVACY_MODE, Config.INSTANCE.privacyMode());
                    }
                } else {
                    m_privacyMode = m_privacyModeFromConfig = Config.INSTANCE.privacyMode();
                }
                // Shown only on a fresh creation, not when recreated from saved state.
                if (savedInstanceState == null && canShowNavigationCes()) {
                    CesConfigurationManager.INSTANCE.displayNavigationCESIfNeeded(getSupportFragmentManager());
                }
            }

            // Reached after each branch above that does not throw, including the refusing ones.
            s_allowedToShow = true;

            // A start with FLAG_ACTIVITY_CLEAR_TOP passes this instance's key to
            // SubscriptionMgr.destroySubscriptionsOnBackStackCollapse.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                S.log("BaseActivity.onCreate with FLAG_ACTIVITY_CLEAR_TOP. destroying all other SameClassSubscriptions on " + this, true);
                SubscriptionMgr.destroySubscriptionsOnBackStackCollapse(createSubscriptionKey());
            }
        } catch (InflateException e) {
            S.err("Low memory : " + e, e);
            BaseUIUtil.createDialogBuilder(this).setTitle("Error").setMessage("Low memory. Please restart application.").create().show();
            finish();
        } catch (Throwable e) {
            S.err("Error in onCreate() on " + this + " : " + e, e);
        } finally {
            // the framework onCreate() must be called even if the setup failed before it
            if (!superCalled) {
                super.onCreate(savedInstanceState);
            }
        }
        // Runs on every path through onCreate, matching the decrement in finalize.
        updateCounterAndLog(true);
    }

    /**
     * Subclasses may override to give BaseActivityLogic another adapter.
     */
    public BaseActivityLogic.IBaseActivity createActivityInterface() {
        return new ActivityInterfaceDefaultImpl();
    }

    /**
     * Adapter through which BaseActivityLogic reaches this activity; each call forwards to the
     * overridable method of the outer instance.
     */
    public class ActivityInterfaceDefaultImpl implements BaseActivityLogic.IBaseActivity {

        @Override
        public BaseSubscription getSubscription() {
            return BaseActivity.this.getSubscription();
        }

        @Override
        public boolean isTransparent() {
            return BaseActivity.this.isTransparent();
        }

        @Override
        public boolean supportsTheming() {
            return BaseActivity.this.supportsTheming();
        }

        @Override
        public boolean subscribeOnResumeEvent() {
            return BaseActivity.this.subscribeOnResumeEvent();
        }

        @Override
        public Activity getActivity() {
            return BaseActivity.this;
        }

        @Override
        public BaseActivity getBaseActivity() {
            return BaseActivity.this;
        }
    }

    @Override
    public boolean privacyMode() {
        // Falls back to Config while the instance flag is null, which holds until onCreate's root
        // branch sets it.
        return S.safeUnbox(m_privacyMode, Config.INSTANCE.privacyMode());
    }

    @Override
    public void privacyMode(boolean privacyMode) {
        m_privacyMode = privacyMode;
    }

    public void privacyModeFromConfig(boolean privacyModeFromConfig) {
        m_privacyModeFromConfig = privacyModeFromConfig;
    }

    public void setupPrivacyMode() {
        // Passes true, so toggles are shown and wired when Config has privacy mode on.
        setupPrivacyMode(true);
    }

    public List<CheckableImageView> privacyModeToggles() {
        // A new list on each call, built from the toolbars present now.
        List<CheckableImageView> toggles = new ArrayList<>();
        for (TwsToolbar twsToolbar : m_twsToolbar) {
            if (twsToolbar != null) {
                CheckableImageView view = twsToolbar.getPrivacyModeToggleView();
                if (view != null) {
                    toggles.add(view);
                }
            }
        }
        return toggles;
    }

    public void setupPrivacyMode(boolean withUIUpdate) {
        for (CheckableImageView toggle : privacyModeToggles()) {
            setupPrivacyMode(withUIUpdate, toggle);
        }
    }

    /**
     * A toggle not found on a toolbar is remembered once as extra, so togglePrivacyMode keeps it
     * in sync. When Config has privacy mode off, or no UI update was asked for, the toggle is
     * hidden; a null toggle is ignored.
     */
    public void setupPrivacyMode(boolean withUIUpdate, final CheckableImageView toggle) {
        if(toggle != null) {
            if (!privacyModeToggles().contains(toggle) && !m_privacyModeExtraToggles.contains(toggle)) {
                m_privacyModeExtraToggles.add(toggle);
            }
            if (Config.INSTANCE.privacyMode() && withUIUpdate) {
                toggle.setChecked(privacyMode());
                toggle.setOnClickListener(v -> togglePrivacyMode());
                toggle.setVisibility(View.VISIBLE);
            } else {
                toggle.setVisibility(View.GONE);
            }
        }
    }

    public void togglePrivacyMode() {
        // Flips the instance flag, updates toolbar and extra toggles, then calls
        // PrivacyModeTextView.sendBroadcast; Config is not changed, so the choice stays with this
        // activity.
        boolean newPrivacy = !privacyMode();
        for (CheckableImageView toggle : privacyModeToggles()) {
            toggle.setChecked(newPrivacy);
        }
        for (CheckableImageView toggle : m_privacyModeExtraToggles) {
            toggle.setChecked(newPrivacy);
        }
        privacyMode(newPrivacy);
        PrivacyModeTextView.sendBroadcast((Activity) this);
    }

    public BaseActivityLogic createBaseActivityLogic(BaseActivityLogic.IBaseActivity baseActivity) {
        // Impact builds get ImpactActivityLogic, all other builds ActivityLogic.
        return AllowedFeatures.impactBuild() ?
                new ImpactActivityLogic(baseActivity) :
                new ActivityLogic(baseActivity);
    }

    @Override
    public void finalize() throws Throwable {
        // Counterpart to the increment at the end of onCreate.
        updateCounterAndLog(false);
        super.finalize();
    }

    @Override
    public RoRwSwitchLogic roRwSwitchLogic() {
        if (m_roRwSwitchLogic == null) {
            throw new IllegalStateException("RoRw switch logic was not initialized");
        }
        return m_roRwSwitchLogic;
    }

    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this);
    }

    public View contentView() {
        return m_contentView;
    }

    public View wrapContentPanelIfNeeded(View decor) {
        // Wraps the root in a navigation drawer when the menu is allowed and logic exists; a
        // setContentView made before m_logic is created gets no drawer.
        if (allowShowNavMenu() && (m_logic != null)) {
            return m_logic.createNavigationDrawer(decor, this);
        }
        return decor;
    }

    public void setContentViewDrawer(View decor) {
        super.setContentView(wrapContentPanelIfNeeded(decor));
    }

    /**
     * Requires supportsTooltips() so contentView() is the frame wrapper; a null tooltip or anchor
     * is ignored.
     */
    public void showTooltip(Tooltip tooltip, View anchor) {
        if (!supportsTooltips()) {
            S.err("Tooltips are not supported by screen");
            return;
        }

        if (tooltip == null) {
            return;
        }

        if (anchor == null) {
            return;
        }

        if (anchor.isLaidOut()){
            tooltip.show((FrameLayout) contentView(), anchor);
        } else {
            // A Handler built without a Looper binds to the calling thread's looper, so this must
            // run on the UI thread.
            Handler h = new Handler();
            anchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // For an anchor not yet laid out, the tooltip is shown 500 ms after its first
                    // layout change, and the listener removes itself so this happens once.
                    h.postDelayed(() -> tooltip.show((FrameLayout) contentView(), anchor), 500L);
                    anchor.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    @Override public void showPaperAccountDisclaimerDialogIfNeeded() {
        // Nothing happens when there is no logic.
        if (m_logic != null && !m_logic.showPaperAccountDisclaimerDialogIfNeeded(this)) {
            onNoPaperAccountDisclaimerDialogNeeded(m_logic);
        }
    }

    public void showSMSToIbKeyBottomSheetIfNeeded(Runnable cb) {
        SMSToIbKeyBottomSheet.Companion.showIfNeeded(getSupportFragmentManager(), cb);
    }

    public boolean isSmsToIbKeyBottomSheetDisplaying(Runnable cb) {
        return SMSToIbKeyBottomSheet.Companion.isDisplaying(getSupportFragmentManager(), cb);
    }

    public void onNoPaperAccountDisclaimerDialogNeeded(final BaseActivityLogic logic) {
        logic.checkCompleteAppFeatureIntro(this); //check feature intro only if disclaimer is not showing
    }

    public void beforeThreeDotMenuAction() {
    }

    public void showScreensLimitReached() {
        Toast.makeText(this, R.string.MAX_SCREENS_REACHED, Toast.LENGTH_LONG).show();
    }

    /**
     * The memory summary is always computed; the toast appears only while ADeviceInfo.s_logMemory
     * is true.
     */
    public void logMemory(String tag) {
        String info = ADeviceInfo.logMemory(tag);
        if (ADeviceInfo.s_logMemory) {
            Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ensures onActivityResultGuarded() will be called.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // passActivityResult calls this directly, so a call arriving while one is in progress is
        // dropped with a warning.
        if (m_onActivityResultEntered) {
            S.warning("invalid onActivityResult() call - children of BaseActivity should override onActivityResultGuarded() only");
            return;
        }
        m_onActivityResultEntered = true;
        logState("onActivityResult()");

        // Two request codes are handled before the subclass hook: converter results show the order
        // snackbar, bottom-menu editor results refresh the bottom navigation menu.
        if ((requestCode == ActivityRequestCodes.CONVERTER_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            String intentExtra = data.getStringExtra(ORDER_SUBMIT_EXTRA);
            showOrderSubmitSnackbar(intentExtra);
        } else if (requestCode == ActivityRequestCodes.BOTTOM_MENU_EDITOR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            refreshBottomNavMenuIfNeeded();
        }
        onActivityResultGuarded(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        m_onActivityResultEntered = false;
    }

    public void refreshBottomNavMenuIfNeeded() {
    }

    @Override
    public void onStart() {
        logState("onStart()");
        // Listeners are attached here rather than in onCreate, after onCreateGuarded has built the
        // toolbars.
        super.onStart();
        setupSearchClickListener();
        getOrCreateFeedbackLogic().setupFeedbackTooltip();
    }

    @Override
    final public void onResume() {
        // Final, so subclasses use onResumeGuarded; the layout direction follows the current
        // language on each resume.
        final View decorView = getWindow().getDecorView();
        decorView.setLayoutDirection(LanguageManager.getLayoutDirection());
        // FLAG_SECURE, which blocks screenshots and screen recording, is set in onPause and
        // cleared here, so it is on only while the activity is paused.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        m_states.onResume();
        logState("onResume()");
        logMemory("resume");
        super.onResume();
        // Theme id or overlays changed since onCreate: the theme is sent to the server and the
        // activity recreated, except NavMenuBlankActivity. A change of the legacy-menu setting
        // also recreates. The rest of onResume still runs after recreate() is requested.
        if (supportsTheming() && (m_lastSetTheme != getThemeId() || !m_lastSetThemeOverlays.equals(TwsThemeUtils.getApplicationThemeOverlayIds()))
            && !(this instanceof NavMenuBlankActivity)) {
            AppCompatConfigurationActLogic.sendThemeToServer(this);
            recreate();
        } else if (m_lastShowLegacyMenu != Config.INSTANCE.showLegacyMenu()) {
            recreate();
        }
        // Refused screens finish here instead of running onResumeGuarded.
        if (allowedToShow()) {
            onResumeGuarded();
            RootActivityDescription.onResume(this);
        } else {
            if (!isCollapsing()) {
                S.warning("onResume: not allowed to show: " + this);
            }
            cleanUpOnCollapseIfNeeded(false);
            UIUtil.finishOnLogout(this);
        }

        s_allowedToShow = true;
        // Picks up a Config change made while this activity was away, dropping the per-instance
        // toggle; the toolbar toggles are then refreshed.
        if (m_privacyModeFromConfig != Config.INSTANCE.privacyMode()) {
            m_privacyModeFromConfig = Config.INSTANCE.privacyMode();
            m_privacyMode = m_privacyModeFromConfig;
        }
        setupPrivacyMode();
        PrivacyModeTextView.sendBroadcast((Activity) this);
    }

    public boolean reportResumeToPlatform() {
        return true;
    }

    public void handleStartupMode(AppStartupParamsMgr.StartupMode mode) {
        // DROP_TO_WELCOME, or LOGIN_REQUIRED while logged out, collapses to the login activity;
        // NO_LOGIN_REQUIRED, or LOGIN_REQUIRED while logged in, proceeds in the mode. A null mode
        // or login mode does nothing.
        final AppStartupParamsMgr.LoginMode loginMode = mode != null ? mode.loginMode() : null;
        if (loginMode != null) {
            if (loginMode == AppStartupParamsMgr.LoginMode.NO_LOGIN_REQUIRED_DROP_TO_WELCOME
                || (loginMode == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED && !Control.instance().isLoggedIn())) {
                ActivityStackCollapser.instance().collapseTo(this, SharedFactory.getClassProvider().getLoginActivity());
                return;
            } else if (loginMode == AppStartupParamsMgr.LoginMode.NO_LOGIN_REQUIRED
                || loginMode == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED && Control.instance().isLoggedIn()) {
                S.log(mode + ".proceedInMode(...)", true);
                mode.proceedInMode(this);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on each focus gain for subclasses that opt in.
        if (supportsCQEPendingTasks() && hasFocus) {
            showCqeBottomSheet();
        }
    }

    public boolean supportsCQEPendingTasks(){
        return false;
    }

    public void showCqeBottomSheet() {
        // After 500 ms focus and visibility are checked again, and a bottom sheet is shown only if
        // a pending message exists.
        Handler h = new Handler();
        h.postDelayed(() -> {
            if(hasWindowFocus() && states().visible()) {
                CQEToastMessage message = CQEManager.getInstance().getPendingTaskMessage();
                if(message != null) {
                    showBottomSheet(message);
                }
            }
        }, 500);
    }

    /**
     * Calls onNewIntentGuarded() only if the activity is allowed to show.
     *
     * @param intent to deliver
     */
    @Override
    final public void onNewIntent(Intent intent) {
        logState("onNewIntent()");
        // Final, so subclasses receive new intents through onNewIntentGuarded.
        super.onNewIntent(intent);
        if (allowedToShow()) {
            onNewIntentGuarded(intent);
        } else {
            S.log("onNewIntent is ignored since allowedToShow() is false", true);
        }
    }

    public void onNewIntentGuarded(Intent intent) {
    }


    private void cleanUpOnCollapseIfNeeded(boolean onCreate) {
        // Cleanup runs only when the collapser is collapsing to this very activity.
        if (collapsingToActivity()) {
            cleanUpOnCollapse(onCreate);
        }
    }

    public void cleanUpOnCollapse(boolean onCreate) {
        // Does nothing when no subscription is registered under this instance's key.
        T subs = locateSubscription();
        if (subs != null) {
            subs.onCollapse(onCreate);
        }
    }


    public boolean allowedToCreate(boolean onCreate) {
        // The argument is true from onCreate and false from state save and restore, so subclasses
        // can treat creation differently from showing.
        return allowedToShow();
    }

    public boolean allowedToShow() {
        // Both the static flag and UIUtil's check must pass.
        return s_allowedToShow &&
               UIUtil.allowedToShow(this);
    }

    public boolean collapsingToActivity() {
        return ActivityStackCollapser.instance().collapsingToActivity(this);
    }

    public void onResumeGuarded() {
        if (m_logic != null) {
            m_logic.onResume();
        }
        // Cleared on each resume, so only a stop after this resume counts as a dismiss when
        // picture-in-picture ends.
        m_PiPmodeClosed = false;
        if (isHandleStartupMode()) {
            handleStartupMode(AppStartupParamsMgr.currentMode());
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (m_logic != null) {
            m_logic.onPostResume();
        }
    }

    public static BaseActivityLifecycleListener lifecycleListener() {
        return null;
    }

    public static void lifecycleListener(BaseActivityLifecycleListener l) {
    }

    public static void notifyOnData() {
        lifecycleListener();
    }

    /**
     * Lets the window draw the status bar background and sets its color; dark icons set
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, otherwise that flag is cleared and the other visibility
     * flags are kept.
     */
    public void tintStatusBar(int color, boolean applyDarkStatusBarIcons) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        flags = applyDarkStatusBarIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(flags);
    }

    @Override
    final public void onSaveInstanceState(Bundle outState) {
        // The states mask is marked first, so isKeyDownAllowed and onDestroyLogic see that state
        // was saved.
        m_states.onSaveInstanceState();
        logState("onSaveInstanceState()");
        saveInstanceStateInt(outState);
        // Added after the subclass data and just before the framework stores the bundle.
        addFakeValue(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Also called from onPause with a throwaway bundle, so the logic and RootActivityDescription
     * save their state even when the framework does not call onSaveInstanceState. The privacy
     * toggle is written only once it has been set.
     */
    public void saveInstanceStateInt(Bundle outState) {
        if (allowedToCreate(false)) {
            RootActivityDescription.onSaveInstanceState();
            onSaveInstanceStateGuarded(outState);
            if (m_logic != null) {
                m_logic.onSaveInstanceState();
            }
            outState.putBoolean(PRIVACY_MODE_FROM_CONFIG, m_privacyModeFromConfig);
            if (m_privacyMode != null) {
                outState.putBoolean(PRIVACY_MODE, m_privacyMode);
            }
        } else {
            if (!isCollapsing()) {
                S.warning("saveInstanceStateInt: not allowed to create: " + this);
            }
        }
    }

    /**
     * Puts a fake value into the state bundle so that it is never saved empty.
     *
     * @param outState state bundle, where to write workaround value
     */
    public static void addFakeValue(Bundle outState) {
        // Fixed key and value, so repeated calls overwrite one entry; a null bundle is ignored.
        final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";

        if (outState != null) {
            outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        }
    }

    public void onSaveInstanceStateGuarded(Bundle outState) {
        getOrCreateFeedbackLogic().onSaveInstanceState(outState);
    }

    @Override
    final public void onRestoreInstanceState(Bundle savedInstanceState) {
        logState("onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        // Uses the same allowedToCreate(false) check as saving, so a refused screen restores
        // nothing.
        if (allowedToCreate(false)) {
            onRestoreInstanceStateGuarded(savedInstanceState);
        } else {
            if (!isCollapsing()) {
                S.warning("restoreInstanceStateInt: not allowed to create: " + this);
            }
        }
    }

    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        getOrCreateFeedbackLogic().onRestoreInstanceState(savedInstanceState);
    }

    public boolean debounceActivityIntents() {
        return true;
    }

    public abstract void onCreateGuarded(Bundle savedInstanceState);

    public void preOnCreateGuarded(Bundle savedInstanceState) {
    }

    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    }

    public void finishedOnIncorrectStartup() {
    }

    /**
     * Teardown order: subclass hook and logic, then the switch logic, then subscription cleanup
     * when no state was saved, and when finishing the whole subscription tree under this key.
     * Errors are reported and swallowed so onDestroy can continue.
     */
    private void onDestroyLogic() {
        if (m_logicDestroyed) {
            return;
        }
        m_logicDestroyed = true;
        logState("onDestroyLogic()");
        try {
            if (m_logic != null) {
                onDestroyGuarded();
                m_logic.onDestroy();
            }
            if (m_roRwSwitchLogic != null) {
                m_roRwSwitchLogic.destroy();
            }

            // When the states mask has not recorded a state save, the subscription gets the
            // collapse cleanup here.
            if (!m_states.saveInstanceState()) {
                cleanUpOnCollapse(true);
            }
            // Only a finishing activity removes the tree; one destroyed for recreation keeps it,
            // and the new instance builds the same key from the same intent.
            if (isFinishing()) {
                if (m_subscriptionKey != null) {
                    SubscriptionMgr.removeSubscriptionsTree(m_subscriptionKey);
                }
            }
        } catch (Throwable e) {
            S.err("Error in onDestroyLogic() on " + this + " : " + e, e);
        }
    }

    public void onDestroyGuarded() {
    }

    @Override public void onPause() {
        Window hiddenWindow = getWindow();
        // The secure flag goes on before the framework onPause, matching its removal in onResume.
        hiddenWindow.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        logState("onPause(isFinishing=" + isFinishing() + ")");
        m_states.onPause();
        if (m_logic != null) {
            m_logic.onPause();
        }
        // A finishing activity skips the extra state save.
        if (!isFinishing()) {
            saveInstanceStateInt(new Bundle());
        }
        RootActivityDescription.onPause();
        super.onPause();
        logMemory("pause");
        // Teardown starts as soon as a finishing activity pauses; the later onDestroy call then
        // returns early from onDestroyLogic.
        if (isFinishing()) {
            onDestroyLogic();
        }

    }

    @Override public void onDestroy() {
        logState("onDestroy()");
        super.onDestroy();
        m_states.onDestroy();
        onDestroyLogic();

        // Clearing the cache means getOrCreateFeedbackLogic builds a new instance if called after
        // destruction.
        m_feedbackLogic = null;
        if (m_contentView != null) {
            BaseUIUtil.destroyLeakedTextView(m_contentView);
        }
    }

    @Override
    public ContractSelectedParcelable getOptionalInfo() {
        return m_csParcelable;
    }

    /**
     * Checks if we open to many instances of the same activity
     *
     * @param inc true if add, false - if remove
     */

    private void updateCounterAndLog(boolean inc) {
        // Example: a component with count 3 gets its fourth onCreate, the count becomes 4 and is
        // reported since 4 > 3. A decrement never goes below zero, and a component with no entry
        // is left alone.
        ComponentName name = getComponentName();
        Integer cnt = s_map.get(name);

        if (inc) {
            cnt = cnt == null ? 0 : cnt;
            cnt = cnt + 1;
            s_map.put(name, cnt);
            if (cnt > 3) {
                S.log(name + " has " + cnt + " instances");
            }
        } else {
            if (cnt != null && cnt > 0) {
                s_map.put(name, cnt - 1);
            }
        }
    }


    @Override
    public boolean installFifthClick() {
        final Config config = Config.INSTANCE;
        // Enabled only when Config reports debug keys.
        return config != null && config.debugKeys();
    }

    @Override
    public void onFifthClick() {
        if (!BaseUIUtil.s_isPrivateHotKeyManagerInaccessible) {
            // Skipped in every activity once a previous access failed.
            try {
                PrivateHotKeyManager.showHotkeyDialog(this);
            } catch (Exception e) {
                BaseUIUtil.s_isPrivateHotKeyManagerInaccessible = true;
                S.err("PrivateHotKeyManager access error: " + e, e);
            }
        }
    }

    /**
     * View on which the fifth click is detected.
     *
     * @return null, is click on all window should be intercepted
     */
    @Override
    public View fifthClickView() {
        return null;  // return null, is click on all window should be intercepted
    }

    @Override
    public BaseSubscription getSubscription() {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    public void logState(String message) {
        // Before a correct startup the message goes to android.util.Log with tag aTws instead of
        // S.log.
        String fullMessage = ACTIVITY_STATE_PREFIX + "(" + this + ")." + message;
        if (TwsApp.correctStartUp()) {
            S.log(fullMessage, true);
        } else {
            Log.i("aTws", fullMessage);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // The logic builds dialogs by id, and the id 93 result is kept for
        // hidePaperDisclaimerDialogIfNeeded; without logic, or when it returns null, the framework
        // default applies.
        Dialog dialog = null;
        if (m_logic != null) {
            dialog = m_logic.onCreateDialog(id, args);
            if (id == 93) {
                m_paperAccountDisclaimerDialog = dialog;
            }
        }
        return (dialog != null) ? dialog : super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (m_logic != null) {
            m_logic.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the framework's default Back handling does not run.
        if (!isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            return true; //do not process in superclass!
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean displayIBotIfNeeded() {
        // Returns true only when the counter handler reports it displayed something;
        // checkFeatureIntro then skips the feature intro.
        final var notificationManager = SharedFactory.getClient().loginSubscription().asyncNotificationManager();
        final InNutshellFyiCounterHandler counterHandler = notificationManager.inNutshellFyiCounterHandler();
        if (counterHandler != null){
            return counterHandler.displayIBotIfNeeded(this);
        } else {
            return false;
        }
    }

    public static boolean isKeyDownAllowed(int keyCode, IActivityInstanceStateProvider statesProvider, Activity activity, NavigationDrawer navigationDrawer) {
        boolean keyDownAllowed = true;
        // Only BACK is filtered: after a state save it is dropped, otherwise it passes unless
        // openNavMenuIfNecessary opened the navigation menu instead. Any other key passes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (statesProvider.states().saveInstanceState()) {
                S.err("KEYCODE_BACK for '" + statesProvider.getClass().getName() + "' was ignored since 'saveInstanceState' was already processed.");
                keyDownAllowed = false;
            } else {
                keyDownAllowed = !NavigationBase.openNavMenuIfNecessary(keyCode, activity, navigationDrawer);
            }
        }
        return keyDownAllowed;

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (m_logic != null){
            m_logic.onKeyUp(event);
        }
        return super.onKeyUp(keyCode, event);
    }

    public void updateHaltedAlertIfNeeded() {
        if (m_logic != null) {
            m_logic.updateHaltedAlertIfNeeded();
        }
    }

    public void collapseTo(Class cls) {
        collapseTo(cls, null);
    }

    public void collapseTo(Class cls, ICollapseToFinishedCallback callback) {
        ActivityStackCollapser.instance().collapseTo(this, cls, callback);
    }

    @Override
    public void startActivity(Intent intent) {
        // All three overloads return silently when the intent cannot be opened.
        if (preStartActivityCheck(intent)) {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (preStartActivityCheck(intent)) {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (preStartActivityCheck(intent)) {
            // Only this overload debounces; a debounced intent is dropped with a warning.
            if (debounceActivityIntents() && m_intentManager.debounceIntent(intent)) {
                S.warning("Skip startActivityForResult due to debounced intent for " + BaseActivity.this + " and " + intent);
            } else {
                super.startActivityForResult(intent, requestCode, options);
            }
        }
    }

    public void restartActivity() {
        final Intent intent = getIntent();
        // The current intent gets a fresh counter, so the restarted instance receives a new
        // subscription key.
        intent.putExtra("com.lannelor.intent.counter", ISharedBaseActivity.getNextActivityCounter());
        finish();
        startActivity(intent);
    }

    private boolean preStartActivityCheck(Intent intent) {
        // An existing counter extra is kept, so intents built elsewhere with a counter retain it;
        // an intent without extras gets one.
        if ((intent.getExtras() == null) || (intent.getExtras().get("com.lannelor.intent.counter") == null)) {
            intent.putExtra("com.lannelor.intent.counter", ISharedBaseActivity.getNextActivityCounter());
        }
        BaseFyiListLogic.addFyiToOpenIfNecessary(this, intent);
        boolean couldOpenIntent = BaseUIUtil.couldOpenIntent(intent);
        // An intent that cannot be opened is recorded as a non-fatal event with the intent text
        // and is not started.
        if (!couldOpenIntent) {
            Analytics.logCrashlyticsEvent(Analytics.Event.EXCEPTION, new IllegalArgumentException("Non-fatal can not open intent"), intent.toString());
        }
        return couldOpenIntent;
    }

    /**
     * Method used in order to move task containing video activity to possible foreground in all
     * cases except video activity entering the PiP.
     */
    public void moveVideoTaskToFrontIfNeeded() {
        Intent intent = getIntent();
        // Reads the started-from-video-task extra, false when absent.
        boolean isGoingToPipMode = intent.getBooleanExtra("com.lannelor.activity.video.extra_started_from_video_task", false);
        if (isGoingToPipMode) {
            PipUtils.moveVideoTaskToFront();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    static public void showBackdoorScreen(Activity activity) {
        // Does nothing when already on that screen, so no second copy is stacked.
        if (!(activity instanceof LoginOptionsActivity)) {
            activity.startActivity(new Intent(activity, LoginOptionsActivity.class));
        }
    }

    public void onNavMenuClick(View view) {
        // Activities implementing IAwayNavigationActivity decide when the drawer toggle runs;
        // others toggle at once.
        if (this instanceof IAwayNavigationActivity) {
            ((IAwayNavigationActivity)this).navigateAway(m_navMenuTask);
        } else {
            m_navMenuTask.run();
        }
    }

    @Override
    public void onPageConfigMenuClick(View view) {
        // Shows dialog 82; dismissPageConfigurationDialog removes the same id so it is built again
        // next time.
        beforeThreeDotMenuAction();
        showDialog(82);
    }

    public void onConfigMenuDismissed() {
    }

    public void dismissPageConfigurationDialog() {
        removeDialog(82);
    }

    public void ignoreSubscribeRequest() {
        // Does nothing when no subscription is registered under this instance's key.
        T subscription = locateSubscription();
        if(subscription != null){
            subscription.ignoreSubscribeRequest();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Configurable pages show dialog 82 instead of an options menu and return false, so no
        // options menu is displayed.
        if (this instanceof IPageConfigurable) {
            showDialog(82);
        } else {
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    public void passActivityResult(ActivityStackCollapser.CollapseResultData collapseResultData) {
        // Routed through onActivityResult, so the request-code handling and the guarded hook apply
        // to collapse results too.
        onActivityResult(collapseResultData.requestCode(), collapseResultData.resultCode(), collapseResultData.data());
    }

    @Override public boolean allowFeatureIntro() {
        return true;
    }

    @Override
    public void onUserLeaveHint() {
        logState("onUserLeaveHint()");
        super.onUserLeaveHint();
    }

    public boolean isTransparent() {
        return m_transparent;
    }

    public boolean openInRoot() {
        return m_openInRoot;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        logState("onAttachFragment() " + fragment);
        super.onAttachFragment(fragment);
    }

    @Override
    public void onAttachedToWindow() {
        logState("onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        logState("onSaveInstanceState()");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onStop() {
        logState("onStop() saved=" + states().saveInstanceState());
        // Marks picture-in-picture as closed for onPictureInPictureModeChanged.
        m_PiPmodeClosed = true;
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        logState("onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        logState("onTrimMemory(level=" + level + ") states=" + states());
        super.onTrimMemory(level);
    }

    @Override
    public void finish() {
        logState("finish()");
        // The states mask records finishing before the framework finish runs.
        m_states.finishing();
        super.finish();
    }

    public void initImpactTradeLaunchpadFAB(int fabId) {
    }

    public void applyConfigIconVisibility(){
        // The config icon shows only for IPageConfigurable pages that report items present.
        boolean showIcon = this instanceof IPageConfigurable && ((IPageConfigurable) this).configItemsPresent();
        final View contentView = getWindow().getDecorView();
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(contentView, showIcon);
    }

    public void removeAllFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            // All added fragments are removed in one transaction; commit() throws
            // IllegalStateException if called after the state has been saved.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded()) {
                    S.log(" removing fragment: " + fragment);
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }
    }

    static public void updateIconsVisibility(final Activity activity) {
        Runnable runnable = () -> {
            // Works for any Activity: a BaseActivity supplies its toolbars, others fall back to
            // the R.id.twsToolbar0 view. A BaseActivity with no toolbars updates its
            // outside-toolbar views instead, casting each notification view to
            // TwsNotificationButton. Drawer elements and navigation icons are refreshed at the
            // end.
            BaseActivity<?> ba = activity instanceof BaseActivity ? (BaseActivity<?>) activity : null;
            List<TwsToolbar> twsToolbars = ba != null ? ba.getTwsToolbars() : null;
            if (twsToolbars == null) {
                twsToolbars = new ArrayList<>();
                TwsToolbar toolbar = activity.findViewById(R.id.twsToolbar0);
                if (toolbar != null) {
                    twsToolbars.add(toolbar);
                }
            }
            boolean showFeedbackButton = showFeedbackButton(activity);
            if (twsToolbars.isEmpty()) {
                if (ba != null) {
                    for (View notificationView : ba.notificationViewsOutsideToolbar()) {
                        UIUtil.visibleOrGone(notificationView, showHeaderFyiButton(activity));
                        ((TwsNotificationButton) notificationView).updateNotificationButton();
                    }
                    for (View feedbackView : ba.feedbackViewsOutsideToolbar()) {
                        UIUtil.visibleOrGone(feedbackView, showFeedbackButton);
                    }
                } else {
                    S.warning("Unable update IconsVisibility - no twsToolbar for " + activity);
                }
            }
            for (TwsToolbar twsToolbar : twsToolbars) {
                View notificationView = twsToolbar.getNotificationView();

                TwsNotificationButton notificationButton = null;
                if (notificationView != null) {
                    UIUtil.visibleOrGone(notificationView, showHeaderFyiButton(activity));
                    notificationButton = (TwsNotificationButton) notificationView;

                }
                if (notificationButton != null)
                    notificationButton.updateNotificationButton();

                View feedbackView = twsToolbar.getFeedbackView();
                if (feedbackView != null) {
                    UIUtil.visibleOrGone(feedbackView, showFeedbackButton);
                }
            }
            // Feedback listeners are set up only when the button is shown and the activity is a
            // BaseActivity.
            if (showFeedbackButton && ba != null) {
                ba.setupFeedbackListeners();
            }
            updateNavigationDrawerElements(activity);
            updateToolbarNavigationView(activity);
        };
        // Off the UI thread an exception is created only to report a stack trace, and the work is
        // then posted to the UI thread.
        if (IbCommonUtils.isUiThread()) {
            runnable.run();
        } else {
            try {
                throw new IllegalStateException("UI thread expected");
            } catch (Exception e) {
                S.err("BaseActivity.updateIconsVisibility MOBILEPLAT-20765", e);
                activity.runOnUiThread(runnable);
            }
        }
    }

    private static void updateNavigationDrawerElements(Activity activity) {
        // Refreshes the drawer only when the activity's logic has one.
        if(activity instanceof IBaseActivity){
            NavigationDrawer navigationDrawer = ((IBaseActivity) activity).baseLogic().navigationDrawer();
            if(navigationDrawer != null){
                navigationDrawer.refreshDrawerElements();
            }
        }
    }

    public static void updateToolbarNavigationView(Activity activity) {
        if (activity instanceof BaseActivity) {
            for (TwsToolbar twsToolbar : ((BaseActivity<?>) activity).getTwsToolbars()) {
                twsToolbar.updateNavigationIcon();
            }
        }
    }

    private static boolean showHeaderFyiButton(Activity activity) {
        if (activity instanceof IBaseActivity) {
            return ((IBaseActivity) activity).showHeaderFyiButton();
        }
        return false;
    }

    private static boolean showFeedbackButton(Activity activity) {
        if (activity instanceof IFeedbackActivity) {
            return ((IFeedbackActivity) activity).showFeedbackButton();
        }
        return false;
    }

    @Override
    public boolean showHeaderFyiButton() {
        return true;
    }

    @Override
    public void onBulletinsUpdated(BulletinsMessageHandler handler) {
        updateIconsVisibility(this);
    }

    @Override
    public void onTwsPushUpdated() {
        updateIconsVisibility(this);
    }

    @Override
    public void onFyisUpdated() {
        updateIconsVisibility(this);
    }

    @Override
    public void onInNutshellFyiCountUpdated() {
        // Posted with runOnUiThread, which runs at once when already on the UI thread.
        runOnUiThread(() -> {
            updateNavigationDrawerElements(this);
            updateToolbarNavigationView(this);
        });
    }

    @Override
    public void showFullscreenDialog(AppCompatDialogFragment fragment) {
        // Added over android.R.id.content and to the back stack, so Back removes it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    public void notifyOrderSubmit(String globalOrderId) {
        showOrderSubmitSnackbar(globalOrderId);
    }

    private void showOrderSubmitSnackbar(String globalOrderId) {
        // The snackbar's action opens the orders page through orderSubmitSnackbarAction.
        showSnackBar(
                L.getString(R.string.ORDER_SUBMITTED),
                globalOrderId,
                new Pair<>(L.getString(R.string.VIEW),
                        (BiConsumer<Snackbar, View>) (snackbar, view) -> orderSubmitSnackbarAction()
                )
        );
    }

    @Override
    public void showSnackBar(String title, String message, Pair<String, BiConsumer<Snackbar, View>> action) {
        final ViewGroup snackBarView = snackBarView();
        if (snackBarView != null) {
            // Example: title "Hello" and message "123" give "Hello\n123"; the span runs from 5 to
            // 9, so the newline and message are drawn at 90% size. A null message leaves an empty
            // span after the title.
            final SpannableString spannableMessage = new SpannableString(title + (BaseUtils.isNotNull(message) ? ("\n" + message) : ""));
            spannableMessage.setSpan(new RelativeSizeSpan(0.90f), title.length(), spannableMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            final Snackbar snackbar = Snackbar.make(snackBarView, spannableMessage, Snackbar.LENGTH_LONG);
            if (action != null) {
                snackbar.setAction(action.first, v -> action.second.accept(snackbar, v));
            }
            snackbar.show();
        }
    }

    @Override
    public void showAsyncToastSnackbar(AsyncToastMessage message) {
        AsyncToastHelper.showAsyncToastSnackbar(this, message);
    }

    @Override
    public void showAsyncWizard(AsyncWizardMessage message) {
        // Only RATING_WIZARD messages are handled; others are ignored.
        if(BaseUtils.equals(message.messageId(), "RATING_WIZARD")) {
            RatingBottomSheet.showRatingWizardIfNeeded(getSupportFragmentManager(), message.trigger());
        }
    }

    @Override
    public void showBottomSheet(AsyncToastMessage message) {
        // Filtered first by allowToShowBottomSheet.
        if(allowToShowBottomSheet(message)) {
            AsyncToastHelper.showBottomSheet(this, message);
        }
    }

    public void orderSubmitSnackbarAction() {
        Intent intent = new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS).openInRoot(false).transparent(false).build(this);
        // CLEAR_TOP also makes the started activity's onCreate destroy same-class subscriptions
        // for the back-stack collapse.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public boolean isPausedOrDestroyed() {
        return states().paused() || states().destroyed();
    }

    public ActivityStateMask states() {
        return m_states;
    }

    public boolean subscribeOnResumeEvent() {
        return true;
    }

    public void onStoragePermissionsChanged(boolean granted) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request is handled here; a denial resets the rationale flag and shows a
        // toast, and the subclass hook gets the result either way.
        if(requestCode == PermissionsManager.PERMISSION_REQUEST_STORAGE) {
            boolean storagePermissionsGranted = PermissionsManager.isStoragePermissionsGranted(permissions, grantResults);
            if (!storagePermissionsGranted) {
                PermissionsManager.storagePermissionsRationaleDialogShown(false);
                Toast.makeText(this, L.getString(R.string.PERMISSIONS_WERE_NOT_GRANTED), Toast.LENGTH_LONG).show();
            }
            onStoragePermissionsChanged(storagePermissionsGranted);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void setTheme(int resId) {
        // The cache is cleared before the new theme takes effect and the overlays are re-applied
        // after each theme set.
        m_colorMap.clear();
        super.setTheme(resId);
        TwsThemeUtils.applyApplicationThemeOverlays(getTheme());
    }

    @Nullable
    @Override
    public Integer getColorFromCache(int colorId) {
        return m_colorMap.get(colorId);
    }

    @Override
    public void saveColorToCache(int colorId, int color) {
        m_colorMap.put(colorId, color);
    }

    @NonNull
    public ViewGroup inflate(int layoutId) {
        // Inflated without a parent, so the root's layout_ attributes are not applied until the
        // view is added somewhere.
        return (ViewGroup) getLayoutInflater().inflate(layoutId, null);
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override public void checkFeatureIntro() {
        // The feature intro runs only when nothing was displayed by displayIBotIfNeeded.
        if(!displayIBotIfNeeded()) {
            FeatureIntroManager.INSTANCE.checkIntro(this, getIntent());
        }
    }

    public boolean canShowNavigationCes() {
        return true;
    }
}
