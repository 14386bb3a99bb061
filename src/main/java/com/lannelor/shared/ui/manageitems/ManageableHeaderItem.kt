package com.lannelor.shared.ui.manageitems

/**
 * A header row. It has no drag or toggle behavior; the adapter only shows its label.
 */
data class ManageableHeaderItem(
    override val id: String,
    val label: String
): IManageableItem {
    override fun type(): IManageableItem.ManageableItemType {
        return IManageableItem.ManageableItemType.HEADER
    }
}
