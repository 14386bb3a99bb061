package amc.table;

import control.AbstractRecord;

/**
 * Row linked to a live record.
 */
public interface IRecordBasedRow {
    // Record of the row to be used during sorting
    AbstractRecord getRecordForSorting();
    AbstractRecord record();
}
