/*
 * Trading-session choices, each with a string id, display name, description resource and sort
 * rank.
 */
package com.lannelor.shared.activity.orders.oe2

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L

enum class MarketHours(val id: String, val displayName: String, val description: Int, val sortingOrder: Int) {
    /**
     * displayName is looked up once, when the enum is first initialised.
     */
    REGULAR("regular", L.getString(R.string.REGULAR), R.string.REGULAR_DESCRIPTION, 0),
    EXTENDED("extended", L.getString(R.string.EXTENDED), R.string.EXTENDED_DESCRIPTION, 1),
    OVERNIGHT("overnight", L.getString(R.string.OVERNIGHT), R.string.OVERNIGHT_DESCRIPTION, 2);

    companion object {

        @JvmStatic
        fun getById(id: String): MarketHours {
            // Matches exactly and case-sensitively. An unknown id such as "Regular" throws
            // NoSuchElementException.
            return MarketHours.values().first { it.id == id }
        }
    }
}
