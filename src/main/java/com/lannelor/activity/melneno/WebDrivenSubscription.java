/*
 * Connects a web app running in a WebView with the native screen and with a server message
 * channel. On subscribe it starts a session and asks the server for the web app file. The inner
 * IServerInitialDownloadProcessor receives the "DL" reply, stores the file and loads its URL
 * through the bound IWebDrivenContextProvider, then forwards later server messages to the page.
 * Messages from the page enter through send(String): preProcessSentData either turns them into a
 * string for the server or handles them natively (dialogs, toolbar buttons, market data,
 * watchlists, sharing). When no UI is bound, incoming messages wait in m_unConsumedMessages and
 * page loads wait in m_delayedLoadingData. Outgoing messages wait in m_unsentWebappMessages until
 * the handshake is acknowledged; binding a provider replays these queues.
 */
package com.lannelor.activity.melneno;

import account.Account;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.ITwsToolbarAccessor;
import com.lannelor.activity.base.IWebAppBackButtonProcessor;
import com.lannelor.activity.calendar.CalendarActivity;
import com.lannelor.activity.performancedetails.PerformanceDetailsBottomSheetDialogFragment;
import com.lannelor.activity.quotes.QuotesSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.impact.contractdetails3.components.OptionsUserCapabilitiesHelper;
import com.lannelor.impact.dialogs.openaccount.ImpactNonClientOpenAccountBottomSheetDialog;
import com.lannelor.impact.options.ImpactOptionChainSubscription;
import com.lannelor.impact.options.details.ImpactOptionDetailBottomSheetFragment;
import com.lannelor.impact.promo.ImpactPromoWebAppType;
import com.lannelor.shared.account.oe2.Oe2AccountBottomSheetDialogFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.orders.BaseConfirmationDialogData;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.IOptionsUserCapabilitiesHelper;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.ButtonMessage;
import com.lannelor.shared.orders.swap.SwapBottomSheetDialogFragment;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ssoserver.SsoProdUserSelector;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.component.IPrivacyModeHolder;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.MobileTool;
import com.lannelor.shared.util.OrdersTradesIntentBuilder;
import com.lannelor.shared.util.TwsThemeUtils;
import com.lannelor.shared.web.DynamicWebAppParams;
import com.lannelor.shared.web.JSInjector;
import com.lannelor.shared.web.OpenDownloadedContentBcastReceiver;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.google.android.material.snackbar.Snackbar;

import contract.ConidEx;
import contract.ContractDetails;
import contract.ContractDetailsOpenLogic;
import contract.SecType;

import control.AllowedFeatures;
import control.Control;
import control.IRecordListener;
import control.MktDataChangesSet;
import control.Record;
import control.ServerReportablePromptMessagesCache;
import control.Side;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import messages.BaseMessage;
import messages.MessageProxy;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telemetry.TelemetryUtils;

import utils.AdvErrorDialogData;
import utils.Base64;
import utils.BaseLinkUtil;
import utils.CoreSettings;
import utils.PairData;
import utils.S;
import utils.StringUtils;

import melneno.IJSONProcessor;
import melneno.WebDrivenCommand;
import melneno.WebDrivenDownloadPayload;
import melneno.WebDrivenFilePayload;
import melneno.WebDrivenHandshakePayload;
import melneno.WebDrivenHttpRequester;
import melneno.WebDrivenUrlHolder;

/**
 * Subclasses must supply fileName, handshakePayload, preProcessReceivedData and screenType. Most
 * other methods are hooks that by default do nothing or return null. The constructor registers the
 * instance with the subscription manager unless the key is SubscriptionKey.NULL.
 */
public abstract class WebDrivenSubscription extends StatefullSubscription implements RestWebAppUrlLogic.IRestWebappProvider, IOptionsUserCapabilitiesHelper {

    /**
     * Attached to the owning fragment in preBind(IBaseFragment), so the menu model can reach the
     * UI that is currently bound.
     */
    public final WebAppConfigureMenuModel m_configureMenuModel = new WebAppConfigureMenuModel(this);

    /**
     * The bound UI that owns the WebView. It is null while no fragment is attached; incoming
     * messages and page loads are then parked and replayed by contextProvider(provider).
     */
    public IWebDrivenContextProvider m_contextProvider;
    public Account m_account;
    public String m_activityClassName;

    /**
     * Holds Message objects that arrived from the server while m_contextProvider was null.
     * contextProvider(provider) drains it in arrival order, and onSubscribeImpl clears it at the
     * start of every session.
     */
    public ConcurrentLinkedQueue m_unConsumedMessages = new ConcurrentLinkedQueue();
    /**
     * Outgoing page messages held back by send(JSONObject) because no UI is bound or the handshake
     * is not yet acknowledged. sendWebappQueuedMessages flushes it on the first acknowledgement
     * and on fragment bind.
     */
    public ConcurrentLinkedQueue<JSONObject> m_unsentWebappMessages = new ConcurrentLinkedQueue<>();
    /**
     * Set by onPageFinished. contextProvider(provider) uses it to reload the same page when a new
     * UI binds to a subscription that is already running.
     */
    public String m_lastLoadedURL;
    /**
     * Tells the processor which download reply it is waiting for. onSubscribeImpl sets INITIAL,
     * and the processor resets it to NONE after consuming one "DL" reply. While it is NONE, every
     * server message is forwarded to the page.
     */
    public DownloadType m_downloadStarted = DownloadType.NONE;
    /**
     * The HTTP task started by httpRequest. Its timeout runnable or onUnsubscribe cancels it, and
     * a completed request sets it back to null.
     */
    public WebDrivenHttpRequester m_requesterTask;
    /**
     * Set on every message the page sends through send(String), and cleared by
     * sendBackPressToWebApp. A caller can read it afterwards to learn whether the page replied to
     * a back press.
     */
    public final AtomicBoolean m_gotCallBackFromWebApp = new AtomicBoolean();
    /**
     * Lazily created URL-opening state, reused across calls by urlOpenImpl.
     */
    public OpenUrlState m_openUrlState;
    /**
     * Reused by openAccountScreen(String) for account deposit and withdraw actions.
     */
    public OpenSSOUrlState m_openSsoUrlState;
    public OpenCQEUrlState m_openCQEUrlState;
    public OpenFileState m_openFileState;
    /**
     * The prompt dialog most recently created by showDialog, returned by promptDialog().
     */
    public ButtonMessage m_promptDialog;
    /**
     * Request ID that tags this session on the server channel. initInstanceId replaces it on every
     * subscribe, and every webDrivenMessage and the command unregistration carry it.
     */
    public String m_instanceId;

    /**
     * Makes iServerHandshakeImpl send the handshake at most once; signOff and resetHandShakeSent
     * clear it so it can be sent again.
     */
    public final AtomicBoolean m_handShakeSent = new AtomicBoolean(false);
    /**
     * Set when the server answers with an "HS" or "IN" message. Until then, send(JSONObject)
     * queues outgoing messages for web app types that interact with the server, and privacy mode
     * messages are held back.
     */
    public final AtomicBoolean m_handShakeAckReceived = new AtomicBoolean(false);
    /**
     * Snapshot of the dynamic web app parameters, taken in onSubscribe and after each
     * updateDynamicParams, so the next injection includes only the values that changed.
     */
    public Map m_dynamicParams;
    /**
     * Maps each market data Record to its WebAppRecordListener. It is created on the first
     * subscription request and kept through unsubscribe, so subscribeRecords can reattach the same
     * listeners on the next subscribe.
     */
    public Map m_subscribedRecords;

    /**
     * URL holder parked by loadWebApp when no consumer was bound; loadDelayedDataIfNeeded loads it
     * on the next bind.
     */
    public WebDrivenUrlHolder m_delayedLoadingData;
    public BroadcastReceiver m_privacyModeReceiver;
    public final IntentFilter m_privacyModeFilter = new IntentFilter("com.lannelor.PRIVACY_MODE_ACTION");
    /**
     * Guards against registering the privacy mode receiver twice and against unregistering it when
     * it was never registered.
     */
    public boolean m_privacyModeRegistered;

    /**
     * Button title keyed by button code, with m_iconButtons holding the icon code under the same
     * key. Insertion order is kept, so restoreTitleState rebuilds the toolbar in the order the
     * buttons were first added.
     */
    public final Map m_titleButtons = new LinkedHashMap();
    public final Map m_iconButtons = new LinkedHashMap();
    /**
     * Stored by httpLoadingErrorCode and reset to null at the start of every subscribe.
     */
    public Integer m_httpLoadingErrorCode;

    /**
     * Used as a filter for DynamicWebAppParams.asMap, so sendPrivacyModeMessage injects only the
     * privacy mode parameter.
     */
    public static final List s_privacyModeInjection = Collections.singletonList(DynamicWebAppParams.PRIVACY_MODE);
    /**
     * Keys that sendAnalyticsReport leaves out of the parameters it passes to Analytics.logEvent.
     */
    public static final List ANALYTICS_IGNORE = Arrays.asList("t", "sstm", "wa_session", "ibtelemetry", "kochava");

    /**
     * Tells contextProvider(provider) which consume method replays a parked server message.
     */
    public enum MsgType {
        INITIAL_FILE_DOWNLOAD, FILE_DOWNLOAD, SIMPLE
    }

    /**
     * Left toolbar icon choices, each mapped to a toolbar navigation drawable.
     */
    public enum LeftIconType {
        BACK("BACK") {
            @Override
            public TwsToolbar.NavDefaultDrawable navDrawable() {
                return TwsToolbar.NavDefaultDrawable.BACK;
            }
        }, CLOSE("CLOSE") {
            @Override
            public TwsToolbar.NavDefaultDrawable navDrawable() {
                return TwsToolbar.NavDefaultDrawable.CLOSE;
            }
        };

        private final String m_codeName;

        LeftIconType(String name) {
            m_codeName = name;
        }

        /**
         * Linear scan over values(); an unknown or null code name gives null.
         */
        public static LeftIconType getByCodeName(String codeName) {
            return Arrays.stream(values()).filter(type -> BaseUtils.equals(codeName, type.m_codeName)).findFirst().orElse(null);
        }

        public abstract TwsToolbar.NavDefaultDrawable navDrawable();
    }

    /**
     * Icons for toolbar buttons that the page adds by code name. Each "-ED" variant uses the same
     * drawable as its base and only overrides tintAttr to the accent colour, so the two states
     * differ only in tint.
     */
    public enum TitleIconType {
        FOLLOW("FOLLOW", R.drawable.ic_star),
        FOLLOWED("FOLLOWED", R.drawable.ic_star) { @Override public int tintAttr() { return R.attr.colorAccent; } },
        SAVE("SAVE", R.drawable.ic_melneno_title_save),
        SAVED("SAVED", R.drawable.ic_melneno_title_save) { @Override public int tintAttr() { return R.attr.colorAccent; } },
        /**
         * MORE uses the overflow button width; every other type gets the standard action button
         * width through the two-argument constructor.
         */
        MORE("MORE", R.drawable.tws_toolbar_menu, R.dimen.abc_action_button_min_width_overflow_material),
        BOOKMARK("BOOKMARK", R.drawable.ic_melneno_title_bookmark),
        BOOKMARKED("BOOKMARKED", R.drawable.ic_melneno_title_bookmark) { @Override public int tintAttr() { return R.attr.colorAccent; } },
        SEARCH("SEARCH", R.drawable.ic_melneno_title_search),
        MORELIKETHIS("MORELIKETHIS", R.drawable.ic_melneno_title_morelikethis),
        LESSLIKETHIS("LESSLIKETHIS", R.drawable.ic_melneno_title_lesslikethis),
        ABOUTSOURCE("ABOUTSOURCE", R.drawable.ic_melneno_title_aboutthissource),
        MATCHING("MATCHING", R.drawable.ic_melneno_title_matching),
        FEEDBACK("FEEDBACK", R.drawable.ic_impact_feedback_like);

        private final String m_codeName;
        private final int m_icon;
        private final int m_width;

        TitleIconType(String name, int icon) {
            this(name, icon, R.dimen.abc_action_button_min_width_material);
        }

        TitleIconType(String name, int icon, int width) {
            m_codeName = name;
            m_icon = icon;
            // The width resource is converted to pixels once, when the enum constant is created,
            // and width() returns that cached value.
            m_width = L.getDimensionPixels(width);
        }

        public int icon() { return m_icon; }
        public int width() { return m_width; }
        /**
         * Same lookup as LeftIconType; an unknown or null code gives null, and addTitleButton then
         * shows a text button instead.
         */
        public static TitleIconType getByCodeName(String codeName) {
            return Arrays.stream(values()).filter(type -> BaseUtils.equals(codeName, type.m_codeName)).findFirst().orElse(null);
        }
        /**
         * Default tint attribute; the "-ED" variants override it with the accent colour.
         */
        public int tintAttr() { return R.attr.icon_tint; }
    }

    /**
     * A server message parked while no UI is bound, together with the kind of consumption it needs
     * when it is replayed.
     */
    public class Message {
        public JSONObject m_obj;
        public MsgType m_type;

        public Message(MsgType type, JSONObject obj) {
            m_obj = obj;
            m_type = type;
        }

        public JSONObject obj() {
            return m_obj;
        }

        public MsgType type() {
            return m_type;
        }
    }

    /**
     * m_processor and m_messageState are final and are set here, so the processor exists before
     * onSubscribeImpl hands it to webDrivenInitialMessage.
     */
    public WebDrivenSubscription(SubscriptionKey key) {
        super(key);
        if (!SubscriptionKey.NULL.equals(key)) SharedFactory.getSubscriptionMgr().setSubscription(this);
        m_messageState = new ToastState();
        m_processor = new IServerInitialDownloadProcessor();
    }

    /**
     * Passed as the encryption flag with every webDrivenMessage and with the initial download
     * request; subclasses return true to have outgoing traffic encrypted.
     */
    public boolean encryptOutgoingTraffic() {
        return false;
    }

    /**
     * Key and value used by putEncryptedUsernameIntoJSON; the key is always "user".
     */
    public static Pair getUserName() {
        return new Pair<>("user", Client.instance().userNameToEncrypt());
    }

    public WebAppConfigureMenuModel configureMenuModel() {
        return m_configureMenuModel;
    }

    public abstract String fileName();

    /**
     * Returns the string that processSaveSettingsLocal stored under storageKey(). It is null when
     * the key is null or nothing has been stored.
     */
    public String localSettings() {
        String storageKey = storageKey();
        return BaseUtils.isNotNull(storageKey) ? Config.INSTANCE.getStr(storageKey, null) : null;
    }

    public IWebDrivenContextProvider contextProvider() { return m_contextProvider; }

