/*
 * Builds a registry of field descriptors. Each public constant pairs a readable name with a
 * numeric id and a value kind: string, int, long, double, boolean, character, fraction, encoded
 * text or bytes. Most constants add themselves to the shared s_tags table while they are
 * constructed. Message code uses a descriptor to build a typed FixTag, to read that field from a
 * MapIntToString or a BaseMessage, or to append it to a StringBuffer. findTag maps an id back to
 * its registered descriptor, and findOrCreateDynamic falls back to WebAppColumnsDescriptorWrapper
 * to create and register a string descriptor for ids only that wrapper knows. Registration runs
 * inside constructors during static initialization, so s_tags must exist first, and when two
 * registered descriptors share an id, lookups return the one built later.
 */
package messages.tags;

import column.WebAppColumnsDescriptorWrapper;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import feature.fyi.lib.FyiUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import messages.AbstractMapIntToString;
import messages.BaseMessage;
import messages.MapIntToString;

import utils.S;
import utils.StringUtils;

/**
 * Holds only static constants, static lookup methods and nested descriptor types. Nothing in this
 * class creates an instance of it, so it serves as a namespace for the descriptors and their
 * helpers.
 */
public abstract class FixTags
{

    /**
     * Maps a boxed id to its descriptor. The FixTagDescription constructor fills it whenever its
     * insert flag is true, and createDynamicTagIfKnown adds to it at run time through that same
     * constructor. This field must stay the first static field: static initializers run in textual
     * order, and every registering constant below calls s_tags.put while it is being built, so
     * moving this declaration lower would leave those calls with a null table. Hashtable
     * synchronizes each call and rejects null keys and values. Putting an id that is already
     * present replaces the earlier descriptor.
     */
    public static final Hashtable s_tags = new Hashtable();

