package com.lannelor.shared.ui.table;

/**
 * Column of the list editors whose button marks a row for deletion.
 */
public class DeleteButtonColumn {

    /**
     * A row the delete button can mark.
     */
    public interface IDeletableRow extends com.lannelor.shared.ui.table.IDeletableRow {
    }
}
