/*
 * Static helpers for order entry. They match time-in-force and order-type entries, estimate a
 * quantity from cash or cash from a quantity, parse and format prices and currency amounts,
 * validate order size, and pick an initial price or a default account. Most helpers read an
 * OrderRulesResponse for precision, price rule, currency and allowed accounts. When rules or input
 * are missing they fall back to a sentinel such as Double.MAX_VALUE, PriceRule.EMPTY_VALUE, 0,
 * null or an invalid TIF. The cost-report helpers resolve a link through LinksCache, compress and
 * Base64-encode the order JSON, and report success or failure to an ICostReportCallback. No
 * instance state is kept; the shared statics are DECIMAL_FORMAT and the mutable
 * COST_REPORT_SENSITIVE_KEYS list.
 */
package com.lannelor.shared.activity.orders;

import account.Account;

import amc.datamodel.orders.BaseOrderRow;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.app.DefaultTradeAccountManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.ib.utils.BaseCompressor;

import contract.SecType;

import control.AllowedFeatures;
import control.Control;
import control.LinksCache;
import control.Price;
import control.PriceRule;
import control.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import links.ILinksProcessor;
import links.LinkData;

import orders.AlgoConfigResponse;
import orders.OrderDataRecord;
import orders.OrderRulesResponse;
import orders.OrderStatus;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;
import orders.TimeInForceToken;

import org.json.JSONException;
import org.json.JSONObject;

import portfolio.PositionUtils;

import storage.manager.CloudStorageManager;

import utils.ArrayUtils;
import utils.ICriteria;
import utils.IDevOverrides;
import utils.NumberUtils;
import utils.Optional;
import utils.S;
import utils.StringUtils;

/**
 * Static utility class for order-related methods
 */
public abstract class OrderUtils {

    /**
     * Built once from NumberUtils' default format and read only by valueToString, for values with
     * a fractional part. getQuantityEstimateForDisplay takes its own instance because it changes
     * the maximum fraction digits.
     */
    public static final DecimalFormat DECIMAL_FORMAT;

    static {
        DECIMAL_FORMAT = NumberUtils.getDefaultDecimalFormat();
    }

    /**
     * Checks that the given position string holds a non-zero numeric value
     *
     * @param position position string
     */
    public static boolean hasPosition(String position) {
        // Both checks must pass: positionNotZero rules out zero, and the text left after
        // removeNonNumericFormatting must parse as a double, so non-numeric text gives false.
        return PositionUtils.positionNotZero(position) &&
                S.isDouble(StringUtils.removeNonNumericFormatting(position));
    }

    /**
     * Wraps each TimeInForce in an OrderParamValueHolder so the search can go through
     * findTifInRange. When S.isNotNull rejects the list, nothing is wrapped and the invalid-TIF
     * fallback is returned.
     */
    public static OrderParamValueHolder findTif(List<TimeInForce> aTifList, String aTif) {
        List<OrderParamValueHolder> list = new ArrayList<>();
        if (S.isNotNull(aTifList)) {
            for (TimeInForce timeInForce : aTifList) list.add(new OrderParamValueHolder(timeInForce));
        }
        return findTifInRange(list, aTif);
    }

    /**
     * Matches aTif case-insensitively against either the token key or the token display name and
     * returns the first match in list order.
     */
    public static OrderParamValueHolder findTifInRange(List<OrderParamValueHolder> aList, String aTif) {
        List<OrderParamValueHolder> tifValueList = null;
        if (S.isNotNull(aList)) {
            tifValueList = BaseUIUtil.filterList(aList, (ICriteria) obj -> {

                // Every holder's value is cast to TimeInForce, so the list must hold only TIF
                // holders; a holder with a null TIF or no token never matches.
                TimeInForce tif = (TimeInForce) ((OrderParamValueHolder) obj).paramValue();
                TimeInForceToken token = tif != null ? tif.token() : null;
                return token != null && (S.equalsIgnoreCase(token.key(), aTif) ||  S.equalsIgnoreCase(token.displayName(), aTif));
            });
        }

        // falls back to an invalid TIF when nothing matches
        return S.isNotNull(tifValueList) ? tifValueList.get(0) : new OrderParamValueHolder(TimeInForce.createInvalidTIF());
    }

    /**
     * @param orderRulesResponse
     * @param price              might be null
     * @param limit
     * @param sizeValueInCash
     * @param allowFraction
     * @param paramValue
     * @param roundEstimate
     * @param prependCurrency
     */
    public static String getQuantityEstimateForDisplay(
            OrderRulesResponse orderRulesResponse,
            Double price,
            String limit,
            boolean sizeValueInCash,
            boolean allowFraction,
            Double paramValue,
            boolean roundEstimate,
            boolean prependCurrency) {
        // Delegates to the full overload with a null secType.
        return getQuantityEstimateForDisplay(orderRulesResponse, price, limit, sizeValueInCash, allowFraction, paramValue, roundEstimate, prependCurrency, null);
    }

    /**
     * @param orderRulesResponse
     * @param price              might be null
     * @param limit
     * @param sizeValueInCash
     * @param allowFraction
     * @param paramValue
     * @param roundEstimate
     * @param prependCurrency
     * @param secType
     */

