/*
 * Builds the account side-drawer menu from the keyed entries returned by TwsMenuItemProvider and
 * adds them in a fixed order. It keeps references to some items so later events can redraw just
 * those rows. Portfolio totals are listened to only while the drawer is open, or when it is
 * already visible at onResume. Account changes and quote counters are listened to between onResume
 * and onPause. Totals partitions update the summary row, counter values redraw the transactions
 * and alerts rows, and account changes rebuild the menu. Items gated by links are added only when
 * their links are already cached; otherwise the links are requested and the menu is rebuilt once
 * they arrive.
 */
package com.lannelor.activity.navmenu.accountmenu

import account.Account
import account.IAccountListener

import android.app.Activity
import android.view.View

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.navmenu.NavMenuGeneralItem
import com.lannelor.activity.navmenu.NavMenuItem
import com.lannelor.activity.navmenu.NavigationDrawer
import com.lannelor.activity.navmenu.TwsMenuItemProvider
import com.lannelor.activity.portfolio.PortfolioTotalsManager
import com.lannelor.handydsa.R
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.uar.UARDataManager
import com.connection.util.BaseUtils
import com.ib.utils.IbCommonUtils

import control.Control
import control.LinksCache

import links.ILinksProcessor
import links.LinkData
import links.LinksDescriptor

import portfolio.IRecentQuoteCountersProcessor
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import portfolio.RecentQuoteCountersCommand
import portfolio.TradeLaunchpadDataManager

import utils.S

