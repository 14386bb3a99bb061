/*
 * Registers every user-visible string key as a constant and resolves keys to display text. Each
 * constant is created through addKey, so the static initializer fills s_keys with every key in
 * declaration order. Lookups go first to the platform language set by initPlatformLang. The plain
 * get overloads fall back to the embedded english map, but only until that call clears it. A
 * second map of placeholder tags to replacement text drives the white-label substitution helpers,
 * and verify checks the platform language against the collected keys.
 */
package lang;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import persistent.AbstractConfigMap;

import utils.ArString;
import utils.S;

/**
 * Interface to TWS resource bundle.
 * Registers string keys and resolves them through the platform language, falling back to the embedded english map.
 */
public abstract class CL {

    /**
     * Platform translation source; while it is null, every lookup other than the embedded english
     * fallback yields nothing, and verify does nothing.
     */
    public static IPlatformLang s_platformLang;

    /**
     * All registered string keys.
     */
    public static final ArString s_keys = new ArString();

    /**
     * Records the key in s_keys and returns it unchanged, so one expression both declares a
     * constant and registers it for verify. Calling it twice with the same key records it twice.
     */
    public static String addKey( String key ) {
        s_keys.addString(key);
        return key;
    }

    /**
     * These initializers run in textual order during class initialization, after s_keys has been
     * created above, so addKey can safely append to it. Moving s_keys below the first constant
     * would make the first addKey call hit a null list.
     */
    public static final String BALANCES = addKey( "BALANCES" );
    public static final String CLICK_TO_CREATE_SCANNER = addKey( "CLICK_TO_CREATE_SCANNER" );
    public static final String FUNDS = addKey( "FUNDS" );
    public static final String BONDS = addKey( "BONDS" );
    public static final String CRYPTO = addKey( "CRYPTO" );
    public static final String LOADING = addKey( "LOADING" );
    public static final String LOADING_DOTTED = addKey( "LOADING_DOTTED" );
    public static final String MARGINS = addKey( "MARGINS" );
    public static final String MKT_VALUE = addKey( "MKT_VALUE" );
    public static final String SCANNER_NAME = addKey( "SCANNER_NAME" );
    public static final String UNKNOWN = addKey( "UNKNOWN" );
    public static final String UNKNOWN_ERROR = addKey( "UNKNOWN_ERROR" );
    public static final String NO_DATA = addKey( "NO_DATA" );
    public static final String ANY_WATERMARK = addKey( "ANY_WATERMARK" );
    public static final String PRICE = addKey( "PRICE" );
    public static final String PRICE_ALERT = addKey( "PRICE_ALERT" );
    public static final String TRADE = addKey( "TRADE" );
    public static final String TRADE_ALERT = addKey( "TRADE_ALERT" );
    public static final String MARGIN_CUSHION = addKey( "MARGIN_CUSHION" );
    public static final String MARGIN = addKey( "MARGIN" );
    public static final String UNKNOWN_CONDITION = addKey( "UNKNOWN_CONDITION" );
    public static final String TIME_CONDITION = addKey( "TIME_CONDITION" );
    public static final String VOLUME_CONDITION = addKey( "VOLUME_CONDITION" );
    public static final String PERCENT_CHANGE = addKey( "PERCENT_CHANGE" );
    public static final String INSTRUMENT = addKey( "INSTRUMENT" );
    public static final String PnL = addKey( "PnL" );
    public static final String ASSET_CLASS = addKey( "ASSET_CLASS" );
    /**
     * The registered key is the string argument, not the field name: lookups and verify use
     * "DATA_PROCESSING_ERROR" here.
     */
    public static final String DATA_PROCESSING_FAILURE = addKey( "DATA_PROCESSING_ERROR" );
    public static final String SORT_BY = addKey( "SORT_BY" );
    public static final String SEARCH_FOR_SYMBOL = addKey( "SEARCH_FOR_SYMBOL" );
    public static final String HALTED = addKey( "HALTED" );
    public static final String COST = addKey( "COST" );
    public static final String MV = addKey( "MV" );
    public static final String UNRL_PNL = addKey( "UNRL_PNL" );
    public static final String CONNECTING = addKey( "CONNECTING" );
    public static final String SERVER = addKey( "SERVER" );
    public static final String ATTEMPT = addKey( "ATTEMPT" );
    public static final String CONNECTING_SECONDS = addKey( "CONNECTING_SECONDS" );
    public static final String NEXT_RECONNECT_IN = addKey( "NEXT_RECONNECT_IN" );
    public static final String INITIAL_RECONNECT = addKey( "INITIAL_RECONNECT" );
    public static final String TRADING_ACCOUNT = addKey( "TRADING_ACCOUNT" );
    public static final String TWS_ACCOUNT = addKey( "TWS_ACCOUNT" );
    /**
     * Keys are matched by exact string, so mixed-case keys such as "Combo" must appear in that
     * exact case in both the platform and embedded maps.
     */
    public static final String COMBO = addKey( "Combo" );
    public static final String OPTION_CHAIN_COMBO_BUILDER = addKey( "Option_Chain_Combo_Builder" );
    public static final String OPTION_CHAIN_STRATEGY = addKey( "Option_Chain_Strategy" );
    public static final String FUTURES_OPTION_CHAIN_SPREADS = addKey( "Futures_Option_Chain_Spreads" );
    public static final String STRUCTURED_PRODUCT = addKey( "Structured_Product" );
    public static final String COMBO_LEGS = addKey( "COMBO_LEGS" );
    public static final String STK = addKey( "STK" );
    public static final String BUY = addKey( "BUY" );
    public static final String SELL = addKey( "SELL" );
    public static final String BOUGHT = addKey( "BOUGHT" );
    public static final String BOT = addKey( "BOT" );
    public static final String SOLD = addKey( "SOLD" );
    public static final String SLD = addKey( "SLD" );
    public static final String EXERCISE = addKey( "EXERCISE" );
    public static final String EXERCISED = addKey( "EXERCISED" );
    public static final String INVEST = addKey( "INVEST" );
    public static final String DIVEST = addKey( "DIVEST" );
    public static final String REBALANCE_SHORT = addKey( "REBALANCE_SHORT" );
    public static final String INTENT_TO_DELIVER = addKey( "INTENT_TO_DELIVER" );
    public static final String INTENT_TO_RECEIVE = addKey( "INTENT_TO_RECEIVE" );
    public static final String REQUEST_TO_DELIVER = addKey( "REQUEST_TO_DELIVER" );
    public static final String EXCHANGE_POSITION = addKey( "EXCHANGE_POSITION" );
    public static final String EXCHANGED = addKey( "EXCHANGED" );
    public static final String SELECT_ACCOUNT = addKey( "SELECT_ACCOUNT" );
    public static final String TOO_MANY_CONTRACTS = addKey( "TOO_MANY_CONTRACTS" );
    public static final String MAXIMUM_NUMBER_OF_PAGES_EXCEEDED = addKey( "MAXIMUM_NUMBER_OF_PAGES_EXCEEDED" );
    public static final String BAR = addKey( "BAR" );
    public static final String LINE = addKey( "LINE" );
    public static final String CANDLE = addKey( "CANDLE" );
    public static final String ACTIVATE = addKey( "ACTIVATE" );
    public static final String EXPRESS_LOGIN_TITLE_ACTIVE = addKey( "EXPRESS_LOGIN_TITLE_ACTIVE" );
    public static final String EXPRESS_LOGIN_TITLE_NOT_ACTIVE = addKey( "EXPRESS_LOGIN_TITLE_NOT_ACTIVE" );
    public static final String EXPRESS_LOGIN_BODY_ACTIVE = addKey( "EXPRESS_LOGIN_BODY_ACTIVE" );
    public static final String EXPRESS_LOGIN_BODY_NOT_ACTIVE = addKey( "EXPRESS_LOGIN_BODY_NOT_ACTIVE" );
    public static final String EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD = addKey( "EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD" );
    public static final String NO_THANKS = addKey( "NO_THANKS" );
    public static final String LAUNCH_ACCOUNT_MANAGEMENT = addKey( "LAUNCH_ACCOUNT_MANAGEMENT" );
    public static final String TRADING_LOGIN = addKey( "TRADING_LOGIN" );
    public static final String EXPRESS_LOGIN_ACTIVE = addKey( "EXPRESS_LOGIN_ACTIVE" );
    public static final String ACTIVATING_EXPRESS_LOGIN = addKey( "ACTIVATING_EXPRESS_LOGIN" );
    public static final String EXPRESS_LOGIN_FAILED = addKey("EXPRESS_LOGIN_FAILED");
    public static final String TST_LOGIN_FAILED = addKey("TST_LOGIN_FAILED");
    public static final String LOGIN_FAILED = addKey("LOGIN_FAILED");
    public static final String CONNECTION_LOST = addKey("CONNECTION_LOST");
    public static final String UNABLE_TO_ESTABLISH_SECURE_CONNECT = addKey("UNABLE_TO_ESTABLISH_SECURE_CONNECT");
    public static final String CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF = addKey("CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF");
    public static final String CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF = addKey("CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF");
    public static final String INVALID_QUANTITY = addKey("INVALID_QUANTITY");
    public static final String AND = addKey("AND");
    public static final String OR = addKey("OR");
    public static final String ANY = addKey("ANY");
    public static final String DEFAULT = addKey("DEFAULT");