    // little confusing -- price is the order price, limit is a string to show when we otherwise don't show an estimate
    public static String getQuantityEstimateForDisplay(
            OrderRulesResponse orderRulesResponse,
            Double price,
            String limit,
            boolean sizeValueInCash,
            boolean allowFraction,
            Double paramValue,
            boolean roundEstimate,
            boolean prependCurrency,
            SecType secType) {
        // If we have all the data, do a calculation. Otherwise, use string received previously
        if (orderRulesResponse != null && !S.isNull(price) && !S.isNull(paramValue)) {
            // A fresh format is taken on each call because its maximum fraction digits are changed
            // below; changing the shared DECIMAL_FORMAT would alter valueToString output.
            DecimalFormat decimalFormat = NumberUtils.getDefaultDecimalFormat();

            // When the rules give no fractional size, 0 digits is used.
            int quantityFracDigits = S.safeUnbox(orderRulesResponse.quantityFractionalSize(), 0);
            int fracDigits = 0;

            // Cash input produces a quantity, so the digits follow quantity precision. Fractions
            // are capped at 2 digits unless the security is crypto; for example, a fractional size
            // of 4 gives 2 digits for a stock and 4 for crypto. Without allowFraction the digits
            // stay 0.
            if (sizeValueInCash) {
                if (allowFraction && !BaseUtils.isNull(quantityFracDigits)) {
                    fracDigits = SecType.isCrypto(secType) ? quantityFracDigits : Math.min(quantityFracDigits, 2);
                }
            } else {
                // Quantity input produces a cash amount, so the digits follow the price rule's
                // decimals. For crypto the larger of the quantity and price digits is used; for
                // example, decimals 2 and a fractional size of 8 give 8.
                fracDigits = orderRulesResponse.getPriceRule().decimals();
                if (SecType.isCrypto(secType)) fracDigits = Math.max(quantityFracDigits, fracDigits);
            }

            decimalFormat.setMaximumFractionDigits(fracDigits);

            // A leading tilde marks the estimate as approximate.
            String prefix = roundEstimate ? "~" : "";
            // Despite its name, this holds a quantity when the input is cash and a cash amount
            // when the input is a quantity. It needs no sentinel check because the guard above
            // already requires rules, price and value.
            double price_Double = calculateQuantityEstimate(orderRulesResponse, price, sizeValueInCash, allowFraction, paramValue);

            // Only quantities derived from cash skip the currency; amounts computed from a
            // quantity go through formatWithCurrency.
            if (sizeValueInCash) {
                return BaseUIUtil.forceLTRTextDirection(prefix + NumberUtils.formatBigDecimalMB(price_Double, decimalFormat)).toString();
            } else {
                return formatWithCurrency(orderRulesResponse, prependCurrency, price_Double, decimalFormat, prefix);
            }
        }
        // Returned unchanged when rules, price or paramValue is missing, so callers get back the
        // text they received earlier.
        return limit;
    }

    /**
     * USD puts '$' between the prefix and the number, as in "~$12.5". Any other currency is
     * appended after a space outside the wrapped part, as in "~12.5 EUR". A missing currency, or
     * prependCurrency set to false, gives the bare number.
     */
    public static String formatWithCurrency(
            OrderRulesResponse orderRulesResponse,
            boolean prependCurrency,
            double price_Double,
            DecimalFormat decimalFormat,
            String prefix) {
        final String tradingCurrency = orderRulesResponse.tradingCurrency();

        if (!BaseUtils.isNull(tradingCurrency) && prependCurrency) {
            if (BaseUtils.equals("USD", tradingCurrency)) {
                return BaseUIUtil.forceLTRTextDirection(prefix + '$' + NumberUtils.formatBigDecimalMB(price_Double, decimalFormat)).toString();
            } else {
                return BaseUIUtil.forceLTRTextDirection(prefix + NumberUtils.formatBigDecimalMB(price_Double, decimalFormat)) + " " + tradingCurrency;
            } //append as suffix for other currencies
        } else {
            return BaseUIUtil.forceLTRTextDirection(prefix + NumberUtils.formatBigDecimalMB(price_Double, decimalFormat)).toString();
        }
    }

    /**
     * Same currency placement as the overload above, for a value that is already formatted text.
     */
    public static String formatWithCurrency(
            String tradingCurrency,
            boolean prependCurrency,
            CharSequence price_Double,
            String prefix) {
        if (!BaseUtils.isNull(tradingCurrency) && prependCurrency) {
            if (BaseUtils.equals("USD", tradingCurrency)) {
                return BaseUIUtil.forceLTRTextDirection(prefix + '$' + price_Double).toString();
            } else {
                return BaseUIUtil.forceLTRTextDirection(prefix + price_Double) + " " + tradingCurrency;
            } //append as suffix for other currencies
        } else {
            return BaseUIUtil.forceLTRTextDirection(prefix + price_Double).toString();
        }
    }

