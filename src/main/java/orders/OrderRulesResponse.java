/*
 * Turns one order rules message into an object that order entry code queries for preset prices and
 * sizes, allowed order types, time in force values, price increment bands, quantity rules and
 * display formatting. parseMessage copies each tag into a field through the setters, builds the
 * price rule from the display rule and value, and only then uses it to parse the low edge and
 * increment groups, the JSON presets and the compliance data. Price increments are held as two
 * parallel sequences, ascending low edges and their increment strings, which
 * priceIncrementForPrice searches. The static quantity formatters share one static DecimalFormat,
 * and each call overwrites its fraction-digit setting.
 */
package orders;

import account.Account;
import account.AllocationDataHolder;

import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import contract.SecType;

import control.Control;
import control.PriceRule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArString;
import utils.NumberUtils;
import utils.S;

/**
 * Holds the order submission rules.
 * It ties together all the data from one order rules message.
 */
public class OrderRulesResponse {

    /**
     * Fallback formatter for fund sell or exchange sizes, used when a response has no quantity
     * fractional rule or a caller passes no formatter.
     */
    public static final DecimalFormat DEFAULT_FUND_SELL_SIDE_FORMATTER = NumberUtils.getDefaultDecimalFormat("0.000");

    /**
     * Shared formatter with grouping turned off in the static block; formatQuantity and
     * orderSizeFractionPrecision each set its maximum fraction digits before formatting, so no
     * caller can rely on an earlier setting.
     */
    public static final DecimalFormat s_decimalFormat;

    public String m_optAccounts; // Optional accounts list (string of chars)
    public Integer m_sizeIncrement; // Increment for the size
    public String m_sizeDisplayName; // Display string for the size field
    public String m_sizeDisplayFormatter; // Java-style formatting string for the size field
    public Integer m_requiredMultiple; // minimum quantity and required multiple for it
    public Double m_limitPrice; // Preset limit price
    public Double m_stopPrice; // Preset stop price
    public Double m_orderSize; // Preset order size (if exists)
    public Double m_displaySize; // Preset display size (if exists)
    public String m_orderTypes; // Available order types separated by ';'
    public ArOrderType m_orderTypesArray; // Parsed order types array
    public String m_tradingCurrency; // Trading currency
    public Integer m_priceDisplayRule; // Price display rule used to create the PriceRule
    public double[] m_lowEdges; // lower edges of the price increment intervals
    public String m_priceDisplayValue; // Price display value used to create the PriceRule

    public String m_message; // original message
    /**
     * Stays -1 until parseMessage or a caller sets it.
     */
    public long m_timeStamp = -1; // receive time (in ms)
    public boolean m_forcePreview; // if force preview tag is true
    public Integer m_priceMagnifier; // prices are divided by it when it is greater than 1
    /**
     * Filled by parseMessage from the allowed allocation tag; stays empty when the tag is absent.
     */
    public List<String> m_allowedAllocationIds = new ArrayList<String>();
    public boolean m_algoEligible;
    public OrderRulesType m_type; // Type of the response
    /**
     * Increment strings indexed like m_lowEdges: entry i applies from m_lowEdges[i] up to the next
     * edge.
     */
    public final ArString m_priceIncrement = new ArString();
    public Integer m_quantityFractionalRule; //Optional. Used in orders for assets that support fractional quantities. Indicates the decimals to display for that asset.
    public DecimalFormat m_fundSellSideFormatter;
    public Integer m_cashQuantityIncrement;

    /**
     * parsed {@link TimeInForce} entries
     */
    public List m_tifs;
    public boolean m_negativeCapable;
    public OrderPresets m_orderPresets;
    public String m_jsonPayload;
    public boolean m_overnightEligible;
    public MuniCompliance m_muniCompliance;

    /**
     * Returns the increment string of band idx, in the order the bands were added.
     */
    public String priceIncrement(int idx) { return m_priceIncrement.getString(idx); }

