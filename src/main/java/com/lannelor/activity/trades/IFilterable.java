/*
 * Accepts a symbol filter plus a changed flag and returns a boolean.
 */
package com.lannelor.activity.trades;

import amc.datamodel.orders.SymbolFilter;

public interface IFilterable {
    boolean setFilter(SymbolFilter filter, boolean filterChanged);
}
