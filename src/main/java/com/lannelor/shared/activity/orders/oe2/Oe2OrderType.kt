/*
 * Enum of the three order types the selector offers, each with a localized title, a description
 * and an icon, plus mappers to and from the OrderType model. Titles are read through L.getString
 * once, when the enum is first initialized.
 */
package com.lannelor.shared.activity.orders.oe2

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L

import orders.OrderType
import orders.OrderTypeToken

enum class Oe2OrderType(
    override val title: String,
    override val descriptionResource: Int,
    override val iconResource: Int
) : Oe2ControlSelectableItem {
    MARKET(
        L.getString(R.string.MARKET),
        R.string.IMPACT_MARKET_DESCRIPTION,
        R.drawable.ic_impact_order_type_market
    ),
    LIMIT(
        L.getString(R.string.LIMIT),
        R.string.IMPACT_LIMIT_DESCRIPTION,
        R.drawable.ic_impact_order_type_limit
    ),
    STOP(
        L.getString(R.string.STOP),
        R.string.IMPACT_STOP_DESCRIPTION,
        R.drawable.ic_impact_order_type_stop
    );

    companion object{

        fun mapToModel(orderType: Oe2OrderType): OrderType {
            return when (orderType) {
                // Builds a new OrderType from the token key on every call.
                MARKET -> OrderType(OrderTypeToken.MARKET.key())
                LIMIT -> OrderType(OrderTypeToken.LIMIT.key())
                STOP -> OrderType(OrderTypeToken.STOP.key())
            }
        }

        fun mapToUiModel(orderType: OrderType?): Oe2OrderType? {
            return when (orderType) {
                null -> null
                else -> when (orderType.token()) {
                    OrderTypeToken.MARKET -> MARKET
                    OrderTypeToken.LIMIT -> LIMIT
                    OrderTypeToken.STOP -> STOP
                    else -> throw IllegalArgumentException("${orderType.token()} is not supported.")
                }
            }
        }

        /**
         * Null or empty input gives an empty list. An unsupported element throws from the
         * single-item mapper, which fails the whole list.
         */
        fun mapToUiModel(list: List<OrderType>?): List<Oe2OrderType> {
            if (list.isNullOrEmpty()) return emptyList()

            return list.map {
                mapToUiModel(it)!!
            }
        }
    }
}
