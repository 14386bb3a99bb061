/*
 * Holds the display and account figures of one partition row, mostly as strings. applyUpdate fills
 * them step by step from a map of short keys to text values. Partition owns one instance, feeds it
 * each parsed position-data tag, and reads its colors; the copy constructor lets a copied
 * Partition start from the same values. applyUpdate only ever switches the read-only, advisors and
 * total flags on. The annotation map collects account data parsed per field.
 */
package portfolio;

import account.AccountAnnotateData;

import amc.util.TwsColor;

import com.connection.util.BaseUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.AbstractMapIntToString;
import messages.tags.FixTag;

import utils.NumberUtils;
import utils.S;

public class PartitionAllocation {

    /**
     * These fields are parsed out of the af annotation text by fillAnnotationData. Several names
     * match applyUpdate keys (el, foh, nl, TotalCashValue), but their results are stored
     * separately in the annotation map.
     */
    public static final List s_annotationFields = Collections.unmodifiableList(Arrays.asList("el", "foh", "bal", "marg", "fund", "nl", "TotalCashValue"));

    /**
     * applyUpdate never touches this; it is set only through id(String) or by copying.
     */
    public String m_id;
    public String m_color;
    public String m_bgColor;
    public String m_caption;

    public String m_formattedUnrealizedPnl;
    public String m_unrealizedPnlPct;
    public String m_dailyPnl;
    public String m_unformattedDailyPnl;
    public String m_dailyPnlPct;
    public String m_pos;
    public String m_formattedPosition;
    public String m_mktVal;
    public String m_averagePrice;
    public String m_costBas;

    public String m_sma;
    public String m_mntMng;
    public String m_exLiq;
    public String m_netLiq;
    public String m_unformattedNetLiq;
    public String m_realizedPnl;

    public String m_delta;
    public String m_theta;
    public String m_vega;

    public String m_account;

    /**
     * The raw flag last taken from the cs key.
     */
    public boolean m_closeable;

    public boolean m_myInvestments;
    /**
     * There is no setter for this; only applyUpdate or the copy constructor changes it.
     */
    public boolean m_total;

    public String m_fundsOnHold;
    public String m_buyingPower;
    public String m_unformattedBuyingPower;
    public String m_cash;
    public String m_unformattedCash;

    public boolean m_isInteractiveAdvisors;
    public String m_iaModelId;
    public String m_marketValue;

    public boolean m_isReadonly;

    /**
     * Maps an annotation field name to its parsed AccountAnnotateData. Entries here are added or
     * replaced, never removed.
     */
    public Map m_accountAnnotateData = new HashMap();

    public PartitionAllocation() {
    }

    /**
     * Copies every field. The annotation map reference is shared rather than duplicated, so a
     * later fillAnnotationData on either object changes both.
     */
    public PartitionAllocation(PartitionAllocation other) {
        m_id = other.m_id;
        m_color = other.m_color;
        m_bgColor = other.m_bgColor;
        m_caption = other.m_caption;
        m_formattedUnrealizedPnl = other.m_formattedUnrealizedPnl;
        m_unrealizedPnlPct = other.m_unrealizedPnlPct;
        m_dailyPnl = other.m_dailyPnl;
        m_unformattedDailyPnl = other.m_unformattedDailyPnl;
        m_dailyPnlPct = other.m_dailyPnlPct;
        m_pos = other.m_pos;
        m_formattedPosition = other.m_formattedPosition;
        m_mktVal = other.m_mktVal;
        m_averagePrice = other.m_averagePrice;
        m_costBas = other.m_costBas;
        m_sma = other.m_sma;
        m_mntMng = other.m_mntMng;
        m_exLiq = other.m_exLiq;
        m_netLiq = other.m_netLiq;
        m_unformattedNetLiq = other.m_unformattedNetLiq;
        m_realizedPnl = other.m_realizedPnl;
        m_delta = other.m_delta;
        m_theta = other.m_theta;
        m_vega = other.m_vega;
        m_account = other.m_account;
        m_closeable = other.m_closeable;
        m_myInvestments = other.m_myInvestments;
        m_total = other.m_total;
        m_fundsOnHold = other.m_fundsOnHold;
        m_buyingPower = other.m_buyingPower;
        m_unformattedBuyingPower = other.m_unformattedBuyingPower;
        m_cash = other.m_cash;
        m_unformattedCash = other.m_unformattedCash;
        m_accountAnnotateData = other.m_accountAnnotateData;
        m_isInteractiveAdvisors = other.m_isInteractiveAdvisors;
        m_iaModelId = other.m_iaModelId;
        m_marketValue = other.m_marketValue;
        m_isReadonly = other.m_isReadonly;
    }

