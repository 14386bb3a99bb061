/*
 * Wraps each MarketHours value in a selectable UI item with a title, description resource, icon
 * and sort position, and converts between the two. There are three shared instances, one per
 * market-hours value. The UI mappers return these same instances rather than new ones.
 */
package com.lannelor.shared.activity.orders.oe2

import com.lannelor.shared.R

class Oe2MarketHoursType(
    val marketHoursId: String,
    val sortingOrder: Int,
    override val title: String,
    override val descriptionResource: Int,
    override val iconResource: Int
) : Oe2ControlSelectableItem {

    companion object {

        /**
         * sortingOrder runs 0, 1, 2 for regular, extended and overnight.
         */
        val REGULAR = Oe2MarketHoursType(
            MarketHours.REGULAR.id,
            0,
            MarketHours.REGULAR.displayName,
            MarketHours.REGULAR.description,
            R.drawable.ic_impact_market_hours_regular
        )

        val EXTENDED = Oe2MarketHoursType(
            MarketHours.EXTENDED.id,
            1,
            MarketHours.EXTENDED.displayName,
            MarketHours.EXTENDED.description,
            R.drawable.ic_impact_market_hours_extended
        )

        val OVERNIGHT = Oe2MarketHoursType(
            MarketHours.OVERNIGHT.id,
            2,
            MarketHours.OVERNIGHT.displayName,
            MarketHours.OVERNIGHT.description,
            R.drawable.ic_impact_market_hours_overnight
        )

        @Suppress("kotlin:S117", "ObjectPropertyName")
        fun mapToModel(marketHoursType: Oe2MarketHoursType): MarketHours? {
            with(marketHoursType) {
                return MarketHours.getById(marketHoursId)
            }
        }

        @Suppress("kotlin:S117", "ObjectPropertyName")
        fun mapToUiModel(marketHours: MarketHours?): Oe2MarketHoursType? {
            return when (marketHours) {
                null -> null
                MarketHours.REGULAR -> REGULAR
                MarketHours.EXTENDED -> EXTENDED
                MarketHours.OVERNIGHT -> OVERNIGHT
            }
        }

        /**
         * Null or empty input gives an empty list. Each element maps to one of the three shared
         * instances, which the non-null assertion relies on.
         */
        fun mapToUiModel(list: List<MarketHours>?): List<Oe2MarketHoursType> {
            if (list.isNullOrEmpty()) return emptyList()

            return list.map {
                mapToUiModel(it)!!
            }
        }
    }
}
