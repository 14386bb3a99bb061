/*
 * Runs the homepage web app screen: each subscribe destroys any earlier URL logic, builds a new
 * one that composes the SSO URL and loads the page, registers a command with Control, and adds
 * pending-task and recurring-investment listeners, which onUnsubscribe removes again. Messages of
 * type "BT" from the web app record which sections have rendered, so a scroll request made before
 * its section exists is deferred and sent once it appears. Custom messages drive the native header
 * buttons, open the pending-tasks URL or open the trading-permission page. TelemetryInfo stamps
 * load stages and, once both the mount time and a feature-supplied threshold are known, sends at
 * most one heartbeat whose round trip and network type are logged. The handshake payload carries
 * the locally stored watchlist page ids.
 */
package com.lannelor.activity.homepage;

import account.IAccountRecInvDataUpdateListener;

import android.app.Activity;

import fenlemex.IWatchListData;

import com.lannelor.activity.contractdetails.TradingPermissionsTradingUtils;
import com.lannelor.activity.crypto.IHomePageNavigationActivity;
import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.WebappConfigureMenuState;
import com.lannelor.activity.melneno.messageprocessors.NativeHeaderProcessor;
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.quotes.QuotePageType;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.recurringinvestment.IRecurringInvestmentListener;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import command.ICommand;

import connect.HeartbeatMessage;

import control.Control;

import cqe.CQEManager;
import cqe.PendingTaskDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;

import messages.MessageProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseDeviceInfo;
import utils.BaseUrlLogic;
import utils.FeaturesHelper;
import utils.S;
import utils.StringUtils;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;
import melneno.WebDrivenCommand;
import melneno.WebDrivenDownloadPayload;
import melneno.WebDrivenHandshakePayload;

/**
 * Subscription for Homepage screen
 */
public class HomepageSubscription extends WebDrivenSubscription {

    /**
     * Unmodifiable and shared by all instances; handed out as-is by transmitToiServerActionsList.
     */
    public static final List s_transmitToiServerActionsList = Collections.unmodifiableList(Arrays.asList(
            "get_fyis",
            "get_accounts",
            "get_quote",
            "get_market_updates",
            "get_top_positions",
            "get_market_indices",
            "get_top_news",
            "get_top_portfolio_news",
            "get_wl_list",
            "save_settings_remote",
            "load_settings_remote",
            "get_crypto_watchlist"
    ));

    public WebDrivenCommand m_command;
    /**
     * Ids of the right header buttons this screen added, so removeRightButtons can remove exactly
     * those; being a set, a repeated id is stored once.
     */
    public final Set m_rightButtonCodes = new CopyOnWriteArraySet<>();
    /**
     * Replaced on every successful subscribe; the previous instance is destroyed first in
     * onSubscribeImpl and again in onUnsubscribe.
     */
    public RestWebAppUrlLogic m_restWebAppLogic;
    public String m_nativeHeaderTitle = "";
    public final HomepageNativeHeaderProcessor m_nativeHeaderProcessor = new HomepageNativeHeaderProcessor();
    /**
     * Changes arriving before the page has loaded are dropped; the current state is still pushed
     * after the handshake ack by onHandShakeAcknowledgeReceived.
     */
    public final CQEManager.CqePendingTasksListener m_pendingTasksListener =
            () -> {
                final IWebDrivenContextProvider provider = contextProvider();
                if (provider==null || !provider.pageLoaded())
                    return;
                sendPendingTasksChangedMessage();
            };

    /**
     * Account changes are forwarded only once the handshake is sent; before that, the feature flag
     * is sent from onHandShakeAcknowledgeReceived instead.
     */
    public final IAccountRecInvDataUpdateListener m_recInvListener = ()-> {
                if (isHandshakeSent()) {
                    setRecurringInvestmentFeature();
                }
            };

    public final IRecurringInvestmentListener m_recInvDataListener =
            ()->{
                if (isHandshakeSent()) {
                    updateRecurringInvestmentsWidget();
                }
            };

    /**
     * Sections the web app has reported as rendered; in this class only the crypto watchlist is
     * ever added, and the set is cleared on unsubscribe.
     */
    public final Set m_renderedSections;
    /**
     * Only one scroll can wait at a time; a later request for a section that is not rendered
     * overwrites an earlier one.
     */
    public IHomePageNavigationActivity.HomepageSection m_delayedScrollSection;
    /**
     * Null until a subscribe finds web app data, so each callback that uses it checks for null.
     */
    public TelemetryInfo m_telemetryInfo;


