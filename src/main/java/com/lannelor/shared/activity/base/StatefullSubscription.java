/*
 * Runs a small display state machine that lets a subscription show dialogs, toasts and progress
 * indicators for whatever activity or fragment it is bound to. Worker-thread code makes a state
 * current with setupCurrentState() under m_currentStateLock and then calls notifyUI(), which posts
 * CHECK_STATE to a main-looper handler. checkStates() compares the current state with
 * m_shownState; when they differ, or the shown one asks to be recreated, it hides and cleans the
 * old one and then calls recreate() and show() on the new one. Binding shows the pending state,
 * and unbinding hides it but keeps it current, so the next bind shows it again. The class also
 * routes URLs by scheme to the internal browser, SSO, TWS, contact-us, trading settings or an
 * external app, and fetches links from cache or server behind a cancellable hourglass.
 */
package com.lannelor.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.activity.base.FragmentMode;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.ButtonMessage;
import com.lannelor.shared.msg.DetailedErrorDialog;
import com.lannelor.shared.msg.IconDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.BaseProgressDialog;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.LinksUtils;
import com.lannelor.shared.util.MobileTool;
import com.lannelor.shared.util.PipUtils;
import com.lannelor.shared.util.TwsLinkUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseError;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.ErrorReason;
import control.LinksCache;
import control.ServerErrorReason;
import control.TradingModes;

import java.util.List;
import java.util.Map;

import lang.CL;

import links.ILinksProcessor;
import links.LinkData;
import links.LinksRequestCommand;
import links.LinksRequestMessage;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import utils.AdvErrorDialogData;
import utils.BaseLinkUtil;
import utils.HtmlToText;
import utils.Log;
import utils.S;

/**
 * When a subscription is activity-bound, it can show UI elements - message, dialogs etc. To support this, we have a very simple state machine -
 * the current state tells what this subscription must display. A boolean flag needRecreate() is used to indicate, that (for example) a dialog
 * must be recreated to represent current requirement.
 */
public abstract class StatefullSubscription extends BaseSubscription
{
    /**
     * No-op runnable used as the default close action in showUserMessage, so callers that need no
     * callback still get something safe to run().
     */
    public static final Runnable NULL_RUNNABLE = new Runnable()
    {
        public void run()
        {
        }
    };

    /**
     * The single runnable that notifyUI() posts. The same instance is reused on every post, and
     * each run re-syncs the shown state with the current one on the handler's (main) thread.
     */
    public final Runnable CHECK_STATE = new Runnable()
    {
        public void run()
        {
            checkStates();
        }
    };

    /**
     * Cancel action of CloseActivityHourglass. It finishes only when an activity is still bound
     * and not already finishing, so a late cancel after unbind does nothing.
     */
    public final Runnable FINISH_ACTIVITY_TASK = new Runnable()
    {
        public void run()
        {
            final Activity activity = activity();
            if (activity != null && !activity.isFinishing()) {
                finish(activity);
            }
        }
    };


    /*
     * Handler for posting tasks to the UI thread; null while dimmed or after cleanup
     */
    public Handler m_handler;


    /**
     * Created lazily by contactUsHelper(); stays null until the first contact-us action.
     */
    public ContactUsHelper m_contactUsHelper;
    
    // this holds state, what should happen with subscription - what UI elements should be
    // shown/hidden
    public volatile AbstractState m_currentState;

    // This holds current displayed state - when m_currentState changes, we switch to it, by changing
    // m_shownState on to m_currentState
    public AbstractState m_shownState;
    /**
     * Guards every read and write of m_currentState between the worker and UI threads.
     * m_shownState is not guarded; only checkStates() and cleanShownState() change it.
     */
    public final Object m_currentStateLock = new Object();

    /**
     * Same as the two-argument constructor with uniqueKey set to true.
     */
    public StatefullSubscription(BaseSubscription.SubscriptionKey key)
    {
        this(key, true);
    }
    
    /**
     * Builds the helper on first use and returns the same instance afterwards.
     */
    public ContactUsHelper contactUsHelper()
    {
        if (m_contactUsHelper == null) {
            m_contactUsHelper = new ContactUsHelper(this);
        }
        
        return m_contactUsHelper;
    }

    /**
     * Every constructor ends with init(), so the handler setup is queued before any state can post
     * to it.
     */
    public StatefullSubscription(BaseSubscription.SubscriptionKey key, boolean uniqueKey)
    {
        super(key, uniqueKey);
        init();
    }

    /**
     * Activity-bound variant. It also calls init(), so notifyUI() works once the handler is
     * assigned.
     */
    public StatefullSubscription(final Activity activity)
    {
        super(activity);
        init();
    }

    public void init()
    {
        /*
         * The handler is bound to the main looper; when the worker exists, the field is assigned from a worker task.
         */
        final Handler h = new Handler(Looper.getMainLooper());
        if (AWorker.instance() == null) {
            m_handler = h;
        } else {
            AWorker.instance().addTask(new Runnable()
            {
                @Override
                public void run()
                {
                    m_handler = h;
                }
            });
        }
    }

    /**
     * On enable, installs a fresh main-looper handler; on disable, sets it to null. In both cases
     * this happens on the worker, followed by notifyUI(). After re-enabling, that posts a state
     * check that restores the UI. After disabling, the null handler makes the call a no-op.
     * Without a worker, the handler is left as is. The base class is notified in both cases.
     */
    @Override
    public void handleDim(final boolean enabled)
    {
        if (AWorker.instance() != null) {
            final Handler h = enabled ? new Handler(Looper.getMainLooper()) : null;
            AWorker.instance().addTask(new Runnable()
            {
                @Override
                public void run()
                {
                    m_handler = h;
                    notifyUI();
                }
            });
        }
        super.handleDim(enabled);
    }

    /**
     * Final so subclasses hook in through preBind(). The check runs afterwards so a state that
     * became current while unbound is shown on the newly bound activity.
     */
    @Override
    public final void bind(final Activity activity)
    {
        preBind(activity);

        logState(".bind()->", m_currentState, activity);
        checkStates();
    }

