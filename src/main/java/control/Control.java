/*
 * Holds the process-wide connection, login and session state in one shared Control instance, and
 * acts as the single route for request messages to the backend. Most request methods pair a
 * message with a command that wraps the caller's processor and pass both to sendMessage.
 * sendMessage registers the command with the current connection's dispatcher under the message's
 * request id, then sends the message. Connections are made through a queue: connect adds a
 * ConnectionQueueItem that tears down the old connection before building a new one, and that
 * connection's listener sets the connected flag, starts the dispatcher and, on a drop, clears
 * state and decides which error to pass on. login assembles the token masks and sends the login
 * message, while logoutAndDisconnect chains logout, session and market-data reset and a final
 * disconnect. Market data lives in lazily created record managers that are dropped on logout and
 * rebuilt on next use.
 */
package control;

import account.Account;
import account.AccountDataCommand;
import account.AccountDataMessage;
import account.AccountDataMktWrapper;
import account.AllocationDataHolder;
import account.GetOrSetAccountCommand;
import account.IAccountDataProcessor;
import account.IAccountGetOrSetProcessor;
import account.IAccountListListener;
import account.IAccountListener;
import account.IAccountUpdateListener;
import account.SetAccountMessage;

import alerts.AlertInfo;
import alerts.AlertsStorage;

import alrafen.AlraFenDataStorage;

import fenlemex.WatchlistCommand;
import fenlemex.WatchlistStorageMessage;

import chain.IOptionChainComboIdentifierProcessor;
import chain.IOptionChainContractsProcessor;
import chain.IOptionChainExpirationsProcessor;
import chain.IOptionChainPerformanceDetailsBasicProcessor;
import chain.IPerformanceChartProcessor;
import chain.OptionChainComboIdentifierCommand;
import chain.OptionChainContractsCommand;
import chain.OptionChainDataRequest;
import chain.OptionChainExpirationsCommand;
import chain.OptionChainPerformanceDetailsBasicCommand;
import chain.PerformanceChartCommand;

import chart.CapabilityRecords;
import chart.EstimatedPriceRangeCommand;
import chart.EstimatedPriceRangeRequestMessage;
import chart.IEstimatedPriceRangeProcessor;
import chart.IPriceProbabilityProcessor;
import chart.PriceProbabilityCommand;
import chart.PriceProbabilityRequestMessage;
import chart.StudiesSettings;

import com.lannelor.shared.R;
import com.lannelor.shared.account.ExpandableAllocationDisplayMode;
import com.lannelor.shared.activity.config.SettingsBuilder;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.DefaultTradeAccountManager;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.persistent.Config;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.ClientVersionRange;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.ShortTokenHashBuilder;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.IConnectionListener;
import com.connection.connect.IDoNotNeedLoginMessage;
import com.connection.connect.ISendMessage;
import com.connection.jauthentication.NSMsg;
import com.connection.util.BaseError;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.ib.utils.IbCommonUtils;

import combo.BuildComboByLegMessage;
import combo.ComboCommand;
import combo.ComboProcessor;

import command.ICommand;

import connect.Connection;
import connect.Dispatcher;
import connect.FeaturesCommand;
import connect.FeaturesMessage;
import connect.IServiceListener;
import connect.PingThread;

import contract.BondFilteringCommand;
import contract.BondFilteringMessage;
import contract.ConidEx;
import contract.ContractCommand;
import contract.ContractDetailsCommand;
import contract.ContractDetailsMessage;
import contract.ContractInfo;
import contract.ContractMessage;
import contract.IContractDataNotify;
import contract.IContractDetailsProcessor;
import contract.IContractProcessor;
import contract.IMassContractProcessor;
import contract.IStrikesProcessor;
import contract.IndustriesCommand;
import contract.IndustriesMessage;
import contract.MassContractCommand;
import contract.MassContractIdentifier;
import contract.MassContractMessage;
import contract.SecType;
import contract.StrikesClientCommand;
import contract.StrikesMessage;
import contract.SwapHoldingsCommand;
import contract.SwapHoldingsMessage;

import crypto.ContractClarificationCommand;
import crypto.ContractClarificationManager;
import crypto.ContractClarificationMessage;
import crypto.ContractClarificationOrigin;
import crypto.IContractClarificationProcessor;

import custom.CustomString;
import custom.CustomStringCommand;
import custom.CustomStringMessage;
import custom.ICustomPendAccoDisclaimersProcessor;
import custom.ICustomStringProcessor;
import custom.PendingAccountsDisclaimersHolder;

import dividends.ContractAdjustmentCommand;
import dividends.ContractAdjustmentMessage;
import dividends.ContractAdjustmentProcessor;

import caltelor.CalteLorCommand;
import caltelor.CalteLorMessage;
import caltelor.ICalteLorProcessor;

import history.TimeSeriesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lang.CL;
import lang.ClMobileTws;

import links.ILinksProcessor;
import links.LinksRequestCommand;

import login.AsyncReadOnlyAccessKeyProcessor;
import login.ILoginListener;
import login.IReadOnlyAccessKeyProcessor;
import login.IReadOnlyAccessStateListener;
import login.LoginCommand;
import login.LoginMessage;
import login.LoginProcessor;
import login.ReadOnlyAccessKeyCommand;
import login.ReadOnlyAccessKeyMessage;
import login.UserCredentials;

import messages.BaseMessage;
import messages.MessageProxy;

import mktdata.FlagsHolder;
import mktdata.IMarketDataProcessor;
import mktdata.IRolloverProcessor;
import mktdata.MarketDataCommand;
import mktdata.MarketDataMessage;
import mktdata.UDataFlagMask;

import mta.MtaDefaults;

import notify.ClientSettings;
import notify.LoggingMessage;

import orders.AlgoConfigCommand;
import orders.AlgoConfigRequest;
import orders.CancelOrderCommand;
import orders.CancelOrderMessage;
import orders.ConfirmOrderRequest;
import orders.CreateOrderRequest;
import orders.IAlgoConfigProcessor;
import orders.ICancelOrderProcessor;
import orders.IOrderRulesProcessor;
import orders.IOrderStatusProcessor;
import orders.IOrderSubmitResponseProcessor;
import orders.IPositionProcessor;
import orders.OrderRulesCommand;
import orders.OrderRulesMessage;
import orders.OrderScreenInfoMessage;
import orders.OrderStatusCommand;
import orders.OrderStatusMessage;
import orders.OrderStatusRecord;
import orders.OrderSubmitCommand;
import orders.OrderSubmitMessage;
import orders.OrderType;
import orders.OrdersStorage;
import orders.PositionCommand;
import orders.PositionForAccountMessage;
import orders.TimeInForceToken;
import orders.preview.OrderPreviewMessage;

import org.json.JSONException;
import org.json.JSONObject;

import pdf.PdfManager;

import portfolio.IRecentQuoteCountersProcessor;
import portfolio.RecentQuoteCountersCommand;
import portfolio.RecentQuoteCountersMessage;

import privatelabel.IPrivateLabelsProcessor;
import privatelabel.PrivateLabelInfoCommand;
import privatelabel.PrivateLabelInfoRequestMessage;

import scanner.IScanDataProcessor;
import scanner.IScannerCallback;
import scanner.IScannerConidexCallBack;
import scanner.IScannerInstrumentProcessor;
import scanner.ScanDataCommand;
import scanner.ScanDataResponseMessage;
import scanner.ScannerContent;
import scanner.ScannerInstrumentCommand;
import scanner.ScannerInstrumentMessage;
import scanner.ScannerRecordManager;

import search.scanner.ScannerFiltersCommand;
import search.scanner.ScannerFiltersMessage;
import search.scanner.ScannerInstrumentsCommand;
import search.scanner.ScannerInstrumentsMessage;

import storage.FixSignCommand;
import storage.FixSignMessage;
import storage.ISignResponseProcessor;
import storage.manager.CloudStorageManager;

import trades.ITradeDetailsProcessor;
import trades.ITradesProcessor;
import trades.TradeDetailsCommand;
import trades.TradeDetailsMessage;
import trades.TradesCommand;
import trades.TradesMessage;

import zalbevio.PartitionStorage;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import utils.ArString;
import utils.BaseDeviceInfo;
import utils.BaseWorker;
import utils.CoreSettings;
import utils.ListenersList;
import utils.NamedLogger;
import utils.S;
import utils.StatefullItem;
import utils.StatefullItemsQueue;
import utils.StringUtils;

import melneno.IJSONProcessor;
import melneno.WebDrivenCommand;
import melneno.WebDrivenMessage;

import ws.WebSocketConnection;

/**
 * Fields are public and read from several threads. Only m_connected, m_connection,
 * m_lastMsgReceiveTime and m_wsConnection are volatile, and m_connectionLock guards replacing
 * m_connection together with updating the connected and logged-in flags.
 */
public class Control {

    /**
     * Three minutes, i.e. 180000 ms.
     */
    public static final long AUTH_AFTER_SEAMLESS_TIMEOUT = TimeUnit.MINUTES.toMillis(3L);

    /**
     * Process-wide switch, set through logAll(boolean) and read through logAll().
     */
    public static boolean s_logAll = false;
    public static final boolean PROBLAB = false;
    /**
     * Computed once when the class is initialized, so a later change in what
     * ClMobileTws.whiteLabeled() reports does not affect it; whiteLabeledEx() returns this value.
     */
    public static final boolean WHITELABELED_EX = whiteLabeled() && !BaseUtils.equals("HandyKey", "Handy Trader") && !BaseUtils.equals("HandyKey", "Handy Invest");

    public static boolean ONLY_STANDALONE_PROBLAB = true;
    public static boolean ALLOW_THEMES = true;
    public static boolean NEW_STYLE_DEMO_USER = false;
    public static boolean COMPACT_LOGIN = true;
    /**
     * The single shared instance, created during class initialization after the static flags
     * above. Instance field initializers such as the security seed and the TimeSeriesManager
     * instance therefore run at that moment.
     */
    public static final Control s_instance = new Control();
    /**
     * Holds IServiceListener objects; notifyServiceListeners calls onServices on each one, on the
     * calling thread.
     */
    public final ListenersList m_serviceListeners = new ListenersList();
    /**
     * Holds IAccountListener objects. The notify methods run on the UI thread, and listeners that
     * also implement IAccountUpdateListener or IAccountListListener receive the extra events.
     */
    public final ListenersList m_accountListeners = new ListenersList();
    public PdfManager m_pdfManager = new PdfManager();

    /**
     * Not volatile, unlike m_connected. It is cleared together with m_connected when a connection
     * is replaced or lost, and sendMessage needs it for every message that is not an
     * IDoNotNeedLoginMessage.
     */
    public boolean m_loggedIn;
    public volatile boolean m_connected;

    /**
     * Client id of the last login; login compares it with the new clientAppId to decide whether
     * the attempt is a reconnect.
     */
    public long m_clientId;
    /**
     * When set, getUserCredentials puts this name into the login credentials in place of the
     * caller's.
     */
    public String m_userName;

    /**
     * Assigned only in ConnectionQueueItem.stop, inside m_connectionLock; most readers copy it
     * under that lock before use.
     */
    public volatile Connection m_connection;
    public boolean m_useSsl;
    /**
     * Selected account. selectAccount changes it; it survives a redirect, but clearSessionAttribs
     * clears it on any other logout.
     */
    public Account m_account;
    /**
     * Reset to null whenever selectAccount picks a different account, and on a logout that is not
     * a redirect.
     */
    public Account m_subAllocation;
    public Account m_baseSsoAccount;
    /**
     * Semicolon-joined list built by addService, e.g. A then B gives A;B. It is reset to empty
     * when a connection starts, when a drop is reported, and on logout.
     */
    public String m_services;
    public String m_serverName;
    public String m_serverBuildAndRev;
    public String m_serverHostName;
    public String m_serverIpAddress;
    /**
     * Created lazily by recordManager(); resetMarketData sets it to null so the next use builds a
     * fresh one.
     */
    public RecordManager m_recordManager;
    /**
     * Created on demand by getScannerRecordManager and dropped by unsubscribeScanMktData.
     */
    public ScannerRecordManager m_scannerRecordManager;
    public SnapshotRecordManager m_snapshotRecordManager;
    /**
     * Built as a SortingSnapshotRecordManager by getSortingSnapshotRecordManager; records flagged
     * isSortingSnapshot request their data through it.
     */
    public RecordManager m_sortingSnapshotRecordManager;
    public final AllocationDataHolder m_allocatDataHolder = new AllocationDataHolder();
    public TelemetryManager m_telemetryManager;
    public final AllowedFeatures m_allowedFeatures = new AllowedFeatures();
    /**
     * Snapshot refresh period in milliseconds (30000 ms is 30 seconds), returned by
     * snapshotRefreshTimeout().
     */
    public long m_snapshotRefreshTimeout = 30000;  //Default value for snapshot
    public TimeSeriesManager m_timeSeriesManager = TimeSeriesManager.initInstance();
    public SettingsBuilder m_settingsBuilder;
    /**
     * Contains info about all user accounts.
     */
    public final UserAccountTypes m_userAccountTypes = new UserAccountTypes();
    public MtaDefaults m_mtaDefaults;
    /**
     * Raw set of conids already reported as halted. It is guarded by synchronizing on the set
     * itself and is cleared on every cleanup.
     */
    public final Set m_haltedConIdSet = new HashSet();

    public long m_heartbeatInterval;
    public long m_heartbeatTimeout;
    /**
     * Volatile, so a value written through lastMsgReceiveTime(long) is seen at once by other
     * threads.
     */
    public volatile long m_lastMsgReceiveTime;   //Last time any message was received

    /**
     * Set by login to call that login's processor changeDevice; changeDevice() runs it. cleanup
     * and clearSessionAttribs clear it, so it only works between a login and the next cleanup.
     */
    public Runnable m_changeDeviceTask;
    /**
     * Same lifetime as m_changeDeviceTask, but calls the login processor's resetPassword.
     */
    public Runnable m_resetPwdTask;
    /**
     * At most one ping thread exists: startPinging refuses to start a second one, and stopPinging
     * destroys it and clears this field.
     */
    public PingThread m_pingThread;
    public INotificationManager m_notificationManager;
    /**
     * One of the three portfolio slots filled by zalbeVio(Account, ZalbeVioType). TOTALS_ONLY and
     * OPTION_EXERCISE have their own fields, and every other type shares this one.
     */
    public ZalbeVio m_zalbeVio;
    public ZalbeVio m_optionExercisePortfolio;
    public ZalbeVio m_portfolioTotalsOnly;
    public PendingAccountsDisclaimersHolder m_pendingAccountDisclaimers;
    public String m_predefinedContracts;
    /**
     * True while an account-change request from selectAccount awaits a reply. It is reset on
     * success, on failure, or when the request could not be sent.
     */
    public boolean m_accountChangePending;
    public ArString m_timezones = new ArString();
    /**
     * Monitor for reading or replacing m_connection and for updating the connected and logged-in
     * flags as one step.
     */
    public final Object m_connectionLock = new Object();
    /**
     * Runs connection attempts one after another; cleanup(true) empties it.
     */
    public final StatefullItemsQueue m_connectQueue = new StatefullItemsQueue();
    /**
     * Worker passed to login. onRWSwitch queues its state change here, or runs it inline when no
     * worker is set.
     */
    public BaseWorker m_worker;
    public boolean m_completeApplicationDialogShown = false;
    public boolean m_forceAllowCloud = false;
    /**
     * Generated once for this process when the shared instance is created, and returned by
     * securitySeed().
     */
    public final byte[] m_securitySeed = IbCommonUtils.createSecureSeed();
    public boolean m_allowCompetition = true;
    public boolean m_forceOptionExerciseZigzag;
    public CloudStorageManager m_storageManager;
    public String m_storageVendorAccessKey;
    public String m_storageVendorServer;
    public String m_storageVendorType;
    public UserInformation m_userInformation;
    /**
     * Thread-safe map from a conidExch string to that contract's exchanges map; getBBOExchangesMap
     * substitutes an empty map when nothing is stored.
     */
    public final Map m_bboExchangesMapMap = new ConcurrentHashMap();
    public String m_ccpSessionId;   //Cloud session tag

