/*
 * Shows a list of trades with a summary header of trade count, date range, total P&L and P&L
 * percent, all fed by an UnlimitedTradesSubscription. The view is inflated and the recycler
 * configured in onCreateViewGuarded, then onViewCreatedGuarded builds the adapter from a stored
 * layout and starts observing. This order matters, because the observers write to the lateinit
 * views and the adapter, which must already exist. Observers are tied to the view lifecycle, and
 * onDestroyViewGuarded detaches the adapter so the list does not hold a stale one.
 */
package com.lannelor.activity.trades.unlimited

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.lannelor.activity.trades.BaseTradesFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter
import com.lannelor.shared.ui.table.BaseLayoutManager
import com.lannelor.shared.ui.table.DividerItemDecoration
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView
import com.lannelor.shared.util.BaseUIUtil

class UnlimitedTradesFragment : BaseTradesFragment<UnlimitedTradesSubscription>() {
    lateinit var m_progressBar: ProgressBar
    lateinit var m_pnl: TextView
    lateinit var m_numOfTrades: TextView
    lateinit var m_interval: TextView
    lateinit var m_pnlPerc: TextView
    var m_recyclerView: OneWayScrollPaceableRecyclerView? = null
    var m_adapter: UnlimitedTradesFragmentAdapter? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.unlimited_trades_fragment, container, false)
        val recyclerView = view.requireViewById<OneWayScrollPaceableRecyclerView>(R.id.trades_list)
        // The layout manager is given the max_scroll dimension in pixels, and horizontal scrolling
        // is switched off below, so the table scrolls only vertically.
        recyclerView.layoutManager = FixedColumnTableLayoutManager(recyclerView.context, L.getDimensionPixels(R.dimen.max_scroll))
        recyclerView.setHasFixedSize(true)
        // Without an item animator, rows replaced by setRows swap in place with no animation.
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context))
        recyclerView.setOnRowClickListener(m_listItemClick)
        recyclerView.allowHorizontalScroll(false)
        m_recyclerView = recyclerView

        // The spinner stays visible until the first trades list arrives; the tradesList observer
        // hides it.
        m_progressBar = view.requireViewById<ProgressBar>(R.id.progress_bar).apply { visibility = View.VISIBLE }

        m_interval = view.requireViewById(R.id.interval)
        m_numOfTrades = view.requireViewById(R.id.num_of_trades)
        m_pnl = view.requireViewById(R.id.pnl)
        m_pnlPerc = view.requireViewById(R.id.pnl_perc)
        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // onCreateViewGuarded must have run first; otherwise there is no list to attach the
        // adapter to, and this fails loudly rather than binding nothing.
        if (m_recyclerView == null) {
            throw IllegalStateException("RecyclerView is null")
        } else {
            // The row layout is looked up by table and row keys, and the adapter receives it with
            // the row, placeholder and header layout ids.
            val layout = BaseLayoutManager.instance().getLayout("UNLIMITED_TRADES", "UNLIMITED_TRADES_ROW")
            val adapter = UnlimitedTradesFragmentAdapter(this,
                R.layout.unlimited_trades_row,
                R.layout.predefined_quote_row_fake,
                R.layout.table_header_row, layout)
            m_recyclerView!!.adapter = adapter
            // The adapter also receives the recycler view itself, beyond the setAdapter call
            // above.
            adapter.setRecyclerView(m_recyclerView!!)
            m_adapter = adapter

            // Observers start only after m_adapter is set, so the first emitted list is not
            // dropped by the null-safe setRows call.
            setObservers()
        }
    }

    override fun onDestroyViewGuarded() {
        // Clearing the adapter here and in the field lets a later onCreateViewGuarded build a
        // fresh pair.
        m_recyclerView?.adapter = null
        m_adapter = null
        super.onDestroyViewGuarded()
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): UnlimitedTradesSubscription {
        // Extra subscription data is ignored; only the key is used.
        return UnlimitedTradesSubscription(key)
    }

    override fun onEnterParameterizedQueryContractSearch() {}

    override fun onExitFromParameterizedQueryContractSearch() {}

    override fun resetFilter() {}

    override fun filterChanged() {}

    private fun setObservers() {
        val subscription = getOrCreateSubscription()
        // Using viewLifecycleOwner rather than the fragment stops updates once the view is
        // destroyed, so the lateinit views are never written after teardown.
        subscription.tradesList.observe(this.viewLifecycleOwner, { data ->
            m_progressBar.visibility = View.GONE
            m_adapter?.setRows(data)
        })

        subscription.hasMoreTrades.observe(this.viewLifecycleOwner, { data ->
        })

        subscription.tradesNum.observe(this.viewLifecycleOwner, { data ->
            m_numOfTrades.text = L.getString(R.string.NUM_OF_TRADES, data)
        })

        subscription.tradesDateRange.observe(this.viewLifecycleOwner, { data ->
            m_interval.text = data
        })

        subscription.tradesTotalPnl.observe(this.viewLifecycleOwner, { data ->
            m_pnl.setTextColor(BaseUIUtil.getMarketTextColor(data.toString(), m_pnl.context))
            m_pnl.text = data.toString()
        })

        subscription.tradesTotalPnlPerc.observe(this.viewLifecycleOwner, { data ->
            m_pnlPerc.setTextColor(BaseUIUtil.getMarketTextColor(data.toString(), m_pnlPerc.context))
            // The value is shown with a percent sign appended, so 1.5 becomes "1.5%"; the color is
            // picked from the value without the sign.
            m_pnlPerc.text = "$data%"
        })
    }

    val m_listItemClick = BaseFixedColumnTableRowAdapter.RowClickListener { position, view -> }
}
