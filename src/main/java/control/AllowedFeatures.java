/*
 * Holds the feature flags the server grants as a bit mask and answers many yes/no questions about
 * what the client may show or do. setFeatures turns a flag string into the mask, marks the object
 * initialized and then pushes the change to registered listeners. setFlag, unsetFlag and
 * resetFeatures change the mask afterwards, and of these only resetFeatures notifies listeners.
 * Most getters test one bit through isFeatureAllowed, and many hand that bit, or a constant, to a
 * static SimulationValueHolder. Some getters use a static Boolean override instead of the bit when
 * the override is non-null. The static helpers combine build-type checks, white-label status,
 * login state and config, and never read the mask.
 */
package control;

import AlvoVik.IBKey;
import AlvoVik.IPlatformAccessor;

import account.Account;

import build.BuildId;

import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import links.LinkData;

import utils.Base64;
import utils.BaseDeviceInfo;
import utils.CoreSettings;
import utils.FeaturesHelper;
import utils.S;
import utils.SimulationValueHolder;

import melneno.RestWebAppType;

/**
 * One instance owns one mask, one initialized flag and one listener list. The overrides and
 * simulation holders below are static, so they are shared by every instance, and setting one
 * through any instance changes the answers of all of them.
 */
public class AllowedFeatures {

   /**
    * Each constant pairs a number with a name, and the numbers in this block are all distinct.
    * Gaps such as 6, 9 and 23 are unused, so a new feature needs a number that does not appear
    * below. The getters never use the name; they test the constant's bit() against the mask.
    */
   public static final AllowedFeature HOT_BACKUP = new AllowedFeature( 0,  "HOT_BACKUP");
   public static final AllowedFeature READ_ONLY_ACCESS = new AllowedFeature( 1,  "READ_ONLY_ACCESS");
   public static final AllowedFeature ALLOW_HALTED = new AllowedFeature( 2,  "ALLOW_HALTED");
   public static final AllowedFeature ALLOW_CLOUD = new AllowedFeature( 3,  "ALLOW_CLOUD");
   public static final AllowedFeature ALLOW_SOCKET_DROP_ON_INACTIVITY = new AllowedFeature( 4,  "ALLOW_SOCKET_DROP_ON_INACTIVITY");
   public static final AllowedFeature ALLOW_MOBILE_TRADING_ASSISTANT = new AllowedFeature( 5,  "ALLOW_MOBILE_TRADING_ASSISTANT");

   public static final AllowedFeature ALLOW_CHART_STUDIES = new AllowedFeature( 7,  "");
   public static final AllowedFeature ALLOW_STUDY_CONFIG = new AllowedFeature( 8,  "ALLOW_STUDY_CONFIG");
   public static final AllowedFeature ALLOW_SHOW_LAST_KNOWN_QUOTE = new AllowedFeature( 10,  "ALLOW_SHOW_LAST_KNOWN_QUOTE");
   public static final AllowedFeature ALLOW_FX_PRECISION = new AllowedFeature( 11,  "ALLOW_FX_PRECISION");
   public static final AllowedFeature ALLOW_PDF = new AllowedFeature( 12,  "ALLOW_PDF");
   public static final AllowedFeature ALLOW_ACCOUNT_DAILY_PNL = new AllowedFeature( 13,  "ALLOW_ACCOUNT_DAILY_PNL");
   public static final AllowedFeature ALLOW_REALTIME_CHARTS = new AllowedFeature( 14,  "ALLOW_REALTIME_CHARTS");
   public static final AllowedFeature ALLOW_CHECK_MARGIN = new AllowedFeature( 15,  "ALLOW_CHECK_MARGIN");
   public static final AllowedFeature ALLOW_RESEARCH = new AllowedFeature( 16,  "ALLOW_RESEARCH");
   public static final AllowedFeature ALLOW_SHA1_READ_ONLY = new AllowedFeature( 17,  "ALLOW_SHA1_READ_ONLY");

   public static final AllowedFeature ALLOW_FYI = new AllowedFeature( 18,  "ALLOW_FYI");

   public static final AllowedFeature ALLOW_AUTO_DELAYED = new AllowedFeature( 19,  "ALLOW_AUTO_DELAYED");
   public static final AllowedFeature ALLOW_REPEATABLE_CUSHION_ALERTS = new AllowedFeature( 20,  "ALLOW_REPEATABLE_CUSHION_ALERTS");

   public static final AllowedFeature ALLOW_FX_PRECISE_ORDERS = new AllowedFeature( 21,  "ALLOW_FX_PRECISE_ORDERS");
   public static final AllowedFeature ALLOW_CONTRACT_PNL = new AllowedFeature( 22,  "ALLOW_CONTRACT_PNL");

   public static final AllowedFeature ALLOW_PARTITION_PORTFOLIO = new AllowedFeature( 24,  "ALLOW_PARTITION_PORTFOLIO");
   public static final AllowedFeature APPLICANT = new AllowedFeature( 25,  "APPLICANT");
   public static final AllowedFeature ORDANYMD = new AllowedFeature( 26,  "ORDANYMD");
   public static final AllowedFeature ALLOW_RO = new AllowedFeature( 27,  "ALLOW_RO");
   public static final AllowedFeature MD_FINISHAPP = new AllowedFeature( 28,  "MD_FINISHAPP");
   public static final AllowedFeature MCSCAN = new AllowedFeature( 29,  "MCSCAN");
   public static final AllowedFeature ALLOW_COMBO_POSITIONS = new AllowedFeature( 30,  "ALLOW_COMBO_POSITIONS");

   public static final AllowedFeature ALLOW_FA = new AllowedFeature( 33,  "ALLOW_FA");
   public static final AllowedFeature ALLOW_CLOSEALL = new AllowedFeature( 34,  "ALLOW_CLOSEALL");
   public static final AllowedFeature ALLOW_SEVEN_DAYS_TRADES = new AllowedFeature( 35,  "ALLOW_SEVEN_DAYS_TRADES");
   public static final AllowedFeature ALLOW_FUTURES_DISAMBIGUATION = new AllowedFeature( 36,  "ALLOW_FUTURES_DISAMBIGUATION");
   public static final AllowedFeature ALLOW_ROLLING_PNL = new AllowedFeature( 37,  "ALLOW_ROLLING_PNL");
   public static final AllowedFeature ALLOW_IBBOT = new AllowedFeature( 38,  "ALLOW_IBBOT");
   public static final AllowedFeature ALLOW_ORDER_PRESETS = new AllowedFeature( 39,  "ALLOW_ORDER_PRESETS");
   public static final AllowedFeature ALLOW_SHOW_EXCHANGES = new AllowedFeature( 41, "ALLOW_SHOW_EXCHANGES");
   public static final AllowedFeature ALLOW_RATING_SOLICITATION = new AllowedFeature( 43, "ALLOW_RATING_SOLICITATION");
   public static final AllowedFeature ALLOW_SEARCH_BY_COMPANY_NAME = new AllowedFeature( 44, "ALLOW_SEARCH_BY_COMPANY_NAME");
   public static final AllowedFeature ALLOW_ATTACH_TO_WORKING_ORDER = new AllowedFeature( 45, "ALLOW_ATTACH_TO_WORKING_ORDER");
   public static final AllowedFeature ALLOW_FOP_CHAIN_COMBO = new AllowedFeature( 47, "ALLOW_FOP_CHAIN_COMBO");
   public static final AllowedFeature ALLOW_NIGHTLY = new AllowedFeature( 49, "ALLOW_NIGHTLY");
   public static final AllowedFeature ALLOW_ON_DEMAND_ACCOUNT_LIST = new AllowedFeature( 50, "ALLOW_ON_DEMAND_ACCOUNT_LIST");
   public static final AllowedFeature ALLOW_BETTER_COMBO_UI = new AllowedFeature( 52, "ALLOW_BETTER_COMBO_UI");
   public static final AllowedFeature ALLOW_MOBILE_TELEMETRY = new AllowedFeature(53, "ALLOW_MOBILE_TELEMETRY");
   public static final AllowedFeature ALLOW_BOND_TRADING = new AllowedFeature(54, "ALLOW_BOND_TRADING");
   public static final AllowedFeature ALLOW_TRADING_SETTINGS = new AllowedFeature(56, "ALLOW_TRADING_SETTINGS");
   public static final AllowedFeature ALLOW_IBOT_FEEDBACK = new AllowedFeature(57, "ALLOW_IBOT_FEEDBACK");
   public static final AllowedFeature ALLOW_TRADE_LAUNCHPAD = new AllowedFeature(58, "ALLOW_TRADE_LAUNCHPAD");
   public static final AllowedFeature ALLOW_CALENDAR = new AllowedFeature(59, "ALLOW_CALENDAR");
   public static final AllowedFeature ALLOW_MOBILE_DECISION_MAKER = new AllowedFeature(60, "ALLOW_MOBILE_DECISION_MAKER");
   public static final AllowedFeature ALLOW_PERMISSION_INFO = new AllowedFeature(61, "ALLOW_PERMISSION_INFO");
   public static final AllowedFeature ALLOW_CCP_WATCHLIST = new AllowedFeature(62, "ALLOW_CCP_WATCHLIST");
   public static final AllowedFeature ALLOW_ASYNC_PRESETS = new AllowedFeature(63, "ALLOW_ASYNC_PRESETS");
   public static final AllowedFeature ALLOW_POSITION_CONTEXT = new AllowedFeature(64, "ALLOW_POSITION_CONTEXT");
   public static final AllowedFeature ALLOW_CCP_SCANNERS = new AllowedFeature(65, "ALLOW_CCP_SCANNERS");
   public static final AllowedFeature ALLOW_FX_CONVERSION = new AllowedFeature(66, "ALLOW_FX_CONVERSION");
   public static final AllowedFeature DISABLE_OPTION_EXERCISE = new AllowedFeature(68, "DISABLE_OPTION_EXERCISE");
   public static final AllowedFeature ALLOW_SERVER_SORTING = new AllowedFeature(69, "ALLOW_SERVER_SORTING");
   public static final AllowedFeature SHOW_GFIS_ATTRIBUTION = new AllowedFeature(71, "SHOW_GFIS_ATTRIBUTION");
   public static final AllowedFeature LITE_USER = new AllowedFeature(72, "LITE_USER");
   public static final AllowedFeature SHOW_WEB_NEWS = new AllowedFeature(73, "SHOW_WEB_NEWS");
   /**
    * The name string passed here differs from the field identifier, and the same holds for
    * SHOW_TAXOPT on the next line. Code that matches on feature.name() must use the string, not
    * the identifier.
    */
   public static final AllowedFeature ALLOW_ALWAYS_WARN = new AllowedFeature(75, "ALWAYS_WARN");
   public static final AllowedFeature SHOW_TAXOPT = new AllowedFeature(76, "SHOW_TAXOPT_WEB");
   public static final AllowedFeature ALLOW_POST_TRADE = new AllowedFeature(77, "ALLOW_POST_TRADE");
   public static final AllowedFeature ALLOW_TYPE_AHEAD = new AllowedFeature(78, "ALLOW_TYPE_AHEAD");
    /**
     * These constants are declared out of numeric order (81 before 80, 84 before 82). Declaration
     * order has no effect, because each getter tests the constant's own bit() against the mask.
     */
    public static final AllowedFeature ALLOW_CQE = new AllowedFeature(81, "ALLOW_CQE");
    public static final AllowedFeature ALLOW_DEBUG_PNL = new AllowedFeature(80, "ALLOW_DEBUG_PNL");
    public static final AllowedFeature SHOW_IMPACT_DASHBOARD = new AllowedFeature(84, "SHOW_IMPACT_DASHBOARD");
    public static final AllowedFeature ALLOW_OPTION_ROLL = new AllowedFeature(82, "ALLOW_OPTION_ROLL");
    public static final AllowedFeature ALLOW_PHYSDEL = new AllowedFeature(85, "ALLOW_PHYSDEL");
    public static final AllowedFeature HAS_IA_PARTITION = new AllowedFeature(87, "HAS_IA_PARTITION");
    public static final AllowedFeature ALLOW_CRYPTO = new AllowedFeature(88, "ALLOW_CRYPTO");

