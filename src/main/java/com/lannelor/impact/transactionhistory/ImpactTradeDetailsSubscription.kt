/*
 * Fixes the market-data fields for trade details by returning one FlagsHolder from flags(). The
 * constructor arguments pass unchanged to TradeDetailsSubscription.
 */
package com.lannelor.impact.transactionhistory

import com.lannelor.activity.trades.TradeDetailsSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import mktdata.FlagsHolder
import mktdata.MktDataField

class ImpactTradeDetailsSubscription(execId : String, tradeTime : String, key: BaseSubscription.SubscriptionKey):
        TradeDetailsSubscription(execId, tradeTime, key) {
    @JvmField
    val TOP_SECTION_FLAGS = FlagsHolder(
            MktDataField.SYMBOL, MktDataField.COMPANY_NAME,
            MktDataField.LAST_PRICE, MktDataField.CHANGE_PRICE, MktDataField.CHANGE_PERCENT,
            MktDataField.EXTERNAL_POSITION_HOLDER, MktDataField.SEC_TYPE, MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2,
            MktDataField.CONTRACT_DESCRIPTION_4,
            MktDataField.LISTING_EXCHANGE, MktDataField.DIRECTED_EXCHANGE, MktDataField.US_OVERNIGHT_TRADING, MktDataField.IS_EVENT_TRADING, MktDataField.PRICE_RENDIRING_HINT)

    override fun flags(): FlagsHolder {
        // Returns the same holder instance on every call.
        return TOP_SECTION_FLAGS
    }
}
