package com.lannelor.shared.ui.table;

/**
 * Table of the list editors, where rows can be selected (e.g. for deletion) and reordered.
 */
public class EditableTable {

    /**
     * A row that the user can select by tapping it.
     */
    public interface SelectableRow {
        boolean isSelected();

        void setSelected(boolean selected);
    }
}
