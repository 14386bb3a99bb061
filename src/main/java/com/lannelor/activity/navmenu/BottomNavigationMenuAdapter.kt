/*
 * Keeps a bottom navigation bar in step with an ordered list of menu ids that user storage holds
 * as one comma-joined string. `refreshMenuItems` loads or seeds that list and works out which slot
 * matches the current screen. It rebuilds the bar only when the list or its items changed, then
 * sets checked states and icons. `onResume` re-runs it when stored ids differ from the in-memory
 * list. Long-pressing an item opens the editor. A help popup and an animated hint are shown a
 * bounded number of times, tracked in storage and in a process-wide flag.
 */
package com.lannelor.activity.navmenu

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.transition.TransitionManager
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.activity.main.IAwayNavigationActivity
import com.lannelor.activity.tradelaunchpad.TwsTradeLaunchpadFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.IUserPersistentStorage
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.util.ActivityRequestCodes
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import utils.TwsLocalBroadcastObserver

/**
 * Adapts the stored id list to the bar: each added menu item's itemId is that id's index in
 * `m_menu`, so item ids, `m_selectedId` and list positions refer to the same slots.
 */
class BottomNavigationMenuAdapter(contentView: View, context: AppCompatActivity) :
    NavigationBase(context, true) {

    /**
     * Found in `contentView` during init; every other method reads it, so the layout must contain
     * it.
     */
    private var m_navMenu: BottomNavigationView
    private var m_hint: TextView? = null
    /**
     * Ordered ids shown in the bar; assigned in `refreshMenuItems` before any listener or hint can
     * read it.
     */
    private lateinit var m_menu: ArrayList<String>
    /**
     * Index into `m_menu` of the slot matching the current screen, or -1 when none matches.
     */
    private var m_selectedId = -1
    /**
     * Encoded list of ids added to the bar on the last rebuild; with `m_lastMenuHash` it lets
     * `refreshMenuItems` skip rebuilding.
     */
    private var m_prevMenuStr: String? = null
    private var m_listener: BottomNavigationView.OnNavigationItemSelectedListener? = null
    private var m_lastMenuHash = 0

    init {
        m_navMenu = contentView.findViewById(R.id.bottomNavigation)
        m_hint = contentView.findViewById(R.id.bottomNavigationHint)
        // Returns false in both paths, so the bar does not check the tapped item itself; checked
        // state is set only by `refreshMenuItems`. Tapping the already selected slot broadcasts a
        // scroll-up action instead of navigating, except when that slot shows SEARCH.
        m_listener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
            if (m_selectedId == item.itemId && m_menu[item.itemId] != "SEARCH") {
                TwsLocalBroadcastObserver.sendBroadcastForAction("com.lannelor.SCROLL_UP_ACTION")
                return@OnNavigationItemSelectedListener false
            }
            // `item.itemId` is an index into `m_menu`, so this recovers the string id used as the
            // key of the provider's item map.
            val id = m_menu[item.itemId]
            val menuItems = getLegacyOrAccountMenuItems(m_activity)
            val menuItem = menuItems[id]
            menuItem?.let { onItemClick(it) } ?: LOG.err(
                "Click on invalid bottom nav menu item: $id " +
                        "(menu items count=${menuItems.size})"
            )
            false
        }
        // The listener must exist first, because `refreshMenuItems` installs `m_listener` at its
        // end.
        refreshMenuItems()
        showHelpPopup()
    }

    override fun refreshMenuItems() {
        val storage = UserPersistentStorage.instance()
        val ids = storage?.bottomMenuIds()
        // Detached while the bar is rebuilt and `selectedItemId` is set, so programmatic selection
        // does not run `onItemClick`.
        m_navMenu.setOnNavigationItemSelectedListener(null)
        val defaultItems = defaultMenuItems(m_activity)
        if (ids != null) {
            m_menu = decodeToList(ids)
            // new item HomePage added
            if (!m_menu.contains("HOMEPAGE") && defaultItems.contains("HOMEPAGE")) {
                initDefaultMenuItems(defaultItems, storage)
            }
        } else {
            initDefaultMenuItems(defaultItems, storage)
        }

        // For each id, checks whether its item is active on this activity; TRADE and SEARCH also
        // count as active on the trade launchpad fragment. A later match overwrites an earlier
        // one. A slot that no longer matches clears the selection only if it was the selected one,
        // so a selection left from an earlier call survives.
        m_menu
            .forEach { id ->
                val isShow =
                    getLegacyOrAccountMenuItems(m_activity)[id]?.isBottomActivated(m_activity) == true
                        || when (id) {
                            "TRADE", "SEARCH" ->
                                (m_activity as? BaseSingleFragmentActivity<*>)?.fragment()
                                    ?.javaClass?.name == TwsTradeLaunchpadFragment::class.java.name

                            else -> false
                        }
                val menuItemIndex = m_menu.indexOf(id)
                if (isShow) {
                    m_selectedId = menuItemIndex
                } else if (m_selectedId == menuItemIndex) {
                    m_selectedId = -1
                }
            }
        // Guards against an index left over from a longer list.
        if (m_selectedId >= m_menu.size) {
            m_selectedId = -1
        }
        // TRADE and SEARCH share one slot. If it is selected it shows SEARCH; otherwise any SEARCH
        // goes back to TRADE. For example, [HOMEPAGE, TRADE, QUOTES] on the launchpad becomes
        // [HOMEPAGE, SEARCH, QUOTES] with `m_selectedId` 1.
        if (m_selectedId != -1 && (BaseUtils.equals(m_menu[m_selectedId], "TRADE")
                    || BaseUtils.equals(m_menu[m_selectedId], "SEARCH"))) {
            m_menu[m_selectedId] = "SEARCH"
        } else if (m_menu.contains("SEARCH")) {
            m_menu[m_menu.indexOf("SEARCH")] = "TRADE"
        }
        val items = getLegacyOrAccountMenuItems(m_activity)
        // Rebuilds unless the same ids were added last time, every id still has an item, the bar
        // is not empty, and the list hash is unchanged.
        val isSame = (encodeFromList(m_menu) == m_prevMenuStr) && isMenuValid(items)
                && m_navMenu.menu.size() != 0 && m_lastMenuHash == m_menu.hashCode()
        if (!isSame) {
            m_navMenu.menu.clear()
            val allItems = getMenuItems(m_activity)
            val maxMenuSize = m_menu.size

            var menuCount = 0
            val menuCurrent = ArrayList<String>()
            // Ids without an item are removed without advancing `menuCount`, so the next id moves
            // into the same position. Once every remaining id is added but the list is shorter
            // than at the start, spare ids from `allItems` (never TRADE or SEARCH) are appended
            // and added by later passes. Example: [HOMEPAGE, X, QUOTES] with X missing: X is
            // removed, QUOTES makes `menuCount` 2 of 3, so the first unused id, such as PORTFOLIO,
            // is appended and shown.
            while (m_navMenu.menu.size() < maxMenuSize && menuCount < m_menu.size) {
                val id = m_menu[menuCount]
                val menuItem = items[id]
                if (menuItem != null) {
                    menuCurrent.add(id)
                    // The item id is the list index, which the listener and `selectedItemId` rely
                    // on.
                    m_navMenu.menu.add(0, m_menu.indexOf(id), 0, menuItem.shortCaption())
                        .run {
                            menuItem.srcResId()?.let { setIcon(it) }
                        }
                    ++menuCount
                } else {
                    m_menu.remove(id)
                }
                if (menuCount == m_menu.size && menuCount < maxMenuSize) {
                    var i = 0
                    var j = 0
                    while (i < maxMenuSize - menuCount && j < allItems.size) {
                        val itemId = allItems[j]
                        if (!m_menu.contains(itemId) && itemId != "TRADE" && itemId != "SEARCH") {
                            m_menu.add(itemId)
                            i++
                        }
                        j++
                    }
                }
            }
            // Taken after any spare ids were appended, so the next call compares against the list
            // as filled.
            m_lastMenuHash = m_menu.hashCode()
            m_prevMenuStr = encodeFromList(menuCurrent)
            LOG.log("Performed refreshMenuItems(), current items: $m_prevMenuStr", true)
        }
        if (m_selectedId == -1 || m_selectedId >= m_navMenu.menu.size()) {
            // Non-exclusive checking lets every item stay unchecked, so no slot looks selected;
            // all slots get their normal icons.
            m_navMenu.menu.setGroupCheckable(0, true, false) // With deselected item
            for (i in 0 until m_navMenu.menu.size()) {
                val item = m_navMenu.menu.getItem(i)
                item.isChecked = false
                items[m_menu[i]]?.run { srcResId()?.let { item.setIcon(it) } }
            }
        } else {
            for (i in 0 until m_navMenu.menu.size()) {
                val menuItem = items[m_menu[i]]
                val item = m_navMenu.menu.getItem(i)
                if (i == m_selectedId) {
                    // Only the selected slot gets the selected icon; the others are unchecked and
                    // use the normal icon.
                    menuItem?.srcSelectedResId()?.let { item.setIcon(it) }
                } else {
                    item.isChecked = false
                    menuItem?.srcResId()?.let { item.setIcon(it) }
                }
            }
            // Works because item ids equal list indexes.
            m_navMenu.selectedItemId = m_selectedId
        }
        m_navMenu.setOnNavigationItemSelectedListener(m_listener)
        TransitionManager.endTransitions(m_navMenu.getChildAt(0) as ViewGroup)
        val itemsContainer = m_navMenu.getChildAt(0) as ViewGroup?
        itemsContainer?.post {
            setLongClickListener(itemsContainer)
        }
        showHintIfNeeded()
    }

    /**
     * A long press on any item opens the editor. If the activity implements
     * `IAwayNavigationActivity`, its `navigateAway` gets to run before the editor opens. Returning
     * true consumes the long press, so no tap follows.
     */
    private fun setLongClickListener(viewGroup: ViewGroup) {
        for (i in 0 until viewGroup.childCount) {
            viewGroup.getChildAt(i)?.setOnLongClickListener(View.OnLongClickListener {
                if (m_activity is IAwayNavigationActivity) {
                    (m_activity as IAwayNavigationActivity).navigateAway {
                        longClickInternal()
                    }
                } else {
                    longClickInternal()
                }
                true
            })
        }
    }

    private fun longClickInternal() {
        val intent = BaseUIUtil.createIntent(m_activity, BottomNavigationEditorActivity::class.java)
        m_activity.startActivityForResult(
            intent,
            ActivityRequestCodes.BOTTOM_MENU_EDITOR_REQUEST_CODE
        )
    }

    /**
     * The editor or another screen may have changed the stored ids; this comparison is the only
     * trigger for a refresh here. A null stored value never equals the encoding, so that also
     * refreshes.
     */
    override fun onResume() {
        super.onResume()
        val storage = UserPersistentStorage.instance()
        val ids = storage?.bottomMenuIds()
        if (ids != encodeFromList(m_menu)) {
            refreshMenuItems()
        }
    }

    /**
     * Makes the given list current and persists it, together with whether it contains
     * ORDERS_TRADES.
     */
    private fun initDefaultMenuItems(
        menuItems: ArrayList<String>,
        storage: IUserPersistentStorage?
    ) {
        m_menu = menuItems
        val ids = encodeFromList(m_menu)
        storage?.bottomMenuIds(ids)
        storage?.bottomNavMenuHasTransactions(m_menu.contains("ORDERS_TRADES"))
        LOG.log("BottomNavMenu initDefaultMenuItems(), items: $ids", true)
    }

    /**
     * False when any id in `m_menu` has no entry in `menuItems`, which forces a rebuild.
     */
    private fun isMenuValid(menuItems: Map<String, MenuItemDataHolder>): Boolean {
        for (item in m_menu) {
            if (!menuItems.containsKey(item)) {
                LOG.log("BottomNavigationMenu is invalid because of menu item: $item", true)
                return false
            }
        }
        return true
    }

    fun showCustomizeHintsIfNeeded() {
        showHelpPopup()
        showHintIfNeeded()
    }

    /**
     * Posted so the bar is laid out before `showHelp` checks attachment and measures it; shown
     * only while storage records the popup as not yet shown.
     */
    private fun showHelpPopup() {
        m_navMenu.getChildAt(0)?.post {
            val storage = UserPersistentStorage.instance()
            if (storage != null && !storage.bottomHelpPopupShown()) {
                showHelp(m_navMenu)
            }
        }
    }

    /**
     * Returns early when the view is detached, the activity is finishing, or paper-account
     * acceptance is pending.
     */
    private fun showHelp(customizeHint: View) {
        if (!customizeHint.isAttachedToWindow) {
            return
        }
        if (m_activity.isFinishing()) {
            return
        }
        if (BaseClient.instance().isRequiredPaperAccountUsageAcceptance) {
            return // If paper account scenario is running, do not show customize bottom hint popup.
        }
        val displaySize = Point()
        customizeHint.display.getRealSize(displaySize)
        val viewOnScreenPosition = intArrayOf(0, 0)
        customizeHint.getLocationOnScreen(viewOnScreenPosition)

        val popupWindow = PopupWindow(
            customizeHint.context,
            null,
            R.attr.popupMenuStyle
        )
        popupWindow.isFocusable = true
        val view =
            LayoutInflater.from(customizeHint.context).inflate(R.layout.bottom_nav_hint_popup, null)
        val popupMargin = L.getDimensionPixels(R.dimen.general_gap)
        // Spans the bar's width less a margin on each side.
        val popupWidth = customizeHint.width - 2 * popupMargin
        popupWindow.width = popupWidth
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.contentView = view
        popupWindow.setBackgroundDrawable(
            AppCompatResources.getDrawable(
                customizeHint.context,
                R.color.rules_gray_dark
            )
        )
        // With BOTTOM gravity the y offset is measured up from the screen bottom. Example: screen
        // height 2000, bar top at 1850, margin 16 gives y = 166, so the popup's bottom edge sits
        // 16 px above the bar.
        popupWindow.showAtLocation(
            customizeHint,
            Gravity.START or Gravity.BOTTOM, /* Equivalent to BOTTOM_LEFT */
            viewOnScreenPosition[0] + popupMargin,
            displaySize.y - viewOnScreenPosition[1] + popupMargin
        )
        val message = view?.findViewById<TextView>(R.id.message)
        message?.let { textView -> textView.setText(hintMessage()) }
        val storage = UserPersistentStorage.instance()
        // Recording the popup in storage lets `showHintIfNeeded` run later; setting `s_hintShown`
        // stops the animated hint in this process.
        storage?.bottomHelpPopupShown(true)
        s_hintShown = true
    }

    private fun showHintIfNeeded() {
        if (BaseClient.instance().isRequiredPaperAccountUsageAcceptance) {
            return // If paper account scenario is running, do not show customize bottom hint popup.
        }
        val storage = UserPersistentStorage.instance()
        // Until the help popup has been shown, the animated hint is suppressed for the rest of the
        // process by setting the flag.
        if ((storage != null) && !storage.bottomHelpPopupShown()) {
            // Customize bottom hint can be displayed only after help popup is shown
            s_hintShown = true
            return
        }

        if (!s_hintShown) {
            val container = m_navMenu.getChildAt(0) as ViewGroup?
            container?.post {
                // Checked again inside the post, because several refreshes can queue posts before
                // one of them sets the flag.
                if (!s_hintShown) {
                    // post to perform layout of the container
                    val isEdited = storage?.bottomNavMenuEdited() ?: false
                    val menuHintCounter = storage?.bottomMenuHintCounter() ?: 0
                    val isPaperAccountBetaTermDialogShowing =
                        BaseClient.instance().isRequiredPaperAccountUsageAcceptance
                    // Shown only for a never-edited menu and at most five times in all, counted in
                    // storage; the counter stops at 5.
                    if ((!isEdited) && (!isPaperAccountBetaTermDialogShowing) && menuHintCounter < 5) {
                        m_hint?.text = hintMessage()
                        BottomNavigationMenuHintAnimator.tryStartAnimation(container, m_hint)
                        s_hintShown = true
                        storage?.bottomMenuHintCounter(minOf(menuHintCounter + 1, 5))
                    }
                }
            }
        }
    }

    private fun hintMessage(): CharSequence {
        return when {
            m_menu.contains("ORDERS_TRADES") -> L.getString(R.string.NAVMENU_BOTTOM_HINT_ORDER)
            else -> L.getString(R.string.NAVMENU_BOTTOM_HINT_ADD_TRANSACTIONS)
        }
    }

    internal companion object {
        /**
         * Companion state, so one flag covers every adapter instance in the process and the hint
         * is shown at most once per process.
         */
        private var s_hintShown: Boolean = false

        /**
         * Inverse of `encodeFromList`; null gives an empty list, and ids must not contain commas.
         */
        fun decodeToList(str: String?): ArrayList<String> {
            val result = ArrayList<String>()
            if (str == null) {
                return result
            }
            val tokens = str.split(Regex(",")).toTypedArray()
            for (token in tokens) {
                result.add(token)
            }
            return result
        }

        fun encodeFromList(items: List<String>): String {
            val builder = java.lang.StringBuilder()
            for (i in 0 until items.size) {
                if (i > 0) {
                    builder.append(",")
                }
                builder.append(items[i])
            }
            return builder.toString()
        }

        /**
         * All available ids in a fixed order; `refreshMenuItems` draws spare ids from it.
         */
        fun getMenuItems(context: Activity): ArrayList<String> {
            val menuItems = getLegacyOrAccountMenuItems(context)
            val result = ArrayList<String>()
            addIfAvailable(menuItems, result, "HOMEPAGE")
            addIfAvailable(menuItems, result, "PORTFOLIO")
            addIfAvailable(menuItems, result, "TRADE")
            addIfAvailable(menuItems, result, "SEARCH")
            addIfAvailable(menuItems, result, "QUOTES")
            addIfAvailable(menuItems, result, "MARKETS")
            addIfAvailable(menuItems, result, "ORDERS_TRADES")
            return result
        }

        /**
         * Reads and then clears the legacy stored ids, so only the first call can see them. If
         * they contained ORDERS_TRADES, it is kept in the HOMEPAGE layout.
         */
        fun defaultMenuItems(context: Context): ArrayList<String> {
            val storage = UserPersistentStorage.instance()
            val menuItems = getLegacyOrAccountMenuItems(context)
            return if (menuItems.containsKey("HOMEPAGE")) {
                val ids = storage?.legacyBottomMenuIds()
                storage?.legacyBottomMenuIds(null)
                if (!BaseUtils.isNull(ids) && decodeToList(ids).contains("ORDERS_TRADES")) {
                    arrayListOf(
                        "HOMEPAGE", "PORTFOLIO", "TRADE", "QUOTES",
                        "ORDERS_TRADES", "MARKETS"
                    )
                } else {
                    arrayListOf(
                        "HOMEPAGE", "PORTFOLIO", "TRADE", "QUOTES",
                        "MARKETS"
                    )
                }
            } else {
                arrayListOf(
                    "PORTFOLIO", "ORDERS_TRADES", "TRADE", "QUOTES", "MARKETS"
                )
            }
        }

        fun addIfAvailable(
            menuItems: Map<String, MenuItemDataHolder>, result: ArrayList<String>, id: String
        ) {
            if (menuItems.containsKey(id)) {
                result.add(id)
            }
        }

        /**
         * Every lookup of items by id in this class goes through this map from
         * `TwsMenuItemProvider`.
         */
        fun getLegacyOrAccountMenuItems(context: Context): Map<String, MenuItemDataHolder> {
            return TwsMenuItemProvider.getMenuItems(context)
        }
    }
}