    /**
     * Backend time minus local time in milliseconds; Long.MAX_VALUE until the first
     * updateServerTimeDiff call.
     */
    public long m_serverTimeDiff = Long.MAX_VALUE;

    /**
     * Set by login. When a reconnect follows an RW switch, the earlier true value is kept.
     */
    public boolean m_switchingToRw;
    public Integer m_readOnlyAccessBackendState;
    /**
     * Atomic so the flag can be read and set from different threads; clearSessionAttribs resets it
     * to false.
     */
    public final AtomicBoolean m_sms2ndFactorBottomSheetShownForSession = new AtomicBoolean(false);

    // Time of the last disconnect that happened while logged in.
    public long m_lastDisconnectTime;
    //variable to handle reconnect
    public boolean m_reconnecting;
    public String m_lastSdsaChallenge;
    public long m_lastSdsaChallengeTime;
    /**
     * Set by sendLogout; cleared when a new connection starts and when a connection drop is
     * reported.
     */
    public boolean m_logoutSent;
    //Time the Login message was sent
    public long m_loginMsgSentTime;

    public boolean m_canSendSuprMessagesIds;

    public CapabilityRecords m_chartCapabilities;

    public PartitionStorage m_partitionStorage;

    /**
     * Refreshed on each disconnect event from the login listener's isInBackgroundMode, or false
     * when there is no listener.
     */
    public boolean m_disconnectInBackground;
    /**
     * Set to true by login when resetLoginSettings is requested.
     */
    public boolean m_firstTimeUser;

    public boolean m_paperAccDisclaimerAccepted;
    public int m_fyiSessionTimeout;
    public String m_fyiIdToOpen;
    public String m_waterMark;
    public String m_manualOrderTimeWarningMessage;
    public String m_nseLinks;
    public String m_permissionTimeStamp;

    /**
     * White-label values. cleanup resets the id, logo URL, short name and user flag;
     * m_whiteLabeledName is not among them.
     */
    public String m_whiteLabeledId;
    public String m_whiteLabeledLogoUrl;
    public String m_whiteLabeledName;
    public String m_whiteLabeledShortName;
    public Boolean m_whiteLabeledUser;

    public IContractDataNotify m_contractDataNotifier;
    public IConnectionListener m_connectionListener;
    public ILoginListener m_loginListener;
    public IReadOnlyAccessStateListener m_roAccessStateListener;
    /**
     * Cached market-data commands, one for regular records and one for scanner records. Each is
     * created on first use by its getter and reused for every later request.
     */
    public MarketDataCommand m_mktDataCommand;
    public MarketDataCommand m_scanMktDataCommand;
    public AlraFenDataStorage m_alraFenDataStorage;
    /**
     * Volatile for the double-checked creation in getWsConnection; cleanup(true) cleans and drops
     * it under the same class lock.
     */
    public volatile WebSocketConnection m_wsConnection;
    public final ILog m_logger = new NamedLogger("Control");

    /**
     * Uses the primary chooser display mode; the allocation data holder makes the decision.
     */
    public boolean showAccountChooser() {
        return showAccountChooser(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER);
    }

    public boolean showAccountChooser(final ExpandableAllocationDisplayMode mode) {
        return m_allocatDataHolder.showAccountChooser(mode);
    }

    public static boolean whiteLabeled() {
        return ClMobileTws.whiteLabeled();
    }

    /**
     * Creates defaults from an empty string when none have been received yet;
     * saveMtaDefaultsIfNeeded replaces the instance with the backend's defaults.
     */
    public MtaDefaults mtaDefaults() {
        if (m_mtaDefaults == null) {
            m_mtaDefaults = new MtaDefaults("");
        }
        return m_mtaDefaults;
    }

    public boolean sms2ndFactorBottomSheetShownForSession() {
        return m_sms2ndFactorBottomSheetShownForSession.get();
    }

    public void sms2ndFactorBottomSheetShownForSession(boolean shown) {
        m_sms2ndFactorBottomSheetShownForSession.set(shown);
    }

    /**
     * Copies m_connection under the lock but asks it for the dispatcher outside the lock. Returns
     * null when there is no connection or its dispatcher has not been set up.
     */
    public final Dispatcher dispatcher() {
        final Connection connection;
        synchronized (m_connectionLock) {
            connection = m_connection;
        }
        return connection != null ? connection.dispatcher() : null;
    }

    /**
     * Returns null when the config hides the watermark. Otherwise the text comes from a
     * white-labeled resource for demo users under the alternate UI, or from localizing m_waterMark
     * through CL. It falls back to the raw m_waterMark when that lookup yields nothing.
     */
    public String waterMark() {
        if (Config.INSTANCE.watermarkHidden()) {
            return null;
        }

        final String watermarkWl = AllowedFeatures.useHsbcUi() && BaseClient.instance().isDemoUser()
                ? L.getWhiteLabeledString(
                R.string.HSBC_DEMO_SCREEN_WATERMARK,
                "${mobileTws}")
                : CL.get(m_waterMark);

        return BaseUtils.isNotNull(watermarkWl) ? watermarkWl : m_waterMark;
    }

    /**
     * Runs the task left in m_changeDeviceTask by login; before any login, or after cleanup, there
     * is none and only an error is logged.
     */
    public void changeDevice() {
        final Runnable task = m_changeDeviceTask;
        if (task != null) {
            m_logger.log(".changeDevice: requested 2-nd factor auth 'Change Device'", true);
            task.run();
        } else {
            m_logger.err("Control.changeDevice failed due missing task");
        }
    }

    /**
     * @param cmd: Instance of the command to send the response for
     */
    public String sendMessage(final ISendMessage message, final ICommand cmd) {
        // Returns the message's request id when a command was given and a dispatcher exists,
        // otherwise null. Messages go out only while connected, and those not marked
        // IDoNotNeedLoginMessage only after login. A null command still sends the message, just
        // with no reply handler registered.
        String rc = null;
        if (m_connected) {
            // IDoNotNeedLoginMessage may be sent before login, any other message only after successful login
            if (!(message instanceof IDoNotNeedLoginMessage) && !m_loggedIn) {
                // Returns null without sending, and no command is registered.
                S.warning("Skipping sendMessage due to not logged in: " + message);
                return null;
            }

            final Dispatcher dispatcher;
            final Connection connection;
            synchronized (m_connectionLock) {
                // The command is registered before connection.sendMessage below, so a reply that
                // arrives quickly already finds its command in the dispatcher.
                dispatcher = m_connection.dispatcher();
                if (cmd != null && dispatcher != null) {
                    rc = message.requestId();
                    // A null or empty id leaves the command unregistered, so a reply cannot be
                    // routed to it.
                    if(BaseUtils.isNotNull(rc)) dispatcher.addCommand(rc, cmd);
                } else if(dispatcher == null) {
                    // The message is still sent below even though no command could be registered.
                    m_logger.err("Attempt to send message before dispatching started !");
                }
                // Copied in the same locked block as the dispatcher, so the send uses the
                // connection the command was registered with, while the send itself runs outside
                // the lock.
                connection = m_connection;
            }
            connection.sendMessage(message);
        } else {
            S.warning("Unable to send message - not connected: " + message);
        }
        return rc;
    }

    /**
     * Connection setup runs as a ConnectionQueueItem whose start and stop steps are driven by
     * m_connectQueue.
     */
    public void connect(final ConnectionParams params) {
        final ConnectionQueueItem item = new ConnectionQueueItem(params);
        // Put the new connection params on the end of queue but start it asap
        m_connectQueue.addAndStart(item);
    }

    /**
     * Two-step queue item. start clears the flags and destroys the current connection, then calls
     * stopIfNecessary once the destroy tracker fires, or at once when there is no connection. stop
     * builds, connects and publishes the new Connection, handing it the old one.
     */
    public class ConnectionQueueItem extends StatefullItem {

        public final ConnectionParams m_params;
        /**
         * Connection that was current when start ran; null when there was none.
         */
        public Connection m_oldConnection;

        public ConnectionQueueItem(ConnectionParams params) {
            m_params = params;
        }

        @Override
        public void start() {
            // Services are cleared and listeners told before teardown begins.
            resetServices();
            final Connection connection;
            synchronized (m_connectionLock) {
                // The flags go false under the lock, so sendMessage stops sending on the
                // connection that is about to be destroyed.
                m_logoutSent = false;
                connection = m_connection;
                if (connection != null) {
                    m_logger.log("Existing connection clean up new connection:" + m_params, true);
                    m_connected = false;
                    m_loggedIn = false;
                    m_oldConnection = connection;
                }
            }
            if (connection != null) {
                // Teardown is asynchronous; the tracker's runnable lets the item continue only
                // after destroy completes.
                connection.destroy(
                    new com.connection.connect.Connection.ConnectionDestroyTraker(
                        new Runnable() {
                            @Override
                            public void run() {
                                stopIfNecessary();
                            }
                        }
                    )
                );
                // cleanup(false) runs right after destroy is requested and does not wait for it.
                // Ping stops and white-label data, tasks and halted conids are cleared, but the
                // dispatcher and the connect queue are kept.
                cleanup();
            } else {
                stopIfNecessary();
            }
        }

        @Override
        public void stop() {
            synchronized (m_connectionLock) {
                m_logger.log("Control. Creating new connection:" + m_params, true);
                // The third argument is true for every connection made here.
                final Connection connection = new Connection(m_params, m_oldConnection, true);
                // The listener is bound to this connection object. Connecting and publishing both
                // run inside the lock, so readers that take it see either the previous value or
                // this new connection.
                connection.connect(createConnectionListener(m_params, connection));
                m_connection = connection;
            }
        }
    }

    /**
     * Each connection gets its own wrapper. It updates Control's state for that connection and
     * forwards each event to m_connectionListener, which is copied to a local first so a
     * concurrent change to the field cannot cause a null dereference between the check and the
     * call.
     */
    public final IConnectionListener createConnectionListener(final ConnectionParams params, final com.connection.connect.Connection connection) {
        return new IConnectionListener() {
            @Override
            public void onConnected(final long oldHeartbeatInterval, final boolean authFlag) {
                if (m_logger.extLogEnabled()) {
                    m_logger.log(".connect.onConnected " + oldHeartbeatInterval);
                }
                // Set before the dispatcher starts and before forwarding, so the outer listener
                // can already send messages that need no login.
                m_connected = true;
                connection.startDispatcher();
                final IConnectionListener listener = m_connectionListener;
                if (listener != null) {
                    listener.onConnected(oldHeartbeatInterval, authFlag);
                }
            }

            @Override
            public void onSecureConnect() {
                final IConnectionListener listener = m_connectionListener;
                if (listener != null) {
                    listener.onSecureConnect();
                }
            }

            @Override
            public void onRedirect(final String url) {
                final IConnectionListener listener = m_connectionListener;
                if (listener != null) {
                    listener.onRedirect(url);
                }
            }

            @Override
            public void onSecureConnectError(BaseError err) {
                final IConnectionListener listener = m_connectionListener;
                if (listener != null) {
                    listener.onSecureConnectError(err);
                }
            }

            @Override
            public boolean pauseConnectionIfNeeded() {
                final IConnectionListener listener = m_connectionListener;
                // Without an outer listener the connection is not paused.
                return listener != null && listener.pauseConnectionIfNeeded();
            }

            @Override
            public void onDisconnected(CommunicationFailure error, final com.connection.connect.Connection oldConnection) {
                m_logger.log(".connect.onDisconnected() error=" + error, true);
                // Runs before m_loggedIn is cleared below, so the soft-token key is saved and the
                // disconnect time stamped only when the session was logged in.
                checkIfLoggedIn();
                if (error.reportTelemetry()) {
                    LoginTelemetryManager.getInstance().fail(error.internalMessage());
                }
                getTelemetryManager().reset();

                // The flags are captured before being cleared, because the checks below depend on
                // the state at the moment of the drop.
                final boolean wasConnected = m_connected;
                final boolean wasLoggedIn = m_loggedIn;
                m_connected = false;
                m_loggedIn = false;

                if (wasConnected) {
                    BaseDeviceInfo.instance().logRadioInfo();
                }

                // Set the flag if disconnected while the app was running in background
                m_disconnectInBackground = m_loginListener != null && m_loginListener.isInBackgroundMode();
                m_logoutSent = false;
                // Non-final cleanup: the dispatcher, connect queue and websocket connection are
                // kept, and then services are cleared.
                cleanup();
                resetServices();

                final ILoginListener loginListener = m_loginListener;
                CommunicationFailure errToReport = null;
                // Early-drop rule: the connection was up, login had not finished, the error is
                // meant to be shown, a login message was sent, and this is neither a reconnect nor
                // a redirect.
                if (wasConnected && !wasLoggedIn && error.show() && m_loginMsgSentTime != 0
                    && !m_reconnecting && !params.redirected()) {
                    final long tsNow = System.currentTimeMillis();
                    // Example: login sent at 1000 ms and drop at 3000 ms gives a delta of 2000,
                    // which is under 2500, so for a password-based login without a forced error
                    // the dispatcher fails the login with CONNECTION_LOST and the error is
                    // dropped. A delta of 2600 leaves the error as it is.
                    final long delta = tsNow - m_loginMsgSentTime;
                    final boolean pwdDepended = loginListener != null && loginListener.pwdDepended();
                    if (delta < 2500 && !error.forcedConnectionError() && pwdDepended) {
                        S.warning("connection is dropped in " + delta + "ms after sending login msg");
                        final BaseDispatcher dispatcher = oldConnection.dispatcher();
                        if (dispatcher != null) {
                            dispatcher.failLogin(ErrorReason.CONNECTION_LOST);
                            // With the error nulled, the steps below see no error and the outer
                            // listener receives null.
                            error = null;
                        }
                    }
                }

                // When the error would allow a reconnect but the login listener forbids it, the
                // loss is reported as a failed login through the old dispatcher, and the error is
                // passed on only when that dispatcher is missing. In every other case, including a
                // null error, errToReport is the error itself.
                if (error != null && error.allowReconnect() && loginListener != null && !loginListener.allowReconnect()) {
                    m_logger.err("Finish connection. Reconnect is not allowed");
                    if (!reportConnectionLost(oldConnection)) {
                        errToReport = error;
                    }
                } else {
                    errToReport = error;
                }

                // BaseConnectLogic hears of a connection drop only when a reconnect-allowing error
                // cut short a login in progress.
                if (wasConnected && !wasLoggedIn && m_loginMsgSentTime != 0 && errToReport != null && errToReport.allowReconnect()) {
                    BaseConnectLogic.instance().onConnectionDrop();
                }

                final IConnectionListener listener = m_connectionListener;
                if (listener != null) {
                    listener.onDisconnected(errToReport, oldConnection);
                }

                // An error with code 4 also triggers this wrapper's onRedirectionFailed, which
                // forwards to the outer listener.
                if (errToReport != null && errToReport.errorCode() == 4) {
                    onRedirectionFailed();
                }

                final WebSocketConnection wsConnection = m_wsConnection;
                if (wsConnection != null) {
                    // The websocket side receives the same error, which may be null.
                    wsConnection.onControlDisconnected(errToReport);
                }
            }

            // Returns true when the connection's dispatcher existed and was told to fail the
            // login, false when there was none.
            public final boolean reportConnectionLost(final com.connection.connect.Connection connection) {
                final BaseDispatcher dispatcher = connection.dispatcher();
                if (dispatcher != null) {
                    dispatcher.failLogin(ErrorReason.CONNECTION_LOST);
                    return true;
                }
                return false;
            }

            @Override
            public void log(final String msg) {
                if (m_logger.extLogEnabled()) {
                    m_logger.log(".connect.log " + msg);
                }
                final IConnectionListener listener = m_connectionListener;
                if (listener != null) {
                    listener.log(msg);
                }
            }

            @Override
            public void onRedirectionFailed() {
                final IConnectionListener listener = m_connectionListener;
                if (listener != null) {
                    listener.onRedirectionFailed();
                }
            }
        };
    }

