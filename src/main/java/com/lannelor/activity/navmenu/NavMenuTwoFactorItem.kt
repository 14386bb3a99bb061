/*
 * A two-factor nav-menu item whose content URL is a fixed support page; everything else comes from
 * the base class.
 */
package com.lannelor.activity.navmenu

import android.content.Context

class NavMenuTwoFactorItem (context: Context, menuItemTwoFactorHolder: MenuItemTwoFactorHolder) : BaseNavMenuTwoFactorItem(context, menuItemTwoFactorHolder){
    override fun createContentUrl()= "https://support.example/node/3237"

}