    public boolean isPriceIncrementAvailable() { return m_priceIncrement.size() > 0; }


    public Optional<OrderPresets> orderPresetsOptional() {
        return Optional.ofNullable( m_orderPresets);
    }

    /**
     * False when there are no presets.
     */
    public boolean supportsSecondaryRequests() {
        return orderPresetsOptional().filter(OrderPresets::supportsSecondaryOrderRules).isPresent();
    }

    public boolean hasPriceMagnifier() {
        // Only a magnifier above 1 counts, so 1 or less leaves prices as received.
        return !S.isNull( m_priceMagnifier) && m_priceMagnifier > 1;
    }

    /**
     * False when there are no presets.
     */
    public boolean blockChildOrders() {
        return orderPresetsOptional()
                .filter(OrderPresets::blockChildOrders)
                .isPresent();
    }

    public void orderTypes(String orderTypes) {
        // The comparison ignores case, so a value differing only in case keeps the cached parsed
        // types.
        if (!S.equalsIgnoreCase( m_orderTypes, orderTypes)) {
            m_orderTypes = orderTypes;
            // Calls clear on any cached parsed array so it no longer holds the types of the old
            // string.
            if (!S.isNull( m_orderTypesArray))
                m_orderTypesArray.clear();
        }
    }

    public void tifs(String tifsStr) {
        // Replaces the whole list; unknown tokens are dropped and logged by parseTifs.
        m_tifs = parseTifs( tifsStr);
    }

    public void quantityFractionalRule(Integer quantityFractionalRule) {
        // In crypto-simulated mode the rule is forced to 16 decimals whatever the message says.
        m_quantityFractionalRule =
                SecType.isCryptoSimulated() ? Integer.valueOf(16) : quantityFractionalRule;
    }

    /**
     * pos must lie inside m_lowEdges, which the caller allocates, and the increment is appended
     * rather than stored at pos, so calls must run in pos order 0, 1, 2 to keep both sequences
     * aligned.
     */
    public void add( double lowEdge, String increment, int pos) {
        m_lowEdges[ pos] = lowEdge;
        m_priceIncrement.add( increment);
    }

    public String priceIncrementForPrice( String sPrice) {
        // The string is converted through the price rule, so it is read in the same display
        // convention as the low edges.
        return priceIncrementForPrice( getPriceRule().getPrice( sPrice).value() );
    }

    /**
     * Picks the last band whose low edge is at or below the price, which needs the edges
     * ascending. With edges 0, 1, 10 a price of 5 stops at 10 and returns the increment of band 1;
     * a price below the first edge keeps idx 0 and uses the first band.
     */
    public String priceIncrementForPrice( double price) {
        int i = 0, idx = 0;
        for (; i <  m_lowEdges.length; i++) {
            if (price >= m_lowEdges[ i]) {
                idx = i;
            } else {
                break;
            }
        }
        return m_priceIncrement.getString( idx);
    }


    /**
     * @param activeFeaturesOnly if true, only order types whose token is supported are included
     *
     * @return the parsed order types, cached after the first successful parse
     */
    public ArOrderType getOrderTypes(boolean activeFeaturesOnly) {
        // The first call caches its result, so the activeFeaturesOnly flag of that call decides
        // the cached list and later calls get that list whatever flag they pass.
        if (S.isNull( m_orderTypesArray)) {
            ArOrderType al = new ArOrderType();

            if (BaseUtils.isNotNull( m_orderTypes)) {
                StringTokenizer st = new StringTokenizer( m_orderTypes, ";");
                for (; st.hasMoreTokens();) {
                    String token = st.nextToken();
                    OrderType ot = new OrderType( token);

                    if (!activeFeaturesOnly || ot.token().supported()) {
                        al.add(ot);
                    }
                }
                // Cached only when there was a string to parse; with no order types each call
                // returns a fresh empty array.
                m_orderTypesArray = al;
            }
        }

        return !S.isNull( m_orderTypesArray) ? m_orderTypesArray : new ArOrderType();
    }

