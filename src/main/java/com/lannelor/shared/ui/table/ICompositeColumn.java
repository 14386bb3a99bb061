package com.lannelor.shared.ui.table;

/**
 * Defines a composite column's sort state: switching the sort field, reporting support and
 * resetting.
 */
public interface ICompositeColumn {
    public void changeSortField();

    public boolean isCompositeSortingSupported();

    public boolean notSorted();

    public void resetSort();
}
