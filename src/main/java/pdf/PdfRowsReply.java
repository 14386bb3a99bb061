/*
 * Serves as the base for table-shaped replies. It splits the raw message into row groups at each
 * row-identifier tag, turns each group into a PdfRow, and labels data cells with column ids from a
 * header row. With no header supplied, a first pass finds the header in the message and a second
 * pass parses the data rows against it. Rows with repeated ids are then removed, and the list
 * starts with the header row only when it came from this message.
 */
package pdf;

import com.connection.util.StringTokenizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import messages.FixParsingHelper;
import messages.FixToken;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public abstract class PdfRowsReply extends PdfBaseReply {
	public final static int[] SEPARATOR_TAGS = { FixTags.PDF_ROW_IDENTIFIER.fixId() };

	public final List m_rows = new ArrayList();

	public PdfRowsReply(final MessageProxy message, PdfRow header) {
		super(message.idMap());

		parceRows(FixParsingHelper.splitByMarkersToList(SEPARATOR_TAGS, message.message(), false), m_rows, header, header == null);
		removeDuplicates();
	}

	public final void removeDuplicates() {
		final Set ids = new HashSet();
		for (int i = m_rows.size() - 1; i >= 0; --i) {
			final PdfRow current = (PdfRow)m_rows.get(i);
			// Walks from the end so removals do not shift rows not yet visited, and the last row
			// with a given id is the one kept.
			if (!ids.add(current.getId())) {
				m_rows.remove(i);
			}
		}
	}

	public PdfRow getHeaderRow() {
		for (Object row : m_rows) {
			final PdfRow pdfRow = (PdfRow)row;
			if (pdfRow.isHeader()) {
				return pdfRow;
			}
		}
		return null;
	}

	/**
	 * In dry-run mode only header rows are collected and the loop stops at the first one;
	 * otherwise header rows are skipped. After a dry run that found the header, parsing repeats
	 * with it and appends the data rows to the same list, so the header stays first. If none was
	 * found, this is logged and no data rows are parsed.
	 */
	public final void parceRows(Vector parcedMessage, List rows, final PdfRow header, boolean dryRun) {
		for (int i = 0; i < parcedMessage.size(); i++) {
			// parce row
			final Vector row = (Vector)parcedMessage.get(i);
			String rowId = null;
			String rowData = null;
			// A row group may hold other tags; only the identifier and content are kept, and a
			// later instance of either replaces an earlier one.
			for (int j = 0; j < row.size(); ++j) {
				FixToken token = (FixToken)row.get(j);
				FixTags.FixTagDescription desc = FixTags.findTag(token.tag());
				if (desc == FixTags.PDF_ROW_IDENTIFIER) {
					rowId = token.getString();
				} else if (desc == FixTags.PDF_ROW_CONTENT) {
					rowData = token.getString();
				}
			}
			if ((!dryRun && !PdfRow.isHeader(rowId)) || (dryRun && PdfRow.isHeader(rowId))) {
				// compose row
				rows.add(new PdfRow(rowId, composeRowData(rowId, rowData, header)));
			}
			if (PdfRow.isHeader(rowId) && dryRun) {
				break;
			}
		}

		if (dryRun) {
			if (rows.size() != 1) {
				S.err("Incorect rows count on PDF header row location. Aborting!");
			} else {
				parceRows(parcedMessage, rows, (PdfRow)rows.get(0), false);
			}
		}
	}

	/**
	 * Header rows turn each token into a column id with null text, while data rows take their
	 * column id from the header cell at idx. A colspan suffix moves idx past the spanned columns:
	 * with header columns A, B, C, a first token x#colspan:2 becomes x on A with span 2, and the
	 * next token lands on C. A colspan that fails to parse is logged and counted as 1.
	 */
	public static List composeRowData(String rowId, String rowData, final PdfRow header) {
		List tokens = parseRowData(rowData);
		// transfer tokens to PdfColumnData
		final List rowContent = new ArrayList();
		final boolean isHeader = PdfRow.isHeader(rowId);
		for (int i = 0, idx = 0; i < tokens.size(); i++, ++idx) {
			String token = (String)tokens.get(i);
			final PdfColumnId col = header != null ? ((PdfRow.PdfColumnData)header.getRowData().get(idx)).id() : null;

			int colspan = 1;
			if (token.contains("#colspan:")) {
				String colspanStr = token.substring(token.indexOf("#colspan:") + "#colspan:".length());
				token = token.substring(0, token.indexOf("#colspan:"));
				try {
					colspan = Integer.valueOf(colspanStr);
				} catch (NumberFormatException e) {
					S.err("Failed to parse colspan! colspan :" + colspanStr);
				}
			}
			if (colspan > 1) {
				idx += colspan - 1;
			}
			rowContent.add(isHeader ? new PdfRow.PdfColumnData(PdfColumnId.findById(token), null) : new PdfRow.PdfColumnData(col, token, colspan));
		}
		return rowContent;
	}

	public static List parseRowData(String rowData) {
		final StringTokenizer tokenizer = new StringTokenizer(rowData, "|", true);
		List result = new ArrayList();
		while (tokenizer.hasMoreTokens()) {
			result.add(tokenizer.nextToken());
		}

		return result;
	}

	public List rows() {
		return m_rows;
	}

}
