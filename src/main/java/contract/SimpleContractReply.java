/*
 * Parses one contract-search reply into header fields and a list of ContractDescription objects.
 * The constructor reads symbol, company name, exchange and formatted multiplier directly. It turns
 * the dividend-protection, trading-class and multiplier fields into Selection objects through
 * parseStringValues. It then splits the raw message at each CONID tag, and each segment becomes
 * one ContractDescription.
 */
package contract;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.util.List;

import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;
import utils.S;
import utils.StringUtils;

public class SimpleContractReply {
    /**
     * Tags that start a new contract segment when splitByMarkersMap cuts the message, so each
     * CONID begins one ContractDescription.
     */
    public static final int[] SPLIT_MARKERS = new int[] { FixTags.CONID.fixId() };

    public final String m_symbol;
    public final String m_companyName;
    public final String m_listingExchange;

    /**
     * A list of allowed values plus an optional default. The constructor copies the given elements
     * into its own list, so later changes to the caller's list do not show here.
     */
    public static class Selection {
        public final List m_selectionRange = new java.util.ArrayList();
        public final Object m_defaultValue;

        public Selection(List selectionRange, Object defaultValue) {
            m_selectionRange.addAll(selectionRange);
            m_defaultValue = defaultValue;
        }

        public Selection(List selectionRange) {
            this(selectionRange, null);
        }

        public Object defaultValue() {
            return m_defaultValue;
        }

        public List selectionRange() {
            return m_selectionRange;
        }

    }

    public final Selection m_dvdProtection;
    public final Selection m_tradingClass;
    public final Selection m_multiplier;
    public final String m_formattedMultiplier;
    public final ArrayList m_contracts = new ArrayList();

    /**
     * Returns null for input BaseUtils.isNull reports. Otherwise it splits on FixUtils.FLD_SEP
     * into entries, each a value optionally followed by ";" and a modifier. Only a modifier
     * matching "true" marks a default, and only the first such one counts. A second default or any
     * other modifier is reported through S.err, while the value is still kept. For example,
     * "A;true" then a separator then "B" gives values [A, B] with default A.
     */
    public static Selection parseStringValues(String str) {
        if(BaseUtils.isNull(str)) {
            return null;
        }
        List values = new java.util.ArrayList(2);
        String defValue = null;
        for(String valWithMod : (List<String>) StringUtils.split(str, FixUtils.FLD_SEP)) {
            List valAndMod = StringUtils.split(valWithMod, ";");
            // Entries that S.isNull reports are skipped and add no value.
            if(S.isNull(valAndMod)) {
                continue;
            }
            String value = (String)valAndMod.get(0);
            values.add(value);
            if(valAndMod.size() > 1) {
                if(defValue == null) {
                    if(S.equalsIgnoreCase((String)valAndMod.get(1), "true")) {
                        defValue = value;
                    } else {
                        S.err(String.format("TypeGroupSection.parseStringValues: "
                                + "default value modifier '%s' is unexpected in '%s'", valAndMod.get(1), str));
                    }
                } else {
                    S.err(String.format("TypeGroupSection.parseStringValues: "
                            + "more than one default values in '%s'", str));
                }
            }
        }
        return new Selection(values, defValue);
    }

    public SimpleContractReply(MessageProxy smdm) {
        MapIntToString message = smdm.idMap();
        m_symbol = FixTags.SYMBOL.get(message);
        m_companyName = FixTags.COMPANY_NAME.get(message);
        m_listingExchange = FixTags.LISTING_EXCHANGE.get(message);
        m_dvdProtection = parseStringValues(FixTags.DIVIDEND_PROTECTED.get(message));
        m_tradingClass = parseStringValues(FixTags.TRADING_CLASS.get(message));
        m_multiplier = parseStringValues(FixTags.MULTIPLIER.get(message));
        m_formattedMultiplier = FixTags.FORMATTED_MULTIPLIER.get(message);

        // splitByMarkersMap gets the full raw message, not the idMap used for the header fields,
        // and each resulting segment is handled as one contract map.
        ArrayList contracts = FixParsingHelper.splitByMarkersMap(SPLIT_MARKERS, smdm.message());
        for (int i = 0, size = contracts.size(); i < size; i++) {
            MapIntToString cd = (MapIntToString) contracts.get(i);
            m_contracts.add(new ContractDescription(cd));
        }
    }

    public int getContractsNum() {
        return m_contracts.size();
    }

    /**
     * Reads index 0 without checking the size, so the reply may have no contracts; getContractsNum
     * tells how many are present.
     */
    public ContractDescription firstContract() {
        return (ContractDescription)m_contracts.get(0);
    }
    
    public ArrayList contracts() {
        return m_contracts;
    }

    public Selection dvdProtection() {
        return m_dvdProtection;
    }

    public String formattedMultiplier() {
        return m_formattedMultiplier;
    }
    
    public Selection multiplier() {
        return m_multiplier;
    }
    
    public Selection tradingClass() {
        return m_tradingClass;
    }
}