    public static final String DOUBLE_BID_ASK = addKey("DOUBLE_BID_ASK");
    public static final String LAST = addKey("LAST");
    public static final String DOUBLE_LAST = addKey("DOUBLE_LAST");
    public static final String BID_ASK = addKey("BID_ASK");
    public static final String LAST_OR_BID_ASK = addKey("LAST_OR_BID_ASK");
    public static final String MID_POINT = addKey("MID_POINT");

    public static final String INCORRECT_SECURITY_CODE = addKey("INCORRECT_SECURITY_CODE");
    public static final String INCORRECT_MOBILE_AUTH_APP_CODE = addKey("INCORRECT_MOBILE_AUTH_APP_CODE");
    public static final String SECURE_CODE_CARD_HAS_EXPIRED = addKey("SECURE_CODE_CARD_HAS_EXPIRED");
    public static final String CONNECTION_ERROR_MSG = addKey("CONNECTION_ERROR_MSG");
    public static final String NO_COVERAGE_MSG = addKey("NO_COVERAGE_MSG");

    public static final String CALL = addKey("CALL");
    public static final String PUT = addKey("PUT");

    public static final String REALTIME = addKey("REALTIME");
    public static final String DELAYED = addKey("DELAYED");
    public static final String FAUX_DATA = addKey("FAUX_DATA");
    public static final String FROZEN = addKey("FROZEN");
    public static final String FAILED_BY_TIMEOUT = addKey("FAILED_BY_TIMEOUT");

