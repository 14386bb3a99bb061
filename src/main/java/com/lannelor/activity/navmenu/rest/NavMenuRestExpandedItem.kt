/*
 * The single child under the REST header, whose children are the menu items from
 * MenuItemsRestProvider. Expanding registers an observer that, on each new list, clears the child
 * list from the base class, fills it with the received items and asks the drawer to redraw this
 * item. onDestroy, called by the parent header, unregisters the observer.
 */
package com.lannelor.activity.navmenu.rest

import android.content.Context

import androidx.lifecycle.Observer

import com.lannelor.activity.navmenu.MenuItemDataHolder
import com.lannelor.activity.navmenu.NavMenuGeneralItem
import com.lannelor.activity.navmenu.NavMenuItem
import com.lannelor.activity.navmenu.NavigationDrawer

class NavMenuRestExpandedItem(val context: Context, navigationDrawer: NavigationDrawer) :
    NavMenuGeneralItem(NavMenuItem.Type.EXPANDED, null) {

    private val menuItemsObserver = MenuItemsObserver(navigationDrawer)

    override fun expandChildren(): MutableList<MenuItemDataHolder> {
        // Registration happens on each expansion; a repeat of the same observer is ignored by
        // LiveData, and the provider requests at most once.
        MenuItemsRestProvider.observeForever(context, menuItemsObserver)  // Ensure deleting in onDestroy!
        return super.expandChildren()
    }

    fun onDestroy() {
        MenuItemsRestProvider.removeObserver(menuItemsObserver)
    }

    inner class MenuItemsObserver(val navigationDrawer: NavigationDrawer) : Observer<List<MenuItemDataHolder>> {
        override fun onChanged(list: List<MenuItemDataHolder>) {
            list?.run {
                this@NavMenuRestExpandedItem.run {
                    // super call: refill the children without observing again
                    super@NavMenuRestExpandedItem.expandChildren()!!.run {
                        // Clearing first makes each update replace the children rather than
                        // append, so a second post of three items still shows three.
                        clear()
                        addAll(list)
                    }
                    navigationDrawer.notifyItemChanged(this@NavMenuRestExpandedItem)
                }
            }
        }
    }
}
