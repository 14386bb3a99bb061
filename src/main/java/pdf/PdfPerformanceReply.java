/*
 * Parses a performance reply into its row identifier, its scanner type and a list of chart points.
 * PdfManager builds one from the reply tags and hands it as is to the listener.
 */
package pdf;

import com.connection.util.StringTokenizer;

import java.util.ArrayList;
import java.util.List;

import messages.MapIntToString;
import messages.tags.FixTags;

import utils.StringsPairData;

public class PdfPerformanceReply extends PdfBaseReply {

	public final PdfPerformanceScannerType m_scannerType;
	public final List m_points = new ArrayList();
	public final String m_strategiesId;

	public PdfPerformanceReply(final MapIntToString tagMap) {
		super(tagMap);
		m_strategiesId = FixTags.PDF_ROW_IDENTIFIER.fromStream(tagMap);
		// findByCode returns null for any code not registered in PdfPerformanceScannerType.
		m_scannerType = PdfPerformanceScannerType.findByCode(FixTags.PDF_SCANNER_TYPE.fromStream(tagMap));
		// Row content is a "|"-separated list of points, each written y#x and split at its first
		// '#'. For example "10#20|15#25" gives (y=10, x=20) and (y=15, x=25). Each token must
		// contain '#', or indexOf returns -1 and substring throws.
		final StringTokenizer tokenizer = new StringTokenizer(FixTags.PDF_ROW_CONTENT.fromStream(tagMap), "|");
		while (tokenizer.hasMoreTokens()) {
			final String pt = tokenizer.nextToken();
			final String y = pt.substring(0, pt.indexOf("#"));
			final String x = pt.substring(pt.indexOf("#") + 1, pt.length());
			m_points.add(new PerformancePoint(y, x));
		}
	}

	@Override
	public String toString() {
		return "PdfPerformanceDetailsReply [m_scannerType=" + m_scannerType + ", m_strategiesId=" + m_strategiesId + ", m_points=" + m_points + "]";
	}

	public List points() {
		return m_points;
	}

	public PdfPerformanceScannerType scannerType() {
		return m_scannerType;
	}

	public String strategiesId() {
		return m_strategiesId;
	}

	/**
	 * The pair is stored y first, so valOne holds y and valTwo holds x.
	 */
	static public class PerformancePoint extends StringsPairData {

		public PerformancePoint(String y, String x) {
			super(y, x);
		}

		@Override
		public String toString() {
			return "PerformancePoint [y=" + y() + ", x=" + x() + "]";
		}

		public String y() {
			return valOne();
		}

		public String x() {
			return valTwo();
		}
	}

}
