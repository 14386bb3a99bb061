/*
 * Represents a strategy-details reply, parsed into table rows by PdfRowsReply, with the same type
 * as the strategy-details request.
 */
package pdf;

import messages.MessageProxy;

public class PdfStrategyDetailsReply extends PdfRowsReply {
	public static final String TYPE = PdfStrategyDetailsRequestMessage.TYPE;

	public PdfStrategyDetailsReply(MessageProxy message, PdfRow header) {
		super(message, header);
	}

	@Override
	public String toString() {
		return "PdfStrategyDetailsReply [m_rows=" + rows() + "]";
	}

}
