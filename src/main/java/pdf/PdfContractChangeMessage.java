/*
 * Builds the "PU" contract change request, which carries only the symbol tag in addition to the
 * base request id.
 */
package pdf;

import messages.tags.FixTags;

public class PdfContractChangeMessage extends PdfBaseMessage {

    public PdfContractChangeMessage() {
        super("PU");
    }
    
    
    public static PdfContractChangeMessage createPdfContractChangeMessage(String symbol) {
        PdfContractChangeMessage msg = new PdfContractChangeMessage();
        msg.add(FixTags.SYMBOL.mkTag(symbol));
        return msg;
    }
}