    public HomepageSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        m_renderedSections = new ConcurrentSkipListSet<>();
    }

    @Override
    public WebDrivenCommand.Type screenType() {
        return WebDrivenCommand.Type.HOMEPAGE;
    }

    @Override
    public WebDrivenHandshakePayload handshakePayload() {
        // Produces {"HOME":{"WLIDS":[...]}}; for pages with ids "A", null and "B",
        // BaseUtils.isNotNull filters the null and the array is ["A","B"].
        return new WebDrivenHandshakePayload(webAppVersion(), null) {
            @Override
            public void putExtrasToPayload(JSONObject payload) throws JSONException {
                final List pages = WatchlistToCcpStorageMgr.getPagesFromLocalStorage(QuotePageType.WATCHLIST);
                final JSONArray watchlistIds = new JSONArray();
                for (IWatchListData page : (List<IWatchListData>) pages) {
                    if (BaseUtils.isNotNull(page.pageId())) {
                        watchlistIds.put(page.pageId());
                    }
                }

                final JSONObject initstuff = new JSONObject();
                initstuff.put("WLIDS", watchlistIds);
                payload.put("HOME", initstuff);
            }
        };
    }

    @Override
    public void interceptTelemetry(JSONObject telemetryMessage) {
        // optString gives "" for a missing "a" key, so messages without it are ignored rather than
        // throwing.
        if (telemetryMessage != null && BaseUtils.equals("mounted", telemetryMessage.optString("a"))) {
            if (m_telemetryInfo != null) {
                m_telemetryInfo.onMounted();
            }
        }
    }

    @Override
    public String preProcessReceivedData(final JSONObject jo) {

        JSONObject data = null;
        try {
            // "P" is read before the type check, so a message missing "P" fails for every type and
            // ends in the catch, returning null.
            data = jo.getJSONObject("P");
            final String type = jo.getString("T");
            if ( logger().extLogEnabled() )
                logger().log( String.format( ".preProcessReceivedData: type=%s (data=%s)", type, StringUtils.obfuscateSensitiveDataForLog( jo.toString(), BaseUrlLogic.userName())));


            // Only "BT" messages pass their "P" object on as a string; every other type returns
            // null.
            if (S.equalsIgnoreCase(type, "BT")) {
                // getString throws when "action" is absent, which also lands in the catch and
                // returns null.
                final String action = data.getString("action");

                if (action.equals("crypto_watchlist")) {
                    m_renderedSections.add(IHomePageNavigationActivity.HomepageSection.CryptoWatchlist);
                }
                // Runs on every BT message, so a deferred scroll fires as soon as its section has
                // been recorded.
                recheckDelayedScroll();

            } else {
                data = null;
            }
        }
        catch (JSONException e) {
            data = null;
            logger().err(".preProcessReceivedData" + e.getMessage() );
        }

        return data != null? data.toString() : null;
    }


    /**
     * Sends the pending section's action on the UI thread after 500 ms and clears the field at
     * once, so it fires only once; the action is copied to a local because the lambda runs after
     * the clear.
     */
    public void recheckDelayedScroll() {

        if (m_delayedScrollSection != null && m_renderedSections.contains(m_delayedScrollSection)) {
            final String action = m_delayedScrollSection.action();
            logger().debug(".recheckDelayedScroll sending delayed message to webapp " + action);
            runOnUIThread(() -> directSendMessageToWebApp(action), 500L);
            m_delayedScrollSection = null;
        }
    }


    @Override
    public void onHandShakeAcknowledgeReceived() {
        super.onHandShakeAcknowledgeReceived();

        final CQEManager manager = CQEManager.getInstance();
        // Valid pending tasks are pushed now because the listener skipped them while the page was
        // not loaded.
        if (manager.portalPendgingTaskDescriptor().isValid())
            sendPendingTasksChangedMessage();
        setRecurringInvestmentFeature();
    }

    @Override
    public void onPageFinished(String url) {
        super.onPageFinished(url);

        // A page load closes the configure menu and removes the right buttons, so no stale "done"
        // button stays in the header.
        if (configureMenuModel().isOpen()) {
            configureMenuModel().setConfigureMenuOpenedState(WebappConfigureMenuState.CLOSED);
            m_nativeHeaderProcessor.removeRightButtons();
        }
    }

    @Override
    public boolean errorHandle(int reason, String description) {
        // Always reports the error as handled, including when no context provider exists and only
        // a log line is written.
        final IWebDrivenContextProvider provider = contextProvider();
        if (provider == null) {
            logger().err(".errorHandle: no consumer found");
            return true;
        }
        IWebDrivenContextProvider.processError(reason, description, provider);
        return true;
    }

    @Override
    public String fileName() {
        return null;
    }

    @Override
    public WebDrivenDownloadPayload initialDownloadPayload() {
        return null;
    }

    @Override
    public List transmitToiServerActionsList() {
        return s_transmitToiServerActionsList;
    }

    @Override
    public String preProcessCustomSentData(JSONObject payload, String type) {

        // An SSO validation failure signs the user off and stops all other handling of the
        // message; every path returns null.
        if (handleSsoValidationFailed(type)) {
            signOff();
            return null;
        }

        if (BaseUtils.equals("native_header", type))
            runOnUIThread(() -> m_nativeHeaderProcessor.run(payload));
        else if ("open_pending_tasks".equals(type))
            BaseUIUtil.invokeInUiThreadIfNeeded( () ->{
                // The descriptor is read again on the UI thread, so the URL opened is the one
                // current at that moment.
                final PendingTaskDescriptor descr = CQEManager.getInstance().portalPendgingTaskDescriptor();
                if (descr.isValid())
                    openCQEUrl(descr.URL());
                else
                    logger().err(".preProcessCustomSentData can't open URL. Pending task descriptor is wrong");
            });
        else if("add_trading_permission".equals(type)){
            openTradingPermissionPage(payload);
        }
        else
            logger().warning(".preProcessCustomSentData unknown action '" + type + "': " + payload.toString());

        return null;
    }

    /**
     * Does nothing when no activity is attached; expects {"data":{"secType":...}}, so
     * {"data":{"secType":"OPT"}} opens the page with params {sectype=OPT}, and a missing "data"
     * object is logged as a parse error.
     */
    public final void openTradingPermissionPage(JSONObject data) {
        Activity activity = activity();
        if(activity != null) {
            BaseTwsPlatform.invokeInUIThread(() -> {
                try {
                    final String secType = data.getJSONObject("data").optString("secType");
                    if(BaseUtils.isNotNull(secType)){
                        Map<String, String> eventParams = new HashMap<>();
                        eventParams.put("sectype",secType);

                        TradingPermissionsTradingUtils.openEnableTradingPage(activity, eventParams);
                    }
                    else{
                        S.err("secType was not provided for add_trading_permission action");
                    }
                } catch (JSONException e) {
                    S.err("Error during parsing add_trading_permission action.", e);
                }
            });
        }
    }

    @Override
    public boolean isReadyToSubscribe() {
        // The GUI binding is checked first, so the superclass check runs only once the GUI is
        // bound.
        return isGUIAlreadyBinded() && super.isReadyToSubscribe();
    }

    @Override
    public void onSubscribeImpl() {
        // Destroys the URL logic left from an earlier subscribe so only one instance stays alive.
        if (m_restWebAppLogic != null) {
            m_restWebAppLogic.destroy();
        }
        final RestWebAppDescriptor descr = restWebAppDescriptor();
        final RestWebAppDataHolder holder = descr != null ? descr.restWebAppDataHolder() : null;
        // Without web app data nothing is loaded and no command is set, yet the listeners below
        // are still registered.
        if (holder != null) { // If web app data is ready
            m_telemetryInfo = new TelemetryInfo();
            m_telemetryInfo.onStartLoad(holder.baseUrl());
            // Cleared before loading so the new page must complete its own handshake.
            m_handShakeAckReceived.set(false);
            m_restWebAppLogic = new HomepageUrlLogic(this, RestWebAppType.HOMEPAGE, m_telemetryInfo);
            m_restWebAppLogic.composeUrlAndLoadWebapp();
            // The instance id must exist before createCommand, which builds the command from
            // instanceId() and keeps it in m_command for onUnsubscribe.
            initInstanceId();
            Control.instance().setCommand(createCommand());

            // Feature arrival supplies the telemetry threshold; the callback null-checks because
            // m_telemetryInfo can be replaced meanwhile.
            FeaturesHelper.instance().requestFeaturesIfNeeded(() -> {
                if (m_telemetryInfo != null) {
                    m_telemetryInfo.onFeaturesReceived();
                }
            });
        }
        // Registered on every subscribe and removed in onUnsubscribe, keeping the pairing
        // balanced.
        CQEManager.getInstance().addPendingTaskChangeListener(m_pendingTasksListener);
        RecurringInvestmentManager.instance().addRecurringInvestmentsAccountListener(m_recInvListener);
        RecurringInvestmentManager.instance().addRecurringInvestmentsDataListener(m_recInvDataListener);
    }

    @Override
    public void doHandshake() {
        super.doHandshake();
        if (m_telemetryInfo != null ) {
            m_telemetryInfo.onJsInjected();
        }
    }

    private WebDrivenCommand createCommand() {
        m_command = new WebDrivenCommand(processor(), instanceId(), screenType().type());
        return m_command;
    }

    public final RestWebAppDescriptor restWebAppDescriptor() {
        return RestWebAppDescriptor.byType(RestWebAppType.HOMEPAGE);
    }

    public String nativeHeaderTitle() {
        return m_nativeHeaderTitle;
    }

    /**
     * Sends the section's action immediately when rendered; otherwise stores it for
     * recheckDelayedScroll.
     */
    public void scrollToSection(IHomePageNavigationActivity.HomepageSection sectionName) {

        if (m_renderedSections.contains(sectionName)) {
            logger().debug(".scrollToSection " + sectionName.name());
            directSendMessageToWebApp(sectionName.action());
        } else {
            m_delayedScrollSection = sectionName;
        }
    }

    @Override
    public void onUnsubscribe() {
        // Undoes the subscribe steps and clears scroll state before the superclass runs last.
        CQEManager.getInstance().removePendingTaskChangeListener(m_pendingTasksListener);

        RecurringInvestmentManager.instance().removeRecurringInvestmentsAccountListener(m_recInvListener);
        RecurringInvestmentManager.instance().removeRecurringInvestmentsDataListener(m_recInvDataListener);
        Control.instance().unsetCommand(m_command);

        if (m_restWebAppLogic != null) {
            m_restWebAppLogic.destroy();
        }

        m_delayedScrollSection = null;

        m_renderedSections.clear();

        super.onUnsubscribe();
    }


    /**
     * Returns false when no URL logic exists, i.e. before any subscribe found web app data.
     */
    public boolean handleSsoValidationFailed(String type) {


        if (m_restWebAppLogic == null)
            return false;

        return m_restWebAppLogic.handleSsoValidationFailed(type, contextProvider());
    }

    /**
     * Keeps only the "COD_CONFIG_DONE" right button; other buttons are ignored, and update, empty
     * and missing notifications all clear the buttons.
     */
    public class HomepageNativeHeaderProcessor extends NativeHeaderProcessor {

        @Override
        public void onConfigPage(Boolean flag) {
            // A null flag unboxes to false, giving CLOSED.
            configureMenuModel().setConfigureMenuOpenedState(S.safeUnbox(flag, false)
                    ? WebappConfigureMenuState.HOME_SHORTCUTS
                    : WebappConfigureMenuState.CLOSED);
        }

        @Override
        public void onRightButton(String id, String title, String icon) {
            if ("COD_CONFIG_DONE".equals(id)) {
                addRightButton(id, title, icon);
            }
        }


        @Override
        public void onRightButtonsUpdate() {
            removeRightButtons();
        }


        @Override
        public void onEmptyRightButtons() {
            removeRightButtons();
        }


        @Override
        public void onMissingRightButtons() {
            removeRightButtons();
        }

        @Override
        public void onTitle(String title) {
            m_nativeHeaderTitle = title;
        }

        /**
         * Removes the tracked buttons from the title before clearing the set, since removal needs
         * the ids.
         */
        public void removeRightButtons() {
            removeTitleButtons(m_rightButtonCodes);
            m_rightButtonCodes.clear();
        }

        public final void addRightButton(String id, String title, String icon) {
            addTitleButton(title, id, icon);
            m_rightButtonCodes.add(id);
        }
    }


    @Override
    public String loggerName() {
        return "HomepageSubscription";
    }

    /**
     * Sends {"action":"has_pending_tasks","data":{"flag":true,"button":...,"message":...}} when
     * valid, or just {"flag":false} otherwise.
     */
    public final void sendPendingTasksChangedMessage() {

        final CQEManager manager = CQEManager.getInstance();
        final PendingTaskDescriptor descr = manager.portalPendgingTaskDescriptor();
        final boolean pendingTaskExistenceFlag = descr.isValid();
        try {
            JSONObject payload = new JSONObject().put("flag", pendingTaskExistenceFlag);

            if (pendingTaskExistenceFlag) {

                payload
                        .put("button", descr.linkCaption())
                        .put("message", descr.message());
            }


            directSendMessageToWebApp(new JSONObject()
                    .put("action", "has_pending_tasks")
                    .put("data", payload));
        }
        catch (JSONException e) {
            logger().err( ".sendPendingTasksChangedMessage Pending task parsing error occurred.", e);
        }

    }

    /**
     * Sends only when the account is eligible; nothing is sent for ineligible accounts, so the web
     * app never receives false.
     */
    public final void setRecurringInvestmentFeature() {
        if (RecurringInvestmentManager.instance().isCurrentAccountEligibleForRecurringInvestments()) {
            try {
                JSONObject payload = new JSONObject().put("recurringInvestmentAllowed", true);
                directSendMessageToWebApp(new JSONObject()
                        .put("action", "set_recurring_investment_feature")
                        .put("data", payload));

            } catch (JSONException e) {
                logger().err(".setRecurringInvestmentFeature json error occurred.", e);
            }
        }
    }

    /**
     * Same eligibility check; the message carries only the action, with no data.
     */
    public final void updateRecurringInvestmentsWidget() {
        if (RecurringInvestmentManager.instance().isCurrentAccountEligibleForRecurringInvestments()) {
            try {
                directSendMessageToWebApp(new JSONObject()
                        .put("action", "recurringInvestmentUpdated"));

            } catch (JSONException e) {
                logger().err(".setRecurringInvestmentFeature json error occurred.", e);
            }
        }
    }

    /**
     * Records timestamps for one page load; a new instance is made per subscribe, so m_sent limits
     * heartbeats to one per load.
     */
    public class TelemetryInfo {

        public long m_startTimestamp;
        public long m_heartbeatTimestamp;
        public long m_mountedTimestamp;
        public boolean m_sent;
        /**
         * Integer.MAX_VALUE means no threshold is known yet and blocks sending; debug mode sets -1
         * so any non-negative load time exceeds it.
         */
        public int m_threshold = Integer.MAX_VALUE;
        public String m_webAppUrl;

        public void onStartLoad(final String loadUrl) {
            m_startTimestamp = System.currentTimeMillis();
            logger().debug("TI: onStartLoad loadUrl=" + loadUrl + "; startTimestamp=" + m_startTimestamp);
            Control.instance().getTelemetryManager().onWebAppLoggingEvent("HomepageWebapp", "sso authorization");
        }

        public void onSsoAuthorization(final String webAppUrl) {
            m_webAppUrl = webAppUrl;
            logger().debug("TI: onSsoAuthorization webAppUrl=" + webAppUrl + "; ssoAuthTimestamp=" + System.currentTimeMillis());
            Control.instance().getTelemetryManager().onWebAppLoggingEvent("HomepageWebapp", "open url: " + webAppUrl);
        }

        public void onJsInjected() {
            logger().debug("TI: onJsInjected jsInjectedTimestamp=" + System.currentTimeMillis());
            Control.instance().getTelemetryManager().onWebAppLoggingEvent("HomepageWebapp", "JavaScript injection");
        }

        public void onMounted() {
            m_mountedTimestamp = System.currentTimeMillis();
            logger().debug("TI: onMounted mountedTimestamp=" + m_mountedTimestamp);
            sendTelemetryIfNeeded();
        }

        public void onFeaturesReceived() {
            final FeaturesHelper features = FeaturesHelper.instance();
            final boolean homepageDebugAllowed = features.homepageDebugAllowed();
            final boolean homepageTresholdAllowed = features.homepageTresholdAllowed();
            final Integer thresholdValue = features.homepageTreshold();

            logger().debug("TI: onFeaturesReceived homepageDebug=" + homepageDebugAllowed + "; hasThreshold=" + homepageTresholdAllowed + "; thresholdValue=" + thresholdValue);

            if (homepageDebugAllowed) {
                m_threshold = -1;
            } else if (homepageTresholdAllowed && thresholdValue != null && thresholdValue != 0) {
                m_threshold = thresholdValue;
            }

            sendTelemetryIfNeeded();
        }

        /**
         * Called from both onMounted and onFeaturesReceived, so whichever arrives second can
         * trigger it; synchronized plus m_sent keep the send to one. With start 1000 and mounted
         * 4500, the load time is 3500: a threshold of 3000 sends, 4000 does not.
         */
        public final synchronized void sendTelemetryIfNeeded() {
            final long loadingTime = m_mountedTimestamp - m_startTimestamp;

            logger().debug("TI: sendTelemetryIfNeeded sent=" + m_sent + "; mountedTimestamp=" + m_mountedTimestamp + "; threshold=" + m_threshold + "; loadingTime=" + loadingTime);

            if (!m_sent && m_mountedTimestamp != 0 && m_threshold != Integer.MAX_VALUE && loadingTime > m_threshold) {
                m_sent = true;
                // Stamped just before sending so onHeartbeatReceived can measure the round trip.
                m_heartbeatTimestamp = System.currentTimeMillis();

                logger().debug("TI:   send HeartbeatMessage heartbeatTimestamp=" + m_heartbeatTimestamp);

                final HeartbeatMessage heartbeatMessage = HeartbeatMessage.createRequest();
                Control.instance().sendMessage(heartbeatMessage, new ICommand() {
                    @Override
                    public void process(MessageProxy proxy) {
                        onHeartbeatReceived();
                    }
                });
            }
        }

        public void onHeartbeatReceived() {
            try {
                final long heartbeatMs = System.currentTimeMillis() - m_heartbeatTimestamp;

                logger().debug("TI: onHeartbeatReceived heartbeat=" + heartbeatMs);

                BaseDeviceInfo.instance().logRadioInfo();
                // Yields e.g. "signal=<network type>|heartbeat=120|webapp_url=<url>"; the URL
                // reads "null" if SSO authorization was never reported.
                String report = "signal=" + BaseDeviceInfo.instance().networkType()
                        + "|"
                        + "heartbeat=" + heartbeatMs;

                report += "|webapp_url=" + m_webAppUrl;

                logger().debug("TI: REPORT: " + report);

                Control.instance().getTelemetryManager().onWebAppLoggingEvent("HomepageWebapp", report);
            } catch (Exception e) {
                // Catches everything so a telemetry failure stays inside this callback.
                logger().err("onHeartbeatReceived error: " + e, e);
            }
        }

    }


    /**
     * Adds telemetry and a configure flag to the combinator link URL logic; the SSO stage is
     * logged before the superclass handles the parameters.
     */
    public static class HomepageUrlLogic extends CombinatorLinkRequesterURLLogic {

        public final TelemetryInfo m_telemetryInfo;

        public HomepageUrlLogic(RestWebAppUrlLogic.IRestWebappProvider provider, RestWebAppType restWebAppType, TelemetryInfo telemetryInfo) {
            super(provider, restWebAppType, null);
            m_telemetryInfo = telemetryInfo;
        }

        @Override
        public void onSsoParamsReceived(RestWebAppSsoParamsMgr.SsoResponseParamsHolder holder, boolean fromServerFlag) {
            // Runs before the superclass so the URL is recorded and its telemetry event logged
            // before loading continues.
            m_telemetryInfo.onSsoAuthorization(baseUrl());
            super.onSsoParamsReceived(holder, fromServerFlag);
        }

        @Override
        public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoResponseParamsHolder holder) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder builder = super.composeURL(holder);
            // Adds allowConfigure=true only when the homepage config screen feature is allowed;
            // otherwise the URL is unchanged.
            if (Control.instance().allowedFeatures().allowHomepageConfigScreen()) {
                BaseUrlLogic.appendParam(builder, "allowConfigure", Boolean.TRUE);
            }
            return builder;
        }

        @Override
        public boolean allowSkipWebAppSsoForDemo() {
            return IWebDrivenContextProvider.allowSkipSSOCommonCondition();
        }

        @Override
        public String loggerName() {
            return "HomepageUrlLogic";
        }

    }


}
