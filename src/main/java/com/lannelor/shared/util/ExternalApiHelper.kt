/*
 * Builds request ids that combine the current date, the lowercased account and an increasing
 * counter, and formats cash amounts with their currency.
 */
package com.lannelor.shared.util

import java.util.Date
import java.util.Locale

import utils.DateFormatHelper
import utils.NumberUtils

abstract class ExternalApiHelper {
    companion object {
        /**
         * Shared across all callers and pre-incremented, so the first id ends in 1 and the count
         * only resets when the process restarts.
         */
        @JvmField
        var requestId = 0
        fun createRequestId(account: String): String {
            return "${DateFormatHelper.formatFixDateEng(Date())}-${account.lowercase(Locale.ENGLISH)}-${++requestId}"
        }

        /**
         * USD puts a dollar sign before the number, as in "$12.5". Any other name follows the
         * number after a space, as in "12.5 EUR".
         */
        fun formatCashWithCurrency(cash: Double?, currencyColumnName: String?): String {
            val isUSD = "USD" == currencyColumnName
                    val cashFormatted = NumberUtils.toStringAvoidExponential(cash)
                    return if (isUSD) "$$cashFormatted" else "$cashFormatted $currencyColumnName"

        }
    }
}
