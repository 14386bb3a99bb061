/*
 * Holds a manage-items screen as a visible group and an available group of regular items, plus
 * optional header and reset-to-default entries. buildItemList flattens these into one display
 * list. It reads the fields on every call, so changes made through the var properties or
 * updateFrom show in the next list.
 */
package com.lannelor.shared.ui.manageitems

import kotlin.ranges.IntRange

data class ManageableList(
    var visibleItems: MutableList<ManageableRegularItem>,
    var availableItems: MutableList<ManageableRegularItem>,
    var visibleHeaderItem: ManageableHeaderItem?,
    var availableHeaderItem: ManageableHeaderItem?,
    var resetToDefaultItem: ManageableResetToDefaultItem?,
    var visibleGroupIntRange: IntRange,
) {

    /**
     * Update in-place
     */
    @Suppress("unused")
    fun updateFrom(other: ManageableList) {
        // References are taken over, not copied, so later edits to other's lists also change this
        // object.
        visibleItems = other.visibleItems
        availableItems = other.availableItems
        visibleHeaderItem = other.visibleHeaderItem
        availableHeaderItem = other.availableHeaderItem
        resetToDefaultItem = other.resetToDefaultItem
        visibleGroupIntRange = other.visibleGroupIntRange
    }

    fun buildItemList(): List<IManageableItem> {
        return mutableListOf<IManageableItem>().apply {
            visibleHeaderItem?.let {
                if (visibleItems.isNotEmpty()) {
                    add(it)
                }
            }
            addAll(visibleItems)
            availableHeaderItem?.let {
                if (availableItems.isNotEmpty()) {
                    add(it)
                }
            }
            addAll(availableItems)
            resetToDefaultItem?.let {
                // The reset entry is added only when at least one group has items, so two empty
                // groups give an empty list.
                if (availableItems.isNotEmpty() || visibleItems.isNotEmpty()) {
                    add(it)
                }
            }
        }
    }
}