    public static final String BUY_ = addKey("BUY_");
    public static final String SELL_ = addKey("SELL_");

    public static final String CANCEL_ORDER_AT_PRICE = addKey("CANCEL_ORDER_AT_PRICE");

    public static final String INVALID_USR_OR_PWD = addKey("INVALID_USR_OR_PWD");
    public static final String INVALID_USR_OR_PWD_RESET_PWD = addKey("INVALID_USR_OR_PWD_RESET_PWD");
    public static final String AUTH_ERROR = addKey("AUTH_ERROR");

    public static final String DISCONNECTED_BY_CONCURRENT = addKey("DISCONNECTED_BY_CONCURRENT");
    public static final String NSE_USER_REQUIRES_SSL = addKey("NSE_USER_REQUIRES_SSL");
    public static final String UNRLEALIZED_P_L = addKey("UNRLEALIZED_P_L");
    public static final String PROD_PAPER_INVALID_CHOICE = addKey("PROD_PAPER_INVALID_CHOICE");
    public static final String NO_PAPER_MAPPING = addKey("NO_PAPER_MAPPING");
    public static final String MULTIPLE_PAPER_ERROR = addKey("MULTIPLE_PAPER_ERROR");
    public static final String PAPER_TRADING_NOT_ALLOWED = addKey("PAPER_TRADING_NOT_ALLOWED");
    public static final String PROD_INVALID_FOR_PREVIEW = addKey("PROD_INVALID_FOR_PREVIEW");