    /**
     * Each known token gets the next free index, so indexes stay consecutive across skipped
     * tokens: in "A;B;C" with B unknown, A gets 0 and C gets 1. A missing string yields an empty
     * list.
     */
    public static List parseTifs(String tifsStr) {
        List tifs = new ArrayList();
        if (BaseUtils.isNotNull( tifsStr)) {
            StringTokenizer st = new StringTokenizer( tifsStr, ";");
            int i = 0;
            while (st.hasMoreTokens()) {
                String tifStr = st.nextToken();
                if (TimeInForce.isKnownTif( tifStr)) {
                    tifs.add( new TimeInForce( tifStr, i));
                    i++;
                }
                else {
                    S.err( String.format( "OrderRulesResponse.parseTifs: unknown tif \"%s\"", tifStr));
                }
            }
        }
        return tifs;
    }

    /**
     * One Character per char of the string, in order, so "AB" gives 'A' then 'B'; an empty list
     * when no accounts were sent.
     */
    public utils.ArrayList getOptAccounts () {
        utils.ArrayList optAccounts = new utils.ArrayList();
        if( BaseUtils.isNotNull( m_optAccounts))
            for(int i=0, l=m_optAccounts.length(); i<l; i++)
                optAccounts.add( new Character( m_optAccounts.charAt( i)));
        return optAccounts;
    }

    public static OrderRulesResponse parseMessage( OrderRulesDataParcelable parcelable) {
        // The timestamp stamped during parsing is replaced by the one carried in the parcelable.
        OrderRulesResponse orr = parseMessage( new MessageProxy( parcelable.message() ));
        orr.timeStamp( parcelable.timeStamp() );
        return orr;
    }

