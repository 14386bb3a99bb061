/*
 * Shows a preview of a pending order inside a bottom sheet dialog and lets the user submit it. The
 * factory methods fill the argument bundle, onCreate copies it into a lazily built
 * OrderPreviewSubscription, onCreateViewGuarded inflates the layout, and onViewCreated binds the
 * views before rendering. onOrderPreview redraws every section from subscription.orderPreview, and
 * the submit button leads through transmitOrder to onOrderDone, which picks the next screen.
 * Lifecycle callbacks are forwarded to m_logic, and the opened_from_swap_order flag switches
 * labels, balance sections and post-order navigation between the swap flow and the plain order
 * flow.
 */
package com.lannelor.shared.orders.preview

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.base.ISharedBaseActivity
import com.lannelor.shared.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.BaseSubscription.SubscriptionKey
import com.lannelor.shared.activity.orders.OrderDataParcelable
import com.lannelor.shared.activity.orders.OrderPreviewImpactSection
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.app.CounterMgr
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.orders.swap.SwapLegalDisclosuresBottomSheetFragment
import com.lannelor.shared.orders.swap.SwapOrderLinksView
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.FAQUtils
import com.connection.util.BaseUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import control.AllowedFeatures
import control.Control
import control.Side

import messages.InvalidDataException

import orders.OrderRulesDataParcelable
import orders.OrderRulesResponse
import orders.preview.OrderPreviewMessage

import utils.S

/**
 * Implements IBaseFragment by delegating to m_logic and to the lazily built subscription; a single
 * class serves both plain orders and swap orders.
 */
class OrderPreviewBottomSheetDialogFragment : TwsBottomSheetDialogFragment(), IBaseFragment {
    companion object {
        /**
         * The caller supplies the whole bundle, which must hold the conidExchange string and the
         * orderData and orderRules parcelables, because onCreate reads all three with non-null
         * assertions and throws if any is missing.
         */
        @JvmStatic
        fun newOrderPreviewInstance(bundle: Bundle) =
            OrderPreviewBottomSheetDialogFragment()
                .apply { this.arguments = bundle }

        /**
         * Fixes close-position to false, the swap flag to true and the origin to "SwapPositions".
         * It wraps the rules' message and timestamp into OrderRulesDataParcelable, which onCreate
         * parses back. No header params are put, so orderPreviewHeaderParams stays null, and only
         * the swap branch of updatePreviewDetails runs, which does not read them.
         */
        @JvmStatic
        fun newSwapOrderPreviewInstance(
                conidEx: String,
                targetConidEx: String,
                symbol: String,
                orderData: OrderDataParcelable,
                orderRules: OrderRulesResponse,
                orderSide: Char,
                isMFundExchange: Boolean

        ) =
            OrderPreviewBottomSheetDialogFragment()
                    .apply {
                        this.arguments = Bundle()
                                .apply {
                                    putString("com.lannelor.activity.conidExchange", conidEx)
                                    putString("com.lannelor.activity.impact.preview.target_conidex", targetConidEx)
                                    putString("com.lannelor.activity.symbol", symbol)
                                    putBoolean("com.lannelor.act.contractdetails.orderClose", false)
                                    putBoolean("com.lannelor.activity.impact.preview.opened_from_swap_order", true)
                                    putBoolean("com.lannelor.mfund.exchange.disclosure.isexchange", isMFundExchange)
                                    putParcelable("com.lannelor.act.order.orderData", orderData)
                                    putParcelable("com.lannelor.act.order.orderRules", OrderRulesDataParcelable(orderRules.message(), orderRules.timeStamp()))
                                    putChar("com.lannelor.act.contractdetails.orderSide", orderSide)
                                    putString("com.lannelor.act.contractdetails.orderOrigin", "SwapPositions")
                                }
                    }
    }

    /**
     * Receives the attach, resume, pause, stop, save-state and view-destroy callbacks, and
     * supplies activityIfSafe and runOnUiThread; the override answers true to its
     * unbind-at-save-state query.
     */
    private val m_logic = object : BaseFragmentLogic(this) {
        override fun allowUnBindAtOnSaveInstanceState() = true
    }