    /**
     * Only acts while logged in: it saves the soft-token key through the access controller and
     * records the time that lastDisconnectTime() reports.
     */
    public void checkIfLoggedIn() {
        if (m_loggedIn) {
            BaseClient.instance().stAccessController().tryToSaveStKey();
            m_lastDisconnectTime = System.currentTimeMillis();
        }
    }

    /**
     * Non-final cleanup plus clearing login telemetry; used when a connection is replaced or lost.
     */
    public final void cleanup() {
        cleanup(false);
        LoginTelemetryManager.getInstance().clear();
    }

    /**
     * Shared cleanup. With final_ true it also cleans the dispatcher, empties the connect queue
     * and discards the websocket connection; with false those three are left untouched.
     */
    public final void cleanup(final boolean final_) {
        // Both adapters stop listening for allowed-features changes.
        CdSectionWrapperId.finishListenAllowedFeatures();
        ChartAdapter.finishListenAllowedFeatures();

        stopPinging();
        dispatcherCleanup(final_);

        m_whiteLabeledId = null;
        m_whiteLabeledLogoUrl = null;
        m_whiteLabeledShortName = null;
        m_whiteLabeledUser = null;
        m_changeDeviceTask = null;
        m_resetPwdTask = null;
        clearHaltedConids();
        if (final_) m_connectQueue.clear();
        // Allocation data is cleaned with the disconnect-level command; clearSessionAttribs uses
        // the logout-level one.
        m_allocatDataHolder.cleanup(AllocationDataHolder.CleanUpCommand.CLEAN_ON_DISCONNECT);

        final ILoginListener listener = m_loginListener;
        if (listener != null) {
            listener.cleanup();
        }

        // A fast unlocked check, then a recheck under the class lock that getWsConnection also
        // uses, so a connection created concurrently is not missed.
        if (final_ && m_wsConnection != null) {
            synchronized (WebSocketConnection.class) {
                final WebSocketConnection wsConnection = m_wsConnection;
                if (wsConnection != null) {
                    wsConnection.cleanup();
                    m_wsConnection = null;
                }
            }
        }
    }

