/*
 * Holds an immutable summary of one contract and builds its display description from the symbol,
 * the description parts and the security type. The static getDescription picks which parts to show
 * by security type, combo status and event trading, and combine joins them with the trailing parts
 * shrunk to 80% size. Records go through the same logic via getDescription(Record), which also
 * forces left-to-right text direction.
 */
package contract;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;
import control.Record;
import control.SharedAbstractRecordData;

import utils.S;

public class ContractInfo {
    public final String m_symbol;
    public final ConidEx m_conidEx;

    public final String m_description;

    public final String m_description1;
    public final String m_description2;
    public final String m_description4;
    public final String m_companyName;
    public final boolean m_isEventTrading;
    public final String m_listingExchange;
    public final String m_directedExchange;
    public final String m_secType;
    public final String m_availableComboTypes;
    public final boolean m_usOvernightTrading;
    public final String m_description3;

    public boolean isCombo() {
        // A contract is a combo either by its BAG type or by its conidEx, so a combo conidEx
        // counts even when the type field says otherwise.
        return SecType.BAG.equals(SecType.get(m_secType)) || m_conidEx != null && m_conidEx.isCombo();
    }

    public boolean isFutures() {
        return SecType.FUT.equals(SecType.get(m_secType));
    }

	public boolean isCash() {
		return SecType.CASH.equals(SecType.get(m_secType));
	}

    public boolean isCrypto() {
        return SecType.CRYPTO.equals(SecType.get(m_secType));
    }    

	public boolean isFund() {
		return SecType.FUND.equals(SecType.get(m_secType));
	}

    public boolean isBondOrBill() {
        return SecType.isBondOrBill(SecType.get(m_secType));
    }

    public ContractInfo(String symbol, String description1, String description2, String exchange, String directedExchange, String secType, String description3, String description4, String availComboTypes, ConidEx conidEx, String companyName, boolean isEventTrading, boolean usOvernightTrading) {
        m_secType = secType;
        // Assigned before the description is computed, because the instance getDescription reads
        // m_conidEx to detect combos.
        m_conidEx = conidEx;

        m_description = getDescription(symbol, description1, description2, secType, description4, isEventTrading);

        m_listingExchange = exchange;
        m_directedExchange = directedExchange;

        m_usOvernightTrading = usOvernightTrading;
        m_availableComboTypes = availComboTypes;
        m_description3 = description3;
        m_symbol = symbol;
        m_description1 = description1;
        m_description2 = description2;
        m_description4 = description4;
        m_companyName = companyName;
        m_isEventTrading = isEventTrading;
    }

    /**
     * Delegates to the static version with this instance's conidEx and flattens any span into a
     * plain string, so the stored description carries no size styling.
     */
    public final String getDescription(final String symbol, final String description1,
                                  final String description2, final String secType, final String description4,
                                  final boolean isEventTrading) {
        final CharSequence description = getDescription(m_conidEx, secType, symbol,
                description1, description2, description4, isEventTrading);

        return description.toString();
    }

    /**
     * Passes the conidEx exchange, or null when there is no conidEx, together with the listing
     * exchange to the shared helper that chooses between them.
     */
    public String getExchangeOrListingExchange() {
        final String pos = m_conidEx != null ? m_conidEx.exchange() : null;

        return SharedAbstractRecordData.getExchangeOrListingExchange(pos, m_listingExchange);
    }
    
    /**
     * Passes a null ready-made description, so event trading contracts always fall back to
     * combining symbol, description2 and description4.
     */
    public static CharSequence getDescription(ConidEx conidExch, String secType, String symbol, String description1, final String description2, final String description4, final boolean isEventTrading) {
        return getDescription(conidExch, secType, symbol, description1, description2, description4, null, isEventTrading);
    }
    