    /**
     * Built on first use by getSubscription and cleared in onDestroy. onOrderPreview reads this
     * field directly, so a call after onDestroy is skipped and does not build a new subscription.
     */
    private var m_subscription: OrderPreviewSubscription? = null
    /**
     * Built once by subscriptionKey() and reset in onDestroy.
     */
    private var m_subscriptionKey: SubscriptionKey? = null

    /**
     * Assigned only when disclosure_text is found; otherwise it stays null and the delayed scroll
     * in onOrderPreview does nothing.
     */
    private var m_scrollView: NestedScrollView? = null
    /**
     * These lateinit views are assigned in onViewCreated (m_content in onCreateViewGuarded), so
     * any update method that runs before then throws UninitializedPropertyAccessException.
     */
    private lateinit var m_loadingScreen: View
    private lateinit var m_closeButton: Button
    /**
     * Root of the inflated layout; the findViewById override and several lookups resolve inside
     * it.
     */
    private lateinit var m_content: View
    private lateinit var m_orderDetail: OrderPreviewDetailView
    private lateinit var m_impactSection: OrderPreviewImpactSection
    private lateinit var m_contractClarificationText: TextView
    private lateinit var m_currentInitialMargin: TextView
    private lateinit var m_currentMaintenance: TextView
    private lateinit var m_currentEquityWithLoan: TextView
    private lateinit var m_currentCash: TextView
    private lateinit var m_currentCashMargin: TextView
    private lateinit var m_postTradeCash: TextView
    private lateinit var m_postTradeCashMargin: TextView
    private lateinit var m_postTradeEquityWithLoan: TextView
    private lateinit var m_postTradeInitialMargin: TextView
    private lateinit var m_postTradeMaintenance: TextView
    private lateinit var m_orderClarification: TextView
    private lateinit var m_nonTaxableContainer: View
    private lateinit var m_submitOrder: Button
    private lateinit var m_orderPreviewScreen: View
    private lateinit var m_previewErrorScreen: View
    private lateinit var m_previewErrorMessage: TextView
    private lateinit var m_orderBalancesSection: View
    private lateinit var m_swapBalancesSection: View

    private lateinit var m_balancesDivider: View

    /**
     * Null when the layout has no disclosure_text; otherwise onOrderPreview uses it as the scroll
     * target.
     */
    private var m_crossCurrencyDislosure: LinkTextView? = null
    /**
     * Read from the arguments in onCreate, before any view exists; defaults to false for the plain
     * order flow.
     */
    private var m_openedFromSwapOrder: Boolean = false
    /**
     * Selects the exchange or swap submit label and is passed on to the links view and to the
     * legal disclosures.
     */
    private var m_isMFundExchange: Boolean = false

    /**
     * Used when no preview exists yet or when its balance lists are missing, so that no stale or
     * empty figures stay on screen.
     */
    private fun hideBalances() {
        m_balancesDivider.visibility = GONE
        m_orderBalancesSection.visibility = GONE
        m_swapBalancesSection.visibility = GONE
    }

    /**
     * Ends in one of three states. In swap mode every balance section is hidden. With all three
     * lists present, the order section is filled. Otherwise an error is logged and the sections
     * are hidden. The swap balances section is never made visible here.
     */
    private fun updateCashData() {
        val orderPreview = subscription.orderPreview
        if (orderPreview != null) {
            if (m_openedFromSwapOrder) {
                m_balancesDivider.visibility = GONE
                m_swapBalancesSection.visibility = GONE
                m_orderBalancesSection.visibility = GONE
            } else {
                // Each list needs at least three entries, because index 2 is read. For example,
                // equity ["100", "110", "120"] shows 100 as current and 120 as post-trade; index 1
                // is not displayed.
                val equityValues = orderPreview.equity() as List<String?>
                val marginValues = orderPreview.margin() as List<String?>
                val maintenanceValues = orderPreview.maintenance() as List<String?>
                if (S.isNotNull(equityValues) && S.isNotNull(marginValues) && S.isNotNull(maintenanceValues)) {
                    m_swapBalancesSection.visibility = GONE
                    m_orderBalancesSection.visibility = VISIBLE

                    // index 0 holds the current value, index 2 the post-trade value
                    m_currentEquityWithLoan.text = equityValues[0]
                    m_currentInitialMargin.text = marginValues[0]
                    m_currentMaintenance.text = maintenanceValues[0]

                    m_postTradeEquityWithLoan.text = equityValues[2]
                    m_postTradeInitialMargin.text = marginValues[2]
                    m_postTradeMaintenance.text = maintenanceValues[2]
                } else {
                    S.err("Order preview arrived without Balances data.")
                    hideBalances()
                }
            }
        } else {
            hideBalances()
        }
    }

