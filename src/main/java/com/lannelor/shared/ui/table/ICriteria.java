package com.lannelor.shared.ui.table;

/**
 * Defines a predicate that accepts or rejects a single object of type T.
 */
public interface ICriteria<T> {
    public boolean accept(T o);
}
