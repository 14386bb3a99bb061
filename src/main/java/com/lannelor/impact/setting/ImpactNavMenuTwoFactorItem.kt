/*
 * Two-factor menu item for the security settings screen, reusing BaseNavMenuTwoFactorItem with its
 * own content URL key.
 */
package com.lannelor.impact.setting

import android.content.Context

import com.lannelor.activity.navmenu.BaseNavMenuTwoFactorItem
import com.lannelor.activity.navmenu.MenuItemTwoFactorHolder

class ImpactNavMenuTwoFactorItem(
    context: Context,
    menuItemTwoFactorHolder: MenuItemTwoFactorHolder

) : BaseNavMenuTwoFactorItem(context, menuItemTwoFactorHolder) {

    override fun createContentUrl(): String = "impact_ibkey"
}