    public static OrderRulesResponse parseMessage( MessageProxy mtm) {
        OrderRulesResponse orr = new OrderRulesResponse();

        final MapIntToString fixFld = mtm.idMap();
        // Receive time is the moment of parsing.
        orr.timeStamp( System.currentTimeMillis());
        orr.message( mtm.origMessage());

        orr.limitPrice        ( FixTags.LIMIT_PRICE.fromStream(fixFld) );
        orr.stopPrice         ( FixTags.STOP_PRICE.fromStream(fixFld) );
        orr.priceDisplayRule  ( FixTags.PRICE_DISPLAY_RULE.fromStream(fixFld) );
        orr.priceDisplayValue ( FixTags.PRICE_DISPLAY_VALUE.fromStream(fixFld) );
        orr.sizeIncrement     ( FixTags.SIZE_INCREMENT.fromStream(fixFld) );
        Number orderSize = FixTags.SIZE.fromStream(fixFld);
        orr.orderSize         ( orderSize != null ? orderSize.doubleValue() : null );
        orr.displaySize       ( S.safeIntToDouble(FixTags.DISPLAY_SIZE.fromStream(fixFld)) );
        orr.requiredMultiple  ( FixTags.REQUIRED_MULTIPLE.fromStream(fixFld) );
        orr.optAccounts       ( FixTags.OPT_ACCOUNTS.fromStream(fixFld) );
        orr.orderTypes        ( FixTags.ORDER_TYPE.fromStream(fixFld) );
        orr.tifs              ( FixTags.TIF.fromStream(fixFld) );
        orr.sizeDisplayFormatter( FixTags.SIZE_DISPLAY_FORMATTER.fromStream(fixFld) );
        orr.sizeDisplayName   ( FixTags.SIZE_DISPLAY_NAME.fromStream(fixFld) );
        // The formatter below is built from this received value, not from the field set by
        // quantityFractionalRule, so in crypto-simulated mode the two can differ. A rule of 2
        // gives a formatter with exactly two fraction digits.
        final Integer quantityFractionalRule = FixTags.QUANTITY_FRACTIONAL_RULE.fromStream(fixFld);
        orr.quantityFractionalRule(quantityFractionalRule);
        if (quantityFractionalRule != null) {
            final DecimalFormat decimalFormat = NumberUtils.getDefaultDecimalFormat();
            decimalFormat.setMinimumFractionDigits( quantityFractionalRule);
            decimalFormat.setMaximumFractionDigits( quantityFractionalRule);
            orr.fundSellSideFormatter( decimalFormat);
        } else {
            orr.fundSellSideFormatter( DEFAULT_FUND_SELL_SIDE_FORMATTER);
        }

        orr.cashQuantityIncrement( FixTags.CASH_QUANTITY_INCREMENT.fromStream( fixFld));
        orr.tradingCurrency   ( FixTags.CURRENCY.get(fixFld) );
        orr.priceMagnifier    ( FixTags.PRICE_MAGNIFIER.fromStream(fixFld) );
        final boolean negativeCapable = S.safeUnbox(FixTags.NEGATIVE_CAPABLE.fromStream(fixFld), false);
        orr.negativeCapable   ( negativeCapable);

        final String allowedAlloctionList = FixTags.ALLOWED_ALLOCATION.get(fixFld);
        if (!BaseUtils.isNull( allowedAlloctionList)) {
            // it's one string with separator; the separator depends on the
            // account-on-demand feature of the current user.
            final String delimeter = Control.instance().allowedFeatures().allowAccountOnDemand() ?
                    AllocationDataHolder.ALLOCATIONS_SEPARATOR : ",";

            orr.m_allowedAllocationIds.addAll(Arrays.asList( allowedAlloctionList.split(delimeter)));
        }
        // Repeating groups are read from the raw message, while the single tags above came from
        // the id map.
        final MapIntToString fixGroups = FixParsingHelper.splitToGroups( mtm.message());

        // parse price increments
        final List lowEdges = fixGroups.getArr( FixTags.LOW_EDGE.fixId());
        final List priceIncrements = fixGroups.getArr( FixTags.PRICE_INCREMENT.fixId());

        final int rulesNumber = lowEdges.size();
        orr.m_lowEdges = new double[ rulesNumber];
        // Must run after the display rule and value are set above, since getPriceRule builds and
        // caches the rule on its first call and would otherwise keep a rule built from nulls.
        final PriceRule pR = orr.getPriceRule();
        // Each low edge is converted to a number through the price rule, and priceIncrements must
        // hold an entry for every low edge index.
        for( int i = 0; i < rulesNumber; i++) {
            final double dLowEdge = pR.getPriceIncrement( (String)lowEdges.get(i)).value();
            orr.add( dLowEdge, (String)priceIncrements.get( i), i);
        }
        pR.allowNegativePrice( negativeCapable);

        final String json = FixTags.JSON_PAYLOAD.fromStream( fixGroups, 0);
        orr.orderPresets( OrderPresets.createFromJSON( json, pR));
        orr.m_jsonPayload = json;

        // An empty rule set is only logged; the response is still returned with zero-length
        // m_lowEdges.
        if ( lowEdges.size() == 0) {
            S.err( "Empty price increment rules received:" + mtm);
        }

        final String muniJson = FixTags.MUNI_COMPLIANCE.fromStream( fixGroups);
        if( muniJson != null) {
            final MuniCompliance muniCompliance = MuniCompliance.createFromJSON( muniJson);
            orr.muniCompliance( muniCompliance);
        }

        orr.negativeCapable( negativeCapable);
        pR.allowNegativePrice( negativeCapable);
        orr.m_algoEligible   = FixTags.ALGO_ELIGIBLE.fromStream(fixFld);
        orr.forcePreview     ( S.safeUnbox(FixTags.FORCE_ORDER_PREVIEW.fromStream(fixFld),false) );
        orr.overnightEligible( S.safeUnbox(FixTags.OVERNIGHT_ELIGIBLE.fromStream(fixFld),false));

        return orr;
    }

