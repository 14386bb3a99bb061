/*
 * Defines the adapter calls for sorting by a column, recognising placeholder rows and
 * re-laying-out headers.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

public interface IBaseTableAdapter {
    boolean onSort(Column column, Boolean sortingBy, boolean append, boolean scroll);

    boolean isFakeRow(BaseTableRow row);

    void adjustHeaders();
}