    public static final String UNCONFIRMED_EMAIL = addKey("UNCONFIRMED_EMAIL");

    public static final String FUTURES_SPREAD = addKey("FUTURES_SPREAD");
    public static final String FUTURES_OPTION_CHAIN = addKey("FUTURES_OPTION_CHAIN");
    public static final String SNAPSHOT = addKey("SNAPSHOT");

    public static final String DETAILS = addKey("DETAILS");
    public static final String BOOK_TRADER = addKey("BOOK_TRADER");
    public static final String EXIT_STRATEGY_TOOL = addKey("EXIT_STRATEGY_TOOL");
    public static final String LAPSE = addKey("LAPSE");
    public static final String ASSIGNED = addKey("ASSIGNED");
    public static final String EXPIRED = addKey("EXPIRED");
    public static final String AUTOEXERCISE = addKey("AUTOEXERCISE");
    /**
     * The field name and key differ; translations must be stored under "DAYS_TILL_EXPIRATION".
     */
    public static final String DAYS_TO_EXPIRATION = addKey("DAYS_TILL_EXPIRATION");

    public static final String STOCK = addKey("STOCK");
    public static final String STOCKS = addKey("STOCKS");
    public static final String FUTURES = addKey("FUTURES");
    public static final String OPTIONS = addKey("OPTIONS");
    public static final String INDEX = addKey("INDEX");
    public static final String INDEXES = addKey("INDEXES");
    public static final String FUTURES_OPTIONS = addKey("FUTURES_OPTIONS");
    public static final String WARRANT = addKey("WARRANT");
    public static final String WARRANTS = addKey("WARRANTS");
    public static final String FOREX = addKey("FOREX");
    public static final String COMMODITY = addKey("COMMODITY");
    public static final String COMMODITIES = addKey("COMMODITIES");
    public static final String FOREX_CONTRACTS = addKey("FOREX_CONTRACTS");
    public static final String CFDS = addKey("CFDS");
    public static final String EVENT_AND_FORECAST_CONTRACTS = addKey("EVENT_AND_FORECAST_CONTRACTS");
    public static final String EVENT_CONTRACTS = addKey("EVENT_CONTRACTS");

    public static final String ORDER_TYPE = addKey("ORDER_TYPE");
    public static final String TIF = addKey("TIF");
    public static final String OUTSIDE_RTH = addKey("OUTSIDE_RTH");
    public static final String LIMIT_PRICE = addKey("LIMIT_PRICE");
    public static final String STOP_PRICE = addKey("STOP_PRICE");
    public static final String TRAILING_AMOUNT = addKey("TRAILING_AMOUNT");
    public static final String TRAILING_UNIT = addKey("TRAILING_UNIT");
    public static final String RELATIVE_OFFSET_AMOUNT = addKey("RELATIVE_OFFSET_AMOUNT");
    public static final String TOUCH_TRIGGER_PRICE = addKey("TOUCH_TRIGGER_PRICE");
    public static final String PROFIT_TAKER = addKey("PROFIT_TAKER");
    public static final String STOP_LOSS = addKey("STOP_LOSS");
    public static final String SIZE = addKey("SIZE");
    public static final String DISPLAY_SIZE = addKey("DISPLAY_SIZE");

    public static final String INVALID = addKey("INVALID");