    /**
     * Constants from here on use the two-argument constructor unless they pass more. A name and an
     * id alone register the descriptor with type 0. A third int argument sets the type bits. A
     * third boolean of false keeps the descriptor out of s_tags. The name string is what tag()
     * returns and what toString prints, for example FixTagDescription[coman_routing,96] for this
     * constant.
     */
    public static final FixTags.StringTagDescription CONMAN_ROUTING = new FixTags.StringTagDescription("coman_routing", 96);
    /**
     * This constant and a few others use the unqualified nested class name. That resolves to the
     * same FixTags.StringTagDescription, so the qualified and unqualified spellings in this list
     * behave identically.
     */
    public static final FixTags.StringTagDescription REQUEST_ID = new StringTagDescription("request_id", 320);
    public static final FixTags.StringTagDescription USERNAME = new FixTags.StringTagDescription("username", 7001);
    public static final FixTags.StringTagDescription PASSWORD = new FixTags.StringTagDescription("password", 7002);
    /**
     * Built as EncodedStringTagDescription, so mkTag and fromString wrap the text in an
     * EncodedStringTag rather than a StringTag. This descriptor type has no fromStream or get
     * helpers, so reading the value back goes through the inherited mkTag(MapIntToString) or
     * through the tag a BaseMessage returns. EMAIL_ADDRESS, PUSH_SERVER_ID and DEMO_EMAIL are
     * built the same way.
     */
    public static final FixTags.EncodedStringTagDescription DEVICE_TAG = new EncodedStringTagDescription("device_tag", 7700);
    /**
     * STATS_INFO is the only constant of type EncodedStringTag64Description. Both its mkTag and
     * its fromString produce an EncodedString64Tag from the raw text.
     */
    public static final FixTags.EncodedStringTag64Description STATS_INFO = new EncodedStringTag64Description("stats_info", 7701);
    public static final FixTags.EncodedStringTagDescription EMAIL_ADDRESS = new EncodedStringTagDescription("email_address", 7702);
    /**
     * IntTagDescription constants parse their text with Integer.parseInt in fromString. For
     * example, "3" becomes an IntTag holding 3, and text outside the int range makes fromString
     * throw NumberFormatException.
     */
    public static final FixTags.IntTagDescription COMPETING_STATE = new FixTags.IntTagDescription("compete_state", 7500);
    public static final FixTags.LongTagDescription CLIENT_ID = new FixTags.LongTagDescription("client_id", 7999);
    /**
     * Registers id 6034 as an integer descriptor. SERVER_VERSION on the next line uses the same id
     * but passes insert=false, so after class initialization findTag(6034) still returns this
     * constant.
     */
    public static final FixTags.IntTagDescription VERSION = new IntTagDescription("version", 6034);
    /**
     * Passing insert=false chains to type 0 and skips s_tags.put. The descriptor still builds,
     * reads and writes string tags for id 6034, but only code holding this constant can reach it;
     * an id lookup finds VERSION.
     */
    public static final FixTags.StringTagDescription SERVER_VERSION = new StringTagDescription("server version", 6034, false);
    /**
     * Also kept out of s_tags. No other constant in this class uses 6036. findTag(6036) therefore
     * returns null, and it logs an error unless WebAppColumnsDescriptorWrapper knows the id.
     */
    public static final FixTags.StringTagDescription SERVER_BUILD_AND_REV = new StringTagDescription("server build and rev", 6036, false);
    public static final FixTags.StringTagDescription CLIENT_VERSION = new FixTags.StringTagDescription("client_version", 6035);
    public static final FixTags.StringTagDescription SERVER_NAME = new FixTags.StringTagDescription("farm_name", 6145);
    /**
     * BooleanTagDescription constants turn text into a value through
     * AbstractMapIntToString.getBool. Their isTrue helper treats a missing value as false.
     */
    public static final FixTags.BooleanTagDescription IS_OK = new FixTags.BooleanTagDescription("is_ok", 7000);
    public static final FixTags.BooleanTagDescription COMPETITION = new FixTags.BooleanTagDescription("competition", 7501);
    public static final FixTags.StringTagDescription TEXT = new FixTags.StringTagDescription("text", 58);
    public static final FixTags.StringTagDescription REDIRECT_PEER = new FixTags.StringTagDescription("redirect_peer", 7010);
    public static final FixTags.BooleanTagDescription REDIRECTED = new FixTags.BooleanTagDescription("redirect_param", 6651);
    public static final FixTags.StringTagDescription APP_NAME = new FixTags.StringTagDescription("app_name", 6058);
    public static final FixTags.StringTagDescription HB_HOST_BASENAME = new FixTags.StringTagDescription("hb_host_basename", 6059);
    /**
     * Long descriptors parse with Long.parseLong. A value such as 3000000000, which is above
     * Integer.MAX_VALUE, parses here, whereas an IntTagDescription would throw on it.
     */
    public static final FixTags.LongTagDescription CLIENT_CAPABILITIES = new FixTags.LongTagDescription("client_capabilities", 6542);
    public static final FixTags.StringTagDescription CLIENT_CAPABILITIES_EXTENDED = new FixTags.StringTagDescription("client_capabilities_extended", 7111);
    public static final FixTags.StringTagDescription VERSION_RANGE = new FixTags.StringTagDescription("VERSION_RANGE", 8285);
    public static final FixTags.StringTagDescription AUTH_DATA_FLAG = new FixTags.StringTagDescription("auth_data_flag", 7186);
    public static final FixTags.IntTagDescription READ_ONLY_ACCESS_STATE = new FixTags.IntTagDescription("read_only_access_state", 7012);
    public static final FixTags.IntTagDescription READ_ONLY_ACCESS_MANAGEMENT = new FixTags.IntTagDescription("read_only_acccess_management", 7013);
    public static final FixTags.IntTagDescription READ_ONLY_ENCRYPTION = new FixTags.IntTagDescription("read_only_encryption", 8030);
    public static final FixTags.IntTagDescription AUTH_SESSION_ID = new FixTags.IntTagDescription("auth_session_id", 34);
    public static final FixTags.StringTagDescription SSO_BASE_URL = new FixTags.StringTagDescription("sso_base_url", 6507);
    public static final FixTags.StringTagDescription SSO_SERVICE_PARAMS = new FixTags.StringTagDescription("sso_service_params", 6508);
    public static final FixTags.StringTagDescription CQE_REJECT_REASON = new FixTags.StringTagDescription("cqe_reject_reason", 7354);
    public static final FixTags.StringTagDescription PERMISSION_TIME_STAMP = new FixTags.StringTagDescription("permission_timestamp", 7243);
    public static final FixTags.BooleanTagDescription HAS_OPTION_PERMISSION = new FixTags.BooleanTagDescription("has_option_permission", 7244);
    public static final FixTags.StringTagDescription STORAGE_VENDOR_TYPE = new FixTags.StringTagDescription("storage_vendor_type", 6382);
    public static final FixTags.StringTagDescription STORAGE_VENDOR_ACCESS_KEY = new FixTags.StringTagDescription("storage_vendor_access_key", 6386);
    public static final FixTags.StringTagDescription STORAGE_VENDOR_SERVER = new FixTags.StringTagDescription("storage_vendor_server", 6387);
    public static final FixTags.LongTagDescription STORAGE_SIGN_EXPIRE = new FixTags.LongTagDescription("storage_sign_expire", 6383);
    public static final FixTags.StringTagDescription STORAGE_SIGN_PAYLOAD = new FixTags.StringTagDescription("storage_sign_payload", 6384);
    public static final FixTags.StringTagDescription ACCOUNT_LIST = new FixTags.StringTagDescription("account_list", 7005);
    public static final FixTags.StringTagDescription PENDING_ACCOUNT_LIST = new FixTags.StringTagDescription("pending_account_list", 8092);
    public static final FixTags.StringTagDescription PAPER_USER_NAME = new FixTags.StringTagDescription("paper_user_name", 7044);
    public static final FixTags.StringTagDescription LOG_UPLOAD_KEY = new FixTags.StringTagDescription("log_upload_key", 7873);
    public static final FixTags.StringTagDescription COMPETITION_SESSION_DETAILS = new FixTags.StringTagDescription("competition_session_details", 7874);
    public static final FixTags.StringTagDescription USER_NAME_FROM_ALIAS = new FixTags.StringTagDescription("user_name_from_alias", 7047);
    public static final FixTags.BooleanTagDescription USE_PAPER_USER = new FixTags.BooleanTagDescription("use_paper_user", 8104);
    public static final FixTags.StringTagDescription ALLOWED_FEATURES = new StringTagDescription("allowed_features", 7007);
    public static final FixTags.StringTagDescription USER_ACCOUNT_TYPES = new StringTagDescription("user_account_types", 7041);
    public static final FixTags.LongTagDescription USER_TRADING_MODE = new FixTags.LongTagDescription("user_trading_mode", 7042);
    public static final FixTags.IntTagDescription HEARTBEAT_INTERVAL = new FixTags.IntTagDescription("heartbeat_interval", 108);
    public static final FixTags.IntTagDescription HEARTBEAT_TIMEOUT = new FixTags.IntTagDescription("heartbeat_timeout", 7098);
    public static final FixTags.LongTagDescription SERVER_TIME = new FixTags.LongTagDescription("server_time", 7499);
    public static final FixTags.BooleanTagDescription RECONNECT = new BooleanTagDescription("reconnect", 6255);
    public static final FixTags.StringTagDescription WATERMARK = new FixTags.StringTagDescription("watermark", 6254);
    /**
     * The id is the only thing findTag matches on. The names in this list play no part in lookups
     * and are not checked for uniqueness, so two constants can share a name as long as callers
     * distinguish them by id or by constant.
     */
    public static final FixTags.StringTagDescription ACCOUNT = new FixTags.StringTagDescription("account", 1);
    public static final FixTags.StringTagDescription ACCOUNT_ALLOCATION_ID = new FixTags.StringTagDescription("account_allocation_id", 7350);
    public static final FixTags.BooleanTagDescription IS_ON = new FixTags.BooleanTagDescription("is_on", 7060);
    /**
     * Type 2 sets the bit that isOnceTimePerSession tests, since 2 & 2 is nonzero. This constant
     * therefore reports true. The same holds for SEC_TYPE, LISTING_EXCHANGE, the four
     * CONTRACT_DESCRIPTION constants, AVAILABLE_COMBO_TYPES and the other constants built with a
     * third argument of 2. The three-argument int constructor still registers the descriptor in
     * s_tags.
     */
    public static final FixTags.StringTagDescription CONIDEX = new FixTags.StringTagDescription("conidex", 7094, 2);
    public static final FixTags.StringTagDescription SWAP_CONIDEX = new FixTags.StringTagDescription("swap_conidex", 7738);
    public static final FixTags.StringTagDescription SEC_TYPE = new FixTags.StringTagDescription("sec_type", 6070, 2);
    public static final FixTags.StringTagDescription LISTING_EXCHANGE = new FixTags.StringTagDescription("listing_exchange", 7221, 2);
    public static final FixTags.StringTagDescription CONTRACT_DESCRIPTION_1 = new FixTags.StringTagDescription("contract_description_1", 7219, 2);
    public static final FixTags.StringTagDescription CONTRACT_DESCRIPTION_2 = new FixTags.StringTagDescription("contract_description_2", 7220, 2);
    public static final FixTags.StringTagDescription CONTRACT_DESCRIPTION_3 = new FixTags.StringTagDescription("contract_description_3", 7222, 2);
    public static final FixTags.StringTagDescription CONTRACT_DESCRIPTION_4 = new FixTags.StringTagDescription("contract_description_4", 7225, 2);
    public static final FixTags.StringTagDescription AVAILABLE_COMBO_TYPES = new FixTags.StringTagDescription("available_combo_types", 6078, 2);
    public static final FixTags.IntTagDescription RESET_SNAPSHOT = new FixTags.IntTagDescription("reset_snapshot", 7224);
    public static final FixTags.StringTagDescription REGULAR_EXPIRY = new FixTags.StringTagDescription("regular_expiry", 6073);
    public static final FixTags.StringTagDescription ATM_STRIKE = new FixTags.StringTagDescription("atm_strike", 203);
    public static final FixTags.StringTagDescription COMBO_PREMIUM = new FixTags.StringTagDescription("combo_premium", 7223);
    public static final FixTags.StringTagDescription COMBO_MULTIPLIER = new FixTags.StringTagDescription("combo_multiplier", 7231);
    /**
     * Type 16 does not include bit 2 (16 & 2 is 0), so isOnceTimePerSession returns false for this
     * constant and the other descriptors built with 16. The value is kept in m_type, and type()
     * returns it for any caller that tests other bits.
     */
    public static final FixTags.StringTagDescription LEG_CONIDEX = new FixTags.StringTagDescription("leg_conidex", 7095, 16);
    public static final FixTags.StringTagDescription LEG_MULTIPLIER = new FixTags.StringTagDescription("leg_multiplier", 7226);
    public static final FixTags.StringTagDescription COMPANY_NAME = new FixTags.StringTagDescription("company_name", 7051, 2);
    /**
     * Declared as StringTagDescription but built as UnicodeEscapedStringTag with type 2. mkTag,
     * fromString and toStream on this object therefore pass the text through
     * StringUtils.decodeAndEscapeUnicode, because the last two call the overridden mkTag. The
     * fromStream and get readers are inherited unchanged and apply no conversion.
     */
    public static final FixTags.StringTagDescription SYMBOL = new FixTags.UnicodeEscapedStringTag("symbol", 55, 2);
    public static final FixTags.StringTagDescription AUTH_PARAMS = new FixTags.StringTagDescription("auth_params", 7003);
    public static final FixTags.StringTagDescription AUTH_PARAMS_EXTRA = new FixTags.StringTagDescription("auth_params_extra", 7018);
    public static final FixTags.StringTagDescription SERVICE_NAME = new FixTags.StringTagDescription("service_name", 7008);
    public static final FixTags.StringTagDescription AUTH_MESSAGE = new FixTags.StringTagDescription("auth_message", 7006);
    public static final FixTags.StringTagDescription SUBMSG_TYPE = new FixTags.StringTagDescription("sub_type", 6040);
    public static final FixTags.StringTagDescription COLUMN_NAME = new FixTags.StringTagDescription("column_name", 7121);
    public static final FixTags.StringTagDescription GENERIC_ATTRIBUTE_NAME = new FixTags.StringTagDescription("generic_attribute_name", 7100);
    public static final FixTags.StringTagDescription GENERIC_ATTRIBUTE_VALUE = new FixTags.StringTagDescription("generic_attribute_value", 7101);
    public static final FixTags.StringTagDescription COMPLIANCE_ANNOTATE_FIELD = new FixTags.StringTagDescription("compliance_annotate_field", 7357);
    public static final FixTags.BooleanTagDescription REQ_MORE = new FixTags.BooleanTagDescription("req_more", 7218);
    public static final FixTags.StringTagDescription SEC_TYPE_FILTER = new FixTags.StringTagDescription("sec_type_filter", 7240);
    /**
     * Another UnicodeEscapedStringTag, this time built with the two-argument constructor, so its
     * type is 0. SEARCH_PATTERN, MESSAGE_OPTIONS and WL_NAME are built the same way.
     */
    public static final FixTags.StringTagDescription SEARCH_KEY = new FixTags.UnicodeEscapedStringTag("search_key", 7077);
    public static final FixTags.StringTagDescription COMPANY_HEADER = new FixTags.StringTagDescription("company_header", 7004);
    public static final FixTags.StringTagDescription TRADING_RESTRICTIONS = new FixTags.StringTagDescription("trading_restrictions", 7503);
    public static final FixTags.StringTagDescription TRADING_PERMISSION_SEC_TYPE_SSO = new FixTags.StringTagDescription("trading_permission_sec_type_sso", 7319);
    public static final FixTags.StringTagDescription TRADING_PERMISSION_GENERAL_SSO = new FixTags.StringTagDescription("trading_permission_general_sso", 7317);
    public static final FixTags.StringTagDescription SEARCH_PATTERN = new FixTags.UnicodeEscapedStringTag("search_pattern", 7338);
    public static final FixTags.StringTagDescription REQUIRED_DERIVATIVE_SEC_TYPES = new FixTags.StringTagDescription("required_derivative_sec_types", 7893);
    public static final FixTags.BooleanTagDescription HAS_MORE = new FixTags.BooleanTagDescription("has_more", 7217);
    public static final FixTags.IntTagDescription UNDERLYING_CONID = new FixTags.IntTagDescription("under_conid", 6457);
    public static final FixTags.IntTagDescription ULTIMATE_UNDERLYING_CONID = new FixTags.IntTagDescription("ultimate_underlying_conid", 7886);
    public static final FixTags.StringTagDescription MONTHS = new FixTags.StringTagDescription("months", 6072);
    public static final FixTags.StringTagDescription CONTRACT_MONTH = new FixTags.StringTagDescription("contract_month", 7535);
    public static final FixTags.StringTagDescription EXPIRATION_DATE = new FixTags.StringTagDescription("expiration_date", 7536);
    public static final FixTags.StringTagDescription FORMATTED_MULTIPLIER = new FixTags.StringTagDescription("formatted_multiplier", 7069);
    public static final FixTags.BooleanTagDescription COUNT_FX_POSITIONS = new FixTags.BooleanTagDescription("count_fx_positions", 7061);
    public static final FixTags.IntTagDescription HAS_TRADING_PERMISSION = new IntTagDescription("has_trading_permission", 7768);
    public static final FixTags.StringTagDescription FUND_FAMILY_SEARCH_CONIDEX = new FixTags.StringTagDescription("fund_family_search_conidex", 7982);
    public static final FixTags.StringTagDescription EXCHANGE = new FixTags.StringTagDescription("exchange", 6004);
    /**
     * An anonymous subclass whose only change is that trackDataChange returns false. It still
     * registers id 6119 through the inherited two-argument constructor. Its runtime class is the
     * anonymous subclass, but instanceof StringTagDescription still matches it.
     */
    public static final FixTags.StringTagDescription SERVER_ID = new StringTagDescription("server_id", 6119) {

        // This is the only override of trackDataChange in this class. Every other descriptor here
        // keeps the inherited true, so callers that consult the flag treat the server id
        // differently from all other fields.
        @Override
        public boolean trackDataChange() {
            return false;
        }
    };
    /**
     * Registers id 7091 as a long descriptor, but DATA_FLAGS_BASE64 on the next line registers the
     * same id with the default insert. After class initialization, s_tags therefore holds the
     * byte-based descriptor for 7091. Code holding DATA_FLAGS can still build and read the long
     * form directly.
     */
    public static final FixTags.LongTagDescription DATA_FLAGS = new FixTags.LongTagDescription("data_flags", 7091);
    /**
     * A LightBytes64TagDescription. Its mkTag wraps a byte array as given. Its fromString first
     * converts the text into bytes with LightBytes64Tag.fromString and then wraps the result.
     * Because this constant is constructed after DATA_FLAGS, findTag(7091) returns it.
     */
    public static final FixTags.LightBytes64TagDescription DATA_FLAGS_BASE64 = new FixTags.LightBytes64TagDescription("data_flags_base64", 7091);
    public static final FixTags.StringTagDescription DATA_FLAGS_EXTENDED = new FixTags.StringTagDescription("data_flags_extended", 7176);
    public static final FixTags.StringTagDescription ORDER_FILTER_DATA_FLAG = new FixTags.StringTagDescription("order_filter_data_flag", 7363);
    public static final FixTags.IntTagDescription TRADES_DAYS = new FixTags.IntTagDescription("trades_days", 7054);
    public static final FixTags.LongTagDescription SECONDARY_DATA_FLAGS = new FixTags.LongTagDescription("secondary_data_flags", 7036);
    public static final FixTags.LongTagDescription OI_DATA_FLAGS = new FixTags.LongTagDescription("order_info_flags", 7090);
    public static final FixTags.StringTagDescription LAST_PRICE = new FixTags.StringTagDescription("last_price", 31);
    public static final FixTags.StringTagDescription LAST_SIZE = new FixTags.StringTagDescription("last_price", 7059);
    public static final FixTags.StringTagDescription BID_SIZE = new FixTags.StringTagDescription("bid_size", 88);
    public static final FixTags.StringTagDescription ASK_SIZE = new FixTags.StringTagDescription("ask_size", 85);
    public static final FixTags.StringTagDescription CHANGE_PRICE = new FixTags.StringTagDescription("change_price", 82);
    public static final FixTags.StringTagDescription ASK_NBBO_EXCHANGE_CODES = new FixTags.StringTagDescription("ask_nbbo_exchange_codes", 7057);
    public static final FixTags.StringTagDescription BID_NBBO_EXCHANGE_CODES = new FixTags.StringTagDescription("bid_nbbo_exchange_codes", 7068);
    public static final FixTags.StringTagDescription LAST_NBBO_EXCHANGE_CODES = new FixTags.StringTagDescription("last_nbbo_exchange_codes", 7058);
    public static final FixTags.StringTagDescription BBO_EXCHANGE = new FixTags.StringTagDescription("bbo_exchange", 7065);
    public static final FixTags.StringTagDescription SNAPSHOT_TIME = new FixTags.StringTagDescription("snapshot_time", 7066);
    public static final FixTags.IntTagDescription SNAPSHOT_REFRESH_TIMEOUT = new FixTags.IntTagDescription("snapshot_refresh_timeout", 7404);
    public static final FixTags.StringTagDescription BBO_EXCHANGE_MAP = new FixTags.StringTagDescription("bbo_exchange_map", 7067);
    public static final FixTags.StringTagDescription VWAP = new FixTags.StringTagDescription("vwap", 7083);
    public static final FixTags.StringTagDescription IV_LAST_HIST_VOL_PCT = new FixTags.StringTagDescription("imp_vol_last_historical_vol_pct", 7084);
    public static final FixTags.StringTagDescription PUT_CALL_INTEREST = new FixTags.StringTagDescription("put_call_interest", 7085);
    public static final FixTags.StringTagDescription PUT_CALL_VOLUME = new FixTags.StringTagDescription("put_call_volume", 7086);
    public static final FixTags.StringTagDescription HISTORIC_VOL_PCT = new FixTags.StringTagDescription("historic_volume_percent", 7087);
    public static final FixTags.StringTagDescription HISTORIC_VOL_CLOSE_PCT = new FixTags.StringTagDescription("historic_volume_close_percent", 7088);
    public static final FixTags.StringTagDescription OPT_VOLUME = new FixTags.StringTagDescription("opt_volume", 7089);
    public static final FixTags.StringTagDescription OPT_VOLUME_CHANGE = new FixTags.StringTagDescription("opt_volume_change", 7607);
    public static final FixTags.StringTagDescription IV_LAST = new FixTags.StringTagDescription("implied_volume_last", 7608);
    public static final FixTags.StringTagDescription IV_CLOSE = new FixTags.StringTagDescription("implied_volume_close", 7612);
    public static final FixTags.StringTagDescription IV_CHANGE = new FixTags.StringTagDescription("implied_volume_change", 7613);
    public static final FixTags.StringTagDescription OI_ORDER_ACTION = new FixTags.StringTagDescription("order_info_order_action", 7614);
    public static final FixTags.StringTagDescription OI_EXERCISE_ACTION = new FixTags.StringTagDescription("order_info_exercise_action", 7615);
    public static final FixTags.StringTagDescription IV_FOR_EXPIRY = new FixTags.StringTagDescription("iv_for_expiry", 7628);
    public static final FixTags.StringTagDescription MID_PRICE = new FixTags.StringTagDescription("mid_price", 7629);
    public static final FixTags.StringTagDescription DAYS_TO_EXPIRATION = new FixTags.StringTagDescription("days_to_expiration", 7630);
    public static final FixTags.StringTagDescription RELATED_POSITION_DATA = new FixTags.StringTagDescription("related_position_data", 7617);
    public static final FixTags.StringTagDescription MARK_PRICE = new FixTags.StringTagDescription("mark_price", 7635);
    public static final FixTags.StringTagDescription FEE_RATE = new FixTags.StringTagDescription("fee_rate", 7637);
    public static final FixTags.StringTagDescription EXCHANGE_TIMEZONE = new FixTags.StringTagDescription("exchange_timezone", 7953);
    public static final FixTags.StringTagDescription AVAILABLE_PRICE_TRIGGER_METHOD_IDS = new FixTags.StringTagDescription("available_price_trigger_method_ids", 7954);
    public static final FixTags.StringTagDescription OPEN_INTEREST = new FixTags.StringTagDescription("open_interest", 7638);
    public static final FixTags.StringTagDescription PCT_MARKET_VALUE = new FixTags.StringTagDescription("pct_market_value", 7639);
    public static final FixTags.StringTagDescription FUT_OPEN_INTEREST = new FixTags.StringTagDescription("futures_open_interest", 7697);
    public static final FixTags.StringTagDescription LAST_YIELD = new FixTags.StringTagDescription("last_yield", 7698);
    public static final FixTags.StringTagDescription CHANGE_PRICE_FORMATTED = new FixTags.StringTagDescription("change_price_formatted", 999999);
    public static final FixTags.StringTagDescription CHANGE_PERCENT = new FixTags.StringTagDescription("change_percent", 83);
    public static final FixTags.StringTagDescription BID_PRICE = new FixTags.StringTagDescription("bid_price", 84);
    public static final FixTags.StringTagDescription ASK_PRICE = new FixTags.StringTagDescription("ask_price", 86);
    public static final FixTags.StringTagDescription VOLUME = new FixTags.StringTagDescription("volume", 87);
    public static final FixTags.IntTagDescription VOLUME_RAW = new FixTags.IntTagDescription("volume_raw", 7762);
    public static final FixTags.StringTagDescription YIELD_BID = new FixTags.StringTagDescription("yield_bid", 7699);
    public static final FixTags.StringTagDescription YIELD_ASK = new FixTags.StringTagDescription("yield_ask", 7720);
    public static final FixTags.StringTagDescription BOND_ISSUER = new FixTags.StringTagDescription("bond_issuer", 7713);
    public static final FixTags.StringTagDescription TIME_VALUE_PERCENT = new FixTags.StringTagDescription("opt_time_value", 7631);
    public static final FixTags.StringTagDescription PARTIAL_CLOSE_COMBO_POSITION = new FixTags.StringTagDescription("partial_close_combo_position", 7632);
    public static final FixTags.StringTagDescription HIGH = new FixTags.StringTagDescription("high", 70);
    public static final FixTags.StringTagDescription LOW = new FixTags.StringTagDescription("low", 71);
    public static final FixTags.StringTagDescription OPEN_52_WEEK = new FixTags.StringTagDescription("52_week_open", 7747);
    public static final FixTags.StringTagDescription HIGH_52_WEEK = new FixTags.StringTagDescription("52_week_high", 7293);
    public static final FixTags.StringTagDescription LOW_52_WEEK = new FixTags.StringTagDescription("52_week_low", 7294);
    public static final FixTags.StringTagDescription OPEN = new FixTags.StringTagDescription("open_price", 7295);
    public static final FixTags.StringTagDescription CLOSE = new FixTags.StringTagDescription("close_price", 7296);
    public static final FixTags.StringTagDescription PCRATIO = new FixTags.StringTagDescription("pc_ratio", 7285);
    public static final FixTags.StringTagDescription MARKETCAP = new FixTags.StringTagDescription("mkt_cap", 7289);
    public static final FixTags.StringTagDescription INDUSTRY = new FixTags.StringTagDescription("industry", 7280);
    public static final FixTags.StringTagDescription CATEGORY = new FixTags.StringTagDescription("category", 7281);
    public static final FixTags.StringTagDescription DIVIDEND = new FixTags.StringTagDescription("dividend", 7286);
    public static final FixTags.StringTagDescription DIVIDEND_YIELD = new FixTags.StringTagDescription("dividend_yield", 7287);
    public static final FixTags.StringTagDescription EX_DATE = new FixTags.StringTagDescription("ex_date", 7288);
    public static final FixTags.StringTagDescription POSITION = new FixTags.StringTagDescription("position", 72);
    public static final FixTags.StringTagDescription FORMATTED_POSITION = new FixTags.StringTagDescription("formatted_position", 76);
    public static final FixTags.StringTagDescription MARKET_VALUE = new FixTags.StringTagDescription("market_value", 73);
    public static final FixTags.StringTagDescription MARKET_VALUE_LONG = new FixTags.StringTagDescription("market_value_long", 7891);
    public static final FixTags.StringTagDescription AVERAGE_PRICE = new FixTags.StringTagDescription("average_price", 74);
    public static final FixTags.StringTagDescription UNREALIZED_PNL = new FixTags.StringTagDescription("unrealized_pnl", 75);
    public static final FixTags.StringTagDescription DAILY_PNL = new FixTags.StringTagDescription("daily_pnl", 78);
    public static final FixTags.StringTagDescription REALIZED_PNL = new FixTags.StringTagDescription("realipp_snapshot_label_padding_endzed_pnl", 79);
    public static final FixTags.StringTagDescription DAILY_PNL_PERC = new FixTags.StringTagDescription("daily_pnl_pct_field", 7385);
    public static final FixTags.StringTagDescription UNREALIZED_PNL_PERC = new FixTags.StringTagDescription("unrealized_pnl_perc", 80);
    public static final FixTags.IntTagDescription PRICE_RENDIRING_HINT = new FixTags.IntTagDescription("price_rendering_hint", 7512, 2);
    public static final FixTags.StringTagDescription FORMATTED_UNREALIZED_PNL = new FixTags.StringTagDescription("formatted_unrealized_pnl", 77);
    public static final FixTags.StringTagDescription MARKET_DATA_AVAILABILITY = new FixTags.StringTagDescription("market_data_availability", 6509);
    public static final FixTags.StringTagDescription AVAILABLE_CHART_PERIODS = new FixTags.StringTagDescription("available_chart_periods", 6510, 2);
    public static final FixTags.StringTagDescription STRIKE = new FixTags.StringTagDescription("strike", 202);
    public static final FixTags.StringTagDescription RIGHT = new FixTags.StringTagDescription("right", 201);
    public static final FixTags.IntTagDescription CONID = new FixTags.IntTagDescription("conid", 6008);
    public static final FixTags.StringTagDescription STRIKES_CALL = new FixTags.StringTagDescription("strikes_call", 7093);
    public static final FixTags.StringTagDescription STRIKES_PUT = new FixTags.StringTagDescription("strikes_put", 7092);
    public static final FixTags.StringTagDescription TIME_PERIOD = new FixTags.StringTagDescription("time_period", 7131);
    public static final FixTags.StringTagDescription HOW_TO_SHOW = new FixTags.StringTagDescription("how_to_show", 9920);
    public static final FixTags.StringTagDescription DATA_FORMAT = new FixTags.StringTagDescription("data_format", 7133);
    public static final FixTags.IntTagDescription PRICE_FACTOR = new FixTags.IntTagDescription("price_factor", 7127);
    public static final FixTags.IntTagDescription VOLUME_FACTOR = new FixTags.IntTagDescription("volume_factor", 7146);
    public static final FixTags.StringTagDescription CHART_ANNOTATIONS = new FixTags.StringTagDescription("chart_annotations", 7134);
    public static final FixTags.StringTagDescription START_TIME = new FixTags.StringTagDescription("start_time", 7116);
    public static final FixTags.StringTagDescription DATAPOINTS = new FixTags.StringTagDescription("data_points", 7130);
    public static final FixTags.LongTagDescription BAR_LENGTH = new FixTags.LongTagDescription("bar_length", 7136);
    public static final FixTags.IntTagDescription TRADING_DAY_TIME = new FixTags.IntTagDescription("trading_day_time", 7143);
    public static final FixTags.IntTagDescription MARKET_DATA_DELAY = new FixTags.IntTagDescription("mkt_data_delay", 9887);
    public static final FixTags.LongTagDescription ORDER_ID = new FixTags.LongTagDescription("order_id", 11);
    /**
     * CharacterTagDescription turns text into a Character through
     * AbstractMapIntToString.getCharacter. Its toStream(char) boxes the char into a CharacterTag
     * before writing. OPTION_ACCT, QUERY_TYPE, WORKING_INDICATOR, ALLOCATION_TYPE and
     * ALLOCATION_METHOD use the same type.
     */
    public static final FixTags.CharacterTagDescription SIDE = new CharacterTagDescription("side", 54);
    public static final FixTags.StringTagDescription FULL_ACTION_NAME = new FixTags.StringTagDescription("formatted_side", 7073);
    public static final FixTags.LongTagDescription ORDER_EXTRA_ATTRIBUTES = new FixTags.LongTagDescription("order_extra_attributes", 7017);
    public static final FixTags.StringTagDescription ORDER_DESCRIPTION = new FixTags.StringTagDescription("order_description", 7099);
    public static final FixTags.StringTagDescription ORDER_DESCRIPTION_WITH_CONTRACT = new FixTags.StringTagDescription("order_description_with_contract", 7885);
    public static final FixTags.StringTagDescription ORDER_DESCRIPTION_WITHOUT_CONTRACT = new FixTags.StringTagDescription("order_description_without_contract", 7981);
    public static final FixTags.StringTagDescription ORDER_TIME = new FixTags.StringTagDescription("order_time", 7109);
    public static final FixTags.StringTagDescription ORDER_ORIGIN = new FixTags.StringTagDescription("order_origin", 7177);
    public static final FixTags.StringTagDescription DOMINANT_PRICE = new FixTags.StringTagDescription("dominant_price", 7278);
    public static final FixTags.StringTagDescription PRICE_WAND_ORDER_DESCRIPTION = new FixTags.StringTagDescription("price_wand_order_description", 7279);
    public static final FixTags.StringTagDescription IMPACT_ORDER_PRIMARY_DESCRIPTION = new FixTags.StringTagDescription("impact_order_primary_description", 7829);
    public static final FixTags.StringTagDescription IMPACT_ORDER_SECONDARY_DESCRIPTION = new FixTags.StringTagDescription("impact_order_secondary_description", 7830);
    public static final FixTags.StringTagDescription IMPACT_TRADE_PRIMARY_DESCRIPTION = new FixTags.StringTagDescription("impact_trade_primary_description", 7831);
    public static final FixTags.StringTagDescription IMPACT_TRADE_SECONDARY_DESCRIPTION = new FixTags.StringTagDescription("impact_trade_secondary_description", 7832);
    /**
     * FractionTagDescription does not parse in fromString. It passes the raw string to the
     * FractionTag constructor, so how the text is interpreted is decided by FractionTag. Readers
     * can then take value() as a Number through get or strValue() as a String through getStr.
     */
    public static final FixTags.FractionTagDescription CUM_FILL = new FixTags.FractionTagDescription("cum_fill", 14);
    public static final FixTags.StringTagDescription FORMATTED_CUM_FILL = new FixTags.StringTagDescription("formatted_cum_fill", 7321);
    public static final FixTags.StringTagDescription SIZE_AND_FILLS = new FixTags.StringTagDescription("size_and_fills", 7316);
    public static final FixTags.StringTagDescription FG_COLOR = new FixTags.StringTagDescription("fg_color", 7115);
    public static final FixTags.StringTagDescription BG_COLOR = new FixTags.StringTagDescription("bg_color", 7114);
    public static final FixTags.CharacterTagDescription OPTION_ACCT = new CharacterTagDescription("option_acct", 6122);
    public static final FixTags.FractionTagDescription SIZE = new FixTags.FractionTagDescription("size", 151);
    public static final FixTags.StringTagDescription FORMATTED_SIZE = new FixTags.StringTagDescription("formatted_size", 7071);
    public static final FixTags.IntTagDescription REQUIRED_MULTIPLE = new IntTagDescription("required_multiple", 152);
    public static final FixTags.IntTagDescription DISPLAY_SIZE = new FixTags.IntTagDescription("display_size", 7103);
    public static final FixTags.StringTagDescription ORDER_TYPE = new FixTags.StringTagDescription("order_type", 7113);
    /**
     * The name "order_type" is shared with ORDER_TYPE, but the ids differ (7157 and 7113). tag()
     * alone does not tell the two apart; use fixId() or the constant itself.
     */
    public static final FixTags.StringTagDescription ORDER_DETAILS_SHORT = new FixTags.StringTagDescription("order_type", 7157);
    public static final FixTags.StringTagDescription CONTRACT_SORT_KEY = new FixTags.StringTagDescription("contract_sort_key", 7015);
    /**
     * A string view of id 7104, kept out of s_tags by insert=false. LIMIT_PRICE, constructed
     * further down with the default insert, registers 7104 as a double, so findTag(7104) returns
     * the DoubleTagDescription.
     */
    public static final FixTags.StringTagDescription LIMIT_PRICE_STR = new FixTags.StringTagDescription("limit_price", 7104, false);
    /**
     * The same arrangement as LIMIT_PRICE_STR: this string form of 7105 is never registered, and
     * STOP_PRICE further down is the descriptor findTag(7105) returns.
     */
    public static final FixTags.StringTagDescription STOP_PRICE_STR = new FixTags.StringTagDescription("stop_price", 7105, false);
    /**
     * DoubleTagDescription parses with Double.parseDouble. For example, "0.25" becomes a DoubleTag
     * holding 0.25, and non-numeric text makes fromString throw NumberFormatException.
     */
    public static final FixTags.DoubleTagDescription OFFSET_AMOUNT = new FixTags.DoubleTagDescription("offset_amount", 7106);
    public static final FixTags.DoubleTagDescription OFFSET_PCT = new FixTags.DoubleTagDescription("offset_pct", 7112);
    public static final FixTags.StringTagDescription AVG_DAILY_VOL = new FixTags.StringTagDescription("average_daily_volume", 7282);
    public static final FixTags.StringTagDescription OPTIONS_IMPL_VOLATILITY = new FixTags.StringTagDescription("options_impl_vol", 7283);
    public static final FixTags.StringTagDescription HISTORIC_VOL = new FixTags.StringTagDescription("historic_vol", 7284);
    public static final FixTags.StringTagDescription PE = new FixTags.StringTagDescription("pe", 7290);
    public static final FixTags.StringTagDescription EPS = new FixTags.StringTagDescription("eps", 7291);
    public static final FixTags.StringTagDescription COST_BASIS = new FixTags.StringTagDescription("cost_basis", 7292);
    public static final FixTags.DoubleTagDescription TRAILING_AMOUNT = new FixTags.DoubleTagDescription("trailing_amount", 7107);
    public static final FixTags.StringTagDescription TRAILING_AMOUNT_UNIT = new FixTags.StringTagDescription("trailing_amount_unit", 7023);
    public static final FixTags.StringTagDescription ORDER_STATUS = new FixTags.StringTagDescription("order_status", 7108);
    public static final FixTags.StringTagDescription ORDER_STATUS_DESCRIPTION = new FixTags.StringTagDescription("order_status_description", 7381);
    public static final FixTags.StringTagDescription SHORT_ORDER_STATUS = new FixTags.StringTagDescription("short_order_status", 7833);
    public static final FixTags.StringTagDescription TIF = new FixTags.StringTagDescription("tif", 7110);
    public static final FixTags.StringTagDescription TIF_DURATION = new FixTags.StringTagDescription("tif_duration", 8402);
    public static final FixTags.StringTagDescription END_TIME = new FixTags.StringTagDescription("end_time", 7117);
    public static final FixTags.BooleanTagDescription ORDER_NOT_EDITABLE = new FixTags.BooleanTagDescription("order_not_editable", 7096);
    public static final FixTags.BooleanTagDescription CANNOT_CANCEL_ORDER = new FixTags.BooleanTagDescription("cannot_cancel_order", 7616);
    public static final FixTags.BooleanTagDescription OUTSIDE_RTH = new FixTags.BooleanTagDescription("outside_rth", 6433);
    public static final FixTags.BooleanTagDescription USE_PRICE_MANAGEMENT_ALGO = new FixTags.BooleanTagDescription("use_price_management_algo", 7374);
    /**
     * Registers 7104 with the default insert. This is the descriptor findTag returns for that id;
     * the LIMIT_PRICE_STR constant above never entered the table.
     */
    public static final FixTags.DoubleTagDescription LIMIT_PRICE = new FixTags.DoubleTagDescription("limit_price", 7104);
    public static final FixTags.IntTagDescription PRICE_DISPLAY_RULE = new FixTags.IntTagDescription("price_display_rule", 7213);
    public static final FixTags.StringTagDescription PRICE_DISPLAY_VALUE = new FixTags.StringTagDescription("price_display_value", 7214);
    public static final FixTags.IntTagDescription SIZE_INCREMENT = new FixTags.IntTagDescription("size_increment", 7122);
    public static final FixTags.StringTagDescription OPT_ACCOUNTS = new FixTags.StringTagDescription("opt_accounts", 7250);
    public static final FixTags.StringTagDescription LOW_EDGE = new FixTags.StringTagDescription("low_edge", 7215);
    public static final FixTags.StringTagDescription PRICE_INCREMENT = new FixTags.StringTagDescription("price_increment", 7216);
    public static final FixTags.StringTagDescription MESSAGE_OPTIONS = new FixTags.UnicodeEscapedStringTag("message_options", 7021);
    public static final FixTags.StringTagDescription MESSAGE_OPTION_ADDITIONAL_FIELDS = new FixTags.StringTagDescription("message_option_additional_fields", 7405);
    public static final FixTags.StringTagDescription ALLOCATION_PROPERTIES = new FixTags.StringTagDescription("allocation_properties", 7606);
    /**
     * Registers 7105 as a double; STOP_PRICE_STR above was built with insert=false and does not
     * compete for the key.
     */
    public static final FixTags.DoubleTagDescription STOP_PRICE = new FixTags.DoubleTagDescription("stop_price", 7105);
    public static final FixTags.IntTagDescription ATTACH_ORDER_TYPES = new FixTags.IntTagDescription("attach_order_types", 7270);
    public static final FixTags.StringTagDescription WARNING_MESSAGE = new FixTags.StringTagDescription("warning_message", 7132);
    public static final FixTags.BooleanTagDescription DEFAULT_CHECKED = new FixTags.BooleanTagDescription("default_checked", 7144);
    public static final FixTags.StringTagDescription MESSAGE_TITLE = new FixTags.StringTagDescription("title", 7145);
    public static final FixTags.StringTagDescription FAILURE_LIST = new FixTags.StringTagDescription("failure_list", 7097);
    public static final FixTags.StringTagDescription INFO_TYPE = new FixTags.StringTagDescription("info_type", 7118);
    public static final FixTags.StringTagDescription SUFFIX = new FixTags.StringTagDescription("SUFFIX", 7056);
    public static final FixTags.BooleanTagDescription TRADE_SUBSCRIBE_FOR_TRADE_UPDATES = new FixTags.BooleanTagDescription("trade_subscribe_for_trade_updates", 7757);
    public static final FixTags.StringTagDescription EXECUTION_ID = new FixTags.StringTagDescription("execution_id", 17);
    public static final FixTags.StringTagDescription TRADE_TIME = new FixTags.StringTagDescription("trade_time", 60);
    public static final FixTags.StringTagDescription INVEST_TRADE_NAME = new FixTags.StringTagDescription("invest_trade_name", 7072);
    public static final FixTags.StringTagDescription PRICE = new FixTags.StringTagDescription("price", 44);
    public static final FixTags.DoubleTagDescription REAL_PNL = new FixTags.DoubleTagDescription("real_pnl", 6099);
    public static final FixTags.StringTagDescription ORDER_REF = new FixTags.StringTagDescription("order_ref", 19);
    public static final FixTags.StringTagDescription SUBMITTER = new FixTags.StringTagDescription("submitter", 109);
    public static final FixTags.DoubleTagDescription COMMISSION = new FixTags.DoubleTagDescription("commission", 6506);
    public static final FixTags.DoubleTagDescription NET_AMOUNT = new FixTags.DoubleTagDescription("net_amount", 7050);
    public static final FixTags.DoubleTagDescription VAT_REPORTED_AMOUNT = new FixTags.DoubleTagDescription("vat_reported_amount", 7928);
    public static final FixTags.DoubleTagDescription TOTAL_TO_PAY = new FixTags.DoubleTagDescription("total_to_pay", 7929);
    public static final FixTags.DoubleTagDescription TRANSACTION_FEES = new FixTags.DoubleTagDescription("transaction_fees", 7933);
    public static final FixTags.IntTagDescription SESSION_TIMEOUT = new FixTags.IntTagDescription("session_timeout", 6511);
    public static final FixTags.IntTagDescription REFRESH_TIMEOUT = new FixTags.IntTagDescription("refresh_timeout", 7502);
    public static final FixTags.IntTagDescription SOCKET_DROP_TIMEOUT = new FixTags.IntTagDescription("socket_drop_timeout", 7337);
    public static final FixTags.StringTagDescription PREDEFINED_CONTRACTS = new FixTags.StringTagDescription("predefined_contracts", 7129);
    public static final FixTags.BooleanTagDescription FIRST_TIME_USER = new FixTags.BooleanTagDescription("first_time_user", 7123);
    public static final FixTags.StringTagDescription UPGRADE_TYPE = new FixTags.StringTagDescription("upgrade_type", 7140);
    public static final FixTags.StringTagDescription UPGRADE_MESSAGE = new FixTags.StringTagDescription("upgrade_message", 7141);
    public static final FixTags.StringTagDescription UPGRADE_URL = new FixTags.StringTagDescription("upgrade_url", 7142);
    public static final FixTags.StringTagDescription ADVERTISE_URL = new FixTags.StringTagDescription("advertise_url", 7152);
    public static final FixTags.StringTagDescription LOCAL_ORDER_ID = new FixTags.StringTagDescription("local_order_id", 7228);
    public static final FixTags.StringTagDescription PARENT_ORDER_ID = new FixTags.StringTagDescription("parent_order_id", 7229);
    public static final FixTags.StringTagDescription URL = new FixTags.StringTagDescription("url", 7259);
    public static final FixTags.StringTagDescription URL_TYPE = new FixTags.StringTagDescription("url_type", 7258);
    public static final FixTags.StringTagDescription LINK_PROPERTY = new FixTags.StringTagDescription("link_property", 7261);
    public static final FixTags.StringTagDescription EXCH_EXEC_ID = new FixTags.StringTagDescription("exch_exec_id", 7052);
    public static final FixTags.StringTagDescription EXCH_ORDER_ID = new FixTags.StringTagDescription("exch_order_id", 7053);
    public static final FixTags.StringTagDescription CCP_ORDER_ID = new FixTags.StringTagDescription("ccp_order_id", 37);
    public static final FixTags.StringTagDescription DECISION_MAKER = new FixTags.StringTagDescription("decision_maker", 7236);
    public static final FixTags.DoubleTagDescription EXCHANGE_RATE = new FixTags.DoubleTagDescription("exchange_rate", 7375);
    public static final FixTags.StringTagDescription POSITION_PROPERTY = new FixTags.StringTagDescription("position_property", 7377);
    public static final FixTags.StringTagDescription AVAILABLE_CURRENCY_SYMBOL = new FixTags.StringTagDescription("available_currency_symbol", 7378);
    public static final FixTags.StringTagDescription TARGET_CURRENCY_SYMBOL = new FixTags.StringTagDescription("target_currency_symbol", 7379);
    public static final FixTags.StringTagDescription IMPACT_EFFECT = new FixTags.StringTagDescription("impact_effect", 7735);
    public static final FixTags.StringTagDescription IMPACT_EFFECT_SORT = new FixTags.StringTagDescription("impact_effect_sort", 7736);
    public static final FixTags.StringTagDescription IMPACT_FLAGS = new FixTags.StringTagDescription("impact_flags", 7737);
    public static final FixTags.StringTagDescription IMPACT_EFFECT_ORDER_PREVIEW = new FixTags.StringTagDescription("impact_effect_order_preview", 7745);
    public static final FixTags.StringTagDescription IMPACT_FLAG_ORDER_PREVIEW = new FixTags.StringTagDescription("impact_flag_order_preview", 7746);
    public static final FixTags.StringTagDescription FINANCIAL_LENS_ORDER_PREVIEW_ALIGNMENT = new FixTags.StringTagDescription("financial_lens_order_preview_alignment", 7786);
    public static final FixTags.StringTagDescription FINANCIAL_LENS_ORDER_PREVIEW_FLAGS = new FixTags.StringTagDescription("financial_lens_order_preview_flags", 7787);
    public static final FixTags.StringTagDescription FINANCIAL_LENS_ALIGNMENT = new FixTags.StringTagDescription("financial_lens_alignment", 7781);
    public static final FixTags.StringTagDescription FINANCIAL_LENS_FLAGS = new FixTags.StringTagDescription("financial_lens_flags", 7782);
    public static final FixTags.StringTagDescription ORDER_REJECT_OPTIONS = new FixTags.StringTagDescription("order_reject_options", 7776);
    public static final FixTags.StringTagDescription ALERT_NAME = new FixTags.StringTagDescription("alert_name", 6228);
    public static final FixTags.BooleanTagDescription ALERT_ACTIVE = new FixTags.BooleanTagDescription("alert_active", 6241);
    public static final FixTags.BooleanTagDescription ALERT_TRIGGERED = new FixTags.BooleanTagDescription("alert_triggered", 6229);
    public static final FixTags.StringTagDescription EXPIRE_TIME = new FixTags.StringTagDescription("expire_time", 126);
    public static final FixTags.BooleanTagDescription ALERT_REPEATABLE = new FixTags.BooleanTagDescription("alert_repeatable", 6265);
    public static final FixTags.BooleanTagDescription CONDITION_OUTSIDE_RTH = new FixTags.BooleanTagDescription("condition_outside_rth", 6128);
    public static final FixTags.StringTagDescription ALERT_EMAIL = new FixTags.StringTagDescription("alert_email", 6647);
    public static final FixTags.BooleanTagDescription ALERT_SEND_MESSAGE = new FixTags.BooleanTagDescription("alert_send_message", 6224);
    public static final FixTags.StringTagDescription ALERT_MESSAGE = new FixTags.StringTagDescription("alert_message", 6226);
    public static final FixTags.StringTagDescription ALERT_MTA_CURRENCY = new FixTags.StringTagDescription("alert_mta_currency", 6223);
    public static final FixTags.StringTagDescription ALERT_MTA_DEFAULTS = new FixTags.StringTagDescription("alert_mta_defaults", 6225);
    public static final FixTags.BooleanTagDescription ALERT_SHOW_POPUP = new FixTags.BooleanTagDescription("alert_show_popup", 6227);
    public static final FixTags.StringTagDescription ALERT_PLAY_AUDIO = new FixTags.StringTagDescription("alert_play_audio", 7227);
    public static final FixTags.IntTagDescription CONDITION_SIZE = new FixTags.IntTagDescription("condition_size", 6136);
    public static final FixTags.IntTagDescription CONDITION_TYPE = new FixTags.IntTagDescription("condition_type", 6222);
    public static final FixTags.StringTagDescription CONDITION_OPERATOR = new FixTags.StringTagDescription("condition_operator", 6126);
    public static final FixTags.IntTagDescription CONDITION_TRIGGER_METHOD = new FixTags.IntTagDescription("condition_trigger_method", 6127);
    public static final FixTags.StringTagDescription CONDITION_VALUE = new FixTags.StringTagDescription("condition_value", 6125);
    public static final FixTags.StringTagDescription CONDITION_LOGIC_BIND = new FixTags.StringTagDescription("condition_logic_bind", 6137);
    public static final FixTags.StringTagDescription CONDITION_TIME_ZONE = new FixTags.StringTagDescription("condition_time_zone", 6945);
    public static final FixTags.CharacterTagDescription QUERY_TYPE = new CharacterTagDescription("query_type", 7135);
    public static final FixTags.StringTagDescription TIME_ZONES = new FixTags.StringTagDescription("time_zones", 6947);
    public static final FixTags.IntTagDescription ALERT_NOTIFY_DEF_TYPE = new FixTags.IntTagDescription("alert_default_type", 6948);
    public static final FixTags.StringTagDescription ALERT_NOTIFY_DEF_DESTINATION = new FixTags.StringTagDescription("alert_default_destination", 6949);
    public static final FixTags.BooleanTagDescription PREDEFINED_SCANNERS = new FixTags.BooleanTagDescription("predefined_scanners", 7137);
    public static final FixTags.StringTagDescription INSTRUMENT_TYPE = new FixTags.StringTagDescription("instrument_type", 7119);
    public static final FixTags.StringTagDescription SCAN_TYPE = new FixTags.StringTagDescription("scan_type", 7120);
    public static final FixTags.StringTagDescription FILTER_TYPE = new FixTags.StringTagDescription("filter_type", 7125);
    public static final FixTags.StringTagDescription EXCHANGE_TYPE = new FixTags.StringTagDescription("exchange_type", 7126);
    public static final FixTags.StringTagDescription DELIVERY = new FixTags.StringTagDescription("delivery", 7138);
    public static final FixTags.StringTagDescription FILTER_LIST = new FixTags.StringTagDescription("filter_list", 7128);
    public static final FixTags.IntTagDescription MAX_ROWS = new FixTags.IntTagDescription("max_rows", 7520);
    public static final FixTags.StringTagDescription LAST_COLUMN_NAME = new FixTags.StringTagDescription("last_column_name", 7251);
    public static final FixTags.StringTagDescription SCAN_DATA = new FixTags.StringTagDescription("scan_data", 7124);
    public static final FixTags.StringTagDescription COL_ASK_COLOR = new FixTags.StringTagDescription("col_ask_color", 7529);
    public static final FixTags.StringTagDescription COL_BID_COLOR = new FixTags.StringTagDescription("col_bid_color", 7530);
    public static final FixTags.StringTagDescription TOOL_ID = new StringTagDescription("tool_id", 7253);
    public static final FixTags.IntTagDescription ROW_NO = new FixTags.IntTagDescription("row_number", 7521);
    public static final FixTags.BooleanTagDescription ROW_HAS_FOCUS = new FixTags.BooleanTagDescription("has_focus", 7522);
    public static final FixTags.StringTagDescription ROW_PRICE = new FixTags.StringTagDescription("row_price", 7523);
    public static final FixTags.StringTagDescription ROW_PRICE_COLOR = new FixTags.StringTagDescription("row_price_color", 7524);
    public static final FixTags.StringTagDescription ROW_BID = new FixTags.StringTagDescription("row_bid", 7525);
    public static final FixTags.StringTagDescription ROW_BID_ORDERS = new FixTags.StringTagDescription("row_bid_orders", 7255);
    public static final FixTags.StringTagDescription ROW_BID_STATUS_COLOR = new FixTags.StringTagDescription("row_bid_status_color", 7526);
    public static final FixTags.StringTagDescription ROW_ASK = new FixTags.StringTagDescription("row_ask", 7527);
    public static final FixTags.StringTagDescription ROW_ASK_ORDERS = new FixTags.StringTagDescription("row_ask_orders", 7256);
    public static final FixTags.StringTagDescription ROW_ASK_STATUS_COLOR = new FixTags.StringTagDescription("row_ask_status_color", 7528);
    public static final FixTags.BooleanTagDescription MODIFY_CHILDREN = new FixTags.BooleanTagDescription("modify_children", 7257);
    /**
     * This long form is the one registered for 9909. WIDE_PRICE_ATTRIBUTES_STR on the next line
     * reuses 9909 with insert=false, so it neither replaces this entry nor can be found by id.
     */
    public static final FixTags.LongTagDescription WIDE_PRICE_ATTRIBUTES = new FixTags.LongTagDescription("wide_price_attributes", 9909);
    public static final FixTags.StringTagDescription WIDE_PRICE_ATTRIBUTES_STR = new FixTags.StringTagDescription("wide_price_attributes_str", 9909, false);
    public static final FixTags.IntTagDescription AUTO_LOGOUT_TIMEOUT = new FixTags.IntTagDescription("auto_logout_timeout", 6940);
    public static final FixTags.StringTagDescription BLOB_TYPE = new FixTags.StringTagDescription("blob_type", 7043);
    public static final FixTags.StringTagDescription WHITE_LABELED_ID = new FixTags.StringTagDescription("white_labeled_id", 7181);
    public static final FixTags.StringTagDescription WHITE_LABELED_SHORT_NAME = new FixTags.StringTagDescription("white_labeled_short_name", 6322);
    public static final FixTags.StringTagDescription WHITE_LABELED_NAME = new FixTags.StringTagDescription("white_labeled_name", 6053);
    public static final FixTags.StringTagDescription WHITE_LABELED_LOGO_ICON_URL = new FixTags.StringTagDescription("white_labeled_image_icon", 6141);
    public static final FixTags.StringTagDescription WHITE_LABELED_PHONE = new FixTags.StringTagDescription("white_labeled_phone", 6057);
    public static final FixTags.StringTagDescription WHITE_LABELED_DETAILS = new FixTags.StringTagDescription("white_labeled_details", 6321);
    public static final FixTags.BooleanTagDescription WHITE_LABELED_WB_TWS = new FixTags.BooleanTagDescription("white_labeled_wb_tws", 6056);
    public static final FixTags.BooleanTagDescription WHITE_LABELED_USER = new FixTags.BooleanTagDescription("wl_user", 7775);
    /**
     * Registers 9901, but VIEWPORT_PREF, constructed later with the default insert, puts a string
     * descriptor under the same key. After class initialization, findTag(9901) therefore returns
     * VIEWPORT_PREF rather than this integer descriptor.
     */
    public static final FixTags.IntTagDescription VIEWPORT_START = new FixTags.IntTagDescription("viewport_start", 9901);
    public static final FixTags.IntTagDescription VIEWPORT_HEIGHT = new FixTags.IntTagDescription("viewport_height", 9902);
    public static final FixTags.StringTagDescription LIST_SORTING_TYPE = new FixTags.StringTagDescription("list_sorting_type", 9903);
    public static final FixTags.BooleanTagDescription LIST_SORTING_REVERSED = new FixTags.BooleanTagDescription("list_sorting_reversed", 9904);
    public static final FixTags.BooleanTagDescription LIST_SORTING_ABSOLUTE = new FixTags.BooleanTagDescription("list_sorting_absolute", 9911);
    public static final FixTags.IntTagDescription LIST_SIZE = new FixTags.IntTagDescription("list_size", 9905);
    public static final FixTags.IntTagDescription GENERATION_ID = new FixTags.IntTagDescription("generation_id", 9906);
    public static final FixTags.IntTagDescription PRELOADING_SIZE = new FixTags.IntTagDescription("preloading_size", 9907);
    public static final FixTags.IntTagDescription PRELOADING_INTERVAL = new FixTags.IntTagDescription("preloading_interval", 9908);
    /**
     * An integer descriptor with type 2, so isOnceTimePerSession is true for it, just as for the
     * string constants built with 2.
     */
    public static final FixTags.IntTagDescription PARTITION_ROW_TYPE = new FixTags.IntTagDescription("partitionRowType", 7158, 2);
    public static final FixTags.StringTagDescription ROW_TYPES_FLAGS = new FixTags.StringTagDescription("rowTypesFlags", 7159);
    public static final FixTags.StringTagDescription PARTITION_ROW_ID = new FixTags.StringTagDescription("partitionRowId", 7160);
    public static final FixTags.IntTagDescription GROUPING_TYPE = new FixTags.IntTagDescription("groupingType", 7161);
    /**
     * EmptyStringTagDescription builds EmptyStringTag instances through its overridden mkTag. The
     * reading helpers inherited from StringTagDescription still go through StringTag.fromStream.
     * REQUESTED_ACCT uses the same type.
     */
    public static final FixTags.EmptyStringTagDescription PARTITION_FLAGS = new FixTags.EmptyStringTagDescription("partitionFlags", 7162);
    public static final FixTags.IntTagDescription COLOR_SCHEME_ID = new FixTags.IntTagDescription("colorSchemeId", 7163);
    public static final FixTags.IntTagDescription EXPANDED = new FixTags.IntTagDescription("expanded", 7164);
    public static final FixTags.StringTagDescription POSITIONS_HOLDER_ID = new FixTags.StringTagDescription("postionsHolderId", 7165);
    public static final FixTags.StringTagDescription VIEWPORT_TOP_ROW_ID = new FixTags.StringTagDescription("viewportTopRowId", 7166);
    public static final FixTags.StringTagDescription VIEWPORT_BOTTOM_ROW_ID = new FixTags.StringTagDescription("viewportBottomRowId", 7167);
    public static final FixTags.StringTagDescription PARTITIONED_POSITION_DATA = new FixTags.StringTagDescription("partitionedPositionData", 7168);
    public static final FixTags.IntTagDescription PARTITION_ROW_SUB_TYPE = new FixTags.IntTagDescription("partitionRowSubType", 7169);
    public static final FixTags.IntTagDescription PORTFOLIO_HOLDER = new FixTags.IntTagDescription("portfolioHolder", 7170);
    public static final FixTags.StringTagDescription EXPANDED_PARTITION_ROW_IDS = new FixTags.StringTagDescription("expandedPartitionRowIds", 7171);
    public static final FixTags.StringTagDescription COMMON_CURRENCY = new FixTags.StringTagDescription("common_currency", 7763);
    /**
     * Shares 9901 with VIEWPORT_START and is constructed later, so this string descriptor is the
     * one left in s_tags for that id.
     */
    public static final FixTags.StringTagDescription VIEWPORT_PREF = new FixTags.StringTagDescription("viewport_pref", 9901);
    public static final FixTags.StringTagDescription CONIDEX_OLD = new FixTags.StringTagDescription("conidex_old", 7020);
    public static final FixTags.IntTagDescription EXPIRY_TYPE = new FixTags.IntTagDescription("expiry_type", 6319);
    public static final FixTags.IntTagDescription EXPIRY_TYPE_NEXT = new FixTags.IntTagDescription("expiry_type_next", 6320);
    public static final FixTags.StringTagDescription STUDY_ID = new FixTags.StringTagDescription("study_id", 7149);
    public static final FixTags.StringTagDescription STUDY_ERROR = new FixTags.StringTagDescription("study_error", 7151);
    /**
     * Shares 7151 with STUDY_ERROR on the previous line. Both register, so s_tags ends with this
     * constant and findTag(7151) returns the descriptor named "line_name".
     */
    public static final FixTags.StringTagDescription STUDY_LINE_NAME = new FixTags.StringTagDescription("line_name", 7151);
    public static final FixTags.StringTagDescription STUDY_LINE_DATA = new FixTags.StringTagDescription("line_data", 7153);
    public static final FixTags.IntTagDescription STUDY_LINE_SCALE = new FixTags.IntTagDescription("line_scale", 7147);
    public static final FixTags.StringTagDescription STUDY_LINE_ATTRIBUTES = new FixTags.StringTagDescription("line_attributes", 7148);
    public static final FixTags.StringTagDescription CHART_PAN_START_TIME = new FixTags.StringTagDescription("chart_pan_start_time", 7074);
    public static final FixTags.StringTagDescription CUSTOM_STRING_KEY = new FixTags.StringTagDescription("custom_string_key", 7155);
    public static final FixTags.StringTagDescription CUSTOM_STRING_VALUE = new FixTags.StringTagDescription("custom_string_value", 7156);
    public static final FixTags.StringTagDescription NSE_LINKS = new FixTags.StringTagDescription("nse_links", 7260);
    public static final FixTags.BooleanTagDescription USED_SSL = new FixTags.BooleanTagDescription("used_ssl", 6397);
    public static final FixTags.IntTagDescription ERROR_CODE = new FixTags.IntTagDescription("error_code", 7014);
    public static final FixTags.StringTagDescription CHANGEABLE_CAPABILITY = new FixTags.StringTagDescription("changeable_capability", 7016);
    public static final FixTags.DoubleTagDescription LIMIT_PRICE_OFFSET = new FixTags.DoubleTagDescription("limit_price_offset", 7019);
    public static final FixTags.CharacterTagDescription WORKING_INDICATOR = new FixTags.CharacterTagDescription("working_indicator", 7022);
    public static final FixTags.IntTagDescription SOURCE_WIDGET = new FixTags.IntTagDescription("time_series_source_widget", 7027);
    public static final FixTags.LongTagDescription TICK_NUM = new FixTags.LongTagDescription("tick_num", 7028);
    public static final FixTags.StringTagDescription CONTINUOUS_FUTURE = new FixTags.StringTagDescription("continuous_future", 7049);
    public static final FixTags.StringTagDescription FUTURES_EXCHANGES = new FixTags.StringTagDescription("futures_exchanges", 7950);
    public static final FixTags.StringTagDescription PDF_EXPIRIES = new FixTags.StringTagDescription("pdf_expiries", 9801);
    public static final FixTags.DoubleTagDescription PDF_STRIKE_WIDTH = new FixTags.DoubleTagDescription("pdf_strike_width", 9802);
    public static final FixTags.DoubleTagDescription PDF_FORWARD_PRICE = new FixTags.DoubleTagDescription("pdf_forward_price", 9803);
    public static final FixTags.DoubleTagDescription PDF_VOLATILITY = new FixTags.DoubleTagDescription("pdf_volatility", 9804);
    public static final FixTags.DoubleTagDescription PDF_CUSTOM_FORWARD_PRICE = new FixTags.DoubleTagDescription("pdf_custom_forward_price", 9817);
    public static final FixTags.DoubleTagDescription PDF_CUSTOM_VOLATILITY = new FixTags.DoubleTagDescription("pdf_custom_volatility", 9818);
    public static final FixTags.DoubleTagDescription PDF_VOL_INCREMENT = new FixTags.DoubleTagDescription("pdf_vol_increment", 9805);
    public static final FixTags.DoubleTagDescription PDF_FORWARD_PRICE_INCREMENT = new FixTags.DoubleTagDescription("pdf_forward_price_increment", 9806);
    public static final FixTags.StringTagDescription PDF_PROBABILITIES = new FixTags.StringTagDescription("pdf_probabilities", 9807);
    public static final FixTags.IntTagDescription PDF_MULTIPLIER = new FixTags.IntTagDescription("pdf_multiplier", 9808);
    public static final FixTags.StringTagDescription PDF_MODIFICATION = new FixTags.StringTagDescription("pdf_modification", 9809);
    public static final FixTags.BooleanTagDescription PDF_DELTA_NEUTRAL = new FixTags.BooleanTagDescription("pdf_delta_neutral", 9810);
    public static final FixTags.IntTagDescription PDF_NUMBER_OF_LEGS = new FixTags.IntTagDescription("pdf_number_of_legs", 9811);
    public static final FixTags.IntTagDescription PDF_PROBABILITY_BASIS = new FixTags.IntTagDescription("pdf_probability_basis", 9812);
    public static final FixTags.BooleanTagDescription PDF_USE_UNDERLYING_LEG = new FixTags.BooleanTagDescription("pdf_use_underlying_leg", 9813);
    public static final FixTags.StringTagDescription PDF_ROW_IDENTIFIER = new FixTags.StringTagDescription("pdf_row_identifier", 9814);
    public static final FixTags.StringTagDescription PDF_ROW_CONTENT = new FixTags.StringTagDescription("pdf_row_content", 9815);
    public static final FixTags.StringTagDescription PDF_SCANNER_TYPE = new FixTags.StringTagDescription("pdf_scanner_type", 9816);
    public static final FixTags.DoubleTagDescription PDF_CUMULATIVE_PROBABILITY_START = new FixTags.DoubleTagDescription("pdf_cumulative_probability_start", 9819);
    public static final FixTags.StringTagDescription PDF_SYMBOL_ENTERED = new FixTags.StringTagDescription("symbol_entered", 9820);
    public static final FixTags.StringTagDescription PDF_UI_CAPABILITIES = new FixTags.StringTagDescription("pdf_ui_capabilities", 9821);
    /**
     * Shares 9821 with PDF_UI_CAPABILITIES on the previous line. Because this constant registers
     * later, findTag(9821) returns it.
     */
    public static final FixTags.StringTagDescription RESEARCH_TYPE = new FixTags.StringTagDescription("contract_research_type", 9821);
    public static final FixTags.IntTagDescription BASE_HTML_FONT_SIZE = new FixTags.IntTagDescription("base_html_font_size", 7998);
    public static final FixTags.IntTagDescription RESEARCH_CAPABILITIES = new FixTags.IntTagDescription("contract_research_capabilities", 7039);
    public static final FixTags.IntTagDescription CHECK_MARGIN_MSG_VERSION = new FixTags.IntTagDescription("check_margin_msg_version", 7029);
    public static final FixTags.StringTagDescription CHECK_MARGIN_AMOUNT = new FixTags.StringTagDescription("check_margin_amount", 7030);
    public static final FixTags.StringTagDescription CHECK_MARGIN_EQUITY = new FixTags.StringTagDescription("check_margin_equity", 7031);
    public static final FixTags.StringTagDescription CHECK_MARGIN_MARGIN = new FixTags.StringTagDescription("check_margin_margin", 7032);
    public static final FixTags.StringTagDescription CHECK_MARGIN_MAINTENANCE = new FixTags.StringTagDescription("check_margin_maintenance", 7033);
    public static final FixTags.StringTagDescription CHECK_MARGIN_ERROR = new FixTags.StringTagDescription("check_margin_error", 7034);
    public static final FixTags.StringTagDescription CHECK_MARGIN_WARNING = new FixTags.StringTagDescription("check_margin_warning", 7035);
    public static final FixTags.StringTagDescription CHECK_MARGIN_POSITION = new FixTags.StringTagDescription("check_margin_warning", 7887);
    public static final FixTags.StringTagDescription CHECK_CONTRACT_CLARIFICATION_TEXT = new FixTags.StringTagDescription("check_contract_clarification_text", 7773);
    public static final FixTags.EncodedStringTagDescription PUSH_SERVER_ID = new FixTags.EncodedStringTagDescription("push_server_id", 7040);
    /**
     * JsonStringTagDescription runs values through escapeUnicode in both mkTag and toStream before
     * building the StringTag. CQE_JSON_PAYLOAD and ORDER_JSON_PAYLOAD behave the same way.
     */
    public static final FixTags.JsonStringTagDescription JSON_PAYLOAD = new FixTags.JsonStringTagDescription("json_payload", 8082);
    public static final FixTags.JsonStringTagDescription CQE_JSON_PAYLOAD = new FixTags.JsonStringTagDescription("cqe_json_payload", 8083);
    public static final FixTags.StringTagDescription JSON_SESSION_ID = new FixTags.StringTagDescription("json_session_id", 7721);
    public static final FixTags.StringTagDescription JSON_STRING = new FixTags.StringTagDescription("json_string", 7045);
    /**
     * A leg-style constant built with type 16. The static block at the end maps it to SEC_TYPE in
     * LEG_DETAILS_FIELDS_ACCORDANCE_MAP.
     */
    public static final FixTags.StringTagDescription COMBO_LEG_SECTYPE = new FixTags.StringTagDescription("combo_leg_type", 7297, 16);
    /**
     * Named "version" like VERSION, but registered under 7233, so the two do not compete in
     * s_tags.
     */
    public static final FixTags.IntTagDescription MESSAGE_VERSION = new FixTags.IntTagDescription("version", 7233);
    public static final FixTags.StringTagDescription GCM_REGISTRATION_ID = new FixTags.StringTagDescription("gcm_registration_id", 7046);
    public static final FixTags.BooleanTagDescription ADVANCED_PROMPT = new FixTags.BooleanTagDescription("advanced_prompt", 7048);
    public static final FixTags.IntTagDescription SHOWN = new FixTags.IntTagDescription("shown", 7055);
    public static final FixTags.StringTagDescription PARAMS = new FixTags.StringTagDescription("client_portfolio_capabilities", 7305);
    public static final FixTags.IntTagDescription TICKER = new FixTags.IntTagDescription("data ticker", 7262);
    public static final FixTags.StringTagDescription AUTH_TOKENS_NAMES = new FixTags.StringTagDescription("auth_tokens_name", 7078);
    public static final FixTags.LongTagDescription AUTH_PARAMS_BIT_MASK = new FixTags.LongTagDescription("auth_params_bit_mask", 7079);
    public static final FixTags.LongTagDescription AUTH_KEEP_SESSION_TOKENS_BIT_MASK = new FixTags.LongTagDescription("auth_keep_session_tokens_bit_mask", 7102);
    public static final FixTags.StringTagDescription AUTH_PARAMS_SHORT_TOKENS = new FixTags.StringTagDescription("auth_params_short_tokens", 7922);
    public static final FixTags.StringTagDescription DELTA_GREEK = new FixTags.StringTagDescription("delta_greek", 7308);
    public static final FixTags.StringTagDescription GAMMA_GREEK = new FixTags.StringTagDescription("gamma_greek", 7309);
    public static final FixTags.StringTagDescription THETA_GREEK = new FixTags.StringTagDescription("theta_greek", 7310);
    public static final FixTags.StringTagDescription VEGA_GREEK = new FixTags.StringTagDescription("vega_greek", 7311);
    public static final FixTags.EncodedStringTagDescription DEMO_EMAIL = new FixTags.EncodedStringTagDescription("demo_email", 7550);