    public static OrderRulesResponse createTemplate() { return createTemplate( "1"); }
    /**
     * Builds a response with one band starting at 1.0; priceIncrementForPrice still picks that
     * band for lower prices because idx defaults to 0.
     */
    public static OrderRulesResponse createTemplate( String priceIncrement) {
        final OrderRulesResponse orr = new OrderRulesResponse( );
        orr.m_lowEdges = new double[1];
        orr.add(1.0, priceIncrement, 0);
        return orr;
    }

    public PriceRule m_priceRule;

    /**
     * Built once; changing the display rule or value afterwards does not rebuild the cached rule.
     */
    public PriceRule getPriceRule() {
        if (m_priceRule == null) {
            m_priceRule = PriceRule.createPriceRule( m_priceDisplayRule, m_priceDisplayValue );
        }
        return m_priceRule;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer( "OrderRulesResponse[");
        sb.append( "limitPrice=")                                                                         .append(m_limitPrice)
                .append( ", stopPrice=")                                                                  .append(m_stopPrice)
                .append( ", orderSize=")                                                                  .append(m_orderSize)
                .append( ", sizeIncrement=")                                                              .append(m_sizeIncrement)
                .append( ", orderTypes=")                                                                 .append(m_orderTypes)
                .append( ", optAccounts=")                                                                .append(m_optAccounts)
                .append( ", priceDisplayRule=")                                                           .append(m_priceDisplayRule)
                .append( ", priceDisplayValue=")                                                          .append(m_priceDisplayValue);

        // Required multiple is printed only when set, and the increment entry shows the first
        // band.
        if( m_requiredMultiple != null)
            sb.append( ", requiredMultiple=").append( m_requiredMultiple);

        sb.append( ", priceIncrement=")
          .append( isPriceIncrementAvailable() ? priceIncrement( 0) : "NOT AVAILABLE")
          .append( "]");

        return sb.toString();
    }

    /**
     * Checks the given whole quantity against m_requiredMultiple, retrieved from OrderRules:
     * it must be at least that value and a multiple of it.
     *
     * @param quantity to be checked
     *
     * @return <code>true</code> if {@code quantity} does not satisfy the above conditions.
     */
    public boolean verifyRequiredMultiple( double quantity) {
        return verifyRequiredMultiple( quantity, m_requiredMultiple);
    }

    /**
     * Returns true when the quantity breaks the rule. With a multiple of 100: 50 is below it and
     * returns true; 250 floors to 200, which differs, and returns true; 300 returns false.
     * Fractional or non-positive quantities and a missing rule return false.
     */
    public static boolean verifyRequiredMultiple( double quantity, Integer requiredMultiple) {
        final boolean result;
        if (WheelAdapterLogicHolder.hasFractionalPart( quantity) || (requiredMultiple == null) || !(quantity > 0)) {
            result = false;
        } else if (quantity < requiredMultiple) {
            result = true;
        }
        else {
            final double validQty = Math.floor( quantity / requiredMultiple.intValue()) * requiredMultiple.intValue();
            result = validQty != quantity;
        }
        return result;
    }

    /**
     * Checks for the given quantity if the precision directed by backend is kept.
     *
     * @param quantity to be checked
     * @return true if quantity includes greater then acceptable precision part
     */
    public boolean verifyFractionPrecision(double quantity) {
        final boolean result;
        if (!WheelAdapterLogicHolder.hasFractionalPart( quantity)) {
            result = false;
        } else {
            if (S.isNull( m_quantityFractionalRule)) {
                // no fractional rule: quantity is not allowed to be fractional
                result = true;
            } else {

                final BigDecimal bigDecimal = BigDecimal.valueOf( quantity)
                        .setScale(m_quantityFractionalRule, RoundingMode.HALF_DOWN);
                result = bigDecimal.doubleValue() != quantity;
            }
        }
        return result;
    }

