/*
 * Defines the entries of the trade page counter column list: each entry reports an integer item
 * type taken from the Type enum, where id 0 marks a counter and id 1 a separator.
 */
package com.lannelor.activity.tradelaunchpad;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface TradePageCounterColumn {
    int getListItemType();

    public enum  Type{
        TradePageCounter(0),Separator(1);

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int id;
        Type(final int id){
            this.id = id;
        }

        public static EnumEntries<Type> getEntries() {
            return $ENTRIES;
        }

        public final int getId() {
            return id;
        }
    }
}