    /**
     * The leg constants built with type 16 in this group are mapped by the static block below to
     * their single-contract counterparts. Note that this integer descriptor maps to POSITION,
     * which is a string descriptor, so a caller translating through the map gets a descriptor of a
     * different value kind.
     */
    public static final FixTags.IntTagDescription LEG_POSITION = new FixTags.IntTagDescription("leg_position", 7234, 16);
    public static final FixTags.StringTagDescription LEG_FORMATTED_POSITION = new FixTags.StringTagDescription("leg_formatted_position", 7235, 16);
    public static final FixTags.StringTagDescription LEG_CONTRACT_DESCRIPTION = new FixTags.StringTagDescription("leg_contract_description", 7237, 16);
    public static final FixTags.StringTagDescription LEG_SYMBOL = new FixTags.StringTagDescription("leg_symbol", 7239, 16);    
    public static final FixTags.StringTagDescription PARENT_COMBO_CONIDEX = new FixTags.StringTagDescription("parent_combo_conidex", 7238, 16);

    /**
     * Assigned once in the static block after the last constant, by which point every key and
     * value it uses has been constructed. It is an unmodifiable view, so put or remove through it
     * throws UnsupportedOperationException. FixTagDescription overrides neither equals nor
     * hashCode, so entries match by object identity and only these exact constants find a value.
     */
    public static final Map LEG_DETAILS_FIELDS_ACCORDANCE_MAP;