    /**
     * Crypto variant that always keeps the fraction in the raw estimate and then rounds it. Cash
     * input gives a quantity rounded to quantityFractionalSize digits: 100 / 30000 = 0.003333 with
     * 4 digits gives round(33.33) / 10000 = 0.0033. Quantity input gives a cash amount rounded to
     * a whole number, e.g. 0.5 * 30000 = 15000.
     */
    public static double calculateCryptoQuantityEstimate(OrderRulesResponse orderRulesResponse,
                                                         Double priceValue,
                                                         boolean sizeValueInCash,
                                                         double value) {
        final double estimate = calculateQuantityEstimate(orderRulesResponse, priceValue, sizeValueInCash, true, value);
        if (estimate == Double.MAX_VALUE) {
            return 0; // no estimate available
        }

        if (sizeValueInCash) { // round to the quantity fraction digits
            // A null fractional size gives 10^0 = 1, which rounds to whole units.
            double decimalPlaces = Math.pow(10, !S.isNull(orderRulesResponse.quantityFractionalSize()) ? S.safeUnbox(orderRulesResponse.quantityFractionalSize(), 0) : 0);
            return Math.round(estimate * decimalPlaces) / decimalPlaces;
        } else {
            return Math.round(estimate);
        }
    }

    /**
     * @param orderRulesResponse  if null the returned value will be Double.MAX_VALUE
     * @param priceValue          if null the returned value will be Double.MAX_VALUE
     * @param sizeValueInCash     true if the given value is a cash amount
     * @param fractionalQuantity  true keeps the fractional part of the quantity estimate
     * @param value               cash amount or quantity
     * @return estimated quantity (the given value is cash) or estimated cash amount (the given value is quantity)
     */
    public static double calculateQuantityEstimate(OrderRulesResponse orderRulesResponse, Double priceValue,
                                                    boolean sizeValueInCash, boolean fractionalQuantity, double value) {
        if (orderRulesResponse == null) {
            return Double.MAX_VALUE;
        }

        if (S.isNull(priceValue) || S.isNull(value)) {
            return Double.MAX_VALUE;
        }

        // Example: cash 1000 at price 30 gives 33.33, floored to 33 when fractionalQuantity is
        // false; quantity 10 at price 30 gives a cash amount of 300. No rounding to increments
        // happens here.
        if (sizeValueInCash) {
            double quantity = value / priceValue;
            if (fractionalQuantity) {
                return quantity;
            } else {
                return Math.floor(quantity); // for cash quantity must be truncated (floor) for non-fractional size
            }
        } else {
            return value * priceValue;
        }
    }

    public static boolean isCashQtyAllowed(OrderType type, OrderRulesResponse rules, Account acc, SecType secType) {
        // Every condition must hold: the order type allows cash quantity; the rules carry both a
        // trading currency and a cash increment; the account is null, a hint, or supports cash
        // size; and FractionalSizeUtils accepts the security type.
        boolean allowed = type != null && type.allowsCashQuantity() &&
                rules != null &&
                rules.tradingCurrency() != null &&
                rules.cashQuantityIncrement() != null &&
                (Account.isNullOrHint(acc) || acc.supportsCashSize()) &&
                FractionalSizeUtils.supportsCashSize(secType);
        // When full logging is on, each input is logged, with placeholder text for missing rules,
        // account or security type.
        if (Control.logAll()) {
            S.log(String.format("OrderParamItemQty.isCashQuantityModeAllowed=%s{ orderType=%s, currency=%s, cashInc=%s, accSupport=%s, SecType=%s }",
                    allowed,
                    type,
                    rules != null ? rules.tradingCurrency() : "no rules",
                    rules != null ? rules.cashQuantityIncrement() : "no rules",
                    !Account.isNullOrHint(acc) ? acc.supportsCashSize() : " no acc",
                    secType != null ? secType.displayName() : "no value"
            ));
        }
        return allowed;
    }

    /**
     * @param dryCashValue   is value to round to a multiple of quantityAmount
     * @param quantityAmount is the step the value is rounded to
     * @param roundingDown   is flag for rounding direction
     */
    public static double roundIfNeeded(double dryCashValue, Double quantityAmount, boolean roundingDown) {
        boolean hasFractionalPart;
        try {
            // Decides whether the value is already a whole multiple of the step. BigDecimal
            // division avoids double artefacts such as 0.3 / 0.1 giving 2.9999999999999996. The
            // quotient is rounded toward ceiling. If the division throws, for example on a zero
            // step, the plain double quotient is tested instead.
            hasFractionalPart = WheelAdapterLogicHolder.hasFractionalPart(BigDecimal.valueOf(dryCashValue).divide(BigDecimal.valueOf(quantityAmount), RoundingMode.CEILING).doubleValue());
        } catch (Exception warn) {
            hasFractionalPart = WheelAdapterLogicHolder.hasFractionalPart(dryCashValue / quantityAmount);
        }

        // Only a value that is off the step is moved: 105 with step 10 becomes 100 when rounding
        // down and 110 when rounding up, while 100 is returned as is.
        if (hasFractionalPart) {
            double dryCashRounded = roundingDown ? Math.floor(dryCashValue / quantityAmount) : Math.ceil(dryCashValue / quantityAmount);
            dryCashValue = dryCashRounded * quantityAmount;
        }
        return dryCashValue;
    }

    /**
     * Account, order type and rules are all required. Every security type needs a fractional size
     * in the rules and an order type that allows fractional submission; stocks also need an
     * account that supports fractional size.
     */
    public static boolean supportsFractionalSize(OrderRulesResponse orderRulesResponse, Account account, OrderType orderType, SecType secType) {
        final boolean supportsFractionalSize;
        if (account == null || orderType == null || orderRulesResponse == null) {
            supportsFractionalSize = false;
        } else if (SecType.isStock(secType)) {
            supportsFractionalSize = !S.isNull(orderRulesResponse.quantityFractionalSize()) &&
                    orderType.allowsFractionalSizeSubmission() && account.supportsFractionalSize();
        } else {
            supportsFractionalSize = !S.isNull(orderRulesResponse.quantityFractionalSize()) &&
                    orderType.allowsFractionalSizeSubmission();
        }
        return supportsFractionalSize;
    }

