/*
 * Defines the integer ids of market data fields and keeps two lookup tables for them.
 * ALL_MARKET_FIELDS maps an id to the MktDataField instance built for it and is filled as
 * instances are constructed. ALL_MARKET_FIELDS_DEBUG maps an id to the name of the constant that
 * holds it and is filled once by reflection when the class loads. getOrCreateField hands out the
 * registered instance for an id, creating and registering one on first request, and isChanged
 * compares two flag collections regardless of order. Every instance also takes a sequence number
 * from a class-wide counter.
 */
package mktdata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import utils.S;

/**
 * Each instance pairs one field id with a name through the IntFlagMask constructor. The Integer
 * constants below are the ids; their values are sparse and not declared in numeric order, so
 * fields must be looked up by value rather than by position.
 */
public class MktDataField extends IntFlagMask {

    public static final Integer LAST_PRICE = 0; // Last Market price
    public static final Integer CHANGE_PRICE = 1;
    public static final Integer CHANGE_PERCENT = 2;
    public static final Integer BID_SIZE = 3; // Max buy volume
    public static final Integer BID_PRICE = 4; // Buy
    public static final Integer ASK_SIZE = 5; // Max sell volume
    public static final Integer ASK_PRICE = 6; // Sell
    public static final Integer VOLUME = 7; // Volume
    public static final Integer VOLUME_RAW = 464; // Volume with no abbreviations or suffix
    public static final Integer HIGH = 8; // Day high
    public static final Integer LOW = 9; // Day low
    public static final Integer POSITION = 10;
    public static final Integer MARKET_VALUE = 11;
    public static final Integer AVERAGE_PRICE = 12;// Avg Cost
    public static final Integer UNREALIZED_PNL = 13;
    /**
     * Holds the fourteen ids 0 through 13. It is a mutable ArrayList, so anything added to it at
     * runtime is seen by every user; VOLUME_RAW is not part of it.
     */
    public static final List<Integer> ALL_REALTIME = new ArrayList<>
            (Arrays.asList(LAST_PRICE, CHANGE_PRICE, CHANGE_PERCENT, BID_SIZE, BID_PRICE, ASK_SIZE, ASK_PRICE, VOLUME,
                    HIGH, LOW, POSITION, MARKET_VALUE, AVERAGE_PRICE, UNREALIZED_PNL)
            );

    //string data
    public static final Integer SYMBOL = 14;
    public static final Integer CONTRACT_DESCRIPTION_1 = 15;
    public static final Integer CONTRACT_DESCRIPTION_2 = 16;
    public static final Integer COMPANY_NAME = 17;
    public static final Integer SEC_TYPE = 18;
    public static final Integer LISTING_EXCHANGE = 19;
    public static final Integer OI_ORDER_SUBTYPE = 20; //order subtype for open internet order if present
    /**
     * Reuses id 0, the same value as LAST_PRICE, so subscribing to either subscribes to both. In
     * ALL_MARKET_FIELDS_DEBUG, key 0 keeps whichever of the two names reflection reaches last, and
     * getDeclaredFields returns fields in no specified order.
     */
    public static final Integer MARKET_DATA_AVAILABILITY = LAST_PRICE;
    public static final Integer AVAILABLE_CHART_PERIODS = 23;
    public static final Integer SCAN_DATA = 27;
    public static final Integer INDUSTRY = 28;
    public static final Integer CATEGORY = 29;
    public static final Integer AVG_DAILY_VOLUME = 30;
    public static final Integer OPT_IMPL_VOL = 31;
    public static final Integer HISTORIC_VOL = 32;
    public static final Integer PCRATIO = 33;
    public static final Integer DIVIDEND = 34;
    public static final Integer DIVIDEND_YIELD = 35;
    public static final Integer EX_DATE = 36;
    public static final Integer MARKETCAP = 37;
    public static final Integer PE = 38;
    public static final Integer EPS = 39;
    public static final Integer COST_BASIS = 40;
    public static final Integer HIGH_52_WEEK = 41;
    public static final Integer LOW_52_WEEK = 42;
    public static final Integer OPEN = 43;
    public static final Integer CLOSE = 44;
    public static final Integer FORMATTED_POSITION = 45;
    public static final Integer PRICE_RENDIRING_HINT = 46; //this value hints how to format/display price, e.g. sub-dollar bonds
    public static final Integer FORMATTED_UNREALIZED_PNL = 47;
    public static final Integer WIDE_PRICE_ATTRIBUTES = 48;
    public static final Integer EXPIRY_TYPE = 49;
    public static final Integer COMBO_CAPABILITIES = 50;
    public static final Integer CONTRACT_DESCRIPTION_4 = 51;