    /**
     * True only when the cs flag is set and isAllowedToClosePosition accepts the current position
     * text.
     */
    public boolean closeable() {
        return m_closeable && isAllowedToClosePosition(m_pos);
    }

    /**
     * Merges one update: each known key that is present overwrites its field, while absent keys
     * leave their fields unchanged, so partial updates stack on earlier ones. Each lookup is cast
     * to String, so values must be Strings. The setters are final, so subclasses cannot alter what
     * an update writes.
     */
    public void applyUpdate(Map data) {
        String value;
        if ((value = ((String) data.get("cl"))) != null) {
            color(value);
        }
        if ((value = ((String) data.get("bcl"))) != null) {
            bgColor(value);
        }
        if ((value = ((String) data.get("c"))) != null) {
            caption(value);
        }
        if ((value = ((String) data.get("p"))) != null) {
            position(value);
        }
        if ((value = ((String) data.get("fp"))) != null) {
            formattedPosition(value);
        }
        // The mv key is read again near the end of this method, so one value fills both mktVal and
        // marketValue.
        if ((value = ((String) data.get("mv"))) != null) {
            mktVal(value);
        }
        if ((value = ((String) data.get("ap"))) != null) {
            averagePrice(value);
        }
        if ((value = ((String) data.get("cb"))) != null) {
            costBas(value);
        }
        if ((value = ((String) data.get("fupl"))) != null) {
            formattedUnrealizedPnl(value);
        }
        if ((value = ((String) data.get("uplp"))) != null) {
            unrealizedPnlPct(value);
        }
        if ((value = ((String) data.get("dpl"))) != null) {
            dailyPnl(value);
        }
        if ((value = ((String) data.get("udpl"))) != null) {
            unformattedDailyPnl(value);
        }
        if ((value = ((String) data.get("pdpl"))) != null) {
            dailyPnlPct(value);
        }
        if ((value = ((String) data.get("cs"))) != null) {
            // The cs text is converted through FixTag.fromFixEncodable before the raw closeable
            // flag is set.
            closeable(FixTag.fromFixEncodable(value).booleanValue());
        }
        if ((value = ((String) data.get("a"))) != null) {
            account(value);
        }
        if ((value = ((String) data.get("rpl"))) != null) {
            realizedPnl(value);
        }
        if ((value = ((String) data.get("nl"))) != null) {
            netLiq(value);
        }
        if ((value = ((String) data.get("unl"))) != null) {
            unformattedNetLiq(value);
        }
        if ((value = ((String) data.get("el"))) != null) {
            exLiq(value);
        }
        if ((value = ((String) data.get("mm"))) != null) {
            mntMng(value);
        }
        if ((value = ((String) data.get("sm"))) != null) {
            sma(value);
        }

        if ((value = ((String) data.get("idt"))) != null) {
            delta(value);
        }
        if ((value = ((String) data.get("gt"))) != null) {
            theta(value);
        }
        if ((value = ((String) data.get("gv"))) != null) {
            vega(value);
        }
        if ((value = ((String) data.get("foh"))) != null) {
            fundsOnHold(value);
        }
        if ((value = ((String) data.get("fbpwr"))) != null) {
            buyingPower(value);
        }
        if ((value = ((String) data.get("ubpwr"))) != null) {
            unformattedBuyingPower(value);
        }
        // TotalCashValue feeds the formatted cash field, and tcvr feeds the unformatted one.
        if ((value = ((String) data.get("TotalCashValue"))) != null) {
            cash(value);
        }
        if ((value = ((String) data.get("tcvr"))) != null) {
            unformattedCash(value);
        }
        if ((value = ((String) data.get("mv"))) != null) {
            marketValue(value);
        }
        // The af value is JSON text, parsed once for each annotation field.
        if ((value = ((String) data.get("af"))) != null) {
            fillAnnotationData(value);
        }

        // Unlike the other flags, mi can switch myInvestments both on and off. When getBoolean
        // yields null, the flag keeps its value.
        Boolean myInvestments = AbstractMapIntToString.getBoolean((String) data.get("mi"));
        if (myInvestments != null) {
            myInvestments(myInvestments.booleanValue());
        }
        // Any ia value sets the model id and turns the advisors flag on; nothing in this method
        // turns it back off.
        if ((value = ((String) data.get("ia"))) != null) {
            iaModelId(value);
            isInteractiveAdvisors(true);
        }
        // Only presence matters: any ro text that BaseUtils.isNotNull accepts marks the row
        // read-only, and this method never clears it.
        if (BaseUtils.isNotNull((String) data.get("ro"))) {
            isReadonly(true);
        }
        // Only whether t is present counts, not its value, and once m_total is true it stays true.
        m_total = m_total || data.get("t") != null;
    }