    public static boolean isValidDouble(Double aNullable) {
        // Double.MAX_VALUE counts as invalid because calculateQuantityEstimate returns it when no
        // estimate can be made.
        return aNullable != null && !BaseUtils.equals(Double.MAX_VALUE, aNullable);
    }

    /**
     * Returns null instead of throwing, for null text and for text that Double.parseDouble
     * rejects, such as grouped input like "1,000".
     */
    public static Double parseBuyingPower(String text) {
        if (BaseUtils.isNull(text)) return null;

        Double buyingPower = null;
        try {
            buyingPower = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            //ignore invalid data
        }
        return buyingPower;
    }

    public static String formatBuyingPower(String text, String suffix) {
        // Null text shows the suffix, text that does not parse is shown unchanged, and parsable
        // text is reformatted with NumberUtils.formatBalance.
        text = (BaseUtils.isNull(text)) ? suffix : parseBuyingPower(text) == null ? text : NumberUtils.formatBalance(parseBuyingPower(text));
        return text;
    }


    /**
     * Checks run in a fixed order and only the first failure's message is returned, so a zero size
     * hides any lot-size problem. Null means the size is valid or there are no rules to check
     * against. Each verify call on the rules returns true when the size breaks that rule, which is
     * why a true result reports an error.
     */
    public static String verify(final Double orderSize, final String currencytoken, final Account account, final OrderType orderType, final OrderRulesResponse rules, final boolean isCashQuantity, final AlgoConfigResponse.Algo algo, SecType secType) {
        String errorMsg = null;
        if (rules == null) {
            return null;
        }

        // A null size gets the same message as zero.
        if (orderSize == null || S.isZero(orderSize)) {
            errorMsg = L.getString(R.string.ORDER_SIZE_CANNOT_BE_ZERO);
        } else if (rules.verifyRequiredMultiple(orderSize)) {
            Integer rm = rules.requiredMultiple();
            // When the rules report no required multiple, the localized NONE text fills the
            // placeholder.
            errorMsg = L.getString(R.string.ORDER_SIZE_NOT_MULTIPLE_LOT_SIZE_ERR, orderSize.toString(), rm != null ? rm.toString() : L.getString(R.string.NONE));
        } else if (rules.verifyFractionPrecision(account, orderSize, secType)) {
            errorMsg = L.getString(R.string.ORDER_SIZE_ACCOUNT_LOT_SIZE_ERR, account != null ? account.displayName() : "");
        } else if (rules.verifyFractionPrecision(orderType, orderSize)) {
            errorMsg = L.getString(R.string.ORDER_SIZE_ORDER_TYPE_LOT_SIZE_ERR, orderType.token().displayName());
        } else if (rules.verifyFractionPrecision(orderSize)) {
            // The contract precision text, together with currencytoken, goes into the message;
            // without that text a generic lot-size message quoting the size is used.
            String quantityFractionalSize = rules.orderSizeFractionPrecision();
            errorMsg = BaseUtils.isNotNull(quantityFractionalSize) ? L.getString(R.string.ORDER_SIZE_CONTRACT_MIN_VARIATION_LOT_SIZE_ERR, currencytoken, quantityFractionalSize) : L.getString(R.string.ORDER_SIZE_LOT_SIZE_ERR, orderSize.toString());
        } else if (!noCashOrCashSupportedByAccount(account, isCashQuantity)) {
            errorMsg = L.getString(R.string.ORDER_SIZE_CASH_QUANTITY_ERR, account.displayName());
        } else if (!noCashOrCashSupportedByOrderType(orderType, isCashQuantity)) {
            errorMsg = L.getString(R.string.ORDER_SIZE_CASH_QUANTITY_ERR, orderType.token().displayName());
        } else if (algo != null && rules.verifyFractionPrecision(algo.name(), orderSize)) {
            errorMsg = L.getString(R.string.ORDER_SIZE_ACCOUNT_LOT_SIZE_ERR, algo.name());
        }
        return errorMsg;
    }

    public static boolean noCashOrCashSupportedByOrderType(OrderType orderType, boolean cash) {
        // Fails only when cash is requested and a real order type disallows it; a null order type
        // passes.
        return !cash || OrderType.isNull(orderType) || orderType.allowsCashQuantity();
    }

    public static boolean noCashOrCashSupportedByAccount(Account account, boolean cash) {
        // Fails only when cash is requested and a non-null account does not support cash size.
        return !cash || account == null || account.supportsCashSize();
    }

    public static String getCurrencyPrefixIfNeeded(String tradingCurrency) {
        // Only USD has a symbol prefix; any other currency, including null, gives null.
        return BaseUtils.equals("USD", tradingCurrency) ? "$" : null;
    }

