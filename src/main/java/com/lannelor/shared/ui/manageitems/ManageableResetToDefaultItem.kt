/*
 * Reset-to-default entry that holds only an id and reports the RESET_TO_DEFAULT type.
 */
package com.lannelor.shared.ui.manageitems

data class ManageableResetToDefaultItem(
    private val id: String
) : IManageableItem {
    override fun getId() = id
    override fun type() = IManageableItem.ManageableItemType.RESET_TO_DEFAULT
}
