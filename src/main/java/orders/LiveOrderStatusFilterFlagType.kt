/*
 * Turns the two order-screen preferences, show cancelled and show filled, into a status filter.
 * Each constant builds a new FlagsHolder from the pending status codes and adds the cancelled or
 * filled code when that kind stays shown. getBySharedPref returns null when storage is unavailable
 * or both kinds are shown, which means no filter.
 */
package orders

import com.lannelor.shared.persistent.UserPersistentStorage
import mktdata.FlagsHolder

// Each holder lists the order statuses that stay visible
enum class LiveOrderStatusFilterFlagType(val id: String) {
    EXCLUDE_FILLED("EXCLUDE_FILLED") {
        override fun flagsHolder(): FlagsHolder {
            // The spread operator expands the array into the vararg, ahead of the extra code.
            return FlagsHolder(*FLAGS_FOR_PENDING_ORDERS, FLAG_CANCELLED)
        }
    },
    EXCLUDE_CANCELLED("EXCLUDE_CANCELLED") {
        override fun flagsHolder(): FlagsHolder {
            return FlagsHolder(*FLAGS_FOR_PENDING_ORDERS, FLAG_FILLED)
        }
    },
    EXCLUDE_CANCELLED_AND_FILLED("EXCLUDE_CANCELLED_AND_FILLED") {
        override fun flagsHolder(): FlagsHolder {
            return FlagsHolder(*FLAGS_FOR_PENDING_ORDERS)
        }
    };

    abstract fun flagsHolder(): FlagsHolder

    companion object {

        private const val FLAG_UNKNOWN = 0
        private const val FLAG_CANCELLED = 7
        private const val FLAG_FILLED = 5
        private const val FLAG_INACTIVE = 1
        private const val FLAG_PENDING_CANCEL = 6
        private const val FLAG_PENDING_SUBMIT = 2
        private const val FLAG_PRE_SUBMITTED = 3
        private const val FLAG_SUBMITTED = 4
        private const val FLAG_WARN_STATE = 8

        /**
         * Every filter keeps these codes; only the cancelled and filled codes vary.
         */
        private val FLAGS_FOR_PENDING_ORDERS = arrayOf(
            FLAG_UNKNOWN, FLAG_INACTIVE, FLAG_PENDING_SUBMIT,
            FLAG_PRE_SUBMITTED, FLAG_SUBMITTED, FLAG_PENDING_CANCEL, FLAG_WARN_STATE
        )

        @JvmStatic
        fun getBySharedPref(): LiveOrderStatusFilterFlagType? {
            val prefProvider = UserPersistentStorage.instance() ?: return null
            val excludeCancelled = !prefProvider.showCancelledOrdersOnOrdersScreen()
            val excludeFilled = !prefProvider.showFilledOrdersOnOrdersScreen()
            // The order of the branches matters, since both hidden must be tested first; e.g.
            // cancelled hidden and filled shown gives EXCLUDE_CANCELLED, which keeps filled
            // orders.
            return when {
                excludeCancelled && excludeFilled -> EXCLUDE_CANCELLED_AND_FILLED
                excludeCancelled -> EXCLUDE_CANCELLED
                excludeFilled -> EXCLUDE_FILLED
                else -> null
            }
        }
    }
}
