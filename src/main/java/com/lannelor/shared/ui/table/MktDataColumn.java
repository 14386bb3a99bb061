/*
 * Base for table columns whose cells come from a market-data record. The static helpers return a
 * record only for rows that implement IRecordBasedRow and are not auxiliary; otherwise they return
 * null. getValueForSort passes the sorting record to the subclass hook obtainRecordValue, which
 * returns null unless overridden.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;
import amc.table.IRecordBasedRow;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;

import control.AbstractRecord;

import utils.NumberUtils;

public abstract class MktDataColumn extends Column implements IMktDataColumn {

    public static final int CONFIGURABLE_WEIGHT = L.getInteger(R.integer.simple_column_width_percent);

    public MktDataColumn(int weight, int align, int id, String... titles) {
        this("no", weight, align, id, titles);
    }

    public MktDataColumn(String key, int weight, int align, int id, String... titles) {
        super(key, weight, align, id, titles);
    }

    public static AbstractRecord getTableRowRecord(BaseTableRow tableRow) {
        return tableRow instanceof IRecordBasedRow && !tableRow.auxiliary() ? ((IRecordBasedRow) tableRow).record() : null;
    }

    /**
     * Uses getRecordForSorting() rather than record(), so a row can sort by a different record
     * than the one it displays.
     */
    public static AbstractRecord getRecordForSorting(BaseTableRow tableRow) {
        return tableRow instanceof IRecordBasedRow && !tableRow.auxiliary() ? ((IRecordBasedRow) tableRow).getRecordForSorting() : null;
    }

    /**
     * Rows without a record sort as "". With DOUBLE_SORTER the text goes through
     * NumberUtils.stringToDouble, so "12.5" sorts numerically as 12.5 instead of by its
     * characters.
     */
    @Override
    public final Object getValueForSort(BaseTableRow row) {
        final AbstractRecord rec = getRecordForSorting(row);
        if (rec == null) return "";
        String value = obtainRecordValue(rec);
        return sorter() == Sorter.DOUBLE_SORTER ?
                NumberUtils.stringToDouble(value) :
                value;
    }

    public String obtainRecordValue(AbstractRecord record) {
        return null;
    }
}