    public static CharSequence getDescription(ConidEx conidExch, String secType, String symbol, String description1, final String description2, final String description4, String description, final boolean isEventTrading) {
         CharSequence ret = description;
         String parametr3 = description1;

        final SecType st = SecType.get(secType);

        // Event trading takes precedence over the type checks: a non-null ready-made description
        // is used as is.
        if( isEventTrading ) {
            if (BaseUtils.isNotNull(description)) {
                ret = description;
            } else {
                ret = combine(symbol,description2,description4);
            }
        } else {
            // Combos show description1 plus description4 and leave description2 out.
            if (st == SecType.BAG || (conidExch != null && conidExch.isCombo())) {
                ret = combine(parametr3, null, description4);
            } else if (st == SecType.STK || st == SecType.SLB || st == SecType.IND || st == SecType.CRYPTO) {
                // Stock-like types show only description1, or the symbol when description1 is null
                // or empty.
                ret = BaseUtils.isNotNull(description1) ? description1 : symbol;
            } else if (st == SecType.FUT) {
                // Without futures disambiguation only description1 is shown. With it, example:
                // symbol "ES", description2 null, description1 "Mar", description4 "X" gives "ES
                // Mar X".
                ret = !Control.instance().allowedFeatures().allowFuturesDisambiguation() ?
                        parametr3 : combine(BaseUtils.isNotNull(description2) ? description2 : symbol, description1, description4);
            } else if (st == SecType.OPT || st == SecType.FOP || st == SecType.WAR || st == SecType.CASH) {
                ret = combine(parametr3, description2, description4);
            } else {
                ret = combine(parametr3, description2, description4);
            }
        }
        // Whatever was chosen is passed through S.notNull before being returned.
        return S.notNull(ret);
    }
    
    /**
     * Joins up to three parts with single spaces, skipping parts BaseUtils reports as missing, and
     * shrinks everything after the first part to 80% size.
     */
    public static CharSequence combine(String part1, String part2, final String part3) {
        // With both trailing parts null the first part is returned as a plain string with no span.
        if( part2 == null && part3 == null ) {
            return BaseUtils.notNull( part1 );
        }
        final StringBuilder sb = new StringBuilder();
        // Replaced before its length is taken, because that length marks where the smaller span
        // starts.
        part1 = BaseUtils.notNull(part1);
        sb.append(part1);
        if( BaseUtils.isNotNull(part2) ) {
            sb.append(" ");
            sb.append(part2);
        }
        if( BaseUtils.isNotNull(part3) ) {
            sb.append(" ");
            sb.append(part3);
        }
        
        final SpannableString res = new SpannableString(sb);
        
        // Example: "ES", "Mar", null builds "ES Mar", and the span covers offsets 2 to 6, so "
        // Mar" is drawn at 80% size.
        res.setSpan(new RelativeSizeSpan(0.8f)
                , part1.length()
                , res.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return res;
    }
    
    public static String getDescription(Record record){
        final ContractDetails cd = record.contractDetails();
        final String d1 = record.contractDescription1();
        // Uses the contract details' underlying as the symbol when the record has contract
        // details, and otherwise description1.
        final String symbol = cd != null ? cd.underlying() : d1;
        final CharSequence description = getDescription(record.conidExchObj(), record.secType(), symbol,
                d1, record.contractDescription2(),
                record.contractDescription4(), record.isEventTrading());
        // Forces left-to-right direction so the combined parts keep their order in right-to-left
        // layouts.
        return BaseUIUtil.forceLTRTextDirection(description).toString();
    }

    @Override
    public String toString() {
        return "Symbol: " + m_symbol + " ConidEx: " + m_conidEx + " Exchange: " +
                m_listingExchange + " SecType: " + m_secType + " Description: " +
                m_description + ", " + m_description1 + ", " + m_description2 + ", " + m_description3 + ", " +
                m_description4 + " Avail combo types: " +
                m_availableComboTypes + " EventTrader: " + m_isEventTrading ;
    }

    public String companyName() {
        return m_companyName;
    }

    public ConidEx conidEx() {
        return m_conidEx;
    }

    public String description() {
        return m_description;
    }

    public String description1() {
        return m_description1;
    }

    public String description2() {
        return m_description2;
    }

    public String description3() {
        return m_description3;
    }

    public String description4() {
        return m_description4;
    }

    public String directedExchange() {
        return m_directedExchange;
    }

    public boolean isEventTrading() {
        return m_isEventTrading;
    }

    public String listingExchange() {
        return m_listingExchange;
    }

    public String secType() {
        return m_secType;
    }

    public String symbol() {
        return m_symbol;
    }

    public boolean usOvernightTrading() {
        return m_usOvernightTrading;
    }
}
