/*
 * Builds the "PC" request, whose one added tag, PDF_MODIFICATION, carries the modification text
 * that the caller passes in.
 */
package pdf;

import messages.BaseMessage;
import messages.tags.FixTags;

public class PdfCustomPdfRequestMessage extends PdfBaseMessage {
    public static String TYPE = "PC";

    public PdfCustomPdfRequestMessage() {
        super(TYPE);
    }

    public static BaseMessage createPdfCustomPdfRequestMessage(String modifAsFixChain) {
        BaseMessage msg = new PdfCustomPdfRequestMessage();
        msg.add(FixTags.PDF_MODIFICATION.mkTag(modifAsFixChain));
        return msg;
    }

}