    public static final FixTags.IntTagDescription PERCENT_AMOUNT = new FixTags.IntTagDescription("percent_amount", 7600);
    public static final FixTags.StringTagDescription CLOSE_POSITION_SIDE = new FixTags.StringTagDescription("close_position_side", 7601);
    public static final FixTags.StringTagDescription ALT_ORDER_TYPE = new FixTags.StringTagDescription("alt_order_type", 7602);
    public static final FixTags.StringTagDescription PRICE_TYPE = new FixTags.StringTagDescription("price_type", 7603);
    public static final FixTags.DoubleTagDescription PRICE_TYPE_OFFSET = new FixTags.DoubleTagDescription("price_type_offset", 7604);
    public static final FixTags.StringTagDescription PRIV_LABEL_EXT = new FixTags.StringTagDescription("priv_label", 8141);

    public static final FixTags.CharacterTagDescription ALLOCATION_TYPE = new FixTags.CharacterTagDescription("allocation_type", 7298);
    public static final FixTags.StringTagDescription ALLOWED_ALLOCATION = new FixTags.StringTagDescription("allowed_allocations", 7299);
    public static final FixTags.StringTagDescription ALLOC_IDS = new FixTags.StringTagDescription("alloc_ids", 7300);
    public static final FixTags.StringTagDescription ACCOUNT_CODE_LIST = new FixTags.StringTagDescription("account_code_list", 7301);
    public static final FixTags.StringTagDescription ORDER_CLEARING_ACCOUNT = new FixTags.StringTagDescription("order_clearing_account", 440);
    public static final FixTags.StringTagDescription ACCOUNT_CONFIGS = new FixTags.StringTagDescription("account_configs", 8251);
    public static final FixTags.LongTagDescription MANUAL_ORDER_TIME = new FixTags.LongTagDescription("manual_order_time", 7386);
    public static final FixTags.BooleanTagDescription HAS_MANUAL_ORDER_TIME_UI = new FixTags.BooleanTagDescription("has_manual_order_time_ui", 7388);
    public static final FixTags.LongTagDescription MANUAL_ORDER_CANCEL_TIME = new FixTags.LongTagDescription("manual_order_cancel_time", 7387);
    public static final FixTags.StringTagDescription ALLOWED_ALLOCATION_TYPES = new FixTags.StringTagDescription("allowed_allocation_types", 7302);
    public static final FixTags.StringTagDescription DESIRED_ALLOCATION = new FixTags.StringTagDescription("desired_allocation", 7303);
    public static final FixTags.StringTagDescription ACTUAL_ALLOCATION_PERCENTAGE = new FixTags.StringTagDescription("actual_allocation_percentage ", 7304);
    public static final FixTags.CharacterTagDescription ALLOCATION_METHOD = new FixTags.CharacterTagDescription("allocation_method", 7306);
    public static final FixTags.DoubleTagDescription ALLOCATION_PERCENTAGE = new FixTags.DoubleTagDescription("allocation_percentage", 7307);
    public static final FixTags.StringTagDescription DEFAULT_ALLOCATION_METHODS = new FixTags.StringTagDescription("default_allocation_methods", 7313);
    public static final FixTags.StringTagDescription PARENT_LEVEL_ALLOCATION_ID = new FixTags.StringTagDescription("parent_level_allocation_id", 7175);
    public static final FixTags.StringTagDescription DIVIDEND_AMOUNT = new FixTags.StringTagDescription("dividend_amount", 7610);
    public static final FixTags.StringTagDescription TOTAL_BENEFITS = new StringTagDescription("total_benefits", 7080);
    public static final FixTags.StringTagDescription OPTIMAL_ACTION = new StringTagDescription("optimal_action", 7081);
    public static final FixTags.StringTagDescription CALENDAR_DAYS_TO_LTD = new FixTags.StringTagDescription("calendars_days_to_ltd", 7242);
    public static final FixTags.StringTagDescription DIVIDEND_PROTECTED = new StringTagDescription("dividend_protected", 7314);
    public static final FixTags.StringTagDescription MULTIPLIER = new FixTags.StringTagDescription("multiplier", 7538);
    public static final FixTags.StringTagDescription TRADING_CLASS = new FixTags.StringTagDescription("trading_class", 7539);
    public static final FixTags.StringTagDescription UNDERLYING_IDS = new FixTags.StringTagDescription("underlying_ids", 7625);
    public static final BooleanTagDescription ZERO_COMMISSION = new BooleanTagDescription("zero_commission", 7063);
    public static final IntTagDescription DIRECTION = new IntTagDescription("direction", 7064);
    public static final FixTags.StringTagDescription LOG_SEVERITY = new StringTagDescription("log severity", 7075);
    public static final FixTags.StringTagDescription LOG_COMPONENT = new StringTagDescription("log component", 7076);
    public static final FixTags.StringTagDescription OPT_STRIKES = new StringTagDescription("strikes", 7620);
    public static final FixTags.StringTagDescription OPT_STD_DEVIATION = new StringTagDescription("standard deviation", 7621);
    public static final FixTags.StringTagDescription OPT_TIME_PERIOD = new StringTagDescription("time period", 7622);
    public static final FixTags.StringTagDescription OPT_TRADING_CLASS = new StringTagDescription("trading class", 7623);
    public static final FixTags.StringTagDescription OPT_EXPIRATION_TYPE = new StringTagDescription("expiration type", 7624);
    public static final FixTags.DoubleTagDescription IN_THE_MONEY = new DoubleTagDescription("in the money", 7609);
    public static final StringTagDescription ORDER_SUBTYPE = new StringTagDescription("order_subtype", 7172);
    public static final StringTagDescription ALGO_ATTRIBS = new StringTagDescription("algo_attribs", 7173);
    public static final StringTagDescription EDITABLE_FIELDS = new StringTagDescription("editable_fields", 7174);
    public static final FixTags.StringTagDescription FOP_UNDERLYING_CONIDS = new StringTagDescription("fut_underlyings", 7626);
    public static final FixTags.StringTagDescription OPTION_EXERCISE_ZIGZAG = new StringTagDescription("oe_zig_zag", 7082);
    /**
     * Shares 7081 with OPTIMAL_ACTION, which is constructed earlier. This later registration
     * replaces it, so findTag(7081) returns the descriptor named "exercise_optimal_action".
     */
    public static final FixTags.StringTagDescription EXERCISE_OPT_ACTION = new StringTagDescription("exercise_optimal_action", 7081);

