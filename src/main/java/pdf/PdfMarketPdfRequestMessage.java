/*
 * Builds the "PM" request for the market PDF of an underlying and expiry, the same type
 * PdfManager.isMarketPdf matches on replies.
 */
package pdf;

import messages.tags.FixTags;

public class PdfMarketPdfRequestMessage extends PdfBaseMessage {

	public PdfMarketPdfRequestMessage() {
		super("PM");
	}

	public static PdfMarketPdfRequestMessage createPdfMarketPdfRequestMessage(final String symbol, final String expiry, final boolean reconnect) {
		final PdfMarketPdfRequestMessage reply = new PdfMarketPdfRequestMessage();
		reply.add(FixTags.SYMBOL.mkTag(symbol));
		reply.add(FixTags.REGULAR_EXPIRY.mkTag(expiry));

		// Added only when true, so an ordinary request leaves the reconnect tag out.
		if (reconnect) {
			reply.add(FixTags.RECONNECT.mkTag(reconnect));
		}
		return reply;
	}

}
