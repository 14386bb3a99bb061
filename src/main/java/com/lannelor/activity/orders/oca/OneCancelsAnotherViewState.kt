/*
 * An immutable snapshot emitted by the subscription's state flow, holding the orders and the
 * modified flag.
 */
package com.lannelor.activity.orders.oca

import orders.OneCancelsAnotherOrder

data class OneCancelsAnotherViewState(
    val orders: List<OneCancelsAnotherOrder>,
    val isModified: Boolean
)