    public static final AllowedFeature ALLOW_IMPACT_GLOBAL = new AllowedFeature(91, "ALLOW_IMPACT_GLOBAL");
    public static final AllowedFeature ALLOW_FINANCIAL_LENS = new AllowedFeature(92, "ALLOW_FINANCIAL_LENS");
    public static final AllowedFeature ALLOW_UNICODE_CONTRACT_SEARCH =
            new AllowedFeature(93, "ALLOW_UNICODE_CONTRACT_SEARCH");
    public static final AllowedFeature CONTRACT_DETAILS_TABS = new AllowedFeature(94, "CONTRACT_DETAILS_TABS");
    public static final AllowedFeature ALLOW_EVENT_CONTRACTS = new AllowedFeature(95, "ALLOW_EVENT_CONTRACTS");
    public static final AllowedFeature ALLOW_EU_COST_REPORT = new AllowedFeature(96, "ALLOW_EU_COST_REPORT");
    public static final AllowedFeature ALLOW_CRYPTO_PLUS = new AllowedFeature(98, "ALLOW_CRYPTO_PLUS");
    public static final AllowedFeature ALLOW_OPEN_PLUS_PEND = new AllowedFeature(99, "ALLOW_OPEN_PLUS_PEND");

   /**
    * This is the mask that resetFeatures installs. Only HOT_BACKUP's bit is set, so
    * allowHotBackup() still reports true after a reset, while the initialized flag is cleared.
    */
   public static final BigInteger RESET_MASK;

   /**
    * These are three-state overrides. Null makes the matching getter fall back to the server bit,
    * and TRUE or FALSE replaces the bit in both directions. The fields are public and static, so
    * any code can set them, and the effect applies to every instance.
    */
   public static Boolean s_emulateFyi;
   public static Boolean s_emulatePartitionPortfolio;

   public static Boolean s_emulateCloseAll;
   public static Boolean s_emulateOrderPresets;
   public static Boolean s_emulateShowExchanges;
   /**
    * Despite the allow prefix, these two fields follow the same rule as the emulate fields: null
    * defers to the server bit, and a value replaces it.
    */
   public static Boolean s_allowRatingSolicitation;
   public static Boolean s_allowSearchByCompanyName;
   /**
    * This starts false. allowIbTabNotificationCenter reads only this value and never the mask. The
    * AtomicBoolean lets any thread flip it without further locking.
    */
   public static AtomicBoolean s_emulateIbTabNotificationCenter = new AtomicBoolean();
   /**
    * The explicit null means the same as the default of the other Boolean overrides:
    * allowAttachToWorkingOrder uses the server bit until emulateAllowAttachToWorking stores a
    * value.
    */
   public static Boolean s_emulateAllowAttachToWorking = null;

    static {
        // Static initializers run in textual order, so this block must stay below the HOT_BACKUP
        // declaration. If it moved above, HOT_BACKUP would still be null and the class would fail
        // to initialize.
        RESET_MASK = BigInteger.ZERO.setBit(HOT_BACKUP.bit());
    }

   /**
    * Every change replaces this mask with a new BigInteger and never mutates it, because
    * BigInteger is immutable. Being volatile, each new mask becomes visible to threads calling the
    * getters. The starting value of zero makes every bit test false before setFeatures runs.
    */
   public volatile BigInteger m_featuresMask = BigInteger.ZERO;
   /**
    * This is false until setFeatures finishes and becomes false again after resetFeatures.
    * notifyUpdate passes it to listeners, and allowServerSorting uses it to choose between
    * returning a value and returning null.
    */
   public boolean m_initialized;
   /**
    * The copy-on-write list lets notifyUpdate iterate over a snapshot. A listener that adds or
    * removes listeners during its update therefore causes no ConcurrentModificationException and
    * does not change the current round.
    */
   public final List<IFeaturesListener> m_featuresListener = new CopyOnWriteArrayList<IFeaturesListener>();

    /**
     * The getters below consult these static holders. Each getter passes either a value derived
     * from the mask or a constant into simulated(). Where the input is a constant, the server mask
     * plays no part in the answer. The subtype chosen per flag, such as OFF_ByDefault or
     * DailyDev_ON_RestOFF, is defined in SimulationValueHolder.
     */
    public static final SimulationValueHolder s_webAppComboUi = new SimulationValueHolder("Web App Combo", true);
    /**
     * Allow IBot shortcuts
     */
    public static final SimulationValueHolder s_iBotShortcuts = new SimulationValueHolder("IBot shortcuts");
    public static final SimulationValueHolder s_performanceDetails = new SimulationValueHolder("Performance Details", true);
    public static final SimulationValueHolder s_tradeLaunchpad = new SimulationValueHolder("Trade Launchpad");

    public static final SimulationValueHolder s_ibKeySIdEnableUser = new SimulationValueHolder("IbKey-EnableUserViaSessionId");

