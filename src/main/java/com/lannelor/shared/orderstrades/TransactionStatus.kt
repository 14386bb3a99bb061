package com.lannelor.shared.orderstrades

import com.lannelor.shared.R

/**
 * State of a cash or carbon transaction as the server sends it (retailRequestState); each state
 * carries its text, its status icon and the theme attribute of its colour.
 */
enum class TransactionStatus(val code: String, val displayName: String, val iconResource: Int, val iconColor: Int) {
    CONFIRMED("CONFIRMED", "Confirmed", R.drawable.ic_status_executed, R.attr.impact_positive),
    PROCESSED("PROCESSED", "Processed", R.drawable.ic_status_executed, R.attr.impact_positive),
    PENDING("PENDING", "Pending", R.drawable.ic_status_pending, R.attr.impact_neutral),
    PROCESSING("PROCESSING", "Processing", R.drawable.ic_status_pending, R.attr.impact_neutral),
    REJECTED("REJECTED", "Rejected", R.drawable.ic_status_cancelled, R.attr.impact_negative),
    CANCELED("CANCELED", "Canceled", R.drawable.ic_status_cancelled, R.attr.impact_neutral);

    companion object {
        /**
         * Exact, case-sensitive match on the code; null for a null or unknown code.
         */
        @JvmStatic
        fun getByCode(code: String?): TransactionStatus? = entries.firstOrNull { it.code == code }
    }
}
