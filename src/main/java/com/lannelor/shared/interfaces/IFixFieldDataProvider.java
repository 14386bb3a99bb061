/*
 * Resolves display text for an integer FIX tag and its params, with a second variant that returns
 * the text to sort by.
 */
package com.lannelor.shared.interfaces;

import com.lannelor.shared.columnchooser.FixFieldDataProviderParams;

public interface IFixFieldDataProvider {
    String getFixValue(int fixTag, FixFieldDataProviderParams params);
    String getFixValueForSort(int fixTag, FixFieldDataProviderParams params);
}
