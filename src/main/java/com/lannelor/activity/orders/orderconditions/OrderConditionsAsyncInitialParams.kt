/*
 * Holds the exchange time zone string as its only initial value.
 */
package com.lannelor.activity.orders.orderconditions

data class OrderConditionsAsyncInitialParams(val exchangeTimeZoneString: String)
