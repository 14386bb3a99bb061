/*
 * Options that decide which rows the allocation chooser lists and which stored expansion state it
 * uses; each constant overrides only the defaults that differ for it.
 */
package com.lannelor.shared.account;

import com.connection.util.BaseUtils;

import utils.S;

public enum ExpandableAllocationDisplayMode {
    PRIMARY_CHOOSER() {
        @Override public boolean displaySubAccounts() {
            return false;
        }
    },
    PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT() {
        @Override public boolean displaySubModels() {
            return true;
        }
    },
    SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS() {
        @Override public boolean displaySubModels() {
            return true;
        }

        @Override public boolean isSecondaryChooser() {
            return true;
        }
    },
    ;

    public boolean displaySubModels() {
        return false;
    }

    public boolean displaySubAccounts() {
        return true;
    }

    public boolean isSecondaryChooser() {
        return false;
    }

    /**
     * A name that fails isNotNull, or matches no constant so that valueOf throws, yields
     * PRIMARY_CHOOSER; only the second case logs an error.
     */
    public static ExpandableAllocationDisplayMode modeByName(String modeName) {
        if (BaseUtils.isNotNull(modeName)) {
            try {
                return ExpandableAllocationDisplayMode.valueOf(modeName);
            } catch (Exception e) {
                S.err("Can't find mode with name: " + modeName + ". Default value will be used");
            }
        }
        return PRIMARY_CHOOSER;
    }
}