    public static final Integer CONTRACT_RESEARCH_CAPABILITY = 53; //0 = not available, 1 = external research, 2 = internal research, -1 = cant provide research for this contract;
    public static final Integer DAILY_PNL = 54;
    public static final Integer REALIZED_PNL = 56;
    public static final Integer UNREALIZED_PNL_PERC = 57;
    public static final Integer LEG_DETAILS = 58;
    public static final Integer TICKER = 59;
    public static final Integer CALENDAR_DAYS_TO_LTD = 60;
    public static final Integer SSO_SERVICE_PARAMS = 64;
    public static final Integer DELTA_GREEK = 65; //greek value
    public static final Integer GAMMA_GREEK = 66;
    public static final Integer VEGA_GREEK = 67;
    public static final Integer THETA_GREEK = 68;

    public static final Integer ASK_NBBO_EXCHANGE_CODES = 69;
    public static final Integer BID_NBBO_EXCHANGE_CODES = 70;
    public static final Integer LAST_NBBO_EXCHANGE_CODES = 71;
    public static final Integer LAST_SIZE = 72;
    public static final Integer BBO_EXCHANGE_MAP = 73;

    public static final Integer OPTION_EXERCISE_IN_THE_MONEY = 74;

    public static final Integer TOTAL_BENEFITS = 76;
    public static final Integer OPTIMAL_ACTION = 77; //-1 wait, 1 exercise, 2 - take profit, 3 - expire
    public static final Integer OPTION_EXERCISE_ZIGZAG = 78;
    public static final Integer VWAP = 79;

    public static final Integer IV_LAST_HIST_VOL_PCT = 80;
    public static final Integer PUT_CALL_INTEREST = 81;
    public static final Integer PUT_CALL_VOLUME = 82;
    public static final Integer HISTORICAL_VOL_PCT = 83;
    public static final Integer HISTORICAL_VOL_CLOSE_PCT = 84;
    public static final Integer OPT_VOLUME = 85;
    public static final Integer OPT_VOLUME_CHANGE_PCT = 86;
    public static final Integer IN_THE_MONEY = 87; //'y' or 'n' or other string
    public static final Integer IV_LAST = 88;
    public static final Integer IV_CLOSE = 89;
    public static final Integer IV_CHANGE = 90;

    public static final Integer RELATED_POSITIONS = 91;
    public static final Integer IV_FOR_EXPIRY = 92;

    public static final Integer MID_PRICE = 93;

    public static final Integer DAYS_TO_EXPIRATION = 94;
    public static final Integer TIME_VALUE_PERCENT = 95;
    public static final Integer PARTIAL_CLOSE_COMBO_POSITION = 96; //'y' or 'n'
    public static final Integer SHORTABLE_SHARES = 97;
    public static final Integer SHORTABLE_SHARES_RAW = 618;
    public static final Integer IMPLIED_VOLATILITY = 98;

    public static final Integer MARK_PRICE = 100;
    public static final Integer OPEN_INTEREST = 102;
    public static final Integer PCT_MARKET_VALUE = 103;

    public static final Integer UNDERLYING_CONID = 135;
    public static final Integer MAX_RETURN = 157;
    public static final Integer BREAK_EVEN = 158;
    public static final Integer FUT_OPEN_INTEREST = 160;
    public static final Integer LAST_YIELD = 161;
    public static final Integer YIELD_BID = 163;
    public static final Integer YIELD_ASK = 164;

    public static final Integer CURRENCY = 162;
    public static final Integer ORGANIZATION_TYPE = 165;
    public static final Integer DEBT_CLASS = 166;
    public static final Integer BOND_RATING = 167;
    public static final Integer STATE_CODE = 168;
    public static final Integer BOND_TYPE = 169;
    public static final Integer ISIN = 170;
    public static final Integer BOND_FIXED_DATA = 171;

    public static final Integer LAST_TRADING_DATE = 172;
    public static final Integer ISSUE_DATE = 173;
    public static final Integer MAX_LOSS = 175;
    public static final Integer PROFIT_PROBABILITY = 177;
    public static final Integer MULTIPLIER = 181;
    public static final Integer SPREAD = 182;
    public static final Integer TRADING_INELIGIBILITY_REASONS = 183;
    public static final Integer CAN_BE_TRADED = 184;

