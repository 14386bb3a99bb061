/*
 * Builds the "PP" request for performance data on chosen strategy rows, for one scanner type and
 * expiry.
 */
package pdf;

import java.util.List;

import messages.tags.FixTags;

public class PdfPerformanceRequestMessage extends PdfBaseMessage {

	public PdfPerformanceRequestMessage() {
		super("PP");
	}

	public static PdfPerformanceRequestMessage createPdfPerformanceDetailsRequest(final List rowIds, final PdfPerformanceScannerType type,
			final String expiry) {
		final PdfPerformanceRequestMessage reply = new PdfPerformanceRequestMessage();
		reply.add(FixTags.REGULAR_EXPIRY.mkTag(expiry));

		// Row ids go out as one string in the same identifier tag that PdfPerformanceReply reads
		// back.
		final String rowsStr = createKey(rowIds);
		reply.add(FixTags.PDF_ROW_IDENTIFIER.mkTag(rowsStr));

		reply.add(FixTags.PDF_SCANNER_TYPE.mkTag(type.code()));

		return reply;
	}

	/**
	 * Joins the ids with commas and no spaces: [a, b, c] gives "a,b,c", one id gives itself, and
	 * an empty list gives an empty string. Each element is cast to String, so any other element
	 * type throws ClassCastException.
	 */
	public static String createKey(final List rowIds) {
		final StringBuilder keyBld = new StringBuilder();
		for (String id : (List<String>)rowIds) {
			if (keyBld.length() > 0) {
				keyBld.append(',');
			}
			keyBld.append(id);
		}
		return keyBld.toString();
	}

}
