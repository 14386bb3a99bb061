/*
 * Shows the market data columns of one record as fixed-width cells in a RecyclerView, and builds
 * each row's holder for that row's own column. setData wraps each WebAppColumn together with the
 * shared record in a MarketDataExpanderRow. updateFromRecord then rebinds every row, so each
 * holder reads the record again. A click on any cell runs the single runnable passed in by the
 * caller.
 */
package com.lannelor.activity.contractdetails4.mktpanel

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lannelor.handydsa.R
import com.lannelor.shared.columnchooser.WebAppColumn
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil

import control.Record

import utils.inflate

class MarketDataAdapter(context: Context,
                        private val m_record: Record,
                        private val m_clickRunnable: Runnable) : RecyclerView.Adapter<MarketDataAdapter.MarketDataViewHolder>() {

    private val m_mktDataList: MutableList<MarketDataExpanderRow> = mutableListOf()
    private val m_cellWidth: Int

    init {
        val screenWidth = BaseUIUtil.getScreenWidth(context)
        // A quarter of the screen width left after two nav gaps; for example, a 1080 px screen
        // with a 20 px gap gives (1080 - 40) / 4 = 260 px per cell.
        m_cellWidth = (screenWidth - 2 * L.getDimensionPixels(R.dimen.nav_gap)) / 4
    }

    // the view type is the position, so each row gets a holder built for its own column
    override fun getItemViewType(position: Int): Int = position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketDataViewHolder {
        // Because viewType equals the position, it indexes the list directly, and the holder keeps
        // that row's column for its whole life.
        val column = m_mktDataList[viewType].webAppColumn()
        return MarketDataViewHolder(parent, column, m_clickRunnable)
    }

    override fun onBindViewHolder(holder: MarketDataViewHolder, position: Int) {
        holder.bind(m_mktDataList[position], m_cellWidth)
        // Each holder is fixed to one column at creation, so it is kept out of the recycled pool
        // instead of being reused for another position.
        holder.setIsRecyclable(false)
    }

    override fun getItemCount(): Int = m_mktDataList.size

    /**
     * Only replaces the rows and does not notify the adapter, so the new rows show up after the
     * next updateFromRecord or another refresh.
     */
    fun setData(mktDataList: List<WebAppColumn>) {
        m_mktDataList.clear()
        m_mktDataList.addAll(mktDataList.map {MarketDataExpanderRow(it, m_record)})
    }

    fun updateFromRecord() {
        // A full refresh, because every row reads the same record and any field may have changed.
        notifyDataSetChanged()
    }

    class MarketDataViewHolder(parentView: ViewGroup,
                               private val m_webAppColumn: WebAppColumn,
                               private val m_clickRunnable: Runnable) :
        RecyclerView.ViewHolder(parentView.inflate(R.layout.market_data_item)) {

        private val m_label: TextView = itemView.findViewById(R.id.market_data_label)
        private val m_webViewHolder: WebAppExpanderViewHolder =
            WebAppExpanderViewHolder(m_webAppColumn, itemView)

        init {
            itemView.setOnClickListener{ m_clickRunnable.run() }
        }

        fun bind(expanderRow: MarketDataExpanderRow, width: Int) {
            // The label width leaves out the item's end padding, so the label plus that padding
            // fits the cell width.
            m_label.layoutParams = m_label.layoutParams.also {
                it.width = width - itemView.paddingEnd
            }
            m_webAppColumn.setupHeader(m_label)
            m_webViewHolder.update(bindingAdapterPosition, expanderRow)
            // Set after setupHeader, so START is the final gravity whatever the header setup
            // applied.
            m_label.gravity = Gravity.START
            itemView.layoutParams = itemView.layoutParams.also {
                it.width = width
            }
        }
    }
}
