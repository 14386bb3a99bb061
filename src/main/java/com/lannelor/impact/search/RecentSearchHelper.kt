/*
 * Keeps recent-search lists in local databases built on RecentConidHelper: one shared list plus
 * one per account. Each list uses the table recentSearch keyed by symbol, with 10 saved and 10
 * shown items. The companion's insertOrUpdateRecentRecord is the write path: for each list it
 * opens a helper, writes the record, runs maintainDb and then closes the helper.
 */
package com.lannelor.impact.search

import android.content.Context

import com.lannelor.shared.db.RecentConidHelper
import com.lannelor.shared.db.RecentConidRecord

import contract.ConidEx

class RecentSearchHelper private constructor(context: Context, s: String, i: Int) : RecentConidHelper(context, s, i) {
    override fun tableName(): String {
        return "recentSearch"
    }

    override fun savedItemsCount(): Int {
        return 10
    }

    override fun shownItemsCount(): Int {
        return 10
    }

    override fun idColumnName(): String {
        return "symbol"
    }

    override fun loggerName(): String {
        return "RecentSearchHelper"
    }

    companion object {
        /**
         * A null account selects the shared database impactRecentSearch, and account U1 selects
         * impactRecentSearch_U1. Each call builds a new helper.
         */
        fun getInstance(context: Context, account: String?): RecentSearchHelper {
            return if (account == null)
                RecentSearchHelper(context, "impactRecentSearch", 4)
            else
                RecentSearchHelper(context, "impactRecentSearch_$account", 4)
        }

        fun insertOrUpdateRecentRecord(context: Context, symbol: String, conidEx: ConidEx, account: String?) {
            // A conid of -1 means there is no contract, so nothing is written to either list.
            if (conidEx.conid() == -1) {
                return
            }

            val helperList: MutableList<RecentSearchHelper> =
                ArrayList()
            // The shared list is always updated, and an account list only when an account is
            // given, so a search under account U1 is stored in both databases.
            helperList.add(getInstance(context.applicationContext, null))
            if (account != null) {
                helperList.add(getInstance(context.applicationContext, account))
            }
            for (helper in helperList) {
                helper.insertOrUpdateRecentRecord(RecentConidRecord(symbol, conidEx.conid().toString(), System.currentTimeMillis()))
                helper.maintainDb()
                helper.close()
            }
        }
    }
}
