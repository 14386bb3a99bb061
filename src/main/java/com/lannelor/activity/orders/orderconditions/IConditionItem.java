package com.lannelor.activity.orders.orderconditions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Items shown in the order conditions list, each tagged with a type.
 */
public interface IConditionItem {

    String getId();

    boolean isCellItem();

    ConditionItemType type();

    /**
     * Each type has a fixed integer id from 0 to 13, equal to its declaration order; keep the two
     * in step when adding or reordering types.
     */
    public enum ConditionItemType {
        HEADER(0),
        GFIS_AD(1),
        MODIFICATION_DISCLAIMER(2),
        ALLOW_EXT_HOURS(3),
        INFO_BANNER(4),
        AVAILABLE_CONDITION_ITEM(5),
        AND_OR(6),
        CONDITION_CELL_PRICE(7),
        CONDITION_CELL_TOOL_WITH_LABEL(8),
        CONDITION_CELL_INSTRUMENT_TRADED(9),
        CONDITION_CELL_USER_METRICS(10),
        CONDITION_CELL_DATE_TIME(11),
        GROUP_VERTICAL_EDGE(12),
        PLACEHOLDER(13);

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        private final int id;

        ConditionItemType(int id) {
            this.id = id;
        }

        public static EnumEntries<ConditionItemType> getEntries() {
            return $ENTRIES;
        }

        public final int getId() {
            return this.id;
        }
    }

    abstract class DefaultImpls {
        /**
         * The default answer is false, so only cell items need to override it.
         */
        public static boolean isCellItem(IConditionItem item) {
            return false;
        }
    }
}
