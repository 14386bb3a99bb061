/*
 * Lists the ways portfolio orders can be sorted, each with a stored code name and a string
 * resource for its label. getByCodeName turns a saved code name back into a constant and falls
 * back to MOST_RECENT when nothing matches.
 */
package com.lannelor.shared.orders

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.connection.util.BaseUtils

enum class PortfolioOrdersSortType private constructor(private val codeName: String, private val displayNameRes: Int) {
    MOST_RECENT("MOST_RECENT", R.string.ORDERS_SORT_MOST_RECENT), ALPHABETICAL_SYMBOL("ALPHABETICAL_SYMBOL", R.string.ALPHABETICAL_A_Z), ALPHABETICAL_SYMBOL_REVERSED("ALPHABETICAL_SYMBOL_REVERSED", R.string.ALPHABETICAL_Z_A), ORDER_STATUS("ORDER_STATUS", R.string.ORDERS_SORT_ORDER_STATUS),
    BUYS_SELLS("BUYS_SELLS", R.string.BUYS_AND_SELLS),
    SELLS_BUYS("SELLS_BUYS", R.string.SELLS_AND_BUYS),
    ;

    /**
     * The label is looked up through L on every call and is not cached.
     */
    fun displayName(): String {
        return L.getString(displayNameRes)
    }

    fun codeName(): String {
        return codeName
    }

    companion object {

        /**
         * Scans the constants in declaration order and returns the first whose code name equals
         * the argument. Any unmatched value gives MOST_RECENT.
         */
        @JvmStatic
        fun getByCodeName(codeName: String?): PortfolioOrdersSortType {
            var result: PortfolioOrdersSortType? = null
            for (sortType in PortfolioOrdersSortType.values()) {
                if (BaseUtils.equals(sortType.codeName(), codeName)) {
                    result = sortType
                    break
                }
            }
            return result ?: MOST_RECENT
        }
    }
}
