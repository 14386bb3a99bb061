/*
 * Defines items a manage-items list can show, each with a string id and a type; the nested enum
 * gives each type a fixed numeric id.
 */
package com.lannelor.shared.ui.manageitems;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IManageableItem {
    String getId();

    ManageableItemType type();

    enum ManageableItemType {
        REGULAR(0), HEADER(1), RESET_TO_DEFAULT(2);

        /**
         * Built once from values(), so getEntries hands back the same list on every call.
         */
        private static final EnumEntries<ManageableItemType> ENTRIES = EnumEntriesKt.enumEntries(values());

        ManageableItemType(int id) {
            this.id = id;
        }

        private final int id;

        public static EnumEntries<ManageableItemType> getEntries() {
            return ENTRIES;
        }

        public final int getId() {
            return id;
        }
    }
}