    /**
     * With a rule of 2, 1.235 rounds half-down to 1.23; whole quantities and a missing rule return
     * the input.
     */
    public double getQuantityRoundedToFractionalPrecision(double quantity) {

        if (!WheelAdapterLogicHolder.hasFractionalPart( Double.valueOf( quantity)) ||
                S.isNull( m_quantityFractionalRule)) {
            return quantity;
        }

        return BigDecimal.valueOf( quantity)
                .setScale(m_quantityFractionalRule, RoundingMode.HALF_DOWN)
                .doubleValue();
    }

    /**
     * True only for a fractional quantity with an order type that does not allow fractional size
     * submission; a null order type passes.
     */
    public boolean verifyFractionPrecision( OrderType ot, Double quantity) {

        return WheelAdapterLogicHolder.hasFractionalPart( quantity)
                &&
                ot != null
                &&
                !ot.allowsFractionalSizeSubmission();
    }


    /**
     * True for a fractional stock quantity when the account does not support fractional size; a
     * null account passes.
     */
    public boolean verifyFractionPrecision( Account account, Double quantity, SecType secType) {

        if (!SecType.isStock(secType)) {

            // validation should be performed only for stocks.
            // omit others.
            return false;
        }

        return WheelAdapterLogicHolder.hasFractionalPart( quantity)
                &&
                account != null
                &&
                !account.supportsFractionalSize();
    }


    /**
     * Any fractional quantity with a non-null route returns true.
     */
    public boolean verifyFractionPrecision( String route, Double quantity) {
        return WheelAdapterLogicHolder.hasFractionalPart( quantity)
            &&
            BaseUtils.isNotNull( route)
        ;
    }

    /**
     * Returns the smallest step allowed by the rule as text: a rule of 3 formats 0.001 with at
     * most three fraction digits. Null when no rule was received.
     */
    public String orderSizeFractionPrecision() {

        if (S.isNull( m_quantityFractionalRule)) {

            return null;
        }

        final double digits = 1 / Math.pow(10, m_quantityFractionalRule);
        final DecimalFormat decimalFormat = s_decimalFormat;
        decimalFormat.setMaximumFractionDigits( m_quantityFractionalRule);
        return decimalFormat.format(digits);
    }

    public Integer quantityFractionalSize() {
        return m_quantityFractionalRule;
    }

    /**
     * orderSize is unboxed into formatDoubleForSizeControl, so a null size throws
     * NullPointerException. Precedence: suppressCurrency returns the bare size, then a non-empty
     * sizeFmt wraps it, then a currency prefix or suffix when shown, otherwise the bare size.
     */
    public static String getFormattedQuantityDisplayString(Double orderSize, final boolean suppressCurrency,
                                                           String sizeFmt, SecType secType, String currency, boolean showCurrency,
                                                           char side, boolean currencyPrefixAvailable, DecimalFormat fundSellSideFormatter)
    {
        final String formattedSize = formatDoubleForSizeControl( orderSize, secType, side, fundSellSideFormatter);

        if (suppressCurrency) {

            return formattedSize;
        }

        String sRet;

        if(BaseUtils.isNotNull( sizeFmt)) {

            // sizeFmt gets the already formatted size as a string argument.
            sRet = String.format( sizeFmt, formattedSize);

        } else if (showCurrency &&
                   BaseUtils.isNotNull( currency)) {

            final String prefix = currencyPrefixAvailable ?
                    OrderUtils.getCurrencyPrefixIfNeeded(currency):
                    null;

            if (BaseUtils.isNotNull( prefix)) {

                // The currency forms use formatQuantity, not the fund sell side formatter, and
                // force left-to-right direction so the prefix or suffix stays on the same side in
                // right-to-left layouts.
                sRet = BaseUIUtil.forceLTRTextDirection(prefix + formatQuantity(orderSize))
                                    .toString();

            } else {

                sRet = BaseUIUtil.forceLTRTextDirection(
                        formatQuantity(orderSize) + " " + currency ).toString();
            }

        } else {

            sRet = formattedSize;
        }

        return sRet;
    }