    /**
     * Hides and cleans the shown state before postUnbind(), so dialogs are dismissed while the
     * activity is still attached. m_currentState is kept, so a later bind shows it again.
     */
    @Override
    public final void unbind(final Activity activity)
    {
        logState(".unbind()->", m_shownState, activity);
        cleanShownState();
        postUnbind(activity);
    }

    /**
     * Fragment variant of bind: the same order of hook, log and state check.
     */
    @Override
    public final void bind(final IBaseFragment fragment)
    {
        preBind(fragment);

        logState(".bind()->", m_currentState, fragment);
        checkStates();
    }

    /**
     * Fragment variant of unbind. The shown state is cleaned before the postUnbind hook.
     */
    @Override
    public final void unbind(final IBaseFragment fragment)
    {
        logState(".unbind()->", m_shownState, fragment);
        cleanShownState();
        postUnbind(fragment);
    }

    public void preBind(final IBaseFragment fragment)
    {
    }

    public void postUnbind(final IBaseFragment fragment)
    {
    }

    public void preBind(final Activity activity)
    {
    }

    public void postUnbind(final Activity activity)
    {
    }


    /**
     * The order matters: hide() dismisses the UI while the state still holds it (DialogState
     * dismisses m_dialog), and cleanup() then drops the references. ButtonMessageState reads its
     * checkbox in cleanup() before the dialog is released. Does nothing when nothing is shown.
     */
    public final void cleanShownState()
    {
        if (m_shownState != null) {
            m_shownState.hide();
            m_shownState.cleanup();
            m_shownState = null;
        }
    }

    public final void checkStates()
    {
        // The current state is copied under the lock, so the comparisons below work on one
        // consistent value even if the worker swaps the state meanwhile.
        final AbstractState currentState;
        synchronized (m_currentStateLock) {
            currentState = m_currentState;
        }
        logState(".checkStates()->", currentState, null);

        // Cases: same instance and no recreate request leaves everything as is. A different
        // instance, or the same one whose needRecreate() is true, triggers a rebuild. For example,
        // a second SyncMessageState.showMessage() on an already shown state keeps the same
        // instance but sets m_needRecreate, so the old dialog is dismissed and one with the new
        // text is built.
        if (m_shownState != currentState || m_shownState != null && m_shownState.needRecreate()) {
            logState(".checkStates()=", m_shownState, null);
            cleanShownState();
            // Without a bound activity nothing is shown, and m_shownState is set to null. The
            // current state stays, so bind() later calls checkStates() again and shows it.
            if (activity() != null) {
                m_shownState = currentState;
                // A null current state just leaves the old one cleared and nothing shown.
                if (currentState != null) {
                    // recreate() must come before show(): DialogState builds m_dialog in
                    // recreate(), and show() does nothing while that field is null.
                    currentState.recreate();
                    m_shownState.show();
                }
            } else {
                m_shownState = null;
                logState("checkState() on unbinded activity: ", m_currentState, null);
            }
        }
    }

    /**
     * Builds the log line only when extended logging is on. A non-null view adds its class name
     * and toString() as a prefix, and a null state is logged as "null".
     */
    public final void logState(String message, AbstractState state, Object view)
    {
        if (logger().extLogEnabled()) {
            StringBuilder logLine = new StringBuilder();
            if (view != null) {
                logLine.append(view.getClass().getName()).append("(").append(view).append(")->");
            }
            logLine.append(message).append(state == null ? "null" : state.logName());
            logger().log(logLine.toString());
        }
    }

    /**
     * Posts a state check to the UI thread, if a handler is set.
     */
    public void notifyUI()
    {
        // The field is copied to a local because the worker can set it to null between the check
        // and the post.
        final Handler handler = m_handler;
        if (handler != null) {
            handler.post(CHECK_STATE);
        }
    }

    /**
     * Execute action in UI thread immediately, or add to UI thread queue.
     */
    public void tryToRunInUI(final Runnable action)
    {
        // Delegates to runOnUIThread(); this class adds nothing to it.
        runOnUIThread(action);
    }

