package com.lannelor.shared.ui.table;

/**
 * A predicate over arbitrary objects.
 */
public interface ICriteria {
    public boolean accept(Object o);
}
