/*
 * Maps order status strings to a display status that carries an icon and a localized title.
 * fromOrderStatus does the mapping with exact, case-sensitive comparisons.
 */
package com.lannelor.impact.contractdetails3

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L

/**
 * Each title is looked up once, when the enum class is initialized, not on each use.
 */
enum class HsbcOrderStatus(val iconResId: Int, val title: String) {
    SUBMITTED(R.drawable.ic_status_submitted,
        L.getString(
            R.string.STATUS_SUBMITTED
        )
    ),
    EXECUTED(R.drawable.ic_status_executed,
        L.getString(
            R.string.STATUS_EXECUTED
        )
    ),
    PENDING(R.drawable.ic_status_pending,
        L.getString(
            R.string.STATUS_PENDING
        )
    ),
    CANCELLED(R.drawable.ic_status_cancelled,
        L.getString(
            R.string.STATUS_CANCELLED
        )
    ),
    UNKNOWN(R.drawable.ic_status_unknown,
        L.getString(
            R.string.UNKNOWN
        )
    );

    companion object {
        /**
         * Matches exact strings: "Submitted" and "PreSubmitted" give SUBMITTED, "PendingCancel"
         * and "PendingSubmit" give PENDING, "Filled" gives EXECUTED, "Cancelled" gives CANCELLED,
         * and null or "filled" gives UNKNOWN.
         */
        fun fromOrderStatus(orderStatus: String?): HsbcOrderStatus {
            return if ("Submitted" == orderStatus) SUBMITTED
            else if ("Cancelled" ==
                    orderStatus
            ) CANCELLED
            else if ("PreSubmitted" ==
                    orderStatus
            ) SUBMITTED
            else if ("PendingCancel" == orderStatus) PENDING
            else if ("PendingSubmit" == orderStatus) PENDING
            else if ("Filled" ==
                    orderStatus
            ) EXECUTED
            else
                UNKNOWN
        }
    }
}