    public static final Integer CAN_CLOSE_POSITION = 185;
    public static final Integer BOND_REPORT = 180;
    public static final Integer POSITION_CONTEXT = 186;
    public static final Integer SHOW_POSITION_CONTEXT = 224;
    public static final Integer BASE_VALUE_CONVERSION = 228;
    public static final Integer REUTERS2_CD_SECTIONS = 230;

    public static final Integer DAILY_PNL_PCT = 231;

    public static final Integer IS_ZERO_COMMISSION_SECURITY = 249;
    public static final Integer FUND_CLASSIFICATION_DETAILS = 253;
    public static final Integer FUND_TOTAL_NET_EXPENSE = 280;
    public static final Integer EXIT_STRATEGY_TOOL_AVAILABILITY = 424;
    public static final Integer ESTIMATED_PRICE_RANGE_AVAILABILITY = 426;
    public static final Integer MARKET_VALUE_LONG = 432;

    public static final Integer COMPLIANCE_ANNOTATION = 437;

    public static final Integer ULTIMATE_UNDERLYING_CONID = 447;

    public static final Integer IMPACT_EFFECT = 448;
    public static final Integer IMPACT_FLAG = 450;
    public static final Integer IS_PHYSICAL_DELIVERY_CONTRACT = 451;
    public static final Integer SWAP_ALLOWED = 453;
    public static final Integer IMPACT_TRADE_ELIGIBLE = 455;
    public static final Integer OPEN_52_WEEK = 456; //for showing color in record view

    public static final Integer MARGIN = 465;
    public static final Integer HAS_TRADING_PERMISSION = 469;
    public static final Integer EXTERNAL_POSITION_HOLDER = 470;
    public static final Integer CONTRACT_CLARIFICATION_TYPE = 471;
    public static final Integer QUOTE_INFO_AND_PERMISSIONS = 472;
    public static final Integer MARGIN_COMBINED = 473;
    public static final Integer EXCHANGE_LOCATION = 474;
    public static final Integer ASSET_CLASS = 475;
    public static final Integer EXCHANGE_LOCATION_ICON = 476;
    public static final Integer ASX_PRODUCT_DATA = 477;
    public static final Integer DIRECTED_EXCHANGE = 478;

    /**
     * Declared here although its value 101 lies between MARK_PRICE and OPEN_INTEREST; declaration
     * order has no effect because every lookup goes by value.
     */
    public static final Integer FEE_RATE = 101;
    public static final Integer EXCHANGE_TIMEZONE = 617;

    public static final Integer AVAILABLE_PRICE_TRIGGER_METHOD_IDS = 650;

    public static final Integer FINANCIAL_LENS_ALIGNMENT = 479;
    public static final Integer FINANCIAL_LENS_FLAGS = 480;

    public static final Integer PRICE_SCALE = 466;
    public static final Integer MINMOV = 467;
    public static final Integer MINMOV2 = 468;
    public static final Integer CONTRACT_DETAILS_SECTIONS_4 = 561; //overnight/extended or pre/post trading reasons
    public static final Integer OPTION_EXERCISE_SHORT_DESCRIPTION = 562;
    public static final Integer OPTION_EXERCISE_EXPIRATION = 563;
    public static final Integer UTILIZATION = 564;
    public static final Integer IS_EVENT_TRADING = 565;
    public static final Integer BREAK_EVEN_PERCENTAGE = 566;
    public static final Integer BREAK_EVEN_NEG = 567;
    public static final Integer PROFIT_PROBABILITY_SELL = 568;
    public static final Integer BREAK_EVEN_PERCENTAGE_SELL = 569;
    public static final Integer LISTING_EXCHANGE_ONLY = 570;
    public static final Integer MARKET_TRADING_HOUR_STATUS = 572;
    public static final Integer MARKET_TIME_TILL_CLOSE = 573;
    public static final Integer CONIDEX_FLIPPED = 575;
    public static final Integer CAN_SHOW_TAXLOTS = 577;
    public static final Integer ALLOW_IN_CONDITIONAL_ORDERS = 579;
    public static final Integer US_OVERNIGHT_TRADING = 578;
    public static final Integer RELATED_POSITIONS_ALL = 580;
    public static final Integer MARKET_TIME_TILL_OPEN = 586;
    public static final Integer ALLOW_RECURRING_INV = 589;
    public static final Integer RESTRICT_CHART = 590;
    public static final Integer FUTURES_EXCHANGES = 591;
    public static final Integer CLOSE_TRADE_DATE = 602;
    public static final Integer PARENT_LIPPER_ID = 615;
    public static final Integer FUND_EXCHANGE_TYPE = 616;