    public static final StringTagDescription LINKS_CAPABILITY_FLAGS = new StringTagDescription("links_capability_flags", 7717);
    public static final StringTagDescription SIZE_DISPLAY_FORMATTER = new StringTagDescription("size_display_formatter", 7179);
    public static final StringTagDescription SIZE_DISPLAY_NAME = new StringTagDescription("size_display_name", 7180);
    public static final FixTags.BooleanTagDescription ENCRYPTION_DATA_FLAG = new FixTags.BooleanTagDescription("ENCRYPTION_DATA_FLAG", 8098);
    public static final StringTagDescription TRADING_INELIGIBILITY_REASONS = new StringTagDescription("trading_ineligibility_reasons", 7183);
    public static final BooleanTagDescription CAN_BE_TRADED = new BooleanTagDescription("can_be_traded", 7184);
    public static final FixTags.StringTagDescription CURRENCY = new StringTagDescription("currency", 7534);
    /**
     * Named "cusip" with id 7537, while CUSIP on the next line has the same name with id 7542.
     * Lookups by id keep them apart; tag() returns the same string for both.
     */
    public static final FixTags.StringTagDescription IBCID = new StringTagDescription("cusip", 7537);
    public static final FixTags.StringTagDescription CUSIP = new StringTagDescription("cusip", 7542);
    public static final FixTags.StringTagDescription SECTOR = new StringTagDescription("sector", 7549);
    public static final StringTagDescription ORGANIZATION_TYPE = new StringTagDescription("organization_type", 7704);
    public static final StringTagDescription DEBT_CLASS = new StringTagDescription("debt_class", 7705);
    public static final StringTagDescription BOND_RATING = new StringTagDescription("bond_rating", 7706);
    public static final StringTagDescription STATE_CODE = new StringTagDescription("state_code", 7707);
    public static final StringTagDescription BOND_TYPE = new StringTagDescription("bond_type", 7708);
    public static final StringTagDescription ISIN = new StringTagDescription("isin", 7709);
    public static final StringTagDescription BOND_FIXED_DATA = new StringTagDescription("bond_fixed_data", 7710);
    public static final StringTagDescription COUPON_RATE = new StringTagDescription("coupon_rate", 7543);
    public static final StringTagDescription LAST_TRADING_DATE = new StringTagDescription("last_trading_date", 7714);
    public static final StringTagDescription ISSUE_DATE = new StringTagDescription("issue_date", 7715);
    public static final StringTagDescription BOND_REPORT = new StringTagDescription("bond_report", 7182);
    public static final BooleanTagDescription ALLOW_SELL_LONG = new BooleanTagDescription("allow_sell_long", 7545);
    public static final StringTagDescription MUNI_COMPLIANCE = new StringTagDescription("muni_compliance", 7178);
    public static final StringTagDescription MUNI_COMPLIANCE_STR = new StringTagDescription("muni_compliance_str", 6710);
    public static final BooleanTagDescription CAN_CLOSE_POSITION = new BooleanTagDescription("can_close_position", 7194);
    public static final FixTags.StringTagDescription POSITION_CONTEXT = new StringTagDescription("position_context", 7191);
    public static final BooleanTagDescription SHOW_POSITION_CONTEXT = new BooleanTagDescription("show_position_context", 7320);
    public static final BooleanTagDescription NEGATIVE_CAPABLE = new BooleanTagDescription("negative_capable", 7367);
    public static final FixTags.StringTagDescription ASX_PRODUCT_DATA = new StringTagDescription("asx_product_data", 7777);

