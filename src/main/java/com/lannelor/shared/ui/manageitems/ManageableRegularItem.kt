/*
 * Regular entry of a manage-items list; its id is private and is read only through getId.
 */
package com.lannelor.shared.ui.manageitems

data class ManageableRegularItem(
    private val id: String,
    val label: String,
    var isInVisibleGroup: Boolean,
    var canBeHidden: Boolean,
): IManageableItem {
    override fun getId() = id

    override fun type() = IManageableItem.ManageableItemType.REGULAR
}
