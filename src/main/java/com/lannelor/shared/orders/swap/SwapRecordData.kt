/*
 * Keeps a snapshot of Record values as plain properties, so callers can read them without holding
 * the record, and exposes them through the price and conid/sec-type provider interfaces. Updating
 * is split in two: updateAllExceptPrices copies identity, description and position fields, and
 * updatePrices copies the four price strings. Callers call whichever matches the data that just
 * arrived. Most fields are replaced only when the record supplies a non-null value, so a partial
 * record keeps earlier values. The conid fields and halted, however, are overwritten on every
 * call.
 */
package com.lannelor.shared.orders.swap

import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import contract.ConidEx
import contract.SecType
import control.IConidExSecTypeProvider
import control.IPriceProvider
import control.Record

// data for a Record instance without the need of using it at runtime
class SwapRecordData: IPriceProvider, IConidExSecTypeProvider {
    /**
     * Stays null until the first updateAllExceptPrices call.
     */
    var conid:Int? = null
    var conidExch: String? = null
    var conidExchObj: ConidEx? = null
    /**
     * These two exchange fields start as empty strings rather than null and keep their previous
     * value when the incoming one fails BaseUtils.isNotNull.
     */
    var exchangeOrListingExchange: String? = ""
    var directedExchange: String? = ""
    var underlying: String? = null
    var companyName: String? = null
    var shortSymbol: String? = null
    var secType: SecType? = null
    var parentLipperId: String? = null
    var bboExchangeKeys: String? = null
    var mktDataAvailability: String? = null
    var halted: Boolean = false
    var lastPrice: String? = null
    var close: String? = null
    var markPrice: String? = null
    var midPrice: String? = null
    var position: String? = null
    var formattedPosition: String? = null
    var independentPosition: String? = null
    /**
     * Numeric form of independentPosition, recomputed only when a new raw value arrives, so the
     * two stay in step.
     */
    var independentPositionValue: Double? = null
    var formattedIndependentPosition: String? = null
    var fundExchangeType: String? = null

    fun updateAllExceptPrices(record: Record) {
        // These three fields are copied without a null check, so each call replaces them.
        conid = record.conidExchObj().conid()
        conidExch = record.conidExch()
        conidExchObj = record.conidExchObj()

        val listingExchange = record.getExchangeOrListingExchange()
        if (BaseUtils.isNotNull(listingExchange))  {
            exchangeOrListingExchange = listingExchange
        }
        val directedExchange = record.directedExchange()
        if (BaseUtils.isNotNull(directedExchange))  {
            this.directedExchange = directedExchange
        }


        // underlying is not always sent. Dont update if missing
        if (record.underlying() != null) {
            underlying = record.underlying()
        }

        if (record.companyName() != null) {
            companyName = record.companyName()
        }

        if (record.getShortSymbol() != null) {
            shortSymbol = record.getShortSymbol()
        }

        // The record's raw value is converted through SecType.get, so callers receive a SecType
        // object rather than the raw value.
        if (record.secType() != null) {
            secType = SecType.get(record.secType())
        }

        if (record.parentLipperId() != null) {
            parentLipperId = record.parentLipperId()
        }

        if (record.bboExchangeKeys() != null) {
            bboExchangeKeys = record.bboExchangeKeys()
        }

        if (record.mktDataAvailability() != null) {
            mktDataAvailability = record.mktDataAvailability()
        }

        // Copied unconditionally, unlike its neighbours, so every update replaces the previous
        // halted state.
        halted = record.halted()

        if (record.position() != null) {
            position = record.position()
        }

        if (record.formattedPosition() != null) {
            formattedPosition = record.formattedPosition()
        }

        // The local variable shadows the property, which is why the assignments below go through
        // this.
        val independentPosition = record.independentPosition()
        if (independentPosition != null) {
            this.independentPosition = independentPosition
            independentPositionValue = BaseUIUtil.parsePosition(independentPosition)
        }

        val formattedIndependentPosition = record.independentPositionFormatted()
        if (formattedIndependentPosition != null) {
            this.formattedIndependentPosition = formattedIndependentPosition
        }

        val fundExchangeType = record.fundExchangeType()
        if (fundExchangeType != null) {
            this.fundExchangeType = fundExchangeType
        }

    }

    /**
     * Prices are kept only when non-null, so the last known price survives a record that reports
     * no new one.
     */
    fun updatePrices(record: Record) {
        if (record.lastPrice() != null) {
            lastPrice = record.lastPrice()
        }
        if (record.close() != null) {
            close = record.close()
        }
        if (record.midPrice() != null) {
            midPrice = record.midPrice()
        }
        if (record.markPrice() != null) {
            markPrice = record.markPrice()
        }
    }

    override fun toString(): String {
        return "SwapRecordData(conid=$conid, conidExch=$conidExch, conidExchObj=$conidExchObj, exchangeOrListingExchange=$exchangeOrListingExchange, underlying=$underlying, companyName=$companyName, shortSymbol=$shortSymbol, secType=$secType, bboExchangeKeys=$bboExchangeKeys, mktDataAvailability=$mktDataAvailability, halted=$halted, lastPrice=$lastPrice, close=$close, markPrice=$markPrice, midPrice=$midPrice, position=$position, formattedPosition=$formattedPosition, independentPosition=$independentPosition, formattedIndependentPosition=$formattedIndependentPosition)"
    }

    /**
     * These overrides return the stored snapshot, so providers see the values from the most recent
     * update calls.
     */
    override fun lastPrice() = lastPrice

    override fun close() = close

    override fun markPrice() = markPrice

    override fun midPrice() = midPrice

    override fun conidExchObj() = conidExchObj

    override fun secTypeObj() = secType

}
