/*
 * Enum with three values. $ENTRIES is built once from values() at class load, and getEntries
 * returns that same instance.
 */
package com.lannelor.activity.orders.orderconditions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConditionUnitStringSource {
    NORMAL,
    MARKET_DATA,
    RECORD_CURRENCY;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ConditionUnitStringSource> getEntries() {
        return $ENTRIES;
    }
}
