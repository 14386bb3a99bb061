/*
 * Backs the navigation drawer's RecyclerView. getItemViewType reads each NavMenuItem's type value,
 * onCreateViewHolder maps that value to one of the inner view holders, and each holder binds its
 * item and sends taps either to NavigationDrawer.onItemClick or to the OnItemSelectedListener set
 * through setItemSelectedListener. Holders share state kept in the adapter: three listener
 * collections they add themselves to, which onDrawerStateChanged, onDrawerClosed and onPause fan
 * out to; one hotkey click counter wired to several views; one lazily created BitmapFragment; and
 * one links helper per expandable section. Taps routed through the listener do nothing until
 * setItemSelectedListener has been called, and onPause empties the pause list after notifying it.
 */
package com.lannelor.activity.navmenu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.animation.addListener
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.account.AccountActivity
import com.lannelor.activity.account.AccountFragment
import com.lannelor.activity.base.ActivityStackCollapser
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.PrivateHotKeyManager
import com.lannelor.activity.ibkey.debitcard.BitmapFragment
import com.lannelor.activity.ibkey.debitcard.IbKeyCardAdapter
import com.lannelor.activity.main.IAwayNavigationActivity
import com.lannelor.activity.navmenu.accountmenu.AccountMenuAccountSummaryItem
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.activity.melneno.restapiwebapp.ads.AdsFragment
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.impact.navigation.ImpactNavigationAccountSummaryItem
import com.lannelor.impact.navigation.NavMenuBasicItem
import com.lannelor.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import com.lannelor.shared.account.oe2.Oe2AccountSpinnerHolder
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.activity.links.ILinksListProvider
import com.lannelor.shared.fyi.TwsNotificationButton
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.uar.UARDataManager
import com.lannelor.shared.uar.UserAccessRight
import com.lannelor.shared.ui.AccountAnnotateFieldUtil
import com.lannelor.shared.ui.CheckableImageView
import com.lannelor.shared.ui.ExpandableAdapter
import com.lannelor.shared.ui.MultiViewTypeAdapter
import com.lannelor.shared.ui.SelectableAdapter
import com.lannelor.shared.ui.component.AccountChooserAdapter
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.ui.component.PrivacyModeTextView
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.util.UIUtil
import com.connection.util.BaseUtils

import control.AllowedFeatures
import control.Control

import kotlin.LazyThreadSafetyMode
import kotlin.math.roundToInt

import lang.CL

import links.LinkType

import utils.S
import utils.SharedNavigationUtilsKt.allowWhatsNew
import utils.TimedCounter

/**
 * Most holders are inner classes, so they read m_activity, m_navDrawer, m_layoutInflater,
 * m_itemSelectedListener and the listener collections of the adapter instance that created them.
 * BasicViewHolder, DebitCardViewHolder and TwoFactorViewHolder are nested classes instead and
 * receive the adapter or inflater as constructor arguments.
 */