    public static final String NONE = addKey("NONE");
    public static final String DAY = addKey("DAY");
    public static final String GTC = addKey("GTC");
    public static final String GTD = addKey("GTD");
    public static final String OPG = addKey("OPG");
    public static final String IOC = addKey("IOC");
    public static final String DTC = addKey("DTC");
    public static final String GTX = addKey("GTX");
    public static final String FOK = addKey("FOK");
    public static final String AUC = addKey("AUC");
    public static final String PAX = addKey("PAX");

    public static final String TRAILING = addKey("TRAILING");
    public static final String STOP_LIMIT = addKey("STOP_LIMIT");
    public static final String STOP = addKey("STOP");
    public static final String RELATIVE = addKey("RELATIVE");
    public static final String MARKET = addKey("MARKET");
    public static final String LIMIT = addKey("LIMIT");
    public static final String MARKET_ON_CLOSE = addKey("MARKET_ON_CLOSE");
    public static final String LIMIT_ON_CLOSE = addKey("LIMIT_ON_CLOSE");
    public static final String MARKET_IF_TOUCHED = addKey("MARKET_IF_TOUCHED");
    public static final String LIMIT_IF_TOUCHED = addKey("LIMIT_IF_TOUCHED");
    public static final String MARKET_PROTECT = addKey("MARKET_PROTECT");
    public static final String STOP_PROTECTION = addKey("STOP_PROTECTION");
    public static final String TRAIL_LIMIT = addKey("TRAIL_LIMIT");
    public static final String TRAIL = addKey("TRAIL");

    public static final String STREAMING = addKey("STREAMING");
    public static final String MIDPRICE = addKey("MIDPRICE");

    public static final String INCOMPLETE = addKey("INCOMPLETE");
    /**
     * Stored under the key "NO_VDR", whatever the field name suggests.
     */
    public static final String VDR_EXEMPT = addKey("NO_VDR");

    public static final String DELTA = addKey("DELTA");
    public static final String GAMMA = addKey("GAMMA");
    public static final String VEGA = addKey("VEGA");
    public static final String THETA = addKey("THETA");
    public static final String RHO = addKey("RHO");

    /**
     * These keys use word casing rather than upper-case identifiers, and each resolves only under
     * that exact spelling.
     */
    public static final String OK = addKey("Ok");
    public static final String YES = addKey("Yes");
    public static final String NO = addKey("No");
    public static final String ACCEPT = addKey("Accept");
    public static final String DECLINE = addKey("Decline");
    public static final String CONFIRM = addKey("Confirm");
    public static final String CANCEL = addKey("Cancel");
    /**
     * A key may contain spaces; it is still just an exact-match lookup string.
     */
    public static final String ACCEPT_AND_CONTINUE = addKey("Accept and Continue");

    public static final String EQUAL_QUANTITY = addKey("EQUAL_QUANTITY");
    public static final String AVAILABLE_EQUITY = addKey("AVAILABLE_EQUITY");
    public static final String ALLOCATION_PCT_CHANGE = addKey("ALLOCATION_PCT_CHANGE");
    public static final String NET_LIQ = addKey("NET_LIQ");

    public static final String ALL_ACCOUNTS = addKey("ALL_ACCOUNTS");

    /**
     * Like the keys above, these two are plain phrases with spaces and are matched exactly.
     */
    public static final String DEMO_SYSTEM = addKey("Demo System");
    public static final String SIMULATED_TRADING = addKey("Simulated Trading");