    // Parses the given price string with the price rule of the order rules
    public static Double parsePriceValue(String inputVal, OrderRulesResponse orderRulesResponse) {
        // Checks in order: empty input gives EMPTY_VALUE, the none marker gives NONE_VALUE, and
        // only then is the text parsed. Without rules it uses Double.parseDouble, which throws
        // NumberFormatException on bad text; getPriceInitValue catches that exception.
        if (BaseUtils.isNull(inputVal)) {
            return PriceRule.EMPTY_VALUE;
        }
        // Unicode formatting characters are stripped before any comparison or parsing.
        inputVal = BaseUIUtil.removeUnicodeFormattingCharacters(inputVal);
        if (PriceRule.isNone(inputVal)) {
            return PriceRule.NONE_VALUE;
        }
        if (orderRulesResponse == null) {
            return Double.parseDouble(inputVal);
        }
        PriceRule priceRule;
        // The text form of EMPTY_VALUE also counts as empty, so an empty price that was formatted
        // and read back stays EMPTY_VALUE.
        if (!BaseUtils.isNull(inputVal) && !BaseUtils.equals(Double.toString(PriceRule.EMPTY_VALUE), inputVal)) {
            priceRule = orderRulesResponse.getPriceRule();
        } else {
            return PriceRule.EMPTY_VALUE;
        }
        Price price = null;
        if (priceRule != null) {
            price = priceRule.getPrice(inputVal);
        }
        // Text the price rule cannot turn into a Price gives EMPTY_VALUE instead of an exception.
        return price != null ? price.valueDouble() : PriceRule.EMPTY_VALUE;
    }

    /**
     * With emptyIfNoValue, an empty-value price gives an empty string. Otherwise, a price the rule
     * can parse is formatted through the rule and one it cannot parse gives an empty string. With
     * no rule, or for an empty value, the raw Double text is used, and null gives an empty string.
     */
    public static String getPriceString(Double aPrice, PriceRule priceRule, boolean emptyIfNoValue) {
        String priceString = "";
        if (emptyIfNoValue && PriceRule.isEmptyValue(aPrice)) {
            return "";
        }
        if (priceRule != null && !PriceRule.isEmptyValue(aPrice)) {
            if (priceRule.getPrice(aPrice) != null) {
                priceString = getPriceString(aPrice, priceRule);
            }
        } else if (aPrice != null) {
            priceString = BaseUIUtil.forceLTRTextDirection(aPrice.toString()).toString();
        }
        return priceString;
    }

    public static String getPriceString(Double aPrice, PriceRule priceRule) {
        // Rule-based formatting with no currency.
        return getPriceString(aPrice, priceRule, null);
    }

    public static String getPriceString(Double aPrice, PriceRule priceRule, String ccy) {
        return getPriceString(aPrice, priceRule, ccy, false);
    }

    /**
     * Assembles the sign, integer part, separator and fraction from the rule's Price. For
     * denominated rules, an exact zero prints "0", and a zero integer part is left out, keeping
     * only a minus sign for negatives. For example, a denominated price below 1 prints just the
     * separator and the fraction.
     */
    public static String getPriceString(Double orderPrice, PriceRule priceRule, String ccy, boolean curSuffix) {
        String priceString = "";
        Price price = priceRule.getPrice(orderPrice);

        if (priceRule.isDenominated() && orderPrice != null && orderPrice.doubleValue() == 0) {
            priceString = "0";
        } else {
            StringBuilder sb = new StringBuilder();

            if (priceRule.isDenominated() && price.getMainInt() == 0) {
                if (orderPrice < 0) {
                    sb.append('-');
                }
            } else {
                sb.append(price.getMainIntWithSign());
            }
            sb.append(price.getSeparator()).append(price.getFraction());
            priceString = BaseUIUtil.forceLTRTextDirection(sb).toString();
        }

        if (BaseUtils.isNotNull(ccy) && curSuffix) { //currency first, separated by a space
            ccy = ccy + " ";
            priceString = BaseUIUtil.forceLTRTextDirection(ccy + priceString).toString();
        } else if (BaseUtils.isNotNull(ccy)) { //currency directly before the price
            priceString = BaseUIUtil.forceLTRTextDirection(ccy + priceString).toString();
        }

        return priceString;
    }

    public static String valueToString(double aValue) {
        // value -1 is reserved and is displayed as "-0"; other non-positive values are shifted by one
        if (BaseUtils.equals(aValue, -1.0)) {
            return "-0";
        }

        final double calculatedValue;
        if (aValue > 0) calculatedValue = aValue;
        else calculatedValue = aValue + 1;

        // Whole values print through an int cast without decimals, so 3.0 gives "3"; other values
        // use the shared DECIMAL_FORMAT.
        final boolean isNonDecimal = Math.floor(calculatedValue) == Math.ceil(calculatedValue);
        return isNonDecimal ? Integer.toString((int) calculatedValue) : DECIMAL_FORMAT.format(calculatedValue);
    }

    // Replaces the account with a default one when it is null or not among the allowed accounts
    public static Account correctAccountOutOfRange(Account aAccount, OrderRulesResponse aRulesResponse, boolean aIncludeAMMOnly, boolean anUpdateIfRule, String anIntentedAcc) {
        // Uses the general account list rather than the accounts-only list.
        return correctAccountOutOfRange(aAccount, aRulesResponse, false, aIncludeAMMOnly, anUpdateIfRule, anIntentedAcc);
    }