    public static final BooleanTagDescription GDPR_ALLOWED = new BooleanTagDescription("gdpr_allowed", 7189);

    public static final EmptyStringTagDescription REQUESTED_ACCT = new EmptyStringTagDescription("requested_acct", 7719);
    public static final StringTagDescription FORMATTED_IN_THE_MONEY = new StringTagDescription("formatted_in_the_money", 7722);
    public static final BooleanTagDescription NO_ACCOUNT_CHANGE = new BooleanTagDescription("no_account_change", 7723);
    public static final StringTagDescription SPREAD = new StringTagDescription("spread", 7728);
    public static final FixTags.StringTagDescription WL_ACTION = new StringTagDescription("watchlist_action", 7187);
    /**
     * Built as UnicodeEscapedStringTag, so a watchlist name passed to mkTag, fromString or
     * toStream goes through StringUtils.decodeAndEscapeUnicode before it is wrapped.
     */
    public static final FixTags.StringTagDescription WL_NAME = new UnicodeEscapedStringTag("watchlist_name", 7188);
    public static final FixTags.StringTagDescription WL_HASH = new StringTagDescription("watchlist_hash", 7190);
    public static final FixTags.StringTagDescription WL_ID = new StringTagDescription("watchlist_id", 7192);
    public static final FixTags.LongTagDescription WL_FLAGS = new LongTagDescription("watchlist_flags", 7193);

    public static final FixTags.StringTagDescription SNAPSHOT_SUBSCRIPTION = new StringTagDescription("snapshot_sub", 9910);
    public static final BooleanTagDescription BASE_VALUE_CONVERSION = new BooleanTagDescription("base_value_conversion", 7373);
    public static final IntTagDescription CASH_POSITION_FLAG = new IntTagDescription("cash_position_flag", 7380);
    public static final IntTagDescription QUANTITY_FRACTIONAL_RULE = new IntTagDescription("quantity_fractional_rule", 7315);

    public static final FixTags.IntTagDescription CASH_QUANTITY_INCREMENT = new FixTags.IntTagDescription("CASH_QUANTITY_INCREMENT", 7406);
    /**
     * A fraction descriptor. fromString keeps the raw text for FractionTag, and mkTag(Number)
     * builds from a number with no accompanying string. TOTAL_SIZE and TOTAL_CASH_SIZE below work
     * the same way.
     */
    public static final FractionTagDescription CASH_QUANTITY = new FractionTagDescription("CASH_QUANTITY", 7407);
    public static final FixTags.BooleanTagDescription HIDE_CASH_FOR_SELL = new FixTags.BooleanTagDescription("hide_cash_for_sell", 7913);
    public static final FixTags.FractionTagDescription TOTAL_SIZE = new FixTags.FractionTagDescription("TOTAL_SIZE", 7368);
    public static final FixTags.FractionTagDescription TOTAL_CASH_SIZE = new FixTags.FractionTagDescription("TOTAL_CASH_SIZE", 7369);


    public static final FixTags.IntTagDescription PRICE_MAGNIFIER = new FixTags.IntTagDescription("price_magnifier", 7318);
    public static final BooleanTagDescription TAX_ELIGIBLE = new BooleanTagDescription("tax_eligible", 7754);
    public static final BooleanTagDescription FORCE_PARTITION = new BooleanTagDescription("force_partition", 6668);
    public static final LongTagDescription EST_TARGET_TIME = new LongTagDescription("estimated_target_time", 7339);
    public static final StringTagDescription EST_MIN_PRICE = new StringTagDescription("estimated_min_price", 7340);
    public static final StringTagDescription EST_MAX_PRICE = new StringTagDescription("estimated_max_price", 7341);
    public static final StringTagDescription EST_PRICE_PROB = new StringTagDescription("estimated_price_prob", 7342);
    public static final StringTagDescription EST_PRICE_PROB_TOOLTIP = new StringTagDescription("estimated_price_prob_tooltip", 7343);
    public static final StringTagDescription CHILDREN_ORDER_IDS = new StringTagDescription("children_order_ids", 8252);
    public static final BooleanTagDescription EXIT_STRATEGY_TOOL_AVAILABILITY = new BooleanTagDescription("exit_strategy_tool_availability", 7346);
    public static final BooleanTagDescription ESTIMATED_PRICE_RANGE_AVAILABILITY = new BooleanTagDescription("est_price_range_available", 7348);
    public static final BooleanTagDescription IS_IN_OCA_GROUP = new BooleanTagDescription("is_in_oca_group", 7344);
    public static final StringTagDescription OCA_GROUP_ID = new StringTagDescription("oca_group_id", 7345);
    public static final StringTagDescription OCA_GROUP_TYPE = new StringTagDescription("oca_group_type", 7956);
    public static final StringTagDescription AUTH_SESSION_TOKEN_NAME = new StringTagDescription("auth_session_token_name", 7356);
    public static final BooleanTagDescription IS_LIQUIDATION_TRADE = new BooleanTagDescription("is_liquidation_trade", 7365);
    public static final StringTagDescription EXIT_STRATEGY_CHART_DESCRIPTION = new StringTagDescription("exit_strategy_chart_description", 7364);
    public static final BooleanTagDescription ALLOW_DUPLICATE_OPPOSITE = new BooleanTagDescription("allow_duplicate_opposite", 7828);
    public static final BooleanTagDescription IS_PHYSICAL_DELIVERY_CONTRACT = new BooleanTagDescription("is_physical_delivery_contract", 7740);
    public static final BooleanTagDescription SWAP_ALLOWED = new BooleanTagDescription("swap_allowed", 7742);
    public static final StringTagDescription SWAP_SYMBOL = new StringTagDescription("swap_symbol", 7959);
    public static final DoubleTagDescription FX_QUANTITY = new DoubleTagDescription("cash_quantity_value", 7382);
    public static final BooleanTagDescription CONVERSION_ORDER = new BooleanTagDescription("conversion_order", 7383);
    public static final StringTagDescription REUTERS2_CD_SECTIONS = new StringTagDescription("reuters2_cd_sections", 7312);
    public static final BooleanTagDescription UNSUBSCRIBE_FLAG = new BooleanTagDescription("unsubscribe_flag", 7384);
    public static final BooleanTagDescription IBOT_START_ACTION = new BooleanTagDescription("ibot_start_action", 7062);
    public static final StringTagDescription FUND_CLASSIFICATION_DETAILS = new StringTagDescription("fund_classification_details", 7411);
    public static final StringTagDescription FUND_TOTAL_NET_EXPENSE = new StringTagDescription("fund_total_net_expense", 7438);
    public static final StringTagDescription LINK_ID = new StringTagDescription("link_id", 7492);

    public static final BooleanTagDescription IMPACT_TRADE_ELIGIBLE = new BooleanTagDescription("impact_trade_eligable", 7744);

    public static final FixTags.StringTagDescription MARGIN = new StringTagDescription("margin", 7764);

    public static final FixTags.BooleanTagDescription ALGO_ELIGIBLE = new FixTags.BooleanTagDescription("algo_eligible", 7729);
    public static final FixTags.StringTagDescription INCLUDE_ALGOS = new FixTags.StringTagDescription("include_algos", 7730);
    public static final FixTags.BooleanTagDescription ADD_DESCRIPTION = new FixTags.BooleanTagDescription("add_description", 7731);
    public static final FixTags.BooleanTagDescription ADD_PARAMS = new FixTags.BooleanTagDescription("add_params", 7732);
    public static final FixTags.StringTagDescription ALGO_STRATEGY = new StringTagDescription("algo_strategy", 7733);
    public static final FixTags.StringTagDescription ALGO_STRATEGY_PARAMATERS = new StringTagDescription("algo_strategy_parameters", 7734);

    public static final StringTagDescription CCP_SESSION_ID = new StringTagDescription("ccp_session_id", 8035);