    public static final String IB_TOKEN_PROTOCOL_NAME_3 = addKey("IB_TOKEN_PROTOCOL_NAME_3");
    public static final String IB_TOKEN_PROTOCOL_NAME_4 = addKey("IB_TOKEN_PROTOCOL_NAME_4");
    public static final String IB_TOKEN_PROTOCOL_NAME_4_1 = addKey("IB_TOKEN_PROTOCOL_NAME_4_1");
    public static final String IB_TOKEN_PROTOCOL_NAME_4_2 = addKey("IB_TOKEN_PROTOCOL_NAME_4_2");
    public static final String IB_TOKEN_PROTOCOL_NAME_5 = addKey("IB_TOKEN_PROTOCOL_NAME_5");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_1 = addKey("IB_TOKEN_PROTOCOL_NAME_5_1");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2a = addKey("IB_TOKEN_PROTOCOL_NAME_5_2a");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2i = addKey("IB_TOKEN_PROTOCOL_NAME_5_2i");
    public static final String IB_TOKEN_PROTOCOL_NAME_6 = addKey("IB_TOKEN_PROTOCOL_NAME_6");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL = addKey("IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL");
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL = addKey("IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL");
    public static final String PERFORMANCE_DETAILS = addKey("PERFORMANCE_DETAILS");

    public static final String ACCOUNT = addKey("ACCOUNT");
    public static final String MODEL = addKey("MODEL");
    public static final String GROUP = addKey("GROUP");
    public static final String PROFILE = addKey("PROFILE");
    public static final String MARKET_OPEN = addKey("MARKET_OPEN");
    public static final String MARKET_CLOSED = addKey("MARKET_CLOSED");
    public static final String RECURRING_INVESTMENTS = addKey("RECURRING_INVESTMENTS");

    /**
    * Embedded english translations; cleared once a platform language is set.
    */
    public static AbstractConfigMap m_langMap = ClEng.langMap();

    /**
     * Placeholder tag to replacement text map obtained from ClMobileTws.langMap(). It is
     * raw-typed, so getWhiteLabeled and applyAllWhiteLabeledTags cast its keys and values to
     * String when reading.
     */
    public static final HashMap PLACEHOLDER_VALUE_MAP = ClMobileTws.langMap();

    /**
     * Installs the platform translation source and drops the embedded english map, so from then on
     * the plain get overloads can no longer fall back to it. There is no way to restore it short
     * of assigning m_langMap again.
     */
    public static void initPlatformLang( IPlatformLang platformLang ) {
        s_platformLang = platformLang;
        m_langMap = null;
        // Registers the support contacts placeholder with a leading space prepended to the
        // resolved resource text, so a tag written directly after a word keeps a separating space.
        ClMobileTws.addToMap("${support_contacts}"," " + L.getString(R.string.support_contacts__));
    }

    /** get by id with english default */
    public static String get(String id) {
        // Same as get(id, false): plain platform key first, then the embedded english map.
        return get( id, false);
    }

    /** get by id with parameters from the platform lang */
    public static String get( String id, Object... args) {
        // Because Java prefers the non-varargs overload, a call with only an id lands in
        // get(String), and a single boolean lands in get(String, boolean). Only calls with other
        // extra arguments reach this one, and it can return null.
        return get(id, false, args);
    }

    /** get by id with english default, optionally by server language tag */
    public static String get(String id, boolean tryServerTag) {
        // Stays null for a null id, or whenever neither source has the key, and then falls through
        // to the final notNull call.
        String s = null;
        if (  BaseUtils.isNotNull(id) ) {

            // try platform lang
            if ( s_platformLang != null ) {
                // With tryServerTag the platform resolves the id as a server language tag rather
                // than as a resource key.
                s = tryServerTag ? s_platformLang.getByServerLanguageTag(id) : s_platformLang.get(id);

                // A miss is only logged; the embedded map is still tried below if it has not been
                // cleared.
                if ( s == null )
                    S.err("no platform string translation for key='" + id + "'");
            }

            // no result, try embedded english lang
            if ( s == null && m_langMap != null ) {
                // Reached only when the platform gave nothing and initPlatformLang has not run
                // yet, since that call nulls m_langMap. For example, before initialization
                // get(BUY) returns whatever the embedded map holds under "BUY".
                s = (String)m_langMap.get(id);
                if (s == null )
                    S.err("no string translation for key='" +id + "'");
            }
        }
        // Passes the result through BaseUtils.notNull, so callers of this overload receive that
        // normalized value rather than a raw null from this method.
        return BaseUtils.notNull(s);
    }

