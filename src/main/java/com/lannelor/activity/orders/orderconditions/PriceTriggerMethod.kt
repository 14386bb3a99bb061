/*
 * Lists the price trigger methods, each with a stable id and a localized label, and maps ids back
 * to constants. The labels are read once, when the enum is first initialized. getById falls back
 * to LAST for a null or unknown id. getByIds keeps declaration order and skips unknown ids.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L

enum class PriceTriggerMethod(
    val id: String,
    val displayName: String
) {
    DEFAULT("DEFAULT", L.getString(R.string.DEFAULT)),
    LAST("LAST", L.getString(R.string.LAST_PRICE)),
    DOUBLE_LAST("DOUBLE_LAST", L.getString(R.string.DOUBLE_LAST_PRICE)),
    BID_ASK("BID_ASK", L.getString(R.string.BID_ASK)),
    DOUBLE_BIDASK("DOUBLE_BIDASK", L.getString(R.string.DOUBLE_BID_ASK)),
    LAST_OR_BIDASK("LAST_OR_BIDASK", L.getString(R.string.LAST_PRICE_OR_BIDASK)),
    MIDPOINT("MIDPOINT", L.getString(R.string.MID_POINT));

    companion object {
        fun getById(id: String?): PriceTriggerMethod {
            return values().firstOrNull { it.id == id } ?: LAST
        }

        fun getByIds(ids: List<String>): List<PriceTriggerMethod> {
            // For example, ids ["MIDPOINT", "LAST", "X"] give [LAST, MIDPOINT].
            return values().filter { ids.contains(it.id) }
        }
    }
}
