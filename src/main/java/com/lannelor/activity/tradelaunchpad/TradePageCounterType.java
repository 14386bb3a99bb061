/*
 * Lists the four kinds of trade page counter; getEntries exposes them as a Kotlin EnumEntries list
 * built once from values().
 */
package com.lannelor.activity.tradelaunchpad;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TradePageCounterType {
    ORDERS,TRADES,ITM_OPTIONS,RECURRING;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TradePageCounterType> getEntries() {
        return $ENTRIES;
    }
}
