/*
 * Defines a fixed set of security-type constants. Each one registers itself by key in a shared map
 * as it is built, so get can turn a wire key such as "OPT" back into the same instance. A static
 * block then builds the supported, searchable and tradeable lists, some of which depend on feature
 * checks. Many static predicates test against these constants by identity or by list membership.
 * Lists of types travel as keys joined by semicolons through encodeFromList, encodeFromArray and
 * decodeToList.
 */
package contract;

import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lang.CL;

import utils.BaseDeviceInfo;
import utils.FeaturesHelper;
import utils.S;

public class SecType {

    /**
     * Read by isCryptoSimulated, where it only has effect on daily or development builds.
     */
    public static final AtomicBoolean s_cryptoSecTypeSimulation = new AtomicBoolean();

    public static boolean isCryptoSimulated() {
        return BaseDeviceInfo.instance().isDailyOrDevBuild() && s_cryptoSecTypeSimulation.get();
    }

    /**
     * Every constructor call fills this registry, keyed by m_key. It must be declared before the
     * constants below: static fields initialise in textual order, so moving it lower would leave
     * it null when the first constructor runs. A later instance with the same key replaces the
     * earlier one.
     */
    public static final Map            s_secTypesMap             = new Hashtable();

    /**
     * Fallback that get returns for null keys, keys BaseUtils.isNull reports and unregistered
     * keys.
     */
    public static final SecType        UNKNOWN                   = new SecType("UNK", "Unknown");
    public static final SecType        STK                       = new SecType("STK", "Stock", lang.CL.get(CL.STOCK), lang.CL.get(CL.STOCKS));
    public static final SecType        FUT                       = new SecType("FUT", "Futures", lang.CL.get(CL.FUTURES), lang.CL.get(CL.FUTURES));
    public static final SecType        OPT                       = new SecType("OPT", "Options", lang.CL.get(CL.OPTIONS), lang.CL.get(CL.OPTIONS));
    public static final SecType        IND                       = new SecType("IND", "Index", lang.CL.get(CL.INDEX), lang.CL.get(CL.INDEXES));
    public static final SecType        FOP                       = new SecType("FOP", "Futures Options", lang.CL.get(CL.FUTURES_OPTIONS), lang.CL.get(CL.FUTURES_OPTIONS));
    public static final SecType        WAR                       = new SecType("WAR", "Warrant", lang.CL.get(CL.WARRANT), lang.CL.get(CL.WARRANTS));
    public static final SecType        CASH                      = new SecType("CASH", "Forex", lang.CL.get(CL.FOREX), lang.CL.get(CL.FOREX_CONTRACTS));
    public static final SecType        BAG                       = new SecType("BAG", "BAG", lang.CL.get(CL.OPTION_CHAIN_COMBO_BUILDER));
    public static final SecType        IOPT                      = new SecType("IOPT", lang.CL.get(CL.STRUCTURED_PRODUCT));
    public static final SecType        CFD                       = new SecType("CFD", "CFD", "CFD", lang.CL.get(CL.CFDS));

    public static final SecType        CMDTY                     = new SecType("CMDTY", "Commodity", lang.CL.get(CL.COMMODITY), lang.CL.get(CL.COMMODITIES));
    public static final SecType        BOND                      = new SecType("BOND", "Bond", lang.CL.get(CL.BONDS), lang.CL.get(CL.BONDS));
    public static final SecType        BILL                      = new SecType("BILL", "Bill");
    public static final SecType        FIXED                     = new SecType("FIXED", "Fixed");
    public static final SecType        FUND                      = new SecType("FUND", "Fund", lang.CL.get(CL.FUNDS), lang.CL.get(CL.FUNDS));
    public static final SecType        PHYSS                     = new SecType("PHYSS", "Physical Standard");
    public static final SecType        PHYSI                     = new SecType("PHYSI", "Physical Instance");
    public static final SecType        FWD                       = new SecType("FWD", "Forward");
    public static final SecType        StIntBag                  = new SecType("Int BAG", "Int Comb");
    public static final SecType        SLB                       = new SecType("SLB", "SBL");

