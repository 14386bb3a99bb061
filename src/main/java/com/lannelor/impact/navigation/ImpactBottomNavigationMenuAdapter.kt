/*
 * Drives the Impact bottom navigation bar. It asks ImpactMenuItemProvider for the available items
 * and adds one menu entry per item, in the fixed order of m_menuItemIds. It then routes taps to
 * the base class's onItemClick. Each menu entry's item id is its index in m_navMenuItems, which is
 * how the selection listener finds the tapped item. The constructor builds the menu and then runs
 * a first refresh, so the layout must already hold the bottomNavigation view.
 */
package com.lannelor.impact.navigation

import android.view.Menu
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.lannelor.activity.navmenu.MenuItemDataHolder
import com.lannelor.activity.navmenu.NavigationBase
import com.lannelor.handydsa.R
import com.google.android.material.bottomnavigation.BottomNavigationView

import utils.TwsLocalBroadcastObserver

class ImpactBottomNavigationMenuAdapter(
    contentView: View,
    context: AppCompatActivity
) : NavigationBase(context, true) {

    /**
     * Fixed display order. Keys missing from the provider's map are skipped, so the bar can show
     * fewer than five items.
     */
    val m_menuItemIds = arrayOf(
        "IMPACT_MENU_ITEM_HOME",
        "IMPACT_MENU_ITEM_PORTFOLIO",
        "IMPACT_MENU_ITEM_WATCHLIST",
        "IMPACT_MENU_ITEM_EXPLORE",
        "IMPACT_MENU_ITEM_OPEN_ACCOUNT")

    val m_navMenuItems = mutableListOf<MenuItemDataHolder>()
    val m_visibleMenuItemIds = mutableListOf<String>()
    val m_navMenuView = contentView.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        ?: throw IllegalStateException("Bottom nav menu view was not found")
    
    val m_navigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { menuItem ->
        val itemIndex = menuItem.itemId
        // Tapping the already selected item broadcasts a scroll-up request instead of navigating.
        // The size and fragmentClass checks ignore indexes with no item or no fragment.
        if (m_navMenuView.selectedItemId == menuItem.itemId) {
            TwsLocalBroadcastObserver.sendBroadcastForAction("com.lannelor.SCROLL_UP_ACTION")
        } else if (m_navMenuItems.size > itemIndex && m_navMenuItems[itemIndex].fragmentClass() != null) {
            onItemClick(m_navMenuItems[itemIndex])
        }
        // Returning false means the bar does not move the highlight itself; the highlight is set
        // from isBottomActivated in refreshMenuItems.
        false
    }

    init {
        createMenuItems()
        refreshMenuItems()
    }

    fun createMenuItems() {
        m_navMenuItems.clear()
        m_visibleMenuItemIds.clear()
        m_navMenuView.getMenu().clear()
        val menuItemMap = ImpactMenuItemProvider.getMenuItems(m_activity)
        // Both lists use the same key test over m_menuItemIds, so index i refers to the same item
        // in each.
        m_visibleMenuItemIds.addAll(m_menuItemIds.filter { menuItemMap[it] != null })
        m_navMenuItems.addAll(m_menuItemIds.mapNotNull { menuItemMap[it] })
        m_navMenuItems.forEachIndexed { i, navigationMenuItem ->
            val item = m_navMenuView.getMenu().add(Menu.NONE, i, Menu.NONE, navigationMenuItem.shortCaption())
            navigationMenuItem.srcResId()?.let {
                item.setIcon(it.toInt())
            }
        }
    }

    // Recreates all menu items when the set of available items has changed.
    override fun refreshMenuItems() {
        // The listener is detached because setting selectedItemId below fires it, which would
        // otherwise trigger navigation.
        m_navMenuView.setOnNavigationItemSelectedListener(null)
        val menuItemMap = ImpactMenuItemProvider.getMenuItems(m_activity)
        val needsRecreateAllMenuItems =
            m_menuItemIds.any { (menuItemMap[it] != null && !m_visibleMenuItemIds.contains(it)) || (menuItemMap[it] == null && m_visibleMenuItemIds.contains(it)) }
        if (needsRecreateAllMenuItems) {
            createMenuItems()
        }
        // If several items report themselves activated, the last one wins.
        m_navMenuItems.forEachIndexed { index, menuItem ->
            if (menuItem.isBottomActivated(m_activity)) {
                m_navMenuView.selectedItemId = index
            }
        }
        m_navMenuView.setOnNavigationItemSelectedListener(m_navigationItemSelectedListener)
        // hack to disable Tooltips for Bottom Navigation menus
        disableTooltips()
    }

    fun disableTooltips() {
        val menu: Menu = m_navMenuView.menu
        for (i in 0 until menu.size()) {
            val itemView: View? = m_navMenuView.findViewById(menu.getItem(i).itemId)
            // Returning true consumes the long press.
            itemView?.setOnLongClickListener { true }
        }
    }
}
