/*
 * Describes the time-in-force choices offered in order entry and converts between them and
 * TimeInForce model objects. Four shared instances cover the known tokens. Mapping a known token
 * returns the same instance, so reference comparisons such as those in the selection adapter work.
 * Each unknown token gets a fresh instance every time.
 */
package com.lannelor.shared.activity.orders.oe2

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L

import orders.TimeInForce
import orders.TimeInForceToken

class Oe2TifType(val tif: String,
                 val sortingOrder: Int,
                 override val title: String,
                 override val descriptionResource: Int,
                 override val iconResource: Int) : Oe2ControlSelectableItem {

    companion object {
        /**
         * Titles are resolved through L once, when the companion is first loaded. The sorting
         * orders are DAY 0, GOOD_TILL_CANCEL 1, MINUTES 2 and IMMEDIATE_OR_CANCEL 3, so minutes
         * sorts before immediate-or-cancel even though it is declared after it.
         */
        val DAY = Oe2TifType(TimeInForceToken.DAY.key(), 0, L.getString(R.string.DAY), R.string.IMPACT_DAY_DESCRIPTION, R.drawable.ic_impact_tif_day)
        val GOOD_TILL_CANCEL = Oe2TifType(TimeInForceToken.GTC.key(), 1, L.getString(R.string.IMPACT_GOOD_TIL_CANCEL), R.string.IMPACT_GOOD_TIL_CANCEL_DESCRIPTION, R.drawable.ic_impact_tif_gtc)
        val IMMEDIATE_OR_CANCEL = Oe2TifType(TimeInForceToken.IOC.key(), 3, L.getString(R.string.IMMEDIATE_OR_CANCEL), R.string.IMPACT_IMMEDIATE_OR_CANCEL_DESCRIPTION, R.drawable.ic_impact_tif_ioc)
        val MINUTES = Oe2TifType(TimeInForceToken.PAX.key(), 2, L.getString(R.string.PAX_TIF_DISPLAY_NAME), R.string.IMPACT_PAX_TIF_DISPLAY_NAME_DESCRIPTION, R.drawable.ic_impact_tif_pax)

        fun mapToModel(tifType: Oe2TifType): TimeInForce {
            return TimeInForce(tifType.tif, tifType.sortingOrder)
        }

        fun mapToUiModel(timeInForce: TimeInForce?): Oe2TifType? {
            return if (timeInForce == null)
                null
            else {
                when (timeInForce.token()) {
                    TimeInForceToken.DAY -> {
                        Oe2TifType.DAY
                    }
                    TimeInForceToken.GTC -> {
                        Oe2TifType.GOOD_TILL_CANCEL
                    }
                    TimeInForceToken.PAX -> {
                        Oe2TifType.MINUTES
                    }
                    TimeInForceToken.IOC -> {
                        Oe2TifType.IMMEDIATE_OR_CANCEL
                    }
                    else -> {
                        // Unknown tokens reuse the day description and icon but keep the token's
                        // own display name and sorting order.
                        Oe2TifType(timeInForce.token().key(), timeInForce.sortingOrder(), timeInForce.token().displayName(), R.string.IMPACT_DAY_DESCRIPTION, R.drawable.ic_impact_tif_day)
                    }
                }
            }
        }

        fun mapToUiModel(timeInForces: List<TimeInForce?>?): List<Oe2TifType> {
            // Null or empty input gives an empty list. Each element must be non-null, because the
            // !! throws on a null entry.
            return if (timeInForces.isNullOrEmpty()) emptyList() else timeInForces.map { mapToUiModel(it)!! }
        }
    }
}
