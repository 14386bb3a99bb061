/*
 * Quotes list that shows a predefined set of contracts, chosen by the "com.lannelor.layout_id"
 * argument, which defaults to "RECENT_CONTRACTS". Subscription creation, row-click filtering,
 * activity finishing and logo callbacks are delegated to `QuotesPredefinedFragmentLogic`. Rows are
 * drawn with the predefined row layouts. A contract tap goes to an attached listener if one is
 * set; otherwise it opens contract details, after which the activity may be finished.
 */
package com.lannelor.activity.quotes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.quotes.QuotePage
import com.lannelor.shared.activity.quotes.QuotesTableRow
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr
import control.Control
import utils.S

open class QuotesPredefinedFragment : SimpleQuotesFragment<QuotesSearchSubscription>() {
    /**
     * The logic object holds a reference back to this fragment and reads this fragment's arguments
     * and adapter.
     */
    private val m_logic = QuotesPredefinedFragmentLogic(this)
    /**
     * When set, the listener receives contract selections instead of the default contract-details
     * flow.
     */
    private var m_fragmentListener: ImpactQuotesPredefinedFragment.OnImpactQuotesPredefinedFragmentListener? = null

    override fun layoutType(): String {
        return requireArguments().getString("com.lannelor.layout_id", "RECENT_CONTRACTS")
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.quotes_predefined, container, false)
    }

    /**
     * The progress bar hooks are left empty, so this fragment never shows a progress bar.
     */
    override fun hideProgressBar() {
    }

    override fun showProgressBar() {
    }

    override fun quotePageScrollListener(): RecyclerView.OnScrollListener? {
        return null
    }

    override fun getTitle(): String {
        return ""
    }

    override fun createSpecificSubscriptionKey(): Boolean {
        return false
    }

    override fun includeAllContractsInQd(): Boolean {
        return false
    }

    /**
     * The key and extra data are ignored; the logic reuses an existing subscription or builds a
     * new one from the layout id.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): QuotesSearchSubscription? {
        return m_logic.createSubscription()
    }

    override fun createQuotesAdapter(quotePage: QuotePage, checkSelf: Boolean): QuotesAdapter? {
        // The subscription is re-initialised with the current arguments before the adapter is
        // built.
        subscription?.init(arguments)
        return object : QuotesAdapter(this, quotePage, checkSelf, m_tableRowListener, quotesSubscription(),
                R.layout.predefined_quote_row, R.layout.predefined_quote_row_fake, R.layout.table_header_row, arguments?.getString("com.lannelor.layout_id")) {
            override fun getRowItemViewType(row: QuotesTableRow): Int {
                // Every row reports view type 3, so all rows share one view type.
                return 3
            }

            override fun firstRowAsHeader(): Boolean {
                // A header row appears only if the arguments explicitly set the show-header flag;
                // with no arguments it is false.
                return arguments?.getBoolean("com.lannelor.quoes.showHeader", false) ?: false
            }

            override fun addFakeRow() {
                // The attribution fake row is added only when the feature allows it and either
                // there are no arguments or the gfis-data flag is true; a missing flag reads as
                // false.
                if (Control.instance().allowedFeatures().showGfisAttribution() &&
                        (arguments == null || arguments!!.getBoolean("com.lannelor.gfis_data_in_use"))) {
                    super.addFakeRow()
                }
            }
        }
    }

    override fun openWatchlistLibrary(tab: WatchlistToCcpStorageMgr.LibraryTab?) {

    }

    override fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>) {
        // The logic drops clicks on null rows and on auxiliary rows when attribution is shown;
        // other clicks reach the base handler through `onListItemClickInt`.
        m_logic.onListItemClick(position, adapter) { i, a ->
            onListItemClickInt(i,a)
        }
    }
    internal fun onListItemClickInt(position: Int, adapter: RecyclerView.Adapter<*>?) {
        super.onListItemClick(position, adapter)
    }

    override fun contractRowClicked(clickedRow: QuotesTableRow, adapter: QuotesAdapter?, position: Int) {
        val record = clickedRow.record
        if (record == null) {
            S.err("QuotesPredefinedFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.")
            return
        }
        // A set listener gets the record and the base handling is skipped entirely.
        if (m_fragmentListener != null) {
            m_fragmentListener?.onQuoteSelected(record)
        } else {
            super.contractRowClicked(clickedRow, adapter, position)
        }
    }

    override fun openContractDetails(adapter: QuotesAdapter?, row: QuotesTableRow?, showBid: Boolean) {
        super.openContractDetails(adapter, row, showBid)
        // After opening details, the logic finishes the host activity unless the arguments ask to
        // keep it.
        m_logic.finishActivityIfNeeded()
    }

    fun setOnImpactQuotesPredefinedFragmentListener(listener: ImpactQuotesPredefinedFragment.OnImpactQuotesPredefinedFragmentListener?) {
        m_fragmentListener = listener
    }

    fun onAllQuotesInvalidated() {
        m_fragmentListener?.onAllQuotesInvalidated()
    }

    override fun onAttachGuarded(context: Context) {
        // Registration reads `requireArguments()`, so arguments must already be set when the
        // fragment attaches.
        m_logic.registerLogoDownloadCallback()
        super.onAttachGuarded(context)
    }

    override fun onDetach() {
        // The callback is unregistered on detach even if logos were never enabled.
        m_logic.unregisterLogoDownloadCallback()
        super.onDetach()
    }


}
