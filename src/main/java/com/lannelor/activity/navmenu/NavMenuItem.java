/*
 * Defines the contract for navigation menu rows: each item reports a Type, and Type lists the row
 * kinds, each carrying a fixed integer code. Codes rise with declaration order but skip some
 * values, so ordinal() and getValue() match only up to FRIEND_REFERRAL (13, 13);
 * PENDING_TASKS_OPEN_URL has ordinal 14 but value 15.
 */
package com.lannelor.activity.navmenu;

import com.lannelor.shared.ui.ExpandableAdapter;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface NavMenuItem extends ExpandableAdapter.Data {
    Type getType();

    enum Type {
        HEADER(0), FOOTER(1), BASIC_TWS(2), TOP_ACTIONS(3), EXPANDABLE(4), EXPANDED(5),
        EXPANDED_ACCOUNT(6), EXPANDED_TRANSFERS(7), EXPANDED_RESEARCH(8),
        EXPANDED_HELP(9), SPACING(10), DEBIT_CARD(11), TWO_FACTOR_TWS(12),
	FRIEND_REFERRAL(13), PENDING_TASKS_OPEN_URL(15),
        LOG_OUT(16), IMPACT_ACCOUNT_SUMMARY(17), BASIC_IMPACT(18), TWO_FACTOR_IMPACT(19), ADS(20),
	PENDING_TASKS_OPEN_URL_IMPACT(21), EXCESS_LIQUIDITY(22), COMPLETE_APPLICATION(23),
	EXPANDED_TRADE(24), CARBON_OFFSETS(26),
	IMPACT_FRIEND_REFERRAL(27), ACCOUNT_MENU_TOP_ACTION_BUTTON(30),
        ACCOUNT_MENU_ACTION_BUTTONS(31), SESSION_PAUSED(32), ACCOUNT_MENU_GENERAL_ITEM(33),
        DIVIDER(34), ACCOUNT_SELECTOR(35), NAV_MENU_DEPRECATION_BANNER(37), ALL_BALANCES(38),
        ACCOUNT_SUMMARY(39), WHAT_IS_NEW(40);

        /**
         * Built once from values() so every getEntries() call returns the same Kotlin entries
         * list.
         */
        private final static EnumEntries<Type> ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int value;

        Type(int value) {
                this.value = value;
        }

        public static EnumEntries<Type> getEntries() {
                return ENTRIES;
        }
        /**
         * Returns the declared code, not the ordinal, so callers keyed on codes are unaffected by
         * reordering constants.
         */
        public final int getValue() {
                return value;
        }
    }
}
