package com.lannelor.activity.orders.orderconditions

/** Helper model class holding the market data values used by the Order Conditions screen */
data class OrderConditionMarketDataParam(
    /** Security identifier */
    var id: String? = null,

    /** Daily Profit and Loss */
    var dailyPnl: String? = null,

    /** Daily Profit and Loss percentage */
    var dailyPnlPercent: String? = null,

    /** The Margin Cushion value */
    var marginCushion: String? = null,

    /** The fee rate value */
    var feeRate: String? = null,

    /** Which unit is currently used to display market data */
    var marketDataUnitString: String? = null,

    /** The object the Order Conditions screen uses to obtain market data and mark price */
    var conditionPriceRuleResult: OrderRulesMarketDataManager.ConditionPriceRuleResult? = null,

    /** The set of available price trigger methods for the currently selected security */
    var availablePriceTriggerMethodIds: List<String>? = null,

    /** Changed on every record update so the copy differs and the cell is redrawn */
    var deferredUpdateId: String? = null
)
