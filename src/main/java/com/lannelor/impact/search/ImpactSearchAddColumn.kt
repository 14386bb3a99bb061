/*
 * A table column whose cells show a button that adds a row's contract to the first watchlist quote
 * page, or removes it from there. The column sets its cell and header layouts and makes one
 * AddViewHolder per cell. On each update the holder reads the current storage's quote pages and
 * builds a quote item from the row's record. It then picks add or remove by checking whether that
 * item is already on the first page. The click handler reads m_addAction only when tapped, so the
 * state chosen by the latest update decides what a tap does.
 */
package com.lannelor.impact.search

import amc.persistent.QuotePersistentItem
import amc.table.BaseTableRow
import amc.table.IRecordBasedRow

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesUtils
import com.lannelor.shared.activity.storage.WatchlistSyncHelper
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.QuotePagePersistentItem
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.ViewHolder

import contract.ContractSelector

import control.AbstractRecord

class ImpactSearchAddColumn(columnId: String?, weight:Int):
    Column(columnId, weight, Gravity.CENTER, R.id.COLUMN_2, L.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)) {

    class AddViewHolder(view: View?) : ViewHolder(view) {
        private val m_addBtn = view?.findViewById<ImageView>(R.id.add_watchlist_button)
        /**
         * Starts as NONE and is overwritten by every update that finds at least one quote page;
         * the listener reads it at tap time rather than capturing it.
         */
        private var m_addAction = ContractSelector.QuickAddToWatchlist.NONE

        override fun update(row: BaseTableRow?) {
            // The `!!` throws if quotePages() returns null, while an empty list only hides the
            // button.
            val quotes = WatchlistSyncHelper.currentStorage().quotePages()!!
            if (quotes.isNotEmpty()) {
                m_addBtn?.visibility = View.VISIBLE
                // Only the first quote page is checked, so a quote held only on later pages still
                // shows as addable.
                val qppItem = quotes.first() as QuotePagePersistentItem
                val quotesInWatchList = qppItem.quotes() as List<QuotePersistentItem>
                val rec = getTableRowRecord(row)
                val quoteItem = getQuoteItem(rec)
                // The listener is installed before m_addAction is set below; this order is
                // harmless because the lambda reads the field when clicked. Any action other than
                // ADD, NONE included, announces the "removed" text.
                m_addBtn?.setOnClickListener {
                    ImpactQuotesUtils.addToWatchlist(arrayListOf(quoteItem), m_addAction, LocalBroadcastManager.getInstance(it.context))
                    val announceString = if (m_addAction == ContractSelector.QuickAddToWatchlist.ADD) R.string.X_ADDED_TO_WATCHLIST else R.string.X_REMOVED_FROM_WATCHLIST
                    it.announceForAccessibility(L.getString(announceString, quoteItem.symbol()))
                }
                // An auxiliary or non-record row (rec is null), or a record without conidExchObj,
                // always gets the add icon and ADD action.
                if (rec?.conidExchObj() != null && WatchlistSyncHelper.containsQuote(quoteItem, quotesInWatchList)) {
                    m_addBtn?.setImageResource(R.drawable.ic_select_checked)
                    m_addBtn?.contentDescription = L.getString(R.string.REMOVE_FROM_WATCHLIST)
                    m_addAction = ContractSelector.QuickAddToWatchlist.REMOVE
                } else {
                    m_addBtn?.setImageResource(R.drawable.ic_select_add)
                    m_addBtn?.contentDescription = L.getString(R.string.IMPACT_ADD_TO_WATCHLIST)
                    m_addAction = ContractSelector.QuickAddToWatchlist.ADD
                }
            } else {
                m_addBtn?.visibility = View.GONE
            }
        }

        /**
         * With a null record, every builder call receives null. The symbol is filled from the
         * underlying, the same value as the underlying field.
         */
        fun getQuoteItem(rec: AbstractRecord?): QuotePersistentItem {
            val conDet = rec?.contractDetails()
            return QuotePersistentItem.Builder(rec?.conidExchObj())
                .underlying(conDet?.underlying())
                .companyName(conDet?.companyName())
                .secType(rec?.secType())
                .chartPeriods(rec?.availChartPeriods())
                .symbol(conDet?.underlying())
                .description(rec?.contractDescription1(), rec?.contractDescription2(), rec?.contractDescription3(), rec?.contractDescription4())
                .listingExch(conDet?.listingExchange())
                .availableComboTypes(rec?.availComboTypes())
                .build()
        }

        /**
         * Gives the record only for non-auxiliary record-based rows; every other row yields null.
         */
        fun getTableRowRecord(row: BaseTableRow?): AbstractRecord? {
            return if ((row is IRecordBasedRow) && !row.auxiliary()) (row as IRecordBasedRow).record() else null
        }
    }

    init {
        cellLayoutId(R.layout.impact_add_column)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }

    override fun columnName(): String {
        return L.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)
    }

    override fun createViewHolder(view: View?): ViewHolder {
        return AddViewHolder(view)
    }

    /**
     * The header text is the short title, aligned by the column's CENTER gravity from the
     * constructor.
     */
    override fun setupHeader(view: TextView?) {
        view?.let {
            it.text = shortTitle()
            it.gravity = align()
        }
    }
}
