/*
 * Turns a list of trades into a flat table of rows and keeps a list of sticky header positions for
 * the table's layout manager. setRows walks the trades in the order given. It adds a date header
 * row whenever the calendar day changes, an account header whenever the account changes within
 * that day, and a row for each trade. Each date header gets the summed realized P&L of the trades
 * under it. After setRecyclerView is called, every scroll recomputes where the date headers stick
 * and pushes the result to the FixedColumnTableLayoutManager. Trades are only grouped with their
 * neighbours, so a day or account that comes back later in the input gets another header.
 */
package com.lannelor.activity.trades.unlimited

import amc.table.BaseTableRow

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.trades.unlimited.UnlimitedTradesRow.Type
import com.lannelor.activity.trades.unlimited.UnlimitedTradesRow.UnlimitedTradesAccountHeaderRow
import com.lannelor.activity.trades.unlimited.UnlimitedTradesRow.UnlimitedTradesDateHeaderRow
import com.lannelor.activity.trades.unlimited.UnlimitedTradesRow.UnlimitedTradesTradeRow
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter
import com.lannelor.shared.ui.table.BaseLayoutManager
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager
import com.lannelor.shared.ui.table.IBaseTableAdapterContext
import com.lannelor.shared.ui.table.Layout
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView
import com.lannelor.shared.util.BaseUIUtil

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ws.services.AggTradeDataService