    public static final SecType        CRYPTO                    = new SecType("CRYPTO", "CRYPTO", CL.get(CL.CRYPTO));

    /**
     * The display name is computed once, during class initialisation, from the state
     * FeaturesHelper reports at that moment; later changes need setDisplayName.
     */
    public static final SecType        EC                        = new SecType("EC", "Event Contracts", getECDisplayName(), getECDisplayName());

    //NOTE: COMBO is not allowed for TaxOptimizer
    public final static List           TAX_OPTIMIZER_SUPPORTED_SEC_TYPES;

    public final static List           BOOK_TRADER_SEARCHABLE_SEC_TYPES;

    /**
     * Consulted by hasUnderlying. Membership goes through SecType.equals, which compares keys, so
     * a distinct instance with the same key also matches.
     */
    public final static List           HAS_UNDERLYING            = Arrays.asList(FUT, OPT, WAR, IOPT, FOP, CFD, FWD, SLB);
    public final static List           ALLOW_SWAP                = Arrays.asList(STK, FUND);
    public final static List           SUPPORTED_BY_IMPACT_ORDER_EDIT = Arrays.asList(STK, FUND, CRYPTO, OPT, BAG);

    /**
     * CN_HIDEN_TYPES and CN_HIDEN_TYPES_STR hold the same two types, as objects and as key
     * strings, and must be kept in step. hiddenSecTypes and hiddenSecTypesStr return them only on
     * a cnBuild.
     */
    public static final List           CN_HIDEN_TYPES            = Collections.unmodifiableList(Arrays.asList(CFD, CASH));
    public static final List           CN_HIDEN_TYPES_STR        = Collections.unmodifiableList(
                    Arrays.asList(CFD.toString(),
                                      CASH.toString()));

    public final static List           CASH_ESTIMATE_RESTRICTED  = Arrays.asList(FUND, BOND);
    public final static List           CASH_ESTIMATE_ALLOWED     = Arrays.asList(STK, CRYPTO);

    public final static List           SUPPORTED_SEC_TYPES;
    public final static List           SUPPORTED_SEARCHABLE_SEC_TYPES;
    public final static List           TRADEABLE_SEARCHABLE_SEC_TYPES;

    static {
        // The three lists start as fixed-size Arrays.asList views. Each is copied into an
        // ArrayList before add, since adding to the view would throw
        // UnsupportedOperationException.
        List standardSecTypes = Arrays.asList(STK, FUT, OPT, IND, FOP, WAR, CASH, CMDTY, CFD, BAG, IOPT, BOND, BILL, FIXED, FUND, CRYPTO, EC);
        List commonSearchableSecTypes = Arrays.asList(STK, IND, OPT, FUT, FUND, CASH, CMDTY, CFD, WAR, BOND, CRYPTO, FOP);
        List commonTradeableSecTypes = Arrays.asList(STK, OPT, FUT, CASH, CMDTY, CFD, WAR, BOND, BILL, FIXED, FUND, CRYPTO);

        // The physical delivery types join only the supported list, not the searchable or
        // tradeable ones.
        if (AllowedFeatures.s_allowPhysicalDelivery.simulated(true)) {
            standardSecTypes = new ArrayList(standardSecTypes);
            standardSecTypes.add(PHYSS);
            standardSecTypes.add(PHYSI);
        }

        // EC is searchable only when the build is not white-labeled; it stays in
        // SUPPORTED_SEC_TYPES either way.
        if (!Control.whiteLabeled()) {
            commonSearchableSecTypes = new ArrayList(commonSearchableSecTypes);
            commonSearchableSecTypes.add(EC);
        }

        TAX_OPTIMIZER_SUPPORTED_SEC_TYPES = Arrays.asList(STK, OPT, FUT, CMDTY, CFD, WAR, BOND, BILL, FIXED, FUND, FOP);

        BOOK_TRADER_SEARCHABLE_SEC_TYPES = Arrays.asList(STK, OPT, FUT, CMDTY, CFD, WAR, CASH, FOP, EC);

        // Wrapped unmodifiable so callers of supportedSecTypes and the other accessors cannot
        // alter the shared lists.
        SUPPORTED_SEC_TYPES = Collections.unmodifiableList(standardSecTypes);
        SUPPORTED_SEARCHABLE_SEC_TYPES = Collections.unmodifiableList(commonSearchableSecTypes);
        TRADEABLE_SEARCHABLE_SEC_TYPES = Collections.unmodifiableList(commonTradeableSecTypes);
    }

