/*
 * Backs a screen where the user picks which watchlist pages should hold a set of quotes. The
 * quotes come from saved state and the pages from current storage; each page becomes a
 * SelectableItem published on watchlistsStateFlow, and watchlistsMap maps the item's localId back
 * to its page. New watchlists are created through the dialog callback, which validates the name,
 * asks the storage manager to add the page and puts the new item first. saveChanges adds the
 * quotes to selected pages and removes them from unselected ones, then reports the outcome on
 * watchlistUpdateFeedbackFlow, while messages go to snackBarFlow.
 */
package com.lannelor.fragment.addtowatchlists

import amc.persistent.QuotePersistentItem

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import com.lannelor.activity.quotes.QuotesSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.quotes.QuotePage
import com.lannelor.shared.activity.quotes.QuotePageType
import com.lannelor.shared.activity.storage.WatchlistSyncHelper
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.QuotePagePersistentItem
import com.lannelor.shared.ui.SelectableItem
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.IInputDialogCallback

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import utils.ICallback

class AddToWatchlistsViewModel(savedStateHandle: SavedStateHandle) : ViewModel(){
    /**
     * Keyed by SelectableItem.localId; getPersistentWatchlist reads it to turn UI items back into
     * pages.
     */
    val watchlistsMap: MutableMap<String , QuotePagePersistentItem> = mutableMapOf()
    private val mutableWatchlistsStateFlow = MutableStateFlow<List<SelectableItem>>(emptyList())
    /**
     * tryEmit never suspends; one event can wait for a slow collector, but with no replay, events
     * sent while nobody collects are lost.
     */
    private val mutableSnackBarFlow = MutableSharedFlow<SnackBarModel>(extraBufferCapacity = 1)
    private val mutableWatchlistUpdateFeedbackFlow = MutableSharedFlow<WatchlistUpdateFeedbackModel>(extraBufferCapacity = 1)


    val quotesToAdd: ArrayList<QuotePersistentItem> = ArrayList()
    val watchlistsStateFlow = mutableWatchlistsStateFlow as StateFlow<List<SelectableItem>>
    val snackBarFlow = mutableSnackBarFlow as SharedFlow<SnackBarModel>
    val watchlistUpdateFeedbackFlow = mutableWatchlistUpdateFeedbackFlow as SharedFlow<WatchlistUpdateFeedbackModel>

    init {
        // A missing key gives an empty quote list.
        val persistentQuotes = savedStateHandle.get<List<String>>("QUOTE_PERSISTENT_ITEM_STRING")
            ?.map { QuotePersistentItem(it) } ?: emptyList()

        initData(persistentQuotes)
    }

    /**
     * quotesToAdd must be filled before loadWatchlistMap runs, since selectability depends on it.
     * A second call appends rather than replaces.
     */
    fun initData(quotesToAdd: List<QuotePersistentItem>) {
        this.quotesToAdd.addAll(quotesToAdd)
        val watchlistsMap = this.loadWatchlistMap()
        // Re-keys the same pages by their item's localId.
        this.watchlistsMap.putAll(watchlistsMap.map { it.key.localId to it.value })
        mutableWatchlistsStateFlow.value = watchlistsMap.keys.toList()
    }

    fun getPersistentWatchlist(localId: String) : QuotePagePersistentItem? {
        return watchlistsMap[localId]
    }


    fun createInputDialogCallback() : IInputDialogCallback{
        // Returns false after emitting a failure snackbar for a blank or already used name. It
        // returns true once the add request has been sent, before its result is known.
        return IInputDialogCallback { textInput ->
            val watchlistName = textInput
            if (watchlistName.isNullOrBlank()) {
                val failMessage = L.getString(R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY)
                mutableSnackBarFlow.tryEmit(SnackBarModel(false, failMessage))
                return@IInputDialogCallback false
            }
            watchlistsMap.values.forEach {
                // Exact, case-sensitive comparison against the loaded pages.
                if(it.pageName() == watchlistName) {
                    val failMessage = L.getString(R.string.PAGE_NAME_ALREADY_USED)
                    mutableSnackBarFlow.tryEmit(SnackBarModel(false, failMessage))
                    return@IInputDialogCallback false
                }
            }
            WatchlistToCcpStorageMgr.addEmptyWatchlist(watchlistName, object : ICallback {
                override fun done(arg: Any?) {
                    val page = QuotePage(watchlistName, false, WatchlistSyncHelper.LAYOUT_TYPE)
                    val pagePersistentItem = QuotePagePersistentItem(page)
                    // The id is built from the current map size, so with three known pages the new
                    // id is "ATWVM3".
                    val newPage = SelectableItem("ATWVM" + watchlistsMap.size,
                        watchlistName, true, true)

                    watchlistsMap.put(newPage.localId, pagePersistentItem)
                    // The new item goes first, followed by the existing items in their order.
                    val newWatchlistsList: MutableList<SelectableItem> =
                        ArrayList<SelectableItem>(mutableWatchlistsStateFlow.value.size + 1).apply {
                            add(newPage)
                            addAll(mutableWatchlistsStateFlow.value)
                        }

                    mutableWatchlistsStateFlow.value = newWatchlistsList
                    val formatMessage = L.getString(R.string.WATCHLIST_HAS_BEEN_ADDED_TO_YOUR_TABS_)
                    val successMessage = String.format(formatMessage, watchlistName)
                    mutableSnackBarFlow.tryEmit(SnackBarModel(true, successMessage))
                    (SharedFactory.getSubscriptionMgr().quotesSubscription() as? QuotesSubscription)?.reLoadPages(false)
                }
                // Always reports the name-already-used message, whatever errorMessage says.
                override fun fail(errorMessage: String) {
                    val failMessage = L.getString(R.string.PAGE_NAME_ALREADY_USED)
                    mutableSnackBarFlow.tryEmit(SnackBarModel(false, failMessage))
                }
            })
            true
        }
    }