    /**
     * Setting a non-null provider first replays every parked server message in arrival order, so
     * the page gets them before any reload. A JSON error on one message is logged and the loop
     * goes on. Passing null, as cleanupUIReferences does, only clears the field, and later
     * messages park again.
     */
    public void contextProvider(IWebDrivenContextProvider provider) {
        m_contextProvider = provider;

        if (m_contextProvider != null) {
            while (!m_unConsumedMessages.isEmpty()) {
                Message msg = (Message) m_unConsumedMessages.poll();

                try {
                    switch (msg.type()) {
                        case FILE_DOWNLOAD -> consumeFileDownload(msg.obj(), m_contextProvider);
                        case INITIAL_FILE_DOWNLOAD -> consumeInitialFileDownload(msg.obj(), m_contextProvider);
                        case SIMPLE -> consumeSimpleMessage(msg.obj(), m_contextProvider);
                    }
                } catch (JSONException err) {
                    S.log("Consuming message failed: " + err.getMessage(), true);
                }
            }

            String lastURL = lastLoadedURL();

            // Reloads the last page only when no delayed load is waiting, a page was loaded
            // earlier and the subscription is active; otherwise the delayed URL or the initial
            // download decides what is shown.
            if (isReloadRequire(provider, lastURL)) {
                doReload(provider, lastURL);
            }
        }
    }

    /**
     * False when m_delayedLoadingData is set, because loadDelayedDataIfNeeded will load that URL
     * instead.
     */
    public boolean isReloadRequire(IWebDrivenContextProvider provider, String lastUrl) {
        return isUIPresentAndNoWaitingLoading(provider) && BaseUtils.isNotNull(lastUrl) && subscribed();
    }

    public boolean isUIPresentAndNoWaitingLoading(IWebDrivenContextProvider provider) {
        return provider != null && m_delayedLoadingData == null;
    }

    /**
     * Overridable. The default ignores the provider argument and reloads through
     * loadWebApp(holder), which uses m_contextProvider.
     */
    public void doReload(IWebDrivenContextProvider provider, String lastUrl) {
        loadWebApp(new WebDrivenUrlHolder(lastUrl));
    }

    /**
     * Only a WebDrivenFragment can enable privacy mode; any other fragment, or no fragment, gives
     * false.
     */
    public final boolean privacyModeSupport() {
        IBaseFragment fragment = fragment();
        if (fragment instanceof WebDrivenFragment) {
            return ((WebDrivenFragment) fragment).privacyModeSupport();
        }
        return false;
    }

    /**
     * Privacy mode updates are sent only after the server has acknowledged the handshake.
     */
    public boolean allowToSendPrivacyModeMessage() {
        return m_handShakeAckReceived.get();
    }

    public String lastLoadedURL() {
        return m_lastLoadedURL;
    }

    /**
     * Joins "web_app_", the screen type value, "_" and fileName(). localSettings and
     * processSaveSettingsLocal use it as the Config key.
     */
    public String storageKey() {
        return "web_app_" + screenType().type() + "_" + fileName();
    }

    public void doHandshake() {
        iServerHandshakeImpl();
    }

    /**
     * If an acknowledgement was already received, signOff first sends "OFF" and clears both flags,
     * so the getAndSet below succeeds and a new handshake goes out. getAndSet keeps concurrent
     * callers from sending twice.
     */
    public void iServerHandshakeImpl() {
        if (m_handShakeAckReceived.get()) {
            signOff();
        }

        if (!m_handShakeSent.getAndSet(true)) {
            WebDrivenHandshakePayload handshakePayload = handshakePayload();

            // When the payload is null the sent flag stays set, so later calls send nothing until
            // signOff or resetHandShakeSent clears it.
            if (handshakePayload != null) {
                String localSettings = localSettings();
                // The payload is encoded together with any locally saved settings, which may be
                // null.
                String sendData = handshakePayload.encode(localSettings);
                Control.instance().webDrivenMessage(m_instanceId, sendData, screenType().type(), encryptOutgoingTraffic());
                logger().log(".iServerHandshakeImpl Handshake sent", WebDrivenFragment.DEBUG_WEB_APPS);
            } else logger().err(".iServerHandshakeImpl was not sent. Payload is null");
        }
    }

    public boolean isHandshakeSent() {
        return m_handShakeSent.get();
    }

    /**
     * Both handshake flags are cleared before "OFF" is sent, so messages sent afterwards queue
     * until a new acknowledgement arrives. A JSON failure is only logged.
     */
    public void signOff() {
        resetHandShakeSent();
        m_handShakeAckReceived.set(false);

        try {
            JSONObject sendObj = new JSONObject();
            sendObj.put("T", "OFF");
            Control.instance().webDrivenMessage(m_instanceId, sendObj.toString(), screenType().type(), encryptOutgoingTraffic());
        } catch (JSONException e) {
            S.log("Couldn't sign off from web app: " + e.getMessage(), true);
        }
    }

    public abstract WebDrivenHandshakePayload handshakePayload();

    /**
     * "FL" must hold the file array; getJSONArray throws JSONException when it is missing, and the
     * caller logs it.
     */
    public final void consumeInitialFileDownload(JSONObject obj, IWebDrivenContextProvider consumer) throws JSONException {
        initialFilesReceived(obj.getJSONArray("FL"), consumer);
    }

    public final void consumeFileDownload(JSONObject obj, IWebDrivenContextProvider consumer) throws JSONException {
        filesReceived(obj.getJSONArray("FL"), consumer);
    }

    /**
     * The acknowledgement check runs first. On the first "HS" or "IN" message, the privacy mode
     * state and the queued outgoing messages are therefore sent before this message, after
     * subclass preprocessing, reaches the page.
     */
    public void consumeSimpleMessage(JSONObject object, IWebDrivenContextProvider consumer) {
        processHandShakeAcknowledge(object);
        consumer.sendToWebApp(preProcessReceivedData(object));
    }

    /**
     * The theme is read from the current activity and stored under "theme".
     */
    public JSONObject putThemeIntoJSON(JSONObject data) throws JSONException {
        return data.put("theme", TwsThemeUtils.themeToStream(activity()));
    }

    /**
     * Reads the locale from the bound provider's resources. It throws JSONException instead of
     * writing null when no provider, configuration or locale is available, so callers must handle
     * that case.
     */
    public JSONObject putPreferredLangIntoJSON(JSONObject data) throws JSONException {
        Resources resources = m_contextProvider != null ? m_contextProvider.getResources() : null;
        Configuration configuration = resources != null ? resources.getConfiguration() : null;
        String preferredLang = configuration != null ? configuration.locale.toString() : null;
        if (preferredLang != null) {
            return data.put("preferred_lang", preferredLang);
        } else throw new JSONException("Can't put the key. Value is null");
    }

    /**
     * Leaves data unchanged when the user name is missing; otherwise stores the encrypted name
     * under the key from getUserName.
     */
    public JSONObject putEncryptedUsernameIntoJSON(JSONObject data) throws JSONException {
        Pair userName = getUserName();
        if (BaseUtils.isNotNull((CharSequence) userName.second)) {
            return data.put((String) userName.first, StringUtils.encryptUserFileName((String) userName.second));
        } else return data;
    }

    /**
     * Only an activity implementing IWebAppBackButtonProcessor is finished; any other activity
     * stays open.
     */
    public void onFinishWebApp(BaseActivity activity) {
        if (activity instanceof IWebAppBackButtonProcessor) {
            ((IWebAppBackButtonProcessor) activity).finishWebAppActivity();
        }
    }

    /**
     * Sends the message at once when a UI is bound; otherwise it is parked as SIMPLE and replayed
     * by contextProvider(provider).
     */
    public void sendSimpleMessageToWebApp(JSONObject object) {
        IWebDrivenContextProvider contextProvider = contextProvider();
        if (contextProvider != null) consumeSimpleMessage(object, contextProvider);
        else m_unConsumedMessages.offer(new Message(MsgType.SIMPLE, object));
    }

    public boolean directSendMessageToWebApp(JSONObject object) {
        return directSendMessageToWebApp(object.toString());
    }

    /**
     * Unlike sendSimpleMessageToWebApp, this neither preprocesses nor parks. Without a provider
     * the data is logged and dropped, and the method returns false.
     */
    public boolean directSendMessageToWebApp(String s) {
        IWebDrivenContextProvider consumer = contextProvider();
        if (consumer != null) {
            consumer.sendToWebApp(s);
            return true;
        } else {
            logger().err(".directSendMessageToWebApp data send failed. Consumer: " + consumer + " Data: " + s);
        }
        return false;
    }

    /**
     * Only the first "HS" (exact case) or "IN" (any case) message triggers
     * onHandShakeAcknowledgeReceived. getAndSet turns later ones into no-ops until signOff clears
     * the flag.
     */
    public final void processHandShakeAcknowledge(JSONObject object) {
        String message_type = object.optString("T");
        if ((BaseUtils.equals(message_type, "HS") || S.equalsIgnoreCase(message_type, "IN")) && !m_handShakeAckReceived.getAndSet(true))
            onHandShakeAcknowledgeReceived();
    }

    public boolean handShakeAckReceived() {
        return m_handShakeAckReceived.get();
    }

    /**
     * Privacy mode is sent first, then the queued outgoing messages.
     */
    public void onHandShakeAcknowledgeReceived() {
        if (privacyModeSupport()) {
            Activity act = activity();
            if (act instanceof IPrivacyModeHolder) {
                sendPrivacyModeMessage((IPrivacyModeHolder) act);
            }
        }
        sendWebappQueuedMessages();
    }

    /**
     * The queue is copied and cleared before sending, because send(JSONObject) puts a message back
     * when the queueing condition still holds. Polling the live queue would then take the same
     * message again without end.
     */
    public final void sendWebappQueuedMessages() {
        if (!m_unsentWebappMessages.isEmpty()) {
            ConcurrentLinkedQueue<JSONObject> messages = new ConcurrentLinkedQueue<>(m_unsentWebappMessages);
            m_unsentWebappMessages.clear();

            while (! messages.isEmpty()) {
                send(messages.poll());
            }
        }
    }

    /**
     * Posted to the UI thread because loading the files ends in loadWebViewData on the WebView.
     */
    public void initialFilesReceived(final JSONArray files, final IWebDrivenContextProvider consumer) {
        BaseTwsPlatform.invokeInUIThread(new Runnable() {
            @Override
            public void run() {
                initialFilesReceivedInt(files, consumer);
            }
        });
    }

    /**
     * Hook for non-initial downloads; by default the files are ignored.
     */
    public void filesReceived(JSONArray files, IWebDrivenContextProvider consumer) {
    }

    public abstract String preProcessReceivedData(JSONObject object);

    /**
     * Throws JSONException when "P" is missing, which is why the processor checks has("P") first.
     */
    public final boolean hasMarketDataUpdate(JSONObject obj) throws JSONException {
        return obj.getJSONObject("P").has("data") && obj.getJSONObject("P").getJSONObject("data").has("market_data");
    }

    /**
     * Only underscores are removed before a case-insensitive compare. For example,
     * "saveSettingsLocal" matches "save_settings_local", but hyphens are kept, so "url-open" does
     * not match "url_open".
     */
    public final boolean equalsIgnoreSeparatorsAndCase(String firstString, String secondString) {
        return S.equalsIgnoreCase(firstString.replaceAll("_", ""), secondString.replaceAll("_", ""));
    }

    /**
     * Entry point for messages from the page. Any message marks a callback. Telemetry actions are
     * handled here and go no further; everything else goes through send(JSONObject). Text that is
     * not valid JSON is logged and dropped.
     */
    public void send(String strJSON) {
        m_gotCallBackFromWebApp.set(true);

        try {
            final JSONObject jobj = new JSONObject(strJSON);

            if (!handleWebAppTelemetry(jobj)) {
                send(jobj);
            }
        } catch (JSONException e) {
            S.log(e.getMessage(), true);
        }
    }

    /**
     * A message is queued when no UI is bound, or when the web app type talks to the server and no
     * acknowledgement has arrived. While queueing, only the "sso_validation_failed" action
     * bypasses the queue. Everything else is preprocessed, and only a non-empty result reaches the
     * server; natively handled actions return null.
     */
    public final void send(JSONObject jsonObject) {
        IWebDrivenContextProvider contextProvider = contextProvider();
        boolean needQueuingMessage = contextProvider == null ||
                (contextProvider.webappType().iServerInteraction() && !handShakeAckReceived());

        if (needQueuingMessage ? "sso_validation_failed".equals(jsonObject.optString("action")) : !needQueuingMessage) {

            String message = jsonObject == null ? null : preProcessSentData(jsonObject);
            if (BaseUtils.isNotNull(message)) {
                Control.instance().webDrivenMessage(m_instanceId, message, screenType().type(), encryptOutgoingTraffic());
            }
        } else {
            m_unsentWebappMessages.offer(jsonObject);
            logger().debug(".send message queued: " + jsonObject.toString());
        }
    }

    /**
     * Returns true for "web_app_telemetry" actions, which send(String) then drops. The kochava
     * flag sends the data to analytics. The telemetry path runs when ibTelemetry is true or
     * kochava is false: neither flag means telemetry only, kochava alone means analytics only, and
     * both flags mean both.
     */
    public final boolean handleWebAppTelemetry(JSONObject object) {
        if (!"web_app_telemetry".equals(object.optString("action"))) {
            return false;
        }
        JSONObject data = object.optJSONObject("data");
        // Subclass hook that sees the raw telemetry data, which may be null, before any routing.
        interceptTelemetry(data);
        boolean ibTelemetry = data != null && data.optBoolean("ibtelemetry", false);
        boolean kochava = data != null && data.optBoolean("kochava", false);
        if (kochava) {
            sendAnalyticsReport(data);
        }
        if (ibTelemetry || !kochava) {
            // With login parameters present, the event goes to the telemetry manager tagged with
            // the activity class name; otherwise it goes over REST as "WebApp".
            if (BaseClient.instance().loginParameters() != null) {
                Control.instance().getTelemetryManager().onWebAppEvent(m_activityClassName, data);
            } else {
                sendRestTelemetry(data);
            }
        }
        return true;
    }

