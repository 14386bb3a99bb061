/*
 * Holds the conid, exchange and optional symbol that the futures spread window needs, and builds
 * them from a launch Bundle. A missing conid-exchange string yields an empty conid, an empty
 * exchange list yields an empty exchange, and the symbol stays null when absent.
 */
package com.lannelor.activity.caltelor

import android.os.Bundle

import com.connection.util.BaseUtils

import contract.ConidEx

/**
 * Container for parameters of Futures Spread window
 */
class CalteLorParams(conid: String, exchange: String, symbol: String?) {
    val conid: String
    val exchange: String
    val symbol: String?

    init {
        this.conid = conid
        this.exchange = exchange
        this.symbol = symbol
    }

    companion object {
        /**
         * Each field is read independently, so one missing value does not prevent the others from
         * being read.
         */
        fun fromBundle(arguments: Bundle): CalteLorParams {
            return CalteLorParams(
                getConidFromArguments(arguments), getExchangeFromArguments(arguments),
                arguments.getString("com.lannelor.activity.symbol")
            )
        }

        /**
         * Only the first exchange is used; the !! throws if that first entry is null.
         */
        fun getExchangeFromArguments(bundle: Bundle): String {
            val exchanges = CalteLorUtils.getExchangesFromBundle(bundle)
            return if (exchanges.isEmpty())
                "" else exchanges[0]!!
        }

        fun getConidFromArguments(bundle: Bundle): String {
            val conidAndExchange = bundle.getString("com.lannelor.activity.conidExchange")
            // ConidEx parses the combined conid-exchange string, and only its conid is kept here,
            // converted to a String.
            return if (BaseUtils.isNotNull(conidAndExchange)) ConidEx(conidAndExchange!!).conid().toString() else ""
        }
    }
}
