/*
 * Builds and runs a bottom-sheet trade launchpad with buy, sell, swap and options buttons, order,
 * trade, option-position and recurring-investment counters, a symbol search field and a
 * horizontally scrolling list of recent records with company logos. initUI wires the views once
 * the base class has inflated m_content, then registers a logo-download callback and an
 * accessibility listener; these are removed again in onDestroy and onDestroyView. Logo requests
 * start in two places, onResume on a worker thread and updateFromRecord on the calling thread, and
 * both share the m_logoRequested map. The subscription supplies the recent list and the counters;
 * those counters reach the layout through getCounterCallback.
 */
package com.lannelor.impact.dialogs.tradelaunchpad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.portfolio.BaseTradeLaunchpadFragment
import com.lannelor.activity.portfolio.BaseTradeLaunchpadSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.app.AWorker
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.orders.swap.SwapBottomSheetDialogFragment
import com.lannelor.shared.orderstrades.OrdersTradesPageType
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.selectcontract.RedirectTarget
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.uar.UARDataManager
import com.lannelor.shared.uar.UserAccessRight
import com.lannelor.shared.util.AccessibilityUtils
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.QueryContractStarter
import com.connection.util.BaseUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import contract.SecType
import control.AllowedFeatures
import control.Control
import control.Record
import java.util.Collections
import java.util.HashMap
import ixrivik.BaseRemoteFileDownloader
import ssoserver.SsoAction

/**
 * Launchpad sheet whose subscription type is ImpactTradeLaunchpadSubscription; most lifecycle flow
 * comes from BaseTradeLaunchpadFragment and is refined here.
 */
class ImpactTradeLaunchpadBottomSheet : BaseTradeLaunchpadFragment<ImpactTradeLaunchpadSubscription>() {

    private var m_recentRecycler: RecyclerView? = null
    private var m_searchField: View? = null
    /**
     * Keyed by record.conidExch(); a true value means a logo download was already started for that
     * key. A missing key counts as false.
     */
    private val m_logoRequested: MutableMap<String, Boolean> = Collections.synchronizedMap(HashMap())
    /**
     * Fires for any finished logo download and rebinds every item in the recents adapter, not just
     * the one whose logo arrived; does nothing while the adapter is null.
     */
    private val m_companyLogoCallback: BaseRemoteFileDownloader.IRemoteFileDownloadCallback =
        BaseRemoteFileDownloader.IRemoteFileDownloadCallback { _, _ -> m_recentsAdapter?.notifyDataSetChanged() }

    /**
     * Re-runs configureScrollButtons whenever accessibility turns on or off, so the scroll arrows
     * and list margins follow the screen reader state.
     */
    private val m_accessibiilityListener: AccessibilityManager.AccessibilityStateChangeListener =
        AccessibilityManager.AccessibilityStateChangeListener { _: Boolean -> configureScrollButtons() }