    /**
     * Maps the preview state to a single screen: null shows loading, success shows the preview
     * with the submit button, failure shows the error screen. The submit button, and with it
     * transmitOrder, is reachable only after a successful preview.
     */
    private fun updateScreensVisibility() {
        val orderPreview = subscription.orderPreview
        if (orderPreview == null) {
            m_loadingScreen.visibility = VISIBLE
            m_previewErrorScreen.visibility = GONE
            m_orderPreviewScreen.visibility = GONE
            m_submitOrder.visibility = GONE
        } else {
            m_loadingScreen.visibility = GONE
            if (orderPreview.isSucceeded) {
                m_previewErrorScreen.visibility = GONE
                m_orderPreviewScreen.visibility = VISIBLE
                m_submitOrder.visibility = VISIBLE
                // Expands the sheet fully when the dialog is a BottomSheetDialog; any other dialog
                // type is left unchanged.
                dialog?.let {
                    if (it is BottomSheetDialog) {
                        it.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            } else {
                m_previewErrorScreen.visibility = VISIBLE
                m_orderPreviewScreen.visibility = GONE
                m_submitOrder.visibility = GONE
            }
        }
    }

    /**
     * Needs the flags read in onCreate and m_content from onCreateViewGuarded. It binds every view
     * and then renders once from whatever the subscription already holds, for example the loading
     * screen if no preview has arrived yet.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (m_openedFromSwapOrder) {
            // Applied only in the swap flow.
            BaseUIUtil.setVDRComplianceBackgroundHiding(dialog)
        }
        // findViewById may return null here; in that case neither the disclosure link nor
        // m_scrollView is set.
        m_crossCurrencyDislosure = view.findViewById<LinkTextView>(R.id.disclosure_text)?.also {
            it.setText(
                    BaseUIUtil.convertToStyledText(L.getString(R.string.IMPACT_ORDER_PREVIEW_DISCLOSURE_WITH_LINK)),
                    TextView.BufferType.SPANNABLE)
            // A tap on the link opens the FAQ entry "disclosure_auto_curr_conv".
            it.linkClickCallback({ FAQUtils.openFaq("disclosure_auto_curr_conv", R.string.DISCLOSURE) }, true)
            m_scrollView = m_content.findViewById(R.id.oe_preview_scrollview)
        }

        m_loadingScreen = view.findViewById(R.id.loading_screen)

        val impactSectionSeparator = view.findViewById<View>(R.id.section_separator)
        m_impactSection = OrderPreviewImpactSection(view, impactSectionSeparator)

        m_contractClarificationText = view.findViewById(R.id.order_preview_contract_clarification_text)

        m_nonTaxableContainer = view.findViewById(R.id.non_taxable_container)
        m_submitOrder = view.findViewById<Button>(R.id.submit_order)
                .also { it.setOnClickListener { transmitOrder() } }
        // The links view appears only in the swap flow; its callback opens the legal disclosures
        // through parentFragmentManager with the exchange flag.
        if (m_openedFromSwapOrder) {
            view.findViewById<SwapOrderLinksView>(R.id.swap_helper).also {
                it.initFromParent(m_isMFundExchange, AllowedFeatures.useHsbcUi(), false) { SwapLegalDisclosuresBottomSheetFragment.openLegalDisclosure(parentFragmentManager, m_isMFundExchange) }
            }.visibility = VISIBLE
        }
        m_balancesDivider = view.findViewById(R.id.balances_divider)
        m_swapBalancesSection = view.findViewById(R.id.swap_balances_section)
        m_currentCash = m_swapBalancesSection.findViewById(R.id.current_cash)
        m_currentCashMargin = m_swapBalancesSection.findViewById(R.id.current_cash_plus_margin)
        m_postTradeCash = m_swapBalancesSection.findViewById(R.id.post_trade_cash)
        m_postTradeCashMargin = m_swapBalancesSection.findViewById(R.id.post_trade_cash_plus_margin)
        m_orderBalancesSection = view.findViewById(R.id.order_balances_section)
        m_currentEquityWithLoan = m_orderBalancesSection.findViewById(R.id.current_equity_with_loan)
        m_currentInitialMargin = m_orderBalancesSection.findViewById(R.id.current_initial_margin)
        m_currentMaintenance = m_orderBalancesSection.findViewById(R.id.current_maintenance)

        m_postTradeEquityWithLoan = m_orderBalancesSection.findViewById(R.id.post_trade_equity_with_loan)
        m_postTradeInitialMargin = m_orderBalancesSection.findViewById(R.id.post_trade_initial_margin)
        m_postTradeMaintenance = m_orderBalancesSection.findViewById(R.id.post_trade_maintenance)

        m_orderPreviewScreen = view.findViewById(R.id.order_preview_screen)
        m_orderDetail = view.findViewById(R.id.order_detail)
        m_orderClarification = view.findViewById(R.id.order_clarification)

        m_previewErrorScreen = view.findViewById(R.id.preview_error_screen)
        // Makes links in the spanned text that updateFailState writes here clickable.
        m_previewErrorMessage = m_previewErrorScreen.findViewById<TextView>(R.id.preview_error_message)
                .also { it.movementMethod = LinkMovementMethod.getInstance() }
        // On the error screen the only exit is dismissing the dialog.
        m_closeButton = m_previewErrorScreen.findViewById<Button>(R.id.close_button)
                .also { it.setOnClickListener({ dismiss() }) }

        m_content.findViewById<TextView>(R.id.watermark_text).let {
            BaseUIUtil.setWatermark(it)
        }

        onOrderPreview()
    }

    /**
     * Reading subscription first builds it from the conid and side arguments, and the remaining
     * arguments are then copied into it. A missing conidExchange, orderData or orderRules throws
     * NullPointerException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ensure that subscription initialized
        subscription
        arguments?.let {
            m_openedFromSwapOrder = it.getBoolean("com.lannelor.activity.impact.preview.opened_from_swap_order", false)
            m_isMFundExchange = it.getBoolean("com.lannelor.mfund.exchange.disclosure.isexchange", false)
            subscription.conidEx = it.getString("com.lannelor.activity.conidExchange")!!
            subscription.symbol = it.getString("com.lannelor.activity.symbol")
            subscription.side = it.getChar("com.lannelor.act.contractdetails.orderSide")
            subscription.targetConidEx = it.getString("com.lannelor.activity.impact.preview.target_conidex")
            subscription.closePosition = it.getBoolean("com.lannelor.act.contractdetails.orderClose")
            subscription.orderData = it.getParcelable("com.lannelor.act.order.orderData")!!
            // API 33 and later use the typed getParcelable overload, and older versions use the
            // untyped one; both results are asserted non-null and then parsed into
            // OrderRulesResponse.
            subscription.orderRules = OrderRulesResponse.parseMessage(if (Build.VERSION.SDK_INT >= 33) it.getParcelable("com.lannelor.act.order.orderRules", OrderRulesDataParcelable::class.java)!! else it.getParcelable<OrderRulesDataParcelable>("com.lannelor.act.order.orderRules")!!)
            // Absent in swap bundles, so this stays null in that flow.
            subscription.orderPreviewHeaderParams = it.getParcelable("com.lannelor.activity.impact.preview.order_preview_header_params")
            subscription.orderOrigin = it.getString("com.lannelor.act.contractdetails.orderOrigin")
        }
    }

    /**
     * Inflates without attaching to the container. When the available_cash_estimated argument is
     * true, the stub is replaced with the cross-currency panel; a missing argument counts as
     * false.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        m_content = inflater.inflate(R.layout.order_preview_bottom_sheet_dialog, container, false)
        val isAlignEstimated = arguments?.getBoolean("shared.activity.oe.cross.currency.available_cash_estimated") ?: false
        if (isAlignEstimated) {
            (m_content.findViewById(R.id.preview_cross_currency_disclosure_stub) as ViewStub).apply {
                layoutResource = R.layout.impact_order_entry_preview_cross_curency_panel
            }.inflate()
        }
        return m_content
    }

    /**
     * The swap path sets the label from the exchange flag, shows swap details and hides the
     * clarification. Otherwise the label follows the order side and the clarification HTML appears
     * only when the preview carries one.
     */
    private fun updatePreviewDetails() {
        if (m_openedFromSwapOrder) {
            m_submitOrder.setText(if (m_isMFundExchange) R.string.IMPACT_SUBMIT_EXCHANGE_ORDER else R.string.IMPACT_SUBMIT_SWAP_ORDER)
            m_orderDetail.displaySwapDetails(subscription)
            m_orderClarification.visibility = GONE
        } else {
            // The side code from the header params is turned into a string for Side.get; isBuySide
            // then picks SUBMIT_BUY or SUBMIT_SELL.
            val isBuy = Side.get(subscription.orderPreviewHeaderParams?.m_side?.code()?.toString()).isBuySide
            m_submitOrder.setText(if (isBuy) R.string.SUBMIT_BUY else R.string.SUBMIT_SELL)
            m_orderDetail.displayOrderDetails(subscription)
            subscription.orderPreview?.jsonOrderData()?.orderClarification?.let {
                m_orderClarification.visibility = VISIBLE
                m_orderClarification.text = Html.fromHtml(it)
            } ?: run {
                m_orderClarification.visibility = GONE
            }
        }
    }

    /**
     * Submits only while logged in. It marks the subscription as transmitting, builds the request
     * and sends it with the subscription's processor. An InvalidDataException while building the
     * request is reported through that same processor's fail. When logged out, it only sets
     * transmitLock to false and sends nothing.
     */
    private fun transmitOrder() {
        if (Control.instance().isLoggedIn()) {
            subscription.setInTransmitState()
            val orderSubmitProcessor = subscription.orderSubmitProcessor()
            try {
                val request = subscription.createOrderRequest()
                Control.instance().submitOrder(request, orderSubmitProcessor)
            } catch (e: InvalidDataException) {
                orderSubmitProcessor.fail(e.message)
            }
        } else {
            subscription.transmitLock.set(false)
        }
    }

    /**
     * Dismisses first, then writes orderId, side and conid into this fragment's own argument
     * bundle and passes that bundle on. The swap flow shows the swap order status sheet only when
     * the config enables it. The order flow either starts the post-trade activity or increments
     * ORDER_SUBMIT, and in both cases finishes the host activity.
     */
    fun onOrderDone(conid: String, orderId: Long, side: Char) {
        dismiss()
        val args = requireArguments()
        args.putLong("com.lannelor.act.order.orderId", orderId)
        args.putChar("com.lannelor.act.contractdetails.orderSide", side)
        args.putString("com.lannelor.activity.conidExchange", conid)
        if (m_openedFromSwapOrder) {
            if (Config.INSTANCE.postOrderStatusScreen()) {
                SharedFactory.getSwapOrderStatusProvider().startSwapOrderStatus(args).show(parentFragmentManager, "")
            }
        } else {
            if (Config.INSTANCE.postOrderStatusScreen()) {
                val intent = Intent(context, SharedFactory.getClassProvider().postTradeExperienceActivity).also { it.putExtras(args) }
                requireContext().startActivity(intent)
                activity?.finish()
            } else {
                CounterMgr.increase(CounterMgr.CounterType.ORDER_SUBMIT)
                activity?.finish()
            }
        }
    }

    /**
     * Runs on the UI thread and reads m_subscription directly, so it does nothing after onDestroy.
     * The preview screen's visibility is captured before the updates and compared after
     * updateScreensVisibility to decide whether to scroll.
     */
    fun onOrderPreview() {
        BaseTwsPlatform.invokeInUIThread {
            val subscription = m_subscription
            if (subscription != null) {
                subscription.destroyed()

                // For example, GONE while loading and VISIBLE after a successful preview triggers
                // one scroll; a later call that leaves it VISIBLE does not.
                val previousScreenVisibility = m_orderPreviewScreen.visibility

                updateCashData()
                updatePreviewDetails()
                updateClarificationText()
                updateNonTaxableContainer()
                m_impactSection.applyData(subscription.orderPreview)
                updateFailState()
                updateScreensVisibility()

                updateCrossCurrencyDisclosureMarginsIfNeeded()

                m_crossCurrencyDislosure?.let letEx@{ disclosure ->
                    // scroll only if the preview screen visibility changed and it is now visible
                    if (previousScreenVisibility == m_orderPreviewScreen.visibility) return@letEx

                    if (m_orderPreviewScreen.visibility == VISIBLE) {
                        val arrayPosition = IntArray(2)
                        // The position is measured in window coordinates now and used later as the
                        // scroll offsets inside the deferred call.
                        disclosure.getLocationInWindow(arrayPosition)
                        BaseTwsPlatform.invokeInUIThread({
                            m_scrollView?.scrollTo(arrayPosition[0], arrayPosition[1])
                        }, 200)
                    }
                }
            } else {
                S.log("OrderPreviewBottomSheetDialogFragment.onOrderPreview:skipp since subscription is missing or destroyed")
            }
        }
    }

    /**
     * Appends the errors after the comments and joins them with newlines, so comments ["A"] and
     * errors ["B"] give "A\nB". When both are empty, UNKNOWN_ERROR is used. The text is set
     * whenever a preview exists, but it shows only on the error screen.
     */
    private fun updateFailState() {
        val orderPreview = subscription.orderPreview ?: return
        val errors = orderPreview.comments()
        if (S.isNotNull(orderPreview.errors())) {
            errors.addAll(orderPreview.errors())
        }
        val errorMsg = if (S.isNotNull(errors)) errors.joinToString(separator = "\n") else L.getString(R.string.UNKNOWN_ERROR)
        m_previewErrorMessage.text = BaseUIUtil.convertToSpannedText(errorMsg)
    }

    /**
     * Sets the container's top padding to 0 when the preview has alignment data and to
     * component_big_gap otherwise, keeping the other sides. It returns early when there is no
     * preview or the container is absent from the layout.
     */
    private fun updateCrossCurrencyDisclosureMarginsIfNeeded() {
        val orderPreview = subscription.orderPreview ?: return
        val hasAlignData = OrderPreviewMessage.OrderPreviewMessageResponse.hasAlignmentData(orderPreview)

        val crossCurrencyDisclosureContainer = m_content.findViewById<View>(R.id.cross_currency_disclosure_container)
                ?: return
        with(crossCurrencyDisclosureContainer) {
            setPadding(
                    paddingLeft,
                    if (hasAlignData) 0 else L.getDimensionPixels(R.dimen.component_big_gap),
                    paddingRight,
                    paddingBottom
            )
        }
    }

    /**
     * The view is shown only when the preview supplies clarification text, and that text is set as
     * styled spannable content.
     */
    private fun updateClarificationText() {
        val text: String? = subscription.orderPreview?.contractClarificationText()
        BaseUIUtil.visibleOrGone(m_contractClarificationText, BaseUtils.isNotNull(text))
        if (BaseUtils.isNotNull(text)) {
            m_contractClarificationText.setText(
                    BaseUIUtil.convertToStyledText(text),
                    TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * The tooltip listener is attached only for tax-free fund swaps. A listener left from an
     * earlier call stays attached, but the container is gone whenever the flag is false.
     */
    private fun updateNonTaxableContainer() {
        val isNonTaxable = subscription.orderPreview?.isFundSwapTaxFree() ?: false
        if (isNonTaxable) {
            m_nonTaxableContainer.setOnClickListener { showNonTaxableTooltip() }
        }
        BaseUIUtil.visibleOrGone(m_nonTaxableContainer, isNonTaxable)
    }

    /**
     * The popup is anchored at the container and the symbol is formatted into the tooltip string.
     */
    private fun showNonTaxableTooltip() {
        BaseUIUtil.showTextInPopup(m_nonTaxableContainer, L.getString(R.string.NON_TAXABLE_TOOLTIP_TEXT, subscription.symbol))
    }

    /**
     * Keys 16 and 13 map to the subscription's warning and confirmation dialogs; every other key
     * gets null.
     */
    override fun onCreateDialog(key: Int, args: Bundle?, activity: Activity): Dialog? {
        return when (key) {
            16 -> warningDialog()
            13 -> confirmationDialog()
            else -> null
        }
    }

    override fun onPrepareDialog(key: Int, dialog: Dialog?, args: Bundle?) = false

    override fun onResultCancel() = Unit

    fun warningDialog(): Dialog = subscription.warningDialog()

    fun confirmationDialog(): Dialog = subscription.confirmationDialog()

    /**
     * The only supported way to show this fragment; it always uses the class name as the tag and
     * calls super, so the throwing overrides below are bypassed.
     */
    fun show(manager: FragmentManager) {
        super.show(manager, "OrderPreviewBottomSheetDialogFragment")
    }

    /**
     * Both standard show overloads throw, which forces every caller through show(manager) and its
     * fixed tag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    override fun onResume() {
        super.onResume()
        m_logic.onResume()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onPause()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onStop()
    }

    /**
     * Dropping the subscription and key makes a pending onOrderPreview log and skip. A later
     * getSubscription call would build fresh ones.
     */
    override fun onDestroy() {
        super.onDestroy()
        m_subscriptionKey = null
        m_subscription = null
    }

    /**
     * View destruction is forwarded as m_logic.onDestroy, while the fragment's own onDestroy only
     * clears the fields.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveInstanceState()
    }

    /**
     * Searches only inside m_content, so calling it before onCreateViewGuarded throws.
     */
    override fun findViewById(id: Int): View? = m_content.findViewById(id)
    /**
     * Builds the subscription on first call from the conid and side arguments, the Control record
     * and subscriptionKey(). requireArguments throws if the fragment has no arguments.
     */
    override fun getSubscription(): OrderPreviewSubscription {
        if (m_subscription == null) {
            val conidEx = requireArguments().getString("com.lannelor.activity.conidExchange")
            val side = requireArguments().getChar("com.lannelor.act.contractdetails.orderSide")

            m_subscription = OrderPreviewSubscription(subscriptionKey(), Control.instance().getRecord(conidEx), side)
        }
        return m_subscription!!
    }

    /**
     * The name joins the conid and the target conid, with an empty string when there is no target:
     * conid "X" gives "OrderPreviewBottomSheetDialogFragment:X:". An attached activity must
     * implement ISharedBaseActivity, or the cast throws, and it supplies the second key part; with
     * no activity only the name is used.
     */
    fun subscriptionKey(): SubscriptionKey {
        if (m_subscriptionKey == null) {
            val name = "OrderPreviewBottomSheetDialogFragment:${requireArguments().getString("com.lannelor.activity.conidExchange")}:${requireArguments().getString("com.lannelor.activity.impact.preview.target_conidex", "")}"
            m_subscriptionKey = activity?.let {
                val key = (it as ISharedBaseActivity).createSubscriptionKey()
                SubscriptionKey(name, key)
            } ?: run {
                SubscriptionKey(name)
            }
        }

        return m_subscriptionKey!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.onAttach()
    }

    override fun getActivityIfSafe() = m_logic.activityIfSafe

    fun runOnUiThread(task: Runnable): Boolean = m_logic.runOnUiThread(task)

    override fun getFragment(): Fragment = this

    /**
     * Returns the field without creating it, so the result is null before the first
     * getSubscription call and after onDestroy.
     */
    override fun locateSubscription(): BaseSubscription? = m_subscription
}
