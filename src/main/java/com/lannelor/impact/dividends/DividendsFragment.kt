/*
 * Shows a contract's dividend history as a fixed-column table. The fragment creates its
 * DividendsSubscription in onCreate, keyed by the contract id read from its arguments. The
 * subscription later calls displayLoading or displayDividends, which swap between the progress bar
 * and the list. Those calls touch lateinit views and the adapter, so they work only after
 * onViewCreatedGuarded has set them.
 */
package com.lannelor.impact.dividends

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter
import com.lannelor.shared.ui.table.BaseLayoutManager
import com.lannelor.shared.ui.table.DividerItemDecoration
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager
import com.lannelor.shared.ui.table.IBaseTableAdapterContext
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView
import dividends.ContractAdjustment
import org.json.JSONException

class DividendsFragment : BaseFragment<DividendsSubscription>() {

    private lateinit var m_dividendList: RecyclerView
    private lateinit var m_progressBar: ProgressBar
    private lateinit var m_adapter: DividendHistoryAdapter

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): DividendsSubscription {
        // ARG_CONIDEX must be in the arguments, else the !! throws; newInstance copies the whole
        // launch bundle, so the launching intent has to carry that key.
        return DividendsSubscription(requireArguments().getString(ARG_CONIDEX)!!, createSubscriptionKey())
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The subscription is created or reused here, before any view is built.
        getOrCreateSubscription()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dividends_fragment, container, false)
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        m_progressBar = view.findViewById(R.id.progressBar)
        m_adapter = DividendHistoryAdapter(this)
        m_dividendList = (view.findViewById<OneWayScrollPaceableRecyclerView>(R.id.dividend_list)).apply {
            layoutManager = FixedColumnTableLayoutManager(context, L.getDimensionPixels(R.dimen.max_scroll), 0)
            addItemDecoration(DividerItemDecoration(context))
            // Rows scroll vertically only: item animations are removed and horizontal scrolling is
            // turned off, so replacing rows redraws without animation.
            itemAnimator = null
            allowHorizontalScroll(false)
            adapter = m_adapter
        }

    }

    class DividendHistoryAdapter(fragment: IBaseFragment) :  BaseFixedColumnTableRowAdapter(IBaseTableAdapterContext.FragmentBaseTableAdapterContext(fragment),
        R.layout.impact_dividend_row,
        R.layout.predefined_quote_row_fake,
        R.layout.impact_table_header_row,
        BaseLayoutManager.instance().getLayout("IMPACT_DIVIDENDS", "IMPACT_DIVIDENDS")) {

        override fun getScrollableCellContainerId(): Int {
            return R.id.row_scrollable
        }

        /**
         * Replaces rather than appends: clearing first means a second delivery of the same list
         * leaves one copy of each row.
         */
        fun displayDividends(dividends: List<ContractAdjustment>) {
            rows().clear()
            rows().addAll(dividends.map { DividendsTableRow(it) })
            notifyChange()
        }
    }

    fun displayDividends(dividends: List<ContractAdjustment>) {
        m_dividendList.visibility = View.VISIBLE
        m_progressBar.visibility = View.GONE

        m_adapter.displayDividends(dividends)
    }

    /**
     * Hides the list while the first result is awaited.
     */
    fun displayLoading() {
        m_dividendList.visibility = View.GONE
        m_progressBar.visibility = View.VISIBLE
    }

    companion object {
        private const val ARG_CONIDEX = "com.lannelor.activity.conidExchange"

        /**
         * Arguments are a fresh Bundle holding every extra, so the fragment does not share the
         * activity's intent extras bundle.
         */
        fun newInstance(extras: Bundle): DividendsFragment {
            return DividendsFragment().apply {
                arguments = Bundle().apply {
                    putAll(extras)
                }
            }
        }
    }
}
