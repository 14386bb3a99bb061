/*
 * Parses the reply to a contract change: the symbol the user entered, whether a stock leg is
 * allowed, and the list of available expiries, each turned into a PdfExpiry.
 */
package pdf;

import com.connection.util.BaseUtils;

import java.util.Arrays;

import messages.MapIntToString;
import messages.tags.FixTags;

import utils.S;

public class PdfContractChangeReplyMessage extends PdfBaseReply{

    public final PdfExpiry[] m_expryList;
    public final String m_userSymbol;
    public final boolean m_canUseStock;

    public PdfContractChangeReplyMessage(MapIntToString msgAsMap) {
        super(msgAsMap);
        m_userSymbol = FixTags.PDF_SYMBOL_ENTERED.fromStream(msgAsMap);

        String capabilities = FixTags.PDF_UI_CAPABILITIES.fromStream(msgAsMap);
        // Stock stays allowed unless the capabilities text contains "stock=false"; a missing
        // capabilities tag also allows it.
        m_canUseStock = capabilities == null || !capabilities.contains("stock=false");

        String expiries = FixTags.PDF_EXPIRIES.fromStream(msgAsMap);
        // When BaseUtils.isNull reports the expiry text as absent, it is logged and an empty array
        // is used, so expryList never returns null.
        if (BaseUtils.isNull(expiries)) {
            S.err("PDF expiry string empty !");
            m_expryList = new PdfExpiry[0];

        } else {
            String[] pdfExpiries = expiries.split(",");
            m_expryList = new PdfExpiry[pdfExpiries.length];
            for (int i = 0; i < pdfExpiries.length; i++) {
                m_expryList[i] = new PdfExpiry(pdfExpiries[i]);
            }
        }

    }

    @Override
    public String toString() {
        return "PdfContractChangeReplyMessage [m_expryList=" + (m_expryList != null ? Arrays.asList(m_expryList) : null) + ", m_symbol=" + symbol()
                + ", m_userSymbol=" + m_userSymbol + "]";
    }

    public boolean canUseStockLeg() {
        return m_canUseStock;
    }

    public PdfExpiry[] expryList() {
        return m_expryList;
    }


}