    fun saveChanges(selected: List<QuotePagePersistentItem>, unselected: List<QuotePagePersistentItem>) {
        WatchlistToCcpStorageMgr.syncWatchlistWithFenleMexBeforeSave(selected) {
            // The result handler may run off the UI thread, so the page updates and feedback run
            // on the UI thread.
            BaseUIUtil.invokeInUiThreadIfNeeded {
                var addedCnt = 0
                var removedCnt = 0
                // Index and title track the last page that changed, and removals run after
                // additions. For example, adding to A and B and removing from C gives 2 added, 1
                // removed, title C; with no change they stay -1 and "".
                var indexOnWatchlistsScreen = -1
                var savedWatchlistTitle = ""
                for (persistentItem in selected) {

                    // Pages no longer found in storage are skipped without counting.
                    WatchlistSyncHelper.findPagePersItem(persistentItem)?.let { watchlist ->
                        val index = WatchlistSyncHelper.addQuotesToPage(watchlist, quotesToAdd)
                        // A result of -1 is not counted.
                        if (index != -1) {
                            indexOnWatchlistsScreen = index
                            addedCnt++
                            savedWatchlistTitle = watchlist.pageName()
                        }
                    }
                }

                for (persistentItem in unselected) {
                    WatchlistSyncHelper.findPagePersItem(persistentItem)?.let { watchlist ->
                        val index = WatchlistSyncHelper.removeQuotesFromPage(watchlist, quotesToAdd)
                        if (index != -1){
                            indexOnWatchlistsScreen = index
                            removedCnt++
                            savedWatchlistTitle =  persistentItem.pageName()
                        }
                    }
                }
                mutableWatchlistUpdateFeedbackFlow.tryEmit(WatchlistUpdateFeedbackModel(addedCnt,
                    removedCnt, savedWatchlistTitle, indexOnWatchlistsScreen))

            }
        }
    }


    fun loadWatchlistMap(): Map<SelectableItem, QuotePagePersistentItem> {
        // Only WATCHLIST pages are offered.
        val watchlistPage = (WatchlistSyncHelper.currentStorage().quotePages() as List<QuotePagePersistentItem>).filter {
            it.pageType() == QuotePageType.WATCHLIST }
        var i = 0
        return watchlistPage.associate {
            // Pages without a pageId get "ATWVM0", "ATWVM1", and so on, in list order.
            val localId = if (it.pageId().isNullOrEmpty()) "ATWVM" + i++ else it.pageId()
            // With one quote, the row starts checked if the page already holds it, and stays
            // selectable while the page is under MAX_QUOTE_ITEMS or already holds it.
            if(quotesToAdd.size == 1){
                val isAlreadyChecked = WatchlistSyncHelper.containsQuote(quotesToAdd.first(),
                    it.quotes() as List<QuotePersistentItem>)
                val isSelectable = it.quotes().size < QuotePage.MAX_QUOTE_ITEMS || isAlreadyChecked
                SelectableItem(localId, it.pageName(), isSelectable, isAlreadyChecked) to it
            }else{
                // Counts only quotes the page lacks. With 2 free slots and 3 new quotes the page
                // is unselectable, but if one of the 3 is already there, the other 2 fit; these
                // rows never start checked.
                val qty = quotesToAdd.count { quote -> !WatchlistSyncHelper.containsQuote(quote, it.quotes() as List<QuotePersistentItem>) }
                SelectableItem(localId, it.pageName(), it.quotes().size + qty <= QuotePage.MAX_QUOTE_ITEMS, false) to it
            }
        }
    }

    companion object {}

    data class SnackBarModel(val isSuccess: Boolean, val text: String)
    /**
     * indexOnWatchlistsScreen is -1 and the title is empty when no page changed.
     */
    data class WatchlistUpdateFeedbackModel(val addedCnt: Int, val removedCnt: Int, val
    lastUpdatedWatchlistTitle: String, val indexOnWatchlistsScreen: Int)

}