    // Replaces the account with a default one when it is null or not among the allowed accounts
    public static Account correctAccountOutOfRange(Account aAccount, OrderRulesResponse aRulesResponse, boolean aAccountsOnly, boolean aIncludeAMMOnly, boolean anUpdateIfRule, String anIntentedAcc) {
        // The allowed list comes from the rules: the accounts-only list or the general list.
        List<Account> filteredAccounts = aAccountsOnly ? OrderSubscriptionLogic.generateAccountsOnlyList(aRulesResponse) : OrderSubscriptionLogic.generateAccountsList(aRulesResponse);
        // A non-null account is kept when it is in the list, or when S.isNull treats the list as
        // empty. Otherwise OrderSubscriptionLogic chooses using the list, the given account, the
        // default trade account for these rules (null when DefaultTradeAccountManager yields
        // none), the AMM flag, the update flag and the intended account name.
        return aAccount == null || (!S.isNull(filteredAccounts) && !filteredAccounts.contains(aAccount)) ? OrderSubscriptionLogic.getOrderDefaultAccount(filteredAccounts, aAccount, DefaultTradeAccountManager.instance().map((DefaultTradeAccountManager tradeAccManager) -> tradeAccManager.getDefaultAccountData(Optional.ofNullable(aRulesResponse))).map(DefaultTradeAccountManager.DefaultTradeAccountData::account).orElse(null), aIncludeAMMOnly, anUpdateIfRule, anIntentedAcc) : aAccount;
    }

    /**
     * Initial order price: bid for buy, ask for sell, otherwise the mid price, the last price, the bid or the ask.
     * Returns 0 when no price is available.
     */
    public static Double getPriceInitValue(Record record, char aOrdersAction, OrderRulesResponse orderRulesResponse) {
        Double defaultReturn = 0.0;
        if (record == null) {
            return defaultReturn;
        }

        String bidPriceStr = record.bidPrice();
        String askPriceStr = record.askPrice();

        Double bidPriceDouble = null;
        Double askPriceDouble = null;

        // Bid and ask are parsed separately, so a bad bid still leaves the ask usable; a parse
        // failure leaves that side null.
        try {
            if (BaseUtils.isNotNull(bidPriceStr)) {
                bidPriceDouble = parsePriceValue(bidPriceStr, orderRulesResponse);
            }
        } catch (NumberFormatException e) {
            bidPriceDouble = null;
        }

        try {
            if (BaseUtils.isNotNull(askPriceStr)) {
                askPriceDouble = parsePriceValue(askPriceStr, orderRulesResponse);
            }
        } catch (NumberFormatException e) {
            askPriceDouble = null;
        }

        // Any action code other than 'B' or 'S' goes straight to the fallbacks.
        switch (aOrdersAction) {
            case 'B':
                if (!S.isNull(bidPriceDouble)) {
                    return bidPriceDouble;
                }
                break;
            case 'S':
                if (!S.isNull(askPriceDouble)) {
                    return askPriceDouble;
                }
                break;
        }

        // mid price when both bid and ask are known
        if (!S.isNull(bidPriceDouble) && !S.isNull(askPriceDouble)) {
            try {
                // The mean is turned back into text and run through parsePriceValue so the price
                // rule applies; for example, bid 10.00 and ask 10.05 pass "10.025". Whatever
                // parsePriceValue returns is returned.
                return parsePriceValue(Double.valueOf(((bidPriceDouble + askPriceDouble) / 2.0)).toString(), orderRulesResponse);
            } catch (NumberFormatException e) {
                //ignore
            }
        }

        // The last price may be absent; formatting characters are stripped before parsing.
        String last_price = BaseUtils.notNull(record.lastPrice());
        last_price = StringUtils.removeNonNumericFormatting(last_price);
        if (BaseUtils.isNotNull(last_price)) {
            try {
                Double last_price_double = parsePriceValue(last_price, orderRulesResponse);
                if (!S.isNull(last_price_double)) {
                    return last_price_double;
                }
            } catch (NumberFormatException e) {
                //ignore
            }
        }

        //all else fails use bid or ask if available
        if (!S.isNull(bidPriceDouble)) {
            return bidPriceDouble;
        } else if (!S.isNull(askPriceDouble)) {
            return askPriceDouble;
        }

        return defaultReturn;
    }

    public static double getPriceIncrement(Double pPriceValue, OrderRulesResponse aOrderRulesResponse) {
        if (aOrderRulesResponse == null) {
            return 0;
        }
        // A null or empty price asks the rules for the increment at price 0. The returned token is
        // then resolved to a numeric step by the price rule. Without rules the result is 0.
        final String priceIncrementToken = aOrderRulesResponse.priceIncrementForPrice(pPriceValue == null || PriceRule.isEmptyValue(pPriceValue) ? 0 : pPriceValue);
        final PriceRule rule = aOrderRulesResponse.getPriceRule();
        return rule.getPriceIncrement(priceIncrementToken).value();
    }

