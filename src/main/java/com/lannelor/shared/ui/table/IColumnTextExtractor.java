package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

/**
 * Produces a column's display text from a table row.
 */
public interface IColumnTextExtractor {
	String getText(BaseTableRow r);
}
