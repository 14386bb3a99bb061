package com.lannelor.shared.ui.table;

/**
 * Interface for rows that can be deleted.
 */

public interface IDeletableRow {

    /**
     * True when the row is marked for deletion.
     */
    public boolean toDelete();

    public void toDelete(boolean toDelete);
}