    /**
     * Queued on the worker, so it runs in order after any pending setupCurrentState() calls. A
     * null argument clears whatever is current. A non-null one clears only if it is still current,
     * and clearCurrentState() checks that identity again. notifyUI() always runs afterwards, so
     * the UI hides the cleared state.
     */
    public void clearStateSync(final AbstractState state)
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (m_currentStateLock) {
                    if (m_currentState != null) {
                        // Example: the dialog of a replaced state closes and passes its own
                        // instance. That instance no longer equals m_currentState, so the newer
                        // state survives.
                        if (state == null || state == m_currentState) {
                            m_currentState.clearCurrentState();
                        }
                    }
                }
                notifyUI();
            }
        };
        AWorker.instance().addTask(task);
    }

    @Override
    public void cleanup(final Activity activity)
    {
        // First brings the UI in line with the current state. Then, on the worker, the current
        // state is cleared and the handler is dropped, so later notifyUI() calls post nothing.
        checkStates();

        AWorker.instance().addTask(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (m_currentStateLock) {
                    if (m_currentState != null) {
                        m_currentState.clearCurrentState();
                    }
                }

                m_handler = null;
            }
        });

        super.cleanup(activity);
    }

    /**
     * In single-fragment mode the whole activity finishes. Otherwise the bound activity is treated
     * as a multi-fragment host and only its back stack is popped.
     */
    public void finish(final Activity activity)
    {
        if (FragmentMode.isSingleFragmentMode()) {
            activity.finish();
        } else {
            ((IMultiFragmentActivity) activity()).popBackStack();
        }
    }

    /**
     * @return true on success, false on error
     */
    public final boolean openUrl(final String url, final boolean useInternalBrowser, final String title)
    {
        // Defaults: navigation to an external browser is allowed, and there is no SSO action, SSO
        // type or data provider.
        return openUrl(url, useInternalBrowser, title, true, null);
    }
    /**
     * Same as the full overload without an SSO type or data provider.
     */
    public final boolean openUrl(final String url, final boolean useInternalBrowser, final String title, final boolean allowNavigateInExternal, final SsoAction ssoAction)
    {
        return openUrl(url, useInternalBrowser, title, allowNavigateInExternal, ssoAction, null, null);
    }
    
    public final boolean openUrl(final String url, final boolean useInternalBrowser, final String title, final boolean allowNavigateInExternal,
            final SsoAction ssoAction, final RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, final MobileTool.IMobileToolDataProvider dataProvider)
    {
        // Starts as the generic failure message. Each successful branch sets it to null, and the
        // method returns true exactly when that happened. Any path that skips those branches
        // returns false.
        String failureReason = L.getString(R.string.URL_OPEN_FAILED);

        if (BaseUtils.isNotNull(url)) {
            Activity activity = activity();

            if (activity == null) {
                // try to get topmost activity
                activity = SharedFactory.topMostActivity();
            }

            if (activity != null) {
                try {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();

                    if (BaseUtils.isNull(scheme)) {
                        uri = Uri.parse("http://" + url);
                        scheme = uri.getScheme();
                    }

                    // The branch order decides the handler. The internal browser wins for HTTPS or
                    // file links only when it was asked for. Then come SSO, TWS, contact-us
                    // (matched on the whole url, not the scheme) and trading settings. Anything
                    // else goes to an external app.
                    if (useInternalBrowser && (BaseLinkUtil.isHTTPSLink(scheme) || BaseLinkUtil.isFileLink(scheme))) {
                        openInInternalBrowser(activity, url, allowNavigateInExternal, title, ssoAction, ssoType, dataProvider != null ? dataProvider.getDisplayRules() : null);
                        failureReason = null;
                    } else if (BaseLinkUtil.isSSOLink(scheme)) {
                        // An SSO link counts as opened only if the authenticator reports success.
                        if (AssoAuthenticator.openBrowserForSSOLink(activity, url, title)) {
                            failureReason = null;
                        }
                    } else if (BaseLinkUtil.isTwsLink(scheme)) {
                        // Without a caller-supplied provider, an anonymous one with no display
                        // rules or title is passed, so the TWS handler can still reach this
                        // subscription. openTwsLink returns a failure text or null, which becomes
                        // the result directly.
                        if (dataProvider == null) {
                            failureReason = TwsLinkUtil.openTwsLink(activity, uri, new MobileTool.IMobileToolDataProvider()
                            {
                                @Override
                                public List getDisplayRules()
                                {
                                    return null;
                                }

                                @Override
                                public String getTitle()
                                {
                                    return null;
                                }

                                @Override
                                public StatefullSubscription getSubscription()
                                {
                                    return StatefullSubscription.this;
                                }
                            });
                        } else {
                            failureReason = TwsLinkUtil.openTwsLink(activity, uri, dataProvider);
                        }
                    } else if (BaseLinkUtil.isContactUsLink(url)) {
                        contactUsHelper().openContactUsLink(null);
                        failureReason = null;
                    } else if (BaseLinkUtil.isTradingSettingsLink(scheme)) {
                        openTradingSettingsLink(activity, uri);
                        failureReason = null;
                    } else {
                        // Before starting, checks that some app can handle the intent. If none
                        // can, the failure is logged and failureReason stays set, so the error
                        // dialog below appears.
                        final Intent intent = createExternalBrowserIntent(uri);
                        if (!BaseUIUtil.couldOpenIntent(intent)) {
                            logger().err(String.format(".openUrl Failed to open URL %s since no appropriate application found.", url));
                        } else {
                            activity.startActivity(intent);
                            failureReason = null;
                        }
                    }

                } catch (Exception e) {
                    // Any exception while parsing or starting leaves failureReason set, so it ends
                    // in the same error dialog and false result.
                    logger().err(".openUrl Failed to open URL:" + url, e);
                }

                if (failureReason != null) {
                    // The failure data is stored in the static field before the dialog is
                    // requested, so it is already in place when the dialog is built.
                    s_lastFailedUrl = new AdvErrorDialogData(failureReason, url);
                    activity.showDialog(76);
                }
            } else {
                // No activity at all: the failure is only logged, no dialog is shown, and the
                // method returns false.
                logger().log(".openUrl Failed to open url '" + url + "' due unbinded activity", true);
            }
        } else {
            // A null or empty url is only logged, and the method returns false.
            logger().err(".openUrl Attempt to open empty link in browser!");
        }

        return failureReason == null;
    }

    public static Intent createExternalBrowserIntent(final Uri uri)
    {
        // A plain VIEW intent on the uri with the read-URI-permission flag set, so the receiving
        // app may read file links.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public final void openTradingSettingsLink(final Activity activity, final Uri uri)
    {
        // Request code from the "reqId" query parameter. For example, "reqId=5" starts the
        // settings activity for a result with code 5. A missing, unparsable (logged), zero or
        // negative value starts it without a result.
        int reqId = 0;

        final String reqIdStr = uri.getQueryParameter("reqId");
        if (BaseUtils.isNotNull(reqIdStr)) {
            try {
                reqId = Integer.parseInt(reqIdStr);
            } catch (NumberFormatException e) {
                logger().err(".openTradingSettingsLink" + e.getMessage(), e);
            }
        }

        if (reqId > 0) {
            activity.startActivityForResult(SharedFactory.getClassProvider().getTradingSettingsActivityIntent(activity, uri), reqId);
        } else {
            activity.startActivity(SharedFactory.getClassProvider().getTradingSettingsActivityIntent(activity, uri));
        }
    }

    /**
     * Delegates to the contact-us helper, creating it if needed.
     */
    public void openFailoverContactUs()
    {
        contactUsHelper().openFailoverContactUsLink();
    }

    public final Intent createInternalBrowserIntent(final Context ctx, final String url, final boolean allowNavigateInExternal, 
            final String title, final SsoAction ssoAction, final RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, final List displayRules)
    {
        // The container class comes from the overridable
        // getInternalBrowserContainerActivityClass(). A non-null class from the SSO action
        // replaces it.
        Class<?> clazz = getInternalBrowserContainerActivityClass(displayRules);
        if (ssoAction != null) {
            Class<?> clazzOverride = ssoAction.activityToStartClass();
            if (clazzOverride != null) {
                clazz = clazzOverride;
            }
        }
        return createInternalBrowserIntent(ctx, clazz, webAppContainerSettings(url, ssoAction, ssoType, displayRules, title, 
                allowNavigateInExternal));
    }

    /**
     * Creates the intent that starts the given web view activity with the given data.
     * 
     * @param ctx
     * @param clazz
     * @param dataHolder
     * @return
     */
    public static Intent createInternalBrowserIntent(final Context ctx, final Class<?> clazz, final RestWebAppDataHolder dataHolder)
    {
        final Intent intent = new Intent(ctx, clazz);

        intent.putExtra("com.lannelor.activity.webapp.url.data", dataHolder);

        intent.putExtra("com.lannelor.activity.transparent", true);


        return intent;
    }

    /**
     * Activity class that hosts the internal browser; subclasses may override it.
     */
    public Class<?> getInternalBrowserContainerActivityClass(final List displayRules) {
        // Default container activity from the shared class provider. Overriders receive the
        // display rules to choose another.
        return SharedFactory.getClassProvider().getGen2WebViewActivity();
    }

    public RestWebAppDataHolder webAppContainerSettings(final String url, final SsoAction ssoAction, 
            final RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, final List displayRules, final String title, 
            boolean allowNavigateInExtBrowser)
    {
        // External navigation stays allowed only if the caller allowed it, S.isNull(displayRules)
        // holds and the AllowedFeatures UI check returns false.
        allowNavigateInExtBrowser = allowNavigateInExtBrowser && S.isNull(displayRules) && !AllowedFeatures.useHsbcUi();
        RestWebAppDataHolder dataHolder = new RestWebAppDataHolder()
                .ssoAction(ssoAction)
                .baseUrl(url)
                .allowNavigateInExtBrowser(allowNavigateInExtBrowser)
                .displayRules(displayRules)
                .title(title);

        // Without an SSO type, the holder is told to skip SSO authentication. With one, it carries
        // the type instead.
        if (ssoType != null) {
            dataHolder.ssoType(ssoType);
        } else {
            dataHolder.skipSsoAuthentication(true);
        }
        return dataHolder;
    }
    
    /**
     * Same as the full overload with no SSO type or display rules.
     */
    public void openInInternalBrowser(final Context context, final String url, final boolean allowNavigateInExternal, final String title, 
            final SsoAction ssoAction)
    {
        openInInternalBrowser(context, url, allowNavigateInExternal, title, ssoAction, null, null);
    }
    

    public void openInInternalBrowser(final Context context, final String url, final boolean allowNavigateInExternal, final String title, 
            final SsoAction ssoAction, final RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, final List displayRules)
    {
        final Intent intent = createInternalBrowserIntent(context, url, allowNavigateInExternal, title, ssoAction, ssoType, displayRules);
        // When started from the video activity, an extra records that, so the browser can tell it
        // came from the video task.
        if (PipUtils.isCurrentActivityVideo(context)) {
            intent.putExtra("com.lannelor.activity.video.extra_started_from_video_task", true);
        }
        context.startActivity(intent);
    }

    public void requestLink(final String linkType, final String defLink, final LinksUtils.LinkResponseCallback linkResponseCallback)
    {
        // Cache hit: the callback runs synchronously with the url, or with the cached error
        // through fail(). Only this path ever calls fail().
        LinkData linkData = LinksCache.getSingleLinkFromCache(linkType, LinksCache.instance().cache());
        if (linkData != null) {
            if (linkData.isSuccess()) {
                linkResponseCallback.done(linkData.url());
            } else {
                linkResponseCallback.fail(linkData.error());
            }
        } else {
            // Cache miss: a cancellable hourglass becomes current through the worker. Its
            // doAction() resets the cancelled flag, and notifyUI() shows the progress dialog while
            // the request is in flight.
            final TrackedCancellableState state = new TrackedCancellableState();
            state.startAction();

            LinksRequestMessage request = LinksRequestMessage.createRequest(linkType);
            LinksRequestCommand handler = new LinksRequestCommand(new ILinksProcessor()
            {
                @Override
                public void onLinks(final Map map)
                {
                    // The cancel flag is read before the state is cleared. If the user cancelled
                    // the hourglass, the callback is not invoked at all. Otherwise a missing entry
                    // falls back to defLink.
                    boolean isCancelled = state.cancelled();
                    clearStateSync(state);
                    if (!isCancelled) {
                        LinkData data = LinksCache.getSingleLinkFromCache(linkType, (Map<String, LinkData>) map);
                        if (data != null) {
                            linkResponseCallback.done(data.url());
                        } else {
                            linkResponseCallback.done(defLink);
                            logger().err(".requestLink Could not fetch link of type: " + linkType + ". Got empty link in response");
                        }
                    }
                }
                @Override
                public void fail(final String reason)
                {
                    // A failed request is always logged. If not cancelled, it still completes
                    // through done() with the default link, never through fail().
                    boolean isCancelled = state.cancelled();
                    clearStateSync(state);
                    logger().err(".requestLink Could not fetch link of type: " + linkType + ". Reason: " + reason);
                    if (!isCancelled) {
                        linkResponseCallback.done(defLink);
                    }
                }
            });
            
            Control.instance().sendMessage(request, handler);
        }
    }

    public void showToast(final String str)
    {
        // Shows a long toast on the UI thread. Nothing happens when no activity is bound.
        final Activity activity = activity();
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, str, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Static, so one value is shared by all subscriptions. openUrl() writes the last failure here
     * before asking for the error dialog.
     */
    public static AdvErrorDialogData s_lastFailedUrl;
    
    
    public static AdvErrorDialogData lastFailedUrl() {
        return s_lastFailedUrl;
    }

    
    public static void lastFailedUrl(AdvErrorDialogData data) {
        s_lastFailedUrl = data;
    }

    public AbstractState currentState()
    {
        return m_currentState;
    }

    public AbstractState shownState()
    {
        return m_shownState;
    }

    /**
     * Defines display state onscreen. Used to avoid race condition, when new state is created at UI, while it already been sent by worker
     *
     */
    public abstract class AbstractState
    {
        /**
         * Runs on the worker. The state becomes current before doAction(), so a doAction() that
         * clears itself (BaseState with cleanupOnDone) passes the identity check. notifyUI() comes
         * last so the UI sees the outcome.
         */
        public Runnable START_ACTION = new Runnable()
        {
            @Override
            public void run()
            {
                setupCurrentState();
                doAction();
                notifyUI();
            }
        };

        /**
         * Queues START_ACTION on the worker. If the worker is gone, the state is never applied;
         * the failure goes to the app logger, or to Android's log when no Log instance exists.
         */
        public void startAction()
        {
            AWorker worker = AWorker.instance();
            if(worker != null) {
                worker.addTask(START_ACTION);
            } else {
                Log log = Log.instance();
                String message = String.format("AbstractState.startAction(%s) failed since AWorker has been already destroyed", getClass().getName());
                if(log != null) {
                    logger().err(message);
                } else {
                    android.util.Log.e("aTws", message);
                }
            }
        }

        public String logName()
        {
            // The simple class name; for an anonymous subclass this is an empty string.
            return this.getClass().getSimpleName();
        }

        public abstract void doAction();

        public abstract void show();

        public abstract void hide();

        /**
         * Called by checkStates() right before show(). By default there is nothing to rebuild.
         */
        public void recreate()
        {
        }

        /**
         * Called after hide() in cleanShownState() to release UI references. Does nothing by
         * default.
         */
        public void cleanup()
        {
        }

        /** function for overriding. if true state will be recreated even when current and new states are same instances */
        public boolean needRecreate()
        {
            return false;
        }

        public boolean clearCurrentState()
        {
            // Clears only when this instance is still current and returns false otherwise, so a
            // stale state can never wipe a newer one.
            synchronized (m_currentStateLock) {
                if (m_currentState != this) {
                    return false;
                }

                logger().log(".clearCurrentState clearing state - " + logName());
                m_currentState = null;
            }

            return true;
        }

        /**
         * Makes this state the current one.
         */
        public void setupCurrentState()
        {
            // Replaces any previous current state without hiding it. The next checkStates() hides
            // and cleans the old one.
            synchronized (m_currentStateLock) {
                m_currentState = this;
            }

            logger().log(".setupCurrentState setting current state - " + logName());
        }
    }

    /**
     * Simple callback based state, can only do something useful
     *
     *
     */
    public abstract class BaseState extends AbstractState
    {
        /**
         * When true, the state clears itself right after actionImpl(), so it acts once and shows
         * nothing lasting.
         */
        public final boolean m_cleanupOnDone;

        public BaseState(boolean cleanupOnDone)
        {
            m_cleanupOnDone = cleanupOnDone;
        }

        @Override
        public void doAction()
        {
            // Runs on the worker from START_ACTION. The clear succeeds unless another state was
            // made current between setup and this point.
            actionImpl();
            if (m_cleanupOnDone) {
                clearCurrentState();
            }
        }

        public abstract void actionImpl();

        @Override
        public void hide()
        {
        }

        @Override
        public void show()
        {
        }
    }

    /**
     * One-shot state: it is cleared right after being shown, so it does not hold the current state.
     *
     *
     */
    public abstract class SinglePassUiState extends BaseState
    {
        /**
         * Set when show() finds no activity. checkStates() then rebuilds this same instance on its
         * next pass and tries again.
         */
        public boolean m_needRecreate;

        public SinglePassUiState()
        {
            super(false);
        }

        @Override
        public void actionImpl()
        {
        }

        @Override
        public boolean needRecreate()
        {
            return m_needRecreate;
        }

        @Override
        public void show()
        {
            // With an activity, the UI is shown once, then the state clears itself through the
            // worker, so it will not be shown again after rebinding.
            Activity activity = activity();
            if (activity != null) {
                m_needRecreate = false;
                showImpl(activity);
                changeState();
            } else {
                m_needRecreate = true;
            }
        }

        /**
         * Overridable so subclasses can change what follows showing. By default it clears this
         * state if it is still current.
         */
        public void changeState()
        {
            clearStateSync(this);
        }

        public abstract void showImpl(Activity activity);
    }

    /**
     * Finishes the bound activity
     *
     *
     */
    public class FinishActivityState extends SinglePassUiState
    {
        @Override
        public void showImpl(Activity activity)
        {
            // Finishing happens in showImpl(), so it only runs once an activity is bound.
            finish(activity);
        }
    }

    /**
     * Abstract class for callcack-based dialog
     *
     *
     */
    public abstract class DialogState extends AbstractState
    {
        /**
         * Built by recreate() from createDialog() and dropped by cleanup(). It may be null when
         * createDialog() had nothing to show.
         */
        public Dialog m_dialog;

        public Dialog dialog()
        {
            return m_dialog;
        }

        public boolean isShowing()
        {
            return m_dialog != null && m_dialog.isShowing();
        }

        /**
         * show() and hide() tolerate a null dialog, e.g. when createDialog() ran while unbound.
         */
        @Override
        public void show()
        {
            if (m_dialog != null) {
                m_dialog.show();
            }
        }

        @Override
        public void hide()
        {
            if (m_dialog != null) {
                m_dialog.dismiss();
            }
        }

        @Override
        public void recreate()
        {
            m_dialog = createDialog();
        }

        @Override
        public void cleanup()
        {
            m_dialog = null;
        }

        /**
         * Nothing to do on the worker; the dialog is built and shown from checkStates().
         */
        @Override
        public void doAction()
        {
            // Dialog doesn't need action, all actions must be bound to show()
        }

        public abstract Dialog createDialog();
    }

    /**
     * Adds message support
     *
     *
     */
    public class SyncMessageState extends DialogState
    {
        /**
         * Fields set together on the worker by showMessage() and read when the dialog is built.
         */
        public String m_message;
        public Runnable m_onClose;
        public boolean m_needRecreate;

        public void showMessage(final String message)
        {
            // The default close action just clears this state.
            showMessage(message, CLEAR_STATE_SYNC);
        }

        public void showMessage(final String message, final Runnable onClose)
        {
            // Applied on the worker: the message is set, a rebuild is flagged and the state
            // becomes current. Calling this again while the dialog is up therefore replaces it
            // with one carrying the new text.
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    m_message = message;
                    m_onClose = onClose;
                    m_needRecreate = true;
                    setupCurrentState();
                    notifyUI();
                }

            };
            AWorker.instance().addTask(task);
        }

        /**
         * Returns null when unbound or when the message is null or empty, so nothing is shown.
         * HTML tags are stripped first. Cancelling (e.g. with back) runs the same close action as
         * the dialog's own button path.
         */
        @Override
        public Dialog createDialog()
        {
            Activity activity = activity();
            Dialog dialog = null;
            if (activity != null && BaseUtils.isNotNull(m_message)) {
                dialog = createMessageDialog(activity, HtmlToText.removeTags(m_message), m_onClose);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        m_onClose.run();
                    }
                });
            }
            return dialog;
        }

        public Dialog createMessageDialog(Activity activity, String message, Runnable onClose)
        {
            return BaseUIUtil.createMessageDialog(activity, message, onClose);
        }

        @Override
        public void recreate()
        {
            // The flag is reset before rebuilding, so the next checkStates() does not rebuild
            // again.
            m_needRecreate = false;
            super.recreate();
        }

        @Override
        public boolean needRecreate()
        {
            return m_needRecreate;
        }

        /**
         * Clears only this instance, so closing an old message cannot clear a newer state.
         */
        public Runnable CLEAR_STATE_SYNC = new Runnable()
        {
            @Override
            public void run()
            {
                clearStateSync(SyncMessageState.this);
            }
        };

        public String message()
        {
            return m_message;
        }

        public Runnable onClose()
        {
            return m_onClose;
        }
    }

    public class UserMessageState extends SyncMessageState
    {
        public void showUserMessage(final String message)
        {
            // Passes the no-op runnable, so the wrapper below can always call run().
            showUserMessage(message, NULL_RUNNABLE);
        }

        public void showUserMessage(final String message, final Runnable onClose)
        {
            // The caller's action is wrapped: this state is cleared first, then the caller's
            // runnable runs.
            showMessage(message, new Runnable()
            {
                @Override
                public void run()
                {
                    clearStateSync(UserMessageState.this);
                    onClose.run();
                }
            });
        }
    }

    
    /**
     * Error dialog for a failed request. Closing it finishes the activity; discarding it (if allowed) only clears this state.
     *
     */
    public class FailedState extends UserMessageState
    {
        /**
         * Dialog id given to the error dialog builder. m_failureReason is the detail text;
         * m_allowDiscard decides whether a discard action is offered.
         */
        public final int m_dialogId;
        public String m_failureReason;
        public final boolean m_allowDiscard;

        public FailedState(final int dialogId)
        {
            this(dialogId, true);
        }
        
        public FailedState(final int dialogId, final boolean allowDiscard)
        {
            m_dialogId = dialogId;
            m_allowDiscard = allowDiscard;
        }
        
        
        /**
         * Closing the dialog clears the state (through showUserMessage) and then finishes the
         * bound activity, if one is still bound.
         */
        public void showMessage(final String message, final String failureReason)
        {
            m_failureReason  = failureReason;
            showUserMessage(message, new Runnable()
            {
                @Override
                public void run()
                {                    
                    Activity curActivity = activity(); 
                    if (curActivity != null) {
                        finish(curActivity);
                    }
                }
            });
        }
        
        @Override
        public Dialog createDialog()
        {
            DetailedErrorDialog dialog = null;
            final Activity activity = activity();
            if (activity != null) {
                AdvErrorDialogData data = new AdvErrorDialogData(message(), m_failureReason);
                // Discarding only clears this state and leaves the activity open. It is offered
                // only when m_allowDiscard is true.
                Runnable discardCallback = m_allowDiscard ? new Runnable() {
                    @Override
                    public void run()
                    {
                        clearStateSync(FailedState.this);
                    }
                } : null;
                // onClose() is the wrapped close action (clear, then finish).
                dialog = BaseUIUtil.createAdvErrorDialog(activity, m_dialogId, data, onClose(), discardCallback);
            }
            return dialog;
        }
    }

    public class HourglassState extends DialogState
    {
        public Runnable m_cancelCallback;
        public final boolean m_cancelable;
        public String m_message;

        /**
         * A progress indicator with no cancel callback; one can be set later through
         * cancelCallback().
         */
        public HourglassState(final boolean cancelable)
        {
            this(cancelable, null);
        }

        public HourglassState(final boolean cancelable, final Runnable cancelCallback)
        {
            this.m_cancelable = cancelable;
            this.m_cancelCallback = cancelCallback;
            // Default text is the localized wait string; setMessage() replaces it before the next
            // rebuild.
            m_message = L.getString(R.string.WAIT);
        }

        public void setMessage(String message)
        {
            m_message = message;
        }
        
        @Override
        public Dialog createDialog()
        {
            BaseProgressDialog progressDialog = null;
            Activity activity = activity();
            if (activity != null) {
                // The progress dialog uses the alert dialog theme resolved from the activity's
                // theme. When no activity is bound, the result is null and nothing is shown.
                final TypedValue tv = new TypedValue();
                activity.getTheme().resolveAttribute(R.attr.alertDialogTheme, tv, true);

                progressDialog = new BaseProgressDialog(activity, tv.resourceId);
                progressDialog.setMessage(m_message);
                progressDialog.setCancelable(m_cancelable);
                progressDialog.setOnCancelListener(CANCEL_CALLBACK);
                progressDialog.setIndeterminate(true);
            }

            return progressDialog;
        }

        public void cancelCallback(final Runnable cancelCallback)
        {
            m_cancelCallback = cancelCallback;
        }

        /**
         * The callback field is read when the cancel happens, so a callback set after the dialog
         * was built still takes effect.
         */
        public DialogInterface.OnCancelListener CANCEL_CALLBACK = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                if (m_cancelCallback != null) {
                    m_cancelCallback.run();
                }
            }
        };
    }

    public class TrackedCancellableState extends HourglassState
    {
        public boolean m_cancelled;
        /**
         * Always cancelable. Cancelling records the flag and clears this state, so the caller can
         * find out that the user gave up.
         */
        public TrackedCancellableState()
        {
            super(true);
            cancelCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    m_cancelled = true;
                    clearStateSync(TrackedCancellableState.this);
                }
            });
        }
        @Override
        public void doAction()
        {
            // Runs on the worker for each start, so a reused instance begins uncancelled.
            m_cancelled = false;
        }
        public boolean cancelled()
        {
            return m_cancelled;
        }
    }

    public class ToastState extends SinglePassUiState
    {
        public int m_duration;
        public String m_str;

        /**
         * Text comes from a localized resource. The no-argument constructor starts with an empty
         * text and duration 0, which is Toast.LENGTH_SHORT.
         */
        public ToastState(int resId, int duration)
        {
            m_str = L.getString(resId);
            m_duration = duration;
        }

        public ToastState()
        {
            m_str = "";
            m_duration = 0;
        }

        @Override
        public void showImpl(Activity activity)
        {
            Toast toast = createToast();
            toast.show();
        }

        public Toast createToast()
        {
            Activity activity = activity();
            // Built against the currently bound activity.
            return Toast.makeText(activity, m_str, m_duration);
        }

        /**
         * Sets text and duration, then starts the state. As a single-pass state, it shows the
         * toast once and clears itself.
         */
        public void showToast(String str, int duration)
        {
            m_str = str;
            m_duration = duration;
            startAction();
        }

    }

    public final class NonModalHourglassState extends HourglassState
    {
        public NonModalHourglassState(final boolean cancelable, final Runnable cancelCallback)
        {
            super(cancelable, cancelCallback);
        }

        @Override
        public Dialog createDialog()
        {
            // Reuses the themed progress dialog and only changes its window flags.
            Dialog dialog = super.createDialog();
            if (dialog != null) {
                Window dialogWindow = dialog.getWindow();
                // The dialog takes neither focus nor touches, so windows behind it stay usable
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }
            
            return dialog;
        }
    }
    
    /**
     * Hourglass whose cancel callback is set when the request starts.
     */
    public class MdRequestHourglassState extends HourglassState
    {
        public MdRequestHourglassState()
        {
            super(true);
        }

        /**
         * The cancel callback is set before starting, so it is in place when the dialog is built.
         */
        public void mdRequested(final Runnable cancelCallback) 
        {
            cancelCallback(cancelCallback);
            startAction();
        }
        
        /**
         * Clears this state only if it is still current.
         */
        public void clearState()
        {
            clearStateSync(this);
        }
    }

    public class CloseActivityHourglass extends HourglassState
    {
        public CloseActivityHourglass()
        {
            // Cancelling this hourglass finishes the bound activity.
            super(true, FINISH_ACTIVITY_TASK);
        }
    }

    public abstract class ButtonMessageState extends DialogState
    {
        public boolean m_suppressed;

        /**
         * The dialog is shown through ButtonMessage.showDialog(), and only when it is a
         * ButtonMessage. A null dialog is skipped.
         */
        @Override
        public void show()
        {
            if (dialog() instanceof ButtonMessage) {
                ((ButtonMessage) dialog()).showDialog();
            }
        }

        @Override
        public void hide()
        {
            // After dismissing, the managed dialog is also removed from its owner activity by id.
            super.hide();
            ButtonMessage dialog = (ButtonMessage) dialog();
            if (dialog != null) {
                Activity owner = dialog.getOwnerActivity();
                if (owner != null) {
                    owner.removeDialog(getDialogId());
                }
            }
        }

        @Override
        public void cleanup()
        {
            // The checkbox is saved as suppressed just before the dialog is dropped. This is
            // skipped while needRecreate() is true.
            ButtonMessage dialog = (ButtonMessage) dialog();
            if (dialog != null && !needRecreate()) {
                m_suppressed = dialog.isChecked();
            }
            super.cleanup();
        }

        public void suppressed(boolean flag)
        {
            m_suppressed = flag;
        }

        public boolean suppressed()
        {
            return m_suppressed;
        }

        public abstract int getDialogId();
    }

    public abstract class ConfirmationState extends SyncMessageState
    {
        /**
         * Each callback first clears this instance, then runs its hook. Clearing is keyed to this
         * instance, so a state started from inside the hook is not cleared.
         */
        public final Runnable m_okCallback = new Runnable()
        {
            @Override
            public void run()
            {
                clearStateSync(ConfirmationState.this);
                onOk();
            }
        };
        public final Runnable m_cancelCallback = new Runnable()
        {
            @Override
            public void run()
            {
                clearStateSync(ConfirmationState.this);
                onCancel();
            }
        };
        public final Runnable m_discardCallback = new Runnable()
        {
            @Override
            public void run()
            {
                clearStateSync(ConfirmationState.this);
                onDiscard();
            }
        };
        public final int m_positiveTextId;
        public final int m_negativeTextId;
        public int m_discardTextId;

        public ConfirmationState()
        {
            // Default labels are OK and Cancel. Integer.MAX_VALUE is passed on as the discard text
            // id.
            this(R.string.OK, R.string.CANCEL, Integer.MAX_VALUE);
        }

        public void discardTextId(int discardTextId)
        {
            m_discardTextId = discardTextId;
        }

        public ConfirmationState(int positiveTextId, int negativeTextId, int discardTextId)
        {
            this.m_positiveTextId = positiveTextId;
            m_negativeTextId = negativeTextId;
            m_discardTextId = discardTextId;
        }

        @Override
        public Dialog createDialog()
        {
            Dialog dialog = null;
            Activity activity = activity();
            // No dialog when unbound. The three callbacks come from the fields above, so each one
            // clears the state before its hook.
            if (activity != null) {
                dialog = createOKCancelDiscardDialog(activity, message(), m_positiveTextId, m_negativeTextId, m_discardTextId, m_okCallback,
                        m_cancelCallback, m_discardCallback);
            }

            return dialog;
        }

        public Dialog createOKCancelDiscardDialog(Activity activity, String message, int positiveTextId, int negativeTextId, int discardTextId,
                Runnable okCallback, Runnable cancelCallback, Runnable discardCallback)
        {
            return BaseUIUtil.createOKCancelDiscardDialog(activity, message, positiveTextId, negativeTextId, discardTextId, okCallback,
                    cancelCallback, discardCallback);
        }

        public abstract void onOk();

        public abstract void onCancel();

        /**
         * By default discarding only clears the state.
         */
        public void onDiscard()
        {

        }
    }
    
    public abstract class LoginUserMessageState extends UserMessageState {
        
        public BaseError m_errorReason;
        public Tooltip m_prodPaperInvalidTooltip;
        
        /**
         * The error is stored after recreateErrorIfNeeded(), so a wrong-password error may become
         * one that carries a reset link.
         */
        public void errorReason(BaseError errorReason) {
            m_errorReason = recreateErrorIfNeeded(errorReason);
        }
        
        public BaseError errorReason() {
            return m_errorReason;
        }
        
        /**
         * For either wrong-password code, when a reset URL is stored, it builds HTML text that
         * wraps the link markup around the translated text. Newlines become <br/>, and a new
         * ErrorReason keeps the code, internal text and visibility and adds the URL. In every
         * other case the original error is returned.
         */
        public final BaseError recreateErrorIfNeeded(final BaseError error) {
            final int ec = error.code();
            if (isWrongPasswordError(error)) {
                String pwdResetUrl = SharedPersistentStorage.instance().passwordResetUrl();
                if (BaseUtils.isNotNull(pwdResetUrl)) {
                    String text = CL.get(CL.INVALID_USR_OR_PWD_RESET_PWD, new Object[]{"<a href=\"" + pwdResetUrl + "\">", "</a>"});
                    text = text.replaceAll("\n", "<br/>");
                    String textForView = "<html>" + text + "</html>";
                    return new ErrorReason(ec, textForView, error.internalText(), error.canBeShown(), pwdResetUrl);
                }
            }
            return error;
        }

        /**
         * Returns no dialog when the impact build runs in a startup mode. For a prod/paper invalid
         * login, it builds a tooltip that show() displays instead of a dialog.
         */
        public Dialog createDialog() {
            if (AllowedFeatures.impactBuild() && AppStartupParamsMgr.currentMode() != null) {
                return null;
            }
            
            if (ServerErrorReason.isProdPaperInvalidLogin(errorReason())) {
                m_prodPaperInvalidTooltip = createProdPaperInvalidLoginTooltip();
                return null;
            }
            
            return super.createDialog();
        }
        
        /**
         * Wrong-password errors use a bottom sheet when TradingModes reports no real logon seen.
         * Otherwise the base message dialog is built. If the error has a URL, its label shows the
         * styled error text, and a link click cancels the dialog (running the close action) and
         * opens the URL.
         */
        public Dialog createMessageDialog(Activity activity, String message, Runnable onClose) {
            BaseError errorReason = m_errorReason;
            if (isWrongPasswordError(errorReason) && TradingModes.isNoRealLogonSeen(Config.INSTANCE.paperTradingLogonState())) {
                return createLoginErrorBottomSheetDialog(activity);
            }

            Dialog dialog = super.createMessageDialog(activity, message, onClose);
            if (errorReason != null && BaseUtils.isNotNull(errorReason.url())) {
                LinkTextView label = (LinkTextView) ((IconDialog) dialog).containerView().findViewById(R.id.label);
                label.setAutoLinkMask(0);
                label.setMovementMethod(LinkMovementMethod.getInstance());
                label.setText(BaseUIUtil.convertToStyledText(errorReason.text()), TextView.BufferType.SPANNABLE);
                label.linkClickCallback(() -> {
                    dialog.cancel();
                    BaseClient.instance().openUrl(errorReason.url(), false);
                },true);
            }
            return dialog;
        }
        
        @Override
        public void show() {
            // In a startup mode, the subclass may handle the error, and the dialog is shown only
            // if it does not. Otherwise a prepared tooltip is shown, or failing that the dialog.
            AppStartupParamsMgr.StartupMode currentMode = AppStartupParamsMgr.currentMode(); 
            if (currentMode != null) {
                if (!showLoginErrorInAppStartupMode(currentMode)) {
                    super.show();
                }
            } else if (m_prodPaperInvalidTooltip != null) {
                showProdPaperInvalidLoginTooltip(m_prodPaperInvalidTooltip);
            } else {
                super.show();
            }
        }
        
        @Override
        public void hide() {
            // The tooltip is dismissed as well as any dialog, since createDialog() may have chosen
            // either.
            if (m_prodPaperInvalidTooltip != null) {
                m_prodPaperInvalidTooltip.dismiss();
            }
            super.hide();
        }
        
        @Override
        public void cleanup() {
            // Drops the tooltip so the next rebuild decides afresh between a tooltip and a dialog.
            m_prodPaperInvalidTooltip = null;
            super.cleanup();
        }
        
        public final boolean isWrongPasswordError(final BaseError error) {
            // False for null. True for either the client invalid-user/password code or the server
            // invalid-user code.
            return (error != null && (error.code() == ErrorReason.INVALID_USR_OR_PWD.code()
                    || error.code() == ServerErrorReason.CONMAN_INVALID_USER.code()));
        }

        public abstract Tooltip createProdPaperInvalidLoginTooltip();
        
        /**
         * Called on state {@link AbstractState#show()}
         * when an app startup mode is set; returns true if the error was handled there.
         */
        public abstract boolean showLoginErrorInAppStartupMode(AppStartupParamsMgr.StartupMode currentMode);

        public abstract void showProdPaperInvalidLoginTooltip(Tooltip tooltip);
        public abstract Dialog createLoginErrorBottomSheetDialog(Activity activity);
    }
}