class AccountNavigationDrawer(view: View, activity: BaseActivity<*>)

    : NavigationDrawer(view, activity), PortfolioTotalsManager.PortfolioTotalsListener, IRecentQuoteCountersProcessor {

    /**
     * Created on the first build that has an ACCOUNT_SUMMARY entry and reused by later builds, so
     * updates made in notifyDrawer reach the instance that is in the current list.
     */
    var accountSummaryItem: AccountMenuAccountSummaryItem? = null

    /**
     * Reassigned on every build and left null when its key is absent, so notifyItemChanged is
     * skipped for rows that are not shown.
     */
    var accountSelectorNavItem: NavMenuItem? = null
    var accountMenuActionButtonsNavItem: NavMenuItem? = null
    var transactionsNavItem: NavMenuItem? = null
    var alertsNavItem: NavMenuItem? = null

    /**
     * Last account handled by refreshItemsIfNeeded; it is compared with != (equals), not by
     * identity.
     */
    var currentAccount: Account? = null

    /**
     * Passes requestUpdate = true, so every account callback rebuilds the menu even when the
     * account is equal to currentAccount.
     */
    val accountChangeListener = IAccountListener { account -> refreshItemsIfNeeded(account, true) }

    override fun layoutId() = R.layout.drawer_layout

    init {
        init()
    }

    fun init() {
        addNavigationDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) { }

            // Subscribing only while the drawer is open keeps totals updates off when the summary
            // row cannot be seen; onDrawerClosed drops the subscription again.
            override fun onDrawerOpened(drawerView: View) {
                PortfolioTotalsManager.INSTANCE.addListener(this@AccountNavigationDrawer,
                        PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS)
            }

            override fun onDrawerClosed(drawerView: View) {
                PortfolioTotalsManager.INSTANCE.removeListener(this@AccountNavigationDrawer)
            }

            override fun onDrawerStateChanged(newState: Int) { }
        })
    }

    override fun getMenuItemsInternal(activity: Activity, isBackTestMode: Boolean): MutableList<NavMenuItem> {
        val menuItemsDataList = mutableListOf<NavMenuItem>()

        activity ?: return menuItemsDataList

        val dataHolderByKey = TwsMenuItemProvider.getMenuItems(activity, isBackTestMode)

        // Kept so that refreshItemsIfNeeded can redraw the selector after the account changes.
        accountSelectorNavItem = dataHolderByKey["ACCOUNT_SELECTOR"]?.let {
            NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_SELECTOR, it)
        }?.also { menuItemsDataList.add(it) }

        if (dataHolderByKey["NAV_MENU_DEPRECATION_BANNER"] != null) {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.NAV_MENU_DEPRECATION_BANNER, null))
        }

        if (dataHolderByKey["ACCOUNT_SUMMARY"] != null) {
            // Reuses the existing summary item if there is one, so totals already applied to it
            // are not lost on a rebuild.
            menuItemsDataList.add(accountSummaryItem ?: AccountMenuAccountSummaryItem().also {
                accountSummaryItem = it
            })
        }

        dataHolderByKey["ALL_BALANCES"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.ALL_BALANCES, it))
        }

       dataHolderByKey["DEPOSIT_FUNDS"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_TOP_ACTION_BUTTON, it))
        }

        // Always added, whatever keys the provider returns, and kept for redraws after the account
        // changes.
        accountMenuActionButtonsNavItem =
                NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_ACTION_BUTTONS, null).also { menuItemsDataList.add(it) }

        dataHolderByKey["SESSION_PAUSED"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.SESSION_PAUSED, it))
        }

        // also returns the non-null entry, so run adds a divider only when there is no WHAT_IS_NEW
        // entry.
        dataHolderByKey["WHAT_IS_NEW"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.WHAT_IS_NEW, it))
        } ?: run {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.DIVIDER, null))
        }

        dataHolderByKey["PENDING_PORTAL_TASKS"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        dataHolderByKey["DEBUG"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        dataHolderByKey["CONFIG"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

         // Kept so that onCounterValues can redraw this row when new counter values arrive.
         transactionsNavItem = dataHolderByKey["TRANSACTIONS"]?.let {
            NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it)
        }?.also {
             menuItemsDataList.add(it)
         }

        dataHolderByKey["IBKEY_BANKING"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        alertsNavItem = dataHolderByKey["ALERTS"]?.let {
            NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it)
        }?.also {
            menuItemsDataList.add(it)
        }

        dataHolderByKey["CRYPTO_PLUS"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        dataHolderByKey["MESSAGE_CENTER"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        dataHolderByKey["ACCOUNT_MENU_TWO_FACTOR"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        // true lets the item show when any link of this type succeeded, not just the one with the
        // descriptor's id.
        dataHolderByKey["STATEMENTS_AND_TAX"]?.also {
            addIfLinkPresent(menuItemsDataList,
                    NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it),
                    LinksDescriptor.STATEMENTS_AND_TAX,
                    true /** as a menu item we can contain any of related links **/)
        }

        dataHolderByKey["TRANSFER_POSITIONS"]?.also {
            addIfLinkPresent(menuItemsDataList,
                    NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it),
                    LinksDescriptor.TRANSFER_POSITIONS)
        }

        dataHolderByKey["HELP_AND_FEEDBACK"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM, it))
        }

        dataHolderByKey["FRIEND_REFERRAL"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.FRIEND_REFERRAL, it))
        }

        tryAddAdsMenuItem(menuItemsDataList)

        // Only the presence of LOG_OUT matters here: it adds a spacing row and a footer, and the
        // entry's own data is not used.
        dataHolderByKey["LOG_OUT"]?.also {
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.SPACING, null))
            menuItemsDataList.add(NavMenuGeneralItem(NavMenuItem.Type.FOOTER, null))
        }

        return menuItemsDataList
    }

    override fun onResume() {
        super.onResume()
        Control.instance().addAccountListener(accountChangeListener)

        // onPause removed the totals listener, and onDrawerOpened does not fire again for a drawer
        // that is already open, so the listener is added back here.
        if (drawerLayout().isDrawerVisible(GravityCompat.START)) {
            PortfolioTotalsManager.INSTANCE.addListener(this,
                    PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS)
        }
        TradeLaunchpadDataManager.instance().addListener(this)
        // Without requestUpdate this rebuilds only if the account differs from the one seen before
        // the pause.
        refreshItemsIfNeeded(Control.instance().account())
    }

    override fun onPause() {
        super.onPause()
        Control.instance().removeAccountListener(accountChangeListener)
        PortfolioTotalsManager.INSTANCE.removeListener(this)
        TradeLaunchpadDataManager.instance().removeListener(this)
    }

    /**
     * Partitions may arrive off the UI thread; notifyDrawer posts the row update to the UI thread.
     */
    override fun onPartition(partition: Partition) {
        super.onPartition(partition)
        notifyDrawer(partition)
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        super.onVisibilityChanged(isVisible)
        // Rebuilds the list first, then redraws the summary row so that it reflects the new
        // visibility.
        val runnable = Runnable {
            refreshMenuItems()
            accountSummaryItem?.let { notifyItemChanged(it) }
        }

        // Runs at once on the UI thread, otherwise posts the work to the activity's UI thread.
        if (IbCommonUtils.isUiThread()) runnable.run()
        else m_activity.runOnUiThread(runnable)
    }

    fun notifyDrawer(partition: Partition) {
        m_activity.runOnUiThread {
            accountSummaryItem?.let {
                // When the totals manager reports it is not visible, the summary row is closed
                // instead of filled. Passing Unit as the payload marks the change as partial for
                // the adapter.
                if (PortfolioTotalsManager.INSTANCE.isVisible() == false) it.close()
                else it.update(partition)
                notifyItemChanged(it, Unit)
            }
        }
    }

    /**
     * The base hooks for expanding and highlighting these sections do nothing in this drawer.
     */
    override fun expandScrollHighlightTwoFactor() {}

    override fun expandScrollHighlightDebitCards() {}

    override fun expandScrollHighlightTransferPay() {}

    override fun refreshMenuItems() {
        super.refreshMenuItems()
        (m_activity as? BaseActivity<*>)?.let {
            with (it) {
                // After the menu is rebuilt, the toolbar navigation views are refreshed through
                // the activity.
                getTwsToolbars().forEach { toolbar -> BaseActivity.updateToolbarNavigationView(this) }
            }
        }
    }

    // Adds the item right away when the links are cached; otherwise requests them and refreshes the menu once they arrive.
    fun addIfLinkPresent(menuItemDataList: MutableList<NavMenuItem>,
                         dataItem: NavMenuItem,
                         linksDescriptor: LinksDescriptor,
                         canContainAnyLinkFromType: Boolean = false) {
        // The cache is keyed by link type; the id picks the one link in that type's list.
        val linkType = linksDescriptor.linkType().linkType()
        val linkId = linksDescriptor.linkId()
        val cachedLinkDataList = LinksCache.instance().cache()[linkType] as List<LinkData>?
        if (cachedLinkDataList == null) {
            // On a cache miss the item is left out of this build; the callback decides whether a
            // rebuild is worth running.
            UARDataManager.getOrRequestLinks(linkType, object : ILinksProcessor {
                override fun onLinks(linksMap: MutableMap<Any?, Any?>?) {
                    (linksMap?.get(linkType) as List<LinkData>?)?.let {
                        // Qualifies if any link is successful (only when canContainAnyLinkFromType
                        // is set), or if a non-null link id equals linkId. Example: ids [A, null,
                        // B] with linkId B pass, because mapNotNull drops the null and B is found.
                        val hasOne = canContainAnyLinkFromType && it.any { linkData -> linkData.isSuccess }
                        if (!hasOne && !it.mapNotNull { linkData -> linkData.id() }.contains(linkId)) {
                            return
                        }
                        // Rebuilding runs getMenuItemsInternal again, so this method checks the
                        // links once more and can add the item on that pass.
                        BaseTwsPlatform.invokeInUIThread { refreshMenuItems() }
                    }
                }

                // A failure is only logged; the item stays absent until a later rebuild finds the
                // links.
                override fun fail(reason: String?) {
                    S.err("Failed to get links for $linkType. Reason: ${BaseUtils.notNull(reason)}")
                }
            })
        } else {
            val hasOne = canContainAnyLinkFromType && cachedLinkDataList.any { linkData -> linkData.isSuccess }
            if (hasOne || cachedLinkDataList.mapNotNull { linkData -> linkData.id() }.contains(linkId)) {
                menuItemDataList.add(dataItem)
            }
        }
    }

    /**
     * The holder is not read; the transactions and alerts rows are redrawn so they pull the new
     * counts themselves.
     */
    override fun onCounterValues(holder: RecentQuoteCountersCommand.CounterValuesHolder?) {
        BaseTwsPlatform.invokeInUIThread {
            transactionsNavItem?.let { notifyItemChanged(it) }
            alertsNavItem?.let { notifyItemChanged(it) }
        }
    }

    /**
     * Example: the same account with requestUpdate false does nothing. A different account, or
     * requestUpdate true, stores the account, rebuilds the list and redraws the action-button and
     * selector rows.
     */
    fun refreshItemsIfNeeded(account: Account?, requestUpdate: Boolean = false) {
        if (requestUpdate || currentAccount != account) {
            currentAccount = account
            refreshMenuItems()
            accountMenuActionButtonsNavItem?.let { notifyItemChanged(it) }
            accountSelectorNavItem?.let { notifyItemChanged(it) }
        }
    }
}