    override fun initUI() {
        super.initUI()

        // Each button lookup is null-checked so a layout without that button is skipped silently;
        // the icon depends on the UI flag in AllowedFeatures.
        var button: MaterialButton? = m_content.findViewById(R.id.btn_buy)
        if (button != null) {
            setButtonDrawable(
                button,
                if (AllowedFeatures.useHsbcUi()) R.drawable.ic_impact_order_buy_inverse else R.drawable.btn_impact_order_buy
            )
            button.setText(R.string.BUY)
            // 'B' and 'S' are passed to the inherited search flow to pick the order side.
            button.setOnClickListener { startSearchScreenForOrder('B') }
        }

        button = m_content.findViewById(R.id.btn_sell)
        if (button != null) {
            setButtonDrawable(
                button,
                if (AllowedFeatures.useHsbcUi()) R.drawable.ic_impact_order_sell_inverse else R.drawable.btn_impact_order_sell
            )
            button.setText(R.string.SELL)
            button.setOnClickListener { startSearchScreenForOrder('S') }
        }

        button = m_content.findViewById(R.id.btn_swap)
        if (button != null) {
            // The swap button stays wired even when hidden, so its click listener only matters
            // while swapAllowed() is true.
            button.visibility = if (AllowedFeatures.swapAllowed()) View.VISIBLE else View.GONE
            setButtonDrawable(
                button,
                if (AllowedFeatures.useHsbcUi()) R.drawable.ic_impact_order_buy_sell else R.drawable.btn_impact_order_swap
            )
            button.setText(R.string.IMPACT_SWAP)
            button.setOnClickListener {
                // Accounts where notPendingAccount() is true go through the RoRw switch first; the
                // switch logic built in createRoRwSwitchLogic then opens the swap sheet through
                // onRoRwUpgrade, so both paths end in openSwapOrder.
                if (Control.instance().notPendingAccount()) {
                    roRwSwitchLogic()!!.startRoRwSwitch(null)
                } else {
                    openSwapOrder()
                }
            }
        }

        button = m_content.findViewById(R.id.btn_options)
        if (button != null) {
            // Shown only when option exercise is not disabled and option trading is allowed; the
            // same two checks gate the option positions row further down.
            button.visibility =
                if (!Control.instance().allowedFeatures()
                        .disableOptionExercise() && AllowedFeatures.allowImpactAndGTOptionTrading()
                ) View.VISIBLE else View.GONE
            setButtonDrawable(
                button,
                if (AllowedFeatures.useHsbcUi()) R.drawable.ic_impact_order_options else R.drawable.btn_impact_order_options
            )
            button.setText(R.string.OPTIONS)
            // Starts a contract query that requires an OPT derivative and redirects to the options
            // screen, then dismisses the sheet so it does not stay on top.
            button.setOnClickListener { btn: View ->
                startActivity(
                    QueryContractStarter.queryContractWithRequiredDerivative(
                        btn.context, RedirectTarget.OPTIONS, SecType.OPT
                    )
                )
                dismiss()
            }
        }

        val fundAccountBtn = m_content.findViewById<View>(R.id.btn_fund_account)
        if (fundAccountBtn != null) {
            // Visible only with the FINANCIAL_INBOUND access right; the click opens the
            // FUND_ACCOUNT flow in a browser through the SSO authenticator.
            fundAccountBtn.visibility =
                if (UARDataManager.checkPermission(UserAccessRight.FINANCIAL_INBOUND)) View.VISIBLE else View.GONE
            fundAccountBtn.setOnClickListener { btn: View ->
                AssoAuthenticator.openBrowser(
                    btn.context,
                    SsoAction.FUND_ACCOUNT
                )
            }
        }

        // Tapping the counters hands ORDERS or TRADES to the inherited processing; container is
        // reused below and ends up holding the trades container.
        var container = m_content.findViewById<View>(R.id.orders_count_container)
        if (container != null) {
            container.setOnClickListener {
                ordersAndTradesClickProcessing(
                    OrdersTradesPageType.ORDERS
                )
            }
        }
        AccessibilityUtils.setButtonRole(container)

        container = m_content.findViewById(R.id.trades_count_container)
        if (container != null) {
            container.setOnClickListener {
                ordersAndTradesClickProcessing(
                    OrdersTradesPageType.TRADES
                )
            }
        }
        AccessibilityUtils.setButtonRole(container)

        val optionPositionsContainer = m_content.findViewById<View>(R.id.option_count_container)
        AccessibilityUtils.setButtonRole(optionPositionsContainer)

        // Same condition as the options button, computed once so the click wiring and the
        // background choice below agree.
        val isOptionOrdeExerciseAllowed = AllowedFeatures.allowImpactAndGTOptionTrading()
                && !Control.instance().allowedFeatures().disableOptionExercise()

        if (isOptionOrdeExerciseAllowed) {
            if (optionPositionsContainer != null) {
                optionPositionsContainer.setOnClickListener {
                    // The activity can be null once the fragment is detached; in that case nothing
                    // is started and only an error is logged.
                    val activity = activity
                    if (activity != null) {
                        val intent = Intent(
                            activity,
                            SharedFactory.getClassProvider().impactOptionExpirationActivity
                        )
                        activity.startActivity(intent)
                        dismiss()
                    } else {
                        logger()
                            .err("Impact Option expiration list cannot be started since activity is null.")
                    }
                }
            }
        } else {
            // When options are not allowed, both the row and its divider are hidden so no stray
            // separator remains.
            if (optionPositionsContainer != null) {
                optionPositionsContainer.visibility = View.GONE
            }
            val optionPositionsContainerDivider =
                m_content.findViewById<View>(R.id.option_count_container_divider)
            if (optionPositionsContainerDivider != null) {
                optionPositionsContainerDivider.visibility = View.GONE
            }
        }

        val recurringInvestmentContainer =
            m_content.findViewById<View>(R.id.recurring_investment_container)
        AccessibilityUtils.setButtonRole(recurringInvestmentContainer)
        val isRecurringInvestmentEligible =
            RecurringInvestmentManager.instance().isEligibleForRecurringInvestments

        // When eligible, the click handler is attached and the count is filled in immediately;
        // otherwise the row and its divider are hidden.
        if (isRecurringInvestmentEligible) {
            if (recurringInvestmentContainer != null) {
                recurringInvestmentContainer.setOnClickListener {
                    recurringClickProcessing()
                }
            }
            updateRecurringInvestmentData()
        } else {
            recurringInvestmentContainer!!.visibility = View.GONE
            val recurringInvestmentContainerDivider =
                m_content.findViewById<View>(R.id.recurring_investment_container_divider)
            if (recurringInvestmentContainerDivider != null) {
                recurringInvestmentContainerDivider.visibility = View.GONE
            }
        }

        // Background for the trades container, the last counter before the optional rows: it gets
        // the end-cornered card only when neither the option row nor the recurring row is shown,
        // for example both false gives impact_card_small_end_cornered, otherwise the plain
        // rectangle.
        setContainerBackground(
            container,
            !(isOptionOrdeExerciseAllowed || isRecurringInvestmentEligible)
        )

        // The option row is last, and so gets the end-cornered card, only when the recurring row
        // is hidden.
        setContainerBackground(optionPositionsContainer, !isRecurringInvestmentEligible)

        m_searchField = m_content.findViewById(R.id.search_symbols_click)
        m_searchField?.setOnClickListener {
            startSearchScreenForContractDetails()
        }

        m_recentRecycler = m_content.findViewById(R.id.recents_list)
        m_recentRecycler?.addItemDecoration(
            ImpactRecentItemDecorator()
        )

        // Registered here and unregistered in onDestroy; configureScrollButtons runs once now and
        // later on every accessibility change.
        CompanyLogoLoader.instance().registerCallback(m_companyLogoCallback)
        configureScrollButtons()
        AccessibilityUtils.addAccessibilityListener(
            requireContext(),
            m_accessibiilityListener
        )
    }