    /**
     * Tries each name in s_annotationFields against the same JSON text. A field whose parse
     * returns null keeps whatever entry it had before rather than being removed.
     */
    public final void fillAnnotationData(String accAnnotateData) {
        s_annotationFields.forEach(field -> {
            AccountAnnotateData annData = AccountAnnotateData.createFromJsonString(accAnnotateData, (String) field);
            if (annData != null) {
                m_accountAnnotateData.put(field, annData);
            }
        });
    }


    /**
     * True when S.isNull does not flag the value NumberUtils.parseDouble makes from the position
     * text; closeable() depends on this.
     */
    public static boolean isAllowedToClosePosition(String pos) {
        return !S.isNull(NumberUtils.parseDouble(pos));
    }

    /**
     * Falls back to TwsColor.GRAY when no color name is set; otherwise it parses the stored name.
     */
    public int getParsedColor() {
        return BaseUtils.isNotNull(m_color) ? TwsColor.parseColor(m_color) : TwsColor.GRAY;
    }

    public String account() {
        return m_account;
    }

    /**
     * applyUpdate fills this from the a key.
     */
    public final void account(String accName) {
        m_account = accName;
    }

    public Map annotateFieldData() {
        return m_accountAnnotateData;
    }

    public String averagePrice() {
        return m_averagePrice;
    }

    /**
     * applyUpdate fills this from the ap key.
     */
    public final void averagePrice(String avergePrice) {
        m_averagePrice = avergePrice;
    }

    public String bgColor() {
        return m_bgColor;
    }

    /**
     * applyUpdate fills this from the bcl key; Partition.bgColor reads it.
     */
    public final void bgColor(String colorName) {
        m_bgColor = colorName;
    }

    public String buyingPower() {
        return m_buyingPower;
    }

    /**
     * applyUpdate fills this from the fbpwr key.
     */
    public final void buyingPower(String buyPower) {
        m_buyingPower = buyPower;
    }

    public String caption() {
        return m_caption;
    }

    /**
     * applyUpdate fills this from the c key.
     */
    public final void caption(String label) {
        m_caption = label;
    }

    public String cash() {
        return m_cash;
    }

    public final void cash(String cashBalance) {
        m_cash = cashBalance;
    }

    public final void closeable(boolean isCloseable) {
        m_closeable = isCloseable;
    }

    public String color() {
        return m_color;
    }

    /**
     * applyUpdate fills this from the cl key; getParsedColor and Partition.fgColor read it.
     */
    public final void color(String colorName) {
        m_color = colorName;
    }

    public String costBas() {
        return m_costBas;
    }

    /**
     * applyUpdate fills this from the cb key.
     */
    public final void costBas(String postionValue) {
        m_costBas = postionValue;
    }

    public String dailyPnl() {
        return m_dailyPnl;
    }

    /**
     * applyUpdate fills this from the dpl key.
     */
    public final void dailyPnl(String dailyPnl) {
        m_dailyPnl = dailyPnl;
    }

    public String dailyPnlPct() {
        return m_dailyPnlPct;
    }

    /**
     * applyUpdate fills this from the pdpl key.
     */
    public final void dailyPnlPct(String dailyPnl) {
        m_dailyPnlPct = dailyPnl;
    }

    public String delta() {
        return m_delta;
    }

    /**
     * applyUpdate fills this from the idt key.
     */
    public final void delta(String delta) {
        m_delta = delta;
    }

    public String exLiq() {
        return m_exLiq;
    }

    /**
     * applyUpdate fills this from the el key.
     */
    public final void exLiq(String exLiq) {
        m_exLiq = exLiq;
    }

    public String formattedPosition() {
        return m_formattedPosition;
    }

    /**
     * applyUpdate fills this from the fp key.
     */
    public final void formattedPosition(String formattedPosition) {
        m_formattedPosition = formattedPosition;
    }

    public String formattedUnrealizedPnl() {
        return m_formattedUnrealizedPnl;
    }

