package com.lannelor.shared.ui

import androidx.recyclerview.widget.DiffUtil

data class SelectableItem(
    val localId: String,
    val title: String,
    val isSelectable: Boolean,
    var isSelected: Boolean
) {
    /**
     * A single shared instance, since the callback holds no state.
     */
    object SelectableItemComparator : DiffUtil.ItemCallback<SelectableItem>() {
        override fun areItemsTheSame(
            oldItem: SelectableItem,
            newItem: SelectableItem
        ): Boolean {
            // Identity uses the local id, so a change of title or selection keeps the same
            // item and is animated as a change rather than a remove plus insert.
            return oldItem.localId == newItem.localId
        }

        override fun areContentsTheSame(
            oldItem: SelectableItem,
            newItem: SelectableItem
        ): Boolean {
            return oldItem.title == newItem.title
                && oldItem.isSelected == newItem.isSelected
                && oldItem.isSelectable == newItem.isSelectable
        }
    }
}