    /**
     * Builds and sends the login message on the current connection. It needs a started dispatcher,
     * installs the login, notify, read-only-key and links handlers, works out which tokens to
     * offer, keep and ask the backend to publish, and may stop silently on a reconnect that would
     * need the password. keepSessionTokens and authProtocolBitMask call m_loginListener directly,
     * so a login listener must be registered first.
     */
    public void login(final UserCredentials rawCredentials, final long clientAppId, final boolean resetDailySessionToken, final boolean resetLoginSettings, final String loginSequence, final boolean forceNewSession,
        final boolean savePassword, final BaseWorker worker, final UDataFlagMask flags, final boolean switchingToRw, final Integer fyiSessionTimeout, final ClientSettings clientSettings,
        final boolean usingComplexPinPersistent) {
        final UserCredentials credentials = rawCredentials;
        if (resetLoginSettings) m_firstTimeUser = true;
        final Connection connection;
        synchronized (m_connectionLock) {
            connection = m_connection;
        }
        // The dispatcher exists only after the connection's onConnected has started it; without it
        // nothing is installed or sent.
        final Dispatcher dispatcher = connection != null ? connection.dispatcher() : null;
        if (dispatcher == null) {
            m_logger.err("Unable to start login! Dispatcher not ready");
            return;
        }
        // Kept for onRWSwitch and for workerInstance().
        m_worker = worker;
        // A reconnect means the same client id and no forced new session. For example, previous id
        // 7, new id 7 and forceNewSession false give m_reconnecting true, while new id 8 gives
        // false.
        final boolean sameClientId = m_clientId == clientAppId;
        m_reconnecting = sameClientId && !forceNewSession;

        // The seamless timestamp is kept only on a plain reconnect that is not an RW switch.
        if (!m_reconnecting || switchingToRw) BaseClient.resetSeamlessPassedTimestamp();

        // Stored after the comparison above, so the next login compares against this id.
        m_clientId = clientAppId;
        // A requested switch sets the flag, a reconnect keeps the previous value, and a fresh
        // login without a switch clears it. For example, an earlier true value with a reconnect
        // and switchingToRw false stays true.
        m_switchingToRw = switchingToRw || (m_reconnecting && m_switchingToRw);
        LoginTelemetryManager.getInstance().clearScreenTelemetryBeforeLogin(m_switchingToRw);
        final LoginProcessor lp = new ControlLoginProcessor(this, credentials);
        // Installed before the login message goes out, so the reply reaches this processor.
        dispatcher.loginProcessor(lp);
        final INotificationManager notificationManager = m_notificationManager;
        if (notificationManager != null) {
            dispatcher.notifyProcessor(notificationManager.notifyProcessor());
        }

        // Handles a server-side switch to read-write. It clears the read-only feature flag and
        // notifies the read-only state listener, but only if access had been read-only. The work
        // runs on m_worker when one is set, otherwise on the calling thread.
        dispatcher.readOnlyAccessKeyCommand(new ReadOnlyAccessKeyCommand(new AsyncReadOnlyAccessKeyProcessor() {
            @Override
            public void onRWSwitch() {
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        final boolean readOnlyAccess = m_allowedFeatures.readOnlyAccess();
                        m_logger.log("RW switch received: RO=" + readOnlyAccess, true);
                        m_allowedFeatures.unsetFlag(AllowedFeatures.READ_ONLY_ACCESS);
                        final IReadOnlyAccessStateListener listener = m_roAccessStateListener;
                        if (listener != null && readOnlyAccess) {
                            listener.onStateChanged(false, true);
                        }
                    }
                };
                if (m_worker != null) {
                    m_worker.registerTask(r);
                } else {
                    r.run();
                }
            }
        }
        ));
        // Asynchronous links replies are only logged here.
        dispatcher.setAsyncLinksRequestCommand(new LinksRequestCommand(new ILinksProcessor() {
            @Override
            public void onLinks(final Map linksMap) {
                m_logger.log("AsyncLinksRequestCommand: onLinks=" + linksMap, true);
            }

            @Override
            public void fail(final String error) {
                m_logger.err("AsyncLinksRequestCommand: fail: " + error);
            }
        }, "", true)
        );
        final LoginCommand command = new LoginCommand(lp);
        final String deviceTag = BaseDeviceInfo.instance().getImei();
        // From here on the possibly renamed credentials drive the token masks, while the caller's
        // credentials decide the short-token-hash upgrade.
        final UserCredentials userCredentials = getUserCredentials(credentials);
        final ILoginListener loginListener = m_loginListener;
        // Secure reconnect follows the user's auto-reconnect setting and decides whether the
        // stored tokens are used in the masks below.
        final boolean secureReconnect = loginListener != null && loginListener.userEnabledAutoReconnect();

        // Filled as a side effect of authProtocolBitMask, with a stored hash or a converted key
        // for each offered token type.
        final ShortTokenHashBuilder shortTokenHashBuilder = ShortTokenHashBuilder.custom();
        final long authProtocolBitMask = authProtocolBitMask(switchingToRw, userCredentials, sameClientId, secureReconnect, shortTokenHashBuilder);
        final long keepSessionTokens = keepSessionTokens(userCredentials);
        final MobileAuthParams mobileAuthParams = new MobileAuthParams()
            .authProtocolBitMask(authProtocolBitMask)
            .sessionTokensToKeep(keepSessionTokens);

        // resume the server session on reconnect
        if (loginListener != null && m_reconnecting && allowedFeatures().allowSessionResume()) {
            // Session resume is attached only on a reconnect with a login listener and when the
            // feature allows it, built from the offered mask and the cached tokens.
            mobileAuthParams.serverResumeAuthParams(
                MobileAuthParams.generateResumeParams(
                    authProtocolBitMask,
                    loginListener.allAvailableTokens(LoadedTokenDataList.ReadTokensMode.UseCacheTokens)));
        }

        // Once the flag is on, it stays on here; it is turned on only when the protocol and these
        // credentials both support short token hashes.
        if (!CoreSettings.upgradeToShortTokenHashes()) {
            CoreSettings.upgradeToShortTokenHashes(NSMsg.supportsShortTokenHashes() && credentials.canBeUpgradedToShortTokenHashes());
        }

        // Lower bound 38; the upper bound is the highest protocol version for the chosen hash
        // mode.
        final ClientVersionRange clientVersionRange = new ClientVersionRange(
            38,
            NSMsg.maxNsMsgVersion(CoreSettings.upgradeToShortTokenHashes())
        );

        mobileAuthParams.versionRange(clientVersionRange);

        // Computed after the auth mask and version range are set, because it inspects which tokens
        // mobileAuthParams carries.
        final long publishTokensMask = publishTokensMask(
            switchingToRw,
            m_reconnecting,
            resetDailySessionToken,
            loginListener != null && loginListener.pwdDepended(),
            loginListener != null && loginListener.readOnlyAccessEnabledByUser(),
            loginListener != null && loginListener.canPublishTst(),
            mobileAuthParams,
            secureReconnect
        );

        mobileAuthParams.publishTokens(publishTokensMask);

        if (NSMsg.supportsShortTokenHashes()) {
            mobileAuthParams.shortTokenHashes(shortTokenHashBuilder.build());
        }

        // A reconnect that is not an RW switch but would authenticate with a password is
        // abandoned. The listener gets a silent error and no message is sent, though the handlers
        // installed above remain.
        if (!switchingToRw && mobileAuthParams.hasPwd() && m_reconnecting && loginListener != null) {
            //"stop reconnect": if only reconnection is triggered, we expect TST or PST. We should not perform reconnection with user pwd, only switchToRW can do that
            m_logger.log(String.format(
                    "Control.login: stopped on reconnecting NO switchToRW, NO authentication protocol %s",
                    mobileAuthParams),
                true);
            loginListener.silentError();
            return;
        }

        // The processor keeps the final parameters for handling the reply.
        lp.authParams(mobileAuthParams);
        final LoginMessage message =
            LoginMessage.createLoginMessage(
                userCredentials,
                clientAppId,
                resetDailySessionToken,
                deviceTag,
                resetLoginSettings,
                loginSequence,
                mobileAuthParams,
                savePassword,
                flags,
                switchingToRw,
                fyiSessionTimeout,
                clientSettings,
                usingComplexPinPersistent);

        if (m_logger.extLogEnabled()) {
            m_logger.log(String.format(
                    "Control.login: loginCommand %s available; " +
                        "BaseDeviceInfo=%s; deviceTag=%s; Created loginMessage=%s",
                    command != null ? "is" : "is not",
                    BaseDeviceInfo.instance(),
                    deviceTag,
                    message
                )
            );

            m_logger.log("Control.login:" + mobileAuthParams, true);
        }

        m_logger.log(mobileAuthParams.toString(), true);

        // The connection's server name is set to the login sequence.
        connection.serverName(loginSequence);
        // Both tasks capture this login's processor; a later login replaces them.
        m_changeDeviceTask = new Runnable() {
            @Override
            public void run() {
                lp.changeDevice();
            }
        };
        m_resetPwdTask = new Runnable() {
            @Override
            public void run() {
                lp.resetPassword();
            }
        };

        // Stamped immediately before sending, so onDisconnected can measure how soon a drop
        // followed.
        m_loginMsgSentTime = System.currentTimeMillis();
        sendMessage(message, command);
        // Telemetry records the offered mask and whether resume parameters were sent.
        LoginTelemetryManager.getInstance().loginStart(resetDailySessionToken, mobileAuthParams.authProtocolBitMask(), BaseUtils.isNotNull(mobileAuthParams.serverResumeAuthParams()));
    }

    /**
     * Mask of token types the backend should keep. The base is the soft token when the current key
     * exists and is neither permanent nor TST, else the ST token's own type when the credentials
     * carry ST data, else 0. PERM is added for permanent data or when the listener keeps PST, and
     * TST for TST data or an available TST key. Example: no key, no ST, permanent data and no TST
     * give just the PERM bit.
     */
    public final long keepSessionTokens(final UserCredentials credentials) {
        final XYZSessionToken k = AuthenticationHandler.k();
        long keepSessionTokens = (k != null && !k.tokenType().isPermanentOrTstToken())
            ? XYZSessionTokenType.SOFT_TOKEN.xyzMaskId()
            : credentials.hasStData()
            ? credentials.tokenData().st().tokenType().xyzMaskId()
            : 0;

        if(credentials.hasPermanentData() || m_loginListener.keepPstToken()){
            keepSessionTokens |= XYZSessionTokenType.PERM_TOKEN.xyzMaskId();
        }

        return (credentials.hasTstData() || m_loginListener.tstKeyAvailableForCurrentUser())
            ? keepSessionTokens | XYZSessionTokenType.TST_TOKEN.xyzMaskId()
            : keepSessionTokens;
    }


    /**
     * Decides which token types should be set in the login message.
     *
     * @param switchingToRw    whether the switching to RW is being performed
     * @param connectWithSameClientID - true if the client id is the same as on the previous login
     * @param realCredentials real user credentials, not switch to pseudo
     * @return bit mask of the token types offered for authentication
     */
    public final long authProtocolBitMask(final boolean switchingToRw,
                                     UserCredentials realCredentials,
                                     final boolean connectWithSameClientID,
                                     final boolean secureReconnect,
                                     ShortTokenHashBuilder shortTokenHashBuilder) {
        // Builds the mask of token types offered for authentication and fills
        // shortTokenHashBuilder with a stored hash or a converted key for each type. An RW switch
        // offers nothing. Otherwise a same-client reconnect or ST data offers session, permanent
        // and TST tokens, while a fresh login offers only the preferred soft token.
        String logMsg = String.format("Auth p mask: switchToRW=%s, connectWithSameClientID=%s, realCreds=%s",
                switchingToRw,
                connectWithSameClientID,
                realCredentials);
        long mask = 0;
        try {
            //case: switch to RW: permanent limitation
            if(switchingToRw) {
                // Returns 0, offering no token at all.
                return mask;
            }

            final XYZSessionToken k = AuthenticationHandler.k();

            final XYZSessionTokenType tstTokenTypeToBeUsed = m_loginListener.tstTokenTypeToBeUsed();

            // With a PIN-protected TST and secure reconnect, bit 0x20 is set; the stored TST hash
            // is used when present, otherwise the key converted to that type.
            if(tstTokenTypeToBeUsed == XYZSessionTokenType.TST_PIN_TOKEN && secureReconnect) {
                mask |= 0x20;
                if (realCredentials.hasTstData()) {
                    shortTokenHashBuilder.shortTokenHash(
                            tstTokenTypeToBeUsed,
                            realCredentials.tokenData().tst().shortTokenHash());
                } else {
                    shortTokenHashBuilder.token(AuthTokenUtilities.convertToken(k, tstTokenTypeToBeUsed));
                }
            }

            logMsg += " tstTokeType=" + tstTokenTypeToBeUsed;

            final boolean hasST = realCredentials.hasStData();
            //case: force st login, all lower tokens should be omitted
            //case: same client id cold reconnect.
            if (connectWithSameClientID || hasST) {
                // Same-client reconnect or ST data: tokens are offered in layers, and the method
                // returns without looking at the preferred soft token.
                final LoadedTokenDataList currentTokens = realCredentials.tokenData();

                logMsg += " k=" + (k != null ? k.tokenType().name() : "null");

                // A current key that is neither permanent nor TST takes precedence over stored ST
                // data; either one needs secure reconnect.
                if (k != null && !k.tokenType().isPermanentOrTstToken() && secureReconnect) {
                    mask |= k.tokenType().loginCustomMaskId();
                    shortTokenHashBuilder.token(k);
                } else {
                    if (hasST && secureReconnect) {
                        final LoadedTokenData softToken = currentTokens.st();
                        mask |= softToken.tokenType().loginCustomMaskId();
                        shortTokenHashBuilder.shortTokenHash(softToken.tokenType(), softToken.shortTokenHash());
                    }
                }

                // && binds tighter than ||, so PERM is offered for permanent data, or on a
                // same-client reconnect when a read-only key is available. The stored hash is used
                // when there is permanent data, otherwise the key converted to PERM.
                final boolean hasPST = realCredentials.hasPermanentData();
                //case: any same client reconnect or force RO PST login
                if (hasPST || connectWithSameClientID && m_loginListener.readOnlyKeyAvailableForCurrentUser()) {
                    mask |= XYZSessionTokenType.PERM_TOKEN.loginCustomMaskId();
                    if (hasPST) {
                        final LoadedTokenData permK = realCredentials.tokenData().pernament();
                        shortTokenHashBuilder.shortTokenHash(permK.tokenType(), permK.shortTokenHash());
                    } else {
                        shortTokenHashBuilder.token(AuthTokenUtilities.convertToken(k, XYZSessionTokenType.PERM_TOKEN));
                    }
                }

                boolean hasTST = false;
                //we can do tsp-tst automatic "seamless" only
                if (secureReconnect) {
                    // TST needs secure reconnect. The stored TST hash wins, and a TST key is
                    // converted only when BaseUtils.isNull reports the token list as absent.
                    hasTST = realCredentials.hasTstData();
                    final LoadedTokenDataList currentTokenList = realCredentials.tokenData();
                    final LoadedTokenData tstData = currentTokenList.tst();
                    if (hasTST) {
                        mask |= tstData.tokenType().loginCustomMaskId();
                        shortTokenHashBuilder.shortTokenHash(tstData.tokenType(), tstData.shortTokenHash());
                    } else if (m_loginListener.tstKeyAvailableForCurrentUser() && BaseUtils.isNull(currentTokenList)) {
                        mask |= XYZSessionTokenType.TST_TOKEN.loginCustomMaskId();
                        shortTokenHashBuilder.token(AuthTokenUtilities.convertToken(k, XYZSessionTokenType.TST_TOKEN));
                        hasTST = true;
                    }
                }

                logMsg += String.format(
                        " %s %s %s 'Secure reconnect' is %s",
                        hasPST ? "has PST" : "no PST",
                        hasTST ? "has TST" : "no TST",
                        hasST ? "has ST" : "no ST",
                        secureReconnect ? "ON" : "OFF"
                );

                return mask;
            }

            //case: select preferred SoftToken, ONLY ONE token is posted to backend
            final LoadedTokenData prefferedSoftToken = realCredentials.prefferedSoftToken();
            logMsg += " prefT=" + prefferedSoftToken;
            // Fresh login: at most one token is offered, and with no preferred soft token the mask
            // stays 0. Example: a preferred token of type T gives mask T.loginCustomMaskId().
            if (prefferedSoftToken != null) {
                mask |= prefferedSoftToken.tokenType().loginCustomMaskId();
                shortTokenHashBuilder.shortTokenHash(prefferedSoftToken.tokenType(), prefferedSoftToken.shortTokenHash());
            }

            return mask;
        } finally {
            // Runs on every return path, so the logged mask is the one returned.
            m_logger.log(logMsg + " mask=" + mask, true);
        }
    }

    /**
     * @return bitmask of tokens requested to be sent by backend
     */
    public final long publishTokensMask(final boolean switchingToRw,
                                   final boolean reconnecting,
                                   final boolean resetDailySessionToken,
                                   final boolean pwdDepended,
                                   final boolean readOnlyAccessEnabled,
                                   final boolean canPublishTst,
                                   final MobileAuthParams mobileAuthParams,
                                   final boolean seamless) {

        // Skip if zenith token is in use
        if (mobileAuthParams.hasZenithToken()) {
            // A zenith token disables publishing altogether. Example without one: a fresh password
            // login (not reconnecting, pwdDepended) with canPublishTst and short-hash support
            // gives PERM|TST|SOFT, while the same login when reconnecting without
            // resetDailySessionToken gives 0.
            return 0;
        }

        long mask = 0;
        // Switching to RW
        if (switchingToRw) {
            // On an RW switch, TST depends on canPublishTst, PERM on read-only access being
            // enabled, and SOFT on short-hash support, so the result can be 0.
            if (canPublishTst) {
                mask = XYZSessionTokenType.TST_TOKEN.xyzMaskId();
            }
            if (readOnlyAccessEnabled) {
                mask |= XYZSessionTokenType.PERM_TOKEN.xyzMaskId();
            }
            if (NSMsg.supportsShortTokenHashes()) {
                mask |= XYZSessionTokenType.SOFT_TOKEN.xyzMaskId();
            }
            return mask;
        }
        // Seamless login with a TST but without a soft token requests the soft token only
        if (seamless && mobileAuthParams.hasTstToken() && !mobileAuthParams.hasSofToken()) {
            // A seamless TST login without a soft token asks only for the soft token.
            return XYZSessionTokenType.SOFT_TOKEN.xyzMaskId();
        }
        // Skip if reconnecting as a part of connection drop
        if ((!reconnecting || resetDailySessionToken) && pwdDepended) {
            // A fresh or daily-reset password login starts with PERM, then adds TST and SOFT where
            // permitted.
            mask = XYZSessionTokenType.PERM_TOKEN.xyzMaskId();
            if (canPublishTst) {
                mask |= XYZSessionTokenType.TST_TOKEN.xyzMaskId();
            }
            if (NSMsg.supportsShortTokenHashes()) {
                mask |= XYZSessionTokenType.SOFT_TOKEN.xyzMaskId();
            }
        }
        return mask;
    }


    /**
     * @return credentials that must be used in Login Message
     */
    public final UserCredentials getUserCredentials(UserCredentials realCredentials) {
        // Use the stored user name when one is set
        if (m_userName != null) {
            // New credentials with the stored name but the caller's password, token data and
            // simulated-trading choice.
            return new UserCredentials(
                m_userName,
                realCredentials.fullLengthPassword(),
                realCredentials.tokenData(), realCredentials.isSimulatedTradingSelected());
        } else {
            // The same instance is returned, not a copy.
            return realCredentials;
        }
    }

    public String predefinedContracts() {
        return m_predefinedContracts;
    }

    /**
     * Parses pending account changes received from the backend and notifies the account update listeners.
     */
    public void parseAndUpdatePendingAccounts(final String newPendingAccount) {
        final AllocationDataHolder allocatDataHolder = m_allocatDataHolder;
        if (allocatDataHolder != null) {
            // Each account the holder reports as changed gets its own update notification on the
            // UI thread.
            final List<Account> accountsToUpdate = allocatDataHolder.parseAndUpdatePendingAccounts(newPendingAccount);
            for (Account account: accountsToUpdate) {
                notifyAccountUpdateListeners(account);
            }
        } else {
            m_logger.err("Control.parseAndUpdatePendingAccounts: no Allocation holder available.");
        }
    }

    /**
     * Applies the account config masks of an accounts update and notifies the account list update listeners.
     */
    public void handleAccountConfigs(final MessageProxy msg) {
        final AllocationDataHolder allocatDataHolder = m_allocatDataHolder;
        if (allocatDataHolder != null) {
            allocatDataHolder.updateAllocationProperties(msg);
            notifyAccountListUpdateListeners();
        } else {
            m_logger.err("Control.handleAccountConfigs: no Allocation holder available.");
        }
    }

    /**
     * Indicates if there are any pending accounts for the current user.
     */
    public boolean hasPendingAccounts() {
        // False when the holder has no account list or no account is pending; returns at the first
        // pending account.
        final List<Account> accounts = m_allocatDataHolder != null ? m_allocatDataHolder.accounts() : null;
        if (!S.isNull(accounts)) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).isPending()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized with trySendPingMessage on this instance. Starts a thread only when connected
     * and none is running; quiet suppresses the error logged when one is already running.
     */
    public final synchronized void startPinging(final long tic, final long timeout, final String pingMsg, final boolean quiet) {
        if (m_logger.extLogEnabled()) {
            m_logger.log("startPinging: sleepTime=" + tic + ", heartbeatTimeout=" + timeout);
        }
        if (m_connected) {
            if (m_pingThread == null) {
                final PingThread thread = new PingThread(tic, timeout, pingMsg);
                if (m_logger.extLogEnabled()) {
                    m_logger.log(" start ping with " + tic + " delay");
                }
                thread.start();
                m_pingThread = thread;
            } else {
                if (!quiet) {
                    m_logger.err("Can't start pinging, already pinging");
                }
            }
        } else {
            m_logger.err("Can't start pinging, not connected");
        }
    }

    // start ping message timer and send ping message to server
    public synchronized void trySendPingMessage() {
        // Needs both a connection and a thread created by startPinging; otherwise only an error is
        // logged.
        if (m_connected) {
            final PingThread pingThread = m_pingThread;
            if (pingThread != null) {
                pingThread.startPongTimerAndSendPing();
                if (m_logger.extLogEnabled()) {
                    m_logger.log(".trySendPingMessage done");
                }
            } else {
                m_logger.err("Can't start pinging, PingThread is null");
            }
        } else {
            m_logger.err("Can't start pinging, not connected");
        }
    }

    public final void stopPinging() {
        if (m_logger.extLogEnabled()) {
            m_logger.log("stopPinging");
        }
        // After this, startPinging can create a new thread.
        final PingThread pingThread = m_pingThread;
        if (pingThread != null) {
            pingThread.destroy();
            m_pingThread = null;
        }
    }

    /**
     * Reuses the cached portfolio for this type when it belongs to the same account and type;
     * otherwise it creates one and stores it in the type's slot. For example, a cached TOTALS_ONLY
     * portfolio for account A, asked for with account B, is replaced by a new one for B.
     */
    public ZalbeVio zalbeVio(final Account account, final ZalbeVioType zalbeVioType) {
        ZalbeVio zalbeVio = zalbeVio(zalbeVioType);
        if (zalbeVio == null || zalbeVio.account() == null || !zalbeVio.account().equals(account) || !zalbeVio.portfolioType().equals(zalbeVioType)) {
            zalbeVio = new ZalbeVio(account, zalbeVioType);
            if (zalbeVioType == ZalbeVioType.TOTALS_ONLY) {
                m_portfolioTotalsOnly = zalbeVio;
            } else if (zalbeVioType == ZalbeVioType.OPTION_EXERCISE) {
                m_optionExercisePortfolio = zalbeVio;
            } else {
                m_zalbeVio = zalbeVio;
            }
        }
        return zalbeVio;
    }

    /**
     * TOTALS_ONLY and OPTION_EXERCISE read their own fields; any other type, including null, reads
     * m_zalbeVio.
     */
    public ZalbeVio zalbeVio(final ZalbeVioType zalbeVioType) {
        return zalbeVioType == ZalbeVioType.TOTALS_ONLY ? m_portfolioTotalsOnly : zalbeVioType == ZalbeVioType.OPTION_EXERCISE ? m_optionExercisePortfolio : m_zalbeVio;
    }

    /**
     * Sent only while a LoginCommand is still registered, and reuses it so the reply reaches the
     * same login processor. PLAIN_BYTES sends the raw authentication message; other types build a
     * client auth message from m_clientId.
     */
    public void onAuthMessage(final MobileAuthParams authParams) {
        final ICommand command = findLoginCommand();
        if (command != null) {
            final ISendMessage lMsg = authParams.authMessageType() == MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES ?
                    LoginMessage.createXYZauthenticationMessage(authParams.authMessage()) :
                    LoginMessage.createClientAuthMessage(m_clientId, authParams);
            sendMessage(lMsg, command);
        }
    }

    public final ICommand findLoginCommand() {
        final Dispatcher dispatcher = dispatcher();
        return dispatcher != null ? (LoginCommand) dispatcher.findCommand(LoginCommand.class) : null;
    }

    public void disconnect(final String msg, final boolean showMessage) {
        disconnect(msg, showMessage, false);
    }

    /**
     * Skipped when the connection can be paused; otherwise the connection is disconnected with a
     * failure of code 1 carrying the text ping missed.
     */
    public void disconnectDueToMissedPing() {
        final Connection connection;
        synchronized (m_connectionLock) {
            connection = m_connection;
        }
        if (connection != null) {
            if(!connection.canConnectionBePaused()){
                connection.disconnect(Connection.createCommonFailure(null, "ping missed", 1));
            }
        }
    }

    /**
     * Reports the disconnect as active by default.
     */
    public final void disconnect(final String msg, final boolean showMessage, final boolean finalReason) {
        disconnect(msg, showMessage, finalReason, true);
    }

    /**
     * Cleans up first, then marks the session disconnected under the lock and asks the connection
     * to disconnect with failure code 6 for a final reason or 1 otherwise. activeDisconnect
     * decides telemetry reporting, and showMessage decides whether the failure is shown.
     */
    public final void disconnect(final String msg, final boolean showMessage, final boolean finalReason, final boolean activeDisconnect) {
        if (m_logger.extLogEnabled()) {
            m_logger.log(".disconnect " + msg + " " + showMessage);
        }
        cleanup(finalReason);
        final Connection connection;
        synchronized (m_connectionLock) {
            // Called before m_loggedIn goes false, so the key is saved for a session that was
            // logged in.
            checkIfLoggedIn();
            m_connected = false;
            m_loggedIn = false;
            connection = m_connection;
        }
        if (connection != null) {
            final CommunicationFailure error = Connection.createCommonFailure(null, msg,
                    finalReason ? 6 : 1);
            error.reportTelemetry(activeDisconnect);
            error.show(showMessage);
            connection.disconnect(error);

        }

    }

    /**
     * Only a final cleanup clears the dispatcher's state.
     */
    public final void dispatcherCleanup(final boolean final_) {
        if (final_) {
            final Dispatcher dispatcher = dispatcher();
            if (m_logger.extLogEnabled()) {
                m_logger.log("dispatcherCleanup " + dispatcher);
            }
            if (dispatcher != null) {
                dispatcher.cleanup();
            }
        }
    }

    /**
     * m_logoutSent is set before the message goes out. The disconnect request is sent only when
     * the params ask for it, with an empty login processor so the reply has a command. The login
     * listener is told in either case, and pinging stops.
     */
    public final void sendLogout(final DisconnectParams disconnectParams) {
        getTelemetryManager().onLogout();
        final ICommand cmd = new LoginCommand(LoginProcessor.EMPTY_PROCESSOR);
        m_logoutSent = true;
        if (disconnectParams.sendLogoutMsg()) {
            sendMessage(LoginMessage.createClientDisconnectRequest(), cmd);
        }
        m_loginListener.onLogout();
        stopPinging();
    }

    /**
     * Clear session related attributes on logout
     */
    public final void clearSessionAttribs(final DisconnectParams disconnectParams) {
        // On a redirect, the account, sub-allocation, allocation data and dialog flag survive;
        // everything else here is cleared or reset on each call.
        m_logger.log(".clearSessionAttribs params: " + disconnectParams);
        m_serverName = null;
        m_loggedIn = false;
        if (disconnectParams.cleanCompetitionFlag()) {
            m_allowCompetition = true;
        }

        m_ccpSessionId = null;
        if (!disconnectParams.isRedirect()) {
            m_account = null;
            m_subAllocation = null;

            m_allocatDataHolder.cleanup(AllocationDataHolder.CleanUpCommand.CLEAN_ON_LOGOUT);
            m_completeApplicationDialogShown = false;
        }
        m_baseSsoAccount = null;
        m_waterMark = null;
        m_services = "";
        m_predefinedContracts = null;
        m_allowedFeatures.resetFeatures();
        m_timeSeriesManager.clear();
        m_storageManager = null;
        m_fyiIdToOpen = null;
        m_userAccountTypes.reset();
        m_zalbeVio = null;
        m_optionExercisePortfolio = null;
        m_portfolioTotalsOnly = null;
        m_partitionStorage = null;
        m_paperAccDisclaimerAccepted = false;
        m_sms2ndFactorBottomSheetShownForSession.set(false);
        CoreSettings.resetApplicationStateManager();
        ContractClarificationManager.getInstance().reset();
        LinksCache.instance().clear();
        TimeZoneCache.instance().clear();
        m_changeDeviceTask = null;
        m_resetPwdTask = null;
        m_manualOrderTimeWarningMessage = null;
        m_userInformation = null;
        OrderPreviewMessage.clear();
        DefaultTradeAccountManager.instance().ifPresent(DefaultTradeAccountManager::cleanup);
    }

    /**
     * Synchronized like recordManager(), so a reset cannot interleave with its lazy creation; the
     * scanner record manager is not touched.
     */
    public final synchronized void resetMarketData() {
        // Reset market data
        m_recordManager = null;
        m_sortingSnapshotRecordManager = null;
        m_snapshotRecordManager = null;
    }

    /**
     * Order matters: logout runs first, while m_connected still allows sendMessage to send the
     * logout message, then a final disconnect reports telemetry as the params request.
     */
    public void logoutAndDisconnect(final DisconnectParams disconnectParams) {
        logoutAndReset(disconnectParams);
        disconnect("logoutAndDisconnect", false, true, disconnectParams.reportTelemetry());
        if (m_logger.extLogEnabled()) {
            m_logger.log("disconnected");
        }
    }

    /**
     * Market-data state is kept on a redirect; studies settings are reset in every case.
     */
    public final void logoutAndReset(final DisconnectParams disconnectParams) {
        logout(disconnectParams);

        if (!disconnectParams.isRedirect()) {
            AccountDataMktWrapper.AccountDataMktCallback.onLogout();
            resetMarketData();
        }

        // studies are reset on every logout
        StudiesSettings.reset();
        if (m_logger.extLogEnabled()) {
            m_logger.log("Control reset state");
        }
    }

    /**
     * Sends the logout message when logged in and resets all the session attributes
     */
    public void logout(final DisconnectParams disconnectParams) {
        // The logout message is sent only while logged in, but session attributes are cleared
        // either way.
        if (isLoggedIn()) {
            sendLogout(disconnectParams);
        }
        clearSessionAttribs(disconnectParams);
        if (m_logger.extLogEnabled()) {
            m_logger.log("Control logged out");
        }
    }

    /**
     * Sent with no command, so no reply handler is registered for it.
     */
    public void onSimpleAuthMessage(final String btSno, final byte[] signature, final String date, final Integer deviceId) {
        final LoginMessage lMsg = LoginMessage.createClientSimpleAuthChallenge(m_clientId, btSno, signature, date, deviceId);
        sendMessage(lMsg, null);
    }

    /**
     * Returns the request id, or null when the message was not sent.
     */
    public String requestAccountData(Account account, final String tags, IAccountDataProcessor proc) {
        return sendMessage(AccountDataMessage.createRequest(account.accountOrAllocId(), tags), new AccountDataCommand(proc));
    }

    /**
     * A null value resets the list; otherwise the value is appended with a ; separator, e.g. A
     * then B gives A;B. Listeners are notified on every call.
     */
    public void addService(final String services, final int serviceId) {
        if (services == null) m_services = "";
        else {
            if (m_services.length() > 0) m_services += ";";
            m_services += services;
        }
        notifyServiceListeners();
    }

    /**
     * Only notifies the service listeners.
     */
    public void serviceRequested(final String services, final int requestId) {
        notifyServiceListeners();
    }

    public final void resetServices() {
        m_logger.log(".resetServices", true);
        m_services = "";
        notifyServiceListeners();
    }

    /**
     * Values rejected by BaseUtils.isNotNull leave the previous name in place; accepted ones also
     * go to login telemetry.
     */
    public void setServerName(final String name) {
        if (BaseUtils.isNotNull(name)) {
            m_serverName = name;
            LoginTelemetryManager.getInstance().serverFarmName(name);
        }
    }

    public void setServerBuildAndRev(final String s) {
        if (BaseUtils.isNotNull(s)) m_serverBuildAndRev = s;
    }

    public void setServerHostName(final String s) {
        if (BaseUtils.isNotNull(s)) m_serverHostName = s;
    }

    public void setServerIpAddress(final String s) {
        if (BaseUtils.isNotNull(s)) {
            m_serverIpAddress = s;
        }
    }

    public void addAccountListener(final IAccountListener listener) {
        // Duplicates are not added, and the count is logged only for a real addition.
        if (m_accountListeners.addIfAbsent(listener)) {
            m_logger.log("AccountListeners count(add):" + m_accountListeners.size() + ":" + listener, true);
        }
    }

    public void removeAccountListener(final IAccountListener listener) {
        m_accountListeners.remove(listener);
        m_logger.log("AccountListeners count(remove):" + m_accountListeners.size() + ":" + listener, true);
    }

    public void selectAccount(final Account account, final boolean notifyServer) {
        // Acts only when a different account is chosen and either an account was already selected
        // or the session is connected and logged in. The local account changes at once; with
        // notifyServer, listeners are told only after the server replies, whether it succeeds or
        // fails.
        if ((m_account != null || (m_connected && m_loggedIn)) && !BaseUtils.equals(m_account, account)) {
            m_account = account;
            m_subAllocation = null;
            if (notifyServer) {
                m_accountChangePending = true;
                final String requestId = requestAccountChange(account, new IAccountGetOrSetProcessor() {
                    @Override
                    public void onOk(final MessageProxy message) {
                        m_logger.log("Account changed to: " + account, true);
                        onResponse();
                    }

                    @Override
                    public void fail(final String error) {
                        m_logger.err("AccountChange Error: " + error);
                        onResponse();
                    }

                    public final void onResponse() {
                        m_accountChangePending = false;
                        notifyAccountListeners();
                    }
                });
                // A null request id means nothing was sent, so no reply will ever clear the
                // pending flag.
                if (BaseUtils.isNull(requestId)) {
                    // Unable to send message
                    m_accountChangePending = false;
                }
            } else {
                m_logger.log("Account changed to (no request): " + account, true);
                notifyAccountListeners();
            }

        }
    }

    public boolean isAccountChangePending() {
        return m_accountChangePending;
    }

    /**
     * Runs on the UI thread. Each record manager first drops its account-specific data, then each
     * listener gets m_account as it is when the task runs, not when it was posted.
     */
    public final void notifyAccountListeners() {
        invokeInUIThread(new Runnable() {
            @Override
            public void run() {
                final RecordManager recordManager = m_recordManager;
                if (recordManager != null) {
                    recordManager.clearOnAccountChange();
                }
                final RecordManager sortingSnapshotRecordManager = m_sortingSnapshotRecordManager;
                if (sortingSnapshotRecordManager != null) {
                    sortingSnapshotRecordManager.clearOnAccountChange();
                }
                final RecordManager snapshotRecordManager = m_snapshotRecordManager;
                if (snapshotRecordManager != null) {
                    snapshotRecordManager.clearOnAccountChange();
                }
                m_accountListeners.notifyListeners(new ListenersList.IListenerAction() {
                    @Override
                    public void doAction(final Object listener) {
                        doAction((IAccountListener) listener);
                    }

                    public void doAction(final IAccountListener listener) {
                        listener.accountSelected(m_account);
                    }
                }
                );
            }
        });
    }

    /**
     * Only listeners that also implement IAccountUpdateListener receive the account.
     */
    public final void notifyAccountUpdateListeners(final Account account) {
        invokeInUIThread(new Runnable() {
            @Override
            public void run() {
                m_accountListeners.notifyListeners(new ListenersList.IListenerAction() {
                    @Override
                    public void doAction(final Object listener) {
                        doAction((IAccountListener) listener);
                    }

                    public void doAction(final IAccountListener listener) {
                        if (listener instanceof IAccountUpdateListener) {
                            ((IAccountUpdateListener) listener).accountUpdated(account);
                        }
                    }
                }
                );
            }
        });
    }

    /**
     * Only IAccountListListener implementations are told that the list changed.
     */
    public final void notifyAccountListUpdateListeners() {
        invokeInUIThread(new Runnable() {
            @Override
            public void run() {
                m_accountListeners.notifyListeners(new ListenersList.IListenerAction() {
                    @Override
                    public void doAction(final Object listener) {
                        doAction((IAccountListener) listener);
                    }

                    public void doAction(final IAccountListener listener) {
                        if (listener instanceof IAccountListListener) {
                            ((IAccountListListener) listener).onAccountListChanged();
                        }
                    }
                }
                );
            }
        });
    }

    /**
     * Runs on the calling thread, unlike the account notifications.
     */
    public final void notifyServiceListeners() {
        m_serviceListeners.notifyListeners(new ListenersList.IListenerAction() {
            @Override
            public void doAction(final Object listener) {
                ((IServiceListener) listener).onServices();
            }
        }
        );
    }

    public void addServiceListener(final IServiceListener listener) {
        m_serviceListeners.add(listener);
    }

    public void removeServiceListener(final IServiceListener listener) {
        m_serviceListeners.remove(listener);
    }

    /**
     * Returns the request id, or null when the message was not sent.
     */
    public String requestSymbol(final String symbol,
                         final ContractMessage.SearchBy scan,
                         final String local,
                         final IContractProcessor proc,
                         final ContractMessage.SearchType type,
                         final String currency,
                         final String exchange) {
        final ICommand command = new ContractCommand(proc);
        return sendMessage(
                ContractMessage.createContractMessage(symbol, false, scan, local, type, currency, exchange),
                command);
    }

    public void requestCombo(final BuildComboByLegMessage message, final ComboProcessor comboProcessor) {
        final ICommand cmd = new ComboCommand(comboProcessor);

        sendMessage(message, cmd);
    }

    /**
     * Looks up the record in the snapshot manager, creating the manager if needed.
     */
    public Record getSnapshotRecord(final String conidExch) {
        return getSnapshotRecordManager().getRecord(conidExch);
    }

    public Record getLegRecord(final String legContinuationId, final String parentContinuationId, final String positionContext) {
        return getLegRecord(new ConidEx(legContinuationId), new ConidEx(parentContinuationId), positionContext);
    }

    public Record getLegRecord(final ConidEx conidEx, final ConidEx parentConidEx, final String positionContext) {
        return getRecord(conidEx, null, parentConidEx, positionContext);
    }

    public Record getRecord(final String conidExch) {
        return getRecord(new ConidEx(conidExch), null);
    }

    public Record getRecord(final ConidEx conidEx) {
        return getRecord(conidEx, null, null, null);
    }

    public Record getRecord(final ConidEx conidEx, final String positionContext) {
        return getRecord(conidEx, null, null, positionContext);
    }

    public Record getRecord(final ContractInfo contractInfo){
        return getRecord(contractInfo.conidEx(), SecType.get(contractInfo.secType()), null, null);
    }

    public Record getRecord(final ConidEx conidEx, final SecType secTypeObject, final String positionContext) {
        return getRecord(conidEx, secTypeObject, null, positionContext);
    }

    public Record getRecord(final IRecordLocator recordLocator){
        return (getRecord(
                recordLocator.getConidExch(),
                SecType.get(recordLocator.getSecType()),
                null,
                recordLocator.getPositionContext()));
    }

    /**
     * All getRecord overloads end here. The record comes from the main record manager, created if
     * needed. A security type is filled in only when the record has none and the given type is not
     * the NULL type, so an existing type is never overwritten.
     */
    public final Record getRecord(final ConidEx conidEx, final SecType secTypeObject, final ConidEx parentConidEx, final String positionContext) {
        final Record record = recordManager().getRecord(conidEx, parentConidEx, positionContext);
        if (record.secType() == null && !SecType.isNULL(secTypeObject)) {
            record.secType(secTypeObject.key());
        }
        return record;
    }

    /**
     * Null or empty ids and unknown contracts both yield the shared immutable empty map, so
     * callers never get null.
     */
    public Map getBBOExchangesMap(final String conidExch) {
        Map exchanges = null;
        if(BaseUtils.isNotNull(conidExch)){
            exchanges = (Map) m_bboExchangesMapMap.get(conidExch);
        }
        if(exchanges == null){
            exchanges = Collections.EMPTY_MAP;
        }
        return exchanges;
    }

    public void putBBOExchangesMap(final String conidExch, final Map bboExchanges) {
        // ConcurrentHashMap rejects null keys and values with a NullPointerException.
        m_bboExchangesMapMap.put(conidExch, bboExchanges);
    }

    /**
     * Synchronized lazy creation; resetMarketData nulls the field under the same lock.
     */
    public synchronized RecordManager recordManager() {
        if (m_recordManager == null) {
            m_recordManager = new RecordManager();
        }
        return m_recordManager;
    }

    public final ScannerRecordManager getScannerRecordManager() {
        // Lazy creation through a local copy, without locking.
        ScannerRecordManager scannerRecordManager = m_scannerRecordManager;
        if (scannerRecordManager == null) {
            scannerRecordManager = new ScannerRecordManager();
            m_scannerRecordManager = scannerRecordManager;
        }
        return scannerRecordManager;
    }

    public SnapshotRecordManager getSnapshotRecordManager() {
        SnapshotRecordManager snapshotRecordManager = m_snapshotRecordManager;
        if (snapshotRecordManager == null) {
            snapshotRecordManager = new SnapshotRecordManager();
            m_snapshotRecordManager = snapshotRecordManager;
        }
        return snapshotRecordManager;
    }

    public RecordManager getSortingSnapshotRecordManager() {
        RecordManager recMan = m_sortingSnapshotRecordManager;
        if (recMan == null) {
            // Built as the sorting subclass but exposed through the RecordManager type.
            recMan = new SortingSnapshotRecordManager();
            m_sortingSnapshotRecordManager = recMan;
        }
        return recMan;
    }

    public TelemetryManager getTelemetryManager() {
        if (m_telemetryManager == null) {
            m_telemetryManager = new TelemetryManager();
        }
        return m_telemetryManager;
    }

    public SettingsBuilder settingsBuilder() {
        if (m_settingsBuilder == null) {
            m_settingsBuilder = new SettingsBuilder();
        }
        return m_settingsBuilder;
    }

    /**
     * Non-combo additive request for one record with no legs.
     */
    public void requestAdditiveMktData(final Record record) {
        final boolean combo = false;
        final List legList = new ArrayList();
        requestAdditiveMktData(combo, legList, record);
    }

    /**
     * @param record - record of the parent the leg to request the data for belongs to
     */
    public void requestAdditiveMktDataForLeg(final Record record, final String legContExchId){
        // Passes the given record as a one-element list, together with the leg's ConidEx, to
        // createMarketRequestListForLegs and sends the result as an additive request. Nothing is
        // sent without a selected account and an existing main record manager.
        final Account account = m_account;
        final RecordManager recordManager = m_recordManager;
        if(account != null && recordManager != null){
            final List legList = new ArrayList(1);
            legList.add(record);
            final List mktReqList = recordManager.createMarketRequestListForLegs(legList, new ConidEx(legContExchId));
            final String accountId = account.accountOrAllocId();
            final boolean additive = true;
            final MarketDataMessage mktDataMsg = MarketDataMessage.createClientRequest(accountId, mktReqList, additive);
            final MarketDataCommand command = getMktDataCommand();
            sendMessage(mktDataMsg, command);
        }
    }

    /**
     * @param record - combo - record for which request the data
     */
    public void requestAdditiveComboMktData(final Record record) {
            // Collects a leg record for every leg of the combo's ConidEx, each tied to the parent
            // id and position context, then sends one combo request covering the legs and the
            // parent.
            final ConidEx conidExch = record.conidExchObj();
            final List record_ = new ArrayList();
            final List legList = conidExch.legs();
            for (final Iterator iter = legList.iterator(); iter.hasNext(); ) {
                final ConidEx.ComboLeg leg = (ConidEx.ComboLeg) iter.next();
                final ConidEx legConidEx = leg.legConidEx();
                final Record legRecord = getLegRecord(legConidEx, record.conidExchObj(), record.positionContextRequest());
                record_.add(legRecord);
            }

            final boolean combo = true;
            requestAdditiveMktData(combo, record_, record);
    }

    public void requestAdditiveMktData(final List records) {
        // Sends one additive message for all records, taking each record's requests from the
        // sorting snapshot manager or the main one according to isSortingSnapshot. Calling this
        // creates the sorting manager if it is missing; nothing is sent without a main manager or
        // an account.
        final RecordManager recordManager = m_recordManager;
        final RecordManager snapshotRecordManager = getSortingSnapshotRecordManager();
        final Account account = m_account;
        if (recordManager != null && snapshotRecordManager != null && account != null) {
            final List requestList = new ArrayList();
            for (final Iterator iter = records.iterator(); iter.hasNext();) {
                final Record record = (Record) iter.next();
                final boolean combo = false;
                final List list = null;
                final List reqList = createMarketRequestList(combo, list, record, record.isSortingSnapshot() ? snapshotRecordManager : recordManager);
                requestList.addAll(reqList);
            }
            requestAdditiveMktData(account, requestList);
        }
    }

    public final void requestAdditiveMktData(final boolean combo, final List record_, final Record record) {
        // Chooses the manager the same way; m_recordManager may be null here, in which case
        // nothing is sent.
        final RecordManager recordManager = record.isSortingSnapshot() ? getSortingSnapshotRecordManager() : m_recordManager;
        final Account account = m_account;
        if (recordManager != null && account != null) {
            final List reqList = createMarketRequestList(combo, record_, record, recordManager);
            requestAdditiveMktData(account, reqList);
        }
    }

    /**
     * Combo: the leg requests come first, then the parent's own request is appended to the same
     * list. Non-combo: only the parent's request. The combo branch adds to the list returned by
     * createMarketRequestListForLegs.
     */
    public static List createMarketRequestList(final boolean combo, final List record_, final Record record, final RecordManager recordManager) {
        final List reqList;
        if (combo) {
            final ConidEx conidEx = record.conidExchObj();
            final List mktReqList = recordManager.createMarketRequestListForLegs(record_, conidEx);
            final String serverId = record.serverId();
            final List list = recordManager.createMarketRequest(serverId);
            mktReqList.addAll(list);
            reqList = mktReqList;
        } else {
            final String serverId = record.serverId();
            reqList = recordManager.createMarketRequest(serverId);
        }
        return reqList;
    }

    public final void requestAdditiveMktData(final Account account, final List reqList) {
        final String accountOrAllocId = account.accountOrAllocId();
        final MarketDataMessage marketDataMessage = MarketDataMessage.createAdditiveClientRequest(accountOrAllocId, reqList);
        final MarketDataCommand marketDataCommand = getMktDataCommand();
        sendMessage(marketDataMessage, marketDataCommand);
    }

    public void requestMktData() {
        final boolean combo = false;
        final List list = null;
        final ConidEx conidEx = null;
        requestMktData(combo, list, conidEx);
    }

    public void requestLegMktData(final List record_, final ConidEx conidEx) {
        final boolean combo = true;
        requestMktData(combo, record_, conidEx);
    }

    /**
     * Non-additive request for the whole set. Combo needs a combo ConidEx and at least one leg
     * record, or it logs and returns. Otherwise the main manager's requests are merged with the
     * snapshot manager's, and the snapshot manager is created if needed.
     */
    public final void requestMktData(final boolean combo, final List record_, final ConidEx conidEx) {
        final RecordManager recordManager = m_recordManager;
        final Account account = m_account;
        if (recordManager != null && account != null) {
            final List requestList;

            if (combo) {
                if (conidEx == null || !conidEx.isCombo() || record_.isEmpty()) {
                    m_logger.err("No legs found for conidex: " + conidEx);
                    return;
                }
                requestList = recordManager.createMarketRequestListForLegs(record_, conidEx);
            } else {
                requestList = recordManager.createMarketRequestsList();
                final SnapshotRecordManager snapshotRecordManager = getSnapshotRecordManager();
                final List snapRequestList = snapshotRecordManager.createMarketRequestsList();
                requestList.addAll(snapRequestList);
            }

            final String accountId = account.accountOrAllocId();
            final MarketDataMessage marketDataMessage = MarketDataMessage.createClientRequest(accountId, requestList);
            final MarketDataCommand marketDataCommand = getMktDataCommand();
            sendMessage(marketDataMessage, marketDataCommand);
        }
    }

    public void subscribeForSnapshotMktData(final String conidExch,
                                     final IRecordCallback callback,
                                     final MktDataAvailability mktDataAvailability) {
        sendSnapshotMktDataRequest(conidExch, callback, mktDataAvailability);
    }

    public void unsubscribeFromSnapshotMktData(final String conidExch) {
        // Unsubscribing is a subscribe request with no callback and no availability.
        sendSnapshotMktDataRequest(conidExch, null, null);
    }

    public void updateSnapshotCallback(final String conidExch, final IRecordCallback callback) {
        final Record snapRecord = getSnapshotRecord(conidExch);
        final SnapshotRecordManager snapshotRecordManager = getSnapshotRecordManager();
        snapshotRecordManager.updateSnapshotCallback(snapRecord, callback);
    }

    /**
     * Skips sending when no dispatcher or account exists, or when the snapshot manager declines
     * the subscription; even then a non-null callback is attached to the record. The request is
     * additive only for SNAPSHOT availability, which also stamps the record's last request time.
     * The cloud session id may be null.
     */
    public final void sendSnapshotMktDataRequest(final String conidExch, final IRecordCallback callback, final MktDataAvailability mktDataAvailability) {
        final SnapshotRecordManager snapshotRecordManager = getSnapshotRecordManager();
        final Record snapRecord = getSnapshotRecord(conidExch);
        final Dispatcher dispatcher = dispatcher();
        final Account account = m_account;
        if (dispatcher == null || account == null || !snapshotRecordManager.subscribe(snapRecord, callback, mktDataAvailability)) {
            if (callback != null) {
                m_logger.err("ERROR: request snapshot skipped for conidEx=" + conidExch + ": snapshotRequestSent=" + snapRecord.snapshotRequestSent());
                updateSnapshotCallback(conidExch, callback);
            }
            return;
        }
        final String accountOrAllocId = account.accountOrAllocId();
        final boolean additive = BaseUtils.equals(MktDataAvailability.SNAPSHOT, mktDataAvailability);
        final List reqList = snapshotRecordManager.createMarketRequest(snapRecord.serverId());
        final String cloudId = ccpSessionId();
        final MarketDataMessage marketDataMessage = MarketDataMessage.createSnapshotClientRequest(accountOrAllocId, reqList, additive, cloudId);
        final long currentTime = System.currentTimeMillis();
        if(additive) {
            snapRecord.lastSnapshotRequestTime(currentTime);
        }
        final MarketDataCommand marketDataCommand = getMktDataCommand();
        sendMessage(marketDataMessage, marketDataCommand);
    }

    /**
     * Passes recordsOnly to each of the three managers that exist; the scanner manager is not
     * included.
     */
    public void cleanMktData(final boolean recordsOnly) {
        final RecordManager recordManager = m_recordManager;
        if (recordManager != null) {
            recordManager.cleanMktData(recordsOnly);
        }
        final RecordManager sortingSnapshotRecordManager = m_sortingSnapshotRecordManager;
        if (sortingSnapshotRecordManager != null) {
            sortingSnapshotRecordManager.cleanMktData(recordsOnly);
        }
        final SnapshotRecordManager snapshotRecordManager = m_snapshotRecordManager;
        if (snapshotRecordManager != null) {
            snapshotRecordManager.cleanMktData(recordsOnly);
        }
    }

    /**
     * Created once and reused, so every regular market-data request shares one command. Replies
     * update m_recordManager and are dropped while it is null. dataRequestType is 1 here and 2 for
     * the scanner command.
     */
    public final MarketDataCommand getMktDataCommand() {
        MarketDataCommand marketDataCommand = this.m_mktDataCommand;
        if (marketDataCommand == null) {
            marketDataCommand = new MarketDataCommand(new IMarketDataProcessor() {

                @Override
                public void fail(final String error) {
                    m_logger.err("MarketDataCommand.fail: " + error);
                }

                @Override
                public void onMarketData(final MarketDataMessage message) {
                    final RecordManager recordManager = m_recordManager;
                    if (recordManager != null) {
                        recordManager.onMarketData(message);
                    }
                }

                @Override
                public int dataRequestType() {
                    return 1;
                }
            }
            );
            this.m_mktDataCommand = marketDataCommand;
        }
        return marketDataCommand;
    }

    public final MarketDataCommand getScanMktDataCommand() {
        MarketDataCommand scanMktDataCommand = m_scanMktDataCommand;
        if (scanMktDataCommand == null) {
            scanMktDataCommand = new MarketDataCommand(new IMarketDataProcessor() {
                @Override
                public void fail(final String error) {
                    m_logger.err("ScannerMarketDataCommand.fail: " + error);
                }

                @Override
                public void onMarketData(final MarketDataMessage message) {
                    // Recreates the scanner record manager if it has been dropped.
                    getScannerRecordManager().onMarketData(message);
                }

                @Override
                public int dataRequestType() {
                    return 2;
                }
            }
            );
            m_scanMktDataCommand = scanMktDataCommand;
        }
        return scanMktDataCommand;
    }

    public void requestContractDetails(final String conid, final IContractDetailsProcessor cdp, final String searchName) {
        final ContractDetailsMessage message = ContractDetailsMessage.createClientRequest(conid, searchName);
        final ContractDetailsCommand command = new ContractDetailsCommand(cdp);
        sendMessage(message, command);
    }

    public void requestMassContracts(final MassContractIdentifier massContractIdentifier, final IMassContractProcessor processor) {
        final BaseMessage message = MassContractMessage.createClientRequest(massContractIdentifier);
        final MassContractCommand command = new MassContractCommand(processor);
        sendMessage(message, command);
    }

    public void requestStrikes(final String conid, final SecType secType, final String month, final IStrikesProcessor cdp) {
        final StrikesMessage message = StrikesMessage.createRequest(conid, secType, month);
        final StrikesClientCommand command = new StrikesClientCommand(cdp);
        sendMessage(message, command);
    }

    public void requestBondsFilter(final String symbol, final BondFilteringCommand.IBondFilteringProcessor processor) {
        sendMessage(BondFilteringMessage.createClientRequest(symbol), new BondFilteringCommand(processor));
    }

    /**
     * Returns null when the message was not sent; selectAccount uses that to clear its pending
     * flag.
     */
    public final String requestAccountChange(final Account account, final IAccountGetOrSetProcessor proc) {
        final String accountId = account.accountOrAllocId();
        return sendMessage(SetAccountMessage.createMessage(accountId), new GetOrSetAccountCommand(proc));
    }

    public void requestCustomStrings(final CustomString ids, final ICustomStringProcessor proc) {
        sendMessage(CustomStringMessage.createClientRequest(ids), new CustomStringCommand(proc));
    }

    /**
     * The holder is created on first use and reused on later calls.
     */
    public void getOrRequestPendingAccountDisclaimers(final ICustomPendAccoDisclaimersProcessor proc) {
        if (m_pendingAccountDisclaimers == null) {
            m_pendingAccountDisclaimers = new PendingAccountsDisclaimersHolder();
        }
        m_pendingAccountDisclaimers.requestPendingAccountDisclaimers(proc);
    }

    public void requestCustomStrings(final List customStringList, final ICustomStringProcessor proc) {
        sendMessage(CustomStringMessage.createClientRequest(customStringList), new CustomStringCommand(proc));
    }

    /**
     * The message carries the processor's own timeout.
     */
    public void requestReadOnlyAccessKey(final IReadOnlyAccessKeyProcessor proc) {
        sendMessage(
            new ReadOnlyAccessKeyMessage(proc.requestTimeout()),
            new ReadOnlyAccessKeyCommand(proc)
        );
    }

    /**
     * Each call returns a new storage that is not shared.
     */
    public OrdersStorage createOrdersStorage(final String orderCancelTifValue) {
        return new OrdersStorage(orderCancelTifValue);
    }

    public AlertsStorage createAlertsStorage() {
        return new AlertsStorage();
    }

    /**
     * One shared storage: later calls clear and return the same instance, so data held through it
     * by earlier callers is lost.
     */
    public AlraFenDataStorage createAlraFenDataStorage() {
        AlraFenDataStorage alraFenDataStorage = m_alraFenDataStorage;
        if (alraFenDataStorage == null) {
            alraFenDataStorage = new AlraFenDataStorage();
            m_alraFenDataStorage = alraFenDataStorage;
        } else {
            alraFenDataStorage.clear();
        }
        return alraFenDataStorage;
    }

    /**
     * useCcpSession goes into both the message and the command.
     */
    public String requestOrderStatus(final Long orderId, final boolean useCcpSession, final long retryDateMillis, final IOrderStatusProcessor processor) {
        return sendMessage(OrderStatusMessage.createClientRequest(orderId, useCcpSession, retryDateMillis), new OrderStatusCommand(processor, useCcpSession));
    }

    public void requestContractAdjustments(final String conid, final ContractAdjustmentProcessor adjustmentProcessor) {
        sendMessage(ContractAdjustmentMessage.createRequest(conid), new ContractAdjustmentCommand(adjustmentProcessor));
    }

    public OrderStatusRecord createOrderStatusRecord(final Long orderId) {
        return new OrderStatusRecord(orderId);
    }

    public String requestRules(final String conidEx, final char side, final JSONObject advancedOrdersObject, final IOrderRulesProcessor processor) {
        // No hand-picked flags and no forced visibility.
        return requestRules(conidEx, side, advancedOrdersObject, processor, null, null);
    }

    public String requestRules(final String conidEx, final char side, final JSONObject advancedOrdersObject, final IOrderRulesProcessor processor, final FlagsHolder handPickedFlags, final Boolean forcedVisibility) {
        return sendMessage(OrderRulesMessage.createClientRequest(conidEx, side, advancedOrdersObject, handPickedFlags, forcedVisibility), new OrderRulesCommand(processor));
    }

    public String requestAlgoConfig(final ConidEx conidEx, final List orderAlgosTypes, final boolean includeDefaults, final boolean requestPreview, final IAlgoConfigProcessor proc) {
        return sendMessage(new AlgoConfigRequest(conidEx, orderAlgosTypes, includeDefaults, requestPreview), new AlgoConfigCommand(proc));
    }

    public void submitOrder(final CreateOrderRequest request, final IOrderSubmitResponseProcessor responseProcessor) {
        sendMessage(OrderSubmitMessage.createRequest(request), new OrderSubmitCommand(responseProcessor));
    }

    public void submitOrderQuestionConfirm(final ConfirmOrderRequest request, final IOrderSubmitResponseProcessor responseProcessor) {
        // Answers to order questions use the same reply handler type as submissions.
        sendMessage(OrderSubmitMessage.createQuestionResponse(request), new OrderSubmitCommand(responseProcessor));
    }

    public void requestCancelOrder(final CancelOrderMessage message, final ICancelOrderProcessor cancelOrderProcessor) {
        sendMessage(message, new CancelOrderCommand(cancelOrderProcessor));
    }

    public void requestSign(final utils.ArrayList filesList, final ISignResponseProcessor processor) {
        final FixSignMessage msg = FixSignMessage.createBulkRequest(filesList);
        final FixSignCommand cmd = new FixSignCommand(processor);
        sendMessage(msg, cmd);
    }


    public String requestTrades(final String accountCode,
                                final UDataFlagMask uDataFlags,
                                final int daysBackRead,
                                final String userId,
                                final String reqNo,
                                final long conid,
                                final ITradesProcessor processor) {
        final TradesCommand trdCommand = new TradesCommand(processor);

        final BaseMessage msg = TradesMessage.createRequest(accountCode, uDataFlags, daysBackRead,
            userId, reqNo, conid);

        return sendMessage(msg, trdCommand);
    }

    public void requestTrade(final String accountCode, final String tradeId,
                                final FlagsHolder uDataFlags,
                                final ITradeDetailsProcessor processor) {
        final TradeDetailsCommand trdCommand = new TradeDetailsCommand(processor);

        final BaseMessage msg = TradeDetailsMessage.createRequest(accountCode, tradeId,
            uDataFlags);
        sendMessage(msg, trdCommand);
    }

    public void requestPrivateLabelInfo(final IPrivateLabelsProcessor processor) {
        sendMessage(PrivateLabelInfoRequestMessage.createRequest(), new PrivateLabelInfoCommand(processor));
    }


    public void requestEstimatedPriceRange(final IEstimatedPriceRangeProcessor processor,
                                           final String conid, long secType) {
        sendMessage(EstimatedPriceRangeRequestMessage.createRequest(conid, secType),
            new EstimatedPriceRangeCommand(processor));
    }

    public void requestPriceProbability(final IPriceProbabilityProcessor processor,
                                        final String conid, long secType, final List prices) {
        sendMessage(PriceProbabilityRequestMessage.createRequest(conid, secType, prices),
            new PriceProbabilityCommand(processor));
    }

    public void requestScannerInstrument(final boolean centralizedStorageMode,
                                         final IScannerInstrumentProcessor processor) {
        final ScannerInstrumentCommand command = new ScannerInstrumentCommand(processor);
        final ScannerInstrumentMessage message = ScannerInstrumentMessage.createClientRequest(centralizedStorageMode);
        sendMessage(message, command);
    }

    /**
     * Needs a dispatcher. The scanner market-data command is installed on the dispatcher before
     * the request, so its market data updates the scanner record manager; the callback gets the
     * column names and records.
     */
    public void requestScanData(final ScannerContent scannerContent,
                                final IScannerCallback callback) {
        final Dispatcher dispatcher = dispatcher();
        if (dispatcher == null) {
            return;
        }
        final ScanDataCommand command = createScanCommand(callback);
        final ScanDataMessage message = ScanDataMessage.createClientRequest(scannerContent);

        dispatcher.scannerDataCommand(getScanMktDataCommand());

        sendMessage(message, command);
    }

    /**
     * Unlike the other overload, it installs no scanner market-data command and returns the
     * request id; it returns null when there is no dispatcher.
     */
    public String requestScanData(final ScannerContent scannerContent,
                                  final IScannerConidexCallBack callback) {
        //This method sends scanner content to backend and returns
        //List of conidexes in callback for further processing

        final Dispatcher dispatcher = dispatcher();
        if (dispatcher == null) {
            return null;
        }

        final ScanDataCommand command = new ScanDataCommand(new IScanDataProcessor() {

            @Override
            public void fail(final String[] msgs) {
                callback.fail(msgs);
            }

            @Override
            public void onScanData(final ScanDataResponseMessage msg) {

                final ScannerRecordManager scannerRecordManager = getScannerRecordManager();
                scannerRecordManager.onScanData(msg);
                // The scanner manager is updated before the callback receives the conid list.
                callback.onScanData(ScannerRecordManager.createConidList(msg));
            }
        }
        );

        final ScanDataMessage message = ScanDataMessage.createClientRequest(scannerContent);

        return sendMessage(message, command);
    }

    //Call for quering just stored screen data
    public void requestScanDataForCloud(final String screenName,
                                        final IScannerCallback callback) {
        // Same flow as requestScanData with a callback, but requesting by stored screen name.
        final Dispatcher dispatcher = dispatcher();
        if (dispatcher == null) {
            return;
        }
        final ScanDataCommand command = createScanCommand(callback);
        final ScanDataMessage message = ScanDataMessage.createClientRequest(screenName);

        dispatcher.scannerDataCommand(getScanMktDataCommand());

        sendMessage(message, command);
    }

    /**
     * Shared by both callback-style scans; failures go straight to the callback.
     */
    public final ScanDataCommand createScanCommand(final IScannerCallback callback) {
        return new ScanDataCommand(new IScanDataProcessor() {
            @Override
            public void fail(final String[] msgs) {
                callback.fail(msgs);
            }

            @Override
            public void onScanData(final ScanDataResponseMessage msg) {
                final ScannerRecordManager scannerRecordManager = getScannerRecordManager();
                scannerRecordManager.onScanData(msg);
                callback.onScanData(scannerRecordManager.columnName(),
                    scannerRecordManager.lastColumnName(),
                    scannerRecordManager.records());
            }
        }
        );
    }

    public void sendOrderScreenEntryInfo(final String symbol) {
        // Entry and exit notices are sent with no command, so no reply is handled.
        sendMessage(OrderScreenInfoMessage.createOrderScreenEntryMessage(symbol), null);
    }

    public void sendOrderScreenExitInfo(final String symbol) {
        sendMessage(OrderScreenInfoMessage.createOrderScreenExitMessage(symbol), null);
    }

    public String requestFutureCombos(final String conid, final ICalteLorProcessor processor) {
        final CalteLorMessage msg = CalteLorMessage.createClientRequest(conid);
        return sendMessage(msg, new CalteLorCommand(processor));
    }

    /**
     * Returns the message so the caller can keep it; a reply handler is registered only when a
     * processor is given.
     */
    public WebDrivenMessage webDrivenInitialMessage(
        final IJSONProcessor processor,
        final String mtype, final String data, final String sessionId, final boolean exclusive) {
        final WebDrivenMessage message = WebDrivenMessage.createSendDataMessage(mtype, data, sessionId, exclusive);
        final ICommand command = processor != null ? new WebDrivenCommand(processor, mtype, sessionId) : null;
        sendMessage(message, command);
        return message;
    }

    public void webDrivenMessage(
        final String mtype, final String data, final String sessionId, final boolean exclusive) {
        final WebDrivenMessage message = WebDrivenMessage.createSendDataMessage(mtype, data, sessionId, exclusive);
        sendMessage(message, null);
    }

    public void sendFeaturesMessage(final IJSONProcessor processor) {

        final FeaturesMessage message = FeaturesMessage.createSendMessage();
        final ICommand command = processor != null ? new FeaturesCommand(processor) : null;
        sendMessage(message, command);
    }

    public String sendLoggingMessageToServer(final String errorMessage,
                                             final LoggingMessage.Severity severity) {
        return sendMessage(LoggingMessage.createClientRequest(errorMessage, null, null, severity), null);

    }

    public String requestPositionForAccount(final String requestId, final Account account, final IPositionProcessor processor) {
        return sendMessage(PositionForAccountMessage.createClientRequest(requestId, account), new PositionCommand(processor));
    }

    public String requestRecentQuoteCounters(final IRecentQuoteCountersProcessor processor, final boolean isDefaultCounters) {
        // The first flag tells the message whether a processor was given.
        return sendMessage(RecentQuoteCountersMessage.createClientRequest(processor != null, isDefaultCounters), new RecentQuoteCountersCommand(processor));
    }

    public String sendWatchlistMessage(final WatchlistStorageMessage msg, final WatchlistCommand.IWatchlistProcessor processor) {
        return sendMessage(msg, new WatchlistCommand(processor));
    }

    public String sendGetAndSubscribeWatchlistMessage(final BaseMessage msg, final WatchlistCommand.IWatchlistProcessor processor) {
        // Uses the GetAndSubscribe command variant rather than the plain one.
        return sendMessage(msg, new WatchlistCommand.GetAndSubscribe(processor));
    }

    public String sendGetWatchlistMessage(final WatchlistStorageMessage msg, final WatchlistCommand.IWatchlistProcessor processor) {
        return sendMessage(msg, new WatchlistCommand(processor));
    }

    public String requestExploreIndustries(final IndustriesCommand.IIndustriesProcessor processor) {
        return sendMessage(IndustriesMessage.createClientRequest(), new IndustriesCommand(processor));
    }

    public String requestSwapHoldingsCompanies(final SwapHoldingsCommand.ISwapHoldingsProcessor processor) {
        return sendMessage(SwapHoldingsMessage.createClientRequest(), new SwapHoldingsCommand(processor));
    }

    public void requestContractClarification(final String userTypedSymbol,
                                             final ContractClarificationOrigin origin,
                                             final long msgKey,
                                             final Side side,
                                             final OrderType orderType,
                                             final ConidEx conidEx,
                                             final TimeInForceToken timeInForce,
                                             final IContractClarificationProcessor processor) {
        sendMessage(ContractClarificationMessage.createRequest(userTypedSymbol, origin, msgKey, side, orderType, conidEx, timeInForce), new ContractClarificationCommand(processor));
    }

    public void requestContractClarification(final String sym, final ConidEx conidEx,
                                             final IContractClarificationProcessor processor) {
        // Lookup by symbol and ConidEx only: origin, side, order type and time in force are null,
        // and the key is 0.
        requestContractClarification(sym, null, 0, null, null, conidEx, null, processor);
    }

    public void requestOptionChainExpirations(final OptionChainDataRequest request, final IOptionChainExpirationsProcessor processor) {
        sendMessage(request, new OptionChainExpirationsCommand(processor));
    }

    public void requestOptionChainContracts(final OptionChainDataRequest request, final IOptionChainContractsProcessor processor) {
        sendMessage(request, new OptionChainContractsCommand(processor));
    }

    public String requestOptionChainComboIdentifier(final OptionChainDataRequest request, final IOptionChainComboIdentifierProcessor processor) {
        return sendMessage(request, new OptionChainComboIdentifierCommand(processor));
    }

    public String requestOptionChainPerformanceDetailsBasicData(final OptionChainDataRequest request, final IOptionChainPerformanceDetailsBasicProcessor processor) {
        return sendMessage(request, new OptionChainPerformanceDetailsBasicCommand(processor));
    }

    public String requestScannerFilters(final String instrumentId, final ScannerFiltersCommand.IScannerFiltersProcessor processor) {
        return sendMessage(new ScannerFiltersMessage(instrumentId), new ScannerFiltersCommand(processor));
    }

    public String requestScannerInstruments(final String filterId, final String[] instruments, final ScannerInstrumentsCommand.IScannerInstrumentsProcessor processor) {
        try {
            // A JSONException while building the message goes to processor.onFail, and the method
            // returns null.
            return sendMessage(new ScannerInstrumentsMessage(filterId, instruments), new ScannerInstrumentsCommand(processor));
        } catch (final JSONException e) {
            processor.onFail("Failed to create message to send. Reason: " + e.getMessage());
            return null;
        }
    }

    public String requestPerformanceChart(final OptionChainDataRequest request, final IPerformanceChartProcessor processor) {
        return sendMessage(request, new PerformanceChartCommand(processor));
    }

    /**
     * These dispatcher helpers act only when a dispatcher exists; set and unset log an error
     * without one, and removeCommand does nothing.
     */
    public void setCommand(final ICommand mktDataCommand) {
        final Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.setCommand(mktDataCommand);
        } else {
            m_logger.err("Can't set command. Dispatcher is null. command:" + mktDataCommand);
        }
    }

    public void unsetCommand(final ICommand mktDataCommand) {
        final Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.unsetCommand(mktDataCommand);
        } else {
            m_logger.err("Can't unset command. Dispatcher is null. command:" + mktDataCommand);
        }
    }

    public void removeCommand(final String requestId) {
        final Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.removeCommand(requestId);
        }
    }

    /**
     * unsubscribe all scan data
     */
    public void unsubscribeScanMktData() {
        // Needs a scanner record manager, an account and a dispatcher. It clears the dispatcher's
        // scanner command, sends an empty scan request through the scanner market-data command,
        // then drops the manager so the next scan starts with a new one.
        final Account account = m_account;
        final Dispatcher dispatcher = dispatcher();
        if (m_scannerRecordManager != null && account != null && dispatcher != null) {
            final ScanDataMessage message = ScanDataMessage.createEmptyClientRequest();
            dispatcher.scannerDataCommand(null);
            sendMessage(message, getScanMktDataCommand());
            m_scannerRecordManager = null;
        }
    }

    public void logDispatcherCommandsMapStat(final boolean full) {
        final Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.logCommandsMapStat(full);
        }
    }

    public void runFixMessageTimer(final String timerTicksInfo, final long ticOverride) {
        final Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.runFixMessageTimer(timerTicksInfo, ticOverride);
        } else {
            m_logger.err("Can't run FixmessageTimer: Dispatcher is null");
        }
    }

    /**
     * Reports each conid once per session. A conid is remembered only when a notifier is ready, so
     * a halt seen while no notifier is ready is reported on a later call. The display text falls
     * back to UNKNOWN - followed by the conid, e.g. UNKNOWN - 123 for conid 123 with no symbol.
     */
    public void onContractHalted(final int conid, final String symbol) {
        synchronized (m_haltedConIdSet) {
            if (!m_haltedConIdSet.contains(conid)) {
                m_logger.err("Contract has been halted. ConId=" + conid + ", symbol=" + BaseUtils.notNull(symbol));
                final IContractDataNotify notifier = m_contractDataNotifier;
                if (notifier != null && notifier.isClientReadyToNotify()) {
                    m_haltedConIdSet.add(conid);
                    final String displayText = !BaseUtils.isNotNull(symbol) ? "UNKNOWN - " + conid : symbol;
                    m_contractDataNotifier.onContractHalted(displayText);
                }
            }
        }
    }

    public void clearHaltedConids() {
        synchronized (m_haltedConIdSet) {
            m_haltedConIdSet.clear();
        }
    }

    public void saveMtaDefaultsIfNeeded(final AlertInfo alertInfo) {
        // Each field replaces the stored value only when present; timezones are split on commas,
        // e.g. A,B gives two entries.
        final String timezones = alertInfo.timezones();
        if (timezones != null) {
            m_timezones = StringUtils.stringSplit(timezones, ",");
        }
        final String mtaDefaults = alertInfo.mtaDefaults();
        if (mtaDefaults != null) {
            m_mtaDefaults = new MtaDefaults(mtaDefaults);
        }
    }

    public void setRollowerProcessor(final IRolloverProcessor rolloverProcessor) {
        final Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.rolloverProcessor(rolloverProcessor);
        } else {
            m_logger.err("No dispatched to set rolloverProcessor");
        }
    }

    /**
     * Uses the fixed default name when whiteLabeledEx is set or no short name is known; otherwise
     * it uses the short name from the shared instance.
     */
    public static String getWhitelabeledAppName() {
        return whiteLabeledEx() || BaseUtils.isNull(instance().whiteLabeledShortName()) ?
                "HandyKey" :
                instance().whiteLabeledShortName();
    }

    /**
     * All account notifications are posted through the login listener, which must be set.
     */
    public void invokeInUIThread(final Runnable runnable) {
        m_loginListener.invokeInUIThread(runnable);
    }

    /**
     * Reads m_connection without the lock and sends the dispatcher's secure-connect message with
     * no reply handler.
     */
    public void doSecureConnect() {
        final BaseDispatcher dispatcher = m_connection.dispatcher();
        if (dispatcher != null) {
            sendMessage(dispatcher.createSecureConnectMessage(), null);
        } else {
            m_logger.err("Control.doSecureConnect failed due missing Dispatcher");
        }
    }

    public void onRedirect(final String redirectUrl) {
        final ILoginListener loginListener = m_loginListener;
        if (loginListener != null) {
            loginListener.redirect(redirectUrl);
        } else {
            m_logger.err(String.format("Control.onRedirect->%s failed due missing Login Listener", redirectUrl));
        }
    }

    /**
     * Reports through the login listener with empty auth params; does nothing without a listener.
     */
    public void onSecureConnectError(final BaseError baseError) {
        final ILoginListener loginListener = m_loginListener;
        if (loginListener != null) {
            loginListener.error(baseError, new MobileAuthParams());
        }
    }

    /**
     * True when no account is selected.
     */
    public boolean notPendingAccount() {
        final Account account = account();
        return account == null || !account.isPending();
    }

    public void updateServerTimeDiff(final long backendTime) {
        // Positive when the backend is ahead, e.g. backend 1000500 and local 1000000 give 500.
        m_serverTimeDiff = backendTime - System.currentTimeMillis();
        m_logger.log("updateServerTimeDiff=" + m_serverTimeDiff);
    }

    /**
     * Double-checked creation: the volatile field is read without the lock, then rechecked under
     * the class lock so only one instance is created.
     */
    public WebSocketConnection getWsConnection() {
        WebSocketConnection wsConnection = m_wsConnection;
        if (wsConnection == null) {
            synchronized (WebSocketConnection.class) {
                wsConnection = m_wsConnection;
                if (wsConnection == null) {
                    wsConnection = new WebSocketConnection();
                    m_wsConnection = wsConnection;
                }
            }
        }

        return wsConnection;
    }

    public void serverVersion(final String sv) {
    }

    public static String encryptionSeed() {
        return "SEED_PLACEHOLDER";
    }

    public static Control instance() {
        return s_instance;
    }

    public static void logAll(final boolean log) {
        s_logAll = log;
    }

    public static boolean logAll() {
        return s_logAll;
    }

    public static boolean standaloneProbLab() {
        return PROBLAB;
    }

    public static boolean whiteLabeledEx() {
        return WHITELABELED_EX;
    }

    public Account account() {
        return m_account;
    }

    public AllocationDataHolder allocatDataHolder() {
        return m_allocatDataHolder;
    }

    public AllowedFeatures allowedFeatures() {
        return m_allowedFeatures;
    }

    public Account baseSsoAccount() {
        return m_baseSsoAccount;
    }

    public String ccpSessionId() {
        return m_ccpSessionId;
    }

    public void canSendSuprMessagesIds(final boolean canSend) {
        m_canSendSuprMessagesIds = canSend;
    }

    public boolean canSendSuprMessagesIds() {
        return m_canSendSuprMessagesIds;
    }

    public CapabilityRecords chartCapabilities() {
        return m_chartCapabilities;
    }

    /**
     * Cleared here; login recomputes it on each call.
     */
    public void clearReconnecting() {
        m_reconnecting = false;
    }

    public Connection connection() {
        return m_connection;
    }

    public void connectionListener(final IConnectionListener connectionListener) {
        m_connectionListener = connectionListener;
    }

    public void contractDataNotifier(final IContractDataNotify contractDataNotifier) {
        m_contractDataNotifier = contractDataNotifier;
    }

    public boolean disconnectInBackground() {
        return m_disconnectInBackground;
    }

    public boolean firstTimeUser() {
        return m_firstTimeUser;
    }

    public void forceAllowCloud() {
        m_forceAllowCloud = true;
    }

    public void forceOptionExerciseZigzag(boolean forceOne) {
        m_forceOptionExerciseZigzag = forceOne;
    }

    public boolean forceOptionExerciseZigzag() {
        return m_forceOptionExerciseZigzag;
    }

    public String fyiIdToOpen() { return m_fyiIdToOpen; }

    public void fyiIdToOpen(String fyiIdToOpen) {
        m_fyiIdToOpen = fyiIdToOpen;
    }

    public int fyiSessionTimeout() {
        return m_fyiSessionTimeout;
    }

    public void isCompleteApplicationDialogShown(final boolean completeApplicationDialogShown) {
        m_completeApplicationDialogShown = completeApplicationDialogShown;
    }

    public boolean isCompleteApplicationDialogShown() {
        return m_completeApplicationDialogShown;
    }

    public boolean isConnected() {
        return m_connected;
    }

    public boolean isForcedAllowCloud() {
        return m_forceAllowCloud;
    }

    public boolean isLoggedIn() {
        return m_loggedIn;
    }

    public long lastDisconnectTime() {
        return m_lastDisconnectTime;
    }

    public long lastMsgReceiveTime() {
        return m_lastMsgReceiveTime;
    }

    public void lastMsgReceiveTime(final long lastMsgReceiveTime) {
        m_lastMsgReceiveTime = lastMsgReceiveTime;
    }

    public String lastSdsaChallenge() {
        return m_lastSdsaChallenge;
    }

    public long lastSdsaChallengeTime() {
        return m_lastSdsaChallengeTime;
    }

    public void loginListener(final ILoginListener listener) {
        m_loginListener = listener;
    }

    public boolean logoutSent() {
        return m_logoutSent;
    }

    public String manualOrderTimeWarningMessage() {
        return m_manualOrderTimeWarningMessage;
    }

    public void manualOrderTimeWarningMessage(String manualOrderTimeWarningMessage) {
        m_manualOrderTimeWarningMessage = manualOrderTimeWarningMessage;
    }

    public IMarketDataAvailabilityListener marketDataAvailabilityListener() {
        return null;
    }

    public void marketDataAvailabilityListener(final IMarketDataAvailabilityListener listener) {
    }

    public void notificationManager(INotificationManager notificationManager) {
        m_notificationManager = notificationManager;
    }

    public INotificationManager notificationManager() {
        return m_notificationManager;
    }

    public String nseLinks() {
        return m_nseLinks;
    }

    public void paperAccDisclaimerAcceptedForSession(final boolean accepted) {
        m_paperAccDisclaimerAccepted = accepted;
    }

    public boolean paperAccDisclaimerAcceptedForSession() {
        return m_paperAccDisclaimerAccepted;
    }

    public PartitionStorage partitionStorage() {
        return m_partitionStorage;
    }

    public void partitionStorage(PartitionStorage partitionStorage) {
        m_partitionStorage = partitionStorage;
    }

    public PdfManager pdfManager() {
        return m_pdfManager;
    }

    public String permissionTimeStamp() {
        return m_permissionTimeStamp;
    }

    public Integer readOnlyAccessBackendState() {
        return m_readOnlyAccessBackendState;
    }

    public boolean reconnecting() {
        return m_reconnecting;
    }

    /**
     * Stays zero until checkIfLoggedIn stamps a new time.
     */
    public void resetLastDisconnectTime() {
        m_lastDisconnectTime = 0;
    }

    /**
     * The next settingsBuilder() call creates a new builder.
     */
    public void resetSettingsBuilder() {
        m_settingsBuilder = null;
    }

    /**
     * After this, getUserCredentials returns the caller's credentials unchanged.
     */
    public void resetUsername() {
        m_userName = null;
    }

    public void roAccessStateListener(final IReadOnlyAccessStateListener roAccessStateListener) {
        m_roAccessStateListener = roAccessStateListener;
    }

    public byte[] securitySeed() {
        return m_securitySeed;
    }

    public String serverBuildAndRev() {
        return m_serverBuildAndRev;
    }

    public String serverHostName() {
        return m_serverHostName;
    }

    public String serverIpAddress() {
        return m_serverIpAddress;
    }

    public String serverName() {
        return m_serverName;
    }

    public long serverTimeDiff() {
        return m_serverTimeDiff;
    }

    public long snapshotRefreshTimeout() {
        return m_snapshotRefreshTimeout;
    }

    public CloudStorageManager storageManager() {
        return m_storageManager;
    }

    public String storageVendorAccessKey() {
        return m_storageVendorAccessKey;
    }

    public String storageVendorServer() {
        return m_storageVendorServer;
    }

    public String storageVendorType() {
        return m_storageVendorType;
    }

    public Account subAllocation() {
        return m_subAllocation;
    }

    public void subAllocation(Account subAllocation) {
        m_subAllocation = subAllocation;
    }

    public boolean switchingToRw() {
        return m_switchingToRw;
    }

    public TimeSeriesManager timeSeriesManager() {
        return m_timeSeriesManager;
    }

    public ArString timezones() {
        return m_timezones;
    }

    public void useSsl(final boolean bSSL) {
        m_useSsl = bSSL;
    }

    public boolean useSsl() {
        return m_useSsl;
    }

    public UserAccountTypes userAccountTypes() {
        return m_userAccountTypes;
    }

    public UserInformation userInformation() {
        return m_userInformation;
    }

    public void userInformation(UserInformation userInformation) {
        m_userInformation = userInformation;
    }

    public String whiteLabeledId() {
        return m_whiteLabeledId;
    }

    public String whiteLabeledLogoUrl() {
        return m_whiteLabeledLogoUrl;
    }

    public String whiteLabeledShortName() {
        return m_whiteLabeledShortName;
    }

    /**
     * Worker stored by the last login call.
     */
    public BaseWorker workerInstance() {
        return m_worker;
    }

}
