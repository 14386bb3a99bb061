/*
 * Expandable header of the REST section in the navigation drawer, titled from a string resource,
 * with exactly one child that shows the fetched items. Reading dataHolder registers an observer
 * with MenuItemsRestProvider, which also starts the one-time request. onDestroy must be called to
 * unregister this observer and the child's, because the provider's LiveData holds them
 * indefinitely.
 */
package com.lannelor.activity.navmenu.rest

import android.content.Context

import androidx.lifecycle.Observer

import com.lannelor.activity.navmenu.MenuItemDataHolder
import com.lannelor.activity.navmenu.NavMenuGeneralItem
import com.lannelor.activity.navmenu.NavMenuItem
import com.lannelor.activity.navmenu.NavigationDrawer

class NavMenuRestExpandableItem(val context: Context, navigationDrawer: NavigationDrawer, titleResId: Int)
        : NavMenuGeneralItem(NavMenuItem.Type.EXPANDABLE,
            MenuItemDataHolder(context.getString(titleResId), null, null, null, null, null, null, "NULL", null, null)) {

    private val menuItemsObserver = MenuItemsObserver(navigationDrawer)
    private val expandedRestNavMenuItem = listOf(NavMenuRestExpandedItem(context, navigationDrawer))

    override val dataHolder: MenuItemDataHolder? get() {
        // Runs on every read; LiveData ignores re-adding an observer that is already registered
        // forever, and the provider skips the request after the first time.
        MenuItemsRestProvider.observeForever(context, menuItemsObserver)  // Ensure deleting in onDestroy!
        return super.dataHolder
    }

    override fun getChildCount() = expandedRestNavMenuItem.size

    override fun getChildren() = expandedRestNavMenuItem

    fun onDestroy() {
        expandedRestNavMenuItem[0].onDestroy()
        MenuItemsRestProvider.removeObserver(menuItemsObserver)
    }

    inner class MenuItemsObserver(val navigationDrawer: NavigationDrawer) : Observer<List<MenuItemDataHolder>> {
        /**
         * An empty list, from failure or no containers, makes the drawer rebuild its whole menu.
         * Otherwise only this header is redrawn.
         */
        override fun onChanged(list: List<MenuItemDataHolder>) {
            list?.run {
                this@NavMenuRestExpandableItem.run {
                    if(list.isEmpty())
                        navigationDrawer.refreshMenuItems()
                    else
                        navigationDrawer.notifyItemChanged(this@NavMenuRestExpandableItem)
                }
            }
        }
    }
}
