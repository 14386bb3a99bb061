/*
 * Shows a bottom sheet listing watchlists with a selection state, so that one or more quotes can
 * be added to or removed from them. showDialog puts the quotes into the arguments as encoded
 * strings. onCreate hands those arguments to a saved-state AddToWatchlistsViewModel. onViewCreated
 * builds the adapter, then collects the view model's flows for list contents, snackbar messages
 * and save feedback. Pressing save splits the adapter's items into selected and deselected
 * persistent pages for viewModel.saveChanges. The resulting feedback shows a snackbar, saves
 * pages, requests a quotes-page refresh and dismisses the sheet.
 */
package com.lannelor.fragment.addtowatchlists

import amc.persistent.QuotePersistentItem

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.fenlemex.QuotesPageNameFilter
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.quotes.QuotesPageTracker
import com.lannelor.shared.activity.storage.WatchlistSyncHelper
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.QuotePagePersistentItem
import com.lannelor.shared.ui.SelectableItem
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.util.UIUtil
import com.google.android.material.snackbar.Snackbar

import contract.ContractInfo

import kotlinx.coroutines.launch

import com.lannelor.handydsa.SubscriptionMgr

/**
 * The lateinit views below are bound only in onCreateViewGuarded and initRecyclerView, so any
 * member that touches them must run after the view exists.
 */
class AddToWatchlistsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    private lateinit var newWatchlistButton: View
    private lateinit var saveButton: View
    private lateinit var titleText: View
    private lateinit var divider: View
    private lateinit var recyclerView: RecyclerView

    /**
     * Created in initRecyclerView; both the list collector and the save button read it, so it must
     * be set before either of them runs.
     */
    internal lateinit var adapter: AddToWatchlistAdapter
    lateinit var viewModel: AddToWatchlistsViewModel
    lateinit var content: View

    /**
     * Set only by showDialog and not stored in the arguments bundle, so a fragment rebuilt by the
     * system starts with it null. When set, the sheet dismisses itself on pause and snackbars
     * attach to this view.
     */
    private var anchor: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory receives the arguments bundle as default state, which is how the encoded
        // quotes stored under QUOTE_PERSISTENT_ITEM_STRING reach the view model.
        viewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(requireActivity().application, this, arguments)
        )[AddToWatchlistsViewModel::class.java]
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the dialog framework attaches the returned view itself.
        content = inflater.inflate(
            R.layout.add_to_watchlist_bottom_sheet, container, false
        )
        newWatchlistButton = content.findViewById(R.id.new_watchlist)
        saveButton = content.findViewById(R.id.save_button)
        titleText = content.findViewById(R.id.title_textview)
        divider = content.findViewById(R.id.divider)


        return content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: the adapter must exist before collectFlows submits lists to it and before
        // the save listener reads its current list.
        initRecyclerView()
        collectFlows()
        initOnClickListeners()
    }

    override fun onPause() {
        super.onPause()

        // Only anchored sheets close on pause; the state-loss variant avoids an exception if the
        // fragment manager has already saved its state.
        if (anchor != null)
            dismissAllowingStateLoss()
    }

    private fun collectFlows() {

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is resumed and restarts on each resume, so lists
            // are never pushed to a hidden view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.watchlistsStateFlow.collect { list ->
                    adapter.submitList(list) {
                        // Runs after the adapter has applied the list, so the empty-state layout
                        // always matches what is displayed.
                        updateViewByListItemPresence(list.isEmpty())
                    }
                }
            }
        }


        // Unlike the list collector, this one runs for the whole view lifetime, including while
        // paused.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.snackBarFlow.collect { snackbarModel ->
                context?.let {
                    BaseUIUtil.showSnackbarWithCheckMark(
                        it,
                        content,
                        snackbarModel.text,
                        snackbarModel.isSuccess,
                        -1
                    )
                } ?: logger().err(".collectFlows Can't show snackbar. Context is absent")
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.watchlistUpdateFeedbackFlow.collect {
                // Exactly one change, such as addedCnt 1 and removedCnt 0, gets a message naming
                // that watchlist. Zero changes, or two or more, get the counting message instead.
                if (((it.addedCnt + it.removedCnt) == 1))
                    showUpdatedWatchlistPopup(
                        it.addedCnt > 0,
                        it.lastUpdatedWatchlistTitle
                    )
                else {
                    showUpdatedWatchlistsPopup(it.addedCnt, it.removedCnt)
                }

                // Once the pages are saved, refresh the quotes page and close the dialog on the UI thread
                WatchlistSyncHelper.currentStorage().saveQuotePagesIfNeeded {
                    BaseUIUtil.invokeInUiThreadIfNeeded {
                        // Asks the quotes subscription, when one exists, to refresh its page so
                        // that the new watchlist membership shows there.
                        var quotesSub = SubscriptionMgr.quotesSubscription()
                        quotesSub?.needPageRefresh(true)

                        dismissAllowingStateLoss()
                    }
                }
            }
        }
    }

    private fun initOnClickListeners() {
        newWatchlistButton.setOnClickListener { openNewWatchListPopup() }
        saveButton.setOnClickListener {
            // Disabled at once so repeated taps cannot start a second save. Only
            // updateViewByListItemPresence turns it back on, when a non-empty list arrives.
            saveButton.isEnabled = false
            val watchlists = adapter.getCurrentList()
            updateWatchlists(watchlists)
        }
    }

    /**
     * An empty list hides the title and divider and disables save, since there is nothing to
     * select.
     */
    fun updateViewByListItemPresence(isEmpty: Boolean) {
        if (isEmpty) {
            saveButton.isEnabled = false
            titleText.visibility = View.GONE
            divider.visibility = View.GONE
        } else {
            saveButton.isEnabled = true
            titleText.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
        }

    }


    private fun updateWatchlists(watchlists: List<SelectableItem>) {
        val selectedWatchlists = mutableListOf<QuotePagePersistentItem>()
        val deselectedWatchlists = mutableListOf<QuotePagePersistentItem>()

        watchlists.forEach {
            // Items whose localId has no persistent page in the view model are skipped, so they
            // end up in neither list.
            viewModel.getPersistentWatchlist(it.localId)?.let { watchlist ->
                if (it.isSelected)
                    selectedWatchlists.add(watchlist)
                else
                    deselectedWatchlists.add(watchlist)
            }

        }

        // Both full lists are sent, not just the items that changed; the outcome comes back
        // through watchlistUpdateFeedbackFlow.
        viewModel.saveChanges(selectedWatchlists, deselectedWatchlists)
    }

    // region Popups!
    fun showUpdatedWatchlistsPopup(addedCnt: Int, removedCnt: Int) {
        // For example, 2 added and 1 removed gives changesCount 3 and the UPDATED wording; 2 added
        // and 0 removed uses the ADDED_TO wording.
        val changesCount = addedCnt + removedCnt

        val quoteList = viewModel.quotesToAdd
        var contractDesc = makeDescription(quoteList.first())

        var snackBarText: String

        // The quote is named only when exactly one quote is being handled and its description is
        // non-empty; otherwise only the count is shown.
        if (quoteList.size == 1 && contractDesc.isNotEmpty())
            snackBarText = when {
                addedCnt > 0 && removedCnt > 0 ->
                    L.getString(R.string._UPDATED_ON_).format(
                        contractDesc,
                        changesCount
                    )
                addedCnt > 0 ->
                    L.getString(R.string._ADDED_TO_).format(
                        contractDesc,
                        changesCount
                    )
                removedCnt > 0 ->
                    L.getString(R.string._REMOVED_FROM_).format(
                        contractDesc,
                        changesCount
                    )
                else ->
                    L.getString(R.string._UPDATED_ON_).format(
                        contractDesc,
                        changesCount
                    )
            }
        else
            snackBarText = when {
                addedCnt > 0 && removedCnt > 0 ->
                    L.getString(R.string.UPDATED).format(changesCount)
                addedCnt > 0 ->
                    L.getString(R.string.ADDED_TO).format(changesCount)
                removedCnt > 0 ->
                    L.getString(R.string.REMOVED_FROM).format(changesCount)
                else ->
                    L.getString(R.string.UPDATED).format(changesCount)
            }
        // Every branch above gets the WATCHLISTS label appended.
        snackBarText += " ${L.getString(R.string.WATCHLISTS)}"
        showSnackBar(snackBarText)
    }

    /**
     * Chooses where the snackbar goes. It uses the anchor field if set. Otherwise, with more than
     * one fragment, it uses the coordinator of the first resumed fragment; with one fragment, the
     * activity's coordinator. The BaseActivity content view is the last fallback.
     */
    private fun showSnackBar(
        text: String,
        actionText: String? = null,
        listener: View.OnClickListener? = null
    ) {
        // A local copy, so the lookup below never overwrites the anchor field.
        var anchor = anchor
        val root = activity

        // Nothing is shown once the fragment has no activity.
        if (root != null) {
            root.supportFragmentManager.fragments.let { fragmentList ->
                if (anchor == null) {
                    anchor = if (fragmentList.size > 1) {
                        val fragment = root.supportFragmentManager.fragments.firstOrNull { it.isResumed }
                        fragment?.view?.findViewById<CoordinatorLayout>(R.id.coordinator)
                    } else {
                        root.findViewById<CoordinatorLayout>(R.id.coordinator)
                    }
                    if (anchor == null)
                        // Requires the host to be a BaseActivity when no coordinator was found,
                        // since the cast throws for any other activity.
                        anchor = (root as BaseActivity<*>).contentView()
                }
            }

            val snackBar = Snackbar.make(anchor!!, text, Snackbar.LENGTH_SHORT)
            // An action button is attached only when a listener is passed.
            listener?.let {
                snackBar.setAction(actionText, it)
            }
            snackBar.show()
        }
    }

    fun showUpdatedWatchlistPopup(isAdd: Boolean, watchlistTitle: String) {

        // Used when exactly one watchlist changed; watchlistTitle fills the slot that holds the
        // count in the plural version.
        val quoteList = viewModel.quotesToAdd
        var contractDesc = makeDescription(quoteList.first())
        var snackBarText: String

        if (quoteList.size == 1 && contractDesc.isNotEmpty())
            snackBarText = if (isAdd)
                L.getString(R.string._ADDED_TO_).format(contractDesc, watchlistTitle)
            else
                L.getString(R.string._REMOVED_FROM_).format(contractDesc, watchlistTitle)
        else
            snackBarText = if (isAdd)
                L.getString(R.string.ADDED_TO).format(watchlistTitle)
            else
                L.getString(R.string.REMOVED_FROM).format(watchlistTitle)

        showSnackBar(snackBarText)
    }
    //endregion

    private fun openNewWatchListPopup() {
        // True while fewer pages exist than MAX_PAGE_NUMBER, meaning another watchlist may still
        // be created.
        val maxPageNumberExceeded =
            WatchlistSyncHelper.currentStorage().quotePages().size < QuotesPageTracker.MAX_PAGE_NUMBER

        if (maxPageNumberExceeded) {
            val activity: FragmentActivity? = activity
            val title: String = L.getString(R.string.NAME_YOUR_WATCHLIST)
            val hint: String = L.getString(R.string.WATCHLIST_NAME)
            val confirmBtnText: String = L.getString(R.string.SAVE)
            val confirmBtnDescription: String = L.getString(R.string.SAVE)

            // The callback comes from the view model, so the view model handles the name the user
            // enters.
            val contentDialog = UIUtil.createInputDialog(
                R.layout.page_add_dialog,
                activity,
                103,
                title, hint,
                confirmBtnText, confirmBtnDescription,
                viewModel.createInputDialogCallback()
            )

            // Each typed name passes through QuotesPageNameFilter before the dialog is shown.
            contentDialog.textField()
                .setFilters(arrayOf<InputFilter>(QuotesPageNameFilter(getActivity())))
            contentDialog.dialog().show()
        } else context?.let {
            // At the page limit, a failure snackbar quoting the limit replaces the dialog.
            BaseUIUtil.showSnackbarWithCheckMark(
                it,
                content,
                L.getString(
                    R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                    QuotesPageTracker.MAX_PAGE_NUMBER
                ),
                false,
                -1
            )
        } ?: logger()
            .err(".openNewWatchListPopup  Can't show snackbar. Context is absent")
    }

    private fun initRecyclerView() {
        recyclerView = content.findViewById(R.id.recycler_view)
        adapter = AddToWatchlistAdapter()
        recyclerView.adapter = adapter

        // Uses a plain vertical list layout.
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    /**
     * An empty description makes both popup builders fall back to the wording that leaves out the
     * quote.
     */
    private fun makeDescription(qpi: QuotePersistentItem): String =
        ContractInfo.getDescription(
            qpi.conidEx(),
            qpi.secType(),
            qpi.underlying(),
            qpi.description1(),
            qpi.description2(),
            qpi.description4(),
            qpi.companyName(),
            qpi.isEventTrading()
        ).toString()


    override fun loggerName() = "AddToWatchlistsBottomSheetDialogFragment"

    companion object {
        const val QUOTE_PERSISTENT_ITEM_STRING = "QUOTE_PERSISTENT_ITEM_STRING"
        const val TAG = "ADD_TO_WATCHLISTS_BOTTOM_SHEET_DIALOG_FRAGMENT"

        /**
         * Wraps a single quote in a list and delegates to the list overload.
         */
        fun showDialog(quote: QuotePersistentItem, fragmentManager: FragmentManager, anchor: View? = null) {
            showDialog(listOf(quote), fragmentManager, anchor)
        }

        fun showDialog(quotes: List<QuotePersistentItem>, fragmentManager: FragmentManager, anchor: View? = null) {
            // Does nothing if a sheet with TAG is already in the fragment manager, so repeated
            // taps cannot stack duplicate sheets.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                AddToWatchlistsBottomSheetDialogFragment().also { dialog ->
                    val arguments = Bundle()
                    // The quotes travel as encoded strings because the bundle holds a String
                    // ArrayList; the factory in onCreate passes them on to the view model's saved
                    // state.
                    arguments.putStringArrayList(QUOTE_PERSISTENT_ITEM_STRING, ArrayList(quotes.map { it.encode() }))
                    dialog.arguments = arguments
                    // Set on the instance, not in the bundle; it controls dismissal on pause and
                    // where snackbars are placed.
                    dialog.anchor = anchor
                }.show(fragmentManager, TAG)
            }
        }
    }
}
