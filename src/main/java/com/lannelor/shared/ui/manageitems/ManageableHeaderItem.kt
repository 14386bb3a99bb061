/*
 * Header row of the manage-items list, always typed HEADER, exposing its id through getId.
 */
package com.lannelor.shared.ui.manageitems

data class ManageableHeaderItem(
    private val id: String,
    val label: String
): IManageableItem {
    override fun getId() = id

    override fun type(): IManageableItem.ManageableItemType {
        return IManageableItem.ManageableItemType.HEADER
    }
}