    /**
     * Copies every top-level key except those in ANALYTICS_IGNORE. Values are turned into strings
     * with optString, so nested objects arrive as their JSON text.
     */
    public final void sendAnalyticsReport(JSONObject data) {
        Map params = new HashMap();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!ANALYTICS_IGNORE.contains(key)) {
                params.put(key, data.optString(key));
            }
        }
        Analytics.logEvent(Analytics.Event.WEBAPP_TELEMETRY, params);
    }

    /**
     * "url", "method" and "timeout" are required; if any is missing, the JSONException is logged
     * and nothing is requested. The other fields are optional. new Handler() binds to the calling
     * thread's Looper, so this must run on a thread that has one.
     */
    public void httpRequest(String request) {
        try {
            JSONObject requestObj = new JSONObject(request);
            final String url = requestObj.getString("url");
            final String method = requestObj.getString("method");
            final String userAgent = requestObj.has("user_agent") ? requestObj.getString("user_agent") : null;
            final String requestId = requestObj.has("requestID") ? requestObj.getString("requestID") : null;
            final String referer = requestObj.has("referer") ? requestObj.getString("referer") : null;
            final int timeout = requestObj.getInt("timeout");
            m_requesterTask = new WebDrivenHttpRequester();
            // After timeout milliseconds the task still stored in the field is cancelled and
            // cleared; a finished request has already cleared the field, so the timer then does
            // nothing.
            new Handler().postDelayed(() -> {
                if (m_requesterTask != null && !m_requesterTask.isCancelled()) {
                    m_requesterTask.cancel(true);
                    m_requesterTask = null;
                }
            }, timeout);
            WebDrivenHttpRequester.HttpRequester requester = new WebDrivenHttpRequester.HttpRequester() {
                @Override
                public void requestCompleted(int status, String responseText, String completedRequestId) {
                    // The response is forwarded to the page before the field is cleared.
                    httpRequestCompleted(status, responseText, completedRequestId);
                    m_requesterTask = null;
                }

                @Override
                public void requestFailed(int responseCode, String message, String failedRequestId) {
                    S.warning("WebDrivenSubscription. Request cancelled for URL: " + url + " responseCode: " + responseCode
                            + " message: " + message);
                }

                @Override
                public void requestCancelled() {
                    S.debug("WebDrivenSubscription. Request cancelled for URL: " + url);
                }

                @Override
                public String toString() {
                    return "HttpRequester: url=" + url + " method=" + method + " userAgent=" + userAgent + " requestId="
                            + requestId + " referer=" + referer + " timeout=" + timeout;
                }

                @Override
                public String method() {
                    return method;
                }

                @Override
                public String referer() {
                    return referer;
                }

                @Override
                public String requestId() {
                    return requestId;
                }

                @Override
                public int timeout() {
                    return timeout;
                }

                @Override
                public String url() {
                    return url;
                }

                @Override
                public String userAgent() {
                    return userAgent;
                }
            };
            S.log("Sending http request: " + requester, WebDrivenFragment.DEBUG_WEB_APPS);
            m_requesterTask.execute(requester);
        } catch (JSONException e) {
            S.log(e.getMessage(), true);
        }
    }

    /**
     * Builds {"status", "responseText", optional "requestID"} and sends it through the provider's
     * HTTP response path. It is dropped when no UI is bound.
     */
    public final void httpRequestCompleted(int status, String responseText, String requestId) {
        JSONObject response = new JSONObject();
        S.log("Received http request: code=" + status + " requestId=" + requestId + " message=" + responseText,
                WebDrivenFragment.DEBUG_WEB_APPS);
        try {
            response.put("status", status);
            response.put("responseText", responseText);
            if (requestId != null) {
                response.put("requestID", requestId);
            }
            IWebDrivenContextProvider contextProvider = m_contextProvider;
            if (contextProvider != null) {
                contextProvider.sendHttpResponseToWebApp(response.toString());
            }
        } catch (JSONException e) {
            S.log(e.getMessage(), true);
        }
    }

    /**
     * Actions named "get_watchlist" (any case), starting with "iserver_", or listed by
     * transmitToiServerActionsList are wrapped by createResponseToServer and sent to the server.
     * "user_input", "user_msg_input" and "clientStarted" produce server messages too. Most other
     * actions are handled natively and return null, so nothing is sent. Unknown actions go to
     * preProcessCustomSentData, and a JSONException such as a missing "action" gives null.
     */
    public final String preProcessSentData(JSONObject object) {
        try {
            final JSONObject outputObj = new JSONObject();
            final String action = object.getString("action");
            if (S.equalsIgnoreCase(action, "get_watchlist") ||
                    BaseUtils.notNull(action).startsWith("iserver_") ||
                    transmitToiServerActionsList().contains(action)) {
                return createResponseToServer(object);
            }

            final JSONObject data = object.optJSONObject("data");
            // An "open_login" message that carries a credential is logged without its data, so the
            // credential is not written to the log.
            if (BaseUtils.equals(action, "open_login") && data != null && BaseUtils.isNotNull(data.optString("credential"))) {
                S.log("preProcessSentData action=" + action + "; data with credentials");
            } else {
                S.log("preProcessSentData action=" + action + "; data=" + object);
            }
            if (action.equals("user_input")) {
                processUserInputMessage(outputObj, object);
                return outputObj.toString();
            } else if (action.equals("user_msg_input")) {
                processUserInputMessage(outputObj, object);
                return outputObj.toString();
            } else if (action.equals("clientStarted")) {
                processClientStartedMessage(outputObj, object);
                return outputObj.toString();
            } else if (equalsIgnoreSeparatorsAndCase(action, "url-open")) {
                // url-open is handled natively and falls through to the final return null.
                processUrlOpenAction(object);
            } else if (equalsIgnoreSeparatorsAndCase(action, "save_settings_local")) {
                return processSaveSettingsLocal(object);
            } else if (equalsIgnoreSeparatorsAndCase(action, "get_settings_local")) {
                // The stored settings are sent straight back to the page, not to the server. When
                // nothing is stored no reply is sent, and the method returns null in both cases.
                String sLocalSettings = localSettings();
                if (BaseUtils.isNotNull(sLocalSettings)) {
                    JSONObject outputObjString = new JSONObject();
                    outputObjString.put("action", "get_settings_local");
                    outputObjString.put("data", new JSONObject(sLocalSettings));

                    IWebDrivenContextProvider contextProvider = contextProvider();

                    if (contextProvider != null) contextProvider.sendToWebApp(outputObjString.toString());
                }
                return null;
            } else if (equalsIgnoreSeparatorsAndCase(action, "trade_contract")) {
                processTradeContract(action, data);
            } else if (equalsIgnoreSeparatorsAndCase(action, "quote_details") || equalsIgnoreSeparatorsAndCase(action, "open_quote_details")) { // JS website action: open quote_details in client
                processShowQuoteAction(data);
            } else if (equalsIgnoreSeparatorsAndCase(action, "add_to_watchlist")) {
                // "conidEx" may be an array or a single string. A string is wrapped into a
                // one-element array; when neither form gives a value, an error is logged and
                // nothing is added.
                if (data != null) {
                    JSONArray conIdExListJSon = data.optJSONArray("conidEx");

                    String conidEx = null;
                    if (conIdExListJSon == null) {
                        conidEx = data.optString("conidEx");
                    }

                    if (BaseUtils.isNotNull(conidEx)) {
                        conIdExListJSon = new JSONArray();
                        conIdExListJSon.put(conidEx);
                    }

                    if (conIdExListJSon != null) {
                        addToWatchlist(conIdExListJSon);
                    } else {
                        logger().err(String.format(".preProcessSentData: '%s' failed due ConidEx missing (data=%s)", action, data));
                    }
                } else {
                    logger().err(String.format(".preProcessSentData: '%s' failed due Data missing (%s)", action, data));
                }

            } else if (BaseUtils.equals(action, "open_news")) {
                if (data != null) {
                    String newsId = data.optString("newsId");
                    String conidex = data.optString("conidEx");
                    String title = data.optString("title");
                    String context = data.optString("context", null);
                    String from = data.optString("from", null);

                    if (BaseUtils.isNull(title)) {
                        title = L.getString(R.string.NEWS_DETAILS);
                        logger().err("News title not found. Using default. Full message: " + object);
                    }


                    if (BaseUtils.isNull(newsId)) {
                        logger().err("RestWebAppSectionSubscription.preProcessCustomSentData incomplete data: " + object);
                        return null;
                    }

                    RestWebAppDataHolder urlHolderNews = new RestWebAppDataHolder();
                    urlHolderNews.relUrl("view/" + newsId);
                    urlHolderNews.context(BaseUtils.isNotNull(context) ? context : null);
                    urlHolderNews.from(BaseUtils.isNotNull(from) ? from : null);
                    urlHolderNews.newsArticleId(newsId);
                    urlHolderNews.conid(BaseUtils.isNotNull(conidex) ? Integer.valueOf(new ConidEx(conidex).conid()) : null);
                    urlHolderNews.title(title);
                    new OpenNewsDetailsScreenState(urlHolderNews).startAction();
                }

            } else if (BaseUtils.equals(action, "back")) {
                return processBackActionFromWebApp(object);
            } else if (BaseUtils.equals(action, "openCalendar")) {
                // The calendar opens only when allowed features permit it; otherwise the action is
                // logged and ignored.
                if(Control.instance().allowedFeatures().allowCalendar()) {
                    openCalendar(data);
                } else {
                    logger().err("openCalendar action arrived from WebApp to native, but Calendar is not allowed by AllowedFeatures.");
                }
            } else if (BaseUtils.equals(action, "swap_contract")) {
                return processSwapContractAction(data);
            } else if (BaseUtils.equals(action, "subscribe_md")) {
                return subscribeForMarketData(data);
            } else if (BaseUtils.equals(action, "scroll_to_top")) {
                return scrollToTop();
            } else if (BaseUtils.equals(action, "complete_application")) {
                processCompleteApplication();
            } else if (BaseUtils.equals(action, "close_webview")) {
                closeScreen();
            } else if (BaseUtils.equals(action, "account_deposit")) {
                openAccountScreen("account_deposit");
            } else if (BaseUtils.equals(action, "account_withdraw")) {
                openAccountScreen("account_withdraw");
            } else if (BaseUtils.equals(action, "account_details")) {
                openAccountScreen();
            } else if (BaseUtils.equals(action, "open_impact_settings")) {
               openImpactSettingsScreen();
            } else if (BaseUtils.equals(action, "open_email")) {
                openEmailClient();
            } else if (BaseUtils.equals(action, "hot_news_results")) {
                showHotNewsInt(data);
            } else if (BaseUtils.equals(action, "open_account_selector")) {
                showSystemAccountChooser();
            } else if (BaseUtils.equals(action, "open_transaction_history")) {
                openTransactionHistoryScreenInt(data);
            } else if (BaseUtils.equals(action, "share_intent")) {
                shareIntentAction(data);
            } else if ("fx_convert".equals(action)) {
                // Assumes the current activity is a BaseActivity. The converter opens in
                // read-write mode with CONVERTER_REQUEST_CODE, and nothing happens without an
                // activity.
                BaseActivity activity = (BaseActivity) activity();
                if (activity != null) {
                    RoRwSwitchLogic.startActivityRwMode(
                            activity,
                            SharedFactory.getCurrencyConverterHelper().getStartIntent(activity),
                            Integer.valueOf(ActivityRequestCodes.CONVERTER_REQUEST_CODE)
                    );
                }
            } else if (BaseUtils.equals(action, "open_account")) {
                openAccount();
            } else if (BaseUtils.equals(action, "user_input_on") || BaseUtils.equals(action, "user_input_off")) {
                // Both input events go to the same hook, which by default does nothing.
                handleUserInputEvents(action, data);
            } else if (equalsIgnoreSeparatorsAndCase(action, "slide_up")) {
                processSlideUpAction(data);
            } else if (equalsIgnoreSeparatorsAndCase(action, "present_toast")) {
                showSnackBar(data);
            } else {   //custom preprocessing in subclasses
                return preProcessCustomSentData(object, action);
            }
        } catch (JSONException e) {
            S.log(e.getMessage(), true);
        }

        return null;
    }

    /**
     * The side is read from the "action" key, and size defaults to 0.0. Both conidEx and side must
     * be present; the limit price passes through the processLimitPrice hook before tradeContract.
     */
    public final void processTradeContract(String action, JSONObject data) {
        String conidEx = data.optString("conidEx");
        String secType = data.optString("secType");
        String sideStr = data.optString("action");
        String source = data.optString("source");
        Double size = data.optDouble("size", 0.0);
        String limitPriceStr = data.optString("limitPrice");

        if (BaseUtils.isNotNull(conidEx) && BaseUtils.isNotNull(sideStr)) {
            tradeContract(sideStr, conidEx, secType, source, size, processLimitPrice(limitPriceStr));
        } else {
            S.err(String.format("WebDrivenSubscription.preProcessSentData: '%s' failed due ConidEx or Side missing (data=%s)", action, data));
        }
    }

    /**
     * Hook listing extra action names that are forwarded to the server unchanged; the default list
     * is empty.
     */
    public List transmitToiServerActionsList() {
        return new ArrayList();
    }

    /**
     * Hook for adjusting the limit price text; the default returns it unchanged.
     */
    public String processLimitPrice(String limitPrice) {
        return limitPrice;
    }

    /**
     * Stores the "data" object's JSON text under storageKey(). A missing "data" throws, and
     * preProcessSentData logs it. Returns null, so nothing goes to the server.
     */
    public String processSaveSettingsLocal(JSONObject object) throws JSONException {
        String settingsKey = storageKey();
        if (BaseUtils.isNotNull(settingsKey)) Config.INSTANCE.put(settingsKey, object.getJSONObject("data").toString());
        return null;
    }

    public final void sendRestTelemetry(JSONObject jsonObject) {
        CoreSettings.provideLoginTelemetryMgr()
                .sendRestTelemetry(jsonObject, "WebApp");
    }

    /**
     * Shows the open-account bottom sheet on the UI thread when a BaseActivity is current;
     * otherwise nothing happens.
     */
    public final void openAccount() {
        BaseTwsPlatform.invokeInUIThread(() -> {
            BaseActivity baseActivity = (BaseActivity) activity();
            if (baseActivity != null) {
                ImpactNonClientOpenAccountBottomSheetDialog.newInstance().show(
                        baseActivity.getSupportFragmentManager(), "");
            }
        });
    }

    /**
     * "data" is required. The screen is left only when "exit" is true, and the optional "message"
     * is shown on the way out. Returns null, so nothing is forwarded.
     */
    public String processBackActionFromWebApp(JSONObject object) throws JSONException {
        final JSONObject data = object.getJSONObject("data");
        final boolean exit = data.optBoolean("exit");
        final String message = data.optString("message");

        if (exit) exitFromWebApp(message);

        return null;
    }

    /**
     * On the UI thread it shows the optional message as a long toast, then asks onFinishWebApp to
     * close the activity.
     */
    public void exitFromWebApp(String message) {
        runOnUIThread(() -> {
            final BaseActivity activity = (BaseActivity) activity();
            if (activity != null) {
                if (BaseUtils.isNotNull(message)) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                onFinishWebApp(activity);
            } else {
                logger().err(".exitFromWebApp can't finish ref to activity");
            }
        });
    }

    /**
     * Wraps the whole page message as the payload of an "IN" message. For example,
     * {"action":"user_input",...} becomes {"T":"IN","P":{"action":"user_input",...}}.
     */
    public void processUserInputMessage(JSONObject outMessage, JSONObject inMessage) throws JSONException {
        outMessage.put("T", "IN");
        outMessage.put("P", inMessage);
    }

    /**
     * Produces {"T":"AT","P":{"CT":data}}, or {"T":"AT","P":{}} when the message has no "data".
     */
    public void processClientStartedMessage(JSONObject outMessage, JSONObject inMessage) throws JSONException {
        final JSONObject data = inMessage.optJSONObject("data");
        outMessage.put("T", "AT");
        JSONObject CTObject = new JSONObject();
        if (data != null)
        {
            CTObject.put("CT", data);
        }
        outMessage.put("P", CTObject);
    }

    public void interceptTelemetry(JSONObject message) {}

    public void handleUserInputEvents(String action, JSONObject data) {}

    /**
     * Sends only when a WebView exists, privacy mode is supported, the handshake is acknowledged
     * and the holder is a Context from which the parameter values can be read. The injection is
     * prepared on the calling thread and then posted to the UI thread.
     */
    public void sendPrivacyModeMessage(IPrivacyModeHolder satelliteHolder) {
        if (m_contextProvider == null) return;

        WebView webView = m_contextProvider != null ? m_contextProvider.webView() : null;
        if (webView != null && satelliteHolder != null && privacyModeSupport() && allowToSendPrivacyModeMessage() && satelliteHolder instanceof Context) {
            Map<DynamicWebAppParams, Object> dynamicParams = DynamicWebAppParams.asMap((Context) satelliteHolder, s_privacyModeInjection::contains);
            ILog logger = logger();
            List injections = JSInjector.prepareJSInjectionsForWebAppParams(dynamicParams, logger);

            // this method must run in the UI thread
            runOnUIThread(() -> JSInjector.makeInjections(webView, injections, Optional.empty(), Optional.of(logger)));
        }
    }

    /**
     * Returns the JSON that was sent, or null when building it failed or no UI was bound to
     * receive it.
     */
    public String sendHeaderActionToWebApp(String messageCode) {
        JSONObject sendObj = prepareNativeHeaderMessage(messageCode);
        if (sendObj != null && directSendMessageToWebApp(sendObj)) {
            return sendObj.toString();
        }
        return null;
    }

    /**
     * Builds {"action":"native_header_action","data":{"COD":action}}, or null when JSON building
     * fails.
     */
    public JSONObject prepareNativeHeaderMessage(String action) {
        try {
            JSONObject sendObj = new JSONObject();
            sendObj.put("action", "native_header_action");
            JSONObject headerData = new JSONObject();
            headerData.put("COD", action);
            sendObj.put("data", headerData);
            return sendObj;
        } catch( JSONException e) {
            S.err("WebDrivenSubscription.sendHeaderActionToWebApp: " + e, e);
        }

        return null;
    }

    /**
     * Re-adds every recorded button to a newly bound toolbar. addTitleButton puts the same values
     * back into both maps, so their content stays the same.
     */
    public final void restoreTitleState() {
        if (m_titleButtons != null && m_iconButtons != null) {
            for (String code : (Set<String>) m_titleButtons.keySet()) {
                addTitleButton((String) m_titleButtons.get(code), code, (String) m_iconButtons.get(code));
            }
        }
    }

    /**
     * Runs on the UI thread and only while the fragment's activity and toolbar are available;
     * otherwise nothing is recorded, and the button will not be restored later. A known icon code
     * gives an image button sized by its type, and an unknown or null code gives a text button. A
     * FEEDBACK button is skipped, and not recorded, when feedback is not allowed.
     */
    public void addTitleButton(String title, String code, String iconCode) {
        IBaseFragment fragment = fragment();
        if (fragment instanceof WebDrivenFragment) {
            WebDrivenFragment webDrivenFragment = (WebDrivenFragment) fragment;
            webDrivenFragment.runOnUiThread(() -> {
                FragmentActivity activityIfSafe = webDrivenFragment.getActivityIfSafe();
                ITwsToolbarAccessor accessor = webDrivenFragment.twsToolbarAccessor();
                if (activityIfSafe != null && accessor != null) {
                    // Removing any existing view with the same code first keeps one button per
                    // code when the page re-sends it with a new title or icon.
                    if (m_titleButtons.containsKey(code)) {
                        accessor.removeToolbarToolView(code);
                    }
                    TitleIconType iconType = TitleIconType.getByCodeName(iconCode);
                    if (iconType == TitleIconType.FEEDBACK && !AllowedFeatures.allowFeedback()) {
                        return;
                    }
                    // Either add method returns the created views; each one is styled, tagged and
                    // wired the same way.
                    for (Iterator iterator = (iconType != null
                            ? accessor.addToolbarCustomToolViewToTheEnd(R.layout.web_driven_header_image_action,
                            iconType.width(), ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, Gravity.END, null)
                            : accessor.addToolbarCustomToolView(R.layout.web_driven_header_action, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, Gravity.END, null))
                            .iterator(); iterator.hasNext();) {
                        View view = (View) iterator.next();
                        if (iconType != null) {
                            ImageView imageView = (ImageView) view;
                            ColorStateList tint = ColorStateList.valueOf(BaseUIUtil.getColorFromTheme(activityIfSafe,
                                    iconType.tintAttr()));
                            imageView.setImageResource(iconType.icon());
                            imageView.setImageTintList(tint);
                        } else {
                            ((TextView) view).setText(title);
                        }
                        // The tag lets removeToolbarToolView find the view by its code.
                        view.setTag(code);
                        // A click sends the button code back to the page as a native header
                        // action.
                        view.setOnClickListener(clicked -> sendHeaderActionToWebApp(code));
                    }
                    m_titleButtons.put(code, title);
                    m_iconButtons.put(code, iconCode);
                }
            });
        }
    }

    public void removeTitleButtons(Set codes) {
        for (String code : (Set<String>) codes) {
            removeTitleButton(code);
        }
    }

    /**
     * The map entries are removed at once, even when the UI part is skipped, so restoreTitleState
     * will not bring the button back.
     */
    public void removeTitleButton(String code) {
        IBaseFragment fragment = fragment();
        if (fragment instanceof WebDrivenFragment) {
            WebDrivenFragment webDrivenFragment = (WebDrivenFragment) fragment;
            webDrivenFragment.runOnUiThread(() -> {
                FragmentActivity activityIfSafe = webDrivenFragment.getActivityIfSafe();
                ITwsToolbarAccessor accessor = webDrivenFragment.twsToolbarAccessor();
                if (activityIfSafe != null && accessor != null) {
                    accessor.removeToolbarToolView(code);
                }
            });
        }
        m_titleButtons.remove(code);
        m_iconButtons.remove(code);
    }

    /**
     * Changes the left navigation icon on the UI thread, and only while the fragment's activity
     * and toolbar are available.
     */
    public void setNavigationType(TwsToolbar.NavDefaultDrawable drawable) {
        IBaseFragment fragment = fragment();
        if (fragment instanceof WebDrivenFragment) {
            WebDrivenFragment webDrivenFragment = (WebDrivenFragment) fragment;
            webDrivenFragment.runOnUiThread(() -> {
                FragmentActivity activityIfSafe = webDrivenFragment.getActivityIfSafe();
                ITwsToolbarAccessor accessor = webDrivenFragment.twsToolbarAccessor();
                if (activityIfSafe != null && accessor != null) {
                    accessor.setNavigationType(drawable);
                }
            });
        }
    }

    /**
     * Same availability checks as setNavigationType; redraws the toolbar after its tool views
     * change.
     */
    public void refreshToolbar() {
        IBaseFragment fragment = fragment();
        if (fragment instanceof WebDrivenFragment) {
            WebDrivenFragment webDrivenFragment = (WebDrivenFragment) fragment;
            webDrivenFragment.runOnUiThread(() -> {
                FragmentActivity activityIfSafe = webDrivenFragment.getActivityIfSafe();
                ITwsToolbarAccessor accessor = webDrivenFragment.twsToolbarAccessor();
                if (activityIfSafe != null && accessor != null) {
                    accessor.refreshToolbar();
                }
            });
        }
    }

    /**
     * Registers once on the application-wide LocalBroadcastManager, and only when privacy mode is
     * supported. Each broadcast of the privacy mode action re-sends the current state through
     * sendPrivacyModeMessage.
     */
    public final void registerPrivacyModeReceiver() {
        if (privacyModeSupport() && !m_privacyModeRegistered) {
            m_privacyModeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Activity act = activity();
                    if (act instanceof IPrivacyModeHolder) {
                        sendPrivacyModeMessage((IPrivacyModeHolder) act);
                    }
                }
            };
            Context application = TwsApp.instance().getApplicationContext();
            LocalBroadcastManager.getInstance(application).registerReceiver(m_privacyModeReceiver, m_privacyModeFilter);
            m_privacyModeRegistered = true;
        }
    }

    /**
     * Unregisters only a receiver registered through this flag, and clears the field so a later
     * registration creates a new receiver.
     */
    public final void unregisterPrivacyModeReceiver() {
        if (privacyModeSupport() && m_privacyModeRegistered) {
            Context application = TwsApp.instance().getApplicationContext();
            LocalBroadcastManager.getInstance(application).unregisterReceiver(m_privacyModeReceiver);
            m_privacyModeReceiver = null;
            m_privacyModeRegistered = false;
        }
    }

    /**
     * Needs the data and a current activity. The "url" value, turned into a non-null string, is
     * passed to CalendarActivity; every failure is only logged.
     */
    public void openCalendar(JSONObject data) {
        if (data != null) {
            String url = BaseUtils.notNull(data.optString("url"));
            BaseActivity activity = (BaseActivity) activity();

            if (activity != null) {
                CalendarActivity.startCalendarActivity(activity, url);
            } else {
                logger().err(".openCalendar calendar can't be opened due activity is missed");
            }
        } else {
            logger().err(".openCalendar calendar can't be opened due missed mandatory data");
        }
    }

    /**
     * Reads the "from" and "to" contracts. The swap dialog is shown only after
     * startFullAuthIfNeeded calls back with a FragmentActivity, and on that activity's UI thread.
     * Returns null, so nothing goes to the server.
     */
    public final String processSwapContractAction(JSONObject data) {
        String contractFrom = data.optString("from");
        String contractTo = data.optString("to");
        final Activity activity = activity();

        if (activity != null) {
            RoRwSwitchLogic.startFullAuthIfNeeded(
                    activity,
                    ctx -> {
                        if (ctx instanceof FragmentActivity) {
                            FragmentActivity fragmentActivity = (FragmentActivity) ctx;
                            fragmentActivity.runOnUiThread(
                                    () -> {
                                        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                                        SwapBottomSheetDialogFragment.showPredefinedContractsDialog(contractFrom, contractTo, fragmentManager);
                                    }
                            );
                        }
                    }
            );
        }
        return null;
    }

    /**
     * Opens the complete-application URL on the activity's UI thread; without an activity it only
     * logs.
     */
    public final void processCompleteApplication() {
        Activity activity = activity();

        if (activity != null) activity.runOnUiThread(() -> AssoAuthenticator.openCompleteApplicationSsoOrHttpsUrl(activity));
        else logger().err(".processCompleteApplication. Error occurred: activity is null");
    }

    /**
     * Only a WebDrivenFragmentActivity is finished; on any other activity close_webview has no
     * effect.
     */
    public final void closeScreen() {
        Activity activity = activity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (activity instanceof WebDrivenFragmentActivity) {
                    ((WebDrivenFragmentActivity) activity).finishWebAppActivity();
                }
            });
        }
    }

    /**
     * Reuses one OpenSSOUrlState and passes the action name ("account_deposit" or
     * "account_withdraw") as the link to request.
     */
    public final void openAccountScreen(String action) {
        BaseTwsPlatform.invokeInUIThread(() -> {
            if(m_openSsoUrlState == null) {
                m_openSsoUrlState = new OpenSSOUrlState();
            }
            m_openSsoUrlState.openUrl(action, null);
        });
    }

    /**
     * Reuses one OpenCQEUrlState; unlike openAccountScreen, the call is not posted to the UI
     * thread here.
     */
    public void openCQEUrl(String url) {
        m_openCQEUrlState = m_openCQEUrlState != null ? m_openCQEUrlState : new OpenCQEUrlState();
        m_openCQEUrlState.openUrl(url, null);
    }

    /**
     * Opens the account tool URL on the UI thread through openUrl.
     */
    public final void openAccountScreen() {
        BaseTwsPlatform.invokeInUIThread(() -> openUrl(MobileTool.ACCOUNT.url(), true,  null));
    }

    /**
     * With the Impact Lens feature on, the lens settings screen opens for a result; otherwise an
     * error built from IMPACT_LENS_OPEN_ACCESS_ERROR is stored through lastFailedUrl and shown
     * with dialog 76.
     */
    public final void openImpactSettingsScreen() {
        runOnUIThread(() -> {
            Activity activity = activity();
            if(activity != null) {
                if (Control.instance().allowedFeatures().allowImpactLens()) {
                    activity.startActivityForResult(
                            SharedFactory.getLensHelper()
                                    .getImpLensSettingStartIntent(activity),
                            ActivityRequestCodes.LENS_SETTING
                    );
                } else {
                    lastFailedUrl(new AdvErrorDialogData(L.getString(R.string.IMPACT_LENS_OPEN_ACCESS_ERROR)));
                    activity.showDialog(76);
                }
            } else {
                logger().log(".openImpactSettingsScreen can't process open_impact_settings action. activity is null. Message skipped");
            }
        });
    }

    /**
     * "hasResults" defaults to false when absent; the value goes to the showHotNews hook on the UI
     * thread.
     */
    public final void showHotNewsInt(JSONObject object) {
        boolean hasNews = object.optBoolean("hasResults");

        BaseTwsPlatform.invokeInUIThread(() -> {
            showHotNews(hasNews);
        });
    }

    public void showHotNews(boolean hasNews) {}
    /**
     * The Impact build shows the account chooser bottom sheet. The flag passed is true when a
     * fragment exists and does not make the chooser respect privacy mode. Other builds click the
     * fragment's AccountChoicerView, and log an error when the fragment does not provide one.
     */
    public void showSystemAccountChooser() {
        BaseTwsPlatform.invokeInUIThread(() -> {
            FragmentActivity baseActivity = (BaseActivity) activity();
            if (baseActivity != null) {
                if (AllowedFeatures.impactBuild()) {
                    IBaseFragment fragmentContext = fragment();
                    boolean privacyModeForAccountChooserState = fragmentContext != null && !fragmentContext.accountChooserRespectPrivacyMode();

                    Oe2AccountBottomSheetDialogFragment
                            .showSystemAccountChooser(
                                    baseActivity.getSupportFragmentManager(),
                                    privacyModeForAccountChooserState
                            );
                } else {
                    AccountChoicerView switchAccountView = fragment() instanceof IAccountChooserContextProvider  ?
                            ((IAccountChooserContextProvider)fragment()).getAccountChoicerView() : null;

                    if (switchAccountView != null) {
                        switchAccountView.performClick();
                    } else {
                        logger().err("Please override IAccountChooserContextProvider#getAccountChoicerView() in the fragment");
                    }
                }
            }
        });
    }

    /**
     * The JSON is not read; the Orders & Trades screen opens with a null page, on the UI thread.
     */
    public final void openTransactionHistoryScreenInt(JSONObject object) {
        BaseTwsPlatform.invokeInUIThread(() -> {
            openTransactionHistoryScreen(null);
        });
    }

    /**
     * Opens a transparent Orders & Trades screen; a null page leaves the page choice to
     * OrdersTradesIntentBuilder.
     */
    public void openTransactionHistoryScreen(OrdersTradesPageType page) {
        BaseActivity baseActivity = (BaseActivity) activity();
        if (baseActivity != null) {
            final Intent intent = new OrdersTradesIntentBuilder(page)
                    .transparent(true)
                    .build(baseActivity);
            baseActivity.startActivity(intent);
        }else  logger().err(".openTransactionHistoryScreen can't open Orders & Trades screen due context absent");
    }

    /**
     * Runs only when social media sharing is allowed. "text" is required, and a missing value is
     * logged and ends the action; "title", "url" and "files" are optional.
     */
    public final void shareIntentAction(JSONObject data) {
        if (!Control.instance().allowedFeatures().allowSocialMediaSharing()) {
            logger().err("WebDrivenSubscription.shareIntentActionImpl can't share data to social media. This is not allowed");
            return;
        }

        try {
            String title = data.optString("title");
            String text = data.getString("text");
            String link = data.optString("url");
            JSONArray images = data.optJSONArray("files");
            new ShareSocialMediaState(title, text, link, images).startAction();
        } catch (JSONException e) {
            logger().err("WebDrivenSubscription.shareIntentActionImpl can't share data to social media. ", e);
        }
    }

    /**
     * Tries one specific mail app's launch intent first. If it cannot be opened, it falls back to
     * the system email app selector, and when neither works it shows a toast. Every step runs on
     * the UI thread and needs a current activity.
     */
    public final void openEmailClient() {
        BaseTwsPlatform.invokeInUIThread(() -> {
            Activity activity = activity();
            if(activity != null) {
                final PackageManager packageManager = SharedFactory.getTwsApp().instance().getPackageManager();
                Intent intent = null;
                if (packageManager != null) {
                    intent = packageManager.getLaunchIntentForPackage("com.google.android.gm");
                    if (!BaseUIUtil.couldOpenIntent(intent)) {
                        logger().warning(".openEmailClient GMail was not found. Default email client will open");
                        intent = null;
                    }
                } else {
                    logger().err(".openEmailClient package manager was not found. Default email client will open");
                }

                // The fallback intent is assigned inside the condition, so intent holds whichever
                // intent is started.
                if (intent != null || BaseUIUtil.couldOpenIntent(intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL))) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    logger().log(".openEmailClient client was not found. Message skipped");
                    Toast.makeText(activity, L.getString(R.string.OPEN_EMAIL_CLIENT_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
                }
            } else {
                logger().log(".openEmailClient can't process open_email action. activity is null. Message skipped");
            }
        });
    }

    /**
     * Each requested field id is resolved to a mask through the columns descriptor; unknown ids
     * are logged and skipped. SYMBOL is always requested. flagIdMap keeps mask to field id, so
     * updates can be reported under the page's ids. The method returns null on every path, so
     * nothing is forwarded to the server.
     */
    public String subscribeForMarketData(JSONObject data) {
        String errMessage = null;
        Activity activity = activity();

        if (activity == null) {
            logger().err(".subscribeForMarketData Can't subscribe for market data. Activity is null");

            return errMessage;
        }

        try {
            JSONArray fields = data.getJSONArray("fields");
            FlagsHolder subscribeFlags = new FlagsHolder();
            subscribeFlags.add(MktDataField.SYMBOL);
            Map flagIdMap = new HashMap();

            for (int i = 0; i < fields.length(); i ++) {
                String fieldId = fields.getString(i);
                WebAppColumnsDescriptorWrapper.FieldDescriptor fieldDescriptor = WebAppColumnsDescriptorWrapper.instance().findFieldDescriptorById(fieldId);

                if (fieldDescriptor != null) {
                    int maskId = fieldDescriptor.maskId();
                    subscribeFlags.add(maskId);
                    flagIdMap.put(maskId, fieldDescriptor.id());
                } else {
                    logger().err(".subscribeForMarketData field with id " + fieldId + " will not be requested from iServer. It was not found in columns.json");
                }
            }

            if (subscribeFlags.flags().size() <= 0) return errMessage;

            JSONArray contracts = data.getJSONArray("contracts");
            Set conIds = new HashSet();

            // Empty entries are skipped, and the set removes repeats. For example, 5 entries with
            // one repeat and one empty give 3 ids and a warning that 2 were removed, because empty
            // entries also count in the difference.
            for(int i = 0; i< contracts.length(); i++) {
                String conidExId = contracts.optString(i);
                if (BaseUtils.isNotNull(conidExId)) conIds.add(conidExId);
                else logger().err(".subscribeForMarketData contract conidEx missed");
            }

            int conIdDuplicateCount = contracts.length() - conIds.size();
            if (conIdDuplicateCount > 0) logger().warning(".subscribeForMarketData " + conIdDuplicateCount + " conid duplicates has been removed");

            // Records are prepared on the UI thread. Only those that prepareRecordForSubscribe
            // returns, meaning a new subscription succeeded, are sent in one additive market data
            // request.
            activity.runOnUiThread(
                    () -> {
                        List<Record> records = new ArrayList<>();
                        for (String conIdExStr: (Set<String>)conIds) {
                            Record record = prepareRecordForSubscribe(conIdExStr, subscribeFlags, flagIdMap);
                            if (record != null) records.add(record);
                        }
                        if (records.size() > 0)
                            Control.instance().requestAdditiveMktData(records);
                    }
            );
        } catch (JSONException e) {
            logger().err(".subscribeForMarketData failed due JSON error", e);
        }

        return errMessage;
    }

    /**
     * Scrolls only when the fragment's inner fragment is a WebDrivenFragment; always returns null,
     * so nothing is forwarded.
     */
    public String scrollToTop() {
        IBaseFragment fragment = fragment();
        if (fragment != null) {
            androidx.fragment.app.Fragment innerFragment = fragment.getFragment();
            if (innerFragment instanceof WebDrivenFragment) {
                ((WebDrivenFragment) innerFragment).scrollToTop();
            }
        }
        return null;
    }


    /**
     * Hook called with each record and the requested flags before it is subscribed; by default it
     * does nothing.
     */
    public void cacheRequestedMktDataFlag(Record record, FlagsHolder subscribeFlags) {
    }

    /**
     * Uses position context "0" when non-backout position context is in use, and null otherwise.
     */
    public Record resolveRecordByConidEx(String conidEx) {
        return Control.instance().getRecord(new ConidEx(conidEx), ContractDetailsOpenLogic.useNonbackoutPositionContext() ? "0" : null);
    }

    /**
     * The requested flags are merged with those of any existing listener. When the merge adds
     * nothing, the existing listener re-sends a full snapshot (a null change set forces one), and
     * null is returned, so no new server request is made. Otherwise the old listener is replaced
     * by one holding the union. The record is returned only when subscribe succeeded.
     */
    public final Record prepareRecordForSubscribe(String conidEx, FlagsHolder orderedFlagsHolder, Map flagFieldMap) {
        Record record = resolveRecordByConidEx(conidEx);
        cacheRequestedMktDataFlag(record, orderedFlagsHolder);

        if (m_subscribedRecords == null) {
            m_subscribedRecords = new HashMap();
            logger().log(".prepareRecordForSubscribe new collection for market data subscriptions has been created");
        }

        IRecordListener recordListener = (IRecordListener) m_subscribedRecords.get(record);
        FlagsHolder combinedFlags = new FlagsHolder().addAll(orderedFlagsHolder);
        if (recordListener != null) {
            FlagsHolder listenersFlags = recordListener.flags();
            combinedFlags.addAll(listenersFlags);
            if (!MktDataField.isChanged(listenersFlags, combinedFlags)) {
                recordListener.onRecordChanged(record, null);
                return null;
            }

            record.unsubscribe(recordListener, true);
        }

        recordListener = new WebAppRecordListener(combinedFlags, flagFieldMap);
        m_subscribedRecords.put(record, recordListener);

        return record.subscribe(recordListener, true) ? record : null;
    }

    /**
     * Detaches every listener but keeps the map, so subscribeRecords can reattach them later. When
     * informServer is true, the records whose unsubscribe returned true are reported in one
     * additive request.
     */
    public void unSubscribeRecords(boolean informServer) {
        if (m_subscribedRecords  != null) {
            List<Record> records = new ArrayList<>();

            for (Record record: (Set<Record>) m_subscribedRecords.keySet()) {
                IRecordListener recordListener = (IRecordListener) m_subscribedRecords.get(record);

                if (recordListener != null) {
                    if (record.unsubscribe(recordListener, true) && informServer)
                        records.add(record);
                }
            }

            if (informServer && ! records.isEmpty()) {
                Control.instance().requestAdditiveMktData(records);
            }
        }
    }

    /**
     * Called from every onSubscribe. It reattaches the stored listeners and requests data for the
     * records that subscribed again successfully.
     */
    public void subscribeRecords() {
        if (m_subscribedRecords  != null) {
            List<Record> records = new ArrayList<>();

            for (Record record: (Set<Record>) m_subscribedRecords.keySet()) {
                IRecordListener recordListener = (IRecordListener) m_subscribedRecords.get(record);

                if (recordListener != null && record.subscribe(recordListener, true)) {
                    records.add(record);
                }
            }

            if (! records.isEmpty()) {
                Control.instance().requestAdditiveMktData(records);
            }
        }
    }

    /**
     * Wraps page data for the server. For example, with version "1" the result is
     * {"P":clientData,"T":"IN","V":1}. The version must be numeric text, since Integer.parseInt
     * throws NumberFormatException otherwise.
     */
    public String createResponseToServer(JSONObject clientData) throws JSONException {
        JSONObject outputObj = new JSONObject();
        outputObj.put("P", clientData);
        outputObj.put("T", "IN");
        String webappVersion = webAppVersion();
        if (BaseUtils.isNotNull(webappVersion)) {
            outputObj.put("V", Integer.parseInt(webappVersion));
        }
        return outputObj.toString();
    }

    /**
     * Builds {"action":action,"data":{optional "requestID", optional "status"}}, or returns null
     * when JSON building fails.
     */
    public JSONObject createResponseToWebApp(String requestID, String action, String status) {
        try {
            JSONObject outputObj = new JSONObject();
            outputObj.put("action", action);
            JSONObject responseObj = new JSONObject();
            if (BaseUtils.isNotNull(requestID)) {
                responseObj.put("requestID", requestID);
            }
            if (BaseUtils.isNotNull(status)) {
                responseObj.put("status", status);
            }
            outputObj.put("data", responseObj);
            return outputObj;
        } catch (JSONException e) {
            S.err(e.getMessage());
            return null;
        }
    }


    /**
     * When the entry carries "FD", the Base64 content is decoded and saved under its name and the
     * "FV" version before the URL is looked up. Without "FD", the URL points to the file already
     * stored under that name.
     */
    public final String getUrlForFile(JSONObject fileObj) throws JSONException {
        String fileName = fileObj.getString("FN");
        if (fileObj.has("FD")) {
            String version = fileObj.getString("FV");
            String base64zip = fileObj.getString("FD");
            String content = Base64.decode(base64zip);
            SharedPersistentStorage.instance().saveWebAppFile(fileName, version, content);
        }

        return SharedPersistentStorage.instance().loadWebAppFileUrl(fileName);
    }

    /**
     * A parse failure leaves urlToOpen null, which urlOpenImpl rejects with an error.
     * "displayRules" is optional and is collected as strings.
     */
    public void processUrlOpenAction(JSONObject object) {
        String urlToOpen = null;
        List displayRules = null;
        try {
            final JSONObject data = object.getJSONObject("data");
            urlToOpen = data.getString("url");
            JSONArray jarray = data.optJSONArray("displayRules");
            if( jarray != null ) {
                displayRules = new ArrayList();
                for( int i = 0; i < jarray.length(); i++ ) {
                    String rule = jarray.optString(i);
                    if( rule != null ) displayRules.add(rule);
                }
            }

        } catch(Exception e ) {
            S.err(e);
        }

        logger().log("processUrlOpenAction " + urlToOpen, true);
        urlOpenImpl(urlToOpen, displayRules);
    }

    /**
     * An empty URL is rejected. Otherwise, on the UI thread, one state object from the
     * createOpenUrlState hook is created once and reused.
     */
    public void urlOpenImpl(final String urlToOpen, final List displayRules) {
        if (BaseUtils.isNull(urlToOpen)) {
            S.err("Empty url for open-url action !");
            return;
        }

        runOnUIThread(() -> {
            m_openUrlState = m_openUrlState != null ? m_openUrlState : createOpenUrlState();
            m_openUrlState.openUrl(urlToOpen, displayRules);
        });
    }

    /**
     * Reuses one OpenFileState, created on the UI thread the first time a downloaded file is
     * opened.
     */
    public final void openFileUriInt(final Uri fileUri, final String mimeType) {
        //noinspection Convert2Lambda
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(m_openFileState == null) {
                    m_openFileState = new OpenFileState();
                }
                m_openFileState.openFileUri(fileUri, mimeType);
            }
        });
    }

    /**
     * Hook that lets subclasses use their own OpenUrlState subclass, such as
     * ExternalNewsOpenState.
     */
    public OpenUrlState createOpenUrlState() {
        return new OpenUrlState();
    }

    /**
     * Shows the WebView and hides the loading text, sign and optional progress bar, or the reverse
     * when show is false.
     */
    public static void showOrHideWebView(boolean show, IWebDrivenContextProvider contextProvider) {
        BaseUIUtil.visibleOrGone(contextProvider.webView(), show);
        BaseUIUtil.visibleOrGone(contextProvider.loadingText(), !show);
        BaseUIUtil.visibleOrGone(contextProvider.loadingSign(), !show);
        ProgressBar progressBar = contextProvider.loadingProgressBar();
        if (progressBar != null) {
            BaseUIUtil.visibleOrGone(progressBar, !show);
        }
    }

    /**
     * Resetting the snapshot flags makes every market data listener send a full snapshot to the
     * newly loaded page on its next update.
     */
    public void onPageFinished(String url) {
        m_lastLoadedURL = url;
        resetMktDataSnapshotSent();
    }

    @Override
    public final void onSubscribe() {
        ContextWrapper activity = activity();
        m_dynamicParams = DynamicWebAppParams.asMap(activity == null ? TwsApp.instance() : activity);
        m_httpLoadingErrorCode = null;
        onSubscribeImpl();
        subscribeRecords();
    }

    /**
     * Starts a new session: it clears parked messages from the last one, expects an initial
     * download, clears the acknowledgement and creates a new instance id before the request uses
     * it. Replies arrive at m_processor.
     */
    public void onSubscribeImpl() {
        m_unConsumedMessages.clear();
        m_downloadStarted = DownloadType.INITIAL;
        m_handShakeAckReceived.set(false);
        initInstanceId();

        Control
                .instance()
                .webDrivenInitialMessage(
                        m_processor,
                        m_instanceId,
                        initialDownloadPayload().toString(),
                        screenType().type(),
                        encryptOutgoingTraffic());
    }

    @Override
    public boolean isReadyToSubscribe() {
        return m_contextProvider != null && m_contextProvider.webView() != null;
    }

    @Override
    public boolean subscribeWhenNotLoggedin() {
        return false;
    }

    public void initInstanceId() {
        m_instanceId = BaseMessage.createNextRequestID();
    }

    /**
     * The command is identified by the processor, the instance id and the screen type, so it must
     * run before the instance id changes.
     */
    public void unregisterCommand() {
        Control.instance().unsetCommand(new WebDrivenCommand(processor(), m_instanceId, screenType().type()));
    }

    public boolean isGUIAlreadyBinded() {
        return contextProvider() != null;
    }

    @Override
    public void onUnsubscribe() {
        signOff();
        if (m_requesterTask != null) {
            m_requesterTask.cancel(true);
            m_requesterTask = null;
        }
        unregisterCommand();
        unSubscribeRecords(true);
    }

    @Override
    public void cleanup(IBaseFragment owner) {
        cleanupUIReferences();
        cleanupSharedFiles();

        super.cleanup(owner);
    }

    @Override
    public void cleanup(Activity activity) {
        cleanupUIReferences();
        cleanupSharedFiles();

        super.cleanup(activity);
    }

    /**
     * Removal of shared social files runs on the AWorker thread and is skipped when no worker
     * exists.
     */
    public final void cleanupSharedFiles(){
        AWorker worker = AWorker.instance();
        if(worker != null)
            worker.addTask(() -> SharedPersistentStorage.instance().cleanupSocialSharedStorage());
    }

    /**
     * After this, server messages park in m_unConsumedMessages and the privacy receiver is gone
     * until the next bind.
     */
    public final void cleanupUIReferences() {
        contextProvider(null);
        unregisterPrivacyModeReceiver();
    }

    @Override
    public void preBind(IBaseFragment owner) {
        m_configureMenuModel.attachFragment(owner);

        if (owner instanceof IWebDrivenContextProvider) {
            IWebDrivenContextProvider contextProvider = (IWebDrivenContextProvider) owner;
            contextProvider(contextProvider);
            updateActivityClassName(owner.getActivity());
            restoreTitleState();
            registerPrivacyModeReceiver();

            Activity act = owner.getActivity();
            if (act instanceof IPrivacyModeHolder) {
                sendPrivacyModeMessage((IPrivacyModeHolder) act);
            }
            loadDelayedDataIfNeeded();

            WebView view = contextProvider.webView();
            if (view != null && contextProvider.pageLoaded()) {
                updateDynamicParams(view);
            }
        }

        sendWebappQueuedMessages();
    }


    @Override
    public void preBind(Activity inActivity) {
        super.preBind(inActivity);
        updateActivityClassName(inActivity);
        loadDelayedDataIfNeeded();
        if (inActivity instanceof IPrivacyModeHolder) {
            sendPrivacyModeMessage((IPrivacyModeHolder) inActivity);
        }
    }

    @Override
    public void postUnbind(IBaseFragment owner) {
        cleanupUIReferences();
    }

    /**
     * Stores the activity description used to tag telemetry events; a null activity keeps the
     * previous value.
     */
    public final void updateActivityClassName(Activity inActivity) {
        if (inActivity != null) {
            m_activityClassName = TelemetryUtils.getClassDescription(inActivity);
        }
    }

    /**
     * The field is cleared before loading. If loadWebApp stores it again because there is still no
     * consumer, that stored copy is kept for a later bind.
     */
    public final void loadDelayedDataIfNeeded() {
        if(m_delayedLoadingData != null) {
            WebDrivenUrlHolder delayedData = m_delayedLoadingData;
            m_delayedLoadingData = null;
            loadWebApp(delayedData);
        }
    }

    /**
     * Injects only the parameters that changed since the last snapshot, then takes a new snapshot
     * from the view's context.
     */
    public final void updateDynamicParams(WebView view) {
        JSInjector.makeInjections(
                view,
                JSInjector.prepareJSInjectionsForWebAppParams(
                        DynamicWebAppParams.changedParams(m_dynamicParams, view.getContext()),
                        logger()),
                Optional.empty(), Optional.of(logger()));
        m_dynamicParams = DynamicWebAppParams.asMap(view.getContext());
    }

    /**
     * The request carries webAppVersion(), one file entry and the download flags, which are null
     * by default.
     */
    public WebDrivenDownloadPayload initialDownloadPayload() {
        WebDrivenDownloadPayload payload;

        payload = new WebDrivenDownloadPayload(
                webAppVersion(),
                Arrays.asList(file()),
                webAppDownloadFlags());

        return payload;
    }

    public WebDrivenFilePayload file() {
        String fileName = fileName();
        // Pairs the file name with the version stored locally for it.
        String version = SharedPersistentStorage.instance().getWebAppFileVersion(fileName);
        return new WebDrivenFilePayload(fileName, version);
    }

    public List webAppDownloadFlags() {
        return null;
    }

    public String webAppVersion() {
        return "1";
    }

    /**
     * Sends {"action":action} directly; it returns false when no UI is bound or JSON building
     * fails.
     */
    public boolean sendSimpleActionToWebapp(String action) {
        try {
            final JSONObject outJSon = new JSONObject();
            outJSon.put("action", action);
            return directSendMessageToWebApp(outJSon);
        } catch(JSONException e) {
            logger().err(".sendSimpleActionToWebapp Can't send " + action + "message to webapp. JSON exception", e);
            return false;
        }
    }

    /**
     * An empty file list loads the locally stored copy of fileName(). Otherwise only the entry
     * named fileName() is saved and loaded, and the others are ignored; when none matches, nothing
     * loads but true is still returned. False means a null consumer or a JSON error.
     */
    public final boolean initialFilesReceivedInt(JSONArray files, IWebDrivenContextProvider consumer) {
        if (consumer == null) {
            return false;
        }

        try {
            if (files.length() == 0) {//content is empty
                loadWebApp(new WebDrivenUrlHolder(
                        SharedPersistentStorage.instance().loadWebAppFileUrl(fileName())
                ), consumer);
            } else {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject fileObj = files.getJSONObject(i);
                    if (fileObj.getString("FN").equals(fileName())) {
                        String url = getUrlForFile(fileObj);
                        WebDrivenUrlHolder urlHolder = new WebDrivenUrlHolder(url);
                        loadWebApp(urlHolder, consumer);
                        return true;
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            S.log(e.getMessage(), true);
            return false;
        }
    }

    @Override
    public boolean loadWebApp(WebDrivenUrlHolder urlHolder) {
        return loadWebApp(urlHolder, m_contextProvider);
    }

    /**
     * Returns the payload text only for "BT" messages whose action starts with "iserver_". "P",
     * "T" and "action" are required, and a missing one is logged and gives null.
     */
    public String processTransparentMessageFromIserver(JSONObject inMessage) {
        try {
            JSONObject data = inMessage.getJSONObject("P");
            String messageType = inMessage.getString("T");
            String action = data.getString("action");
            if (BaseUtils.isNotNull(messageType) && "BT".equals(messageType) && BaseUtils.isNotNull(action) && action.startsWith("iserver_")) {
                return data.toString();
            }
        } catch (JSONException e) {
            logger().err(".preProcessReceivedData something went wrong with object from iServer message. Object: " + inMessage);
        }
        return null;
    }

    /**
     * "text" is required (missing throws) and "body" becomes the action text. With "dismiss" true,
     * the snackbar gets a dismiss button that closes it. It is shown on the UI thread when a
     * BaseActivity is current.
     */
    public void showSnackBar(JSONObject data) throws JSONException {
        String header = data.getString("text");
        String actionText = data.optString("body");
        data.optString("flavor");
        boolean dismissOption = data.optBoolean("dismiss");

        if (BaseUtils.isNotNull(header)) {
            runOnUIThread(() -> {
                final BaseActivity activity = (BaseActivity) activity();
                if (activity != null) {
                    activity.showSnackBar(
                            header,
                            actionText,
                            dismissOption ? new Pair<>(L.getString(R.string.DISMISS_LABEL),
                                    (BiConsumer<Snackbar, View>) (snackBar, textView) -> snackBar.dismiss()) : null
                    );
                }
            });
        } else logger().err(".showSnackBar can't show snackbar. Header is empty");
    }

    /**
     * Hook for actions not handled in preProcessSentData; a non-empty return value is sent to the
     * server.
     */
    public String preProcessCustomSentData(JSONObject object, String action) throws JSONException {
        return null;
    }

    public String instanceId() {
        return m_instanceId;
    }

    public Account account() {
        return m_account;
    }

    public void account(Account account) {
        m_account = account;
    }

    public void httpLoadingErrorCode(Integer httpLoadingErrorCode) {
        m_httpLoadingErrorCode = httpLoadingErrorCode;
    }

    /**
     * Without a consumer the holder is parked, replacing any holder parked earlier, and false is
     * returned; loadDelayedDataIfNeeded loads it on the next bind.
     */
    public boolean loadWebApp(WebDrivenUrlHolder urlHolder, IWebDrivenContextProvider consumer) {
        if (consumer == null) {
            m_delayedLoadingData = urlHolder;
            logger().log(".loadWebapp. Webapp will be loaded when UI will be ready");
            return false;
        }

        consumer.loadWebViewData(urlHolder);

        return true;
    }

    /**
     * Requires non-null data with a "conidEx"; "secType" is passed on even when empty.
     */
    public void processShowQuoteAction(JSONObject dataObj) {
        if (dataObj != null) {
            String conidEx = dataObj.optString("conidEx");
            String secType = dataObj.optString("secType");

            if (BaseUtils.isNotNull(conidEx)) {
                logger().log(String.format(".processShowQuoteAction: contract details will be opened for ConidEx: %s and SecType: %s", conidEx, secType));

                showQuoteDetails(conidEx, secType);
            } else {
                logger().err(String.format(".processShowQuoteAction: show quote failed due ConidEx missing (data=%s)", dataObj));
            }
        } else {
            logger().err(".processShowQuoteAction failed. dataObj is null");
        }
    }

    /**
     * The side comes from the "action" key, and the source defaults to "OptionsWizard". On the UI
     * thread, the Impact build opens the option detail sheet; otherwise the performance sheet
     * opens when slide-up performance details are allowed, and quote details open in every other
     * case.
     */
    public final void processSlideUpAction(JSONObject data) {
        String conIdEx = data.optString("conidEx");
        String secType = data.optString("secType");
        Side sideObj = Side.get(data.optString("action"));
        String source = data.optString("source", "OptionsWizard");

        if (BaseUtils.isNotNull(conIdEx)) {
                logger().log(String.format(".slide up action: option chain detail will be opened for ConidEx: %s and SecType: %s", conIdEx, secType));

                BaseActivity baseActivity = (BaseActivity) activity();
                if (baseActivity != null) {
                    baseActivity.runOnUiThread(
                            () -> {
                                FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();

                                if (AllowedFeatures.impactBuild()) {
                                    processOptionDetailBottomDialog(fragmentManager, conIdEx, sideObj, source);
                                    return;
                                }
                                if (AllowedFeatures.allowSlideUpPerformanceDetails()) {
                                    PerformanceDetailsBottomSheetDialogFragment.show(conIdEx, fragmentManager);
                                    return;
                                }

                                showQuoteDetails(conIdEx, secType);
                            }
                    );
                }
        } else {
            logger().err(String.format(".slide up action: show option chain detail failed due ConidEx missing (data=%s)", data));
        }
    }

    /**
     * The contract counts as multi-leg when its conidEx has legs. A sell side selects SELL mode,
     * and any other side selects BUY.
     */
    public final void processOptionDetailBottomDialog(FragmentManager fragmentManager, String conIdEx, Side sideObj, String source) {
        boolean multiLegMode = !new ConidEx(conIdEx).legs().isEmpty();
        ImpactOptionDetailBottomSheetFragment optionDetailBottomSheetFragment =
                multiLegMode ?
                        ImpactOptionDetailBottomSheetFragment.newMultiLegInstance(
                                sideObj.isSellSide() ? ImpactOptionChainSubscription.Mode.SELL : ImpactOptionChainSubscription.Mode.BUY,
                                conIdEx,
                                source
                        ) :
                        ImpactOptionDetailBottomSheetFragment.newSingleLegInstance(
                                sideObj.isSellSide() ? ImpactOptionChainSubscription.Mode.SELL : ImpactOptionChainSubscription.Mode.BUY,
                                conIdEx,
                                null,
                                source
                        );
        optionDetailBottomSheetFragment.show(fragmentManager, ImpactOptionDetailBottomSheetFragment.TAG);
    }

    /**
     * Opens contract details on the UI thread, with an hourglass state shown while market data is
     * requested.
     */
    public void showQuoteDetails(String conIdEx, String secType) {
        FragmentActivity activity = (FragmentActivity) activity();

        if (activity == null) {
            S.err(String.format("WebDrivenSubscription.showQuoteDetails can't open new contract details screen for ConidEx: %s and SecType: %s. activity is null", conIdEx, secType));
            return;
        }

        activity.runOnUiThread(() -> {
            new ContractDetailsOpenLogic().open(new MdRequestHourglassState(), activity, conIdEx, secType);
        });
    }

    /**
     * Entries that fail to parse are logged and skipped. Items without a sec type get one batched
     * market data request so it can be filled in. Non-Impact builds show the add-to-watchlists
     * sheet, only while the activity has a focused view. The Impact build adds the items straight
     * to the last watchlist page.
     */
    public void addToWatchlist(JSONArray conIdExListJSon) {
        final List<QuotePersistentItem> quoteItems = new ArrayList<>(); //contracts to be added to watchlist

        /// First of all create the all necessary quote items for given contracts
        for (int idx = 0; idx < conIdExListJSon.length(); idx ++) {
            try {
                quoteItems.add(createQuotePersistentItemForWatchlistAddition(conIdExListJSon.getString(idx)));
            } catch (JSONException e) {
                logger().err(".addToWatchlist", e);
            }
        }

        if (quoteItems.isEmpty()) {
            logger().err("Ignoring add to watchlist due to empty contracts!");

            return;
        }

        //subscribe to symbol
        final List<Record> recordsWithMissingSecType = quoteItems.stream()
                .map(this::requestSecTypeIfNeeded)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (! recordsWithMissingSecType.isEmpty()) Control.instance().requestAdditiveMktData(recordsWithMissingSecType);

        if (!AllowedFeatures.impactBuild()) {
            ArrayList<String> encodedQuoteItems = new ArrayList<>(quoteItems.size());

            //encode quote persistent items as strings
            for (QuotePersistentItem quoteItem : quoteItems)
                encodedQuoteItems.add(quoteItem.encode());

            runOnUIThread(() -> {
                FragmentActivity activity = (FragmentActivity) activity();

                if (activity == null) {
                    logger().err(".addToWatchlist activity is null");
                    return;
                }

                Bundle args = new Bundle();
                args.putStringArrayList("com.lannelor.activity.melneno.quote.persistent.items", encodedQuoteItems);

                if (activity.getCurrentFocus() != null) {
                    AddToWatchlistsBottomSheetDialogFragment.Companion.showDialog(
                            quoteItems, activity.getSupportFragmentManager(), null);
                }
            });
        } else {
            List<QuotePagePersistentItem> quotePages = WatchlistSyncHelper.currentStorage().quotePages();
            if (!quotePages.isEmpty()) {
                /// Take the last quote page for modifying
                QuotePagePersistentItem targetQuotePage = quotePages.get(quotePages.size() - 1);
                final List<QuotePagePersistentItem> currentPageSingleton = Collections.singletonList(targetQuotePage);

                WatchlistToCcpStorageMgr.syncWatchlistWithFenleMexBeforeSave(
                        currentPageSingleton,
                        () -> {
                            int alreadyInWatchlistCount = 0;
                            for (QuotePersistentItem quoteItem : quoteItems) {
                                alreadyInWatchlistCount += WatchlistSyncHelper.addQuoteToPage(quoteItem, targetQuotePage) ? 1 : 0;
                            }

                            WatchlistSyncHelper.currentStorage().saveQuotePages(
                                    currentPageSingleton,
                                    () -> {
                                        // After the save, the quotes subscription, if any, is
                                        // marked to refresh its page.
                                        QuotesSubscription quotesSubscription = SubscriptionMgr.quotesSubscription();
                                        if (quotesSubscription != null) {
                                            quotesSubscription.needPageRefresh(true);
                                        }
                                    }
                            );

                            // The message is filled with the number of addQuoteToPage calls that
                            // returned true, then with the total number of items.
                            final String message = String.format(L.getString(R.string.ADDED_TO_COUNT_WATCHLIST), alreadyInWatchlistCount, quoteItems.size());
                            runOnUIThread(
                                    () -> {
                                        Activity activity = activity();

                                        if (activity != null) {
                                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                                        } else {
                                            logger().err(".addToWatchlist can't show the toast. An activity is absend");
                                        }
                                    }
                            );
                        }
                );
            }
        }
    }

    /**
     * Hook for building watchlist items; the default wraps the conidEx without a sec type.
     */
    public QuotePersistentItem createQuotePersistentItemForWatchlistAddition(String conidEx) {
        return new QuotePersistentItem(new ConidEx(conidEx));
    }

    /**
     * Returns a record only when a subscription was made to learn the sec type, so the caller can
     * batch one request. Combos and items that already have a sec type are skipped. A record that
     * already knows the type copies it into the item. Otherwise a one-off listener copies it when
     * it arrives and then unsubscribes itself.
     */
    public final Record requestSecTypeIfNeeded(QuotePersistentItem quoteItemToCheck) {
        if (SecType.isNULL(quoteItemToCheck.secTypeObj()) && (! quoteItemToCheck.conidEx().isCombo())) {
            Record record = Control.instance().recordManager().getRecord(quoteItemToCheck.conidEx(), null, null);

            if (! SecType.isNULL(record.secTypeObj())) {
                quoteItemToCheck.secType(record.secType());

                return null;
            }

            record.subscribe(
                    new IRecordListener() {
                        @Override
                        public void onRecordChanged(Record record) {
                            if (! SecType.isNULL(record.secTypeObj())) {
                                quoteItemToCheck.secType(record.secType());

                                record.unsubscribe(this);
                            }
                        }

                        @Override
                        public FlagsHolder flags() {
                            return new FlagsHolder(MktDataField.SEC_TYPE, MktDataField.SYMBOL);
                        }
                    },
                    true
            );

            return record;
        }

        return null;
    }

    /**
     * Builds the parcel for order entry from the conidEx and sec type.
     */
    public ContractSelectedParcelable createContractParcelable(String conidExStr, String secTypeStr) {
        final QuotePersistentItem quoteItem = new QuotePersistentItem.Builder(new ConidEx(conidExStr)).secType(secTypeStr).build();

        return new ContractSelectedParcelable(quoteItem);
    }

    /**
     * Does nothing unless the activity is a BaseActivity and the account is not pending. The side
     * is the first character of the side string, for example "SELL" gives 'S'. A limit price that
     * does not parse is logged, and order entry opens without it.
     */
    public final void tradeContract(String sideStrOrdinal, String conidExStr, String secTypeStr, String source, Double size, String limitPrice) {
        Activity activity = activity();
        if (activity instanceof BaseActivity && Control.instance().notPendingAccount()) {
            final ContractSelectedParcelable parcelData = createContractParcelable(conidExStr, secTypeStr);
            char side = sideStrOrdinal.charAt(0);

            final Intent intent = new Intent(activity, SharedFactory.getClassProvider().getOrderEditActivity());
            intent.putExtra("com.lannelor.contractdetails.data", parcelData);
            intent.putExtra("com.lannelor.act.contractdetails.orderSide", side);
            intent.putExtra("com.lannelor.act.contractdetails.orderOrigin", source);
            intent.putExtra("com.lannelor.activity.transparent", true);
            intent.putExtra("com.lannelor.act.contractdetails.orderSize", size);

            if (BaseUtils.isNotNull(limitPrice)) {
                try {
                    intent.putExtra(
                            "com.lannelor.act.order.initial_dominant_price",
                            Double.valueOf(Double.parseDouble(limitPrice))
                    );
                } catch(NumberFormatException e) {
                    S.err("tradeContract: invalid limit price: " + limitPrice);
                }
            }
            ((BaseActivity) activity).roRwSwitchLogic().startActivityRwMode(intent, closeOnOrderSubmit() ? Integer.valueOf(ActivityRequestCodes.OPEN_ORDER_ENTRY_CLOSE_ORIGINAL_ON_ORDER_SUBMIT) : null);

            S.log(String.format("WebDrivenSubscription.tradeContract: action '%s', conidEx '%s'", side, conidExStr));
        }
    }

    /**
     * Hook; returning true opens order entry with the close-on-submit request code.
     */
    public boolean closeOnOrderSubmit() {
        return false;
    }

    /**
     * Every stored listener is assumed to be a WebAppRecordListener, which
     * prepareRecordForSubscribe ensures.
     */
    public final void resetMktDataSnapshotSent() {
        if (m_subscribedRecords != null) m_subscribedRecords.forEach((record, recordListener) -> ((WebAppRecordListener) recordListener).resetSnapshotSent());
    }

    public void resetHandShakeSent() {
        m_handShakeSent.set(false);
    }

    /**
     * Hook for adjusting the URL before it is logged; the default returns it unchanged.
     */
    public String getUrlForLogging(String lastLoadedURL) {
        return lastLoadedURL;
    }

    public abstract WebDrivenCommand.Type screenType();

    public IJSONProcessor processor() {
        return m_processor;
    }

    public final IJSONProcessor m_processor;

    public enum DownloadType {
        INITIAL, SIMPLE, NONE
    }

    public final StatefullSubscription.ToastState m_messageState;


    /**
     * While a download is expected, only "DL" replies are handled and other messages are not
     * forwarded. One "DL" reply is consumed, or parked without a UI, and the state goes back to
     * NONE. While the state is NONE, every message, "DL" included, goes to
     * sendSimpleMessageToWebApp.
     */
    public class IServerInitialDownloadProcessor implements IJSONProcessor {
        @Override
        public void onReceiveData(JSONObject object, MessageProxy messageProxy) {
            try {
                String messageType = object.getString("T");

                if (m_downloadStarted != DownloadType.NONE) {
                    if (messageType.equals("DL")) {
                        JSONObject tObject = object.getJSONObject("P");
                        if (m_downloadStarted == DownloadType.INITIAL) {
                            IWebDrivenContextProvider consumer = m_contextProvider;
                            if (consumer != null) {
                                consumeInitialFileDownload(tObject, consumer);
                            } else {
                                m_unConsumedMessages.offer(new Message(MsgType.INITIAL_FILE_DOWNLOAD, tObject));
                            }
                            m_downloadStarted = DownloadType.NONE;
                            logger().log("IServerInitialDownloadProcessor.onReceiveData Initial files received", WebDrivenFragment.DEBUG_WEB_APPS);
                        } else if (m_downloadStarted == DownloadType.SIMPLE) {
                            IWebDrivenContextProvider consumer = m_contextProvider;
                            if (consumer != null) {
                                consumeFileDownload(tObject, consumer);
                            } else {
                                m_unConsumedMessages.offer(new Message(MsgType.FILE_DOWNLOAD, tObject));
                            }
                            m_downloadStarted = DownloadType.NONE;
                            logger().log("IServerInitialDownloadProcessor.onReceiveData Files received", WebDrivenFragment.DEBUG_WEB_APPS);
                        }
                    }
                } else {
                    sendSimpleMessageToWebApp(object);
                    if (Control.logAll()) {
                        logger().log("IServerInitialDownloadProcessor.onReceiveData Web driven receive data", WebDrivenFragment.DEBUG_WEB_APPS);
                    }
                }

                // "DL" replies are logged in full under logAll and otherwise by the first file
                // name; an empty file list throws JSONException, which the catch below logs.
                if (messageType.equals("DL")) {
                    if (Control.logAll()) {
                        logger().log("IServerInitialDownloadProcessor.onReceiveData " + object.toString(), WebDrivenFragment.DEBUG_WEB_APPS);
                    } else {
                        logger().log("IServerInitialDownloadProcessor.onReceiveData File download received: " + object.getJSONObject("P").getJSONArray("FL").getJSONObject(0).getString("FN"), WebDrivenFragment.DEBUG_WEB_APPS);
                    }
                } else if (object.has("P") && hasMarketDataUpdate(object)) {
                    log(object, messageProxy, true);
                } else if (S.equalsIgnoreCase(messageType, "BT") ) {
                    log(object, messageProxy, true);
                } else {
                    log(object, messageProxy, false);
                }
            } catch(JSONException e) {
                S.err("onReceiveData error " + e, e);
            }
        }

        /**
         * Logs only when the flag is off or logAll is on. Decrypted messages get a marker and,
         * when limited PII logging is set, the proxy's limited text. User mentions are then masked
         * before logging.
         */
        public final void log(JSONObject object, MessageProxy messageProxy, boolean isMarketDataOr9094Message) {
            if((isMarketDataOr9094Message && Control.logAll()) || !isMarketDataOr9094Message) {
                boolean isEncrypted = messageProxy != null && messageProxy.decrypted();
                String decryptionLogMarker = isEncrypted ? "[DECRYPTED]:" : "";
                String markLessData = BaseUIUtil.obfuscateUserMentionsForLog(
                        BaseMessage.LOG_PII_MSG_WITH_LIMITED_DATA && isEncrypted ? messageProxy.logFoPiiMsg() : object.toString());
                logger().log(decryptionLogMarker + markLessData, WebDrivenFragment.DEBUG_WEB_APPS);
            }
        }

        @Override
        public void onFail(String reason) {
            logger().log("Web driven transmission failed because of " + reason, true);
            m_messageState.showToast(reason, Toast.LENGTH_SHORT);
        }
    }

    public boolean gotCallBackFromWebApp() {
        return m_gotCallBackFromWebApp.get();
    }

    /**
     * The callback flag is cleared before sending, so gotCallBackFromWebApp tells whether the page
     * answered after this back press. Returns null when there is no message or no UI.
     */
    public BackPressMessage sendBackPressToWebApp() {
        BackPressMessage backPressMessage = backPressMessage();

        if (backPressMessage == null) return null;

        m_gotCallBackFromWebApp.set(false);
        IWebDrivenContextProvider consumer = contextProvider();

        if (consumer != null) {
            consumer.sendToWebApp(backPressMessage.message());

            return backPressMessage;
        } else {
            S.warning("WebDrivenSubscription.sendBackPressToWebApp no consumer: sendBackPressToWebApp ignored");
        }

        return null;
    }

    /**
     * Builds {"action":"back","data":{}}, or null when JSON building fails.
     */
    public BackPressMessage backPressMessage() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("action", "back");
            obj.put("data", new JSONObject());
            return new BackPressMessage(obj.toString());
        } catch (JSONException e) {
            S.err("WebDrivenSubscription.backPressMessage: " + e, e);
        }

        return null;
    }

    public Dialog promptDialog() {
        return m_promptDialog;
    }

    /**
     * Message ids go into the reportable prompt cache. The title and text use the literal field,
     * or the id field when it is empty. "user_actions" is required. Each option label is its text
     * followed by "|option" for each option, so "OK" with ["s","x"] gives "OK|s|x". Any "s" option
     * sets the suppress flag.
     */
    public void showPromptDialog(JSONObject promptObj) {
        try {
            String id = promptObj.optString("id");
            JSONArray messageIDs = promptObj.optJSONArray("message_ids");
            List<String> ids = new ArrayList<>();
            if (messageIDs != null) {
                for (int i = 0; i < messageIDs.length(); i++) {
                    ids.add(messageIDs.getString(i));
                }
                ServerReportablePromptMessagesCache.addAll(ids);
            }
            String title = getTextOrTextId(promptObj, "title", "title_id");
            List<String> titles = new ArrayList<>();
            titles.add(title);
            String text = getTextOrTextId(promptObj, "text", "text_id");
            List<String> texts = new ArrayList<>();
            texts.add(text);
            JSONArray urls = promptObj.optJSONArray("url");
            List<String> headerUrls = new ArrayList<>();
            if (urls != null) {
                for (int i = 0; i < urls.length(); i++) {
                    headerUrls.add(urls.getString(i));
                }
            }

            JSONArray userActions = promptObj.getJSONArray("user_actions");
            boolean suppressOption = false;
            String[] userOptions = new String[userActions.length()];
            String[] userActionIDs = new String[userActions.length()];
            for (int i = 0; i < userActions.length(); i++) {
                JSONObject actionObj =  userActions.getJSONObject(i);
                JSONArray options = actionObj.optJSONArray("options");
                String actionText = getTextOrTextId(actionObj, "text", "text_id");
                StringBuilder actionString = new StringBuilder(actionText);
                String actionID = actionObj.optString("id");
                if (options != null) {
                    for (int j = 0; j < options.length(); j++) {
                        String option = options.getString(j);
                        actionString.append("|").append(option);
                        if (option.equals("s")) {
                            suppressOption = true;
                        }
                    }
                }
                userOptions[i] = actionString.toString();
                userActionIDs[i] = actionID;
            }

            showDialog(new PromptDialogData(userOptions, userActionIDs, ids, texts, titles, id, headerUrls, suppressOption));
        } catch (JSONException e) {
            logger().log(".showPromptDialog" + e.getMessage(), true);
        }
    }

    /**
     * optString gives an empty string for a missing key, so the id field is used whenever the text
     * field is missing or empty.
     */
    public final String getTextOrTextId(JSONObject promptObj, String textTag, String textIdTag) {
        String title = promptObj.optString(textTag);
        if (BaseUtils.isNull(title)) {
            title = promptObj.optString(textIdTag);
        }
        return title;
    }

    /**
     * Creates and shows the dialog on the UI thread, keeping it in m_promptDialog; without an
     * activity nothing is shown.
     */
    public void showDialog(PromptDialogData promptDialogData) {
        runOnUIThread(() -> {
            Activity activity = activity();
            if (activity != null) {
                m_promptDialog = promptDialogData.createDialog(activity);
                m_promptDialog.showDialog();
            }
        });
    }

    /**
     * Hook that receives the user's answer to a prompt; by default it does nothing.
     */
    public void replyToPrompt(JSONObject reply) throws JSONException {}

    public class PromptDialogData extends BaseConfirmationDialogData {
        public final String m_id;
        public boolean m_shown;

        public PromptDialogData(String[] itemsNames, String[] itemsIDs, List<String> messageIdList, List<String> textList, List<String> titleList, String id, List<String> urlList, boolean notification) {
            super(itemsNames, itemsIDs, messageIdList, textList, titleList, id, notification, true, urlList);
            m_id = id;
        }

        /**
         * m_shown is true unless the created message was suppressed, and it decides the "h" flag
         * in the reply.
         */
        public ButtonMessage createDialog(Activity activity) {
            ButtonMessage buttonMessage = super.createDialog(activity, 128, false);
            m_shown = !buttonMessage.isSuppressed();
            return buttonMessage;
        }

        @Override
        public ButtonMessage.ISelectionListener createSelectionListener(ButtonMessage message) {
            // The reply is {"id":m_id,"action_flags":[...],"user_action":...}, where "h" marks a
            // dialog that was shown and "u" marks a checked checkbox.
            return userAction -> {
                JSONObject reply = new JSONObject();
                JSONArray actionFlagsArray = new JSONArray();
                try {
                    reply.put("id", m_id);
                    if (m_shown) actionFlagsArray.put("h");
                    if (message.isChecked()) actionFlagsArray.put("u");
                    reply.put("action_flags", actionFlagsArray);
                    reply.put("user_action", userAction);
                    replyToPrompt(reply);
                } catch (JSONException e) {
                    S.log(e.getMessage(), true);
                }
            };
        }
    }

    @Override
    public void requestOptionsPermissionsWithAccountSelectionIfNeeded() {
        try {
            AppCompatActivity appCompatActivity = (AppCompatActivity) fragment().getActivityIfSafe();

            if (appCompatActivity != null) {
                SinglePassUiState requestOptionsTradingPermissionsDialogState = AllowedFeatures.impactBuild()
                        ? new OptionPermissionsShowState(ImpactPromoWebAppType.OPTIONS_REQUEST)
                        : new OptionPermissionsFallbackState();

                SinglePassUiState pendingOptionsTradingPermissionsDialogState = AllowedFeatures.impactBuild()
                        ? new OptionPermissionsShowState(ImpactPromoWebAppType.OPTIONS_PENDING)
                        : new OptionPermissionsFallbackState();

                OptionsUserCapabilitiesHelper.Companion.sendRequestWithAccountSelectionIfNeeded(
                        appCompatActivity,
                        new OptionsUserCapabilitiesHelper.Callbacks(
                                requestOptionsTradingPermissionsDialogState::startAction,
                                pendingOptionsTradingPermissionsDialogState::startAction,
                                new OptionPermissionsFallbackState()::startAction
                        )
                );
            }
        } catch (NullPointerException npe) {
            logger().err("WebDrivenSubscription.requestOptionsPermissionsWithAccountSelectionIfNeeded can not get UI fragment");
        }
    }

    /**
     * Opens finished downloads through openFileUriInt. On failure, if the page has no content, the
     * screen is closed, through finishWebAppActivity where available and otherwise with finish().
     */
    public class DownloadFileBroadcastReceiver extends OpenDownloadedContentBcastReceiver {
        public DownloadFileBroadcastReceiver(long downloadReference) {
            super(downloadReference, null, logger());
        }

        @Override
        public void openFileUri(Context context, Uri fileUri, String mimeType) {
            openFileUriInt(fileUri, mimeType);
        }

        @Override
        public void onFail(Context context, String errBody, String errCode) {
            super.onFail(context, errBody, errCode);

            IWebDrivenContextProvider contextProvider = contextProvider();
            if (contextProvider != null && contextProvider.contentIsEmpty()) {
                Activity activity = activity();
                if (activity instanceof WebDrivenFragmentActivity) {
                    ((WebDrivenFragmentActivity) activity).finishWebAppActivity();
                } else if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Hook that creates the receiver for a download reference.
     */
    public BroadcastReceiver createDownloadBroadcastReceiver(long downloadReference) {
        return new DownloadFileBroadcastReceiver(downloadReference);
    }

    /**
     * Holds the flags it subscribed with and the mask to field id map used to name fields in
     * messages to the page.
     */
    public class WebAppRecordListener implements IRecordListener {
        public final FlagsHolder m_flagsHolder;
        public final Map m_flagFieldMap;
        public final AtomicBoolean m_snapShotSent = new AtomicBoolean(false);

        public WebAppRecordListener(FlagsHolder flagsHolder, Map flagFieldMap) {
            m_flagsHolder = flagsHolder;
            m_flagFieldMap = flagFieldMap;
        }

        public void resetSnapshotSent() {
            m_snapShotSent.set(false);
        }

        @Override
        public void onRecordChanged(Record record, MktDataChangesSet mktDataChangesSet) {
            IWebDrivenContextProvider consumer = m_contextProvider;

            if (consumer != null) {
                try {
                    consumer.sendToWebApp(prepareMessageForWebApp(record, mktDataChangesSet));
                } catch (JSONException e) {
                    S.err("WebDrivenSubscription.WebAppRecordListener.onRecordChanged can't pass data into webapp due JSON error: " + e.getMessage());
                }
            }
        }

        /**
         * Builds {"action":"md","data":{"contracts":[{"id":conidExch,"fields":{...}}]}}, adding
         * "invalid":true when the contract's underlying is "-".
         */
        public final String prepareMessageForWebApp(Record record, MktDataChangesSet mktDataChangesSet) throws JSONException {
            JSONObject outputMessage = new JSONObject();
            outputMessage.put("action", "md");
            JSONObject outputData = new JSONObject();
            outputMessage.put("data", outputData);

            JSONArray cArray = new JSONArray();
            outputData.put("contracts", cArray);

            JSONObject cObj = new JSONObject();
            cArray.put(cObj);
            cObj.put("id", record.conidExch());

            final ContractDetails contractDetails = record.contractDetails();
            if (contractDetails != null && BaseUtils.equals(contractDetails.underlying(), "-")) {
                cObj.put("invalid", true);
            }

            JSONObject fieldsObj = new JSONObject();
            cObj.put("fields", fieldsObj);

            // getAndSet runs first, so the flag is set either way. A full snapshot is sent on the
            // first message after creation or a reset, and whenever the change set is null or
            // empty. It reads every mapped field by fix tag and leaves out empty values.
            if (!m_snapShotSent.getAndSet(true) || mktDataChangesSet == null || mktDataChangesSet.size() <= 0) { //send snapshot
                WebAppColumnsDescriptorWrapper columnsDescriptorWrapper = WebAppColumnsDescriptorWrapper.instance();
                for (Object entryObj: (Set<Map.Entry>)m_flagFieldMap.entrySet()) {
                    final Map.Entry entry = (Map.Entry) entryObj;
                    WebAppColumnsDescriptorWrapper.FieldDescriptor descriptor = columnsDescriptorWrapper.findFieldDescriptorById((String) entry.getValue());
                    String value = record.getValueByFixTag(descriptor.fixTag());
                    if (BaseUtils.isNotNull(value)) {
                        fieldsObj.put(descriptor.id(), value);
                    }
                }
            } else { //send changes only
                // In change mode only changed flags that have a mapped field id are sent, using
                // the new value (valTwo) as text.
                for (Object flagObj: mktDataChangesSet.flags()) {
                    int flag = (int)flagObj;
                    String fieldId = (String) m_flagFieldMap.get(flag);
                    if (BaseUtils.isNotNull(fieldId)) {
                        PairData changedDataForFlag = mktDataChangesSet.changedDataForFlag(flag);
                        if (changedDataForFlag != null) {
                            Object data = changedDataForFlag.valTwo();
                            if (data != null) {
                                fieldsObj.put(fieldId, data.toString());
                            }
                        }
                    }
                }
            }

            return outputMessage.toString();
        }

        @Override
        public FlagsHolder flags() {
            return m_flagsHolder;
        }
    }

    /**
     * In the China build, an SSO link on the homepage only shows a login toast. Otherwise the URL
     * opens externally when openExternal is true and the link is neither SSO nor required
     * internally; in every other case it opens in the app. m_onShown runs after either branch.
     */
    public class OpenUrlState extends SinglePassUiState {
        public String m_urlToOpen;
        public List m_displayRules;
        public Runnable m_onShown;

        @Override
        public void showImpl(Activity activity) {
            if (AllowedFeatures.cnBuild() && BaseLinkUtil.isSSOLinkURLBased(m_urlToOpen) && screenType() == WebDrivenCommand.Type.HOMEPAGE) {
                Toast.makeText(activity, L.getString(R.string.LOGIN_TO_CLIENT_PORTAL), Toast.LENGTH_LONG).show();
            }
            else {
                if (openExternal() && !BaseLinkUtil.isSSOLinkURLBased(m_urlToOpen) && !BaseLinkUtil.mustBeOpenedInternally(m_urlToOpen)) {
                    BaseUIUtil.openUrlExternallyIfPossible(activity, m_urlToOpen, WebDrivenSubscription.this.logger());
                } else {
                    BaseUIUtil.openUrlIfPossible(
                            activity,
                            m_urlToOpen,
                            mobileToolDataProvider(m_displayRules, null)
                    );
                }
            }

            if(m_onShown != null) {
                m_onShown.run();
            }
        }

        /**
         * Hook; ExternalNewsOpenState returns true to prefer an external browser.
         */
        public boolean openExternal() {
            return false;
        }

        /**
         * Stores the URL and display rules before startAction, so showImpl reads the current
         * values.
         */
        public void openUrl(String urlToOpen, List displayRules) {
            m_urlToOpen = urlToOpen;
            m_displayRules = displayRules;
            startAction();
        }

        /**
         * Sets a callback run after showImpl and returns this for chaining.
         */
        public OpenUrlState onShown(Runnable onShown) {
            m_onShown = onShown;
            return this;
        }
    }

    /**
     * Hook that supplies the title and display rules used when opening a URL inside the app.
     */
    public MobileTool.IMobileToolDataProvider mobileToolDataProvider(List displayRules, String title) {
        return new BaseMobileToolDataProvider(title, displayRules);
    }

    public class BaseMobileToolDataProvider implements MobileTool.IMobileToolDataProvider {
        public final String m_title;
        public final List m_displayRules;

        public BaseMobileToolDataProvider(String title, List displayRules) {
            m_title = title;
            m_displayRules = displayRules;
        }

        @Override
        public String getTitle() {
            return m_title;
        }

        @Override
        public List getDisplayRules() {
            return m_displayRules;
        }

        @Override
        public BaseSubscription getSubscription() {
            return WebDrivenSubscription.this;
        }
    }

    public class ExternalNewsOpenState extends OpenUrlState {
        @Override
        public boolean openExternal() {
            return true;
        }
    }

    /**
     * If the page has no content, the web app screen is finished first, then the file opens
     * externally with read permission on its URI.
     */
    public class OpenFileState extends StatefullSubscription.SinglePassUiState {

        public Uri m_fileUri;
        public String m_mimeType;

        @Override
        public void showImpl(Activity baseActivity) {
            if (m_contextProvider != null && m_contextProvider.contentIsEmpty()) {
                if (baseActivity instanceof WebDrivenFragmentActivity) {
                    ((WebDrivenFragmentActivity) baseActivity).finishWebAppActivity();
                } else {
                    baseActivity.finish();
                }
            }

            BaseUIUtil.openUrlExternallyIfPossible(baseActivity, m_fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION, m_mimeType, logger());
        }

        public void openFileUri(Uri fileUri, String mimeType) {
            m_fileUri = fileUri;
            m_mimeType = mimeType;
            startAction();
        }
    }

    /**
     * Opens the stored URL through the client's CQE link handling; an empty URL is logged instead.
     */
    public class OpenCQEUrlState extends OpenUrlState {
        @Override
        public void showImpl(Activity baseActivity) {
            if (BaseUtils.isNotNull(m_urlToOpen)) {
                BaseClient.instance().openCQELink(baseActivity, m_urlToOpen);
            } else {
                logger().err(".OpenCQEUrlState.showImpl can't open null URL of CQE");
            }
        }
    }

    /**
     * The Impact build first asks SsoProdUserSelector and continues only in onProdUser; other
     * builds request the SSO link at once.
     */
    public class OpenSSOUrlState extends OpenUrlState {
        @Override
        public void showImpl(Activity activity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            if (AllowedFeatures.impactBuild()) {
                new SsoProdUserSelector(baseActivity.getSupportFragmentManager()) {
                    @Override public void onProdUser() {
                        requestUrlViaLinksAndProcess(baseActivity);
                    }
                }.select();
            } else {
                requestUrlViaLinksAndProcess(baseActivity);
            }
        }

        public final void requestUrlViaLinksAndProcess(BaseActivity baseActivity) {
            if (m_urlToOpen != null) {
                AssoAuthenticator.requestUrlViaLinksAndProcess(baseActivity, m_urlToOpen);
            } else {
                logger().err(".OpenSSOUrlState.requestUrlViaLinksAndProcess Error occurred: link request type is null");
            }
        }
    }

    /**
     * Starts the news activity for the holder, then clears the current state.
     */
    public class OpenNewsDetailsScreenState extends SinglePassUiState {
        public final RestWebAppDataHolder m_urlHolder;

        public OpenNewsDetailsScreenState(RestWebAppDataHolder urlHolder) {
            m_urlHolder = urlHolder;
        }

        @Override
        public void showImpl(Activity baseActivity) {
            baseActivity.startActivity(SharedFactory.getClassProvider().getNewsActivityIntent(baseActivity, m_urlHolder));
            clearCurrentState();
        }
    }

    /**
     * Shows the options trading permissions dialog for the given promo web app type.
     */
    public class OptionPermissionsShowState extends SinglePassUiState {
        public final ImpactPromoWebAppType webAppType;

        public OptionPermissionsShowState(ImpactPromoWebAppType webAppType) {
            this.webAppType = webAppType;
        }

        @Override
        public void showImpl(Activity activity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsDialog(baseActivity.getSupportFragmentManager(), webAppType);
        }
    }

    /**
     * Shows the legacy options trading permissions dialog.
     */
    public class OptionPermissionsFallbackState extends SinglePassUiState {
        @Override
        public void showImpl(Activity activity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsLegacyDialog(baseActivity.getSupportFragmentManager());
        }
    }

    /**
     * actionImpl copies each named file into social shared storage and collects the URIs; showImpl
     * builds the share intent from them.
     */
    public class ShareSocialMediaState extends SinglePassUiState {
        public final String m_title;
        public final String m_text;
        public final String m_url;
        public final JSONArray m_files;
        public ArrayList m_imageUris;

        public ShareSocialMediaState(String title, String text, String url, JSONArray files) {
            m_title = title;
            m_text = text;
            m_url = url;
            m_files = files;
        }

        @Override
        public void showImpl(Activity baseActivity) {
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_TITLE, m_title);
            intent.putExtra(Intent.EXTRA_SUBJECT, m_title);
            intent.putExtra(Intent.EXTRA_TEXT, m_text);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //allow receiving side to read intent URIs!
            // No images gives a text ACTION_SEND. One image uses ACTION_SEND with a single stream,
            // and several use ACTION_SEND_MULTIPLE with a list.
            if (S.isNull(m_imageUris)) {
                intent.setType("text/*");
                intent.setAction(Intent.ACTION_SEND);
            } else {
                intent.setType("image/*");
                if (m_imageUris.size() == 1) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) m_imageUris.get(0));
                } else {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, m_imageUris);
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                }
            }

            baseActivity.startActivity(Intent.createChooser(intent, m_title));

            // Any text is also copied to the clipboard, and a toast says so.
            if (BaseUtils.isNotNull(m_text)) {
                BaseUIUtil.copyToClipboard(baseActivity, m_text, L.getString(R.string.DATA_SHARE_CLIPBOARD_LABEL));
                Toast.makeText(baseActivity, L.getString(R.string.DATA_SHARE_TEXT_COPIED_TO_CLIPBOARD, m_text), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void actionImpl() {
            // Files whose name is empty, or whose storage copy returns no URI, are left out of the
            // list.
            m_imageUris = new ArrayList();
            SharedPersistentStorage sps = SharedPersistentStorage.instance();
            if (m_files != null) {
                for (int i = 0; i < m_files.length(); i++) {
                    String fileName = m_files.optString(i);
                    if (BaseUtils.isNotNull(fileName)) {
                        Uri uri = sps.saveDataIntoSocialSharedStorage(fileName);
                        if (uri != null) {
                            m_imageUris.add(uri);
                        }
                    }
                }
            }
        }
    }
}
