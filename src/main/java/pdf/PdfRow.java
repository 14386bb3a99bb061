/*
 * Models one row of a strategies or strategy-details table as an id and a list of PdfColumnData
 * cells. The row whose id equals HEADER_ID names the columns that label the cells of the other
 * rows.
 */
package pdf;

import com.connection.util.BaseUtils;

import java.util.List;

public class PdfRow {

	public static String HEADER_ID = "-1";

	public static class PdfColumnData {
		public final PdfColumnId m_id;
		public final String m_data;
		/**
		 * Counts the header columns this cell covers, 1 unless the reply gives a colspan.
		 */
		public final int m_colspan;

		public PdfColumnData(PdfColumnId id, String data) {
			this(id, data, 1);
		}

		public PdfColumnData(PdfColumnId id, String data, int colspan) {
			m_id = id;
			m_data = data;
			m_colspan = colspan;
		}

		@Override
		public String toString() {
			return "" + m_id + ":" + m_data + (m_colspan > 1 ? (" s:" + m_colspan) : "");
		}

		public String data() {
			return m_data;
		}

		public PdfColumnId id() {
			return m_id;
		}
	}

	final public String m_id;
	final public List m_rowData;

	public PdfRow(String id, List rowData) {
		m_id = id;
		m_rowData = rowData;
	}

	/**
	 * Scans the cells in order, comparing column ids by reference, and returns the text of the
	 * first match, or null when no cell has that column. Header rows built by PdfRowsReply hold
	 * null text.
	 */
	public String getColumnData(final PdfColumnId columnId) {
		for (Object column : m_rowData) {
			final PdfColumnData data = (PdfColumnData)column;
			if (data.id() == columnId) {
				return data.data();
			}
		}
		return null;
	}

	public boolean isHeader() {
		return isHeader(m_id);
	}

	public static boolean isHeader(final String id) {
		return BaseUtils.equals(HEADER_ID, id);
	}

	@Override
	public String toString() {
		return "PdfStrategyRow id:" + (isHeader() ? "HEADER" : m_id) + " data:" + m_rowData;
	}

	public String getId() {
		return m_id;
	}

	public List getRowData() {
		return m_rowData;
	}

}