    public static final SimulationValueHolder s_ibKeyDebitCard = new SimulationValueHolder.Orig_ByDefault("IbKey-DebitCard");
    public static final SimulationValueHolder s_ibKeyDirectDebit = new SimulationValueHolder("IbKey-DirectDebit");
    public static final SimulationValueHolder s_ibKeyDepositCheck = new SimulationValueHolder("IbKey-DepositCheck");
    public static final SimulationValueHolder s_chartTrader = new SimulationValueHolder("ChartTrader", true);
    public static final SimulationValueHolder s_standaloneChartTrader = new SimulationValueHolder("StandaloneChartTrader");
    public static final SimulationValueHolder s_disableOptionExercise = new SimulationValueHolder("Disable Option Exercise");
    public static final SimulationValueHolder s_enforceOATSAccounts = new SimulationValueHolder("Enforce OATS accounts");
    public static final SimulationValueHolder s_decisionMaker = new SimulationValueHolder("Decision maker");
    public static final SimulationValueHolder s_ccpWatchlists = new SimulationValueHolder("CCP Watchlists");
    public static final SimulationValueHolder s_positionContext = new SimulationValueHolder("Position aggregation context");
    public static final SimulationValueHolder s_showPositionContext = new SimulationValueHolder.OFF_ByDefault("Show position aggregation context");
    public static final SimulationValueHolder s_showPositionValuesInBaseCurrency = new SimulationValueHolder("Show position values in base currency");
    public static final SimulationValueHolder s_enablePriceAlgoAttribute = new SimulationValueHolder("Price Algo Attribute", true);
    /**
     * allowBelteVia reads this holder and feeds it the ALLOW_FX_CONVERSION bit. After the holder
     * answers, that getter also requires that neither cnBuild nor hsbcBuild holds.
     */
    public static final SimulationValueHolder s_belteVia = new SimulationValueHolder("Allow FX Conversion");
    public static final SimulationValueHolder s_enableCcpScanners = new SimulationValueHolder("CCP Scanners");
    public static final SimulationValueHolder s_allowServerSorting = new SimulationValueHolder("Portfolio server sorting enabled.");
    public static final SimulationValueHolder s_allowTickColorInversion = new SimulationValueHolder("ThemeInversion");
    public static final SimulationValueHolder s_forceSendNightlyInR2URL = new SimulationValueHolder.OFF_ByDefault("Force send env=nightly in Reuters2 URL");
    public static final SimulationValueHolder s_allowPrivacyMode = new SimulationValueHolder("Allow privacy mode functionality in the app");
    public static final SimulationValueHolder s_showGfisAttribution = new SimulationValueHolder("Show GFIS attribution");
    public static final SimulationValueHolder s_allowManualOrderTime = new SimulationValueHolder("Allow manual order time ");
    public static final SimulationValueHolder s_allowLite = new SimulationValueHolder("Allow lite user ");
    public static final SimulationValueHolder s_liteUser = new SimulationValueHolder("Lite user");
    public static final SimulationValueHolder s_allowHomepageConfigScreen = new SimulationValueHolder("Homepage config screen");
    public static final SimulationValueHolder s_allowFractionalSizeSubmission = new SimulationValueHolder("Fractional Size Submission");
    public static final SimulationValueHolder s_allowCashQuantityMode = new SimulationValueHolder("Cash QTY mode(Cash QTY)");
    public static final SimulationValueHolder s_allowSimplifiedOrderEntry = new SimulationValueHolder("Simplified Order Entry");
    public static final SimulationValueHolder s_allowKeyProfileWebappInFund
            = new SimulationValueHolder("Key profile web section in contract details for FUND sec type");
    public static final SimulationValueHolder s_allowCashAcctPreview = new SimulationValueHolder("Enhanced order Preview for Cash Accounts");
    public static final SimulationValueHolder s_allowTaxOptimizer =
            new SimulationValueHolder.aTWS_SimulationValueHolder("Tax optimizer webapp");
    public static final SimulationValueHolder s_allowPostTradeExperience = new SimulationValueHolder("Post Trade Experience");
    public static final SimulationValueHolder s_allowExitStrategy = new SimulationValueHolder("Exit Strategy tool");
    public static final SimulationValueHolder s_allowPostTradeExpWebApp =
            new SimulationValueHolder.DailyDev_ON_RestOFF("Post Trade Experience webapp");
    public static final SimulationValueHolder s_allowCookieLogging =
            new SimulationValueHolder.DailyDev_ON_RestOFF("Allow logging cookies");
    public static final SimulationValueHolder s_allowTypeAheadSearch = new SimulationValueHolder("Type Ahead Search");
    public static final SimulationValueHolder s_allowIserverSocketDropTimeSupport =
            new SimulationValueHolder.DailyDev_ON_RestOFF("Allow IServer to report socket drop-time");
    public static final SimulationValueHolder s_allowAlwaysWarn = new SimulationValueHolder("Always warning about sensitive actions");
    public static final SimulationValueHolder s_allowDebugPnl = new SimulationValueHolder("Pnl Computation");
    public static final SimulationValueHolder s_allowTrailLimit = new SimulationValueHolder("Allow Trail Stop Limit");
    public static final SimulationValueHolder s_allowSessionResume = new SimulationValueHolder("Suspended Session Resume Support(Hot Reconnect)");
    public static final SimulationValueHolder s_allowOptionRoll = new SimulationValueHolder("Allow option roll");
    /**
     * This holder is built with Boolean.FALSE and read directly through get() by cnBuild(), not
     * through simulated(). cnBuild in turn gates allowIbKeyBanking, allowBelteVia and
     * allowMessageCenter.
     */
    public static final SimulationValueHolder s_cnBuild = new SimulationValueHolder("CN Build", Boolean.FALSE);
    public static final SimulationValueHolder s_allowFullPortfolio = new SimulationValueHolder.OFF_ByDefault("Allow full portfolio");
    public static final SimulationValueHolder s_allowExLiqAnnotation = new SimulationValueHolder("Allow ExLiq Annotation");
    public static final SimulationValueHolder s_allowGStatMaintenance = new SimulationValueHolder("Allow GStat Maintenance.");
    public static final SimulationValueHolder s_twsFriendReferral = new SimulationValueHolder("Show TWS / Refer a Friend UI");
    public static final SimulationValueHolder s_impactFriendReferral = new SimulationValueHolder("Show Impact / Refer a Friend UI");
    public static final SimulationValueHolder s_allowOrderSwap = new SimulationValueHolder("Allow Impact Swap Order");
    public static final SimulationValueHolder s_allowAsyncToast = new SimulationValueHolder("Allow Async Toast display");
    public static final SimulationValueHolder s_forceNavMenuNewBadges
            = new SimulationValueHolder.OFF_ByDefault("Show new nav menu badge for all menu items");
    public static final SimulationValueHolder s_allowFinLens = new SimulationValueHolder("Allow FinLens webapp for aTWS");
    public static final SimulationValueHolder s_allowPhysicalDelivery = new SimulationValueHolder("PhysicalDelivery");
    public static final SimulationValueHolder s_allowRequestUserApplicationStatus =
            new SimulationValueHolder.ImpactAndGT_SimulationValueHolder("Check user application status");
    public static final SimulationValueHolder s_hasIAPartition = new SimulationValueHolder("Has IA Partition");
    public static final SimulationValueHolder s_debugWebAppURL = new SimulationValueHolder.DailyDev_ON_RestOFF("Debug Webapp URL");
    public static final SimulationValueHolder s_allowAdvancedScannerInToolbox =
            new SimulationValueHolder.DailyDev_ON_RestOFF("Allow Advanced scanner");
    public static final SimulationValueHolder s_allowCQEHttpPost = new SimulationValueHolder("CQE HTTP Post requests");

    public static final SimulationValueHolder s_allowFundsOnHold = new SimulationValueHolder("Show funds on hold");
    public static final SimulationValueHolder s_allowIBalgo = new SimulationValueHolder("Allow IBALGO");
    public static final SimulationValueHolder s_allowTradingViewChart = new SimulationValueHolder("Trading View Chart");
    public static final SimulationValueHolder s_allowIa = new SimulationValueHolder("Allow Interactive Advisors");
    public static final SimulationValueHolder s_allowReadonlyPartition = new SimulationValueHolder("Allow Readonly Partition");
    public static final SimulationValueHolder s_allowHotNews = new SimulationValueHolder("Allow hot news.");
    public static final SimulationValueHolder s_allowImpactSettingsMigration =
            new SimulationValueHolder.Impact_DailyDev_ON_RestOFF("Allow Impact setting migration");
    public static final SimulationValueHolder s_allowReloginLive = new SimulationValueHolder("Allow Account Reg Auto Approval");
    public static final SimulationValueHolder s_allowMargins = new SimulationValueHolder("Allow margin info");
    public static final SimulationValueHolder s_allowSSOforFAQ = new SimulationValueHolder("Allow SSO support for FAQ pages");
    public static final SimulationValueHolder s_allowHideAllContractsInPartitionPortfolio =
            new SimulationValueHolder.DailyDev_ON_RestOFF("Hide All Contracts in partition portfolio");
    public static final SimulationValueHolder s_allowTradingPermissions = new SimulationValueHolder("Trading permissions");
    public static final SimulationValueHolder s_allowCrypto = new SimulationValueHolder("Crypto");
    public static final SimulationValueHolder s_allowImpactGlobal = new SimulationValueHolder.DailyDev_ON_RestOrig("Impact Global");
    public static final SimulationValueHolder s_allowQuoteInfoAndPermissions =
            new SimulationValueHolder("Quote info and permissions");
    public static final SimulationValueHolder s_allowTransactionsWebAppTab = new SimulationValueHolder("Transactions web app tab");
    public static final SimulationValueHolder s_allowSocialMediaSharing = new SimulationValueHolder("Social media sharing");
    public static final SimulationValueHolder s_allowImpactRtl = new SimulationValueHolder("Impact RTL language support");
    public static final SimulationValueHolder s_allowFinLensForExplore =
            new SimulationValueHolder.DailyDev_ON_RestOFF("Fin Lens section in UI for Explore screen");
    public static final SimulationValueHolder s_allowCarbonOffsets =
            new SimulationValueHolder.Impact_DailyDev_ON_RestOrig("Impact carbon offsets support");
    public static final SimulationValueHolder s_allowDescriptionForCrypto =
            new SimulationValueHolder("Description section instead of profile");
    public static final SimulationValueHolder s_allowMultiCrypto =
            new SimulationValueHolder("Allow multiple external holder support");