    /**
     * mode must not be null, since a switch on a null enum throws NullPointerException. In
     * right-to-left layouts the unit goes before the number; USD amounts get a "$" prefix and
     * other currencies a suffix.
     */
    public static String getFormattedCryptoQuantityDisplayString(Double orderSize, final boolean suppressCurrency,
            SecType secType, char side, QuantityDisplayMode mode, String quantityUnit, String tradingCurrency)
    {
        // No fund formatter is passed, so fund sell or exchange sizes use the default
        // three-decimal formatter.
        final String formattedSize = formatDoubleForSizeControl( orderSize, secType, side, null);

        if (suppressCurrency) {

            return formattedSize;
        }

        String sRet;

        switch (mode) {
            case QUANTITY:
                if (BaseUIUtil.isInRtl()) {
                    sRet = quantityUnit + " " + formattedSize;
                } else {
                    sRet = formattedSize + " " + quantityUnit;
                }
                break;
            case AMOUNT:
                if ("USD".equals(tradingCurrency)) {
                    sRet = "$" + formattedSize;
                } else {
                    sRet = formattedSize + " " + tradingCurrency;
                }
                break;
            default:
                sRet = formattedSize;
        }

        return sRet;
    }

    /**
     * Fund sell or exchange orders use the given formatter, else the default one; all others use
     * formatQuantity.
     */
    public static String formatDoubleForSizeControl( double orderSize, SecType secType, char side,
                                                      DecimalFormat fundSellSideFormatter)
    {
        String sRet;
        // fund sell or exchange orders use the fund sell side formatter
        if(OrderUtils.isFundSellOrExchange( side, secType)) {

            sRet = fundSellSideFormatter != null ?
                    fundSellSideFormatter.format(orderSize):
                    DEFAULT_FUND_SELL_SIDE_FORMATTER.format( orderSize);

        } else {

            sRet = formatQuantity(orderSize);
        }
        return sRet;
    }

    /**
     * Whole values print as a plain long, so 5.0 gives "5". A fraction keeps every digit it has:
     * 0.125 has scale 3 and prints "0.125", with no grouping separators.
     */
    public static String formatQuantity( double orderSize) {

        long l = (long)orderSize;
        if( orderSize == l)
            return Long.toString( l);

        // we have a fraction part which is non-zero, let's display it as is
        final DecimalFormat decimalFormat = s_decimalFormat;
        decimalFormat.setMaximumFractionDigits(BigDecimal.valueOf(orderSize).scale());
        return decimalFormat.format(orderSize);
    }

    /**
     * Divides by the magnifier when it is above 1: a price of 250 with magnifier 100 becomes 2.5.
     * Null prices, null responses and responses without a magnifier return the price unchanged.
     */
    public static Double applyPriceMagnifierIfNeeded(Double price, OrderRulesResponse orrResponse) {
        final Double result;
        if (S.isNull( price) || orrResponse == null || !orrResponse.hasPriceMagnifier()) {
            result = price;
        } else {
            final double converted = price / (double)S.safeUnbox( orrResponse.priceMagnifier(), 1);
            result = converted;
        }
        return result;
    }

    /**
     * A null response means no forced preview.
     */
    public static boolean isForcePreview( final OrderRulesResponse oR) {

        if( oR == null) {
            return false;
        }

        return oR.forcePreview();
    }

    public boolean algoEligible() {
        return m_algoEligible;
    }

    public List allowedAllocationIds() {
        return m_allowedAllocationIds;
    }

    public Integer cashQuantityIncrement() {
        return m_cashQuantityIncrement;
    }

    public void cashQuantityIncrement(Integer cashQuantityIncrement) {
        m_cashQuantityIncrement = cashQuantityIncrement;
    }

    public Double displaySize() {
        return m_displaySize;
    }

    public void displaySize(Double displaySize) {
        m_displaySize = displaySize;
    }

    public void forcePreview(boolean forcePreview) {
        m_forcePreview = forcePreview;
    }

    public boolean forcePreview() {
        return m_forcePreview;
    }