    /**
     * Keys that BaseUtils.isNull reports return UNKNOWN before the lookup, which matters because
     * Hashtable.get throws NullPointerException on a null key. Unregistered keys also map to
     * UNKNOWN, so callers never receive null: get("OPT") returns OPT and get("XYZ") returns
     * UNKNOWN.
     */
    public static SecType get(String key) {
        if (BaseUtils.isNull(key)) {
            return UNKNOWN;
        }
        SecType type = (SecType)s_secTypesMap.get(key);
        return type == null ? UNKNOWN : type;
    }

    /**
     * With bond trading enabled, the answer comes from the record. The record must be non-null,
     * its canTrade value must pass S.safeUnbox with false as the fallback, and this type must be
     * in SUPPORTED_SEC_TYPES. Otherwise the record is ignored and only IND is rejected.
     */
    public boolean isTradeable(Record r) {
        if (Control.instance().allowedFeatures().allowBondTrading()) {
            return  r != null && S.safeUnbox(r.canTrade(), false) && isSupported(this);
        }
        return isTradeable();
    }

    /**
     * contractInfo is looked up as a key, so only "FUT" passes the type check, and the feature
     * flag must also hold.
     */
    public static boolean isFuturesAndDisambiguationAllowed(String contractInfo) {
        return Control.instance().allowedFeatures().allowFuturesDisambiguation() && isFuture(get(contractInfo));
    }

    public final String m_key;
    public final String m_name;
    /**
     * Not final, unlike the other fields, so setDisplayName can replace it after construction.
     */
    public String       m_displayName;
    /**
     * May be null, in which case pluralDisplayName falls back to m_displayName.
     */
    public final String m_pluralDisplayName;

    /**
     * The name doubles as the display name and no plural is set.
     */
    public SecType(String key, String name) {
        this(key, name, name, null);
    }

    public SecType(String key, String name, String displayName) {
        this(key, name, displayName, null);
    }

    /**
     * Each construction registers this instance in s_secTypesMap, so a SecType created outside the
     * constants also becomes reachable through get and may displace a constant with the same key.
     */
    public SecType(String key, String name, String displayName, String pluralDisplayName) {
        m_key = key;
        m_name = name;
        m_displayName = displayName;
        m_pluralDisplayName = pluralDisplayName;

        s_secTypesMap.put(key, this);
    }

    public String key() {
        return m_key;
    }

    public String name() {
        return m_name;
    }

    public String displayName() {
        return m_displayName;
    }

    public String pluralDisplayName() {
        return m_pluralDisplayName != null ? m_pluralDisplayName : m_displayName;
    }

    public void setDisplayName(String name) {
        m_displayName = name;
    }

    public boolean isBondBillOrFund() {
        return BOND == this || BILL == this || FUND == this;
    }

    /**
     * Uses equals rather than identity, so any SecType whose key matches BAG counts, unlike the
     * static isCombo, which requires the BAG instance itself.
     */
    public boolean isCombo() {
        return BAG.equals(this);
    }

