/*
 * Maps order-status color strings to description string resources, in a fixed declared order.
 */
package com.lannelor.impact.orders.orderstatus

import com.lannelor.handydsa.R
import utils.S

object OrderStatusDescriptionConfiguration {
    /**
     * Insertion order is kept, so getConfigurations and the legend list follow this order.
     */
    private val m_orderStatusConfigurations: LinkedHashMap<String, Int> = linkedMapOf(
        "#3399CC" to R.string.IMPACT_ORDER_STATUS_LIGHT_BLUE_2,
        "#997EE5" to R.string.IMPACT_ORDER_STATUS_PURPLE_2,
        "#0000CC" to R.string.IMPACT_ORDER_STATUS_DARK_BLUE_2,
        "#00F000" to R.string.IMPACT_ORDER_STATUS_LIGHT_GREEN_2,
        "#006400" to R.string.IMPACT_ORDER_STATUS_DARK_GREEN_2,
        "#FF64FF" to R.string.IMPACT_ORDER_STATUS_PINK_2,
        "#FF7E38" to R.string.IMPACT_ORDER_STATUS_ORANGE_2,
        "#AA0000" to R.string.IMPACT_ORDER_STATUS_RED_2,
        "#780701" to R.string.IMPACT_ORDER_STATUS_MAROON_2,
    )

    fun getDescriptionByColor(statusColor: String): Int? {
        // Exact, case-sensitive lookup: a lowercase spelling of a listed key finds nothing, logs a
        // warning and returns null.
        return m_orderStatusConfigurations[statusColor].also {
            if (it == null) S.warning("No matching order status color for $statusColor.")
        }
    }

    fun getConfigurations(): List<Pair<String, Int>> {
        return m_orderStatusConfigurations.toList()
    }
}