    public static final StringTagDescription EXTERNAL_POSITION_HOLDER =
            new StringTagDescription("external_position_holder", 7769, 2);
    public static final StringTagDescription DIRECTED_EXCHANGE =
            new StringTagDescription("directed_exchange", 7996, 2);
    public static final StringTagDescription CONTRACT_CLARIFICATION_TYPE =
            new StringTagDescription("contract_clarification_type", 7770, 2);
    public static final StringTagDescription CONTRACT_CLARIFICATION_ORIGIN =
            new StringTagDescription("contract_clarification_origin", 7774);
    public static final LongTagDescription CONTRACT_CLARIFICATION_LAST_TIMESTAMP =
            new LongTagDescription("contract_clarification_last_timestamp", 7772);
    public static final StringTagDescription SHORTABLE_SHARES =
            new StringTagDescription("shortable_shares", 7636);
    public static final IntTagDescription SHORTABLE_SHARES_RAW =
            new IntTagDescription("shortable_shares_raw", 7955);
    public static final StringTagDescription EXCHANGE_LOCATION_ICON =
            new StringTagDescription("exchange_location_icon", 7986, 2);
    public static final StringTagDescription ASSET_CLASS =
            new StringTagDescription("asset_class", 7987, 2);
    public static final StringTagDescription EXCHANGE_LOCATION =
            new StringTagDescription("exchange_location", 7988, 2);
    public static final StringTagDescription MARGIN_COMBINED =
            new StringTagDescription("margin_combined", 7990);
    public static final StringTagDescription QUOTE_INFO_AND_PERMISSIONS =
            new StringTagDescription("quote_info_and_permissions", 7991);
    public static final StringTagDescription AVAILABLE_CASH_CURRENCY =
            new StringTagDescription("available_cash_currency", 7780);
    public static final StringTagDescription AVAILABLE_CASH_BALANCE =
            new StringTagDescription("available_cash_balance", 7778);
    public static final BooleanTagDescription AVAILABLE_CASH_ESTIMATED =
            new BooleanTagDescription("available_cash_estimated", 7779);
    public static final StringTagDescription PRICE_SCALE =
            new StringTagDescription("price_scale", 7765);
    public static final StringTagDescription MINMOV =
            new StringTagDescription("minmov", 7766);
    public static final StringTagDescription MINMOV2 =
            new StringTagDescription("minmov2", 7767);
    public static final StringTagDescription IMPLIED_VOLATILITY_MKT =
            new StringTagDescription("ImpliedVolatility", 7633);
    public static final StringTagDescription CONTRACT_DETAILS_SECTIONS_4 =
            new StringTagDescription("contract_details4_sections", 7872);
    public static final StringTagDescription OPTION_EXERCISE_SHORT_DESCRIPTION =
            new StringTagDescription("option_exercise_short_description", 7875);
    public static final StringTagDescription OPTION_EXERCISE_EXPIRATION =
            new StringTagDescription("option_exercise_expiration", 7876);

    public static final StringTagDescription PROFIT_PROBABILITY =
            new StringTagDescription("profit_probability", 7703);
    public static final StringTagDescription MAX_LOSS =
            new StringTagDescription("max_loss", 7726);
    public static final StringTagDescription BREAK_EVEN =
            new StringTagDescription("break_even", 7695);
    public static final StringTagDescription MAX_RETURN =
            new StringTagDescription("max_return", 7694);
    public static final StringTagDescription BREAK_EVEN_PERCENTAGE =
            new StringTagDescription("break_even_percentage", 7879);
    public static final StringTagDescription BREAK_EVEN_SELL =
            new StringTagDescription("break_even_sell", 7880);
    public static final StringTagDescription PROFIT_PROBABILITY_SELL =
            new StringTagDescription("profit_probability_sell", 7881);
    public static final StringTagDescription BREAK_EVEN_PERCENTAGE_SELL =
            new StringTagDescription("break_even_percentage_sell", 7882);

    public static final BooleanTagDescription IS_EVENT_TRADING = new BooleanTagDescription("is_event_trading", 7878);

    public static final BooleanTagDescription FORCE_ORDER_PREVIEW = new BooleanTagDescription("force_order_preview", 7985);
    public static final StringTagDescription MARKET_TRADING_HOUR_STATUS = new StringTagDescription("market_trading_hour_status", 7894);
    
    public static final FixTags.IntTagDescription EUCOSTS_STATS = new FixTags.IntTagDescription("eucosts_stats", 7895);
    public static final FixTags.IntTagDescription EUCOSTS_TIMEOUT = new FixTags.IntTagDescription("eucosts_timeout", 7896);

    public static final LongTagDescription MARKET_TIME_TILL_CLOSE = new LongTagDescription("market_time_till_close", 7898);
    public static final LongTagDescription MARKET_TIME_TILL_OPEN = new LongTagDescription("market_time_till_open", 7910);

    public static final BooleanTagDescription ALLOW_IN_CONDITIONAL_ORDERS = new BooleanTagDescription("allow_in_conditional_orders", 7984);

    public static final BooleanTagDescription CAN_SHOW_TAXLOTS = new BooleanTagDescription("can_show_taxlots", 7900);
    public static final StringTagDescription CONIDEX_FLIPPED = new StringTagDescription("conidex_flipped", 7901);
    public static final BooleanTagDescription US_OVERNIGHT_TRADING = new BooleanTagDescription("us_overnight_trading", 7902);
    public static final StringTagDescription RELATED_POSITIONS_ALL_DATA = new StringTagDescription("related_positions_all_data", 7903);
    public static final StringTagDescription RECURRING_IN_PRIMARY_ACC = new StringTagDescription("recurring_inv_primary_acc", 7911);
    public static final BooleanTagDescription ALLOW_RECURRING_INV = new BooleanTagDescription("allow_recurring_inv", 7912);
    public static final BooleanTagDescription IS_RECURRING_INV = new BooleanTagDescription("is_recurring_inv", 7915);
    public static final BooleanTagDescription LIQ_REFERENCE_ID = new BooleanTagDescription("liq_reference_id", 7916);
    public static final BooleanTagDescription RESTRICT_CHART = new BooleanTagDescription("restrict_chart", 7914);
    public static final BooleanTagDescription OVERNIGHT_ELIGIBLE = new BooleanTagDescription("overnight_eligible", 7919);
    public static final StringTagDescription CLOSE_TRADE_DATE = new StringTagDescription("close_trade_date", 7924);
    public static final BooleanTagDescription WHATIF_WITH_PDF = new BooleanTagDescription("whatif_with_pdf", 7927);
    public static final BooleanTagDescription HIDE_HEADER = new BooleanTagDescription("hide_header", 7941);
    public static final BooleanTagDescription PENDING_FUND = new BooleanTagDescription("pending_fund", 7947);
    
    public static final StringTagDescription PARENT_LIPPER_ID = new StringTagDescription("parent_lipper_id", 7980);
    public static final StringTagDescription FUND_EXCHANGE_TYPE = new StringTagDescription("fund_exchange_type", 7979);

    public static final FixTags.JsonStringTagDescription ORDER_JSON_PAYLOAD = new FixTags.JsonStringTagDescription("order_json", 7952);

    static {
        // Static initializers run in textual order and this block follows every constant, so none
        // of the descriptors it reads is still null. The map is filled privately and exposed only
        // through the read-only wrapper.
        final Map accordance = new HashMap();
        accordance.put(LEG_CONIDEX, CONIDEX);
        accordance.put(LEG_FORMATTED_POSITION, FORMATTED_POSITION);
        accordance.put(LEG_POSITION, POSITION);
        // Leg contract descriptions map to CONTRACT_DESCRIPTION_2 specifically. The other three
        // CONTRACT_DESCRIPTION constants have no leg counterpart in this map.
        accordance.put(LEG_CONTRACT_DESCRIPTION, CONTRACT_DESCRIPTION_2);
        accordance.put(LEG_SYMBOL, SYMBOL);
        // COMBO_LEG_SECTYPE is the only key here whose constant name does not start with LEG_, yet
        // it is mapped like the others, to SEC_TYPE.
        accordance.put(COMBO_LEG_SECTYPE, SEC_TYPE);
        
        // Callers receive only this wrapper, so the underlying HashMap cannot be changed after
        // class initialization.
        LEG_DETAILS_FIELDS_ACCORDANCE_MAP = Collections.unmodifiableMap(accordance);
    }
    
    
    /**
     * Returns null when the WebAppColumnsDescriptorWrapper singleton is absent or does not know
     * the id. Otherwise it builds a string descriptor named by the wrapper. The three-argument
     * constructor registers the result in s_tags, so after the first call findTag returns it and
     * findOrCreateDynamic stops creating new ones. Called directly for an id that already has a
     * registered constant, it would replace that constant in the table.
     */
    public static StringTagDescription createDynamicTagIfKnown(final Integer fid)
    {
        StringTagDescription dynamicTag = null;
        final WebAppColumnsDescriptorWrapper descriptorWrapper = WebAppColumnsDescriptorWrapper.instance();
        // instance() can return null, so the wrapper is checked before use.
        if (descriptorWrapper != null)
        {
            if (descriptorWrapper.isKnownTag(fid))
            {
                // Session tags get type 2, which isOnceTimePerSession reads back as true. Other
                // known tags get type 0, which reads as false.
                boolean isSessionTag = descriptorWrapper.isOneTimeSessionTag(fid);
                final String field = descriptorWrapper.findFieldId(fid);
                // For example, if the wrapper knows id 12345 as a session tag named "x", this line
                // yields StringTagDescription("x", 12345, 2), and the constructor puts it into
                // s_tags under 12345.
                dynamicTag = new StringTagDescription(field, fid.intValue(), isSessionTag ? 2 : 0);
            }
        }
        return dynamicTag;
    }
    
    /**
     * lookup a {@link FixTagDescription} that was registered before using a 
     * given fixid.
     * 
     * Returns NULL if
     *  - tag can not be found
     *  - fid == 35
     */
    public static FixTagDescription findTag(final int fid)
    {
        return findTag(new Integer(fid));
    }

    /**
     * lookup a {@link FixTagDescription} that was registered before using a 
     * given fixid.
     * 
     * Returns NULL
     *  - tag can not be found
     *  - fid == 35
     */
    public static FixTagDescription findTag(final Integer fID)
    {
        final FixTagDescription ret;
        // The null test comes first, so intValue and the Hashtable lookup, which throws on a null
        // key, never see null. Id 35 and ids accepted by FixUtils.isServiceFixTag always yield
        // null here, even if a descriptor was registered under them.
        if ((fID == null) || // just in case
            (fID.intValue() == 35) || // default fix msg type  
          FixUtils.isServiceFixTag(fID)) // head -- trailer
        {
            ret = null;
        }
        else
        {
            // Hashtable matches Integer keys by equals, so a freshly boxed id finds the object
            // stored at registration. The value is cast to FixTagDescription because the table is
            // a raw type.
            ret = (FixTagDescription) s_tags.get(fID);
            if (ret == null)
            {                
                // This second wrapper lookup only decides whether to log. It never creates a
                // descriptor, so a known but unregistered id still returns null.
                final WebAppColumnsDescriptorWrapper descriptorWrapper = WebAppColumnsDescriptorWrapper.instance();
                if ((descriptorWrapper == null) || 
                    (!descriptorWrapper.isKnownTag(fID)))
                {
                    S.err("No FixTag found for id=" + fID);
                }                
            }            
        }
        return ret;
    }

    /**
     * Resolves in two steps: the registry first, then a dynamic descriptor. Because findTag
     * returns null for 35 and for service tags without looking at s_tags, those ids also fall
     * through to createDynamicTagIfKnown, which creates a descriptor only if the wrapper reports
     * the id as known. Returns null when both steps fail.
     */
    public static FixTagDescription findOrCreateDynamic(final Integer fID)
    { 
        FixTagDescription tagDescr = findTag(fID);        
        if (tagDescr == null)
        {
            tagDescr = createDynamicTagIfKnown(fID);    
        } 
        return tagDescr;
    }

    /**
     * A descriptor for fields whose value is plain text. Both building and writing go through
     * mkTag, so subclasses change the stored form by overriding that one method. The readers
     * decode with StringTag.fromStream, keyed by this descriptor's own id.
     */
    public static class StringTagDescription extends FixTagDescription
    {
        /**
         * Passes insert through, so a false argument builds a descriptor that never enters s_tags;
         * the type is 0.
         */
        public StringTagDescription(final String w, final int idx, final boolean insertIntoTable)
        {
            super(w, idx, insertIntoTable);
        }
    
        /**
         * Registers with type 0.
         */
        public StringTagDescription(final String w, final int idx)
        {
            super(w, idx);
        }

        /**
         * Registers with the given type bits; createDynamicTagIfKnown uses this form.
         */
        public StringTagDescription(final String w, final int idx, final int type)
        {
            super(w, idx, type);
        }        
                
        /**
         * Overridden by EmptyStringTagDescription, UnicodeEscapedStringTag and
         * JsonStringTagDescription. fromString and toStream call it, so those overrides also take
         * effect there.
         */
        public FixTag mkTag(final String value)
        {
            return new StringTag(this, value);
        }
        
        /**
         * Reads the value stored under fixId() from the map, with StringTag deciding how the
         * stored text is decoded.
         */
        public String fromStream(final MapIntToString values)
        {
            return StringTag.fromStream(values, fixId());
        }

        /**
         * Passes the extra int argument through to StringTag.fromStream unchanged, together with
         * this descriptor's id.
         */
        public String fromStream(final MapIntToString values, final int i)
        {
            return StringTag.fromStream(values, fixId(), i);
        }
        
        /**
         * Same result as fromStream(bin); it exists so callers can use one get name for both maps
         * and messages.
         */
        public String get(final MapIntToString bin)
        {
            return fromStream(bin);
        }
        
        /**
         * Delegates to mkTag, so the subclass overrides apply to text parsed from a message as
         * well.
         */
        public FixTag fromString(final String value)
        {
            return mkTag(value);
        }
        
        /**
         * Builds a fresh tag on each call and lets that tag append itself to the buffer, so a
         * subclass's mkTag also decides the written form.
         */
        public void toStream(final StringBuffer b, final String val)
        {
            mkTag(val).toStream(b);
        }
        
        /**
         * Returns null when the message holds no tag for this descriptor. Otherwise it casts the
         * stored tag to StringTag and returns its value as a String.
         */
        public String get(final BaseMessage msg)
        {
           final StringTag value = (StringTag)msg.get(this);
           return (value != null)?(String) value.value():null;  
        }
    }

    /**
     * Text descriptor whose tags are EmptyStringTag instances. Only mkTag is overridden, and
     * fromString and toStream reach it through the parent.
     */
    public static class EmptyStringTagDescription extends StringTagDescription
    {
        public EmptyStringTagDescription(final String w, final int idx)
        {
            super(w, idx);
        }

        @Override
        public FixTag mkTag(final String value)
        {
            return new EmptyStringTag(this, value);
        }
    }

    /**
     * Numeric descriptor for fractional values. fromString parses the text, and get and fromStream
     * return a boxed Double, or null when the field is absent.
     */
    public static class DoubleTagDescription extends FixTagDescription
    {
        public DoubleTagDescription(final String w, final int idx)
        {
            super(w, idx);
        }

        /**
         * Accepts null, which fromString passes when the text fails BaseUtils.isNotNull.
         */
        public FixTag mkTag(final Double value)
        {
            return new DoubleTag(this, value);
        }
        
        /**
         * Decoding is left to DoubleTag.fromStream, keyed by this descriptor's id.
         */
        public Double fromStream(final MapIntToString bin)
        {
            return DoubleTag.fromStream(bin, fixId());
        }
        
        /**
         * Text that passes BaseUtils.isNotNull is parsed: "12.5" becomes a DoubleTag holding 12.5,
         * and "abc" throws NumberFormatException. Other text produces a tag holding null.
         */
        public FixTag fromString(final String value)
        {
            return mkTag(BaseUtils.isNotNull(value) ? new Double(Double.parseDouble(value)) : null);
        }
        
        /**
         * Null when the message has no tag for this field; otherwise the stored DoubleTag's value.
         */
        public Double get(final BaseMessage msg)
        {
           final DoubleTag value = (DoubleTag)msg.get(this);
           return (value != null)?(Double) value.value():null;  
        }
    }

    /**
     * A text descriptor that converts values with StringUtils.decodeAndEscapeUnicode before
     * storing them. It inherits the plain StringTag readers.
     */
    public static class UnicodeEscapedStringTag extends StringTagDescription {

        /**
         * Registers with type 0.
         */
        public UnicodeEscapedStringTag(final String w, final int idx) {
            super(w, idx);
        }

        /**
         * Registers with the given type bits; SYMBOL uses this form to pass 2.
         */
        public UnicodeEscapedStringTag(final String w, final int idx, final int type) {
            super(w, idx, type);
        }

        /**
         * Converts first, then lets StringTagDescription wrap the converted text in a StringTag.
         */
        @Override
        public FixTag mkTag(final String value) {
            return super.mkTag(StringUtils.decodeAndEscapeUnicode(value));
        }
    }

    /**
     * A text descriptor for JSON content. Values pass through escapeUnicode before they become
     * tags or are written.
     */
    public static class JsonStringTagDescription extends StringTagDescription
    {
        public JsonStringTagDescription(final String w, final int idx)
        {
            super(w, idx);
        }