    /**
     * Switches to the funding layout: hides the order/trade counters and the trading buttons
     * and shows the fund account container.
     */
    fun updateOnFundAccount() {
        // Each lookup is null-checked, so a layout missing one of these containers still switches
        // the ones it has.
        val countersContainer = m_content.findViewById<View>(R.id.orders_trades_count_container)
        if (countersContainer != null) {
            countersContainer.visibility = View.GONE
        }
        val buttonsContainer = m_content.findViewById<View>(R.id.trading_buttons)
        if (buttonsContainer != null) {
            buttonsContainer.visibility = View.GONE
        }
        val fundAccountContainer = m_content.findViewById<View>(R.id.fund_account_container)
        if (fundAccountContainer != null){
            fundAccountContainer.visibility = View.VISIBLE
        }

    }

    override fun updateRecurringInvestmentData(){
        // The count picks between two views: 0 hides the number and shows the plus icon, while for
        // example 5 shows "5" and hides the icon.
        val recurringInvestmentCount = RecurringInvestmentManager.instance().recurringInvestmentCount()
        val recurringInvestmentItemCountTextView =
            m_content.findViewById<TextView>(R.id.recurring_investment_item_count)
        if (recurringInvestmentItemCountTextView != null) {
            recurringInvestmentItemCountTextView.visibility =
                if (recurringInvestmentCount == 0) View.GONE else View.VISIBLE
            recurringInvestmentItemCountTextView.setText(recurringInvestmentCount.toString())
        }

        val recurringInvestmentPlusIconCountTextView =
            m_content.findViewById<View>(R.id.recurring_investment_plus_icon)
        if (recurringInvestmentPlusIconCountTextView != null) {
            recurringInvestmentPlusIconCountTextView.visibility =
                if (recurringInvestmentCount == 0) View.VISIBLE else View.GONE
        }
    }