    /** get by id with parameters from the platform lang, optionally by server language tag */
    public static String get( String id, boolean tryServerTag, Object... args) {
        // Unlike get(String, boolean), there is no id check and no embedded english fallback.
        // Formatted strings therefore exist only once a platform language is installed.
        String s = null;
        if ( s_platformLang != null ) {
            // The arguments are handed to the platform, which does any substitution into the
            // translated pattern.
            s = tryServerTag ? s_platformLang.getByServerLanguageTag(id, args) : s_platformLang.get(id, args);

            if ( s == null )
                S.err("no platform string translation for key='" + id + "'");
        }

        // Returns null both when no platform language is set, which is not logged, and when the
        // key is missing, which is logged above.
        return s;
    }

    /** copy source string and replace the given tags with their white-labeled equivalents */
    public static String applyWhiteLabeledTags( String source, String... whiteLabelId ) {
        // Works on a builder copy and returns a new string; the caller's source string itself is
        // unchanged.
        StringBuilder sb = new StringBuilder(source);
        // Tags are replaced one after another in argument order, so a replacement that contains a
        // later tag in the list is itself replaced on a later pass.
        for ( String u : whiteLabelId) {
            // Each occurrence of the tag is replaced with getWhiteLabeled's value. If the map
            // holds " X" for "${support_contacts}", then "Call ${support_contacts}" becomes "Call
            // X", with two spaces.
            BaseUtils.replaceAllEntries( sb, u,getWhiteLabeled(u) );
        }
        return sb.toString();
    }

    /**
     * copy source string and replace all tags with their white-labeled equivalent
     */
    public static String applyAllWhiteLabeledTags( String source) {
        // Substitutes every tag known to PLACEHOLDER_VALUE_MAP, not just the ones the caller
        // names.
        StringBuilder sb = new StringBuilder(source);
        // HashMap iteration order is unspecified. If one replacement text contains another tag,
        // whether that tag is also replaced depends on which entry comes first.
        for (Object o : PLACEHOLDER_VALUE_MAP.entrySet()) {
            // The raw entries are cast to String, so a non-String key or value in the map would
            // throw ClassCastException here.
            Map.Entry entry = (Map.Entry) o;
            BaseUtils.replaceAllEntries( sb, (String)entry.getKey(),(String)entry.getValue() );

        }
        return sb.toString();
    }

    /** replace "%s" in the first string with the second; empty if either is missing */
    public static String unite( String a, String b ) {
        // The result stays empty unless a passes BaseUtils.isNull and b is non-null.
        String s = "";
        // b may be empty, in which case every "%s" is simply removed from a.
        if ( !BaseUtils.isNull(a) && b != null ) {
            // String.replace substitutes literally and replaces every occurrence, not just the
            // first. For example, unite("Next in %s", "5s") gives "Next in 5s", and unite("%s/%s",
            // "x") gives "x/x".
            s = a.replace("%s", b);
        }
        return s;
    }

    /** return white-labeled equivalent of given tag, or empty string */
    public static String getWhiteLabeled( String key ) {
        // Looks up the tag in PLACEHOLDER_VALUE_MAP and passes the result through
        // BaseUtils.notNull. This result is what applyWhiteLabeledTags writes in place of each
        // tag.
        return BaseUtils.notNull((String) PLACEHOLDER_VALUE_MAP.get( key ));
    }

    /** for testing the completeness of a platform translation */
    public static void verify() {
        // Without a platform language there is nothing to check, so it returns silently.
        if ( s_platformLang != null ) {
            // Walks s_keys in registration order, so it covers exactly the keys that passed
            // through addKey, including any duplicates.
            for (Enumeration e = s_keys.elements(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                // Checks only the plain key lookup without arguments. A key that resolves only
                // through getByServerLanguageTag or the args overload is still reported as
                // missing, and every miss is logged rather than thrown.
                if ( s_platformLang.get(key) == null ) {
                    S.err("no resource for key '" + key + "' found in platform lang");
                }
            }
        }
    }
}
