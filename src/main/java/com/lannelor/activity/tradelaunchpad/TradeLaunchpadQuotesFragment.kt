/*
 * Shows the quotes of the selected watchlist in a RecyclerView, with a placeholder when there are
 * none. A TradeLaunchpadQuotesSubscription supplies the records, the watchlist name and the item
 * limit. initUi wires the views, the adapter and a result listener for the watchlist picker sheet.
 * On resume, the layout manager is chosen once after layout, because the grid's column count
 * depends on the measured width. update() pushes records into the adapter and switches between
 * list and placeholder, and single-record updates are forwarded to the adapter on the UI thread.
 */
package com.lannelor.activity.tradelaunchpad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.md.IRecordListenable
import com.lannelor.shared.util.BaseUIUtil
import control.Record
import kotlin.math.max

/**
 * режим quotes в трейд лаунчпад
 */
internal class TradeLaunchpadQuotesFragment : BaseFragment<TradeLaunchpadQuotesSubscription>(),
    IRecordListenable {

    private var recycler: RecyclerView? = null

    private var placeholder: View? = null

    /**
     * The adapter is created in initUi and stays null until the view exists, which is why every
     * use goes through a safe call.
     */
    private var adapter: TradeLaunchpadQuotesAdapter? = null

    private var watchlistSelector: TextView? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {

    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.tws_trade_launchpad_quotes_fragment,
            container, false
        ).also {
            initUi(it)
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // doOnLayout defers the call until the view is measured, since spanCount reads
        // measuredWidth. If the view is already laid out, the call runs at once.
        view?.doOnLayout { setLayoutManagerIfNeeded() }
    }

    override fun onPostResumeGuarded() {
        super.onPostResumeGuarded()
        updateWlName()
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg args: Any?
    ): TradeLaunchpadQuotesSubscription {
        return TradeLaunchpadQuotesSubscription(key)
    }

    override fun updateFromRecord(rec: Record) {
        // The adapter is touched only on the UI thread, whichever thread delivers the record.
        runOnUiThread {
            adapter?.updateFromRecord(rec)
        }
    }

    fun update() {
        val subscription = getOrCreateSubscription()
        val records = subscription.uiRecords()
        adapter?.updateRecords(records)
        // Exactly one of the two views is visible: the list when records exist, the placeholder
        // when the list is empty.
        recycler?.isVisible = records.isNotEmpty()
        placeholder?.isGone = records.isNotEmpty()
    }

    fun updateWlName() {
        val subscription = getOrCreateSubscription()
        val wlName = subscription.watchlistName()
        watchlistSelector?.text = wlName
        // This hides the whole fragment view, not just the selector, whenever there is no
        // watchlist name.
        view?.isVisible = wlName != null
    }

    private fun initUi(view: View) {
        watchlistSelector = view.findViewById(R.id.watchlist_selector)
        watchlistSelector?.setOnClickListener {
            TradeLaunchpadWatchlistSelectBottomSheet()
                .show(childFragmentManager, TradeLaunchpadWatchlistSelectBottomSheet::class.java.simpleName)
        }
        recycler = view.findViewById(R.id.recycler)
        // With no item animator, notifyItemChanged redraws rows in place without change
        // animations.
        recycler?.itemAnimator = null
        adapter = TradeLaunchpadQuotesAdapter(getOrCreateSubscription())
        recycler?.adapter = adapter
        placeholder = view.findViewById(R.id.placeholder)
        // A result posted under WATCHLIST_SELECT on childFragmentManager lands here, and its
        // bundle is ignored. The subscription reloads the watchlist and resubscribes, and then the
        // name label is refreshed.
        childFragmentManager.setFragmentResultListener("WATCHLIST_SELECT", this) { _, _ ->
            getOrCreateSubscription().updateWatchlistAndSubscribeRecords()
            updateWlName()
        }
    }

    private fun setLayoutManagerIfNeeded() {
        // Once a layout manager is set, later resumes skip this block, so the first choice of
        // layout holds for this view.
        if (recycler != null && recycler?.layoutManager == null) {
            val tablet = BaseUIUtil.isTablet()
            val landscape = !BaseUIUtil.isPortraitMode(activity)
            recycler?.apply {
                // Only a tablet in landscape gets the grid. Every other case gets a single
                // horizontal row and the subscription's default item limit.
                layoutManager = if (tablet && landscape) {
                    val spanCount = spanCount()
                    // The item limit is rows times columns, so 4 columns give 3 * 4 = 12 quotes.
                    getOrCreateSubscription().updateMaxItemsCount(MAX_QUOTES_ROWS_COUNT * spanCount)
                    GridLayoutManager(activity, spanCount)
                } else {
                    getOrCreateSubscription().updateMaxItemsCount()
                    LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                }
            }
        }
    }

    private fun spanCount(): Int {
        val itemWidth = resources.getDimensionPixelSize(R.dimen.trade_launchpad_quotes_item_width)
        val itemMargin = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)
        val viewWidth = requireView().measuredWidth
        // Columns equal the usable width divided by the item width plus a margin on each side,
        // using integer division with a floor of 1. For example, a width of 1000 with padding 20 +
        // 20, item 200 and margin 10 gives 960 / 220 = 4.
        return max((viewWidth - recycler!!.paddingStart - recycler!!.paddingEnd) / (itemWidth + 2 * itemMargin), 1)
    }

    companion object {
        /**
         * This is the number of grid rows used to compute the item limit for the tablet landscape
         * layout.
         */
        private const val MAX_QUOTES_ROWS_COUNT: Int = 3
    }

    override fun loggerName(): String = TradeLaunchpadQuotesFragment::class.java.simpleName
}