class UnlimitedTradesFragmentAdapter(
    fragment: IBaseFragment,
    fixedColumnCount: Int,
    scrollColumnCount: Int,
    rowLayoutId: Int,
    layout: Layout
) : BaseFixedColumnTableRowAdapter(IBaseTableAdapterContext.FragmentBaseTableAdapterContext(fragment), fixedColumnCount, scrollColumnCount, rowLayoutId, layout) {

    /**
     * Positions one past each date header, starting from the header that covers the first visible
     * row. Stays null until updateStickyHeaders first runs, and is compared with each new result
     * to skip updates that change nothing.
     */
    var m_stickyHeaders: MutableList<Int>? = null
    /**
     * Stays null when the recycler view's layout manager is not a FixedColumnTableLayoutManager,
     * and then scrolling never recomputes sticky headers.
     */
    var m_manager: FixedColumnTableLayoutManager? = null
    var m_recyclerView: OneWayScrollPaceableRecyclerView? = null

    override fun getRowItemViewType(row: BaseTableRow?): Int {
        // A row that is not an UnlimitedTradesRow, or a null row, makes this cast throw.
        return getRowItemViewType(row as UnlimitedTradesRow)
    }

    /**
     * For trades ordered day 1 account A, A, B, then day 2 account A, this builds: date1, acctA,
     * trade, trade, acctB, trade, date2, acctA, trade. Date1 holds the P&L of the first three
     * trades.
     */
    fun setRows(trades: List<AggTradeDataService.AggTradeData>) {

        // clear existing rows
        val rows = rows()
        rows.clear()

        val lastTradeDate = Calendar.getInstance()
        val tradeDate = Calendar.getInstance()
        // With both calendars starting at epoch zero, the first trade opens a date header unless
        // it falls on the epoch's day in the default time zone.
        lastTradeDate.timeInMillis = 0
        tradeDate.timeInMillis = 0

        var currentAccount = ""
        var totalPnl = 0.0
        var currentDateHeaderRow: UnlimitedTradesDateHeaderRow? = null

        for (trade in trades) {

            // get trade date
            tradeDate.time = trade.tradeTime()
            // Year is checked as well as day of year, so the same day in different years still
            // starts a new group.
            if (lastTradeDate[Calendar.DAY_OF_YEAR] != tradeDate[Calendar.DAY_OF_YEAR] ||
                lastTradeDate[Calendar.YEAR] != tradeDate[Calendar.YEAR] ) { // date must be new

                // set total Pnl for previous date header
                if ( null != currentDateHeaderRow ) {
                    // totalPnl holds only the trades since the previous header, because it is
                    // reset here each time it is assigned.
                    currentDateHeaderRow.m_pnl = totalPnl
                    totalPnl = 0.0
                }

                // generate new date header
                currentAccount = ""
                // Setting currentAccount back makes account headers start again inside each new
                // date group.
                lastTradeDate.time = trade.tradeTime()
                currentDateHeaderRow = UnlimitedTradesDateHeaderRow(trade.tradeTime())
                rows.add(currentDateHeaderRow)
            }

            // generate account header on change
            if ( trade.accountId() != currentAccount ) {
                currentAccount = trade.accountId()
                rows.add(UnlimitedTradesAccountHeaderRow(currentAccount))
            }

            // add pnl and add trade row
            totalPnl += trade.realizedPnl()
            rows.add(UnlimitedTradesTradeRow(trade))
        }

        // set total Pnl for final date header
        if ( null != currentDateHeaderRow ) {
            // The loop only assigns a total when a later date begins, so the last group's total is
            // set here.
            currentDateHeaderRow.m_pnl = totalPnl
        }

        // The whole table is redrawn; no per-row change notifications are sent.
        notifyDataSetChanged()
    }

    fun setRecyclerView(listView: OneWayScrollPaceableRecyclerView) {

        m_recyclerView = listView
        val layoutManager = listView.layoutManager
        if (layoutManager is FixedColumnTableLayoutManager) {
            m_manager = layoutManager
        }
        // Every scroll event launches a recomputation on the main thread, and only a changed
        // result updates the layout manager.
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                m_manager?.let {
                    GlobalScope.launch(Dispatchers.Main) {
                        val firstRow = it.firstVisibleRow()
                        updateStickyHeaders(firstRow)
                    }
                }
            }
        })
    }

    /**
     * Types 21 and 22 must match getRowItemViewType. Trade rows (type 3) fall through to the base
     * adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            21 -> createHeaderRowViewHolder(parent, viewType, "UNLIMITED_TRADES_DATE_HEADER")
            22 -> createHeaderRowViewHolder(parent, viewType, "UNLIMITED_TRADES_ACCOUNT_HEADER")
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }
    
    /**
     * The when covers each Type constant as an expression, so adding a constant fails to compile
     * until it is mapped here.
     */
    fun getRowItemViewType(item: UnlimitedTradesRow): Int = when (item.type()) {
        Type.DATE_HEADER -> 21
        Type.ACCOUNT_HEADER -> 22
        Type.TRADE -> 3
    }

    fun createHeaderRowViewHolder(parent: ViewGroup, viewType: Int, headerName: String): RecyclerView.ViewHolder {
        // The header layout is looked up by name under the row layout; a result that is not a
        // Layout makes the cast throw.
        val layout = BaseLayoutManager.instance().getLayout(headerName, "UNLIMITED_TRADES_ROW") as Layout
        val view = m_inflater.inflate(R.layout.unlimited_trades_header_row, parent, false)
        // Only date headers get the level-2 theme background; account headers keep the inflated
        // layout's default.
        if ( viewType == 21 ) {
            view.setBackgroundColor(BaseUIUtil.getColorFromTheme(view, R.attr.bg_level_2))
        }
        return getRowViewHolder(view, layout, viewType)
    }

    /**
     * Rows date1(0), acct(1), trade(2), trade(3), date2(4), acct(5), trade(6) give candidates [1,
     * 5]. With firstVisibleRow 5, the start is first fixed at i=4, when the list is [1, 5], so
     * startHeaderIndex is 1 and the result is [5]. With firstVisibleRow 3 it is fixed at i=2 with
     * index 0, so the result stays [1, 5]. A firstVisibleRow past rows.size+1 never fixes a start,
     * so nothing is dropped.
     */
    suspend fun updateStickyHeaders(firstVisibleRow: Int) {
        // positions right after each date header, starting from the header that covers the first visible row
        val stickySet: MutableList<Int> = ArrayList()
        val rows = sortedRows
        var startHeaderIndex = -1
        for (i in 0 until rows.size) {
            // Every row in sortedRows must be an UnlimitedTradesRow or this cast throws.
            if ((rows[i] as UnlimitedTradesRow).type() == Type.DATE_HEADER) {
                stickySet.add(i + 1)
            }
            if (i + 2 > firstVisibleRow && startHeaderIndex == -1) {
                startHeaderIndex = stickySet.size - 1
            }
        }
        if (startHeaderIndex > 0) {
            // Removal goes from high index to low, so each removal leaves the indices still to be
            // removed unchanged.
            for (i in startHeaderIndex - 1 downTo 0) {
                stickySet.removeAt(i)
            }
        }

        // check if sticky headers have changed
        var unchanged = true
        // A null previous list counts as changed, so the first call always publishes.
        m_stickyHeaders?.let { stickyHeaders ->
            if ( stickySet.size == stickyHeaders.size ) {
                for ( index in stickyHeaders.indices ) {
                    if ( stickyHeaders[index] != stickySet[index] ) {
                        unchanged = false
                        break
                    }
                }
            } else {
                unchanged = false
            }
        } ?: run {
            unchanged = false
        }
        if ( unchanged ) return

        // Switching to Main here keeps the shared field and the manager update on the main thread
        // whatever context the caller uses.
        withContext(Dispatchers.Main) {
            m_stickyHeaders = stickySet
            // m_stickyHeaders is assigned before this call, so the manager update runs with the
            // new list in place.
            m_manager?.updateStickyHeaderList()
        }
    }

    override fun getScrollableCellContainerId(): Int {
        return R.id.row_scrollable
    }

    /**
     * Returns the adapter's own list, not a copy, and null until the first sticky header update.
     */
    override fun stickyHeadersExceptFirst(): MutableList<Int>? {
        return m_stickyHeaders
    }

}
