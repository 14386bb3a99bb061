/*
 * Chooses the menu item source from configuration: MenuItemsProvider when the legacy menu is
 * enabled, otherwise AccountMenuItemProvider. Both helper methods always delegate to
 * MenuItemsProvider, whatever that setting is.
 */
package com.lannelor.activity.navmenu

import android.content.Context
import com.lannelor.activity.navmenu.accountmenu.AccountMenuItemProvider
import com.lannelor.shared.persistent.Config

object  TwsMenuItemProvider : BaseMenuItemsProvider() {

    override fun buildMenuItems(context: Context): Map<String, MenuItemDataHolder> {
        return if (Config.INSTANCE.showLegacyMenu()) {
            return MenuItemsProvider.buildMenuItems(context)
        } else {
            return AccountMenuItemProvider.buildMenuItems(context)
        }
    }

    fun hasIbKeyItemInTransferPay() = MenuItemsProvider.hasIbKeyItemInTransferPay()

    fun matchLinkItemToIcon(linkItem: String?) = MenuItemsProvider.matchLinkItemToIcon(linkItem)
}
