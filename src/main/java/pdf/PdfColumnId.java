/*
 * Registry of string-keyed column identifiers. Each instance registers itself in the static ALL
 * map when constructed, so findById can turn an id received as text back into the shared constant.
 * The constants cover one set of ids prefixed PS_ and another prefixed PD_.
 */
package pdf;

import java.util.HashMap;

public class PdfColumnId {
    
    /**
     * ALL must stay declared before the constants. Static fields initialise in order, and a
     * constant built earlier would find ALL null inside its constructor.
     */
    public static final HashMap ALL = new HashMap();
    public final static PdfColumnId PDF_CONTRACT_DESCRIPTION = new PdfColumnId("PS_STRATEGY");
    public final static PdfColumnId STRATEGY_EXPECTED_PROFIT = new PdfColumnId("PS_EXPECTED_PROFIT");
    public final static PdfColumnId STRATEGY_SHARPE_RATIO = new PdfColumnId("PS_SHARPE_RATIO");
    public final static PdfColumnId STRATEGY_PRICE = new PdfColumnId("PS_PRICE");
    public final static PdfColumnId PROBABILITY_OF_ANY_GAIN = new PdfColumnId("PS_PROBPROFIT");
    public final static PdfColumnId MAX_POTENTIAL_GAIN = new PdfColumnId("PS_MAXIMUM_RETURN");
    public final static PdfColumnId MAX_POTENTIAL_GAIN_AS_PCT_OF_INVESTMENT = new PdfColumnId("PS_MAXIMUM_PCT_RETURN");
    public final static PdfColumnId PROBABILITY_OF_MAX_GAIN = new PdfColumnId("PS_PROBMAXPROFIT");
    public final static PdfColumnId MAX_POTENTIAL_LOSS = new PdfColumnId("PS_MAXIMUM_LOSS");
    public final static PdfColumnId MAX_POTENTIAL_LOSS_AS_PCT_OF_INVESTMENT = new PdfColumnId("PS_MAXIMUM_PCT_LOSS");
    public final static PdfColumnId PROBABILITY_OF_MAX_LOSS = new PdfColumnId("PS_PROBMAXLOSS");
    public final static PdfColumnId MARGIN_REQUIREMENT = new PdfColumnId("PS_MARGIN_IMPACT");
    public final static PdfColumnId STRATEGY_DELTA = new PdfColumnId("PS_DELTA");
    public final static PdfColumnId RISK_REWARD_RATIO = new PdfColumnId("PS_RETURN_RISK");
    public final static PdfColumnId BREAK_EVEN_POINTS = new PdfColumnId("PS_BREAK_EVEN");
    public final static PdfColumnId ACTION_COLUMN = new PdfColumnId("PD_ACTION");
    public final static PdfColumnId RATIO_COLUMN = new PdfColumnId("PD_RATIO");
    public final static PdfColumnId EXPIRY_COLUMN = new PdfColumnId("PD_EXPIRY");
    public final static PdfColumnId STRIKE_COLUMN = new PdfColumnId("PD_STRIKE");
    public final static PdfColumnId PUT_CALL_COLUMN = new PdfColumnId("PD_TYPE");
    public final static PdfColumnId DELTA_PRICE_COLUMN = new PdfColumnId("PD_DELTA");
    public final static PdfColumnId BIDASK_PRICE_COLUMN = new PdfColumnId("PD_BID_ASK");
    public final static PdfColumnId BIDASK_SIZE_COLUMN = new PdfColumnId("PD_SIZE");
    public final static PdfColumnId INDICATOR_COLUMN = new PdfColumnId("PD_DATA_INDICATOR");

    public final String m_id;

    
    /**
     * An instance whose id is already in ALL replaces the earlier entry, so findById returns the
     * most recently built one.
     */
    public PdfColumnId(String id) {
        super();
        m_id = id;
        ALL.put(id, this);
    }
    
    /**
     * Returns null for an id that no instance registered.
     */
    public static PdfColumnId findById(String id) {
        return (PdfColumnId) ALL.get(id);
    }

    @Override
    public String toString() {
        return "PdfColId:" + m_id;
    }
    
}