        /**
         * Hands the escaped value to the inherited writer, which builds its tag through this
         * class's mkTag.
         */
        @Override
        public void toStream(final StringBuffer b, final String val)
        {
            super.toStream(b, escapeUnicode(val));
        }

        /**
         * Converts with escapeUnicode and then lets the parent build the StringTag.
         */
        @Override
        public FixTag mkTag(final String value)
        {
            return super.mkTag(escapeUnicode(value));
        }

        /**
         * Returns the value unchanged when BaseUtils.isNull accepts it, so FyiUtils.escapeUnicode
         * is never called on such input. Declared final, so subclasses cannot change the
         * conversion.
         */
        public final String escapeUnicode(final String val)
        {
            if (BaseUtils.isNull(val))
            {
                return val;
            }
            else
            {
                return FyiUtils.escapeUnicode(val);
            }
        }


    }

    /**
     * Integer descriptor. Readers return a nullable Integer from get and fromStream, a primitive
     * from intFromStream, or a primitive with a sentinel from getInt.
     */
    public static class IntTagDescription extends FixTagDescription
    {
        /**
         * Registers with the given type bits; PRICE_RENDIRING_HINT and PARTITION_ROW_TYPE pass 2
         * here.
         */
        public IntTagDescription(final String w, final int idx, final int type)
        {
            super(w, idx, type);
        }
               
        /**
         * Registers with type 0.
         */
        public IntTagDescription(final String w, final int idx)
        {
            super(w, idx);
        }

        /**
         * Boxes the primitive so that both mkTag overloads store an Integer in the IntTag.
         */
        public FixTag mkTag(final int value)
        {
            return new IntTag(this, new Integer(value));
        }
        
        /**
         * Accepts null, which fromString passes for text that fails BaseUtils.isNotNull.
         */
        public FixTag mkTag(final Integer value)
        {
            return new IntTag(this, value);
        }

        /**
         * A nullable read: IntTag.fromStream decides what an absent field yields.
         */
        public Integer fromStream(final MapIntToString bin)
        {
            return IntTag.fromStream(bin, fixId());
        }

        /**
         * A primitive read, so how a missing field is represented is decided by
         * IntTag.intFromStream.
         */
        public int intFromStream(final MapIntToString bin)
        {
            return IntTag.intFromStream(bin, fixId());
        }
        
        /**
         * "42" becomes an IntTag holding 42. "4000000000" exceeds the int range and throws
         * NumberFormatException, as does any non-numeric text.
         */
        public FixTag fromString(final String value)
        {
            return mkTag(BaseUtils.isNotNull(value) ? new Integer(Integer.parseInt(value)) : null);
        }
        
        /**
         * Uses the primitive overload of mkTag, so the value is boxed before the tag writes
         * itself.
         */
        public void toStream(final StringBuffer b, final int val)
        {
            mkTag(val).toStream(b);
        }
        
        /**
         * An absent tag yields Integer.MAX_VALUE. Callers must test for that sentinel, and a
         * stored value of 2147483647 cannot be told apart from a missing one.
         */
        public int getInt(final BaseMessage msg)
        {
            final Integer val = get(msg);
            return (val != null)?val.intValue():Integer.MAX_VALUE;
        }

        /**
         * Null when the message has no tag for this field; otherwise the IntTag's value cast to
         * Integer.
         */
        public Integer get(final BaseMessage msg)
        {
            final IntTag value = (IntTag)msg.get(this);
            return (value != null)?(Integer) value.value():null;
        }
    }

    /**
     * Descriptor for fraction values. fromString keeps the original text and mkTag builds from a
     * Number, with FractionTag deciding how the two forms relate.
     */
    public static class FractionTagDescription extends FixTagDescription {

        public FractionTagDescription(final String w, final int idx) {
            super(w, idx);
        }

        /**
         * Passes the raw string straight to FractionTag with no parsing or null check here.
         */
        @Override
        public FixTag fromString(final String value) {
            return new FractionTag(this, value);
        }

        /**
         * Passes null as the third constructor argument, so a tag built from a number carries no
         * accompanying text from this call.
         */
        public FractionTag mkTag(final Number val) {
            return new FractionTag(this,val,null);
        }

        /**
         * Decoding is left to FractionTag.fromStream, keyed by this descriptor's id.
         */
        public Number fromStream(final MapIntToString values) {
            return FractionTag.fromStream(values,fixId());
        }

        /**
         * Returns null both when msg is null and when it holds no tag for this field, so callers
         * need not check msg first.
         */
        public Number get(final BaseMessage msg) {
            final FractionTag value = msg != null ? (FractionTag)msg.get(this) : null;
            return (value != null)?(Number) value.value():null;
        }
        
        /**
         * Unlike get, this method calls msg.get directly, so msg must not be null. It returns null
         * when the field is absent.
         */
        public String getStr(final BaseMessage msg) {
            final FractionTag value = (FractionTag)msg.get(this);
            return value == null ? null : value.strValue();
        }
    }        

    /**
     * Single-character descriptor. fromString converts through
     * AbstractMapIntToString.getCharacter, and the readers return a boxed Character.
     */
    public static class CharacterTagDescription extends FixTagDescription
    {
        public CharacterTagDescription(final String w, final int idx)
        {
            super(w, idx);
        }

        /**
         * Boxes the char so that both overloads store a Character.
         */
        public FixTag mkTag(final char value)
        {
            return new CharacterTag(this, new Character(value));
        }
        
        /**
         * Wraps the given Character as is; fromString passes whatever getCharacter returns.
         */
        public FixTag mkTag(final Character value)
        {
            return new CharacterTag(this, value);
        }
        
        /**
         * Decoding is left to CharacterTag.fromStream.
         */
        public Character fromStream(final MapIntToString bin)
        {
            return CharacterTag.fromStream(bin,fixId());
        }
        
        /**
         * The text-to-char rule lives in AbstractMapIntToString.getCharacter, so this descriptor
         * parses the same way the map helpers do.
         */
        public FixTag fromString(final String value)
        {
            return mkTag(AbstractMapIntToString.getCharacter(value));
        }
        
        /**
         * Null when the message has no tag for this field; otherwise the CharacterTag's value.
         */
        public Character get(final BaseMessage msg)
        {
           final CharacterTag value = (CharacterTag)msg.get(this);
           return (value != null)?(Character) value.value():null;  
        }

        /**
         * Same as fromStream(bin), offered under the get name used by the other descriptors.
         */
        public Character get(final MapIntToString bin)
        {
            return fromStream(bin);
        }        

        /**
         * Boxes the char, builds a tag, and lets the tag append itself to the buffer.
         */
        public void toStream(final StringBuffer b, final char val)
        {
            mkTag(val).toStream(b);
        }
    }    

    /**
     * Text descriptor that stores values as EncodedStringTag. fromString and mkTag are the same
     * operation here.
     */
    public static class EncodedStringTagDescription extends FixTagDescription
    {
        public EncodedStringTagDescription(final String w, final int idx)
        {
            super(w, idx);
        }
                
        /**
         * The encoding behaviour belongs to EncodedStringTag; this method only pairs it with this
         * descriptor.
         */
        public FixTag mkTag(final String value)
        {
            return new EncodedStringTag(this, value);
        }

        public FixTag fromString(final String value)
        {
            return mkTag(value);
        }
    }

    /**
     * Like EncodedStringTagDescription, but it builds EncodedString64Tag instances.
     */
    public static class EncodedStringTag64Description extends FixTagDescription
    {
        public EncodedStringTag64Description(final String w, final int idx)
        {
            super(w, idx);
        }
                
        /**
         * The stored form is decided by EncodedString64Tag.
         */
        public FixTag mkTag(final String value)
        {
            return new EncodedString64Tag(this, value);
        }

        public FixTag fromString(final String value)
        {
            return mkTag(value);
        }
    }

    /**
     * Descriptor for 64-bit integers. It mirrors IntTagDescription, but getting a primitive goes
     * through longFromStream, and there is no sentinel-returning getter.
     */
    public static class LongTagDescription extends FixTagDescription
    {
        public LongTagDescription(final String w, final int idx)
        {
            super(w, idx);
        }

        /**
         * Boxes the primitive so that both mkTag overloads store a Long.
         */
        public FixTag mkTag(final long value)
        {
            return new LongTag(this, new Long(value));
        }
                
        /**
         * Accepts null, which fromString passes for text that fails BaseUtils.isNotNull.
         */
        public FixTag mkTag(final Long value)
        {
            return new LongTag(this, value);
        }
        
        /**
         * A nullable read through LongTag.fromStream.
         */
        public Long fromStream(final MapIntToString bin)
        {
            return LongTag.fromStream(bin,fixId());
        }
        
        /**
         * A primitive read, so what a missing field yields is decided by LongTag.longFromStream.
         */
        public long longFromStream(final MapIntToString bin)
        {
            return LongTag.longFromStream(bin,fixId());
        }
        
        /**
         * "3000000000" parses to a LongTag holding 3000000000. Non-numeric text throws
         * NumberFormatException.
         */
        public FixTag fromString(final String value)
        {
            return mkTag(BaseUtils.isNotNull(value) ? new Long(Long.parseLong(value)) : null);
        }

        /**
         * Same as fromStream(bin), offered under the shared get name.
         */
        public Long get(final MapIntToString bin)
        {
            return fromStream(bin);
        }
        
        /**
         * val is a Long, so the compiler picks mkTag(Long). A null argument therefore reaches
         * LongTag as null instead of being unboxed.
         */
        public void toStream(final StringBuffer b, final Long val)
        {
            mkTag(val).toStream(b);
        }

        /**
         * Null when the message has no tag for this field; otherwise the LongTag's value.
         */
        public Long get(final BaseMessage msg)
        {
           final LongTag value = (LongTag)msg.get(this);
           return (value == null) ? null : (Long) value.value();
        }
    }

    /**
     * Descriptor for byte payloads carried as text. DATA_FLAGS_BASE64 is its only constant in this
     * class.
     */
    public static class LightBytes64TagDescription extends FixTagDescription
    {
        public LightBytes64TagDescription(final String w, final int idx)
        {
            super(w, idx);
        }

        /**
         * Wraps the byte array as given.
         */
        public FixTag mkTag(final byte[] value)
        {
            return new LightBytes64Tag(this, value);
        }

        /**
         * Converts the text to bytes with LightBytes64Tag.fromString before building the tag, so
         * the tag always holds bytes, never the raw text.
         */
        public FixTag fromString(final String value)
        {
            return new LightBytes64Tag(this, LightBytes64Tag.fromString(value));
        }
    }


    /**
     * Common base for all descriptors. It holds the name, id and type bits, registers itself in
     * s_tags from its constructor, and declares fromString as the one parsing hook that subclasses
     * must supply.
     */
    public static abstract class FixTagDescription
    {
        
         /**
          * Bit set passed at construction: 0 by default, 2 for once-per-session fields, and 16 for
          * the leg fields in this class. Callers can read it through type() or directly.
          */
         public final int m_type;
        
        /**
         * Example: type 2 gives 2 & 2 = 2, so true. Type 16 gives 0, so false. A combined type
         * such as 18 would also give true. The test calls type() rather than reading m_type, so a
         * subclass overriding type() changes the answer.
         */
        public boolean isOnceTimePerSession()
        {
            return (type() & 2) > 0; 
        }
        
        /**
         * Registers the descriptor with type 0.
         */
        public FixTagDescription(final String w, final int idx)
        {
            this(w, idx, true);
        }

        /**
         * Registers the descriptor with the given type.
         */
        public FixTagDescription(final String w, final int idx, final int type)
        {
            this(w, idx, type, true);
        }

        /**
         * Uses type 0 and leaves registration to the caller's flag.
         */
        public FixTagDescription(final String w, final int idx, final boolean insert)
        {
            this(w, idx, 0, insert);
        }
        
        /**
         * Every other constructor ends here. The fields are assigned before the table insert, so a
         * descriptor is complete by the time other code can find it in s_tags.
         */
        public FixTagDescription(final String w, final int idx, final int type, final boolean insert)
        {
            m_tag = w;
            m_fixId = idx;
            m_type = type;
            // With insert false, the descriptor is usable but invisible to findTag. The STR twins
            // and SERVER_VERSION rely on this to avoid replacing the registered descriptor for
            // their id.
            if (insert)
            {
                // Publishes this before any subclass constructor body runs. The subclasses here
                // declare no fields of their own, so nothing is missing at that point. An existing
                // entry with the same id is replaced.
                s_tags.put(new Integer(idx), this);
            }
        }
        
       
        /**
         * True when the map has any entry for this id, whatever its value.
         */
        public boolean isSet(final MapIntToString map)
        {
            return map.containsKey(fixId());
        }
        
        
        public String tag()
        {
            return m_tag;
        }
        
        /**
         * For example, USERNAME prints as FixTagDescription[username,7001].
         */
        public String toString()
        {
            return "FixTagDescription[" + m_tag + "," + m_fixId + "]";
        }
        
        /**
         * Reads the raw text for this id through getStr and hands it to the subclass's fromString.
         * A field absent from the map reaches fromString as whatever getStr returns for a missing
         * key.
         */
        public FixTag mkTag(final MapIntToString fix)
        {
            return fromString(fix.getStr(m_fixId));
        }
        
        public int fixId()
        {
            return m_fixId;
        }
        
        
        /**
         * The base answer is true. In this class, only the SERVER_ID constant overrides it.
         */
        public boolean trackDataChange()
        {
            return true;
        }
        
        public int type()
        {
            return m_type;
        }        
        /**
         * The parsing hook each subclass supplies. StringTagDescription and the two Encoded
         * descriptors reuse their mkTag, while the numeric ones parse the text first.
         */
        public abstract FixTag fromString(String value);
                        
        /**
         * Name given at construction, returned by tag() and shown by toString. It is not used for
         * lookups.
         */
        public final String m_tag;
        
        /**
         * Key under which the descriptor is registered and read. All the fromStream helpers pass
         * this value.
         */
        public final int m_fixId;        
    }

    /**
     * Descriptor for flags. fromString uses AbstractMapIntToString.getBool, and readers return a
     * nullable Boolean, except isTrue, which returns a primitive.
     */
    public static class BooleanTagDescription extends FixTagDescription
    {
        public BooleanTagDescription(final String w, final int idx)
        {
            super(w, idx);
        }

        /**
         * Boxes the primitive so that both overloads store a Boolean.
         */
        public FixTag mkTag(final boolean value)
        {
            return new BooleanTag(this, new Boolean(value));
        }
        
        /**
         * Wraps the given Boolean as is; fromString passes whatever getBool returns.
         */
        public FixTag mkTag(final Boolean value)
        {
            return new BooleanTag(this, value);
        }

        /**
         * Decoding is left to BooleanTag.fromStream and may return null for a missing field, which
         * isTrue handles.
         */
        public Boolean fromStream(final MapIntToString bin)
        {
            return BooleanTag.fromStream(bin,fixId());
        }

        /**
         * Collapses null to false. Callers cannot tell an absent flag from an explicit false
         * through this method; fromStream keeps that difference.
         */
        public boolean isTrue(final MapIntToString bin)
        {
            final Boolean res = fromStream(bin);
            return (res == null) ? false : res.booleanValue();
        }

        /**
         * The text-to-boolean rule is AbstractMapIntToString.getBool, so this descriptor matches
         * how the map helpers read flags.
         */
        public FixTag fromString(final String value)
        {
            return mkTag(AbstractMapIntToString.getBool(value));
        }

        /**
         * Null when the message has no tag for this field; otherwise the BooleanTag's value.
         */
        public Boolean get(final BaseMessage msg)
        {
            final BooleanTag value = (BooleanTag)msg.get(this);
            return (value == null) ? null : (Boolean) value.value();
        }

        /**
         * Boxes the primitive, builds a tag and lets the tag append itself to the buffer.
         */
        public void toStream(final StringBuffer b, final boolean val)
        {
            mkTag(val).toStream(b);
        }
    }
}
