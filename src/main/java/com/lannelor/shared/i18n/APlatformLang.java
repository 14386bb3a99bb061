/*
 * Turns language keys from CL into display text by mapping each key to a boxed R.string resource
 * id and passing that id to L.getString. A static block fills s_map once, when the class is
 * initialized. Each of the four interface methods sends its key to either s_map or
 * s_serverLanguageTags, then to one of two shared lookup helpers. A missing key gives null, and
 * only the helper that takes replacements also reports the miss through S.err. Both tables are
 * static, so every instance reads the same data and holds no state of its own.
 */
package com.lannelor.shared.i18n;

import com.lannelor.shared.R;

import java.util.HashMap;
import java.util.Map;

import lang.CL;
import lang.IPlatformLang;

import utils.S;

/**
 * Instances carry no fields of their own, so any two instances return the same text for the same
 * key and arguments.
 */
public final class APlatformLang implements IPlatformLang {
    /**
     * Raw map from a CL key to an Integer resource id, shared by all instances. The static block
     * relies on autoboxing to store each int R.string id as an Integer. A key is found only if it
     * is equal, by equals and hashCode, to one of the CL constants put below.
     */
    public static final Map s_map = new HashMap();
    /**
     * Table read only by getByServerLanguageTag. Its values must also be Integer, because the
     * shared helpers cast every value they find to Integer.
     */
    public static final Map s_serverLanguageTags = new HashMap();

    /**
     * Passing s_map as the second argument resolves to get(String, Map), not to the varargs
     * overload, because Java tries fixed-arity methods first. A miss therefore returns null
     * without calling S.err. For example, get(CL.BUY) finds the boxed R.string.BUY and returns
     * L.getString of its int value.
     */
    @Override
    public String get(String key) {
        return get(key, s_map);
    }

    /**
     * A call with only a key resolves to get(String) instead of this method. A call whose single
     * extra argument is a Map resolves to get(String, Map), so that Map is taken as the table and
     * not as a replacement. The replacements array itself is passed on, because an Object[] in the
     * varargs position matches without being wrapped again.
     */
    @Override
    public String get(String key, final Object... replacements) {
        return get(key, s_map, replacements);
    }

    /**
     * Works the same way as get(String) but searches s_serverLanguageTags, so a key that exists
     * only in s_map returns null here.
     */
    @Override
    public String getByServerLanguageTag(String key) {
        return get(key, s_serverLanguageTags);
    }

    /**
     * A miss goes through S.err with a message that names the key but not which of the two tables
     * was searched.
     */
    @Override
    public String getByServerLanguageTag(String key, final Object... replacements) {
        return get(key, s_serverLanguageTags, replacements);
    }

    /**
     * Every value in the map must be an Integer resource id; the result is null exactly when the
     * key has no entry or is mapped to null.
     */
    public final String get(final String key, final Map map) {
        // If a stored value is not an Integer, this cast throws ClassCastException rather than
        // returning null.
        final Integer i = (Integer) map.get(key);
        // The null test has to come before intValue, because unboxing a null Integer would throw
        // NullPointerException instead of returning null.
        return i == null ? null : L.getString(i.intValue());
    }

    /**
     * Same lookup as the two-argument helper, but a miss is reported before null is returned, and
     * a hit passes the replacements along with the id.
     */
    public final String get(final String key, final Map map, final Object... replacements ) {
        final Integer i = (Integer) map.get(key);
        if (null != i) {
            // The replacements array goes to L.getString as it is; this class neither counts nor
            // checks the arguments against the resource.
            return L.getString( i.intValue(), replacements);
        }

        // This line is reached only on a miss, so the message is the one sign that a CL key has no
        // entry in the searched table.
        S.err("APlatformLang: failed to find Android resource ID for key=" + key);

        // Callers get null, not an exception, when the key is absent, and must handle that case
        // themselves.
        return null;
    }

