/*
 * Applies quick add or remove requests for contracts to the first watchlist quote page and reports
 * each outcome through local broadcasts. For each contract, the first page is handed to
 * WatchlistToCcpStorageMgr.syncWatchlistWithFenleMexBeforeSave and edited inside its callback. The
 * code then either saves the pages and sends a changed broadcast, or sends an unchanged or error
 * broadcast. Outcomes travel as a Pair of a changed flag and a user message. The nested receiver
 * classes listen for those three actions and pass the message to handlers that subclasses supply.
 */
package com.lannelor.impact.quotes

import amc.persistent.QuotePersistentItem

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lannelor.handydsa.R
import com.lannelor.handydsa.SubscriptionMgr
import com.lannelor.shared.activity.quotes.QuotePage
import com.lannelor.shared.activity.storage.WatchlistSyncHelper
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.QuotePagePersistentItem

import contract.ContractSelector.QuickAddToWatchlist
import contract.ContractSelector.QuickAddToWatchlist.ADD
import contract.ContractSelector.QuickAddToWatchlist.REMOVE

import utils.S

object ImpactQuotesUtils {
    /**
     * Contracts are handled one at a time in list order, each with its own sync, edit and
     * broadcast, so three contracts can produce three broadcasts and an empty list produces none.
     */
    @JvmStatic
    fun addToWatchlist(
        contractList: List<QuotePersistentItem>,
        quickAddToWatchlist: QuickAddToWatchlist,
        intentMessageSenderBroadcastManager: LocalBroadcastManager?
    ) = contractList.forEach { addToWatchlist(it, quickAddToWatchlist, intentMessageSenderBroadcastManager) }

    private fun addToWatchlist(
        newContract: QuotePersistentItem,
        quickAddToWatchlist: QuickAddToWatchlist,
        intentMessageSenderBroadcastManager: LocalBroadcastManager?
    ) {
        // This stays null unless one of the two branches below runs, and a null value selects the
        // error broadcast.
        var addToWatchlistResult: Pair<Boolean, String>? = null
        val quotePageList = WatchlistSyncHelper.currentStorage().quotePages()
        // When there are no quote pages the method returns without any broadcast, so listeners get
        // no reply.
        if (quotePageList.isEmpty()) {
            return
        }
        // Only the first quote page is synced and modified
        val tmpCollection = arrayOf(quotePageList.first()).toList()
        // The page edit, refresh flag and broadcast all happen inside the callback given to the
        // sync call together with the one-page list.
        WatchlistToCcpStorageMgr.syncWatchlistWithFenleMexBeforeSave(tmpCollection) {
            val quotePage = quotePageList.first() as QuotePagePersistentItem
            @Suppress("UNCHECKED_CAST")
            val quoteList = quotePage.quotes() as List<QuotePersistentItem>
            // A REMOVE for a contract that is not on the page leaves the result null, so it ends
            // in the error broadcast rather than an unchanged one.
            if ((quickAddToWatchlist == REMOVE) && WatchlistSyncHelper.containsQuote(newContract, quoteList)) {
                addToWatchlistResult = removeQuoteFromPage(newContract, quotePage)
            }
            // Because of the null check, an ADD never runs after a removal in the same pass.
            if ((quickAddToWatchlist == ADD) && (addToWatchlistResult == null)) {
                addToWatchlistResult = addQuoteToPage(newContract, quotePage)
            }
            // This is set whatever the outcome, including failed adds and errors.
            SubscriptionMgr.quotesSubscription()?.needPageRefresh(true)
            when {
                // Only a changed page is saved, and the changed broadcast goes out from the save
                // callback in refreshList.
                addToWatchlistResult?.first == true -> refreshList(addToWatchlistResult!!.second, intentMessageSenderBroadcastManager)

                // A false flag, from a full page or a duplicate, sends the message built in
                // addQuoteToPage as unchanged.
                addToWatchlistResult != null -> sendBroadcast(
                    "com.lannelor.impact.quotes.WL_UNCHANGED_ACTION",
                    addToWatchlistResult!!.second, intentMessageSenderBroadcastManager
                )

                else -> {
                    sendBroadcast(
                        "com.lannelor.impact.quotes.ERROR_ACTION",
                        L.getString(R.string.IMPACT_ERROR_IN_WATCHLIST_OPERATION),
                        intentMessageSenderBroadcastManager
                    )
                }
            }
        }
    }

    private fun refreshList(message: String, intentMessageSenderBroadcastManager: LocalBroadcastManager?) {
        WatchlistSyncHelper.currentStorage().saveQuotePagesIfNeeded {
            sendBroadcast(
                "com.lannelor.impact.quotes.WL_CHANGED_ACTION",
                message, intentMessageSenderBroadcastManager
            )
        }
    }