    /**
     * Raw map from Integer id to MktDataField, written by the constructor rather than by the
     * static block. It holds only ids for which an instance has been created, including dynamic
     * ones, and a second instance with the same id replaces the first.
     */
    public static final HashMap ALL_MARKET_FIELDS = new HashMap();
    /**
     * Raw map from Integer id to constant name, read only by resolveFieldNameByValue; dynamically
     * created ids never appear in it.
     */
    public static final HashMap ALL_MARKET_FIELDS_DEBUG;

    static {
        ALL_MARKET_FIELDS_DEBUG = new HashMap();

        // The block sits after every constant, so all of them are already assigned when
        // field.get(null) reads them. Only fields that are public, static, final and of type
        // Integer are kept, which excludes ALL_REALTIME, the two maps and the int counter
        // s_counter.
        Field[] mdFields = MktDataField.class.getDeclaredFields();
        for (Field field : mdFields) {
            if (field.getType().equals(Integer.class)) {
                int mod = field.getModifiers();
                if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod)) {
                    try {
                        // field.get(null) works because the fields are static, so no instance is
                        // needed as the receiver.
                        ALL_MARKET_FIELDS_DEBUG.put(field.get(null), field.getName());
                    } catch (IllegalAccessException ex) {
                        // A failed read is only logged, and that constant is left out of the debug
                        // map; loading the class still succeeds.
                        S.debug("Can't get value of market data field " + field.getName() + " due IllegalAccessException");
                    }
                }
            }
        }
    }

    /**
     * Registration in ALL_MARKET_FIELDS is a side effect of construction. Any new MktDataField,
     * including one built elsewhere with an id that is already registered, becomes the instance
     * that later lookups return for that id.
     */
    public MktDataField(Integer flag, String name) {
        super(flag, name);
        ALL_MARKET_FIELDS.put(flag, this);
    }

    /**
     * Looks the id up in ALL_MARKET_FIELDS and, when nothing is registered, builds a field named
     * dynamic_field_ plus the id. Because the constructor registers it, a second call with the
     * same id returns that same object: id 999 first yields a new dynamic_field_999, and every
     * later call for 999 gets it back.
     */
    public static MktDataField getOrCreateField(Integer flag) {
        final MktDataField field = (MktDataField) ALL_MARKET_FIELDS.get(flag);
        return field == null ? new MktDataField(flag, "dynamic_field_" + flag) : field;
    }

    /**
     * Compares the flag collections of two holders; both holders must be non-null, since flags()
     * is called on each directly.
     */
    public static boolean isChanged(FlagsHolder old, FlagsHolder n) {
        return isChanged(old.flags(), n.flags());
    }

    /**
     * Returns false when S.isNull holds for both, and true when it holds for exactly one.
     * Otherwise it returns true when the sizes differ or either side has an element the other
     * lacks; element order is ignored.
     */
    public static boolean isChanged(Collection old, Collection n) {
        if (S.isNull(old) && S.isNull(n)) {
            return false;
        }

        boolean isChanged = S.isNull(old) ^ S.isNull(n);
        if (!isChanged) {
            // Duplicates count only through size. [1, 2] against [2, 1] is unchanged, and [1, 1,
            // 2] against [1, 2, 2] is also reported as unchanged, because the sizes match and each
            // contains all of the other.
            isChanged = old.size() != n.size() || !old.containsAll(n) || !n.containsAll(old);
        }

        return isChanged;
    }

    /**
     * The int is boxed to an Integer key; a value with no matching constant, such as a dynamic id,
     * gives null.
     */
    public static String resolveFieldNameByValue(int val) {
        return (String) ALL_MARKET_FIELDS_DEBUG.get(val);
    }

    /**
     * Class-wide sequence source starting at 0; each call to count returns its current value and
     * then adds one.
     */
    public static int s_counter = 0;

    public int count() {
        return s_counter++;
    }

    /**
     * Assigned by the field initializer, which runs after the IntFlagMask constructor and before
     * the constructor body registers the instance. The first MktDataField created gets 0, the next
     * gets 1, and so on, with dynamic fields counted too.
     */
    public int m_number = count();

}
