/*
 * Builds the "PS" request for a strategy scan from delta neutrality, the number of legs, the
 * probability basis, whether to use an underlying leg, and the code of the scanner type.
 */
package pdf;

import messages.tags.FixTags;

public class PdfStrategiesRequestMessage extends PdfBaseMessage {
	/**
	 * Also serves as the reply type, since PdfStrategiesReply.TYPE and
	 * PdfManager.isStrategiesRequest compare against this value.
	 */
	public static String TYPE = "PS";

	public PdfStrategiesRequestMessage() {
		super(TYPE);
	}

	public static PdfStrategiesRequestMessage createPdfStrategiesRequestMessage(final boolean deltaNeutral, final int numberOfLegs,
			PdfProbabilityBasis probBasis, final boolean useUnderl, PdfPerformanceScannerType type) {
		final PdfStrategiesRequestMessage reply = new PdfStrategiesRequestMessage();
		reply.add(FixTags.PDF_DELTA_NEUTRAL.mkTag(deltaNeutral));
		reply.add(FixTags.PDF_NUMBER_OF_LEGS.mkTag(numberOfLegs));
		reply.add(FixTags.PDF_PROBABILITY_BASIS.mkTag(probBasis.id()));
		reply.add(FixTags.PDF_USE_UNDERLYING_LEG.mkTag(useUnderl));
		reply.add(FixTags.PDF_SCANNER_TYPE.mkTag(type.code()));
		return reply;
	}

}