    /**
     * Uses the allocation ids from the rules when they are present. Otherwise it builds them from
     * the filtered accounts, taking each account's allocation id, or its account code when the id
     * is empty; null rules give an empty list.
     */
    public static List generateAllowedAllocationIds(OrderRulesResponse aOrderRulesResponse) {
        if (aOrderRulesResponse == null) {
            return Collections.emptyList();
        }
        List allowedAllocationIds = aOrderRulesResponse.allowedAllocationIds();
        if (S.isNull(allowedAllocationIds)) {
            allowedAllocationIds = new ArrayList();
            List<Account> filteredAccounts = OrderSubscriptionLogic.generateAccountsList(aOrderRulesResponse);
            for (Account account : filteredAccounts) {
                String allocationId = account.allocationId();
                if (BaseUtils.isNull(allocationId)) {
                    allocationId = account.account();
                }
                allowedAllocationIds.add(allocationId);
            }
        }
        return allowedAllocationIds;
    }

    public static OrderType findOrderType(List<OrderType> aOrderTypeList, OrderTypeToken aType) {
        // Returns the first type whose token equals aType, or null when none matches.
        List<OrderType> list = ArrayUtils.filter(aOrderTypeList, val -> BaseUtils.equals(val.token(), aType));
        return !S.isNull(list) ? list.get(0) : null;
    }

    /**
     * Chooses the link key from the report type (GET or save) and from whether the security is a
     * combo (BAG). A cached link is processed at once on the calling thread. Otherwise the link
     * group is requested and the callback runs later from onLinks or fail.
     */
    public static void prepareLynxCostReportJsonToPublish(String aSecTypeStr, final JSONObject aJsonObject, ICostReportCallback.CostReportType aCostReportType, final ICostReportCallback aJSONProcessor) {

        SecType secType = SecType.get(aSecTypeStr);
        String costsReportByType_param;
        if (aCostReportType == ICostReportCallback.CostReportType.GET) {
            if (secType == SecType.BAG) {
                costsReportByType_param = "eu_cost_report_combo_get";
            } else {
                costsReportByType_param = "eu_cost_report_get";
            }
        } else {
            if (secType == SecType.BAG) {
                costsReportByType_param = "eu_cost_report_combo_save";
            } else {
                costsReportByType_param = "eu_cost_report_save";
            }
        }

        LinkData linkData = LinksCache.instance().getSingleLinkFromCache(costsReportByType_param);
        if (linkData != null) {
            processCostReportLink(linkData, aJsonObject, aJSONProcessor);
        } else {
            String finalCostsReportByType_param = costsReportByType_param;
            LinksCache.instance().requestLinks("eu_costs_report_services", new ILinksProcessor() {
                @Override
                public void onLinks(Map lnks) {

                    // Looks up the key in the newly received link map; a missing link reaches
                    // processCostReportLink as null and is reported there as a failure.
                    LinkData linkData = LinksCache.getSingleLinkFromCache(finalCostsReportByType_param, lnks);
                    processCostReportLink(linkData, aJsonObject, aJSONProcessor);
                }

                @Override
                public void fail(String aReason) {
                    OrderUtils.costReportFail(aJSONProcessor, L.getString(R.string.LYNX_COST_REPORT_ERROR2), aReason);
                }
            });
        }
    }

    /**
     * Always requests the link group instead of reading the cache. It hands over the JSON object
     * with a null encoded payload and the link URL. Any exception thrown while reading the link is
     * reported through costReportFail.
     */
    public static void prepareIBKRCostReportJsonToPublish(final JSONObject aJsonObject, final ICostReportCallback aJSONProcessor) {
        LinksCache.instance().requestLinks("eu_costs_report_ibkr", new ILinksProcessor() {
            @Override
            public void onLinks(Map lnks) {
                try {
                    LinkData linkData = LinksCache.getSingleLinkFromCache("eu_costs_report_ibkr", lnks);
                    aJSONProcessor.readyToPublish(aJsonObject, null, linkData.url());
                } catch (Exception e) {
                    OrderUtils.costReportFail(aJSONProcessor, L.getString(R.string.LYNX_COST_REPORT_ERROR2), e.getMessage());
                }
            }

            @Override
            public void fail(String aReason) {
                OrderUtils.costReportFail(aJSONProcessor, L.getString(R.string.LYNX_COST_REPORT_ERROR2), aReason);
            }
        });
    }