    private fun addQuoteToPage(quoteItem: QuotePersistentItem, page: QuotePagePersistentItem): Pair<Boolean, String> {
        var result: Pair<Boolean, String>
        val curPageSize = page.quotes().size
        // The size limit is checked before the duplicate test, so a full page reports full even
        // for a contract it already holds. A page with MAX_QUOTE_ITEMS - 1 quotes still accepts
        // one more.
        if (curPageSize + 1 > QuotePage.MAX_QUOTE_ITEMS) {
            result = Pair(false, L.getString(R.string.IMPACT_ADD_WATCHLIST_FULL))
        } else {
            @Suppress("UNCHECKED_CAST")
            val quotes = page.quotes() as MutableList<QuotePersistentItem>
            if (WatchlistSyncHelper.containsQuote(quoteItem, quotes)) {
                val contractAlreadyInTheListMessage =
                    String.format(L.getString(R.string.IMPACT_ADD_WATCHLIST_ALREADY_IN_LIST), quoteItem.name)
                result = Pair(false, contractAlreadyInTheListMessage)
            } else {
                quotes.add(quoteItem)
                val contractAddedMessage =
                    String.format(L.getString(R.string.IMPACT_ADDED_CONTRACT_TO_WATCHLIST), quoteItem.name)
                result = Pair(true, contractAddedMessage)
            }
        }
        return result
    }

    private fun removeQuoteFromPage(quoteItem: QuotePersistentItem, page: QuotePagePersistentItem): Pair<Boolean, String> {
        // This always reports a change, because the caller only gets here after containsQuote
        // found the contract.
        WatchlistSyncHelper.removeQuoteFromPage(quoteItem, page)
        return Pair(
            true,
            String.format(L.getString(R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST), quoteItem.name)
        )
    }

    /**
     * With a null manager nothing is sent. The message goes under the MESSAGE_EXTRA key, which
     * onReceive reads back.
     */
    private fun sendBroadcast(action: String, message: String, intentMessageSenderBroadcastManager: LocalBroadcastManager?) {
        intentMessageSenderBroadcastManager?.sendBroadcast(
            Intent(action)
                .putExtra("com.lannelor.impact.quotes.MESSAGE_EXTRA", message)
        )
    }

    /**
     * To hear results, a subclass registers with the same LocalBroadcastManager that is passed to
     * addToWatchlist and unregisters with it afterwards.
     */
    abstract class AddToWatchlistResultBroadcastReceiver : BroadcastReceiver() {
        fun registerReceiver(broadcastManager: LocalBroadcastManager) = broadcastManager.registerReceiver(this, createIntentFilter())

        fun unregisterReceiver(broadcastManager: LocalBroadcastManager) = broadcastManager.unregisterReceiver(this)

        /**
         * The filter lists exactly the three actions that sendBroadcast is called with above.
         */
        fun createIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.lannelor.impact.quotes.WL_UNCHANGED_ACTION")
            intentFilter.addAction("com.lannelor.impact.quotes.WL_CHANGED_ACTION")
            intentFilter.addAction("com.lannelor.impact.quotes.ERROR_ACTION")
            return intentFilter
        }

        abstract fun onWatchlistUnchanged(message: String)

        abstract fun onWatchlistChanged(message: String)

        abstract fun onError(message: String)

        /**
         * A null intent, a missing message extra or an unknown action is passed to S.err and the
         * broadcast is dropped.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val message = intent?.getStringExtra("com.lannelor.impact.quotes.MESSAGE_EXTRA")
            if (message != null) {
                when (intent.action) {
                    "com.lannelor.impact.quotes.WL_UNCHANGED_ACTION" -> this.onWatchlistUnchanged(message)

                    "com.lannelor.impact.quotes.WL_CHANGED_ACTION" -> this.onWatchlistChanged(message)

                    "com.lannelor.impact.quotes.ERROR_ACTION" -> this.onError(message)

                    else -> S.err("AddToWL broadcast is received, with unknown action = ${intent.action}. It should not happen. Broadcast is dropped.")
                }
            } else {
                S.err("AddToWL broadcast is received, but Message or the whole Intent is missing. It should not happen. Broadcast is dropped.")
            }
        }
    }

    /**
     * All three outcomes go to makeSnackbar, so a subclass that only shows the message implements
     * one method.
     */
    abstract class SimpleAddToWatchlistResultBroadcastReceiver : AddToWatchlistResultBroadcastReceiver() {
        override fun onWatchlistUnchanged(message: String) = this.makeSnackbar(message)

        override fun onWatchlistChanged(message: String) = this.makeSnackbar(message)

        override fun onError(message: String) = this.makeSnackbar(message)

        abstract fun makeSnackbar(message: String)
    }
}