    public boolean canHaveRelatedPositions() {
        return OPT.equals(this) || FOP.equals(this) || WAR.equals(this);
    }

    /**
     * Record-free rule, also used by isTradeable(Record) when bond trading is off: every type
     * except IND counts as tradeable, UNKNOWN included.
     */
    public boolean isTradeable() {
        return IND != this;
    }

    public boolean keyEquals(String key) {
        return m_key.equals(key);
    }

    /**
     * Depends on the feature checks in the static block, so PHYSS and PHYSI pass only if physical
     * delivery was allowed at class initialisation.
     */
    public static boolean isSupported(SecType t) {
        return SUPPORTED_SEC_TYPES.contains(t);
    }

    /**
     * Reverses encodeFromList by splitting on semicolons and mapping each piece through get.
     * Because get never returns null, unknown pieces appear as UNKNOWN entries, so "STK;XYZ"
     * yields [STK, UNKNOWN]. A null input gives an empty list.
     */
    public static List decodeToList(String encoded) {
        ArrayList result = new ArrayList();
        if (encoded == null) {
            return result;
        }
        String[] keys = encoded.split(";");
        for (String key : keys) {
            SecType t = SecType.get(key);
            if (t != null) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Joins the keys with semicolons and no trailing separator: [STK, OPT] gives "STK;OPT", and an
     * empty list gives an empty string. Every element must be a SecType or the cast fails.
     */
    public static String encodeFromList(List filteredSecTypes) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < filteredSecTypes.size(); i++) {
            if (i > 0) {
                result.append(";");
            }
            result.append(((SecType)filteredSecTypes.get(i)).key());
        }
        return result.toString();
    }

