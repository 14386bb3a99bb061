/*
 * Represents a strategies reply, parsed into table rows by PdfRowsReply, with the same type as the
 * strategies request.
 */
package pdf;

import messages.MessageProxy;

public class PdfStrategiesReply extends PdfRowsReply {
	public static final String TYPE = PdfStrategiesRequestMessage.TYPE;

	public PdfStrategiesReply(MessageProxy message, PdfRow header) {
		super(message, header);
	}

	@Override
	public String toString() {
		return "PdfStrategiesReply [m_rows=" + rows() + "]";
	}

}