    static {
        // The block runs once, during class initialization. It runs after the field initializers
        // above, because static initializers run in textual order, so s_map already exists when it
        // is filled. HashMap.put keeps one value per key, so any key put twice keeps only its last
        // id.
        s_map.put( CL.BALANCES, R.string.BALANCES);

        s_map.put(CL.CLICK_TO_CREATE_SCANNER, R.string.CLICK_TO_CREATE_SCANNER);

        s_map.put( CL.FUNDS, R.string.FUNDS);
        s_map.put( CL.BONDS, R.string.BONDS);
        // Key names and resource names do not always match. CL.LOADING maps to R.string.LOADING_,
        // while CL.LOADING_DOTTED maps to R.string.LOADING, so swapping these lines swaps the text
        // the two keys return.
        s_map.put( CL.LOADING, R.string.LOADING_);
        s_map.put( CL.LOADING_DOTTED, R.string.LOADING);

        s_map.put( CL.MARGINS, R.string.MARGINS);
        s_map.put( CL.MKT_VALUE, R.string.MKT_VALUE);

        s_map.put( CL.SCANNER_NAME, R.string.SCANNER_NAME);

        s_map.put(CL.UNKNOWN, R.string.UNKNOWN);
        s_map.put( CL.NO_DATA, R.string.NO_DATA);
        s_map.put( CL.SORT_BY, R.string.SORT_BY);

        s_map.put( CL.ANY_WATERMARK, R.string.ANY_WATERMARK);

        s_map.put( CL.PRICE, R.string.PRICE);
        s_map.put( CL.PRICE_ALERT, R.string.PRICE_ALERT);
        // CL.TRADE maps to R.string.TRADE_NOUN, so any resource named TRADE is not reached through
        // this key.
        s_map.put( CL.TRADE, R.string.TRADE_NOUN);
        s_map.put( CL.TRADE_ALERT, R.string.TRADE_ALERT);
        s_map.put( CL.MARGIN_CUSHION, R.string.MARGIN_CUSHION);
        s_map.put( CL.MARGIN, R.string.MARGIN);
        s_map.put( CL.UNKNOWN_CONDITION, R.string.UNKNOWN_CONDITION);
        s_map.put( CL.TIME_CONDITION, R.string.TIME_CONDITION);
        s_map.put( CL.VOLUME_CONDITION, R.string.VOLUME_CONDITION);
        s_map.put( CL.PERCENT_CHANGE, R.string.PERCENT_CHANGE);

        s_map.put( CL.TRADING_ACCOUNT, R.string.TRADING_ACCOUNT);
        s_map.put( CL.TWS_ACCOUNT, R.string.TWS_ACCOUNT);
        s_map.put( CL.INSTRUMENT, R.string.INSTRUMENT);
        s_map.put( CL.PnL, R.string.PnL);
        s_map.put( CL.ASSET_CLASS, R.string.ASSET_CLASS);

        s_map.put( CL.DATA_PROCESSING_FAILURE, R.string.DATA_PROCESSING_FAILURE);

        // CL.SEARCH_FOR_SYMBOL is mapped to R.string.SEARCH_QUOTE; a search for the key's own name
        // among the resource names will not find this entry.
        s_map.put( CL.SEARCH_FOR_SYMBOL, R.string.SEARCH_QUOTE);

        s_map.put( CL.HALTED, R.string.HALTED);

        s_map.put( CL.COST, R.string.COST);
        s_map.put( CL.MV, R.string.MV);
        s_map.put( CL.UNRL_PNL, R.string.UNRL_PNL);

        s_map.put( CL.CONNECTING, R.string.CONNECTING_);

        // Several resource ids carry a trailing underscore or a numeric suffix that the key lacks,
        // such as R.string.SERVER_ here and R.string.NEXT_RECONNECT_IN_2 below.
        s_map.put( CL.SERVER, R.string.SERVER_);
        s_map.put( CL.ATTEMPT, R.string.ATTEMPT);
        s_map.put( CL.CONNECTING_SECONDS, R.string.CONNECTING_SECONDS);
        s_map.put( CL.NEXT_RECONNECT_IN, R.string.NEXT_RECONNECT_IN_2);
        s_map.put( CL.INITIAL_RECONNECT, R.string.INITIAL_RECONNECT);

        s_map.put( CL.COMBO, R.string.COMBO);
        s_map.put( CL.OPTION_CHAIN_COMBO_BUILDER, R.string.OPTION_CHAIN_COMBO_BUILDER);
        s_map.put( CL.OPTION_CHAIN_STRATEGY, R.string.OPTION_CHAIN_STRATEGY);
        s_map.put( CL.FUTURES_OPTION_CHAIN_SPREADS, R.string.FUTURES_OPTION_CHAIN_SPREADS);
        s_map.put( CL.STRUCTURED_PRODUCT, R.string.STRUCTURED_PRODUCT);

        s_map.put( CL.COMBO_LEGS, R.string.COMBO_LEGS);

        s_map.put( CL.STK, R.string.STK);
        s_map.put( CL.BUY, R.string.BUY);
        s_map.put( CL.SELL, R.string.SELL);

        s_map.put( CL.BOT, R.string.BOT);
        s_map.put( CL.BOUGHT, R.string.BOUGHT);
        s_map.put( CL.SOLD, R.string.SOLD);
        s_map.put( CL.SLD, R.string.SLD);

        s_map.put( CL.EXERCISE, R.string.EXERCISE);
        s_map.put( CL.EXERCISED, R.string.EXERCISED);

        s_map.put( CL.INVEST, R.string.INVEST);
        s_map.put( CL.DIVEST, R.string.DIVEST);
        s_map.put( CL.REBALANCE_SHORT, R.string.REBALANCE_SHORT);

        s_map.put( CL.INTENT_TO_DELIVER, R.string.INTENT_TO_DELIVER);
        s_map.put( CL.INTENT_TO_RECEIVE, R.string.INTENT_TO_RECEIVE);
        s_map.put(CL.REQUEST_TO_DELIVER, R.string.REQUEST_TO_DELIVER);

        s_map.put( CL.EXCHANGE_POSITION, R.string.EXCHANGE_POSITION);
        s_map.put( CL.EXCHANGED, R.string.EXCHANGED);

        s_map.put( CL.SELECT_ACCOUNT, R.string.SELECT_ACCOUNT);

        // messages
        s_map.put( CL.TOO_MANY_CONTRACTS, R.string.TOO_MANY_CONTRACTS);
        // Entries are grouped only by the comments around them; the order of these puts has no
        // effect on lookup except when the same key is put twice.
        s_map.put( CL.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED);

        s_map.put( CL.BAR, R.string.BAR);
        s_map.put( CL.LINE, R.string.LINE);
        s_map.put( CL.CANDLE, R.string.CANDLE);
        s_map.put( CL.EXPRESS_LOGIN_TITLE_ACTIVE, R.string.EXPRESS_LOGIN_TITLE_ACTIVE);
        s_map.put( CL.EXPRESS_LOGIN_TITLE_NOT_ACTIVE, R.string.EXPRESS_LOGIN_TITLE_NOT_ACTIVE);
        s_map.put( CL.EXPRESS_LOGIN_BODY_ACTIVE, R.string.EXPRESS_LOGIN_BODY_ACTIVE);
        s_map.put( CL.EXPRESS_LOGIN_BODY_NOT_ACTIVE, R.string.EXPRESS_LOGIN_BODY_NOT_ACTIVE);
        s_map.put( CL.EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD, R.string.EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD);
        s_map.put(CL.NO_THANKS, R.string.NO_THANKS);
        s_map.put(CL.LAUNCH_ACCOUNT_MANAGEMENT, R.string.LAUNCH_ACCOUNT_MANAGEMENT);
        s_map.put( CL.ACTIVATE, R.string.ACTIVATE);
        s_map.put( CL.TRADING_LOGIN, R.string.TRADING_LOGIN);
        s_map.put( CL.EXPRESS_LOGIN_ACTIVE, R.string.EXPRESS_LOGIN_ACTIVE);
        s_map.put( CL.ACTIVATING_EXPRESS_LOGIN, R.string.ACTIVATING_EXPRESS_LOGIN);
        s_map.put( CL.EXPRESS_LOGIN_FAILED, R.string.EXPRESS_LOGIN_FAILED);
        s_map.put( CL.TST_LOGIN_FAILED, R.string.TST_LOGIN_FAILED);
        s_map.put( CL.LOGIN_FAILED, R.string.LOGIN_FAILED);
        s_map.put( CL.CONNECTION_LOST, R.string.CONNECTION_LOST);
        s_map.put( CL.UNABLE_TO_ESTABLISH_SECURE_CONNECT, R.string.UNABLE_TO_ESTABLISH_SECURE_CONNECT);
        s_map.put( CL.CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF, R.string.CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF);

        // Each line needs a matching string resource at build time, because R.string fields are
        // generated from the app's resources.
        s_map.put( CL.CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF, R.string.CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF);

        // error messages
        s_map.put( CL.INVALID_QUANTITY, R.string.INVALID_QUANTITY);

        // These entries are ordinary keys like the rest; nothing here treats CL.OR, CL.AND or
        // CL.ANY differently.
        s_map.put( CL.OR, R.string.OR);
        s_map.put( CL.AND, R.string.AND);
        s_map.put( CL.ANY, R.string.ANY);

        // Price Alerts
        s_map.put( CL.DEFAULT, R.string.DEFAULT);
        s_map.put( CL.DOUBLE_BID_ASK, R.string.DOUBLE_BID_ASK);
        s_map.put( CL.LAST, R.string.LAST);
        s_map.put( CL.DOUBLE_LAST, R.string.DOUBLE_LAST);
        s_map.put( CL.BID_ASK, R.string.BID_ASK);
        s_map.put( CL.LAST_OR_BID_ASK, R.string.LAST_OR_BID_ASK);
        s_map.put( CL.MID_POINT, R.string.MID_POINT);

        // token protocol
        s_map.put( CL.INCORRECT_SECURITY_CODE, R.string.INCORRECT_SECURITY_CODE);
        s_map.put( CL.INCORRECT_MOBILE_AUTH_APP_CODE, R.string.INCORRECT_MOBILE_AUTH_APP_CODE);
        s_map.put( CL.SECURE_CODE_CARD_HAS_EXPIRED, R.string.SECURE_CODE_CARD_HAS_EXPIRED);
        s_map.put( CL.CONNECTION_ERROR_MSG, R.string.CONNECTION_ERROR_MSG);
        s_map.put( CL.NO_COVERAGE_MSG, R.string.NO_COVERAGE_MSG);

        // QuoteField vals
        s_map.put( CL.CALL, R.string.CALL);
        s_map.put( CL.PUT, R.string.PUT);

        // Quote status values
        s_map.put( CL.REALTIME, R.string.REALTIME);
        s_map.put( CL.DELAYED, R.string.DELAYED);
        s_map.put( CL.FAUX_DATA, R.string.FAUX_DATA);
        s_map.put( CL.FROZEN, R.string.FROZEN);
        s_map.put( CL.FAILED_BY_TIMEOUT, R.string.FAILED_BY_TIMEOUT);

        // Buy Sell colln
        s_map.put( CL.BUY_, R.string.BUY_);
        s_map.put( CL.SELL_, R.string.SELL_);

        // cancel order at price
        s_map.put( CL.CANCEL_ORDER_AT_PRICE, R.string.CANCEL_ORDER_AT_PRICE);

        // login component messages
        s_map.put( CL.INVALID_USR_OR_PWD, R.string.INVALID_USER_OR_PWD);
        s_map.put( CL.AUTH_ERROR, R.string.AUTH_ERROR);

        s_map.put( CL.DISCONNECTED_BY_CONCURRENT, R.string.DISCONNECTED_BY_CONCURRENT);
        s_map.put( CL.UNKNOWN_ERROR, R.string.UNKNOWN_ERROR);
        s_map.put( CL.NSE_USER_REQUIRES_SSL, R.string.NSE_USER_REQUIRES_SSL);
        s_map.put( CL.UNRLEALIZED_P_L, R.string.UNRLEALIZED_P_L);
        s_map.put( CL.SNAPSHOT, R.string.SNAPSHOT);
        s_map.put( CL.DETAILS, R.string.DETAILS);
        // CL.INCOMPLETE maps to R.string.REALTIME_NON_CONSOLIDATED, so a change to that resource
        // changes the text returned for this key.
        s_map.put( CL.INCOMPLETE, R.string.REALTIME_NON_CONSOLIDATED);
        s_map.put( CL.BOOK_TRADER, R.string.BOOK_TRADER);

        // exit strategy
        s_map.put( CL.EXIT_STRATEGY_TOOL, R.string.EXIT_STRATEGY);

        // option expiration
        s_map.put( CL.LAPSE, R.string.LAPSE);
        s_map.put( CL.ASSIGNED, R.string.ASSIGNED);
        s_map.put( CL.EXPIRED, R.string.EXPIRED);
        s_map.put( CL.AUTOEXERCISE, R.string.AUTOEXERCISE);

        s_map.put( CL.PROD_PAPER_INVALID_CHOICE, R.string.PROD_PAPER_INVALID_CHOICE);
        s_map.put( CL.NO_PAPER_MAPPING, R.string.NO_PAPER_MAPPING);
        s_map.put( CL.MULTIPLE_PAPER_ERROR, R.string.MULTIPLE_PAPER_ERROR);
        s_map.put( CL.PAPER_TRADING_NOT_ALLOWED, R.string.PAPER_TRADING_NOT_ALLOWED);
        s_map.put( CL.UNCONFIRMED_EMAIL, R.string.UNCONFIRMED_EMAIL);

        // CL.PROD_INVALID_FOR_PREVIEW uses the suffixed id R.string.PROD_INVALID_FOR_PREVIEW_2,
        // not an id with the key's exact name.
        s_map.put( CL.PROD_INVALID_FOR_PREVIEW, R.string.PROD_INVALID_FOR_PREVIEW_2);

        s_map.put( CL.FUTURES_SPREAD, R.string.FUTURES_SPREAD);
        s_map.put( CL.FUTURES_OPTION_CHAIN, R.string.FUTURES_OPTION_CHAIN);
        // The key is spelled USR while the resource is spelled USER; both names must stay as they
        // are for the entry to compile.
        s_map.put( CL.INVALID_USR_OR_PWD_RESET_PWD, R.string.INVALID_USER_OR_PWD_RESET_PWD);

        // assets
        s_map.put( CL.STOCK, R.string.STOCK);
        s_map.put( CL.STOCKS, R.string.STOCKS);
        s_map.put( CL.CRYPTO, R.string.CRYPTO);
        s_map.put( CL.FUTURES, R.string.FUTURES);
        s_map.put( CL.OPTIONS, R.string.OPTIONS);
        s_map.put( CL.INDEX, R.string.INDEX);
        s_map.put( CL.INDEXES, R.string.INDEXES);
        s_map.put( CL.FUTURES_OPTIONS, R.string.FUTURES_OPTIONS);
        s_map.put( CL.WARRANT, R.string.WARRANT);
        s_map.put( CL.WARRANTS, R.string.WARRANTS);
        s_map.put( CL.FOREX, R.string.FOREX);
        s_map.put( CL.FOREX_CONTRACTS, R.string.FOREX_CONTRACTS);
        s_map.put( CL.COMMODITY, R.string.COMMODITY);
        s_map.put( CL.COMMODITIES, R.string.COMMODITIES);
        s_map.put( CL.CFDS, R.string.CFDS);
        s_map.put( CL.EVENT_AND_FORECAST_CONTRACTS, R.string.EVENT_AND_FORECAST_CONTRACTS);
        s_map.put( CL.EVENT_CONTRACTS, R.string.EVENT_CONTRACTS);

        // displayed order values
        s_map.put( CL.INVALID, R.string.INVALID);
        s_map.put( CL.NONE, R.string.NONE);
        s_map.put( CL.DAY, R.string.DAY);
        // The short order-duration keys from CL.GTC onward map to resources with longer names, for
        // example CL.GTC to R.string.GOOD_TILL_CANCEL and CL.FOK to R.string.FILL_OR_KILL.
        s_map.put(CL.GTC, R.string.GOOD_TILL_CANCEL);
        s_map.put(CL.GTD, R.string.GOOD_TILL_DATE);
        s_map.put(CL.OPG, R.string.AT_THE_OPENING);
        s_map.put(CL.IOC, R.string.IMMEDIATE_OR_CANCEL);
        s_map.put(CL.DTC, R.string.DAY_TILL_CANCEL);
        s_map.put(CL.GTX, R.string.GOOD_TILL_CROSSING);
        s_map.put(CL.FOK, R.string.FILL_OR_KILL);
        s_map.put(CL.AUC, R.string.AUCTION);
        s_map.put(CL.PAX, R.string.PAX_TIF_DISPLAY_NAME);
        s_map.put( CL.TRAILING, R.string.TRAILING);
        s_map.put( CL.STOP_LIMIT, R.string.STOP_LIMIT);
        s_map.put( CL.STOP, R.string.STOP);
        s_map.put( CL.RELATIVE, R.string.RELATIVE);
        s_map.put( CL.MARKET, R.string.MARKET);
        s_map.put( CL.LIMIT, R.string.LIMIT);
        s_map.put( CL.MARKET_ON_CLOSE, R.string.MARKET_ON_CLOSE);
        // CL.LIMIT_ON_CLOSE maps to R.string.LIMITONCLOSE, which has no underscores, unlike the
        // other resource names nearby.
        s_map.put( CL.LIMIT_ON_CLOSE, R.string.LIMITONCLOSE);
        s_map.put( CL.MARKET_IF_TOUCHED, R.string.MARKET_IF_TOUCHED);
        s_map.put( CL.LIMIT_IF_TOUCHED, R.string.LIMIT_IF_TOUCHED);
        s_map.put( CL.MARKET_PROTECT, R.string.MARKET_PROTECT);
        s_map.put( CL.STOP_PROTECTION, R.string.STOP_PROTECTION);
        s_map.put( CL.TRAIL_LIMIT, R.string.TRAIL_LIMIT);
        s_map.put( CL.TRAIL, R.string.TRAIL);
        s_map.put( CL.DELTA, R.string.DELTA);
        s_map.put( CL.GAMMA, R.string.GAMMA);
        s_map.put( CL.VEGA, R.string.VEGA);
        s_map.put( CL.THETA, R.string.THETA);
        s_map.put( CL.RHO, R.string.RHO);
        s_map.put( CL.STREAMING, R.string.STREAMING);
        s_map.put( CL.MIDPRICE, R.string.MIDPRICE);
        s_map.put( CL.OK, R.string.OK);
        s_map.put( CL.YES, R.string.YES);
        s_map.put( CL.NO, R.string.NO);
        s_map.put( CL.ACCEPT, R.string.ACCEPT);
        s_map.put( CL.DECLINE, R.string.DECLINE);
        s_map.put( CL.CONFIRM, R.string.CONFIRM);
        s_map.put( CL.CANCEL, R.string.CANCEL);
        s_map.put(CL.ACCEPT_AND_CONTINUE, R.string.ACCEPT_AND_CONTINUE);

        //Allocation methods
        s_map.put(CL.EQUAL_QUANTITY, R.string.EQUAL_QUANTITY);
        s_map.put(CL.AVAILABLE_EQUITY, R.string.AVAILABLE_EQUITY);
        s_map.put(CL.ALLOCATION_PCT_CHANGE, R.string.ALLOCATION_PCT_CHANGE);
        
        s_map.put( CL.NET_LIQ, R.string.NET_LIQ);
        s_map.put( CL.ALL_ACCOUNTS, R.string.ALL_ACCOUNTS);

        // Orders window fields
        s_map.put( CL.DEMO_SYSTEM, R.string.DEMO_SYSTEM_WATERMARK);
        // The two watermark keys map to ids with a _WATERMARK suffix, while CL.ANY_WATERMARK above
        // maps to an id of the same name.
        s_map.put( CL.SIMULATED_TRADING, R.string.SIMULATED_TRADING_WATERMARK);
        s_map.put(CL.ORDER_TYPE, R.string.ORDER_TYPE);
        s_map.put(CL.TIF, R.string.TIME_IN_FORCE);
        s_map.put(CL.OUTSIDE_RTH, R.string.OUTSIDE_RTH);
        s_map.put(CL.LIMIT_PRICE, R.string.LIMIT_PRICE);
        s_map.put(CL.STOP_PRICE, R.string.STOP_PRICE);
        s_map.put(CL.TRAILING_AMOUNT, R.string.TRAILING_AMOUNT);
        s_map.put(CL.TRAILING_UNIT, R.string.TRAILING_UNIT);
        s_map.put(CL.RELATIVE_OFFSET_AMOUNT, R.string.REL_OFFSET);
        s_map.put(CL.TOUCH_TRIGGER_PRICE, R.string.TRIGGER_PRICE);
        s_map.put(CL.PROFIT_TAKER, R.string.PROFIT_TAKER);
        s_map.put(CL.STOP_LOSS, R.string.STOP_LOSS);
        s_map.put(CL.SIZE, R.string.SIZE);
        s_map.put(CL.DISPLAY_SIZE, R.string.DISPLAY_SIZE);

        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_3, R.string.IB_TOKEN_PROTOCOL_NAME_3);
        // Only the CL.IB_TOKEN_PROTOCOL_NAME_4 entry adds a trailing underscore on the resource
        // side; the keys around it use the same name as their resource.
        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_4, R.string.IB_TOKEN_PROTOCOL_NAME_4_);
        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_4_1, R.string.IB_TOKEN_PROTOCOL_NAME_4_1);
        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_4_2, R.string.IB_TOKEN_PROTOCOL_NAME_4_2);
        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_5, R.string.IB_TOKEN_PROTOCOL_NAME_5);
        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_5_1, R.string.IB_TOKEN_PROTOCOL_NAME_5_1);
        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_5_2a, R.string.IB_TOKEN_PROTOCOL_NAME_5_2a);
        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_5_2i, R.string.IB_TOKEN_PROTOCOL_NAME_5_2i);
        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL, R.string.IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL);
        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL, R.string.IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL);
        s_map.put(CL.IB_TOKEN_PROTOCOL_NAME_6, R.string.IB_TOKEN_PROTOCOL_NAME_6);

        //PA dialog labels
        s_map.put( CL.PERFORMANCE_DETAILS, R.string.PERFORMANCE_DETAILS);
        s_map.put( CL.ACCOUNT, R.string.ACCOUNT);
        s_map.put( CL.MODEL, R.string.MODEL);
        s_map.put( CL.GROUP, R.string.GROUP);
        s_map.put( CL.PROFILE, R.string.PROFILE);

        s_map.put(CL.MARKET_OPEN, R.string.MARKET_OPEN);
        s_map.put(CL.MARKET_CLOSED, R.string.MARKET_CLOSED);
        // Any CL key with no entry in this block makes get return null, and the varargs form also
        // calls S.err. A new key therefore needs a put here as well as a string resource.
        s_map.put(CL.RECURRING_INVESTMENTS, R.string.RECURRING_INVESTMENTS);
    }
}
