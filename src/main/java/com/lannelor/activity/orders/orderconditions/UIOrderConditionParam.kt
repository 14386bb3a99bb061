/*
 * Converts order-condition parameters between a UI form and OrderConditionParam. The UI form holds
 * a separate local date and time, read in the contract's zone, while OrderConditionParam holds one
 * UTC epoch-millisecond value. All other fields copy across one to one, with conditionCondIdEx
 * paired to conidEx. The contract zone string is needed in both directions, because
 * OrderConditionParam carries no zone.
 */
package com.lannelor.activity.orders.orderconditions

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 *
 * time: interpreted in the contract's time zone.
 *
 */
data class UIOrderConditionParam(
    var conditionCondIdEx: String? = null,
    val valueOp: String? = null,

    var price: Double? = null,
    val triggerMethodId: String? = null,

    var changePercent: Double? = null,

    var volume: Int? = null,

    var shortableShares: Int? = null,

    var feeRatePercent: Double? = null,

    var dailyPnl: Int? = null,

    var marginCushionPercent: Int? = null,

    // for time conditions only
    val date: LocalDate? = null,
    val time: LocalTime? = null,
    val contractTimeZoneString: String, // zone ID string

    var tradeSymbol: String? = null,
    val tradeExchange: String? = null,
    var tradeSecType: String?= null,
) {
    /**
     * Holds only the two stateless conversion functions.
     */
    companion object {

        /**
         * A millisecond value is produced only when both date and time are set, so either one
         * alone gives a null utcEpochMillis. ZoneId.of throws DateTimeException for an unknown
         * zone string, but it is only reached in that case.
         */
        fun convertUIOrderConditionParamToOrderConditionParam(uiOrderConditionParam: UIOrderConditionParam) : OrderConditionParam {

            // epoch milliseconds at whole-second precision
            val optionalEpochInstantMillis : Long? = if ((uiOrderConditionParam.date != null) && (uiOrderConditionParam.time != null)) {
                // Multiplying epoch seconds by 1000 drops the sub-second part, so 09:30:15.750
                // becomes a value ending in 000. Moving the zone to UTC leaves the epoch second
                // unchanged. A local time inside a daylight-saving gap is shifted forward by
                // ZonedDateTime.of.
                ZonedDateTime.of(
                    uiOrderConditionParam.date!!,
                    uiOrderConditionParam.time!!,
                    ZoneId.of(uiOrderConditionParam.contractTimeZoneString)
                )
                    .withZoneSameInstant(ZoneId.of("UTC"))
                    .toEpochSecond() * 1000
            }
            else {
                // Null means the condition carries no time.
                null
            }
            return OrderConditionParam(
                conidEx = uiOrderConditionParam.conditionCondIdEx,
                valueOp = uiOrderConditionParam.valueOp,
                price = uiOrderConditionParam.price,
                triggerMethodId = uiOrderConditionParam.triggerMethodId,
                changePercent = uiOrderConditionParam.changePercent,
                volume = uiOrderConditionParam.volume,
                shortableShares = uiOrderConditionParam.shortableShares,
                feeRatePercent = uiOrderConditionParam.feeRatePercent,
                dailyPnl = uiOrderConditionParam.dailyPnl,
                marginCushionPercent = uiOrderConditionParam.marginCushionPercent,
                utcEpochMillis = optionalEpochInstantMillis,
                tradeSymbol = uiOrderConditionParam.tradeSymbol,
                tradeExchange = uiOrderConditionParam.tradeExchange,
                tradeSecType = uiOrderConditionParam.tradeSecType,
            )
        }

        /**
         * The stored instant is turned back into a wall-clock date and time in the zone the caller
         * passes in.
         */
        fun convertOrderConditionParamToUiConditionParam(orderConditionParam: OrderConditionParam, contractTimeZoneString:String): UIOrderConditionParam {

            val optionalZonedDateTime : ZonedDateTime? = if (orderConditionParam.utcEpochMillis != null) {
                // The null check just above means the !! cannot fail here. Milliseconds are kept
                // as given, so any fractional seconds show up in the local time.
                Instant.ofEpochMilli(orderConditionParam.utcEpochMillis?.toLong()!!)
                    .atZone(ZoneId.of(contractTimeZoneString))
            }
            else {
                // Gives null for both date and time.
                null
            }

            // Apart from date and time, the fields are copied unchanged, mirroring the forward
            // conversion.
            return UIOrderConditionParam(
                conditionCondIdEx = orderConditionParam.conidEx,
                valueOp = orderConditionParam.valueOp,
                price = orderConditionParam.price,
                triggerMethodId = orderConditionParam.triggerMethodId,
                changePercent = orderConditionParam.changePercent,
                volume = orderConditionParam.volume,
                shortableShares = orderConditionParam.shortableShares,
                feeRatePercent = orderConditionParam.feeRatePercent,
                dailyPnl = orderConditionParam.dailyPnl,
                marginCushionPercent = orderConditionParam.marginCushionPercent,
                date = optionalZonedDateTime?.toLocalDate(),
                time = optionalZonedDateTime?.toLocalTime(),
                contractTimeZoneString = contractTimeZoneString,
                tradeSymbol = orderConditionParam.tradeSymbol,
                tradeExchange = orderConditionParam.tradeExchange,
                tradeSecType = orderConditionParam.tradeSecType,
            )
        }
    }
}