    public static final SimulationValueHolder s_allowDividendHistory =
            new SimulationValueHolder.ImpactAndGT_SimulationValueHolder("Allow Dividend History screen.");

    public static final SimulationValueHolder s_contractDetails4Allowed =
            new SimulationValueHolder("Allow contract details 4");

    public static final SimulationValueHolder s_impactCDMonolithWebapp =
            new SimulationValueHolder.ImpactAndGT_SimulationValueHolder("Allow monolith webapp for Impact/GT/HSBC");
    public static final SimulationValueHolder s_allowPromoPush =
            new SimulationValueHolder.ImpactAndGT_OR_aTWS_DailyDev_ON_RestOFF("Allow Promo Push messages");

    public static final SimulationValueHolder s_eventContractsAllowed =
            new SimulationValueHolder("Allow Event Trading contracts");

    public static final SimulationValueHolder s_allowOptionWizard =
            new SimulationValueHolder("Allow Option Wizard");
    public static final SimulationValueHolder s_allowComboNews =
            new SimulationValueHolder("Allow news for Combo contracts");
    public static final SimulationValueHolder s_allowOptionChainSettings =
            new SimulationValueHolder("Allow settings screen for options chain");

    public static final SimulationValueHolder s_allowUnicodeContractSearch =
            new SimulationValueHolder("Allow unicode characters for contract now");

    public static final SimulationValueHolder s_allowCryptoPlus =
            new SimulationValueHolder("Crypto+");

    public static final SimulationValueHolder s_supportOptionWizardOnExplorePage =
            new SimulationValueHolder("Support Option Wizard on Explore Page in Impact app");

    public static final SimulationValueHolder s_allowOptionsTradingPromo =
            new SimulationValueHolder("Allow options trading permissions promo webapp in Impact/GT");

    public static final SimulationValueHolder s_allowShowRatingWizard =
            new SimulationValueHolder("Allow show rating wizard webapp");

    public static final SimulationValueHolder s_allowDiscoverTool =
            new SimulationValueHolder("Allow Discover tool");

    public static final SimulationValueHolder s_allowSearchScannerETF =
            new SimulationValueHolder.DailyDev_ON_RestOFF("Allow Scanners on ETF at Search screen.");

    public static final SimulationValueHolder s_allowMostActiveOptions =
            new SimulationValueHolder("Allow Top Volume Options (most active Options) list to be shown at Search screen opened for Option search.");

    public static final SimulationValueHolder s_allowSlideUpPerformanceDetails =
        new SimulationValueHolder("Allow SLIDEUP Performance Details");
    public static final SimulationValueHolder s_allowAndroidxBiometricsLibrary =
            new SimulationValueHolder("Biometric Simulation");

    public static final SimulationValueHolder s_allowContractDetailsPaging =
            new SimulationValueHolder.DailyDev_ON_RestOFF("Contract details paging");

    public static final SimulationValueHolder s_allowUarLinksProcessing =
            new SimulationValueHolder("Allow UAR processing for links requests");

    public static final SimulationValueHolder s_allowContractDetailsFutSpread =
            new SimulationValueHolder("Allow QD4 Fut Spreads");

    public static final SimulationValueHolder s_allowNews3 =
            new SimulationValueHolder("Allow news3 webapp");

    public static final SimulationValueHolder s_allowFullScreenTradeLaunchpad =
            new SimulationValueHolder("Allow aTWS full-screen Trade Launchpad");

    public static final SimulationValueHolder s_allowPreferredAccount =
            new SimulationValueHolder("Allow preferred account functionality");

    public static final SimulationValueHolder s_enableStockScanners = new SimulationValueHolder("Stock Scanners");

    public static final SimulationValueHolder s_simulateIbkrEuCostReport = new SimulationValueHolder.OFF_ByDefault("IBKR Eu Cost Report simulation");

    public static final SimulationValueHolder s_respectAccountFXPortfolio =
            new SimulationValueHolder("Ignore FX Portfolio property of account selector");

    public static final SimulationValueHolder s_allowAccountMenu =
            new SimulationValueHolder("Allow Account Menu");

    public static final SimulationValueHolder s_allowOptAnalysis =
            new SimulationValueHolder("Allow Option Analysis webapp");

    public static final SimulationValueHolder s_allowOrderConditions =
            new SimulationValueHolder.aTWS_SimulationValueHolder("Order Conditions");

    public static final SimulationValueHolder s_allowFaqBrowserWb =
            new SimulationValueHolder("Allow Show FAQ menu item for WB builds");

    public static final SimulationValueHolder s_allowOCA =
            new SimulationValueHolder.aTWS_DailyDev_ON_RestOFF("Allow One-Cancels-All");

    public static final SimulationValueHolder s_allowTradesV2 =
            new SimulationValueHolder.Dev_ON_RestOFF("Allow Trades V2 (unlimited trades)");

    public static final SimulationValueHolder s_allowOCAOrders =
            new SimulationValueHolder.OFF_ByDefault("Allow OCA orders");

    /**
     * Sets one bit by reassigning the mask. Unlike setFeatures, it neither marks the object
     * initialized nor notifies listeners, so listeners only see the change on a later
     * notifyUpdate. Setting a bit that is already set leaves the mask equal to what it was.
     */
    public void setFlag( AllowedFeature feature) {
      m_featuresMask = m_featuresMask.setBit(feature.bit());
      S.log( "Feature " + feature.name() + " is set!" + AllowedFeature.logFeatures(m_featuresMask), true);
   }

   /**
    * This mirrors setFlag. Clearing a bit that is already clear yields an equal mask, and no
    * listener is told of either outcome.
    */
   public void unsetFlag( AllowedFeature feature) {
      m_featuresMask = m_featuresMask.clearBit(feature.bit());
      S.log( "Feature " + feature.name() + " is unset!" + AllowedFeature.logFeatures(m_featuresMask), true);
   }

   /**
    * Two encodings are tried in order: a decimal long first, and base64 only when parseLong
    * throws. For example, "12" gives mask 12 (binary 1100), so bits 2 and 3 are set. A negative
    * decimal such as "-1" gives BigInteger -1, and in its two's-complement form testBit is true at
    * every position. A digit string too long for a long, such as one of 20 digits, also throws and
    * is decoded as base64 instead.
    */
   public void setFeatures( String flags) {
      // When BaseUtils.isNull reports the input absent, the mask is cleared, but control still
      // reaches the initialized flag and the notification below. A null input therefore counts as
      // a completed update that grants nothing.
      if ( BaseUtils.isNull( flags)) {
         m_featuresMask = BigInteger.ZERO;
      } else {
         try {
            // Non-negative long values cover only bit positions 0 to 62. A feature whose bit lies
            // higher can only be granted through the base64 form below.
            long longFlags = Long.parseLong(flags);
            m_featuresMask = BigInteger.valueOf(longFlags);
         } catch (NumberFormatException e) {
            // not a plain number: optional '$' prefix followed by base64 encoded bytes
            int start = flags.startsWith("$") ? 1 : 0;
            String input = flags.substring(start);
            if (BaseUtils.isNotNull(input)) {
                // new BigInteger(byte[]) reads the decoded bytes as big-endian two's complement.
                // For example, bytes {0x01, 0x00} give 256, which sets bit 8 only.
                byte[] features = Base64.decode(input.getBytes());
                // Example: the single byte 0x80 would become -128 on its own. Padded to {0x00,
                // 0x80}, it becomes 128 with only bit 7 set. The length check keeps features[0]
                // from being read on an empty array.
                if (features.length > 0 && features[0] < 0) {
                    // prepend a zero byte so the mask is not treated as negative
                    byte[] copyOf = new byte[features.length + 1];
                    System.arraycopy(features, 0, copyOf, 1, features.length);
                    features = copyOf;
                }
                m_featuresMask = new BigInteger(features);
            } else {
                // This branch is taken when BaseUtils.isNotNull rejects what follows the prefix,
                // which the message treats as an empty string, for example flags "$". The mask
                // falls back to zero and the method still completes normally.
                S.err("Unable to parse allowed features. Empty string. Setting to 0");
                m_featuresMask = BigInteger.ZERO;
            }
        }
      }
      S.log( "Features are set!" + AllowedFeature.logFeatures(m_featuresMask), true);
      // The flag is set only after the mask is assigned, so listeners called from notifyUpdate
      // receive initialized = true together with the new mask. Every branch above reaches this
      // point, including the null and empty cases that leave zero.
      m_initialized = true;
      notifyUpdate();
   }

