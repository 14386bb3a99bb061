/*
 * Holds an account's funds figures and picks the caption and value shown for them. Cash accounts
 * show availableFunds under "available to trade"; other accounts show buyingPower. A real cash
 * balance replaces both figures.
 */
package com.lannelor.shared.activity.orders

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.connection.util.BaseUtils
import control.Record

class OrderAccountRelatedData (var isCashAcct: Boolean, var buyingPower: String? = "", var availableFunds: String? = "", var availableCashBalance: String? = null, var availableCashEstimated: Boolean? = false) {
    /**
     * The N/A text is resolved once, when the object is created.
     */
    private val N_A =  L.getString(R.string.N_A)

    /**
     * Leaves buyingPower as an empty string and the other fields at their defaults.
     */
    constructor(isCashAcct: Boolean) : this(isCashAcct, "")

    fun getCaptionAndValue(record: Record) : Pair<String,String> {
        var caption = L.getString(if (isCashAcct) R.string.AVAILABLE_TO_TRADE else  R.string.BUYING_POWER )
        val availableCashBalance = availableCashBalance
        val value : String
        // A real cash balance overrides the funds figure; null and "-" mean none. The caption is
        // marked estimated when the balance is flagged so, e.g. "1200 USD".
        if (!BaseUtils.isNull(availableCashBalance) && !BaseUtils.equals(availableCashBalance, "-")) {
            value = availableCashBalance + " " + record.currency()
            caption =  L.getString(if (availableCashEstimated == true) R.string.AVAILABLE_ESTIMATED else  R.string.AVAILABLE )
        } else {
            // Falls back to the funds figure for the account type, with N/A passed for OrderUtils
            // to use.
            value = OrderUtils.formatBuyingPower(buyingPowerAvailableFunds(), N_A)
        }
        return Pair(caption, value)
    }
    fun buyingPowerAvailableFunds(): String? {
        return if (isCashAcct) availableFunds else buyingPower
    }
}