    /**
     * Same joining as encodeFromList, for keys already held as strings; entries are appended as
     * given, with no lookup.
     */
    public static String encodeFromArray(String[] filteredSecTypes) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < filteredSecTypes.length; i++) {
            if (i > 0) {
                result.append(";");
            }
            result.append(filteredSecTypes[i]);
        }
        return result.toString();
    }

    /**
     * Keeps the supported types that are absent from secTypes, in SUPPORTED_SEC_TYPES order, and
     * returns their keys. contains relies on SecType.equals, so passing [STK, OPT] drops those two
     * keys and returns all the others.
     */
    public static String[] filterAllExcept(final List secTypes) {
        return ((List<SecType>) supportedSecTypes())
                               .stream()
                               .filter(st -> !secTypes.contains(st))
                               .map(SecType::key)
                               .toArray(String[]::new);
    }

    /**
     * Equality is decided by S.equalsIgnoreCase on the two keys, not by instance. Because getClass
     * must match, a subclass instance never equals a plain SecType.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            SecType other = (SecType) o;
            return S.equalsIgnoreCase(m_key, other.m_key);
        }
        return false;
    }

    /**
     * Returns singleton instance.
     */
    public static List supportedSecTypes() {
        return SUPPORTED_SEC_TYPES;
    }

    public static List tradeableSearchableSecTypes() {
        return TRADEABLE_SEARCHABLE_SEC_TYPES;
    }

    /**
     * Returns singleton instance.
     */
    public static List<SecType> supportedSearchableSecTypes() {
        return SUPPORTED_SEARCHABLE_SEC_TYPES;
    }

    /**
     * Returns singleton instance.
     */
    public static List taxOptimizerSupportedSecTypes() {
        return TAX_OPTIMIZER_SUPPORTED_SEC_TYPES;
    }

    /**
     * Returns singleton instance.
     */
    public static List alraFenSearchableSecTypes() {
        return BOOK_TRADER_SEARCHABLE_SEC_TYPES;
    }

    /**
     * Returns the key, which StrikesMessage and CN_HIDEN_TYPES_STR use to put a type into text.
     */
    @Override
    public String toString() {
        return m_key;
    }

    public static boolean isBond(SecType st) {
        return BOND == st;
    }

    public static boolean isBondOrBill(SecType st) {
        return BOND.equals(st) || BILL.equals(st);
    }

    /**
     * Compares from the literal side, so a null issuer type from parseBondData gives false.
     */
    public static boolean isMuniBond(Record r) {
        return "MUNI".equals(r.parseBondData("fixed_data", "issuer_type"));
    }

    public static boolean isCash(SecType st) {
        return CASH == st;
    }

    public static boolean isOption(SecType st) {
        return OPT == st;
    }

    public static boolean isFuture(SecType st) {
        return FUT == st;
    }

    public static boolean isCrypto(SecType st) {
        return CRYPTO == st;
    }

    public boolean isStock() { return isStock(this); }
    public boolean isFund() { return isFund(this); }

    public static boolean isFund(SecType st) {
        return FUND == st;
    }

    public static boolean isCombo(SecType st) {
        return st == BAG;
    }

    public static boolean isFutOrFOP(SecType st) {
        return FOP == st || FUT == st;
    }

    /**
     * Treats a missing type and UNKNOWN alike, since get produces UNKNOWN for keys it cannot
     * resolve.
     */
    public static boolean isNULL(SecType st) {
        return st == null || st == UNKNOWN;
    }

    public boolean hasUnderlying() {
        return HAS_UNDERLYING.contains(this);
    }

    public static boolean isFund(Record r) {
        return r != null && FUND == r.secTypeObj();
    }

    /**
     * String counterpart of isNULL: true for input BaseUtils.isNull reports and for the key "UNK".
     * Other unregistered keys such as "XYZ" return false, even though get maps them to UNKNOWN.
     */
    public static boolean isUnknown(String secType) {
        return BaseUtils.isNull(secType) || UNKNOWN.key().equals(secType);
    }

    public static boolean isOptionOrFOP(SecType st) {
        return OPT == st || FOP == st;
    }

    public static boolean isOptionOrFOPorWarrant(SecType st) { return isOptionOrFOP(st) || WAR == st; }

    public static boolean isStock(SecType st) {
        return STK == st;
    }

    public static boolean supportedByImpactOrderEdit(SecType secType) {
        return SUPPORTED_BY_IMPACT_ORDER_EDIT.contains(secType);
    }

    /**
     * Null returns false before the list lookup; only STK and FUND qualify.
     */
    public static boolean isSwapAllowed(SecType st) {
        return st != null && ALLOW_SWAP.contains(st);
    }

    /**
     * Outside a cnBuild, both hidden-type lists are the shared empty list, so hiddenSecType then
     * returns false for every type.
     */
    public static List hiddenSecTypes() {
        return AllowedFeatures.cnBuild() ? CN_HIDEN_TYPES : Collections.EMPTY_LIST;
    }

    public static List hiddenSecTypesStr() {
        return AllowedFeatures.cnBuild() ? CN_HIDEN_TYPES_STR : Collections.EMPTY_LIST;
    }

    public static boolean hiddenSecType(SecType st) {
        return st == null ? false : hiddenSecTypes().contains(st);
    }

    /**
     * Only STK and CRYPTO show an estimate; null and UNKNOWN are rejected first.
     */
    public static boolean showQtyEstimate(SecType st) {
        if (isNULL(st)) return false;
        return CASH_ESTIMATE_ALLOWED.contains(st);
    }

    /**
     * Any other state, including a null one, falls through to the CL.EVENT_CONTRACTS text.
     */
    public static String getECDisplayName() {
        Integer forecastTraderState = FeaturesHelper.instance().forecastTraderState();
        // forecast trader states 1 and 2 use the combined event and forecast label
        if (forecastTraderState != null && (forecastTraderState.intValue() == 1 || forecastTraderState.intValue() == 2)) {
            return CL.get(CL.EVENT_AND_FORECAST_CONTRACTS);
        }
        return CL.get(CL.EVENT_CONTRACTS);
    }
}