    /**
     * A listener that is already registered, as judged by equals, is not added again, so each
     * listener gets one update per notifyUpdate. A null listener is accepted here and would fail
     * later when notifyUpdate calls it.
     */
    public void addListener(IFeaturesListener listener) {
        if ( !m_featuresListener.contains( listener)) {
            m_featuresListener.add( listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing. The removal also affects UI-thread
     * updates already queued for that listener, because each queued task checks membership again
     * before calling it.
     */
    public void removeListener(IFeaturesListener listener) {
        m_featuresListener.remove( listener);
    }

    /**
     * The loop walks a snapshot of the listeners in registration order. A listener that asks for
     * the UI thread gets a queued call, and any other listener is called synchronously on the
     * caller's thread before the loop moves on. A slow synchronous listener therefore delays every
     * later one.
     */
    public void notifyUpdate() {
        if (Config.INSTANCE.extendedLog()) {
            S.log("AllowedFeatures broadcasting update " + "to its " + m_featuresListener.size() + " listeners.", true);
        }
        for ( IFeaturesListener listener : m_featuresListener) {
            if (listener.invokeInUiThread()) {
                // The queued task reads m_initialized and the mask when it runs, not when it is
                // queued. If resetFeatures runs in between, the listener sees the reset state.
                CoreSettings.invokeInUiThread(() -> {
                    // This check skips a listener that was removed between queuing and execution,
                    // so a removed listener gets no late update.
                    if (m_featuresListener.contains(listener)) {
                        listener.update(this, m_initialized);
                    }
                }
                );
            } else {
                listener.update(this, m_initialized);
            }

        }
    }

   /**
    * These plain getters test a single bit. They return false until setFeatures has set that bit,
    * and after resetFeatures only allowHotBackup can stay true.
    */
   public boolean readOnlyAccess()          { return isFeatureAllowed( READ_ONLY_ACCESS);     }
   public boolean allowHotBackup()          { return isFeatureAllowed( HOT_BACKUP);           }
   public boolean allowHalted()             { return isFeatureAllowed( ALLOW_HALTED);         }
   public boolean allowStudyConfig()        { return isFeatureAllowed( ALLOW_STUDY_CONFIG);   }

    /**
     * Many getters follow this pattern. The server bit is computed first and given to the holder,
     * and what simulated() returns is the final answer.
     */
    public boolean allowTypeAheadSearch() {
        return s_allowTypeAheadSearch.simulated(isFeatureAllowed(ALLOW_TYPE_AHEAD));
    }

   /**
    * This follows the same pattern with the ALLOW_DEBUG_PNL bit as the holder's input.
    */
   public boolean allowDebugPnl() {
    return s_allowDebugPnl.simulated(isFeatureAllowed(ALLOW_DEBUG_PNL));
}

    /**
     * A constant true is passed in, so the result depends only on the s_allowExitStrategy holder
     * and never on the mask.
     */
    public boolean allowExitStrategy() {
        return s_allowExitStrategy.simulated(true);
    }
    /**
     * Builds that are not white-labeled skip the link check, and white-labeled builds need a
     * usable cached feedback link. Both must also pass canRequestSSO. Example: a white-labeled
     * build with no cached link returns false without evaluating canRequestSSO.
     */
    public static boolean allowFeedback() {
        return (!Control.whiteLabeled() || hasFeedbackLink()) && canRequestSSO();
    }

    public static boolean allowImpactDividendHistory() {
        return s_allowDividendHistory.simulated(true);
    }

    /**
     * The result requires a cached link that exists, whose URL passes BaseUtils.isNotNull and
     * which reports itself available. If any of these is missing, the result is false.
     */
    public static boolean hasFeedbackLink() {
        LinkData feedbackLink = LinksCache.instance().getSingleLinkFromCache(RestWebAppType.CES_and_RATING2.codeName());
        return feedbackLink != null && BaseUtils.isNotNull(feedbackLink.url()) && feedbackLink.isAvailable();
    }

    /**
     * All three locals are computed before combining, so Control, the device info and the SSO
     * account are queried on every call. Only isPaidUser is skipped by short-circuiting, when
     * coverage, login or the SSO account fails.
     */
    public static boolean canRequestSSO() {
        Control c = Control.instance();
        boolean haveCoverage = BaseDeviceInfo.instance().haveCoverage();
        boolean loggedIn = c.isLoggedIn();
        Account ssoAccount = c.baseSsoAccount();
        return haveCoverage && loggedIn && ssoAccount != null && BaseClient.instance().isPaidUser();
    }

   public boolean allowSocketDropOnInactivity() { return isFeatureAllowed( ALLOW_SOCKET_DROP_ON_INACTIVITY);  }
   public boolean allowMobileTradingAssistant() { return isFeatureAllowed( ALLOW_MOBILE_TRADING_ASSISTANT);     }
   public boolean allowFxPrecision()         { return isFeatureAllowed( ALLOW_FX_PRECISION);   }
   public boolean allowFxPreciseOrders()     { return isFeatureAllowed( ALLOW_FX_PRECISE_ORDERS);   }
   public boolean allowContractPnl()         { return isFeatureAllowed( ALLOW_CONTRACT_PNL);   }
   /**
    * A development version returns true whatever the bit says, so this getter cannot be tested as
    * false on such builds.
    */
   public boolean allowAccountDailyPnl()     { return isFeatureAllowed( ALLOW_ACCOUNT_DAILY_PNL) || BaseDeviceInfo.instance().isDevelopmentVersion(); }
   public boolean allowCheckMargin()         { return isFeatureAllowed( ALLOW_CHECK_MARGIN);   }
   public boolean allowRealtimeCharts()      { return isFeatureAllowed( ALLOW_REALTIME_CHARTS);}
   public boolean allowResearch()            { return isFeatureAllowed( ALLOW_RESEARCH);       }
   public boolean allowSHA1ReadOnly()        { return isFeatureAllowed( ALLOW_SHA1_READ_ONLY); }
   /**
    * A non-null s_emulateFyi wins over the server bit in both directions. The field is copied to a
    * local first, so the null check and the returned value come from the same read even if another
    * thread changes the field.
    */
   public boolean allowFyi()                 {
      Boolean emulated = s_emulateFyi;
      return emulated == null ? isFeatureAllowed( ALLOW_FYI) : emulated;
   }

   /**
    * This returns false when no override is set, so callers cannot tell "no override" from
    * "override false" through this getter.
    */
   public static Boolean emulateFyi()              { return s_emulateFyi == null ? false : s_emulateFyi;    }
   /**
    * Once called, allowFyi ignores the server bit. This class has no call that sets the field back
    * to null.
    */
   public static void   emulateFyi( boolean emulate)     { s_emulateFyi = emulate;                                }

   /**
    * This uses the same local-copy override rule as allowFyi, with s_emulatePartitionPortfolio in
    * front of the ALLOW_PARTITION_PORTFOLIO bit.
    */
   public boolean allowPartitionPortfolio()  {
      Boolean emulated = s_emulatePartitionPortfolio;
      return emulated == null ? isFeatureAllowed( ALLOW_PARTITION_PORTFOLIO) : emulated;
   }

   /**
    * This is the inverse of disableOptionExercise. A set DISABLE_OPTION_EXERCISE bit therefore
    * forbids exercise, with the holder applied to the bit first.
    */
   public boolean allowOptionExercise()      { return !disableOptionExercise();                      }
   /**
    * Exercise must be allowed and the current app must be ATWS. Any other app type gets false even
    * when exercise is allowed.
    */
   public boolean allowOptionsAsPortfolioTab() { return allowOptionExercise()
           && AppType.currentApp() == AppType.ATWS;  }
   public boolean disableOptionExercise()    { return s_disableOptionExercise.simulated( isFeatureAllowed( DISABLE_OPTION_EXERCISE)); }

   /**
    * The return type is a boxed Boolean. It is null before setFeatures has run and after
    * resetFeatures, so callers must handle three states. The holder is consulted even when its
    * result is discarded.
    */
   public Boolean allowServerSorting() {
      boolean simulated = s_allowServerSorting.simulated( isFeatureAllowed( ALLOW_SERVER_SORTING));
      return initialized() ? simulated : null;
   }

   public boolean allowRo()                  { return isFeatureAllowed( ALLOW_RO);             }
   /**
    * This tests the MCSCAN bit, not ALLOW_CLOUD; allowCloud tests ALLOW_CLOUD separately.
    */
   public boolean allowCloudScanners()       { return isFeatureAllowed( MCSCAN);               }
   public boolean allowComboPositions()      { return isFeatureAllowed( ALLOW_COMBO_POSITIONS);}
   public boolean allowFa()                  { return isFeatureAllowed( ALLOW_FA);             }
   /**
    * The override rule matches allowFyi: a non-null s_emulateCloseAll replaces the ALLOW_CLOSEALL
    * bit.
    */
   public boolean allowCloseAll()            {
      Boolean emulated = s_emulateCloseAll;
      return emulated == null ? isFeatureAllowed( ALLOW_CLOSEALL) : emulated;
   }
   /**
    * This is an instance method over a static field. Reading or setting it through any instance
    * affects every instance. It reports false when no override is set.
    */
   public boolean emulateCloseAll()          { return s_emulateCloseAll == null ? false : s_emulateCloseAll; }

   public void emulateCloseAll( boolean emulate)  {
      s_emulateCloseAll = emulate;
   }

   public boolean allowSevenDaysOfTrades()   { return isFeatureAllowed( ALLOW_SEVEN_DAYS_TRADES); }
   public boolean allowFuturesDisambiguation() { return isFeatureAllowed( ALLOW_FUTURES_DISAMBIGUATION);  }

   /**
    * A non-null s_emulateOrderPresets decides the answer, and null falls back to the
    * ALLOW_ORDER_PRESETS bit.
    */
   public boolean allowOrderPresets()        {
      Boolean emulated = s_emulateOrderPresets;
      return emulated == null ? isFeatureAllowed( ALLOW_ORDER_PRESETS) : emulated;
   }
   public boolean emulateOrderPresets()     { return s_emulateOrderPresets == null ? false : s_emulateOrderPresets; }

   public void emulateOrderPresets( boolean emulate)  { s_emulateOrderPresets = emulate;           }

   /**
    * A non-null s_emulateShowExchanges decides the answer, and null falls back to the
    * ALLOW_SHOW_EXCHANGES bit.
    */
   public boolean allowShowExchanges()       {
      Boolean emulated = s_emulateShowExchanges;
      return emulated == null ? isFeatureAllowed( ALLOW_SHOW_EXCHANGES) : emulated;
   }

   public static boolean emulateShowExchanges()      { return s_emulateShowExchanges == null ? false : s_emulateShowExchanges; }
   public static void emulateShowExchanges( boolean emulate)   {  s_emulateShowExchanges = emulate;       }
   public boolean allowIBBot()               { return isFeatureAllowed( ALLOW_IBBOT);          }
   /**
    * The same override rule applies: emulateAllowAttachToWorking stores a value that replaces the
    * ALLOW_ATTACH_TO_WORKING_ORDER bit from then on.
    */
   public boolean allowAttachToWorkingOrder() {
      Boolean attachToWorking = s_emulateAllowAttachToWorking;
      return attachToWorking == null ? isFeatureAllowed(ALLOW_ATTACH_TO_WORKING_ORDER) : attachToWorking;
   }
   public boolean allowFopChainCombo()               { return isFeatureAllowed( ALLOW_FOP_CHAIN_COMBO);     }
   public boolean allowBondTrading()                { return isFeatureAllowed( ALLOW_BOND_TRADING); }
   /**
    * Both the server bit and CoreSettings.allowWebApps() must hold. No holder is involved, so only
    * the server and web-app settings decide.
    */
   public boolean allowTradingSettings()
   {
    return isFeatureAllowed(ALLOW_TRADING_SETTINGS) && CoreSettings.allowWebApps();
   }
   /**
    * The ALLOW_MOBILE_DECISION_MAKER bit is the input to s_decisionMaker.
    */
   public boolean allowMobileDecisionMaker() { return s_decisionMaker.simulated(isFeatureAllowed(ALLOW_MOBILE_DECISION_MAKER)); }
    public boolean isApplicant() { return isFeatureAllowed(APPLICANT); }
    public boolean isProdAccountApproved() { return isFeatureAllowed(ORDANYMD); }

    public static void emulateRatingSolicitation( boolean emulate)      { s_allowRatingSolicitation = emulate; }
   public static boolean emulateRatingSolicitation()   { return s_allowRatingSolicitation == null ? false : s_allowRatingSolicitation; }

   /**
    * A non-null s_allowRatingSolicitation decides the answer, and null falls back to the
    * ALLOW_RATING_SOLICITATION bit.
    */
   public boolean allowRatingSolicitation()  {
      Boolean emulated = s_allowRatingSolicitation;
      return emulated == null ? isFeatureAllowed(ALLOW_RATING_SOLICITATION) : emulated;
   }
   public boolean allowIbTabNotificationCenter()  {
      return s_emulateIbTabNotificationCenter.get();
   }
   /**
    * This forces TRUE into the override, after which allowSearchByCompanyName returns true
    * whatever the server bit says.
    */
   public static void setAllowSearchByCompanyName() {
     s_allowSearchByCompanyName  =  Boolean.TRUE;
}

   public boolean allowSearchByCompanyName() {
      Boolean emulated = s_allowSearchByCompanyName;
      return emulated == null ? isFeatureAllowed(ALLOW_SEARCH_BY_COMPANY_NAME) : emulated;
   }
   public boolean allowRepeatableCushionAlerts()    { return isFeatureAllowed(ALLOW_REPEATABLE_CUSHION_ALERTS); }
   public boolean allowNightly()                    { return isFeatureAllowed(ALLOW_NIGHTLY);              }
   public boolean allowAccountOnDemand()            { return isFeatureAllowed(ALLOW_ON_DEMAND_ACCOUNT_LIST); }
   /**
    * The server mask is not consulted. Both the holder's answer for a constant true and
    * CoreSettings.allowWebApps() must hold.
    */
   public boolean allowWebAppComboUI()              { return s_webAppComboUi.simulated(true) && CoreSettings.allowWebApps(); }
   /**
    * This reads the same ALLOW_IBBOT bit as allowIBBot but passes it through s_iBotShortcuts, so
    * the two getters can differ.
    */
   public boolean allowIBotShortcuts()              { return s_iBotShortcuts.simulated( isFeatureAllowed( ALLOW_IBBOT)); }
   public static boolean allowPerformanceDetails()              { return s_performanceDetails.simulated(true); }
   public static boolean allowAndroidxBiometricsLibrary() { return s_allowAndroidxBiometricsLibrary.simulated(true); }
   public boolean allowMobileTelemetry()            { return isFeatureAllowed(ALLOW_MOBILE_TELEMETRY);     }
   public boolean allowPermissionInfo()              { return isFeatureAllowed(ALLOW_PERMISSION_INFO);         }
   /**
    * The ALLOW_TRADE_LAUNCHPAD bit is the input to s_tradeLaunchpad.
    */
   public boolean allowTradeLaunchpad()             { return s_tradeLaunchpad.simulated(isFeatureAllowed(ALLOW_TRADE_LAUNCHPAD)); }
   public boolean allowTradingPermissions()             { return s_allowTradingPermissions.simulated(true); }
   public boolean allowCalendar() { return isFeatureAllowed(ALLOW_CALENDAR) ; }
   public boolean allowCCPWatchlists() { return s_ccpWatchlists.simulated(isFeatureAllowed(ALLOW_CCP_WATCHLIST)); }

    /**
     * White-labeled builds pass false into the holder. Otherwise the IBKey session-id setting read
     * through the given accessor decides the input.
     */
    public static boolean allowIbKeySIdNoLoginEnable(IPlatformAccessor platformAccessor) {
        return s_ibKeySIdEnableUser.simulated(!Control.whiteLabeled() && IBKey.getActivateWithSessionIdEnabled(platformAccessor));
    }

    /**
     * This overload fills in the logging switch from IbKeyBaseTransactionModel.moreLogs() and
     * delegates.
     */
    public static boolean allowIbKeySIdTradingLoginEnable(IPlatformAccessor platformAccessor) {
        return allowIbKeySIdTradingLoginEnable(platformAccessor, IbKeyBaseTransactionModel.moreLogs());
    }


    /**
     * The result is true only when the app is not activated in lite mode and
     * Config.INSTANCE.dsaAdsAllowed() holds. The lite check runs first, and no holder is
     * consulted.
     */
    public static boolean allowIbKeySIdTradingLoginEnable(IPlatformAccessor platformAccessor, boolean moreLogs) {
        return !IBKey.isAppActivatedLite(moreLogs, platformAccessor) && Config.INSTANCE.dsaAdsAllowed();
    }

    /**
     * This is the gate shared by the three banking checks below. It fails in cnBuild and in
     * impactBuild, and impactBuild covers globalTrader and hsbcBuild, which both require it.
     */
    public static boolean allowIbKeyBanking() {
        return !cnBuild() && !impactBuild();
    }

    /**
     * The banking gate is checked first, so when it fails the IBKey debit-card query is never
     * made. The same ordering applies to the direct-debit and deposit-check checks below.
     */
    public static boolean allowIbKeyDebitCard(boolean moreLogs, IPlatformAccessor platformAccessor) {
        return allowIbKeyBanking() && s_ibKeyDebitCard.simulated(IBKey.hasAssociatedDebitCard(moreLogs, platformAccessor));
    }

    public static boolean allowIbKeyDirectDebit(boolean moreLogs, IPlatformAccessor platformAccessor) {
        return allowIbKeyBanking() && s_ibKeyDirectDebit.simulated(IBKey.isDirectDebitEnabled(moreLogs, platformAccessor));
    }

    public static boolean allowIbKeyDepositCheck(boolean moreLogs, IPlatformAccessor platformAccessor) {
        return allowIbKeyBanking() && s_ibKeyDepositCheck.simulated(IBKey.isCheckScanEnabled(moreLogs, platformAccessor));
    }

    public boolean allowAsyncPresets() { return isFeatureAllowed(ALLOW_ASYNC_PRESETS); }
    /**
     * A constant false goes into the holder, so this getter never reads the mask.
     */
    public boolean allowChartTrader() { return s_chartTrader.simulated(false); }

    /**
     * Chart trader must be allowed first; only then does s_standaloneChartTrader get its say with
     * a constant true.
     */
    public boolean allowStandaloneChartTrader() {
        return allowChartTrader() && s_standaloneChartTrader.simulated(true);
    }

    /**
     * The ALLOW_POSITION_CONTEXT bit is the input to s_positionContext. The separate
     * allowShowPositionContext below uses a constant instead.
     */
    public boolean allowPositionContext() {
        return s_positionContext.simulated(isFeatureAllowed(ALLOW_POSITION_CONTEXT));
    }

    public boolean allowShowPositionContext() {
        return s_showPositionContext.simulated(true);
    }

    public boolean allowShowPositionValuesInBaseCurrency() {
        return s_showPositionValuesInBaseCurrency.simulated(true);
    }
    /**
     * The holder sees the ALLOW_FX_CONVERSION bit. Whatever it answers, cnBuild or hsbcBuild still
     * forces false.
     */
    public boolean allowBelteVia() {
        return s_belteVia.simulated(isFeatureAllowed(ALLOW_FX_CONVERSION)) && !cnBuild() && !hsbcBuild();
    }
    /**
     * This reads the holder's stored value through get() and does not call simulated().
     */
    public static boolean cnBuild() { return s_cnBuild.get(); }
    /**
     * The ALLOW_CCP_SCANNERS bit is the input to s_enableCcpScanners. allowStockScanners below
     * passes a constant and ignores the mask.
     */
    public boolean allowCCPScanners() {
        return s_enableCcpScanners.simulated(isFeatureAllowed(ALLOW_CCP_SCANNERS)) ;
    }

    public boolean allowStockScanners() {
    return s_enableStockScanners.simulated(true);
    }

    /**
     * This is true exactly when contract details 4 is not both allowed and switched on in config,
     * so it and contractDetails4AllowedAndOn are always opposites.
     */
    public boolean allowReuters2CDSections() { return !contractDetails4AllowedAndOn(); }

    public boolean allowTickColorInversion() { return s_allowTickColorInversion.simulated(true);}
    public boolean allowCloud() { return isFeatureAllowed(ALLOW_CLOUD); }

    /**
     * The LITE_USER bit is the input to s_liteUser.
     */
    public boolean liteUser() { return s_liteUser.simulated(isFeatureAllowed(LITE_USER)); }
    public boolean allowWebNews () { return isFeatureAllowed(SHOW_WEB_NEWS); }
    public boolean allowHotNews () { return s_allowHotNews.simulated(true); }
    public boolean allowHomepageConfigScreen () { return s_allowHomepageConfigScreen.simulated(true); }
    public boolean allowSimplifiedOrderEntry () { return s_allowSimplifiedOrderEntry.simulated(true); }
    public boolean allowCashAcctPreview () { return s_allowCashAcctPreview.simulated(true); }
    public boolean allowPostTradeExperience () { return s_allowPostTradeExperience.simulated(true); }
    public boolean allowPostTradeExpWebApp () { return s_allowPostTradeExpWebApp.simulated(true); }
    /**
     * The ALLOW_ALWAYS_WARN bit is the input to s_allowAlwaysWarn.
     */
    public boolean allowAlwaysWarn()   {  return s_allowAlwaysWarn.simulated( isFeatureAllowed( ALLOW_ALWAYS_WARN)); }
    public boolean allowKeyProfileForFundSectype() { return s_allowKeyProfileWebappInFund.simulated(true); }
    /**
     * The server bit and CoreSettings.allowTaxOptimizerInUAR() are combined before the holder sees
     * them. Both must hold for the holder's input to be true.
     */
    public boolean allowWebTaxOpt () { return s_allowTaxOptimizer.simulated(isFeatureAllowed(SHOW_TAXOPT)
            && CoreSettings.allowTaxOptimizerInUAR()); }
    public boolean showGfisAttribution () { return s_showGfisAttribution.simulated(isFeatureAllowed(SHOW_GFIS_ATTRIBUTION)); }
    public boolean allowCookieLogging()  {  return s_allowCookieLogging.simulated(true);  }
    public Boolean allowCookieLoggingReverse()  {  return s_allowCookieLogging.reverse();  }
    public boolean allowCQE() { return isFeatureAllowed(ALLOW_CQE); }
    public Boolean allowSessionResume() { return s_allowSessionResume.simulated(true); }
    /**
     * The ALLOW_OPTION_ROLL bit is the input to s_allowOptionRoll.
     */
    public boolean allowOptionRoll() { return s_allowOptionRoll.simulated(isFeatureAllowed(ALLOW_OPTION_ROLL)); }
    public boolean allowFullPortfolio () {return s_allowFullPortfolio.simulated(true); }
    public static boolean allowExLiqAnnotation () { return s_allowExLiqAnnotation.simulated(true); }
    public static boolean allowGStatMaintenance () { return s_allowGStatMaintenance.simulated(true);}
    public static boolean contenProviderAndConsumerAllowed () { return !Control.whiteLabeled(); }
    /**
     * The SHOW_IMPACT_DASHBOARD bit alone is not enough: BaseClient.instance().isPaidUser() must
     * also hold.
     */
    public boolean allowImpactLens() { return isFeatureAllowed(SHOW_IMPACT_DASHBOARD) && BaseClient.instance().isPaidUser(); }
    /**
     * The ALLOW_FINANCIAL_LENS bit is the input to s_allowFinLens.
     */
    public boolean allowFinLens() { return s_allowFinLens.simulated(isFeatureAllowed(ALLOW_FINANCIAL_LENS)); }

    /**
     * This is true when the literal compared here equals "TRUE", ignoring case. It is also true in
     * daily or dev builds only, when CoreSettings reports the impact build as simulated.
     */
    public static boolean impactBuild() {
        return S.equalsIgnoreCase("${app.impact}", "TRUE") ||
                (BaseDeviceInfo.instance().isDailyOrDevBuild() && CoreSettings.isImpactBuildSimulated());
    }
    /**
     * This requires impactBuild first. Then either its own literal equals "TRUE" or a daily or dev
     * build simulates it, so a non-impact build is never globalTrader.
     */
    public static boolean globalTrader() { return impactBuild() &&
            (S.equalsIgnoreCase("${app.globaltrader}", "TRUE")
                    || (BaseDeviceInfo.instance().isDailyOrDevBuild()
            && CoreSettings.isGlobalTraderSimulated())); }

    /**
     * Every helper in this group returns hsbcBuild() or its negation, so they all switch together
     * when that check changes.
     */
    public static boolean limitedSecuritySettings() { return hsbcBuild(); }
    public static boolean limitedSettings() { return hsbcBuild(); }
    public static boolean twoFactorAllowed() { return !hsbcBuild(); }
    public static boolean allowWelcome() { return !hsbcBuild(); }
    public static boolean impactOptionsTradingAllowed() { return !hsbcBuild(); }
    public static boolean limitedNavigation() { return hsbcBuild(); }

    public static boolean limitedAccountDetails() { return hsbcBuild(); }
    public static boolean useHsbcUi() { return hsbcBuild(); }
    public static boolean orderPreviewForcedInAnyCase() { return hsbcBuild(); }

    /**
     * Both the hsbcBuild check and Config.INSTANCE.allowHsbcLogin() must hold.
     */
    public static boolean allowHsbcLogin() { return hsbcBuild() && Config.INSTANCE.allowHsbcLogin(); }

    public static boolean zenithAuthRequired() { return hsbcBuild(); }
    public static boolean swapAllowed() { return hsbcOrNonWhiteLabeled(); }
    public static boolean finishApplicationAllowed() { return hsbcOrNonWhiteLabeled(); }

    /**
     * This requires globalTrader, which requires impactBuild, so a true result implies both. It
     * then needs BuildId.WB_TYPE to match the string compared here ignoring case, or a daily or
     * dev build that simulates it.
     */
    public static boolean hsbcBuild() { return globalTrader() && ((S.equalsIgnoreCase(BuildId.WB_TYPE, "HSBC")
        || (BaseDeviceInfo.instance().isDailyOrDevBuild() && CoreSettings.isHsbcBuildSimulated()))); }
    public static boolean impactNonGlobalTrader () { return impactBuild() && !globalTrader(); }
    /**
     * This is true for any build that is not white-labeled, and also for white-labeled builds that
     * pass hsbcBuild.
     */
    public static boolean hsbcOrNonWhiteLabeled() { return !Control.whiteLabeled() || hsbcBuild(); }

    /**
     * The ALLOW_PHYSDEL bit is the input to s_allowPhysicalDelivery.
     */
    public boolean allowPhysicalDelivery() { return s_allowPhysicalDelivery.simulated(isFeatureAllowed(ALLOW_PHYSDEL)); }

    /**
     * The ALLOW_CQE bit must be set, and the build must pass hsbcOrNonWhiteLabeled.
     */
    public boolean allowRequestPendingTasks() { return allowCQE() && hsbcOrNonWhiteLabeled(); }
    /**
     * All four conditions must hold. Example: an applicant in a non-hsbc build without
     * ALLOW_OPEN_PLUS_PEND whose last upgrade state equals NEW_USER's code name gets false. In an
     * hsbcBuild the upgrade-state test is skipped, and finishApplicationAllowed holds there as
     * well.
     */
    public boolean allowRequestUserApplicationStatus() {
        return s_allowRequestUserApplicationStatus.simulated(isApplicant())
                && !allowOpenPlusPend() && finishApplicationAllowed() &&
                (hsbcBuild() || !BaseTwsPlatform.UpgradeState.NEW_USER.codeName().equals(Config.INSTANCE.lastUpgradeState())); }
    /**
     * hsbcBuild forces false into the holder regardless of the HAS_IA_PARTITION bit.
     */
    public boolean hasIAPartition() { return s_hasIAPartition.simulated(isFeatureAllowed(HAS_IA_PARTITION) && !hsbcBuild()); }
    /**
     * Ads need the absence of the partition, allowInteractiveAdvisors and FeaturesHelper's own
     * showIAAds. Because of the short-circuiting, FeaturesHelper is only asked when the first two
     * pass.
     */
    public boolean allowIAAd() { return !hasIAPartition() && allowInteractiveAdvisors() && FeaturesHelper.instance().showIAAds(); }
    public static boolean allowIbalgo() {
        return s_allowIBalgo.simulated(true);
    }
    /**
     * The holder receives !hsbcBuild(), so it starts from false only in hsbc builds.
     */
    public static boolean allowInteractiveAdvisors() {
        return s_allowIa.simulated(!hsbcBuild());
    }

    public static boolean allowReadonlyPartition() {
        return s_allowReadonlyPartition.simulated(true);
    }
    public static boolean allowImpactSettingMigration() { return s_allowImpactSettingsMigration.simulated(true); }
    public static boolean allowReloginLive() { return s_allowReloginLive.simulated(true); }
    public static boolean allowMargins() { return s_allowMargins.simulated(true); }
    public boolean allowCrypto() { return s_allowCrypto.simulated(isFeatureAllowed(ALLOW_CRYPTO)); }
    /**
     * The ALLOW_CRYPTO_PLUS bit goes through the holder, and canRequestSSO must also hold. That
     * adds the coverage, login, SSO-account and paid-user requirements.
     */
    public boolean allowCryptoPlus() { return s_allowCryptoPlus.simulated(isFeatureAllowed(ALLOW_CRYPTO_PLUS)) && canRequestSSO() ; }
    /**
     * The ALLOW_IMPACT_GLOBAL bit is the input to s_allowImpactGlobal.
     */
    public boolean allowImpactGlobal() { return s_allowImpactGlobal.simulated(isFeatureAllowed(ALLOW_IMPACT_GLOBAL)); }
    public boolean allowQuoteInfoPermissions() { return s_allowQuoteInfoAndPermissions.simulated(true); }
    /**
     * The holder's input equals !hsbcBuild(), and the mask is not consulted.
     */
    public boolean allowTransactionsWebAppTab() { return s_allowTransactionsWebAppTab.simulated(true && !hsbcBuild()); }
    public boolean allowSocialMediaSharing() { return s_allowSocialMediaSharing.simulated(true); }
    public boolean allowFinLensForExplore() { return s_allowFinLensForExplore.simulated(true); }
    public static boolean allowCarbonOffsets() { return s_allowCarbonOffsets.simulated(true); }
    public boolean allowMultiCrypto() { return s_allowMultiCrypto.simulated(true); }

    public static boolean allowImpactAndGTOptionTrading()
    {
        return FeaturesHelper.instance().singleSideOptionChainAllowed();
    }

    public static boolean allowPromoPush() { return s_allowPromoPush.simulated(true); }

    public boolean allowEuCostReport() { return isFeatureAllowed(ALLOW_EU_COST_REPORT); }

    public boolean allowOptionChainSettings()
    {
        return s_allowOptionChainSettings.simulated(true);
    }

    /**
     * This reports only whether the server set CONTRACT_DETAILS_TABS. contractDetails4Allowed adds
     * the holder on top, and contractDetails4AllowedAndOn adds the config switch.
     */
    public boolean iServerSupportsContractDetails4()
    {
        return isFeatureAllowed(CONTRACT_DETAILS_TABS);
    }

    public boolean contractDetails4Allowed()
    {
        return s_contractDetails4Allowed.simulated(iServerSupportsContractDetails4());
    }

    /**
     * This is false whenever config asks for the legacy contract details, even if the server and
     * holder allow version 4.
     */
    public boolean contractDetails4AllowedAndOn()
    {
        return contractDetails4Allowed() && !Config.INSTANCE.showLegacyContractDetails();
    }

    /**
     * hsbcBuild implies impactBuild, so the input is false only in hsbc builds. A non-impact build
     * gives true, an impact build that is not hsbc gives true, and an hsbc build gives false ||
     * false = false.
     */
    public boolean allowOptionWizard() { return s_allowOptionWizard.simulated(!(impactBuild()) || !hsbcBuild()); }
    public boolean supportOptionWizardOnExplorePage() { return s_supportOptionWizardOnExplorePage.simulated(true); }

    /**
     * The ALLOW_UNICODE_CONTRACT_SEARCH bit is the input to s_allowUnicodeContractSearch.
     */
    public boolean allowUnicodeContractSearch() { return s_allowUnicodeContractSearch.simulated(isFeatureAllowed(ALLOW_UNICODE_CONTRACT_SEARCH)); }
    /**
     * This is a plain bit test. allowRequestUserApplicationStatus negates it, so a set bit stops
     * application-status requests.
     */
    public boolean allowOpenPlusPend() {return isFeatureAllowed(ALLOW_OPEN_PLUS_PEND);}
    public static boolean allowImpactOptionsTradingPromo() { return s_allowOptionsTradingPromo.simulated(true); }

    public static boolean allowSlideUpPerformanceDetails() { return s_allowSlideUpPerformanceDetails.simulated(true); }

    /**
     * White-labeled builds return false before the holder is consulted, and each such call emits
     * the error message again.
     */
    public boolean eventContractsAllowed()
    {
        if (Control.whiteLabeled()) {
            S.err("EventContracts is not available in white labeled builds.");
            return false;
        }
        return s_eventContractsAllowed.simulated(isFeatureAllowed(ALLOW_EVENT_CONTRACTS));
    }

    /**
     * Unlike emulateFyi, this stores false into the field when it was null and then returns the
     * field.
     */
    public static boolean emulatePartitionPortfolio()          {
       Boolean emulated = s_emulatePartitionPortfolio;
       if ( emulated == null ) {
          s_emulatePartitionPortfolio = false;
       }
       return s_emulatePartitionPortfolio;
    }

   /**
    * The holder answers for a constant true, and white-labeled builds still get false afterwards.
    */
   public boolean allowSearchScannerETF() {
    return s_allowSearchScannerETF.simulated(true) && !Control.whiteLabeled();
   }

   public boolean allowMostActiveOptions() {
    return s_allowMostActiveOptions.simulated(true);
   }

    public static void emulatePartitionPortfolio( boolean emulate)  {
       s_emulatePartitionPortfolio = emulate;
    }
    public static void   emulateAllowAttachToWorking( boolean emulate)       { s_emulateAllowAttachToWorking = emulate; }

    public static boolean allowContractDetailsPaging()
    {
        return s_allowContractDetailsPaging.simulated(true);
    }

    public boolean allowUarLinksProcessing() {
        return s_allowUarLinksProcessing.simulated(true);
    }

    public static boolean allowContractDetailsFutSpread() {
        return s_allowContractDetailsFutSpread.simulated(true);
    }
    public static boolean allowNews3() {
        return s_allowNews3.simulated(true);
    }
    /**
     * The holder answers for a constant true, and demo users reported by SharedFactory's client
     * get false.
     */
    public static boolean tradingViewChartAllowed() {
        return s_allowTradingViewChart.simulated(true) && !SharedFactory.getClient().isDemoUser();
    }

    public static boolean allowPreferredAccount() {
        return s_allowPreferredAccount.simulated(true);
    }

    public static boolean allowImpactCDMonolithWebapp() { return s_impactCDMonolithWebapp.simulated(true); }

    public static boolean respectAccountFXPortfolio() {
        return s_respectAccountFXPortfolio.simulated(true);
    }

    public static boolean allowAccountMenu() {
        return s_allowAccountMenu.simulated(true);
    }

    /**
     * No holder and no mask are involved: the result is true only outside white-labeled builds and
     * outside cnBuild.
     */
    public static boolean allowMessageCenter() {
        return !Control.whiteLabeled() && !cnBuild();
    }
    /**
     * This returns useHsbcUi() unchanged, so it follows hsbcBuild.
     */
    public static boolean allowMutualFundExchange() {
        return useHsbcUi();
    }

    /**
     * This and allowMutualFundExchange are never both true, since this one needs !useHsbcUi() and
     * the other needs useHsbcUi(). It also requires a daily or dev build.
     */
    public static boolean allowEarlyAcccessMutualFundExchange() {
        return !useHsbcUi() && SimulationValueHolder.dailyOrDev();
    }

    /**
     * Every bit-based getter funnels through here, reading the current volatile mask once.
     * Example: with mask 12 (binary 1100), a feature whose bit() is 3 tests true and one whose
     * bit() is 1 tests false. For a non-negative mask, a bit beyond its length tests false.
     */
    public boolean isFeatureAllowed( AllowedFeature feature) {
      return m_featuresMask.testBit( feature.bit() );
   }

   /**
    * Only HOT_BACKUP's bit is left set, and initialized is cleared before notifying, so listeners
    * receive initialized = false. From here until the next setFeatures, allowServerSorting returns
    * null.
    */
   public void resetFeatures() {
      m_featuresMask = RESET_MASK;
      m_initialized = false;
      S.log( "Features are reset!", true);
      notifyUpdate();
   }

    public boolean initialized() {
        return m_initialized;
    }
}