    /**
     * applyUpdate fills this from the fupl key.
     */
    public final void formattedUnrealizedPnl(String formattedUnrealizedPnl) {
        m_formattedUnrealizedPnl = formattedUnrealizedPnl;
    }

    public String fundsOnHold() {
        return m_fundsOnHold;
    }

    /**
     * applyUpdate fills this from the foh key.
     */
    public final void fundsOnHold(String fundsOnhold) {
        m_fundsOnHold = fundsOnhold;
    }

    public String iaModelId() {
        return m_iaModelId;
    }

    public final void iaModelId(String iaModel) {
        m_iaModelId = iaModel;
    }

    public String id() {
        return m_id;
    }

    public void id(String id) {
        m_id = id;
    }

    /**
     * Returns the raw cs flag, without the position check that closeable() adds.
     */
    public boolean isCore() {
        return m_closeable;
    }

    public final void isInteractiveAdvisors(boolean value) {
        this.m_isInteractiveAdvisors = value;
    }

    public boolean isInteractiveAdvisors() {
        return this.m_isInteractiveAdvisors;
    }

    public final void isReadonly(boolean value) {
        this.m_isReadonly = value;
    }

    public boolean isReadonly() {
        return this.m_isReadonly;
    }

    public String marketValue() {
        return m_marketValue;
    }

    public final void marketValue(String marketValue) {
        m_marketValue = marketValue;
    }

    public String mktVal() {
        return m_mktVal;
    }

    public final void mktVal(String mktVal) {
        m_mktVal = mktVal;
    }

    public String mntMng() {
        return m_mntMng;
    }

    /**
     * applyUpdate fills this from the mm key.
     */
    public final void mntMng(String mntMng) {
        m_mntMng = mntMng;
    }

    public final void myInvestments(boolean myInvestments) {
        m_myInvestments = myInvestments;
    }

    public String netLiq() {
        return m_netLiq;
    }

    /**
     * applyUpdate fills this from the nl key.
     */
    public final void netLiq(String postionValue) {
        m_netLiq = postionValue;
    }

    public String pos() {
        return m_pos;
    }

    /**
     * Setter for the value pos() returns. applyUpdate fills it from the p key, and closeable()
     * checks it.
     */
    public final void position(String postionValue) {
        m_pos = postionValue;
    }

    public String realizedPnl() {
        return m_realizedPnl;
    }

    /**
     * applyUpdate fills this from the rpl key.
     */
    public final void realizedPnl(String realizedPnl) {
        m_realizedPnl = realizedPnl;
    }

    public String sma() {
        return m_sma;
    }

    /**
     * applyUpdate fills this from the sm key.
     */
    public final void sma(String sma) {
        m_sma = sma;
    }

    public String theta() {
        return m_theta;
    }

    /**
     * applyUpdate fills this from the gt key.
     */
    public final void theta(String theta) {
        m_theta = theta;
    }

    /**
     * Reports the sticky flag that the presence of a t key sets.
     */
    public boolean total() {
        return m_total;
    }

    public String unformattedBuyingPower() {
        return m_unformattedBuyingPower;
    }

    /**
     * applyUpdate fills this from the ubpwr key.
     */
    public final void unformattedBuyingPower(String unformattedBuyPower) {
        m_unformattedBuyingPower = unformattedBuyPower;
    }

    public String unformattedCash() {
        return m_unformattedCash;
    }

    public final void unformattedCash(String unformattedCashValue) {
        m_unformattedCash = unformattedCashValue;
    }

    public String unformattedDailyPnl() {
        return m_unformattedDailyPnl;
    }

    /**
     * applyUpdate fills this from the udpl key; the formatted daily value comes from dpl.
     */
    public final void unformattedDailyPnl(String unformattedUnprealizedPnl) {
        m_unformattedDailyPnl = unformattedUnprealizedPnl;
    }

    public String unformattedNetLiq() {
        return m_unformattedNetLiq;
    }

    /**
     * applyUpdate fills this from the unl key.
     */
    public final void unformattedNetLiq(String postionValue) {
        m_unformattedNetLiq = postionValue;
    }

    public String unrealizedPnlPct() {
        return m_unrealizedPnlPct;
    }

    /**
     * applyUpdate fills this from the uplp key.
     */
    public final void unrealizedPnlPct(String unrealizedPnlPct) {
        m_unrealizedPnlPct = unrealizedPnlPct;
    }

    public String vega() {
        return m_vega;
    }

    /**
     * applyUpdate fills this from the gv key.
     */
    public final void vega(String vega) {
        m_vega = vega;
    }
}
