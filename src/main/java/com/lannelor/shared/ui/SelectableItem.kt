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
            // Identity uses full equality, so a change of title or selection counts as a different
            // item and is animated as a remove plus insert rather than a change.
            return oldItem == newItem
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