    override fun onResume() {
        super<BaseTradeLaunchpadFragment>.onResume()
        // Starts logo downloads for the whole current recent list on every resume, on the worker
        // thread.
        downloadIcons()
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): ImpactTradeLaunchpadSubscription {
        return ImpactTradeLaunchpadSubscription(key)
    }

    override fun locateSubscription(): ImpactTradeLaunchpadSubscription {
        // createSubscription in this class builds ImpactTradeLaunchpadSubscription, which this
        // cast expects.
        return m_subscription as ImpactTradeLaunchpadSubscription
    }

    override fun openContractDetails(data: Record) {
        // The subscription decides how to open the details and gets the base implementation as a
        // fallback; with no subscription the call does nothing.
        getSubscription()?.let {
            it.openContractDetails(data) { super.openContractDetails(data) }
        }
    }

    override fun startSearchScreenForContractDetails() {
        // Opens the plain symbol search and closes the sheet in the same step.
        startActivity(QueryContractStarter.simpleQueryContractIntent(requireActivity()))
        dismiss()
    }

    override fun updateFromRecord(record: Record) {
        // Only records with a non-null underlying get a logo; the map makes this path request each
        // conidExch once, while downloadIcons may request it again.
        if (BaseUtils.isNotNull(record.underlying())) {
            if (!(m_logoRequested[record.conidExch()] ?: false)) {
                CompanyLogoLoader.instance()
                    .downloadLogo(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
                m_logoRequested[record.conidExch()] = true
            }
        }
        // The base update runs after the logo request, whether or not a download was started.
        super.updateFromRecord(record)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerCallback in initUI so the logo loader stops notifying this fragment's
        // adapter.
        CompanyLogoLoader.instance().unregisterCallback(m_companyLogoCallback)
    }

    override fun onDestroyView() {
        // Pairs with addAccessibilityListener in initUI; it runs before the base teardown.
        AccessibilityUtils.removeAccessibilityListener(
            requireContext(),
            m_accessibiilityListener
        )
        super.onDestroyView()
    }

    private fun setButtonDrawable(button: MaterialButton, resource: Int) {
        button.setIconResource(resource)
    }

    /**
     * A null container is ignored; true selects the end-cornered card drawable, false the
     * rectangle card.
     */
    private fun setContainerBackground(container: View?, isSingleBackground: Boolean) {
        container?.apply {
            setBackgroundResource(
                if (isSingleBackground) R.drawable.impact_card_small_end_cornered
                else R.drawable.impact_card_rectangle_background
            )
        }
    }

    override fun showRecentPanel(panelId: Int, state: Boolean) {
        super.showRecentPanel(panelId, state)
        // Opening panel 0 forces the sheet fully expanded so the recent list is not cut off; other
        // panels and closing leave the sheet state as it is.
        if (state && panelId == 0) {
            val design_bottom_sheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(
                com.lannelor.handydsa.R.id.design_bottom_sheet
            )
            if (design_bottom_sheet != null) {
                val behavior = BottomSheetBehavior.from<FrameLayout>(
                    design_bottom_sheet
                )
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    private fun downloadIcons() {
        // Uses the subscription's current recent list at the time of resume; later list changes go
        // through updateFromRecord.
        downloadIcons(getSubscription()!!.recentList())
    }

    private fun downloadIcons(currentRecentsList: List<Record>) {
        val worker = AWorker.instance()
        // If AWorker.instance() returns null no task is queued and no logos are requested here.
        worker?.addTask(
            Runnable {
                for (data in currentRecentsList) {
                    if (BaseUtils.isNotNull(data.underlying())) {
                        CompanyLogoLoader.instance()
                            .downloadLogo(data, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
                        // This write happens on the worker thread while updateFromRecord reads and
                        // writes the same map, so it is a synchronized map. Here each matching
                        // record is requested again whether or not it was marked before.
                        m_logoRequested[data.conidExch()] = true
                    }
                }
            }
        )
    }

    private fun openSwapOrder() {
        // The launchpad is dismissed before the swap sheet is shown, so the two sheets never
        // stack.
        dismiss()
        SwapBottomSheetDialogFragment.showDialog(parentFragmentManager)
    }

    override fun createRoRwSwitchLogic(): RoRwSwitchLogic {
        // An upgrade completed through this switch logic leads straight into the swap sheet and
        // reports that it was handled.
        return object : RoRwSwitchLogic(this) {
            override fun onRoRwUpgrade(context: Activity, intent: Intent?): Boolean {
                openSwapOrder()
                return true
            }
        }
    }

    override fun createRecentAdapter(
        recentList: List<Record>,
        context: Context,
        subs: ImpactTradeLaunchpadSubscription
    ): ImpactRecentAdapter {
        // The adapter reads its items through the subscription passed in.
        return ImpactRecentAdapter(subs, context)
    }

    companion object {
        @JvmStatic
        fun newInstance(): ImpactTradeLaunchpadBottomSheet {
            return ImpactTradeLaunchpadBottomSheet()
        }
    }

    override fun layoutId(): Int {
        return R.layout.impact_trade_launchpad_bottom_sheet_dialog
    }

    override fun getCounterCallback(): BaseTradeLaunchpadSubscription.ICounterCallback {
        // A null data object leaves all counters unchanged; for the option row, openOptionPosCount
        // "3" and itm "1" give "3 / 1", and a null part becomes empty, giving "3 / " for example.
        return BaseTradeLaunchpadSubscription.ICounterCallback { data ->
            if (data != null) {
                var textView = m_content.findViewById<TextView>(R.id.trades_count)
                if (textView != null) {
                    textView.text = data.trades()
                }
                textView = m_content.findViewById(R.id.orders_count)
                if (textView != null) {
                    textView.text = data.orders()
                }
                textView = m_content.findViewById(R.id.option_pos_item_count)
                if (textView != null) {
                    textView.text =
                        (data.openOptionPosCount() ?: "") + " / " + (data.itm() ?: "")
                }
            }
        }
    }

    private fun configureScrollButtons() {
        // Scroll arrows and side margins are shown when a screen reader is on or when the UI flag
        // in AllowedFeatures is set.
        val isAccDevice: Boolean =
            AccessibilityUtils.isScreenReaderOn(
                context
            ) || AllowedFeatures.useHsbcUi()
        val isRtl =
            BaseUIUtil.isInRtl()
        // Scroll direction is mirrored in right-to-left layouts
        val direction = if (isRtl) -1 else 1
        // Each tap scrolls by half the list width: with width 1000 in left-to-right, back scrolls
        // by -500 and forward by +500; in right-to-left the signs swap.
        m_content.findViewById<View>(R.id.scroll_back)?.setOnClickListener {
            m_content.findViewById<RecyclerView>(R.id.recents_list).smoothScrollBy(
                (-direction * (m_content.findViewById<RecyclerView>(R.id.recents_list).width / 2)),
                0
            )
        }
        m_content.findViewById<View>(R.id.scroll_forward)?.setOnClickListener {
            m_content.findViewById<RecyclerView>(R.id.recents_list).smoothScrollBy(
                (direction * (m_content.findViewById<RecyclerView>(R.id.recents_list).width / 2)),
                0
            )
        }
        // This method also runs from the accessibility listener, so the visibility and layout
        // changes are routed through invokeInUiThreadIfNeeded.
        BaseUIUtil.invokeInUiThreadIfNeeded {
            m_content.findViewById<View>(R.id.scroll_back_container)?.visibility =
                if (isAccDevice) View.VISIBLE else View.GONE
            m_content.findViewById<View>(R.id.scroll_forward_container)?.visibility =
                if (isAccDevice) View.VISIBLE else View.GONE
            val recycler: RecyclerView? = m_content.findViewById(R.id.recents_list)
            if (recycler != null) {
                val recyclerParam = recycler.layoutParams as ConstraintLayout.LayoutParams
                // The impact_xl margin on both sides makes room for the arrow containers; 0 lets
                // the list fill the width when the arrows are hidden.
                val margin: Int =
                    if (isAccDevice) recycler.resources
                        .getDimensionPixelSize(R.dimen.impact_xl) else 0
                recyclerParam.setMargins(
                    margin,
                    recyclerParam.topMargin,
                    margin,
                    recyclerParam.bottomMargin
                )
                // Assigning the params back makes the view apply the new margins.
                recycler.layoutParams = recyclerParam
            }
        }
    }
}