class NavMenuItemsAdapter(activity: BaseActivity<*>, navDrawer: NavigationDrawer)
    : ExpandableAdapter(true) {
    /**
     * Inflater bound to the activity's theme; every holder that is not given an inflater inflates
     * through this one, and WHAT_IS_NEW builds its own themed inflater instead.
     */
    private val m_layoutInflater: LayoutInflater = LayoutInflater.from(activity)
    /**
     * Kept public so nested holders and callers can reach the host activity; it is also exposed
     * through the read-only activity property.
     */
    val m_activity: BaseActivity<*> = activity
    val m_navDrawer: NavigationDrawer = navDrawer

    /**
     * Null until setItemSelectedListener is called; every use goes through a safe call, so clicks
     * before that are silently dropped.
     */
    private var m_itemSelectedListener: OnItemSelectedListener? = null
    /**
     * LazyThreadSafetyMode.NONE does no locking, so the first access must come from the main
     * thread; that first access happens only when a DEBIT_CARD holder is created, so lists without
     * that type never add the fragment.
     */
    val m_bitmapFragment: BitmapFragment by lazy(LazyThreadSafetyMode.NONE) { crateBitmapFragment() }

    /**
     * Holders add themselves here (AccountSelectorViewHolder in its init, WebAppViewHolder when it
     * attaches a fragment); onPause empties the list after notifying it.
     */
    private val m_onPauseListeners = mutableListOf<OnPauseListener>()

    /**
     * Returns the fragment already registered under BITMAP_FRAGMENT_TAG when the fragment manager
     * still holds one, otherwise creates, registers and returns a new one, so repeated calls and
     * recreated adapters share a single instance.
     */
    fun crateBitmapFragment(): BitmapFragment {
        val fragmentManager = m_activity.supportFragmentManager

        var bitmapFragment = fragmentManager.findFragmentByTag(BITMAP_FRAGMENT_TAG) as BitmapFragment?
        if (bitmapFragment == null) {
            bitmapFragment = BitmapFragment()
            // A retained fragment survives activity recreation, which lets findFragmentByTag
            // return the same instance to the next adapter built for the new activity.
            bitmapFragment.setRetainInstance(true)
            // commitNow adds the fragment synchronously, so it is already attached when the debit
            // card holder receives it and a second lookup by tag finds it.
            fragmentManager.beginTransaction().add(bitmapFragment, BITMAP_FRAGMENT_TAG).commitNow()
        }

        return bitmapFragment
    }

    /**
     * One listener object, and so one TimedCounter, is attached to the header logo panel, the
     * divider row, the logout row's hotkey button and the account selector's opener; taps on any
     * of these views count towards the same total.
     */
    private val m_hotkeyListener = object : View.OnClickListener {
        // 5-click behaviour implementation: the fifth click within 2 seconds opens the hotkey dialog
        private val m_fifthClickCounter = TimedCounter(5, {
            // The flag lives on BaseUIUtil, not on this adapter; once an exception sets it, later
            // counts never try the dialog again and AccountSelectorViewHolder hides its opener
            // view.
            if (!BaseUIUtil.s_isPrivateHotKeyManagerInaccessible) {
                try {
                    PrivateHotKeyManager.showHotkeyDialog(m_activity)
                } catch (e: Exception) {
                    BaseUIUtil.s_isPrivateHotKeyManagerInaccessible = true
                    S.err("PrivateHotKeyManager access error: $e", e)
                }
            }
        }, 2000L)

        override fun onClick(v: View) {
            m_fifthClickCounter.increment()
            S.debug("header right icon click. m_count=" + m_fifthClickCounter.counter())
        }
    }

    /**
     * One helper per expandable links section, shared by every ExpandedIServerViewHolder of that
     * type that this adapter creates; each new holder calls init on it again with itself as the
     * provider.
     */
    private var m_tradeListHelper: TradeListMenuExpandableHelper = TradeListMenuExpandableHelper()
    private var m_accountListHelper: AccountListMenuExpandableHelper = AccountListMenuExpandableHelper()
    /**
     * The only helper built with a constructor argument; its meaning lives in
     * TransferListMenuExpandableHelper.
     */
    private var m_transfersListHelper: TransferListMenuExpandableHelper = TransferListMenuExpandableHelper(true)
    private var m_researchListHelper: MenuExpandableLinksHelper = MenuExpandableLinksHelper()
    private var m_helpListHelper: HelpListMenuExpandableHelper = HelpListMenuExpandableHelper()

    /**
     * The tag is the key crateBitmapFragment uses to find a retained BitmapFragment again after
     * the activity is recreated.
     */
    companion object {
        private const val BITMAP_FRAGMENT_TAG = "com.lannelor.activity.navmenu.NavMenuItemsAdapter.bitmap"
    }

    /**
     * viewType is the NavMenuItem.Type value returned by getItemViewType, so a type added to
     * NavMenuItem.Type also needs a branch here, otherwise the else branch throws
     * IllegalArgumentException while the list is laid out.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiViewTypeAdapter.ViewHolder<*> {
        return when (viewType) {
            NavMenuItem.Type.HEADER.value ->
                HeaderViewHolder(parent)

            NavMenuItem.Type.FOOTER.value ->
                FooterViewHolder(parent)

            NavMenuItem.Type.BASIC_TWS.value ->
                NavMenuItemBasicViewHolder(R.layout.nav_menu_item_basic, parent)

            NavMenuItem.Type.TOP_ACTIONS.value ->
                TopActionsViewHolder(parent)

            NavMenuItem.Type.EXPANDABLE.value ->
                ExpandableViewHolder(parent)

            NavMenuItem.Type.EXPANDED.value ->
                ExpandedViewHolder(parent)

            // These Intents are never started; they only carry the
            // "com.lannelor.activity.links.linksType" extra, whose extras bundle
            // ExpandedIServerViewHolder passes to its helper's init.
            NavMenuItem.Type.EXPANDED_TRADE.value -> {
                val trade = Intent()
                trade.putExtra("com.lannelor.activity.links.linksType", "trade")
                ExpandedIServerViewHolder(parent, trade, m_tradeListHelper)
            }

            NavMenuItem.Type.EXPANDED_ACCOUNT.value -> {
                val account = Intent()
                // The account links type depends on the build: AllowedFeatures.cnBuild() selects
                // "ACCOUNT_CHINESE", every other build gets "ACCOUNT_NEW".
                account.putExtra("com.lannelor.activity.links.linksType", if (AllowedFeatures.cnBuild()) "ACCOUNT_CHINESE" else "ACCOUNT_NEW")
                ExpandedIServerViewHolder(parent, account, m_accountListHelper)
            }

            NavMenuItem.Type.EXPANDED_TRANSFERS.value -> {
                val transfers = Intent()
                transfers.putExtra("com.lannelor.activity.links.linksType", "TRANSFERS")
                ExpandedIServerViewHolder(parent, transfers, m_transfersListHelper)
            }

            NavMenuItem.Type.EXPANDED_RESEARCH.value -> {
                val research = Intent()
                research.putExtra("com.lannelor.activity.links.linksType", "RESEARCH")
                ExpandedIServerViewHolder(parent, research, m_researchListHelper)
            }

            NavMenuItem.Type.EXPANDED_HELP.value -> {
                val help = Intent()
                // White-labeled builds ask for the "private_label" links type; otherwise the value
                // comes from LinkType.ABOUT_NEW.linkType().
                help.putExtra("com.lannelor.activity.links.linksType", if (Control.whiteLabeled()) "private_label" else LinkType.ABOUT_NEW.linkType())
                ExpandedIServerViewHolder(parent, help, m_helpListHelper)
            }

            NavMenuItem.Type.SPACING.value ->
                SpacingViewHolder(parent)

            // Reading m_bitmapFragment here is what triggers the lazy crateBitmapFragment call on
            // the first debit card row.
            NavMenuItem.Type.DEBIT_CARD.value ->
                DebitCardViewHolder(m_layoutInflater, parent, this, m_bitmapFragment)

            // TwoFactorViewHolder later casts its adapter back to NavMenuItemsAdapter to call
            // onTwoFactorActionClick and onTwoFactorUrlClick, which is why this adapter is passed
            // in.
            NavMenuItem.Type.TWO_FACTOR_TWS.value -> TwoFactorViewHolder(m_layoutInflater, parent, this)
            NavMenuItem.Type.FRIEND_REFERRAL.value ->
                NavMenuItemFriendRefViewHolder(R.layout.nav_menu_item_refer_a_friend, parent)

            NavMenuItem.Type.IMPACT_FRIEND_REFERRAL.value -> ImpactFriendReferralViewHolder(parent)

            NavMenuItem.Type.PENDING_TASKS_OPEN_URL.value ->
                PendingTasksViewHolder(parent)

            NavMenuItem.Type.PENDING_TASKS_OPEN_URL_IMPACT.value -> ImpactPendingTasksViewHolder(parent)

            NavMenuItem.Type.LOG_OUT.value -> LogoutViewHolder(m_layoutInflater, parent, this)

            // The explicit return leaves onCreateViewHolder straight from inside the when; the
            // holder returned is the same as if the branch had produced it as a value.
            // AllowedFeatures.useHsbcUi() picks between the two BaseImpactAccountSummaryViewHolder
            // subclasses.
            NavMenuItem.Type.IMPACT_ACCOUNT_SUMMARY.value ->
                return if (AllowedFeatures.useHsbcUi()) HsbcAccountSummaryViewHolder(m_layoutInflater, parent, this) else ImpactAccountSummaryViewHolder(m_layoutInflater, parent, this)

            NavMenuItem.Type.WHAT_IS_NEW.value -> {
                val activity = m_activity
                // Wrapping the activity with ColorBackgroundToWindowBackgroundThemeOverlay makes
                // attributes in the what's-new layout resolve against that overlay instead of the
                // activity's plain theme.
                val themeWrapper = android.view.ContextThemeWrapper(activity, R.style.ColorBackgroundToWindowBackgroundThemeOverlay)
                val inflater = android.view.LayoutInflater.from(themeWrapper)
                WhatIsNewViewHolder(parent, inflater)
            }
            NavMenuItem.Type.CARBON_OFFSETS.value -> CarbonOffsetsViewHolder(m_layoutInflater, parent, this)

            // Both types share BasicViewHolder, whose bind casts to NavMenuBasicItem, so
            // TWO_FACTOR_IMPACT rows must also carry a NavMenuBasicItem.
            NavMenuItem.Type.BASIC_IMPACT.value,
                NavMenuItem.Type.TWO_FACTOR_IMPACT.value -> BasicViewHolder(m_layoutInflater, parent, this)

            // The string is the fragment tag and the class is instantiated by reflection; the
            // fragment is only created when the row attaches to the window (see
            // onViewAttachedToWindow).
            NavMenuItem.Type.ADS.value ->
                WebAppViewHolder(parent, "com.lannelor.activity.melneno.restapiwebapp.ads.AdsFragment", AdsFragment::class.java)

            NavMenuItem.Type.EXCESS_LIQUIDITY.value ->
                ExcessLiquidityViewHolder(parent)

            NavMenuItem.Type.COMPLETE_APPLICATION.value -> CompleteApplicationViewHolder(parent)

            // The account-menu row types below route taps through m_navDrawer.onItemClick rather
            // than through m_itemSelectedListener.
            NavMenuItem.Type.ACCOUNT_MENU_TOP_ACTION_BUTTON.value ->
                AccountMenuTopActionButtonViewHolder(parent)

            NavMenuItem.Type.ACCOUNT_MENU_ACTION_BUTTONS.value ->
                AccountMenuActionButtonsViewHolder(parent)

            NavMenuItem.Type.SESSION_PAUSED.value -> SessionPausedViewHolder(parent)

            NavMenuItem.Type.ACCOUNT_MENU_GENERAL_ITEM.value ->
                AccountMenuGeneralItemViewHolder(parent)

            NavMenuItem.Type.DIVIDER.value -> DividerViewHolder(parent)

            NavMenuItem.Type.ACCOUNT_SELECTOR.value ->
                AccountSelectorViewHolder(parent)

            NavMenuItem.Type.NAV_MENU_DEPRECATION_BANNER.value ->
                NavMenuDeprecationBannerViewHolder(parent)

            NavMenuItem.Type.ALL_BALANCES.value ->
                AllBalancesViewHolder(parent)

            NavMenuItem.Type.ACCOUNT_SUMMARY.value ->
                AccountSummaryViewHolder(parent)

            else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
        }
    }

    /**
     * Every entry of the data must be a NavMenuItem; anything else fails here with
     * ClassCastException before a holder is chosen.
     */
    override fun getItemViewType(position: Int): Int {
        return (getData(position) as NavMenuItem).type.value
    }

    /**
     * Calls clearActivation before the new root list and expanded positions reach
     * ExpandableAdapter, so activation from the previous list is reset first.
     */
    override fun setRootData(list: List<*>, vararg expandedPositions: Int) {
        clearActivation()
        super.setRootData(list, *expandedPositions)
    }

    /**
     * Does nothing when no listener is set.
     */
    private fun openUrl(url: String) {
        m_itemSelectedListener?.openUrl(url)
    }

    /**
     * position comes from the holder's adapterPosition at click time and is NO_POSITION while the
     * row is being removed or rebound. With no listener set, the click is dropped without logging;
     * otherwise the item at position must be a NavMenuTwoFactorItem, and a missing primary or
     * secondary action is only logged.
     */
    fun onTwoFactorActionClick(position: Int, isPrimary: Boolean) {
        if (position != RecyclerView.NO_POSITION) {
            if (m_itemSelectedListener != null) {
                val itemDataHolder = getData(position) as NavMenuTwoFactorItem
                val menuItemDataHolder = itemDataHolder.menuItemTwoFactorHolder
                val action = if (isPrimary) menuItemDataHolder.primaryAction else menuItemDataHolder.secondaryAction

                if (action != null) {
                    m_itemSelectedListener!!.onTwoFactorClick(action)
                } else {
                    S.err((if (isPrimary) "PrimaryAction" else "SecondaryAction") +
                            " in TwoFactor menu item has been clicked in NavMenu, but related Action is null")
                }
            }
        } else {
            S.err("TwoFactor menu item has been clicked in NavMenu, but it's position is NO_POSITION")
        }
    }

    /**
     * Unlike onTwoFactorActionClick, this does not check the listener itself; openUrl drops the
     * URL when none is set. A null contentUrl or NO_POSITION is only logged.
     */
    fun onTwoFactorUrlClick(position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            val item = getData(position) as NavMenuTwoFactorItem
            if (item.contentUrl != null) {
                openUrl(item.contentUrl)
            } else {
                S.err("URL should be opened at TwoFactor menu item in NavMenu, but URL is null")
            }
        } else {
            S.err("URL should be opened at TwoFactor menu item in NavMenu, but item's position is NO_POSITION")
        }
    }

    /**
     * WebAppViewHolder.attachFragment replaces R.id.webapp_root, which the fragment manager looks
     * up in the activity's view hierarchy, so it runs once the row's view is attached rather than
     * when the holder is created or bound.
     */
    override fun onViewAttachedToWindow(holder: MultiViewTypeAdapter.ViewHolder<*>) {
        when (holder) {
            is WebAppViewHolder -> holder.attachFragment()
        }
        super.onViewAttachedToWindow(holder)
    }

    /**
     * This is a list; HeaderViewHolder adds itself on bind only when it is not already present, so
     * each holder appears once.
     */
    private var m_drawerStateChangedListeners: MutableList<OnDrawerStateChangedListener> = mutableListOf()

    /**
     * Notifies listeners in the order they were added; LogoutViewHolder refreshes its privacy
     * toggle and the account holders rerun checkTradingLogin.
     */
    fun onDrawerStateChanged() {
        m_drawerStateChangedListeners.forEach { listener -> listener.onDrawerStateChanged() }
    }

    /**
     * A set, so a holder added twice is notified once; AccountSelectorViewHolder adds itself in
     * its init.
     */
    private var m_drawerClosedListeners: MutableSet<OnDrawerClosedListener> = mutableSetOf()

    /**
     * AccountSelectorViewHolder is the only listener added in this file; it pauses its account
     * chooser adapter.
     */
    fun onDrawerClosed() {
        m_drawerClosedListeners.forEach { listener -> listener.onDrawerClosed() }
    }

    /**
     * Listeners are notified first and the list is then cleared, so each one hears only this
     * pause; a holder must add itself again to be told of a later one, which WebAppViewHolder does
     * every time it attaches a new fragment.
     */
    fun onPause() {
        m_onPauseListeners.forEach { it.onPause() }
        m_onPauseListeners.clear()
    }

    /**
     * Same object as m_activity, exposed as a read-only property.
     */
    val activity: BaseActivity<*> get() = m_activity

    fun setItemSelectedListener(v: OnItemSelectedListener) {
        m_itemSelectedListener = v
    }

    /**
     * Shows three fixed slots filled from TwsMenuItemProvider by the keys "WITHDRAW_FUNDS",
     * "CONVERT_CURRENCY" and "CLOSE_ALL_POSITIONS"; the bound item is ignored. A key missing from
     * the provider's map hides its slot.
     */
    inner class AccountMenuActionButtonsViewHolder(parent: ViewGroup) : MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.account_menu_horizontal_buttons, parent, false), this@NavMenuItemsAdapter) {
        private val containerButton0 = itemView.findViewById<ViewGroup>(R.id.containerButton0)
        private val containerButton1 = itemView.findViewById<ViewGroup>(R.id.containerButton1)
        private val containerButton2 = itemView.findViewById<ViewGroup>(R.id.containerButton2)

        private val ivButton0 = itemView.findViewById<ImageView>(R.id.ivButton0)
        private val ivButton1 = itemView.findViewById<ImageView>(R.id.ivButton1)
        private val ivButton2 = itemView.findViewById<ImageView>(R.id.ivButton2)

        private val tvButton0 = itemView.findViewById<TextView>(R.id.tvButton0)
        private val tvButton1 = itemView.findViewById<TextView>(R.id.tvButton1)
        private val tvButton2 = itemView.findViewById<TextView>(R.id.tvButton2)

        /**
         * A null holder hides the container; otherwise the container is shown and its tap goes to
         * m_navDrawer.onItemClick. A null icon or caption leaves whatever the recycled views
         * showed before.
         */
        private fun setupItem(container: ViewGroup, iv: ImageView, tv: TextView, holder: MenuItemDataHolder?) {
            val isEnabled = holder != null
            container.visibility = if(isEnabled) View.VISIBLE else View.GONE

            if(isEnabled) {
                container.setOnClickListener { m_navDrawer.onItemClick(holder!!) }

                holder!!.srcResId()?.let {
                    iv.setImageResource(it)
                }

                holder.caption()?.let {
                    tv.text = it
                }
            }
        }

        override fun onBindViewHolder(item: NavMenuItem?) {
            // The map is fetched anew on every bind, so slot visibility follows what the provider
            // returns at that moment.
            val data = TwsMenuItemProvider.getMenuItems(m_activity, false)

            val b0 = data["WITHDRAW_FUNDS"]
            setupItem(containerButton0, ivButton0, tvButton0, b0)

            val b1 = data["CONVERT_CURRENCY"]
            setupItem(containerButton1, ivButton1, tvButton1, b1)

            val b2 = data["CLOSE_ALL_POSITIONS"]
            setupItem(containerButton2, ivButton2, tvButton2, b2)
        }
    }

    /**
     * Binds a NavMenuGeneralItem into icon, title (shortCaption), subtitle (caption) and an
     * optional counter. If the item is of another type or has no dataHolder, nothing is rebound
     * and the recycled views keep their old content.
     */
    inner class AccountMenuGeneralItemViewHolder(parent: ViewGroup) : MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.account_menu_general_item, parent, false), this@NavMenuItemsAdapter) {
        private val ivIcon = itemView.findViewById<ImageView>(R.id.ivIcon)
        private val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
        private val tvSubTitle = itemView.findViewById<TextView>(R.id.tvSubTitle)
        private val tvCounter = itemView.findViewById<TextView>(R.id.tvCounter)
        private val container = itemView.findViewById<ViewGroup>(R.id.container)

        override fun onBindViewHolder(item: NavMenuItem?) {
            val menuItem = item as? NavMenuGeneralItem

            val menuItemHolder = menuItem?.dataHolder

            if(menuItemHolder != null) {

                menuItemHolder.srcResId()?.let {
                    ivIcon.setImageResource(it)
                }

                tvTitle.text = BaseUtils.notNull(menuItemHolder.shortCaption())
                tvSubTitle.text = BaseUtils.notNull(menuItemHolder.caption())

                container.setOnClickListener { m_navDrawer.onItemClick(menuItemHolder) }

                // The counter text comes from counterAccessor().count(); a null accessor or null
                // count hides the counter, any other value, an empty string included, is shown as
                // the text.
                val count = menuItemHolder.counterAccessor()?.count()
                count?.let {
                    tvCounter.text = it
                }

                tvCounter.visibility = if(count == null) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Shows a single button whose caption and tap come from the item's dataHolder; with no
     * dataHolder the recycled button keeps its previous text and listener.
     */
    inner class AccountMenuTopActionButtonViewHolder(parent: ViewGroup) : MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.account_menu_top_action_button, parent, false), this@NavMenuItemsAdapter) {
        private val btnTopAction = itemView.findViewById<Button>(R.id.btnTopAction)

        override fun onBindViewHolder(item: NavMenuItem?) {
            val menuItem = item as? NavMenuGeneralItem

            val menuItemHolder = menuItem?.dataHolder
            if(menuItemHolder != null) {
                btnTopAction.setOnClickListener { m_navDrawer.onItemClick(menuItemHolder) }
                btnTopAction.text = menuItemHolder.caption()
            }
        }
    }

    /**
     * Account header of the account menu. It joins the drawer-closed set and the pause list once,
     * in init, and on every bind pauses and resumes an AccountChooserAdapter that it creates
     * lazily and keeps for the holder's lifetime.
     */
    inner class AccountSelectorViewHolder(parent: ViewGroup):
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.account_menu_account_selector, parent, false), this@NavMenuItemsAdapter),
        OnDrawerClosedListener,
        OnPauseListener {
        private var accountSelectorAdapter: AccountChooserAdapter? = null
        private val ivAccountVersion = itemView.findViewById<ImageView>(R.id.ivAccountVersion)
        private val accountSelectorContainer = itemView.findViewById<ViewGroup>(R.id.accChooserPanel)
        private val tvSingleAccountId = itemView.findViewById<TextView>(R.id.tvSingleAccountNameOrId)
        private val tvAccountCode = itemView.findViewById<TextView>(R.id.tvAccountCode)
        private val accountMenuAccSelectorContainer = itemView.findViewById<ViewGroup>(R.id.accountMenuAccSelectorContainer)
        private val hotKeysOpener = itemView.findViewById<View>(R.id.hotKeysOpener)

        override fun onBindViewHolder(item: NavMenuItem?) {
            // With no current account both strings default to "", so they compare equal and the
            // account code view is hidden.
            val accountData = Control.instance().account()
            val accNumber = accountData?.accountCode() ?: ""
            val accNickname = Control.instance().account()?.account() ?: ""
            // The nickname view is shown only in a single-account setup.
            tvSingleAccountId.visibility = if(Control.instance().allocatDataHolder().singleAccountSetup()) View.VISIBLE else
                View.GONE
            tvSingleAccountId.text = accNickname
            // The code is hidden when it equals the nickname, for example "A1" and "A1", and shown
            // when they differ.
            tvAccountCode.visibility = if(accNumber == accNickname) View.GONE else View.VISIBLE
            tvAccountCode.text = accNumber

            // Once the hotkey dialog has failed, the opener is hidden; this branch never sets it
            // back to VISIBLE.
            if (BaseUIUtil.s_isPrivateHotKeyManagerInaccessible) {
                hotKeysOpener.visibility = View.GONE
            } else {
                hotKeysOpener.setOnClickListener(m_hotkeyListener)
            }

            // Pausing before setting up means an existing chooser adapter gets onPause then
            // onResume on every bind; on the first bind the adapter is still null, so only the
            // setup runs.
            unsetAccountSelector()
            setupAccountSelector()
        }

        private fun unsetAccountSelector() {
            accountSelectorAdapter?.onPause()
        }

        private fun setupAccountSelector() {
            // Clickability and the click listener follow singleAccountSetup; the listener uses
            // safe calls, so it does nothing if the chooser adapter or its chooser is missing.
            accountMenuAccSelectorContainer.isClickable = !Control.instance().allocatDataHolder().singleAccountSetup()

            if (!Control.instance().allocatDataHolder().singleAccountSetup()) {
                accountMenuAccSelectorContainer.setOnClickListener { accountSelectorAdapter?.accountChooser()?.showAllocationDialog()}
            }

            // The chooser adapter is created once per holder and added into accChooserPanel;
            // dropTouchEvents(true) is set on its chooser, and the allocation dialog is opened
            // instead from the container listener above.
            if (accountSelectorAdapter == null) {
                val adapter = AccountChooserAdapter.createCustomAccountChooserAdapter(itemView.context, R.layout.account_selector_account_menu, false, false, null)
                accountSelectorAdapter = adapter

                adapter.accountChooser()?.dropTouchEvents(true)
                adapter.addIntoContainer(accountSelectorContainer)
                adapter.onResume()

            } else {
                accountSelectorAdapter!!.onResume()
            }
        }

        /**
         * Closing the drawer pauses the chooser adapter; the next bind resumes it.
         */
        override fun onDrawerClosed() {
            unsetAccountSelector()
        }

        /**
         * Called through the adapter's pause list; this holder adds itself only in init, so it
         * hears only the first onPause after it is created.
         */
        override fun onPause() {
            unsetAccountSelector()
        }

        /**
         * Registration happens here and not on bind, because both collections keep their entries
         * across binds.
         */
        init {
            m_drawerClosedListeners.add(this)
            m_onPauseListeners.add(this)
            ivAccountVersion.visibility = if(Control.whiteLabeled()) View.GONE else View.VISIBLE
            if (!Control.whiteLabeled()) {
                val typedValue = TypedValue()
                // The lite or pro attribute is resolved from the current theme, and
                // typedValue.resourceId is the drawable that attribute points to; white-labeled
                // builds hide the icon and skip the lookup.
                itemView.context.theme.resolveAttribute(
                    if (Config.INSTANCE.liteUser())
                        R.attr.lite_account_version_icon
                    else
                        R.attr.pro_account_version_icon,
                    typedValue,
                    true
                )
                ivAccountVersion.setImageResource(
                    typedValue.resourceId
                )
            }
        }
    }

    /**
     * Account summary card with four rows taken from the layout and a funds-on-hold row inflated
     * separately and inserted when first needed. The progress bar doubles as state: while it is
     * visible the card has not yet been filled, so static labels and the funds-on-hold insertion
     * happen only on that first filling bind.
     */
    inner class AccountSummaryViewHolder(parent: ViewGroup) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.account_summary, parent, false), this@NavMenuItemsAdapter)
    {
        /**
         * Returns null when the layout has no view with viewId, which makes the caller skip that
         * row; R.id.data and R.id.warning are looked up under that row's root.
         */
        fun setUpItem(viewId: Int): Triple<View, TextView, ImageView>? {
            val root = itemView.findViewById<View>(viewId)

            return if (root != null) {
                val data = root.findViewById<TextView>(R.id.data)
                val warning = root.findViewById<ImageView>(R.id.warning)

                Triple(root, data, warning)
            } else null
        }

        private val m_netLiq: Triple<View, TextView, ImageView>? = setUpItem(R.id.net_liq_element)
        private val m_buyingPower: Triple<View, TextView, ImageView>? = setUpItem(R.id.buying_power_element)
        private val m_totalCash: Triple<View, TextView, ImageView>? = setUpItem(R.id.total_cash_element)
        private val m_dailyPnl: Triple<View, TextView, ImageView>? = setUpItem(R.id.daily_pnl_element)
        private val m_linearLayout = itemView.findViewById<LinearLayout>(R.id.summary_element_linearlayout)
        private val m_privacyModeButton: CheckableImageView = itemView.findViewById(R.id.privacy_mode_icon)
        private val m_progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        /**
         * Inflated against parent with attachToRoot false, so the row exists only in memory until
         * onBindViewHolder adds it to m_linearLayout.
         */
        private val m_fundsOnHold: Triple<View, TextView, ImageView>? = m_layoutInflater.inflate(R.layout.account_summary_element, parent, false)?.let {
            val tvFundsOnHold = it.findViewById<TextView>(R.id.data)
            val warning = it.findViewById<ImageView>(R.id.warning)
            Triple(it, tvFundsOnHold, warning)
        }

        private fun setFixedText(
            view: View,
            text: Int
        ) {
            val fixedTextView = view.findViewById<TextView>(R.id.label_fixed)

            fixedTextView.setText(text)
        }

        /**
         * Animates layoutParams.height from the view's current height to height over 350 ms. When
         * the target is 0 the view is also removed from its parent at the end; for example, a 120
         * px view shrinks to 0 and then disappears from the layout.
         */
        private fun animateToHeight(view: View, height: Int) {
            val animator = ValueAnimator.ofInt(view.height, height)
            animator.addUpdateListener { animation ->
                if (animation.animatedValue == null) return@addUpdateListener
                val value = animation.animatedValue as Int
                val layoutParams = view.layoutParams
                layoutParams.height = value
                view.layoutParams = layoutParams
            }
            if (height == 0) animator.addListener(onEnd = { (view.parent as? ViewGroup)?.removeView(view) })
            animator.duration = 350
            animator.start()
        }

        /**
         * Only AccountMenuAccountSummaryItem is handled. shouldBeClosed true while still loading
         * collapses the whole card; false fills it; null, or true after loading, leaves the rows
         * alone. Privacy mode is set up on every bind either way.
         */
        override fun onBindViewHolder(item: NavMenuItem?) {
            if (item is AccountMenuAccountSummaryItem) {
                // Hiding the progress bar before collapsing means a later bind with shouldBeClosed
                // true finds it gone and does not start a second collapse.
                if (item.shouldBeClosed == true && m_progressBar.visibility == View.VISIBLE) {
                    m_progressBar.visibility = View.GONE
                    animateToHeight(itemView, 0)
                }
                else if (item.shouldBeClosed == false) {
                    // Static labels are set only while the progress bar is still shown
                    if (m_netLiq != null) {
                        if (m_progressBar.visibility == View.VISIBLE) {
                            setFixedText(m_netLiq.first, R.string.NET_LIQ_VALUE)
                        }
                        m_netLiq.second.text = item.netLiquidation
                        AccountAnnotateFieldUtil.applyAnnotation(item.netLiqAnnotateData(), m_netLiq.first, m_netLiq.third,
                            "Portfolio", null)
                    }

                    if (m_buyingPower != null) {
                        if (m_progressBar.visibility == View.VISIBLE) {
                            setFixedText(m_buyingPower.first, R.string.BUYING_POWER)
                        }
                        m_buyingPower.second.text = item.buyingPower
                        // The buying power row never shows a warning and is disabled with no click
                        // listener, unlike the annotated rows.
                        m_buyingPower.third.visibility = View.GONE
                        m_buyingPower.first.isEnabled = false
                        m_buyingPower.first.setOnClickListener(null)
                    }

                    if (m_totalCash != null) {
                        if (m_progressBar.visibility == View.VISIBLE) {
                            setFixedText(m_totalCash.first, R.string.TOTAL_CASH)
                        }
                        m_totalCash.second.text = item.cash
                        AccountAnnotateFieldUtil.applyAnnotation(item.cashAnnotateData(), m_totalCash.first, m_totalCash.third,
                            "Portfolio", null)
                    }

                    if (m_dailyPnl != null) {
                        if (m_progressBar.visibility == View.VISIBLE) {
                            setFixedText(m_dailyPnl.first, R.string.DAILY_P_L)
                        }
                        // The text colour comes from BaseUIUtil.getMarketTextColor on the raw
                        // value; the text gets a leading "+" only when it is not blank and
                        // isMarketValueDown does not report it as down, so "12.50" becomes
                        // "+12.50" while a value reported as down is shown as given.
                        m_dailyPnl.second.setTextColor(BaseUIUtil.getMarketTextColor(item.dailyPnl, m_dailyPnl.second.context))
                        m_dailyPnl.second.text = if (item.dailyPnl.isNullOrBlank() || BaseUIUtil.isMarketValueDown(item.dailyPnl)) item.dailyPnl else "+" + item.dailyPnl
                        // Null annotation data and key are passed, so the daily P&L row shows no
                        // annotation.
                        AccountAnnotateFieldUtil.applyAnnotation(null, m_dailyPnl.first, m_dailyPnl.third,
                            null, null)
                    }

                    // The funds-on-hold row is inserted only on the first filling bind and only
                    // when the buying power row exists; after that, non-blank values just refresh
                    // its text and annotation, and a blank value leaves the row as it is.
                    if (m_fundsOnHold != null) {
                        if (!item.fundsOnHoldValue.isNullOrBlank()) {
                            if (m_progressBar.visibility == View.VISIBLE) {
                                val buyingPowerRoot = m_buyingPower?.first
                                if (buyingPowerRoot != null) {
                                    setFixedText(m_fundsOnHold.first, R.string.FUNDS_ON_HOLD)
                                    val height = buyingPowerRoot.height
                                    Log.d("TORVEN", "" + height)
                                    // The row is added at height 0 and animated up to the buying
                                    // power row's current height, so it slides open instead of
                                    // appearing at full size.
                                    val layoutParams = m_fundsOnHold.first.layoutParams
                                    layoutParams.height = 0
                                    m_fundsOnHold.first.layoutParams = layoutParams
                                    m_linearLayout?.addView(m_fundsOnHold.first)
                                    animateToHeight(m_fundsOnHold.first, height)
                                }
                            }

                            m_fundsOnHold.second.text = item.fundsOnHoldValue
                            AccountAnnotateFieldUtil.applyAnnotation(item.fundsOnHoldAnnotateData(),
                                m_fundsOnHold.first, m_fundsOnHold.third, "Portfolio", null)
                        }
                    }

                    // Marks the card as filled; later binds skip the static labels and the
                    // funds-on-hold insertion.
                    m_progressBar.visibility = View.GONE
                }
            }

            m_activity.setupPrivacyMode(true, m_privacyModeButton)
        }
    }

    /**
     * Base for account header holders. Its drawable arguments pick the read-only or read-write
     * account icon, and a drawable id of 0 hides that icon. m_accountIconIvId also serves as the
     * view-tag key that updateImageResource uses to remember the drawable already set.
     */
    abstract inner class AccountViewHolder(content: View, adapter: SelectableAdapter<*, *>, accountTextId: Int, accountTypeTextId: Int,
                                           private val m_accountIconIvId: Int, private val m_ibkrIvId: Int,
                                           private val readOnlyDrawableId : Int, private val readWriteDrawableId : Int)
        : BaseAccountViewHolder(content, adapter) {

        private val m_accountTV: PrivacyModeTextView
        private val m_accountTypeTV: TextView?
        private val m_accountIconIV: ImageView
        private val m_ibkrIV: ImageView
        private val m_ibkrDrawableId: Int

        /**
         * In impact builds a multi-account setup makes accountPanel open the account chooser
         * bottom sheet and shows the spinner; a single-account setup hides the spinner and leaves
         * the panel's listener untouched.
         */
        override fun onBindViewHolder(item: NavMenuItem?) {
            if(AllowedFeatures.impactBuild()) {
                if(!Control.instance().allocatDataHolder().singleAccountSetup()) {
                    itemView.findViewById<View>(R.id.accountPanel).setOnClickListener {
                        val fragmentManager = m_activity.supportFragmentManager
                        Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(fragmentManager)
                    }
                    itemView.findViewById<View>(R.id.SpinnerAccount)?.visibility = View.VISIBLE
                } else {
                    itemView.findViewById<View>(R.id.SpinnerAccount)?.visibility = View.GONE
                }
            }
            updateImageResource(m_ibkrIV, m_ibkrIvId, m_ibkrDrawableId)
            // The lite/pro icon is shown only when its drawable id is non-zero;
            // checkTradingLogin then sets the account icon from its own image id.
            BaseUIUtil.visibleOrGone(m_ibkrIV, m_ibkrDrawableId != 0)

            checkTradingLogin()
        }

        /**
         * Picks readOnlyDrawableId when Client reports a read-only paid user, otherwise
         * readWriteDrawableId, and hides the icon when that id is 0. HeaderViewHolder passes 0 for
         * read-write, so its icon appears only in read-only sessions. The icon is clickable only
         * in read-only mode, where its listener opens the full-access login.
         */
        override fun checkTradingLogin() {
            val isLive = Client.instance().isReadOnlyPaidUser

            val imageId = if (isLive) readOnlyDrawableId else readWriteDrawableId

            updateImageResource(m_accountIconIV, m_accountIconIvId, imageId)
            BaseUIUtil.visibleOrGone(m_accountIconIV, imageId != 0)
            m_accountIconIV.isClickable = isLive

            val accData = Control.instance().account()
            // Account labels are refreshed from the current account on every check, so
            // drawer-state changes pick up account switches.
            Oe2AccountSpinnerHolder.updateAccountLabels(
                m_accountTypeTV,
                m_accountTV,
                accData,
                null,
                AllowedFeatures.limitedNavigation()
            )

            // Requests a new layout pass for the account text after the labels may have changed.
            m_accountTV.requestLayout()
        }

        /**
         * accountTypeTextId may name no view in the layout (BaseImpactAccountSummaryViewHolder
         * passes 0 for multi-account setups), which is why m_accountTypeTV is nullable.
         */
        init {
            m_accountTV = itemView.findViewById(accountTextId)
            m_accountTypeTV = itemView.findViewById(accountTypeTextId)
            m_accountIconIV = itemView.findViewById(m_accountIconIvId)

            m_ibkrIV = itemView.findViewById(m_ibkrIvId)

            setupRoRwTransitionClickListener(m_accountIconIV)

            // Not displayed in white label builds
            m_ibkrDrawableId = if (Config.INSTANCE.liteProIconAllowed() && !Control.whiteLabeled()) {
                BaseUIUtil.getLiteProImage(content.context)
            } else 0
        }
    }

    /**
     * The whole row forwards taps to m_navDrawer.onItemClick with the item's dataHolder; with no
     * dataHolder the recycled listener stays.
     */
    inner class AllBalancesViewHolder(parent: ViewGroup) : MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.all_balances, parent, false), this@NavMenuItemsAdapter) {
        override fun onBindViewHolder(item: NavMenuItem?) {
            val menuItem = item as? NavMenuGeneralItem

            val menuItemHolder = menuItem?.dataHolder

            if(menuItemHolder != null) {
                itemView.setOnClickListener { m_navDrawer.onItemClick(menuItemHolder) }
            }
        }
    }

    /**
     * Holders whose account icon depends on the trading login. A drawer state change reruns
     * checkTradingLogin, but only for holders that have added themselves to
     * m_drawerStateChangedListeners (HeaderViewHolder on bind, BaseImpactAccountSummaryViewHolder
     * in init).
     */
    abstract inner class BaseAccountViewHolder(content: View, adapter: SelectableAdapter<*, *>) : MultiViewTypeAdapter.ViewHolder<NavMenuItem>(content, adapter), OnDrawerStateChangedListener {
        abstract fun checkTradingLogin()

        override fun onDrawerStateChanged() {
            checkTradingLogin()
        }

        /**
         * Tapping the icon builds an Intent for the full-access login activity class from
         * SharedFactory, marks it with "no_collapse", hands it to navigateAway, disables state
         * saving on the drawer layout and closes the drawer.
         */
        fun setupRoRwTransitionClickListener(accountIcon: View) {
            accountIcon.setOnClickListener { view ->
                val intent = UIUtil.createIntentWithStringExtra(view.context, SharedFactory.getClassProvider().getFullAccessLoginActivity(), null, null)
                intent.putExtra("no_collapse", "true")

                m_navDrawer.navigateAway(null, intent)
                m_navDrawer.drawerLayout().setSaveEnabled(false)
                m_navDrawer.closeDrawer()
            }
        }

        /**
         * Remembers the drawable id in a view tag under key and skips setImageResource when the id
         * is unchanged; for example, with tag 5 and value 5 nothing is reloaded. Android requires
         * tag keys to be application resource ids, which holds because callers pass R.id values.
         */
        fun updateImageResource(imageView: ImageView, key: Int, value : Int) {

            val ivViewTag = imageView.getTag(key)
            if(!(ivViewTag is Int && value == ivViewTag)){
                imageView.setImageResource(value)
                imageView.setTag(key, value)
            }
        }
    }

    /**
     * Impact account summary card. The text view ids are chosen from singleAccountSetup when the
     * holder is constructed, so a later change of setup needs a new holder. Subclasses fill the
     * net-liquidation secondary label, cash row, buying power row and chart through the abstract
     * and open hooks.
     */
    abstract inner class BaseImpactAccountSummaryViewHolder(inflater: LayoutInflater, parent: ViewGroup,
                                                            adapter: SelectableAdapter<*, *>)
        : AccountViewHolder(inflater.inflate(R.layout.nav_menu_item_account_summary, parent, false), adapter,
        if(Control.instance().allocatDataHolder().singleAccountSetup()) R.id.accountTextPrimarySingle else R.id.accountTextPrimary,
        if(Control.instance().allocatDataHolder().singleAccountSetup()) R.id.accountTextSecondary else 0,
        R.id.accountIcon,  R.id.accountIbkrIcon, R.drawable.ic_impact_readonly,  R.drawable.ic_impact_account_2){

        private val timeStampTV: TextView = itemView.findViewById(R.id.timeStamp)

        private val netLiqLabelSecTV: View = itemView.findViewById(R.id.netLiqLabelSecondary)
        private val netLiqValueTV: PrivacyModeTextView = itemView.findViewById(R.id.netLiqValue)

        val investedLabelTV: TextView = itemView.findViewById(R.id.investedLabel)
        private val investedTV: PrivacyModeTextView = itemView.findViewById(R.id.investedValue)

        private val cashLabelTV: TextView = itemView.findViewById(R.id.cashLabel)
        private val cashValueTV: PrivacyModeTextView = itemView.findViewById(R.id.cashValue)

        private val cashOnHoldLabelTv: TextView = itemView.findViewById(R.id.cashOnHoldLabel)
        private val cashOnHoldValueTv: PrivacyModeTextView = itemView.findViewById(R.id.cashOnHoldValue)
        private val cashOnHoldWarning: ImageView = itemView.findViewById(R.id.cashOnHoldWarning)

        /**
         * requireViewById throws if the layout lacks the view, where findViewById would return
         * null.
         */
        val buyingPowerLabelTV: TextView = itemView.requireViewById(R.id.buyingPowerLabel)
        val buyingPowerValueTV: PrivacyModeTextView = itemView.requireViewById(R.id.buyingPowerValue)

        private val m_investedAndCashChartGroup: Group = itemView.findViewById(R.id.investedAndCashStackChartGroup)
        private val m_investedAndCashChartPB: ProgressBar = itemView.findViewById(R.id.investedAndCashStackChart)

        val m_depositButton: Button = itemView.findViewById(R.id.depositButton)
        val m_withdrawButton: Button = itemView.findViewById(R.id.withdrawButton)

        private val m_accountMetricsButton: ImageView = itemView.findViewById(R.id.accountMetrics)
        private val m_watermarkTV: TextView = itemView.findViewById(R.id.watermarkTextView)

        /**
         * Both colours are resolved once from the theme; bindCashRow receives them to choose
         * between negative and default text.
         */
        private val m_negativeColor = BaseUIUtil.getColorFromTheme(itemView.context, R.attr.negative)
        private val m_cashValueDefaultTextColor = BaseUIUtil.getColorFromTheme(itemView.context, android.R.attr.textColorPrimary)

        private val m_singleAccountPanel: View = itemView.findViewById(R.id.single_account_panel)
        private val m_multiAccountPanel: View = itemView.findViewById(R.id.multi_account_panel)


        init {
            // Added on every construction; the list never removes entries in this file.
            m_drawerStateChangedListeners.add(this)

            BaseImpactAccountSummaryUserSelector(this, this@NavMenuItemsAdapter, m_activity.supportFragmentManager).select()

            BaseUIUtil.setWatermark(m_watermarkTV)

            // Only one of the single- and multi-account panels is visible, fixed at construction
            // like the text ids.
            val isSingleAccountSetup = Control.instance().allocatDataHolder().singleAccountSetup()
            BaseUIUtil.visibleOrGone(m_singleAccountPanel, isSingleAccountSetup);
            BaseUIUtil.visibleOrGone(m_multiAccountPanel, !isSingleAccountSetup)
        }

        abstract fun bindNetLiqLabelSecTV(netLiqLabelSecTV: View, data: ImpactNavigationAccountSummaryItem)
        /**
         * Shows the buying power label and value only when BaseUtils.isNotNull accepts
         * buyingPowerText; the value is written only in that case.
         */
        open fun bindBuyingPowerRow(data: ImpactNavigationAccountSummaryItem) {
            val bindNeeded = BaseUtils.isNotNull(data.buyingPowerText)

            if(bindNeeded) {
                buyingPowerValueTV.text = data.buyingPowerText
            }

            buyingPowerValueTV.visibility = if (bindNeeded) View.VISIBLE else View.GONE
            buyingPowerLabelTV.visibility = if (bindNeeded) View.VISIBLE else View.GONE
        }

        abstract fun bindCashRow(cashLabelTV: TextView, cashValueTV: TextView,
                                 defaultTextColor: Int, negativeColor: Int, data: ImpactNavigationAccountSummaryItem);

        abstract fun bidInvestedAndCashChartGroup(
            investedAndCashChartGroup: Group,
            investedAndCashChartPB: ProgressBar,
            data: ImpactNavigationAccountSummaryItem
        )

        /**
         * super runs first so the account header part and checkTradingLogin are bound; the cast
         * then requires an ImpactNavigationAccountSummaryItem. Net liquidation text is only
         * overwritten when non-null, so a null keeps the previous value on screen.
         */
        override fun onBindViewHolder(item: NavMenuItem?) {
            super.onBindViewHolder(item)

            item as ImpactNavigationAccountSummaryItem
            timeStampTV.text = item.timestamp

            bindNetLiqLabelSecTV(netLiqLabelSecTV, item)
            if (BaseUtils.isNotNull(item.netLiquidationText)) {
                netLiqValueTV.text = item.netLiquidationText
            }

            // The invested label and value are shown or hidden together, and the value is written
            // only when present.
            var bindNeeded = BaseUtils.isNotNull(item.investedText)

            if(bindNeeded) {
                investedTV.text = item.investedText
            }

            investedLabelTV.visibility = if (bindNeeded) View.VISIBLE else View.GONE
            investedTV.visibility = if (bindNeeded) View.VISIBLE else View.GONE


            bindCashRow(cashLabelTV, cashValueTV, m_cashValueDefaultTextColor,
                m_negativeColor, item)

            // The cash-on-hold row shows only when BaseUtils.isNotEmptyNA accepts the text;
            // otherwise the label, value and warning are all hidden.
            if (BaseUtils.isNotEmptyNA(item.cashOnHoldText)) {
                cashOnHoldLabelTv.visibility = View.VISIBLE
                cashOnHoldValueTv.visibility = View.VISIBLE

                val annotateData = item.accountAnnotateData

                // The same warning view is passed both as the view to annotate and as the icon.
                AccountAnnotateFieldUtil.applyAnnotation(annotateData, cashOnHoldWarning, cashOnHoldWarning,
                    "AccountPage", R.string.FUNDS_ON_HOLD_FAQ_TITLE)


                cashOnHoldValueTv.text = item.cashOnHoldText
            } else {
                cashOnHoldLabelTv.visibility = View.GONE
                cashOnHoldValueTv.visibility = View.GONE
                cashOnHoldWarning.visibility = View.GONE
            }

            // The buying power row and chart are bound after the cash row, through overridable
            // hooks, so subclasses can hide or repurpose them.
            bindBuyingPowerRow(item)
            bidInvestedAndCashChartGroup(m_investedAndCashChartGroup, m_investedAndCashChartPB, item)

            // Rebound on every bind; with no listener set the tap does nothing.
            m_accountMetricsButton.setOnClickListener { m_itemSelectedListener?.onTotalValueInfoIconClick() }
        }

        /**
         * Both visibility helpers return false under limited navigation; otherwise each one checks
         * its own user access right, inbound for deposit and outbound for withdraw.
         */
        fun depositButtonVisibility(): Boolean = !AllowedFeatures.limitedNavigation() && UARDataManager.checkPermission(UserAccessRight.FINANCIAL_INBOUND)

        fun withdrawButtonVisibility(): Boolean = !AllowedFeatures.limitedNavigation() && UARDataManager.checkPermission(UserAccessRight.FINANCIAL_OUTBOUND)
    }

    /**
     * A nested class, so it takes its inflater and adapter as arguments. A null srcResId falls
     * back to ic_impact_help, and the details view is shown only when details is non-null.
     */
    open class BasicViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>, layoutId: Int = R.layout.nav_menu_item_basic_impact) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(inflater.inflate(layoutId, parent, false), adapter){
        private val iconIV: ImageView = itemView.findViewById(R.id.iconImageView)
        val captionTV: TextView = itemView.findViewById(R.id.captionTextView)
        val detailsTV: TextView = itemView.findViewById(R.id.detailsTextView)

        override fun onBindViewHolder(item: NavMenuItem?) {
            item as NavMenuBasicItem
            iconIV.setImageResource(item.menuItemBasicHolder.srcResId() ?: R.drawable.ic_impact_help)
            captionTV.text = item.menuItemBasicHolder.caption()

            val details = item.menuItemBasicHolder.details
            if(details != null){
                detailsTV.visibility = View.VISIBLE
                detailsTV.text = details
            } else {
                detailsTV.visibility = View.GONE
            }
        }
    }

    /**
     * Static content from its layout; binding changes nothing.
     */
    inner class CompleteApplicationViewHolder(parent: ViewGroup) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_complete_application, parent, false), this@NavMenuItemsAdapter) {
        override fun onBindViewHolder(item: NavMenuItem?) {}
    }

    class DebitCardViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>, bitmapFragment: BitmapFragment)
        : IbKeyCardAdapter.ViewHolder(inflater, parent, adapter, bitmapFragment)

    /**
     * Tapping the divider counts towards the shared hotkey clicks.
     */
    inner class DividerViewHolder(parent: ViewGroup) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.divider_with_vertical_spacing, parent, false), this@NavMenuItemsAdapter) {
        override fun onBindViewHolder(item: NavMenuItem?) {
            itemView.setOnClickListener(m_hotkeyListener)
        }
    }

    /**
     * Other item types are ignored. The annotation is applied to the whole row with "SideMenu" and
     * the FAQ title; when the annotation has no subtitle, the default low-excess-liquidity text is
     * shown.
     */
    inner class ExcessLiquidityViewHolder(parent: ViewGroup) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_ex_liq, parent, false), this@NavMenuItemsAdapter) {
        private val m_iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
        private val m_detailsTextView: TextView = itemView.findViewById(R.id.detailsTextView)

        override fun onBindViewHolder(item: NavMenuItem?) {
            if (item is NavMenuExcessLiquidityItem) {
                AccountAnnotateFieldUtil.applyAnnotation(item.annotateData, itemView, m_iconImageView, "SideMenu",
                    R.string.EXCESS_LIQUIDITY_FAQ_TITLE)
                m_detailsTextView.text = item.annotateData.subtitle()
                    ?: L.getString(R.string.IMPACT_LOW_EXCESS_LIQUIDITY_DEFAULT_SUBTITLE)
            }
        }
    }

    /**
     * Caption from the item's dataHolder. The new badge depends on the expandChildren of the
     * item's first child, so it stays hidden when there are no children or the first child is not
     * a NavMenuGeneralItem, unless badges are forced.
     */
    inner class ExpandableViewHolder(parent: ViewGroup) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_expandable, parent, false), this@NavMenuItemsAdapter) {
        private val m_itemText: TextView = itemView.findViewById(R.id.nav_text)
        private val m_newBadge: View = itemView.findViewById(R.id.new_badge)

        override fun onBindViewHolder(item: NavMenuItem?) {
            item as NavMenuGeneralItem
            m_itemText.text = item.dataHolder?.caption()

            val firstChild = item.children.firstOrNull()
            if (firstChild is NavMenuGeneralItem) {
                // the badge is shown when any child has a counter or badges are forced
                val showBadge = firstChild.expandChildren().any { it.counterAccessor()?.count() != null }
                        || AllowedFeatures.s_forceNavMenuNewBadges.get()
                BaseUIUtil.visibleOrGone(m_newBadge, showBadge)
            } else {
                BaseUIUtil.visibleOrGone(m_newBadge, false)
            }
        }
    }

    /**
     * Expanded grid whose entries are rebuilt on every bind: first the helper's staticItems keys
     * found in TwsMenuItemProvider, in helper order, then, when the helper shows dynamic links,
     * one entry per helper item carrying its index as optionalItemId.
     */
    inner class ExpandedIServerViewHolder(parent: ViewGroup, intent: Intent, private val m_helper: MenuExpandableLinksHelper) :
        ExpandedViewHolder(parent), ILinksListProvider {

        init {
            // The Intent only carries the links type extra; its extras are what the helper
            // receives.
            m_helper.init(this, intent.extras)
        }

        override fun onBindViewHolder(item: NavMenuItem?) {
            val generalItem = item as NavMenuGeneralItem
            // Clears and refills the item's own list in place, so the item keeps the rebuilt
            // children after this bind.
            generalItem.expandChildren().clear()
            val menuItems = TwsMenuItemProvider.getMenuItems(m_activity, false)
            for (key in m_helper.staticItems) {
                if (menuItems.containsKey(key)) {
                    // Keys missing from the provider's map are skipped; since containsKey is
                    // checked first, only a null value stored under a key could make !! throw.
                    generalItem.expandChildren().add(menuItems[key]!!)
                }
            }
            if (m_helper.showDynamicLinks()) {
                val adapterCount = m_helper.adapterCount()
                for (i in 0 until adapterCount) {
                    generalItem.expandChildren().add(
                        MenuItemDataHolder(
                            m_helper.getItem(i)?.header(), null,
                            TwsMenuItemProvider.matchLinkItemToIcon(m_helper.getItem(i)?.id()),
                            optionalItemId = i
                        )
                    )
                }
            }
            super.onBindViewHolder(item)
        }

        /**
         * A non-null id is the helper item index set as optionalItemId above. The drawer stops
         * saving state and closes before navigating; an IAwayNavigationActivity opens the URL
         * inside navigateAway, and the return keeps it from being opened a second time. Entries
         * without an id go to the default handler.
         */
        override fun onItemClick(item: MenuItemDataHolder) {
            val id = item.id
            if (id != null) {
                m_navDrawer.drawerLayout().setSaveEnabled(false)
                m_navDrawer.closeDrawer()
                if (m_activity is IAwayNavigationActivity) {
                    (m_activity as IAwayNavigationActivity).navigateAway {
                        m_helper.openUrl(m_activity, m_helper.getItem(id))
                    }
                    return
                }
                m_helper.openUrl(m_activity, m_helper.getItem(id))
            } else {
                super.onItemClick(item)
            }
        }

        override fun getActivity(): Activity {
            return m_activity
        }

        /**
         * Reports bulletins only when the activity is a BaseActivity; otherwise false.
         */
        override fun hasBulletins(): Boolean {
            return if (getActivity() is BaseActivity<*>) {
                (getActivity() as BaseActivity<*>).hasBulletins()
            } else {
                false
            }
        }

        /**
         * Builds the same list as onBindViewHolder but sends it straight to the grid adapter
         * without touching the bound item's expandChildren, so the next bind rebuilds the list
         * again from the provider and helper.
         */
        override fun notifyChange() {
            val list = ArrayList<MenuItemDataHolder>()
            val menuItems = TwsMenuItemProvider.getMenuItems(m_activity, false)
            for (key in m_helper.staticItems) {
                if (menuItems.containsKey(key)) {
                    list.add(menuItems[key]!!)
                }
            }
            if (m_helper.showDynamicLinks()) {
                val adapterCount = m_helper.adapterCount()
                for (i in 0 until adapterCount) {
                    val holder = MenuItemDataHolder(
                        m_helper.getItem(i)?.header(), null,
                        TwsMenuItemProvider.matchLinkItemToIcon(m_helper.getItem(i)?.id()),
                        optionalItemId = i
                    )
                    list.add(holder)
                }
            }
            m_expandedAdapter.setData(list)
        }
    }

    /**
     * The inflated layout's root must itself be a RecyclerView, or the cast below throws. Children
     * are shown in a three-column grid by ExpandedItemAdapter.
     */
    open inner class ExpandedViewHolder(parent: ViewGroup) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_expand, parent, false), this@NavMenuItemsAdapter) {
        private val m_recyclerView: RecyclerView = itemView as RecyclerView
        val m_expandedAdapter: ExpandedItemAdapter = ExpandedItemAdapter()

        init {
            m_recyclerView.layoutManager = GridLayoutManager(m_activity, 3)
            m_recyclerView.adapter = m_expandedAdapter
        }

        override fun onBindViewHolder(item: NavMenuItem?) {
            // The grid receives the item's own expandChildren list, not a copy, so later changes
            // to that list appear after the grid's next refresh.
            m_expandedAdapter.setData((item as NavMenuGeneralItem).expandChildren())
        }

        /**
         * Default tap handling forwards to the item-selected listener; ExpandedIServerViewHolder
         * overrides it for link entries.
         */
        open fun onItemClick(item: MenuItemDataHolder) {
            m_itemSelectedListener?.onChildItemClick(item)
        }

        inner class ExpandedItemAdapter : RecyclerView.Adapter<ExpandedItemAdapter.ExpandedItemViewHolder>() {
            private var data: List<MenuItemDataHolder> = ArrayList()

            /**
             * Stores the reference it is given and redraws every cell with notifyDataSetChanged.
             */
            fun setData(value: List<MenuItemDataHolder>) {
                data = value
                notifyDataSetChanged()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExpandedItemViewHolder {
                val view = m_layoutInflater.inflate(R.layout.nav_menu_action_item, parent, false)
                return ExpandedItemViewHolder(view)
            }

            override fun getItemCount(): Int = data.size

            override fun onBindViewHolder(holder: ExpandedItemViewHolder, position: Int) {
                val dataHolder = data[position]
                // A resource icon is set directly; without one the holder's observer is registered
                // through observeIcon to receive a drawable later.
                val iconResId = dataHolder.srcResId()
                if (iconResId != null) {
                    holder.itemImage.setImageResource(iconResId)
                } else {
                    dataHolder.observeIcon(holder.itemImage.context, holder.iconObserver)
                }
                holder.itemText.text = dataHolder.caption()
                holder.view.setOnClickListener {
                    val accessor = dataHolder.counterAccessor()
                    if (accessor is MenuItemDataHolder.BaseNewFeatureCounterAccessor) {
                        accessor.markIntroAsDone()
                    }
                    this@ExpandedViewHolder.onItemClick(dataHolder)
                }

                // Forced badges show the yellow dot drawable; otherwise the dot appears only for a
                // non-null count and takes its background from the counter accessor.
                val showDot = dataHolder.counterAccessor()?.count() != null || AllowedFeatures.s_forceNavMenuNewBadges.get()
                BaseUIUtil.visibleOrGone(holder.newDotView, showDot)
                if (showDot) {
                    holder.newDotView.background = if (AllowedFeatures.s_forceNavMenuNewBadges.get()) {
                        L.getDrawable(R.drawable.nav_yellow_dot)
                    } else {
                        dataHolder.counterAccessor()?.background()
                    }
                }
            }

            inner class ExpandedItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
                val itemImage: ImageView = view.findViewById(R.id.action_icon_image)
                val itemText: TextView = view.findViewById(R.id.action_text)
                val newDotView: View = view.findViewById(R.id.notification_dot)
                // icons may be delivered from a background thread
                val iconObserver: Observer<Drawable?> = Observer { drawable ->
                    itemImage.post { itemImage.setImageDrawable(drawable) }
                }
            }
        }
    }

    /**
     * The logout button calls showDialog(3) on the activity and then closes the drawer; binding
     * changes nothing.
     */
    inner class FooterViewHolder(parent: ViewGroup)
        : MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_footer, parent, false), this@NavMenuItemsAdapter) {
        private val m_logoutBtn: Button = itemView.findViewById(R.id.logout_btn)

        init {
            m_logoutBtn.setOnClickListener {
                m_activity.showDialog(3)
                m_navDrawer.closeDrawer()
            }
        }

        override fun onBindViewHolder(item: NavMenuItem?) {}
    }

    /**
     * Drawer header. It passes R.drawable.readonly for read-only and 0 for read-write, so the
     * account icon appears only in read-only sessions. Its listeners are all set once in init.
     */
    inner class HeaderViewHolder(parent: ViewGroup) :
        AccountViewHolder(m_layoutInflater.inflate(R.layout.nav_menu_header, parent, false), this@NavMenuItemsAdapter,
            R.id.account_text, R.id.account_type_text, R.id.account_icon_readonly, R.id.ibkr_icon, R.drawable.readonly, 0) {
        private val m_ibIconPanel: View = itemView.findViewById(R.id.logo_company_container)
        private val m_ibTwsText: TextView = itemView.findViewById(R.id.ib_text)
        private val m_servicesButton: TextView = itemView.findViewById(R.id.servicesButton)
        private val m_ibIcon: ImageView = itemView.findViewById(R.id.ib_icon)
        private val m_simTradingSign: TextView = itemView.findViewById(R.id.sim_trading_sign)
        private val m_accountClickArea: LinearLayout = itemView.findViewById(R.id.account_click_area)
        private val m_accountMenuSwitchPanel: View = itemView.findViewById(R.id.new_account_menu_switch)
        private val m_accountMenuSwitch: SwitchCompat = m_accountMenuSwitchPanel.findViewById(R.id.item_switch)

        init {
            // The logo panel counts towards the shared hotkey clicks.
            m_ibIconPanel.setOnClickListener(m_hotkeyListener)
            // Navigates to the account screen unless the activity already is AccountActivity; the
            // drawer closes in both cases.
            m_accountClickArea.setOnClickListener {
                if (!ActivityStackCollapser.isSameActivity(m_activity, AccountActivity::class.java)) {
                    val intent = Intent(m_activity, AccountActivity::class.java)
                    intent.putExtra("open_in_root", true)
                    m_navDrawer.navigateAway(AccountFragment::class.java, intent)
                }
                m_navDrawer.closeDrawer()
            }
            IbKeyServicesFragment.setupServicesButton(m_servicesButton, m_activity.supportFragmentManager)
            BaseUIUtil.visibleOrGone(m_ibTwsText, true)
            // White-labeled builds show their app name; all others show the fixed "HandyKey" text.
            m_ibTwsText.text = if (Control.whiteLabeled()) Control.getWhitelabeledAppName() else "HandyKey"
            // The logo is replaced only for white-labeled builds that supply a bitmap; otherwise
            // the layout's icon stays.
            if (Control.whiteLabeled() && Client.instance().whiteLabeledLogoImage() != null) {
                m_ibIcon.setImageBitmap(Client.instance().whiteLabeledLogoImage())
            }
            // Toggles the switch, calls UIUtil.switchToLegacyMenu(false) and recreates the
            // activity so the menu is built again under the new setting.
            m_accountMenuSwitchPanel.setOnClickListener {
                m_accountMenuSwitch.toggle()
                UIUtil.switchToLegacyMenu(false)
                m_activity.recreate()
            }
        }

        override fun onBindViewHolder(item: NavMenuItem?) {
            // The holder is added to the state-change list once, so it is called once per drawer
            // change.
            if (!m_drawerStateChangedListeners.contains(this)) m_drawerStateChangedListeners.add(this)
            // super binds the account panel and runs checkTradingLogin.
            super.onBindViewHolder(item)
            // The services button is refreshed on every bind, after setupServicesButton wired it
            // up in init.
            IbKeyServicesFragment.updateServicesButton(m_servicesButton)
        }

        /**
         * Each login check also refreshes the simulated-trading watermark.
         */
        override fun checkTradingLogin() {
            super.checkTradingLogin()
            BaseUIUtil.setWatermark(m_simTradingSign)
        }
    }

    /**
     * Summary variant that swaps the invested label text, fills the buying power row with the cash
     * text, and hides the net-liquidation secondary label, the cash row and the chart.
     */
    inner class HsbcAccountSummaryViewHolder(inflater: LayoutInflater, parent: ViewGroup,
                                             adapter: SelectableAdapter<*, *>)
        : BaseImpactAccountSummaryViewHolder(inflater, parent, adapter) {

        init {
            investedLabelTV.setText(R.string.IMPACT_NAVMENU_ACCOUNT_INVESTED_HSBC)
        }

        /**
         * The buying power row is shown only when cashText is present and displays that cash text.
         */
        override fun bindBuyingPowerRow(data: ImpactNavigationAccountSummaryItem) {
            val bindNeeded = BaseUtils.isNotNull(data.cashText)

            if (bindNeeded) {
                buyingPowerValueTV.text = data.cashText
            }

            buyingPowerValueTV.visibility = if (bindNeeded) View.VISIBLE else View.GONE
            buyingPowerLabelTV.visibility = if (bindNeeded) View.VISIBLE else View.GONE
        }

        override fun bindNetLiqLabelSecTV(netLiqLabelSecTV: View, data: ImpactNavigationAccountSummaryItem) {
            netLiqLabelSecTV.visibility = View.GONE
        }

        override fun bindCashRow(
            cashLabelTV: TextView,
            cashValueTV: TextView,
            defaultTextColor: Int,
            negativeColor: Int, data: ImpactNavigationAccountSummaryItem
        ) {
            cashLabelTV.visibility = View.GONE
            cashValueTV.visibility = View.GONE
        }

        override fun bidInvestedAndCashChartGroup(
            investedAndCashChartGroup: Group,
            investedAndCashChartPB: ProgressBar, data: ImpactNavigationAccountSummaryItem
        ) {
            investedAndCashChartGroup.visibility = View.GONE
        }
    }

    /**
     * Default impact summary: flags negative net liquidation and cash, and draws the
     * invested-versus-cash bar.
     */
    inner class ImpactAccountSummaryViewHolder(inflater: LayoutInflater, parent: ViewGroup,
                                               adapter: SelectableAdapter<*, *>)
        : BaseImpactAccountSummaryViewHolder(inflater, parent, adapter) {

        override fun bindNetLiqLabelSecTV(netLiqLabelSecTV: View, data: ImpactNavigationAccountSummaryItem) {
            // NaN counts as not negative; for example -5.0 shows the secondary label, while NaN or
            // 3.0 hide it.
            netLiqLabelSecTV.visibility = if (!data.netLiquidationValue.isNaN() && data.netLiquidationValue < 0.0)
                View.VISIBLE else
                View.GONE
        }

        override fun bindCashRow(cashLabelTV: TextView,
            cashValueTV: TextView,
            defaultTextColor: Int,
            negativeColor: Int, data: ImpactNavigationAccountSummaryItem
        ) {
            val labelResId: Int
            val cashValueColor: Int
            // A finite negative cash value, such as -20.0, gets the IMPACT_NAVMENU_ACCOUNT_CASH_2
            // label and the negative colour; NaN or zero and above get the plain cash label and
            // the default colour.
            if (!data.cashValue.isNaN() && data.cashValue < 0.0) {
                labelResId = R.string.IMPACT_NAVMENU_ACCOUNT_CASH_2
                cashValueColor = negativeColor
            } else {
                labelResId = R.string.PORTFOLIO_CASH_ROW_CASH
                cashValueColor = defaultTextColor
            }
            cashLabelTV.setText(labelResId)
            cashValueTV.setTextColor(cashValueColor)
            // The value text changes only when cashText is present, while label and colour are
            // always updated.
            if (BaseUtils.isNotNull(data.cashText)) {
                cashValueTV.text = data.cashText
            }
        }

        override fun bidInvestedAndCashChartGroup(
            investedAndCashChartGroup: Group,
            investedAndCashChartPB: ProgressBar, data: ImpactNavigationAccountSummaryItem
        ) {
            // The bar shows only when both values are finite and not negative. Progress is
            // invested's share of the total as a rounded percentage: 75 and 25 give 75, 2 and 1
            // give 67, and two zeros give 0 instead of dividing by zero.
            if (!data.investedValue.isNaN() && data.investedValue >= 0.0
                && !data.cashValue.isNaN() && data.cashValue >= 0.0) {
                investedAndCashChartGroup.visibility = View.VISIBLE
                val total = data.investedValue + data.cashValue
                investedAndCashChartPB.progress = if (total != 0.0) (data.investedValue / total * 100).roundToInt() else 0
            } else {
                investedAndCashChartGroup.visibility = View.GONE
            }
        }
    }

    /**
     * Tapping the row forwards the item's dataHolder to onChildItemClick; the text picks the
     * global or impact referral fee string from AllowedFeatures.globalTrader().
     */
    inner class ImpactFriendReferralViewHolder(parent: ViewGroup):
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_impact_refer_a_friend, parent, false), this@NavMenuItemsAdapter) {
        private val m_getText = itemView.findViewById<TextView>(R.id.get_text)

        override fun onBindViewHolder(item: NavMenuItem?) {
            itemView.setOnClickListener(getOnClickListener(item as NavMenuGeneralItem))
            m_getText.setText(if (AllowedFeatures.globalTrader()) R.string.GLOBAL_REFERRAL_FEE else R.string.IMPACT_REFERRAL_FEE)
        }

        private fun getOnClickListener(item: NavMenuGeneralItem): View.OnClickListener {
            return View.OnClickListener {
                item.dataHolder?.let { dataHolder ->
                    m_itemSelectedListener?.onChildItemClick(dataHolder)
                }
            }
        }
    }

    /**
     * Uses the impact counter layout, puts caption into the details view and shortCaption into the
     * title after the base bind has set the caption.
     */
    inner class ImpactPendingTasksViewHolder(parent: ViewGroup):
        PendingTasksViewHolder(parent, R.layout.nav_menu_item_with_counter_impact) {
        private val detailsTV: TextView = itemView.findViewById(R.id.detailsTextView)

        override fun onBindViewHolder(item: NavMenuItem?) {
            super.onBindViewHolder(item)
            if (item != null) {
                val generalItem = item as NavMenuGeneralItem
                detailsTV.text = generalItem.dataHolder?.caption()
                m_itemText.text = generalItem.dataHolder?.shortCaption()
            }
        }

        /**
         * These overrides are called from the base class's property initialisers, before this
         * subclass's own fields exist; they return constants and touch no subclass state.
         */
        override fun captionTextResId(): Int = R.id.captionTextView

        override fun iconImageResId(): Int = R.id.iconImageView
    }

    /**
     * Logout row with a privacy mode toggle and a hotkey button; it adds itself in init to the
     * drawer-state list so the toggle follows changes made while the drawer is open.
     */
    inner class LogoutViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(inflater.inflate(R.layout.nav_menu_item_logout, parent, false), adapter),
        OnDrawerStateChangedListener {
        private val m_privacyToggleBtn: CheckBox = itemView.findViewById(R.id.privacyModeToggleButton)
        private val m_logoutBtn: Button = itemView.findViewById(R.id.logoutButton)
        private val m_privateHotkeyButton: View = itemView.findViewById(R.id.privateHotkeyButton)

        init {
            // super.onItemClick() runs the inherited MultiViewTypeAdapter.ViewHolder handling that
            // the empty override below hides for row taps.
            m_logoutBtn.setOnClickListener { super.onItemClick() }
            // This button counts towards the shared hotkey clicks.
            m_privateHotkeyButton.setOnClickListener(m_hotkeyListener)
            m_privacyToggleBtn.setOnClickListener {
                if (m_activity is BaseActivity<*>) {
                    m_activity.togglePrivacyMode()
                }
            }
            m_drawerStateChangedListeners.add(this)
        }

        override fun onBindViewHolder(item: NavMenuItem?) {
            updatePrivacyToggle()
        }

        override fun onDrawerStateChanged() {
            updatePrivacyToggle()
        }

        /**
         * The toggle is visible only when privacy mode is enabled in Config, and its checked state
         * mirrors the activity's current privacy mode.
         */
        fun updatePrivacyToggle() {
            val privacyMode = Config.INSTANCE.privacyMode()
            BaseUIUtil.visibleOrGone(m_privacyToggleBtn, privacyMode)
            if (m_activity is BaseActivity<*>) {
                m_privacyToggleBtn.isChecked = m_activity.privacyMode()
            }
        }

        // item clicks are handled by the logout button only
        override fun onItemClick() {}
    }

    /**
     * Banner shown in place of the nav menu; each of its three buttons dismisses it with different
     * follow-up flags.
     */
    inner class NavMenuDeprecationBannerViewHolder(parent: ViewGroup): MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_deprecation_banner, parent, false), this@NavMenuItemsAdapter) {
        private val tvDesc = itemView.findViewById<TextView>(R.id.tvDesc)
        private val ivClose = itemView.findViewById<ImageButton>(R.id.ivClose)
        private val btnAck = itemView.findViewById<Button>(R.id.btnAck)
        private val btnRestoreNavMenu = itemView.findViewById<Button>(R.id.btnRestoreNavMenu)

        init {
            // The description goes through CL.applyWhiteLabeledTags with the placeholder text
            // given as the second argument.
            tvDesc.text = CL.applyWhiteLabeledTags(L.getString(R.string.NAV_MENU_DEPRECATION_BANNER_DESC), "\${mobileTws}")
            btnAck.text = L.getString(if (allowWhatsNew()) R.string.LEARN_MORE_TITLE_CASE else R.string.GOT_IT)
        }

        override fun onBindViewHolder(item: NavMenuItem?) {
            if (item != null) {
                // Listeners are rebound on every bind so each one captures the item currently
                // shown; a null item leaves the old listeners.
                btnAck.setOnClickListener { dismissBanner(item, openWhatsNew = allowWhatsNew()) }
                ivClose.setOnClickListener { dismissBanner(item) }
                btnRestoreNavMenu.setOnClickListener { dismissBanner(item, restoreNavMenu = true) }
            }
        }

        /**
         * The dismissed flag is saved in Config before the 500 ms fade starts;
         * DeprecationBannerDismissListener receives the adapter, the item and both flags for when
         * the animation finishes.
         */
        private fun dismissBanner(item: NavMenuItem, restoreNavMenu: Boolean = false, openWhatsNew: Boolean = false) {
            Config.INSTANCE.navMenuDeprecationBannerDismissed(true)
            itemView.animate().alpha(0.0f).setDuration(500L).setListener(DeprecationBannerDismissListener(this@NavMenuItemsAdapter, item, restoreNavMenu, openWhatsNew))
        }
    }

    /**
     * Base for simple rows; the icon, caption and badge ids come from open functions that
     * subclasses override, and m_newBadge is null when the layout has no view with the badge id.
     */
    open inner class NavMenuItemBasicViewHolder(layoutRes: Int, parent: ViewGroup):
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(layoutRes, parent, false), this@NavMenuItemsAdapter) {
        private val m_iconImage: ImageView = itemView.findViewById(iconImageResId())
        val m_itemText: TextView = itemView.findViewById(captionTextResId())
        val m_newBadge: TextView? = itemView.findViewById(badgeResId())

        override fun onBindViewHolder(item: NavMenuItem?) {
            if (item != null) {
                val generalItem = item as NavMenuGeneralItem
                m_itemText.text = generalItem.dataHolder?.caption()
                // The activated state drives itemView.isActivated and decides whether the selected
                // icon replaces the normal one.
                val activated = generalItem.dataHolder?.isActivated(m_activity)!!
                itemView.isActivated = activated
                val dataHolder = generalItem.dataHolder
                if (dataHolder != null) {
                    // The normal icon is set first and replaced by the selected icon only when the
                    // row is activated and a selected icon exists.
                    dataHolder.srcResId()?.let { m_iconImage.setImageResource(it) }
                    if (activated) {
                        dataHolder.srcSelectedResId()?.let { m_iconImage.setImageResource(it) }
                    }
                }
                itemView.setOnClickListener(getOnClickListener(generalItem))
                badgeProcessing(generalItem)
            }
        }

        /**
         * Marks a new-feature counter's intro as done before forwarding the dataHolder to
         * onChildItemClick; an item without a dataHolder makes the tap do nothing.
         */
        open fun getOnClickListener(item: NavMenuGeneralItem?): View.OnClickListener {
            return View.OnClickListener {
                val dataHolder = item?.dataHolder
                if (dataHolder != null) {
                    val accessor = dataHolder.counterAccessor()
                    if (accessor is MenuItemDataHolder.BaseNewFeatureCounterAccessor) {
                        accessor.markIntroAsDone()
                    }
                    m_itemSelectedListener?.onChildItemClick(dataHolder)
                }
            }
        }

        /**
         * Shows the badge for a non-null count or when badges are forced; rows whose layout has no
         * badge view skip this.
         */
        open fun badgeProcessing(item: NavMenuGeneralItem?) {
            if (m_newBadge != null && item != null) {
                val count = item.dataHolder?.counterAccessor()?.count()
                val showBadge = count != null || AllowedFeatures.s_forceNavMenuNewBadges.get()
                BaseUIUtil.visibleOrGone(m_newBadge, showBadge)
            }
        }

        open fun badgeResId(): Int = R.id.new_badge

        open fun captionTextResId(): Int = R.id.nav_text

        open fun iconImageResId(): Int = R.id.nav_icon_image
    }

    inner class NavMenuItemFriendRefViewHolder(layoutRes: Int, parent: ViewGroup):
        NavMenuItemBasicViewHolder(layoutRes, parent)

    /**
     * fun interface, so a lambda can implement it; notified by onDrawerClosed.
     */
    fun interface OnDrawerClosedListener {
        fun onDrawerClosed()
    }

    /**
     * fun interface, so a lambda can implement it; notified by onDrawerStateChanged in
     * registration order.
     */
    fun interface OnDrawerStateChangedListener {
        fun onDrawerStateChanged()
    }

    /**
     * Receives what holders cannot handle themselves: child item taps, the account metrics icon
     * tap, two-factor actions and URLs to open.
     */
    interface OnItemSelectedListener {
        fun onChildItemClick(item: MenuItemDataHolder)
        fun onTotalValueInfoIconClick()
        fun onTwoFactorClick(action: MenuItemTwoFactorHolder.Action)
        fun openUrl(url: String)
    }

    /**
     * fun interface, so a lambda can implement it; onPause calls it once and then drops it from
     * the list.
     */
    fun interface OnPauseListener {
        fun onPause()
    }

    /**
     * Pending-task row with a counter. Before forwarding a tap it sets the "PENDING_PORTAL_TASKS"
     * extra on the dataHolder's own Intent, so that flag stays on the Intent afterwards.
     */
    open inner class PendingTasksViewHolder(parent: ViewGroup, layoutRes: Int? = null):
        NavMenuItemBasicViewHolder(layoutRes ?: R.layout.nav_menu_item_basic_with_counter, parent) {

        override fun getOnClickListener(item: NavMenuGeneralItem?): View.OnClickListener {
            return View.OnClickListener {
                val accessor = item?.dataHolder?.counterAccessor()
                if (accessor is MenuItemDataHolder.BaseNewFeatureCounterAccessor) {
                    accessor.markIntroAsDone()
                }
                val dataHolder = item?.dataHolder
                if (dataHolder != null) {
                    dataHolder.intent()?.putExtra("PENDING_PORTAL_TASKS", true)
                    m_itemSelectedListener?.onChildItemClick(dataHolder)
                }
            }
        }

        /**
         * Same visibility rule as the base, but the count also becomes the badge text; when badges
         * are forced and the count is null, the badge is shown with no text.
         */
        override fun badgeProcessing(item: NavMenuGeneralItem?) {
            if (m_newBadge != null && item != null) {
                val count = item.dataHolder?.counterAccessor()?.count()
                val showBadge = count != null || AllowedFeatures.s_forceNavMenuNewBadges.get()
                BaseUIUtil.visibleOrGone(m_newBadge, showBadge)
                m_newBadge.text = count
            }
        }
    }

    /**
     * Tapping resume starts full authentication through RoRwSwitchLogic with an empty callback;
     * the bound item only supplies the caption.
     */
    inner class SessionPausedViewHolder(parent: ViewGroup): MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.paused_session, parent, false), this@NavMenuItemsAdapter) {
        private val btnResume = itemView.findViewById<Button>(R.id.btnResume)
        private val tvReadOnlyMode = itemView.findViewById<TextView>(R.id.tvReadOnlyMode)

        init {
            btnResume.setOnClickListener {
                RoRwSwitchLogic.startFullAuthIfNeeded(m_activity) { }
            }
        }

        override fun onBindViewHolder(item: NavMenuItem?) {
            val menuItem = item as? NavMenuGeneralItem

            val menuItemHolder = menuItem?.dataHolder
            if (menuItemHolder != null) {
                tvReadOnlyMode.text = menuItemHolder.caption()
            }
        }
    }

    /**
     * Static spacing row; binding changes nothing.
     */
    inner class SpacingViewHolder(parent: ViewGroup) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_spacing, parent, false), this@NavMenuItemsAdapter) {
        override fun onBindViewHolder(item: NavMenuItem?) {}
    }

    /**
     * Up to four action slots. Each container holds views with the same child ids, so the views
     * are looked up per container. Slots three and four are hidden when the item has fewer
     * actions, while slots one and two are never hidden here. A "Notifications" action shows the
     * notification button instead of an icon.
     */
    inner class TopActionsViewHolder(parent: ViewGroup) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_top_actions, parent, false), this@NavMenuItemsAdapter) {
        private val m_action1Container: View = itemView.findViewById(R.id.action_1_container)
        private val m_action1IconImage: ImageView = m_action1Container.findViewById(R.id.action_icon_image)
        private val m_action1Text: TextView = m_action1Container.findViewById(R.id.action_text)
        private val m_action1NotificationDot: View = m_action1Container.findViewById(R.id.notification_dot)
        private val m_action1TwsNotificationButton: TwsNotificationButton = m_action1Container.findViewById(R.id.twsNotificationButton)
        private val m_action2Container: View = itemView.findViewById(R.id.action_2_container)
        private val m_action2IconImage: ImageView = m_action2Container.findViewById(R.id.action_icon_image)
        private val m_action2Text: TextView = m_action2Container.findViewById(R.id.action_text)
        private val m_action2NotificationDot: View = m_action2Container.findViewById(R.id.notification_dot)
        private val m_action2TwsNotificationButton: TwsNotificationButton = m_action2Container.findViewById(R.id.twsNotificationButton)
        private val m_action3Container: View = itemView.findViewById(R.id.action_3_container)
        private val m_action3IconImage: ImageView = m_action3Container.findViewById(R.id.action_icon_image)
        private val m_action3Text: TextView = m_action3Container.findViewById(R.id.action_text)
        private val m_action3NotificationDot: View = m_action3Container.findViewById(R.id.notification_dot)
        private val m_action3TwsNotificationButton: TwsNotificationButton = m_action3Container.findViewById(R.id.twsNotificationButton)
        private val m_action4Container: View = itemView.findViewById(R.id.action_4_container)
        private val m_action4IconImage: ImageView = m_action4Container.findViewById(R.id.action_icon_image)
        private val m_action4Text: TextView = m_action4Container.findViewById(R.id.action_text)
        private val m_action4NotificationDot: View = m_action4Container.findViewById(R.id.notification_dot)
        private val m_action4TwsNotificationButton: TwsNotificationButton = m_action4Container.findViewById(R.id.twsNotificationButton)

        override fun onBindViewHolder(item: NavMenuItem?) {
            if (item != null) {
                // Padding on all four notification buttons is reset to zero on every bind.
                listOf(m_action1TwsNotificationButton, m_action2TwsNotificationButton,
                    m_action3TwsNotificationButton, m_action4TwsNotificationButton).forEach { it.setPadding(0, 0, 0, 0) }

                val generalItem = item as NavMenuGeneralItem
                if (generalItem.actions().size > 0) {
                    val holder = generalItem.actions()[0]
                    // For "Notifications" the container's tap is passed on to the notification
                    // button through performClick; any other action must have a non-null srcResId
                    // because of the !!, and its tap goes to onChildItemClick.
                    m_action1TwsNotificationButton.visibility = if (holder.aQaId() == "Notifications") View.VISIBLE else View.GONE
                    m_action1IconImage.visibility = if (holder.aQaId() != "Notifications") View.VISIBLE else View.GONE
                    if (holder.aQaId() == "Notifications") {
                        m_action1TwsNotificationButton.updateNotificationButton()
                        m_action1Container.setOnClickListener { m_action1TwsNotificationButton.performClick() }
                    } else {
                        m_action1IconImage.setImageResource(holder.srcResId()!!)
                        m_action1Container.setOnClickListener { onChildItemClick(holder) }
                    }
                    m_action1Text.text = holder.caption()
                    m_action1Container.isActivated = holder.isActivated(m_activity)
                    m_action1NotificationDot.visibility = if (showRedDot(holder)) View.VISIBLE else View.GONE
                }
                if (generalItem.actions().size > 1) {
                    val holder = generalItem.actions()[1]
                    m_action2TwsNotificationButton.visibility = if (holder.aQaId() == "Notifications") View.VISIBLE else View.GONE
                    m_action2IconImage.visibility = if (holder.aQaId() != "Notifications") View.VISIBLE else View.GONE
                    if (holder.aQaId() == "Notifications") {
                        m_action2TwsNotificationButton.updateNotificationButton()
                        m_action2Container.setOnClickListener { m_action2TwsNotificationButton.performClick() }
                    } else {
                        m_action2IconImage.setImageResource(holder.srcResId()!!)
                        m_action2Container.setOnClickListener { onChildItemClick(holder) }
                    }
                    m_action2Text.text = holder.caption()
                    m_action2Container.isActivated = holder.isActivated(m_activity)
                    m_action2NotificationDot.visibility = if (showRedDot(holder)) View.VISIBLE else View.GONE
                }
                if (generalItem.actions().size > 2) {
                    val holder = generalItem.actions()[2]
                    m_action3Container.visibility = View.VISIBLE
                    m_action3TwsNotificationButton.visibility = if (holder.aQaId() == "Notifications") View.VISIBLE else View.GONE
                    m_action3IconImage.visibility = if (holder.aQaId() != "Notifications") View.VISIBLE else View.GONE
                    if (holder.aQaId() == "Notifications") {
                        m_action3TwsNotificationButton.updateNotificationButton()
                        m_action3Container.setOnClickListener { m_action3TwsNotificationButton.performClick() }
                    } else {
                        m_action3IconImage.setImageResource(holder.srcResId()!!)
                        m_action3Container.setOnClickListener { onChildItemClick(holder) }
                    }
                    m_action3Text.text = holder.caption()
                    m_action3Container.isActivated = holder.isActivated(m_activity)
                    m_action3NotificationDot.visibility = if (showRedDot(holder)) View.VISIBLE else View.GONE
                } else {
                    m_action3Container.visibility = View.GONE
                }
                if (generalItem.actions().size > 3) {
                    val holder = generalItem.actions()[3]
                    m_action4Container.visibility = View.VISIBLE
                    m_action4TwsNotificationButton.visibility = if (holder.aQaId() == "Notifications") View.VISIBLE else View.GONE
                    m_action4IconImage.visibility = if (holder.aQaId() != "Notifications") View.VISIBLE else View.GONE
                    if (holder.aQaId() == "Notifications") {
                        m_action4TwsNotificationButton.updateNotificationButton()
                        m_action4Container.setOnClickListener { m_action4TwsNotificationButton.performClick() }
                    } else {
                        m_action4IconImage.setImageResource(holder.srcResId()!!)
                        m_action4Container.setOnClickListener { onChildItemClick(holder) }
                    }
                    m_action4Text.text = holder.caption()
                    m_action4Container.isActivated = holder.isActivated(m_activity)
                    m_action4NotificationDot.visibility = if (showRedDot(holder)) View.VISIBLE else View.GONE
                } else {
                    m_action4Container.visibility = View.GONE
                }
            }
        }

        /**
         * True only for a counter that is not "0", not "" and not null, on an action other than
         * "Notifications"; for example "3" shows the dot and "0" hides it.
         */
        fun showRedDot(holder: MenuItemDataHolder): Boolean {
            return holder.counterAccessor()?.count() != "0"
                    && holder.counterAccessor()?.count() != ""
                    && holder.counterAccessor()?.count() != null
                    && holder.aQaId() != "Notifications"
        }

        fun onChildItemClick(holder: MenuItemDataHolder) {
            m_itemSelectedListener?.onChildItemClick(holder)
        }

        /**
         * Overridden as a no-op, so selection state set through the holder never changes this row.
         */
        override fun setActivated(activated: Boolean) {}
    }

    /**
     * A nested class, so it reaches the adapter through m_adapter and casts it to
     * NavMenuItemsAdapter; any other adapter makes the construction throw.
     */
    class TwoFactorViewHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: SelectableAdapter<*, *>) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(inflater.inflate(R.layout.nav_menu_item_twofactor, parent, false), adapter) {
        private val iconIV: ImageView = itemView.findViewById(R.id.iconImageView)
        private val contentTV: LinkTextView = itemView.findViewById(R.id.contentTextView)
        private val primaryBtn: TextView = itemView.findViewById(R.id.primaryActionButton)
        private val secondaryBtn: TextView = itemView.findViewById(R.id.secondaryActionButton)

        init {
            val constraintSet = ConstraintSet()
            // A constraint set loaded from a separate constraints layout is applied over the
            // inflated ConstraintLayout, and the row itself is made not clickable.
            constraintSet.load(itemView.context, R.layout.nav_menu_item_twofactor_constraints)
            constraintSet.applyTo(itemView as ConstraintLayout)
            itemView.setOnClickListener(null)

            val navMenuAdapter = m_adapter as NavMenuItemsAdapter
            // adapterPosition is read when the link or button is tapped, not when the listener is
            // set, so the adapter's handler looks up the item currently at that position.
            contentTV.linkClickCallback({ navMenuAdapter.onTwoFactorUrlClick(adapterPosition) }, true)
            primaryBtn.setOnClickListener { navMenuAdapter.onTwoFactorActionClick(adapterPosition, true) }
            // with a single visible button the secondary one carries the primary action
            secondaryBtn.setOnClickListener { navMenuAdapter.onTwoFactorActionClick(adapterPosition, primaryBtn.visibility == View.GONE) }
        }

        override fun onBindViewHolder(item: NavMenuItem?) {
            val twoFactorItem: BaseNavMenuTwoFactorItem = item as NavMenuTwoFactorItem
            iconIV.setImageResource(twoFactorItem.iconResId)
            iconIV.imageTintList = twoFactorItem.iconTint
            contentTV.text = twoFactorItem.contentText
            contentTV.stripUnderLines()
            // A secondaryBtnText of 0 means one button: the secondary button shows the primary
            // text and the primary button is hidden. Tapping it then passes isPrimary true,
            // because primaryBtn is GONE, so the primary action runs.
            if (twoFactorItem.secondaryBtnText != 0) {
                secondaryBtn.setText(twoFactorItem.secondaryBtnText)
                primaryBtn.visibility = View.VISIBLE
                primaryBtn.setText(twoFactorItem.primaryBtnText)
            } else {
                secondaryBtn.setText(twoFactorItem.primaryBtnText)
                primaryBtn.visibility = View.GONE
            }
        }
    }

    /**
     * The row's content is a fragment of m_fragmentClass created by reflection, which needs a
     * public no-argument constructor and a RestWebAppFragment subclass. It lives from the first
     * attach while the drawer is visible until the next pause.
     */
    inner class WebAppViewHolder(parent: ViewGroup, private val m_tag: String, private val m_fragmentClass: Class<*>) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(m_layoutInflater.inflate(R.layout.nav_menu_item_webapp, parent, false), this@NavMenuItemsAdapter),
        OnPauseListener {
        private var m_fragment: RestWebAppFragment<*>? = null

        fun attachFragment() {
            // the fragment is created only while the drawer is visible
            if (m_fragment == null && m_navDrawer.drawerLayout().isDrawerVisible(Gravity.START)) {
                m_fragment = m_fragmentClass.newInstance() as RestWebAppFragment<*>
                m_activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.webapp_root, m_fragment!!, m_tag).commitNowAllowingStateLoss()
                m_onPauseListeners.add(this)
            }
        }

        /**
         * Removes the fragment and clears the field, so the next attach creates a fresh fragment
         * and adds the holder to the pause list again.
         */
        override fun onPause() {
            if (m_fragment != null) {
                m_activity.supportFragmentManager.beginTransaction()
                    .remove(m_fragment!!).commitNowAllowingStateLoss()
                m_fragment = null
            }
        }

        override fun onBindViewHolder(item: NavMenuItem?) {}
    }

    /**
     * Inflated with the themed inflater built in onCreateViewHolder; the text comes from the
     * dataHolder's m_caption field and the tap forwards the dataHolder to onChildItemClick.
     */
    inner class WhatIsNewViewHolder(parent: ViewGroup, layoutInflater: LayoutInflater) :
        MultiViewTypeAdapter.ViewHolder<NavMenuItem>(layoutInflater.inflate(R.layout.home_config_what_is_new, parent, false), this@NavMenuItemsAdapter) {
        private val descTextView = itemView.findViewById<TextView>(R.id.tvDesc)

        override fun onBindViewHolder(item: NavMenuItem?) {
            val generalItem = item as NavMenuGeneralItem
            itemView.setOnClickListener(getOnClickListener(generalItem))
            descTextView.text = generalItem.dataHolder?.m_caption
        }

        private fun getOnClickListener(item: NavMenuGeneralItem): View.OnClickListener {
            return View.OnClickListener {
                item.dataHolder?.let { dataHolder ->
                    m_itemSelectedListener?.onChildItemClick(dataHolder)
                }
            }
        }
    }
}
