package com.lannelor.shared.ui.manageitems

/**
 * The reset row; only its id and type set it apart.
 */
data class ManageableResetToDefaultItem(
    override val id: String
) : IManageableItem {
    override fun type() = IManageableItem.ManageableItemType.RESET_TO_DEFAULT
}
