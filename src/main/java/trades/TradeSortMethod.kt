/*
 * Lists the trade sort orders with their display names and persists the user's last choice by id,
 * falling back to MOST_RECENT when an id is unknown.
 */
package trades

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.UserPersistentStorage
import com.connection.util.BaseUtils

enum class TradeSortMethod(val id: String, val sortName: String) {

    /**
     * Labels are looked up only once, when the enum class is initialized.
     */
    MOST_RECENT("MOST_RECENT", L.getString(R.string.ORDERS_SORT_MOST_RECENT)),
    ALPHABETICAL_SYMBOL("ALPHABETICAL_SYMBOL", L.getString(R.string.ALPHABETICAL_A_Z)),
    ALPHABETICAL_SYMBOL_REVERSED("ALPHABETICAL_SYMBOL_REVERSED", L.getString(R.string.ALPHABETICAL_Z_A)),
    BUYS_AND_SELLS("BUYS_AND_SELLS", L.getString(R.string.BUYS_AND_SELLS)),
    SELLS_AND_BUYS("SELLS_AND_BUYS", L.getString(R.string.SELLS_AND_BUYS));

    companion object{
        val defaultSortMethod
            get() = MOST_RECENT



        fun getById(id: String)
                = values().find { BaseUtils.equals(it.id, id) }
                        ?: defaultSortMethod


        /**
         * Returns the default when no storage instance exists or nothing was saved.
         */
        fun getLastSortMethod(): TradeSortMethod {
            val lastSortId = UserPersistentStorage.instance()?.lastTradeSortId()
            return getById(lastSortId ?: defaultSortMethod.id)
        }

        /**
         * Does nothing when no storage instance exists.
         */
        fun saveLastSortMethod(tradeSortMethodId: String) {
            UserPersistentStorage.instance()?.lastTradeSortId(tradeSortMethodId)
        }

    }

}