    /**
     * Converts the JSON text to UTF-8 bytes and compresses them with BaseCompressor into a Base64
     * stream with no padding or line wraps. The text collected in baos is passed to readyToPublish
     * with the original object and the link URL. Any exception becomes a failure with the general
     * error text; a null link gets the other error text.
     */
    public static void processCostReportLink(LinkData linkData, final JSONObject aJsonObject, final ICostReportCallback aJSONProcessor) {
        if (linkData != null) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                try (Base64OutputStream base64os = new Base64OutputStream(baos, Base64.NO_PADDING | Base64.NO_WRAP)) {
                    try (ByteArrayInputStream stream = new ByteArrayInputStream(aJsonObject.toString().getBytes(StandardCharsets.UTF_8.name()))) {
                        BaseCompressor.instance().compress(stream, base64os, (i) -> {

                        });
                        aJSONProcessor.readyToPublish(aJsonObject, baos.toString(StandardCharsets.UTF_8.name()), linkData.url());
                    }
                }
            } catch (Exception e) {
                costReportFail(aJSONProcessor, L.getString(R.string.LYNX_COST_REPORT_ERROR2), e.getMessage());
            }
        } else {
            costReportFail(aJSONProcessor, L.getString(R.string.LYNX_COST_REPORT_ERROR), "links data was not received");
        }
    }

    public static void costReportFail(ICostReportCallback aJSONProcessor, String aErrorMessage, String aDebugMessage) {
        // The callback is told first; the debug detail is logged separately, and only when it is
        // non-empty, so the user sees only the localized message.
        aJSONProcessor.fail(aErrorMessage);

        if (BaseUtils.isNotNull(aDebugMessage)) {
            S.err("com.lannelor.shared.activity.orders.OrderUtils.prepareCostReportJsonToPublish.fail Reason:" + aDebugMessage);
        }
    }

    /**
     * Keys in the "data" object whose values are replaced before logging. The list is public and
     * mutable, so entries added at runtime also take effect.
     */
    public static List COST_REPORT_SENSITIVE_KEYS = new ArrayList<>(Collections.singletonList("cashBalance"));

    /**
     * Iterates the keys of the original "data" object while writing replacements into a copy, so
     * the map being iterated is never changed. Top-level keys and nested objects are left alone.
     * Invalid JSON is logged and returned unchanged. Once the top-level parse succeeds, the result
     * is re-serialized, so key order and spacing may differ from the input.
     */
    public static String obfuscateJsonFoLogIfNeeded(String json) {
        if (BaseUtils.isNull(json)) {
            return json;
        }
        JSONObject modifiedJSONObject = null;
        try {
            modifiedJSONObject = new JSONObject(json);
            JSONObject dataObject = modifiedJSONObject.optJSONObject("data");
            JSONObject modifiedDataObject = null;
            if (dataObject != null) {
                modifiedDataObject = new JSONObject(dataObject.toString());
            }
            Iterator<String> dataObjectKeys = null;
            if (dataObject != null) {
                dataObjectKeys = dataObject.keys();
            }

            if (dataObjectKeys != null) {
                while (dataObjectKeys.hasNext()) {
                    String dataObjectKey = dataObjectKeys.next();
                    if (COST_REPORT_SENSITIVE_KEYS.contains(dataObjectKey)) {
                        modifiedDataObject.put(dataObjectKey, CloudStorageManager.makeObfuscatedLogin(dataObject.optString(dataObjectKey)));
                    }
                }
                modifiedJSONObject.put("data", modifiedDataObject);
            }

        } catch (JSONException e) {
            S.err("OrderUtils.obfuscateJsonFoLogIfNeeded:" + e);
        }
        if (modifiedJSONObject != null) {
            json = modifiedJSONObject.toString();
        }
        return json;
    }

    /**
     * Starts from the row's second description part and falls back in order: first, for futures
     * that allow disambiguation, the record's first contract description; then, for live orders
     * when the config shows company names, the company name. Crypto rows give null whatever was
     * found.
     */
    public static String getContractDetailsForOrderRow(BaseOrderRow baseOrderRow) {
        String contractDetails = baseOrderRow.getDescriptionPart2();
        OrderDataRecord record = baseOrderRow.record();
        String secType = record != null ? record.secType() : null;
        if (BaseUtils.isNull(contractDetails) && SecType.isFuturesAndDisambiguationAllowed(secType)) {
            contractDetails = record != null ? record.contractDescription1() : null;
        }
        // falls back to the company name for live orders
        if (BaseUtils.isNull(contractDetails) && Config.INSTANCE.showCompanyName() && baseOrderRow instanceof LiveOrderRow) {
            contractDetails = ((LiveOrderRow) baseOrderRow).companyName();
        }

        // no contract details for crypto
        return secType != null && SecType.isCrypto(SecType.get(secType))   ? null : contractDetails;
    }

    public static boolean allowOrderEditOpening(String status) {
        // Opening for edit is allowed when there is no status, when the status still allows
        // cancellation, when the AllowedFeatures UI flag is set, or when dev overrides enable
        // opening filled orders.
        boolean overridesOrder = IDevOverrides.INSTANCE.overridesEnabled() && IDevOverrides.INSTANCE.allowOpeningFilledOrderStatus();
        return status == null || OrderStatus.cancelationAllowed(status) || AllowedFeatures.useHsbcUi() || overridesOrder;
    }

    public static String getFillValueString(final String fill, final Number filledValue) {
        // Prefers the given fill text. Otherwise a non-zero number is formatted with US grouping,
        // so 1234.5 gives "1,234.5"; null or zero gives "0".
        return fill != null ? fill : filledValue != null && filledValue.doubleValue() != 0 ? NumberFormat.getNumberInstance(Locale.US).format(filledValue) : "0";
    }

    public static boolean isFundSellOrExchange(Character action, SecType secType) {
        // True only for funds with action 'F' or 'S'; a null action returns false before it is
        // unboxed.
        return action != null && SecType.isFund(secType) && (action == 'F' || action == 'S');
    }

    public static String getOrderSizeOrCashQuantity(OrderDataRecord record) {
        String size;
        // Cash-quantity orders show the amount followed by a space and the currency; other orders
        // show the size. When either value equals 0, the formatted cumulative fill is shown
        // instead.
        if (record.cashQuantity() != null) {
            size = record.cashQuantity().equals(0) ? record.formattedCumFill() : record.cashQuantity() + " " + record.currency();
        } else {
            size = record.size() == null || record.size().equals(0) ? record.formattedCumFill() : record.size() + "";
        }
        return size;
    }
}
