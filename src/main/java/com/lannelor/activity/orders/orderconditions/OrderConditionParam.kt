package com.lannelor.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

/**
 * Gson model of one condition; every field is nullable, so absent JSON keys stay null and
 * unrelated thresholds are left unset.
 */
data class OrderConditionParam(
    /** The conid and SEC_TYPE of the symbol to apply the condition to */
    @SerializedName("conid_ex") val conidEx: String? = null,
    /** The operator to apply to the price or change percentage */
    @SerializedName("value_op") val valueOp: String? = null,
    /** The threshold price to trigger the condition */
    @SerializedName("price") val price: Double? = null,
    /** The type of price evaluated by the condition */
    @SerializedName("trigger_method") val triggerMethodId: String? = null,
    /** The threshold change percentage to trigger the condition */
    @SerializedName("change_pct") val changePercent: Double? = null,
    /** The trading volume threshold of the condition */
    @SerializedName("volume") val volume: Int? = null,
    /** The shortable shares threshold of the condition */
    @SerializedName("short_shares") val shortableShares: Int? = null,
    /** The fee rate threshold of the condition */
    @SerializedName("fee_rate_pct") val feeRatePercent: Double? = null,
    /** The daily Profit and Loss threshold of the condition */
    @SerializedName("pnl") val dailyPnl: Int? = null,
    /** The margin cushion threshold of the condition */
    @SerializedName("margin_cushion_pct") val marginCushionPercent: Int? = null,
    /** The UTC epoch milliseconds time of the condition */
    @SerializedName("datetime") val utcEpochMillis: Long? = null,
    @SerializedName("trade_symbol") val tradeSymbol: String? = null,
    @SerializedName("trade_exchange") val tradeExchange: String? = null,
    @SerializedName("trade_sectype") val tradeSecType: String? = null
) {
    /**
     * Empty companion object, present so that extension functions can be declared on
     * OrderConditionParam.Companion.
     */
    companion object
}
