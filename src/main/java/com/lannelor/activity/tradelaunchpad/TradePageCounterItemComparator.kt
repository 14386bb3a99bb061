/*
 * Tells DiffUtil how to compare TradePageCounterColumn rows. Two rows are the same item when their
 * listItemType matches and they are counters with the same name or separators with the same id.
 * Contents are compared by equality only within the same subtype.
 */
package com.lannelor.activity.tradelaunchpad

import androidx.recyclerview.widget.DiffUtil

object TradePageCounterItemComparator : DiffUtil.ItemCallback<TradePageCounterColumn>() {
    override fun areContentsTheSame(
        oldItem: TradePageCounterColumn,
        newItem: TradePageCounterColumn,
    ): Boolean {
        if (oldItem is TradePageCounter && newItem is TradePageCounter) {
            return oldItem == newItem
        } else if (oldItem is Separator &&
            newItem is Separator
        ) {
            return oldItem == newItem
        }
        // Mixed subtypes, and any other TradePageCounterColumn kind, never count as having the
        // same contents.
        return false
    }

    /**
     * A counter that keeps its name but has new values stays the same item, so DiffUtil reports a
     * change instead of a remove and an insert.
     */
    override fun areItemsTheSame(
        oldItem: TradePageCounterColumn,
        newItem: TradePageCounterColumn,
    ): Boolean =
        oldItem.listItemType == newItem.listItemType &&
            (
                (oldItem is TradePageCounter && newItem is TradePageCounter && oldItem.name == newItem.name) ||
                    ((oldItem is Separator && newItem is Separator && oldItem.id == newItem.id))
            )
}
