/*
 * Renders a column of trade page counters and separators in a RecyclerView, with ListAdapter
 * diffing through TradePageCounterItemComparator. getItemViewType reports each item's
 * listItemType, onCreateViewHolder turns that into a counter or separator holder, and
 * onBindViewHolder fills only counter holders. A click on a counter passes its
 * TradePageCounterType to the optional listener.
 */
package com.lannelor.activity.tradelaunchpad

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import utils.inflate

class TradePageCounterColumnAdapter(private val m_listener: TradePageCounterColumnAdapterListener?)
    : ListAdapter<TradePageCounterColumn, TradePageCounterColumnAdapter.BaseTradePageCounterItemViewHolder>(TradePageCounterItemComparator) {

    /**
     * Inflates the layout id chosen by each subclass, so both holder kinds share one type for the
     * adapter.
     */
    abstract class BaseTradePageCounterItemViewHolder(parent: ViewGroup, id: Int) : RecyclerView.ViewHolder(parent.inflate(id))

    class TradePageCounterViewHolder(parent: ViewGroup, onTradePageCounterClicked: (TradePageCounterType) -> Unit) : BaseTradePageCounterItemViewHolder(parent, R.layout.trade_page_counter_item_counter) {
        /**
         * Set by bind and null until the first bind, so a click before then does nothing.
         */
        private var m_tradePageCounterType: TradePageCounterType? = null

        private val m_containerInline: ViewGroup = itemView.findViewById(R.id.tradePageCounterContainerInline)
        private val m_tvCountInline: TextView = itemView.findViewById(R.id.tvCountInline)
        private val m_tvNameInline: TextView = itemView.findViewById(R.id.tvNameInline)

        private val m_containerStacked: ViewGroup = itemView.findViewById(R.id.tradePageCounterContainerStacked)
        private val m_tvCountStacked: TextView = itemView.findViewById(R.id.tvCountStacked)
        private val m_tvNameStacked: TextView = itemView.findViewById(R.id.tvNameStacked)

        /**
         * The listeners are set once per holder and read the current type at click time, so a
         * recycled holder reports the item it last bound.
         */
        init {
            m_containerInline.setOnClickListener { m_tradePageCounterType?.let { onTradePageCounterClicked(it) } }
            m_containerStacked.setOnClickListener { m_tradePageCounterType?.let { onTradePageCounterClicked(it) } }
        }

        /**
         * Shows exactly one of the two layouts per item; hiding the other is needed because a
         * recycled holder may keep the previous item's visibility.
         */
        fun bind(item: TradePageCounter) {
            if (item.isInline) {
                m_containerInline.visibility = View.VISIBLE
                m_containerStacked.visibility = View.GONE
                setCounterValues(m_tvCountInline, m_tvNameInline, item)
            } else {
                m_containerStacked.visibility = View.VISIBLE
                m_containerInline.visibility = View.GONE
                setCounterValues(m_tvCountStacked, m_tvNameStacked, item)
            }

            m_tradePageCounterType = item.tradePageCounterType
        }

        private fun setCounterValues(tvCount:TextView, tvName:TextView, counter:TradePageCounter) {
            tvCount.text = counter.countStr
            tvName.text = counter.name
        }
    }

    class SeparatorViewHolder(parent: ViewGroup) : BaseTradePageCounterItemViewHolder(parent, R.layout.trade_page_counter_item_separator)

    /**
     * This value comes back as itemType in onCreateViewHolder, so it must match one of the Type
     * ids.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).listItemType

    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): BaseTradePageCounterItemViewHolder {
        return when (itemType) {
            TradePageCounterColumn.Type.TradePageCounter.id -> {
                // Without a listener, clicks are ignored
                TradePageCounterViewHolder(parent, if (m_listener != null) m_listener::onTradePageCounterClicked else { _ -> })
            }

            TradePageCounterColumn.Type.Separator.id -> {
                SeparatorViewHolder(parent)
            }

            else -> {
                // Any unknown view type falls back to a separator holder.
                SeparatorViewHolder(parent)
            }
        }
    }

    override fun onBindViewHolder(holder: BaseTradePageCounterItemViewHolder, position: Int) {
        val item = getItem(position)

        when (holder) {
            is TradePageCounterViewHolder -> {
                // The cast relies on getItemViewType: a counter holder is only created for the
                // TradePageCounter id, so its item is taken to be a TradePageCounter.
                holder.bind(item as TradePageCounter)
            }

            else -> {}
        }
    }
}