    public DecimalFormat fundSellSideFormatter() {
        return m_fundSellSideFormatter;
    }

    public void fundSellSideFormatter(DecimalFormat fundSellSideFormatter) {
        m_fundSellSideFormatter = fundSellSideFormatter;
    }

    public String jsonPayload() {
        return m_jsonPayload;
    }

    public Double limitPrice() {
        return m_limitPrice;
    }

    public void limitPrice(Double limitPrice) {
        m_limitPrice = limitPrice;
    }

    public String message() {
        return m_message;
    }

    public void message(String message) {
        m_message = message;
    }

    public MuniCompliance muniCompliance() {
        return m_muniCompliance;
    }

    public void muniCompliance( MuniCompliance muniCompliance) {
        m_muniCompliance = muniCompliance;
    }

    public void negativeCapable(boolean negativeCapable) {
        m_negativeCapable = negativeCapable;
    }

    public void optAccounts(String optAccounts) {
        m_optAccounts = optAccounts;
    }

    public OrderPresets orderPresets() {
        return m_orderPresets;
    }

    public void orderPresets( OrderPresets orderPresets) {
        m_orderPresets = orderPresets;
    }

    public Double orderSize() {
        return m_orderSize;
    }

    public void orderSize(Double orderSize) {
        m_orderSize = orderSize;
    }

    public String orderTypes() {
        return m_orderTypes;
    }

    public void overnightEligible( boolean overnightEligible) {
        m_overnightEligible = overnightEligible;
    }

    public boolean overnightEligible(){
        return m_overnightEligible;
    }

    public void priceDisplayRule(Integer priceDisplayRule) {
        m_priceDisplayRule = priceDisplayRule;
    }

    public void priceDisplayValue(String priceDisplayValue) {
        m_priceDisplayValue = priceDisplayValue;
    }

    public Integer priceMagnifier() {
        return m_priceMagnifier;
    }

    public void priceMagnifier(Integer priceMagnifier) {
        m_priceMagnifier = priceMagnifier;
    }

    public Integer requiredMultiple() {
        return m_requiredMultiple;
    }

    public void requiredMultiple(Integer ormuMultiple) {
        m_requiredMultiple = ormuMultiple;
    }

    public String sizeDisplayFormatter() {
        return m_sizeDisplayFormatter;
    }

    public void sizeDisplayFormatter(String sizeDisplayFormatter) {
        m_sizeDisplayFormatter = sizeDisplayFormatter;
    }

    public String sizeDisplayName() {
        return m_sizeDisplayName;
    }

    public void sizeDisplayName(String sizeDisplayName) {
        m_sizeDisplayName = sizeDisplayName;
    }

    public Integer sizeIncrement() {
        return m_sizeIncrement;
    }

    public void sizeIncrement(Integer sizeIncrement) {
        m_sizeIncrement = sizeIncrement;
    }

    public Double stopPrice() {
        return m_stopPrice;
    }

    public void stopPrice(Double stopPrice) {
        m_stopPrice = stopPrice;
    }

    public List tifs() {
        return m_tifs;
    }

    public long timeStamp() {
        return m_timeStamp;
    }

    public void timeStamp(long timeStamp) {
        m_timeStamp = timeStamp;
    }

    public String tradingCurrency() {
        return m_tradingCurrency;
    }

    public void tradingCurrency(String tradingCurrency) {
        m_tradingCurrency = tradingCurrency;
    }

    public OrderRulesType type() {
        return m_type;
    }

    public void type(OrderRulesType type) {
        m_type = type;
    }

    static {
        // Runs at class initialization and finishes before any static method can use the shared
        // formatter.
        s_decimalFormat = NumberUtils.getDefaultDecimalFormat();
        s_decimalFormat.setGroupingUsed(false);
    }

    /**
     * Chooses how crypto sizes are labeled: with a quantity unit or as a currency amount.
     */
    public enum QuantityDisplayMode {
        QUANTITY, AMOUNT
    }
}
