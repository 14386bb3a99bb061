/*
 * Single-value enum. $ENTRIES holds the Kotlin EnumEntries view of values(), built once and
 * returned by getEntries.
 */
package com.lannelor.activity.orders.orderconditions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConditionCellChangePayloadType {
    MARKET_DATA;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ConditionCellChangePayloadType> getEntries() {
        return $ENTRIES;
    }
}
