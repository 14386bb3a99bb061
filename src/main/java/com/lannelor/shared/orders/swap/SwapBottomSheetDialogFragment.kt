/*
 * Runs a bottom-sheet dialog where the user picks a held position to give up and a target contract
 * to receive, then opens an order preview for that swap. The companion factories put contract ids
 * and the security type into the fragment arguments. onCreateViewGuarded reads the security type,
 * and onViewCreated wires the views and applies any preset contracts. Picks made in the
 * contract-search activities return through onActivityResult into the shared SwapSubscription, and
 * updateUi redraws everything from that subscription's load state. A static flag plus a
 * fragment-tag lookup keep a second copy from opening, so only show(manager) may be used.
 */
package com.lannelor.shared.orders.swap

import account.Account

import amc.persistent.QuotePersistentItem

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.transition.TransitionManager

import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.base.ISharedBaseActivity
import com.lannelor.shared.R
import com.lannelor.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.orders.OrderDataParcelable
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.app.DefaultTradeAccountManager
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.orders.preview.OrderPreviewBottomSheetDialogFragment
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.ui.component.EnhancedEditText
import com.lannelor.shared.ui.component.PrivacyDisplayMode
import com.lannelor.shared.ui.component.PrivacyModeTextView
import com.lannelor.shared.util.ActivityRequestCodes
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import contract.SecType

import control.AllowedFeatures
import control.Control
import control.Record

import com.lannelor.shared.account.ExpandableAllocationDisplayMode
import com.lannelor.shared.account.IExpandableAllocationDialogCallback
import com.lannelor.shared.activity.orders.OrderUtils

import mktdata.FundExchangeType

import orders.OrderTypeToken
import orders.TimeInForceToken

import utils.ICallback
import utils.Optional
import utils.S
import utils.TwsPrivacyModeSnackbar

/**
 * Acts as both the dialog and the IBaseFragment host for a SwapSubscription. Lifecycle events are
 * forwarded to BaseFragmentLogic, and all contract, account and quantity state is read from the
 * subscription rather than kept in the fragment.
 */
class SwapBottomSheetDialogFragment: TwsBottomSheetDialogFragment(), IBaseFragment {

    /**
     * Built lazily by subscriptionKey() and cleared in onDestroy together with m_subscription.
     */
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null
    /**
     * Cache filled by getSubscription() or by attachAsDelegateToParent(). It is nulled in
     * onDestroy so the next access looks the subscription up again by key.
     */
    private var m_subscription: SwapSubscription? = null
    private var m_accountSelector : View? = null
    private var m_content: View? = null
    /**
     * The sell view shows the position being given up and the buy view shows the target contract.
     * Both views switch between select, loading, error and loaded states in updateUi.
     */
    private var m_sellOrderView: SwapOrderView? = null
    private var m_buyOrderView: SwapOrderView? = null
    private var m_previewButton: View? = null
    private var m_swapTitle: TextView? = null
    private var m_swapDescription: TextView? = null
    private var m_swapIcon: View? = null
    private var m_yourPositionSize: TextView? = null
    private var m_swapLinks: SwapOrderLinksView? = null
    private var m_accountDisplayNameTitle: PrivacyModeTextView? = null
    private var m_quantityControlContainer: View? = null
    private var m_quantityControlInputField: EnhancedEditText? = null
    private var m_quantityControlMinus: View? = null
    private var m_quantityControlPlus: View? = null
    private var m_header: ConstraintLayout? = null
    private var m_disclaimerHsbc: TextView? = null
    /**
     * Holds the header layout as inflated, cloned in onViewCreated, and is applied when nothing is
     * loaded yet.
     */
    private val m_defaultConstraintSet = ConstraintSet()
    /**
     * Loaded from the collapsed layout resource and applied once either contract is loaded.
     */
    private val m_targetConstraintSet = ConstraintSet()
    /**
     * Invisible view whose only job is to take focus away from the quantity field, which fires
     * that field's focus listener and commits the typed quantity.
     */
    private var m_hiddenFocusRequester: View? = null
    private val m_logic: BaseFragmentLogic = BaseFragmentLogic(this)
    /**
     * Evaluated once when the fragment is constructed. The account selector and its layout
     * adjustments appear only when this is true.
     */
    private val m_hasMultipleAccounts = !Control.instance().allocatDataHolder().singleAccountSetup()
    /**
     * Callback passed to the account chooser sheet, both when it is opened and again in
     * onViewCreated so a chooser that survived recreation reports back here.
     */
    internal val m_accountChooserListener = object : IExpandableAllocationDialogCallback {
        override fun onAllocationSelected(allocation: Account?) {
            // A null allocation becomes an empty Optional, which onAccountChanged turns into a
            // null selected account.
            this@SwapBottomSheetDialogFragment.onAccountChanged(Optional.ofNullable(allocation))
        }

        override fun allowedAllocationIds(): MutableList<Any?>? {
            // Derived from the swapped contract's order rules. When no swapped contract is loaded,
            // null is passed on.
            return OrderUtils.generateAllowedAllocationIds(subscription.swappedContractController?.orderRules)
        }

        override fun onDismissed() {
        }
    }


    /**
     * Redraws the whole sheet from the subscription. It sets enabled flags, then picks the title
     * and description from which contracts are loaded (both, only swapped, only target, or
     * neither). It then updates the quantity control, sets each order view to loaded, loading,
     * error or select state, and finally switches the header layout. It reads controllers with !!
     * whenever the matching loaded flag is true.
     */
    private fun updateUi() {
        refreshAccountName()
        val isSwappedPositionLoaded = subscription.swappedPositionLoaded()
        val isTargetLoaded = subscription.targetLoaded()
        // Drives whether the collapsed header layout is used and whether the links and disclosure
        // views are enabled.
        val isAnythingLoaded = isSwappedPositionLoaded || isTargetLoaded
        val isDifferentContractsSelectedLoaded =
            isSwappedPositionLoaded && isTargetLoaded && subscription.differentContractsSelected()
        val isAccountSelected = !Account.isNullOrHint(subscription.selectedAccount)

        // Preview requires both contracts loaded, the two being different and a real account
        // chosen. For example, both loaded with the same contract on each side leaves it disabled.
        m_previewButton?.isEnabled = isDifferentContractsSelectedLoaded && isAccountSelected
        m_buyOrderView?.isEnabled = isAccountSelected
        m_sellOrderView?.isEnabled = isAccountSelected
        m_swapLinks?.isEnabled = isAnythingLoaded
        m_disclaimerHsbc?.isEnabled = isAnythingLoaded

        // Four-way choice of texts. In the first branch both sides are known, so the title names
        // both underlyings and the description is hidden.
        if (subscription.swappedPositionLoaded() && subscription.targetLoaded()) {
            if(isFund()) {
                val swapTitleKey = R.string.IMPACT_SWAP_ORDER_DESCRIPTION_BOTH_SELECTED_FUND
                m_swapTitle?.text = L.getString(swapTitleKey,
                    subscription.swappedContractController!!.recordData.underlying,
                    subscription.targetController!!.recordData.underlying)
            } else {
                val swapTitleKey = R.string.IMPACT_SWAP_ORDER_DESCRIPTION_BOTH_SELECTED
                m_swapTitle?.text = L.getString(swapTitleKey,
                    subscription.swappedContractController!!.recordData.underlying,
                    subscription.targetController!!.recordData.underlying)

            }
            m_swapDescription?.visibility = View.GONE
        } else if (subscription.swappedPositionLoaded()) {
            if(isFund()) {
                val swapContractKey = R.string.IMPACT_SWAP_CONTRACT_FUND
                m_swapTitle?.text = L.getString(
                    swapContractKey,
                    subscription.swappedContractController!!.recordData.underlying
                )
            } else {
                val swapContractKey = R.string.IMPACT_SWAP_CONTRACT
                m_swapTitle?.text = L.getString(
                    swapContractKey,
                    subscription.swappedContractController!!.recordData.underlying
                )
            }
            // For funds the description is built as a spannable. Only the US-native variant gets a
            // LinkMovementMethod, which is what makes its link spans respond to taps.
            if (isFund()) {
                if(isUsNativeFundSwap()) {
                    m_swapDescription?.text = getSpannableMFundDescription(R.string.IMPACT_SWAP_ORDER_DESCRIPTION_ORIGIN_SELECTED_FUND)
                    m_swapDescription?.movementMethod = LinkMovementMethod.getInstance()
                } else {
                    m_swapDescription?.text = getSpannableMFundDescription(R.string.IMPACT_SWAP_ORDER_DESCRIPTION_ORIGIN_SELECTED_NON_US_FUND)
                }

            } else {
                val swapDescription = R.string.IMPACT_SWAP_ORDER_DESCRIPTION_ORIGIN_SELECTED
                m_swapDescription?.text = L.getString(
                    swapDescription,
                    subscription.swappedContractController!!.recordData.underlying
                )
            }
            m_swapDescription?.visibility = View.VISIBLE
        } else if (subscription.targetLoaded()) {
            if (isFund()) {
                val swapContractKey = R.string.IMPACT_SWAP_TO_CONTRACT_FUND
                m_swapTitle?.text = L.getString(
                    swapContractKey,
                    subscription.targetController!!.recordData.underlying
                )
            } else {
                val swapContractKey = R.string.IMPACT_SWAP_TO_CONTRACT
                m_swapTitle?.text = L.getString(
                    swapContractKey,
                    subscription.targetController!!.recordData.underlying
                )
            }
            if(isFund()) {
                val swapDescription = R.string.IMPACT_SWAP_ORDER_DESCRIPTION_TARGET_SELECTED_FUND
                m_swapDescription?.text = L.getString(
                    swapDescription,
                    subscription.targetController!!.recordData.underlying
                )
            } else {
                val swapDescription = R.string.IMPACT_SWAP_ORDER_DESCRIPTION_TARGET_SELECTED
                m_swapDescription?.text = L.getString(
                    swapDescription,
                    subscription.targetController!!.recordData.underlying
                )
            }
            m_swapDescription?.visibility = View.VISIBLE
        } else {
            // Nothing loaded yet, so generic texts are shown. Non-US funds reuse the
            // origin-selected description key here.
            val swapTitleKey = if (isFund()) R.string.IMPACT_SWAP_ORDER_FUND else R.string.IMPACT_SWAP_ORDER
            m_swapTitle?.text = L.getString(swapTitleKey)
            m_swapDescription?.let { swapDescription ->
                val swapDescriptionText = if (isFund()) {
                    getSpannableMFundDescription(if(isUsNativeFundSwap()) R.string.IMPACT_SWAP_ORDER_DESCRIPTION_FUND else R.string.IMPACT_SWAP_ORDER_DESCRIPTION_ORIGIN_SELECTED_NON_US_FUND)
                } else {
                    L.getString(R.string.IMPACT_SWAP_ORDER_DESCRIPTION)
                }
                swapDescription.text = swapDescriptionText
                swapDescription.visibility = View.VISIBLE
            }
        }

        // Runs on every redraw, so the quantity field text is replaced from the subscription each
        // time.
        updateQuantityControl()

        // Each order view checks states in the same priority: loaded first, then loading, then
        // error, then the empty select prompt.
        if (isSwappedPositionLoaded) {
            activity?.let { activity ->
                m_sellOrderView?.displaySoldContractFromRecord(
                    activity,
                    subscription.swappedContractController!!.recordData,
                    subscription.swappedContractController!!.orderRules!!
                )
                // The buy view's header shows a cash estimate derived from the swapped contract
                // and the selected account, even before a target is chosen.
                m_buyOrderView?.displayCashEstimationInHeader(
                    subscription.swappedContractController!!.recordData,
                    subscription.swappedContractController!!.orderRules!!,
                    subscription.selectedAccount
                )
                // Position size is shown only for funds with a non-null independent position.
                // Nothing here hides it again once shown.
                if (isFund()) {
                    val positionSizeValue = subscription.swappedContractController!!.recordData.independentPosition
                    if (BaseUtils.isNotNull(positionSizeValue)) {
                        m_yourPositionSize?.visibility = View.VISIBLE
                        m_yourPositionSize?.text = L.getString(R.string.IMPACT_YOUR_POSITION_, positionSizeValue)
                    }
                }
            }
        } else if (subscription.swappedPositionLoading()) {
            m_sellOrderView?.setLoadingState(subscription.secType)
        } else if (subscription.swappedPositionError()) {
            m_sellOrderView?.setErrorState(subscription.swappedPositionErrorText())
        } else {
            m_sellOrderView?.setSelectState(subscription.secType)
        }

        // The buy view also receives the swapped contract's data, which may be null when only the
        // target is loaded.
        if (isTargetLoaded) {
            activity?.let { activity ->
                m_buyOrderView?.displayBoughtContractFromRecord(
                    activity,
                    subscription.selectedAccount,
                    subscription.targetController!!.recordData,
                    subscription.targetController!!.orderRules!!,
                    subscription.swappedContractController?.recordData,
                    subscription.swappedContractController?.orderRules,
                    isSwappedPositionLoaded
                )
            }
        } else if (subscription.targetLoading()) {
            m_buyOrderView?.setLoadingState(subscription.secType)
        } else if (subscription.targetError()) {
            m_buyOrderView?.setErrorState(subscription.targetErrorText())
        } else {
            m_buyOrderView?.setSelectState(subscription.secType)
        }

        // A missing preview button also triggers the layout update.
        if (m_previewButton?.let { it.visibility == View.VISIBLE } != isAnythingLoaded) {
            animateViewsIfNeeded(true, !isAnythingLoaded)
        }
    }

    /**
     * Shown only for funds, and editable only once the swapped contract is loaded. For other
     * security types the whole control is hidden.
     */
    private fun updateQuantityControl() {
        if(isFund()) {
            val isSwapContractLoaded = subscription.swappedPositionLoaded()
            m_quantityControlInputField?.apply {
                this.isEnabled = isSwapContractLoaded
                if (isSwapContractLoaded) {
                    this.setText(subscription.selectedQuantityAsString())
                }
            }

            m_quantityControlMinus?.isEnabled = isSwapContractLoaded
            m_quantityControlPlus?.isEnabled = isSwapContractLoaded

            m_quantityControlContainer?.visibility = View.VISIBLE
        } else {
            m_quantityControlContainer?.visibility = View.GONE
        }
    }

    /**
     * Binds and wires all views, sets up the account selector and constraint sets, and applies any
     * preset target from the arguments. It then registers the chooser listener and draws the first
     * state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        BaseUIUtil.setVDRComplianceBackgroundHiding(dialog)

        m_yourPositionSize = view.findViewById(R.id.your_position_size)

        // For funds the sell side is not clickable, so the swapped contract can only come from the
        // fragment arguments.
        m_sellOrderView = view.findViewById<SwapOrderView>(R.id.sell_order).apply {
            if (!isFund()) {
                setOnClickListener {
                    openContractSearch(SWAP_INTENT_KEY)
                }
            }
        }

        m_buyOrderView = view.findViewById<SwapOrderView>(R.id.buy_order).apply {
            setOnClickListener {
                openContractSearch(TARGET_INTENT_KEY)
            }
        }

        m_swapIcon = view.findViewById(R.id.swap_icon)

        // A first tap while the quantity field is focused only moves focus away, which commits the
        // quantity. A later tap dismisses this sheet and opens the preview.
        m_previewButton = view.findViewById<View>(R.id.preview).apply {
            setOnClickListener {
                if (m_quantityControlInputField!!.hasFocus()) {
                    resetFocus()
                } else {
                    dismiss()

                    // The swap is always submitted as a market, day order outside regular hours
                    // disabled, with the subscription's quantity and the target contract id.
                    val orderData = OrderDataParcelable().apply {
                        account(subscription.selectedAccount!!.accountOrAllocId())
                        orderType(OrderTypeToken.MARKET.key())
                        tif(TimeInForceToken.DAY.key())
                        outsideRTH("false")
                        quantity(subscription.selectedQuantity?.toString())
                        targetConidEx(subscription.targetController!!.conidEx)
                    }
                    val swapOrderPreviewFragment = OrderPreviewBottomSheetDialogFragment.newSwapOrderPreviewInstance(
                        subscription.swappedContractController!!.conidEx,
                        subscription.targetController!!.conidEx,
                        subscription.swappedContractController!!.recordData.underlying!!,
                        orderData,
                        subscription.swappedContractController!!.orderRules!!,
                        'S',
                        isFund())
                    swapOrderPreviewFragment.show(parentFragmentManager)
                }
            }
        }

        m_swapTitle = view.findViewById(R.id.swap_title)
        m_swapDescription = view.findViewById(R.id.swap_description)

        // Funds get a non-clickable account label, while other types get a selector that fetches
        // the default trade account before opening the chooser.
        if (m_hasMultipleAccounts) {
            if (isFund()) {
                m_accountSelector = view.findViewById<View>(R.id.account_label)?.apply {
                    m_accountDisplayNameTitle = findViewById<PrivacyModeTextView>(R.id.accountTextPrimary)?.apply {
                        initPrivacyDisplayMode(privacyModeForAccountChooser())
                    }
                    visibility = View.VISIBLE
                }
            } else {
                m_accountSelector = view.findViewById<View>(R.id.account_selector)?.apply {
                    m_accountDisplayNameTitle = findViewById<PrivacyModeTextView>(R.id.accountTextPrimary)?.apply {
                        initPrivacyDisplayMode(privacyModeForAccountChooser())
                    }
                    setOnClickListener {
                        // If no DefaultTradeAccountManager instance is present, tapping the
                        // selector does nothing.
                        DefaultTradeAccountManager.instance().ifPresent {
                            it.getOrRequestDefaultAccount(Optional.of(defaultAccountGetCallback), false)
                        }
                    }
                    visibility = View.VISIBLE
                }
            }

            refreshAccountName()
        }

        m_header = view.findViewById(R.id.header)
        // Relies on the root view being a ViewGroup that contains the quantity control.
        // initQuantityControl fails with !! otherwise.
        initQuantityControl(view as ViewGroup)

        // Cloning must follow view binding so the default set captures the header as inflated. The
        // target set comes from a separate collapsed layout.
        m_defaultConstraintSet.clone(m_header)
        m_targetConstraintSet.load(context, R.layout.swap_order_content_collapsed)

        m_swapLinks = view.findViewById<SwapOrderLinksView>(R.id.swap_helper)?.apply {
            initFromParent(isFund(), AllowedFeatures.useHsbcUi(), true) {
                SwapLegalDisclosuresBottomSheetFragment.openLegalDisclosure(parentFragmentManager, isFund())
            }
        }

        m_disclaimerHsbc = view.findViewById<TextView>(R.id.legal_disclosures_hsbc)?.apply {
            if (AllowedFeatures.useHsbcUi()) {
                setOnClickListener {
                    SwapLegalDisclosuresBottomSheetFragment.openLegalDisclosure(parentFragmentManager, isFund())
                }
            }
        }

        // Applied to the target set so switching layouts keeps the disclosure view's visibility in
        // line with the feature flag.
        m_targetConstraintSet.setVisibility(
            R.id.legal_disclosures_hsbc,
            if (AllowedFeatures.useHsbcUi()) View.VISIBLE else View.GONE
        )

        // After recreation the header starts in its default layout, so it is switched to the
        // collapsed one without animation when the restored subscription already has a contract.
        if (savedInstanceState != null) {
            if (subscription.targetLoaded() || subscription.swappedPositionLoaded()) {
                animateViewsIfNeeded(false)
            }
        }

        // The preset target is applied on every view creation until selectTargetPositionContract
        // removes the argument.
        val targetConidEx = arguments?.getString("com.lannelor.activity.impact.preview.target_conidex", null)
        if (targetConidEx != null) {
            subscription.setTargetContract(targetConidEx)
        }

        activity?.supportFragmentManager?.let { fragmentManager ->
            Oe2AccountBottomSheetDialogFragment.setListenerIfNeeded(fragmentManager, m_accountChooserListener)
        }

        updateUi()
        TwsPrivacyModeSnackbar().showIfNeeded(this, view)
    }

    /**
     * Depends on secType, which onCreateViewGuarded assigns from the arguments.
     */
    private fun isFund(): Boolean {
        return subscription.secType == SecType.FUND
    }

    /**
     * Always NORMAL, applied to the account name text in both selector variants.
     */
    private fun privacyModeForAccountChooser(): PrivacyDisplayMode {
        return PrivacyDisplayMode.NORMAL
    }

    /**
     * Drops both contract selections whenever the account is set, even to the same account, and
     * redraws. On the first real account choice it also loads the preset swapped contract.
     */
    fun onAccountChanged(accountOpt: Optional<Account?>) {

        val previousAccount = subscription.selectedAccount
        subscription.selectedAccount = accountOpt.orElse(null)

        subscription.targetController = null
        subscription.swappedContractController = null

        onDataModelChanged()

        // If a "swapped" contract is available for the initial account selection, set it.
        if (Account.isNullOrHint(previousAccount)) {
            val swapConidExch = arguments?.getString("com.lannelor.activity.conidExchange", null)
            if (swapConidExch != null && subscription.swappedContractController == null) {
                // If the new account is still null or a hint, the argument is kept so a later real
                // choice can apply it.
                if (!Account.isNullOrHint(subscription.selectedAccount)) {
                    subscription.setSwappedPositionContract(swapConidExch)
                    arguments?.remove("com.lannelor.activity.conidExchange")
                }
            }
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Must run before onViewCreated, since isFund() and every fund-specific branch read this
        // value. A missing argument is passed to SecType.get as null.
        this.subscription.secType =
            SecType.get(
                arguments?.getString(
                    "com.lannelor.activity.secType"
                )
            )

        m_content = inflater.inflate(R.layout.swap_order_bottom_sheet_dialog, container, false)
            ?.apply {
                val watermarkTextView = findViewById<TextView>(R.id.watermark_text)
                BaseUIUtil.setWatermark(watermarkTextView)
            }

        return m_content
    }

    /**
     * Clears the static guard so canDisplayDialog allows a new sheet.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        m_isDisplaying = false
    }

    private fun refreshAccountName() {
        // Falls back to the SELECT placeholder's name when no account is chosen.
        m_accountDisplayNameTitle?.text = subscription.selectedAccount?.displayName() ?: Account.SELECT.displayName()
    }

    /**
     * The swap key opens the holdings activity and any other key opens the general query activity.
     * The key travels as mirror data, and the result carries it back so onActivityResult knows
     * which side was picked.
     */
    private fun openContractSearch(mirrorData: String) {
        val intent: Intent = if (mirrorData == SWAP_INTENT_KEY) {
            Intent(context, SharedFactory.getClassProvider().swapHoldingsActivity)
        } else {
            Intent(context, SharedFactory.getClassProvider().queryContractActivity)
        }
        intent.putExtra("com.lannelor.activity.transparent", true)
        intent.putExtra("com.lannelor.form.selectcontract.returnToParent", true)
        intent.putExtra("com.lannelor.form.selectcontract.swap_contract_search", true)
        intent.putExtra("com.lannelor.form.selectcontract.swap_conid", subscription.swappedContractController?.recordData?.conid)
        intent.putExtra("com.lannelor.form.selectcontract.swap_symbol", subscription.swappedContractController?.recordData?.shortSymbol)
        intent.putExtra("com.lannelor.form.selectcontract.mirror_data", mirrorData)
        // Only funds pass the fund-family id and the US-native flag to the search activity.
        if(isFund()){
            intent.putExtra("com.lannelor.form.selectcontract.fund_family_conidex", subscription.swappedContractController?.recordData?.conidExch)
            intent.putExtra("com.lannelor.mfund.exchange.isusnativefundswap", isUsNativeFundSwap())}
        startActivityForResult(intent, ActivityRequestCodes.REQUEST_CONTRACT_SEARCH)
    }

    /**
     * requestCode and resultCode are not checked. The returned mirror data alone decides whether
     * the pick updates the swapped side or the target side, and any other key or missing data
     * reaches an error branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null) {
            val mirrorData: String? = data.getStringExtra("com.lannelor.form.selectcontract.mirror_data")
            if (BaseUtils.isNotNull(mirrorData)) {
                val contract: ContractSelectedParcelable? =
                    data.getParcelableExtra("com.lannelor.contractdetails.data")
                if (contract != null) {
                    val quoteItem: QuotePersistentItem = contract.quoteItem()

                    when (mirrorData) {
                        SWAP_INTENT_KEY -> {
                            // Set selected contract.
                            selectSwappedPositionContract(quoteItem.getConidExch())
                        }

                        TARGET_INTENT_KEY -> {
                            // Set selected contract.
                            selectTargetPositionContract(quoteItem.getConidExch())
                        }

                        else -> {
                            S.err("Contract search has returned a contract without conidex.")
                        }
                    }
                } else {
                    S.err("Contract search has not returned a contract.")
                }
            } else {
                S.err("Contract search has not returned MIRROR_DATA string. Cannot detect if result is for Swapped or Target.")
            }
        } else {
            S.err("Contract search returned empty result.")
        }
    }

    /**
     * Removing the argument keeps onAccountChanged from re-applying the initial contract later.
     */
    private fun selectSwappedPositionContract(conidExch: String) {
        // Clear initial contract that was needed only for initial fragment selection.
        arguments?.remove("com.lannelor.activity.conidExchange")

        subscription.setSwappedPositionContract(conidExch)
        updateUi()
    }

    /**
     * Removing the argument keeps the next onViewCreated from restoring the old preset target.
     */
    private fun selectTargetPositionContract(conidExch: String) {
        // Clear initial contract that was needed only for initial fragment selection.
        arguments?.remove("com.lannelor.activity.impact.preview.target_conidex")

        subscription.setTargetContract(conidExch)
        updateUi()
    }

    /**
     * Reads the cached m_subscription directly and returns false when it is not set yet or reports
     * no fund exchange type.
     */
    private fun isUsNativeFundSwap(): Boolean {
        return m_subscription?.fundExchangeType()?.let {
            it == FundExchangeType.NATIVE_US_FUND.code()
        } ?: false
    }

    /**
     * The underlying symbol is null while no swapped contract is loaded, and it is passed on as
     * is.
     */
    private fun getSpannableMFundDescription(descrKey: Int): CharSequence{
        val positionControler = subscription.swappedContractController
        val symbol = positionControler?.recordData?.underlying
        return BaseUIUtil.getSpannableMFundDescription(descrKey, symbol, this)
    }

    /**
     * Requires the layout to contain the quantity container, which !! enforces. The minus and plus
     * buttons and the focus-loss listener all route through the subscription's quantity rules.
     */
    private fun initQuantityControl(containerLayout: ViewGroup) {
        m_quantityControlContainer = containerLayout.findViewById(R.id.swap_quantity_control)
        val container = m_quantityControlContainer!!

        m_hiddenFocusRequester = container.findViewById(R.id.swap_hidden_focus_requester)

        m_quantityControlInputField = container.findViewById<EnhancedEditText>(R.id.swap_quantity_editor).apply {
            setOnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    // Losing focus is the single commit point for typed quantities, whether caused
                    // by resetFocus, the editor action or the hidden requester.
                    commitQuantityChange()
                }
            }

            // Required for improved usability (all text is already selected upon entering edit mode).
            setSelectAllOnFocus(true)

            // Back while editing moves focus away, which commits the value through the focus
            // listener.
            onBackPressedCallback {
                resetFocus()
            }
            BaseUIUtil.configureTextEditor(this, { view: View? -> commitQuantityChange() }, id, m_hiddenFocusRequester)
        }

        m_quantityControlMinus = container.findViewById<View>(R.id.swap_quantity_minus).apply {
            setOnClickListener {
                decrementQuantity()
            }
        }

        m_quantityControlPlus = container.findViewById<View>(R.id.swap_quantity_plus).apply {
            setOnClickListener {
                incrementQuantity()
            }
        }
    }

    /**
     * The subscription validates the text and returns the enforced value, which replaces what was
     * typed.
     */
    private fun commitQuantityChange() {
        m_quantityControlInputField?.let {
            // Validate input and replace its value with an enforced one.
            it.setText(subscription.validateAndSetQuantity(m_quantityControlInputField!!.text.toString()))
        }
    }

    /**
     * resetFocus commits any typed text first, so the decrement is applied to the validated value
     * rather than the stale one.
     */
    private fun decrementQuantity() {
        // Close virtual keyboard (if open) so that user can see quantity after decrementing.
        BaseUIUtil.hideVK(context, m_quantityControlInputField?.windowToken)

        // Remove focus so that further actions do not trigger commitQuantityChange().
        resetFocus()

        // Decrement and enforce quantity.
        val newQuantity = subscription.decrementQuantity()

        // Set new quantity to UI.
        m_quantityControlInputField?.setText(newQuantity)
    }

    /**
     * Same order as decrementQuantity: commit the typed text through focus loss, then step the
     * quantity up.
     */
    private fun incrementQuantity() {
        // Close virtual keyboard (if open) so that user can see quantity after incrementing.
        BaseUIUtil.hideVK(context, m_quantityControlInputField?.windowToken)

        // Remove focus so that further actions do not trigger commitQuantityChange().
        resetFocus()

        // Increment and enforce quantity.
        val newQuantity = subscription.incrementQuantity()

        // Set new quantity to UI.
        m_quantityControlInputField?.setText(newQuantity)
    }

    /**
     * Does nothing when the requester view is missing, in which case no commit is triggered.
     */
    private fun resetFocus() {
        m_hiddenFocusRequester?.requestFocus()
    }

    /**
     * Switches the header between the default and collapsed constraint sets, with an optional
     * transition. When there are several accounts, both sets are forced to show the account view
     * so neither layout hides it, and the divider is kept visible in the default set.
     */
    private fun animateViewsIfNeeded(animate: Boolean, applyDefault: Boolean = false) {
        m_header?.let { header ->
            if (animate) {
                TransitionManager.beginDelayedTransition(header)
            }

            if (m_hasMultipleAccounts) {
                val accountLayoutId = if(isFund()) R.id.account_label else R.id.account_selector
                m_targetConstraintSet.setVisibility(accountLayoutId, View.VISIBLE)
                m_defaultConstraintSet.setVisibility(accountLayoutId, View.VISIBLE)
                m_defaultConstraintSet.setVisibility(R.id.divider, View.VISIBLE)
            }

            if (applyDefault) {
                m_defaultConstraintSet.applyTo(header)
            } else {
                m_targetConstraintSet.applyTo(header)
            }
        }
    }

    /**
     * Posts the redraw to the UI thread, since the subscription may report changes from other
     * threads. It is skipped when no safe activity is available.
     */
    fun onDataModelChanged() {
        activityIfSafe?.runOnUiThread {
            updateUi()
        }
    }

    /**
     * The only supported entry point. A null manager is ignored, and a successful show sets the
     * static guard.
     */
    fun show(manager: FragmentManager?) {
        if (manager != null) {
            super.show(manager, TAG)
            m_isDisplaying = true
        }
    }

    @Deprecated(
        "Call show(manager: FragmentManager) instead.",
        ReplaceWith("show(manager)")
    )
    /**
     * Throws so callers cannot bypass the fixed tag and the display guard.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        // Use show(manager) instead.
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }

    @Deprecated(
        "Call show(manager: FragmentManager) instead.",
        ReplaceWith("show(manager)")
    )
    /**
     * Throws for the same reason as the other two-argument overload.
     */
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        // Use show(manager) instead.
        throw UnsupportedOperationException("Call show(manager: FragmentManager) instead.")
    }


    /**
     * Lifecycle callbacks forward to BaseFragmentLogic after the framework call.
     */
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
     * Nulling both fields forces the next getSubscription() to resolve the key and look up the
     * subscription again.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Clear subscription, so that it is re-read from SubscriptionMgr.
        m_subscription = null
        m_subscriptionKey = null
    }

    /**
     * Note that BaseFragmentLogic.onDestroy is driven by view destruction, not by onDestroy.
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
     * Searches only the inflated content view and returns null before inflation.
     */
    override fun findViewById(id: Int): View? {
        return m_content?.findViewById(id)
    }

    /**
     * Get subscription object, looked up by key or created if not found.
     * @return SwapSubscription
     */
    override fun getSubscription(): SwapSubscription {
        // First tries the subscription manager by key and creates a new SwapSubscription only if
        // none is registered. The result is cached until onDestroy.
        if (m_subscription == null) {
            m_subscription = SharedFactory.getSubscriptionMgr().getSubscriptionByKey(subscriptionKey()) as SwapSubscription?
        }
        if (m_subscription == null) {
            m_subscription = SwapSubscription(this.subscriptionKey())
        }
        return m_subscription!!
    }

    /**
     * The key combines this class name with the parent activity's key when attached, so each host
     * activity gets its own subscription. Without an activity the key uses the class name alone.
     * The cast fails if the activity is not an ISharedBaseActivity.
     */
    fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if (m_subscriptionKey == null) {
            val parentActivity = activity
            if (parentActivity != null) {
                val parentKey =
                    (parentActivity as ISharedBaseActivity).createSubscriptionKey()
                m_subscriptionKey =
                    BaseSubscription.SubscriptionKey(SwapBottomSheetDialogFragment::class.java.name, parentKey)
            } else {
                m_subscriptionKey =
                    BaseSubscription.SubscriptionKey(SwapBottomSheetDialogFragment::class.java.name)
            }
        }

        return m_subscriptionKey as BaseSubscription.SubscriptionKey
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.onAttach()
    }

    /**
     * Reuses the parent's delegate with an equal key if one exists, the last match winning.
     * Otherwise the getter creates or looks up this fragment's subscription and registers it as a
     * new delegate.
     */
    override fun attachAsDelegateToParent(parentSubscription: BaseSubscription) {
        val myKey = subscriptionKey()
        var mySubscription: SwapSubscription? = null
        for (subscription in parentSubscription.delegateSubscriptions() as List<BaseSubscription>) {
            if (subscription.subscriptionKey() == myKey) {
                mySubscription = subscription as SwapSubscription
            }
        }
        if (mySubscription == null) {
            parentSubscription.addDelegate(subscription)
        } else {
            m_subscription = mySubscription
        }
    }

    override fun getActivityIfSafe(): FragmentActivity? {
        return BaseFragmentLogic.getActivityIfSafe(this)
    }

    override fun getFragment(): Fragment {
        return this
    }

    /**
     * Unlike getSubscription, this never creates one and returns null when nothing is cached.
     */
    override fun locateSubscription(): BaseSubscription? {
        return m_subscription
    }

    /**
     * Returns false to leave dialog preparation unhandled.
     */
    override fun onPrepareDialog(dialogId: Int, dialog: Dialog, extras: Bundle?): Boolean {
        // Implementation is not needed.
        return false
    }

    override fun onResultCancel() {
    }

    /**
     * Both outcomes open the account chooser. Failure just passes no default-account data.
     */
    private val defaultAccountGetCallback: ICallback =
        object : ICallback {
            override fun done(value: Any?) {
                val value = value as DefaultTradeAccountManager.DefaultTradeAccountData?
                val account = value!!.account()
                logger().err( ".defaultAccountGetCallback.done defaultAccount: $account")
                openBottomSheet(value)
            }

            override fun fail(reason: String?) {
                logger().err( ".defaultAccountGetCallback.fail Reason: $reason")
                openBottomSheet(null)
            }

            // Preselects the subscription's account or, failing that, Control's current account.
            // It lets the chooser change the account on the server and the default account.
            private fun openBottomSheet(defaultData: DefaultTradeAccountManager.DefaultTradeAccountData?) {
                activity?.supportFragmentManager?.let {
                    Oe2AccountBottomSheetDialogFragment.showIfNeeded(
                        it,
                        Oe2AccountBottomSheetDialogFragment.DataHolder()
                            .selectedAccount(Optional.ofNullable(subscription.selectedAccount ?: Control.instance().account()))
                            .changeAccountOnServer(true)
                            .changeSelectedAccount(true)
                            .allocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                            // If we have the default data, pass it in.
                            .defaultTradeAccount(Optional.ofNullable(defaultData?.account()))
                            .differentAccounts(defaultData?.differentAccounts() ?: false)
                            .disablePrivacyMode(true)
                            .allowChangeDefaultAccount(true),
                        m_accountChooserListener
                    )
                }
            }
        }

    /**
     * State here is shared by every instance, including the display guard.
     */
    companion object {
        private const val SWAP_INTENT_KEY = "swap"
        private const val TARGET_INTENT_KEY = "target"

        private const val TAG = "ImpactSwapBottomSheetDialogFragment"
        /**
         * Static, so it covers all instances. It is set in show(manager) and cleared in onDismiss.
         */
        private var m_isDisplaying = false
        private const val SUPPORTS_PRIVACY_MODE = false

        /**
         * Chooses the preset by position sign. A positive position or a fund opens with that
         * contract as the swapped side, a negative one opens an empty sheet, and zero presets it
         * as the target.
         */
        @JvmStatic
        fun showContractDialog(
            contractSelectedRecord: Record,
            fragmentManager: FragmentManager?
        ) {
            if (canDisplayDialog(fragmentManager)) {
                when {
                    contractSelectedRecord.positionBiggerThanZero() || SecType.isFund(contractSelectedRecord) -> {
                        // Long position.
                        val fragment = newPredefinedSellInstance(
                            contractSelectedRecord.conidExch(),
                            contractSelectedRecord.secTypeObj()
                        )
                        fragment.show(fragmentManager)
                    }

                    contractSelectedRecord.positionLessThanZero() -> {
                        // Short position.
                        val fragment = SwapBottomSheetDialogFragment()
                        fragment.show(fragmentManager)
                    }
                    else -> {
                        // Empty position, behave like buy.
                        val fragment = newPredefinedBuyInstance(
                            contractSelectedRecord.conidExch()
                        )
                        fragment.show(fragmentManager)
                    }
                }
            }
        }

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager?) {
            if (canDisplayDialog(fragmentManager)) {
                SwapBottomSheetDialogFragment().show(fragmentManager)
            }
        }

        /**
         * Presets the swapped contract and security type. The contract is applied in
         * onAccountChanged once a real account is selected.
         */
        fun newPredefinedSellInstance(
            swappedPositionConidExch: String,
            secType: SecType
        ): SwapBottomSheetDialogFragment {
            val fragment = SwapBottomSheetDialogFragment()

            val args = Bundle()
            args.putString("com.lannelor.activity.conidExchange", swappedPositionConidExch)
            args.putString("com.lannelor.activity.secType", secType.key())
            fragment.arguments = args

            return fragment
        }

        /**
         * Presets only the target contract, which onViewCreated applies to the subscription.
         */
        fun newPredefinedBuyInstance(
            targetContractConidExch: String
        ): SwapBottomSheetDialogFragment {
            val fragment = SwapBottomSheetDialogFragment()

            val args = Bundle()
            args.putString("com.lannelor.activity.impact.preview.target_conidex", targetContractConidExch)
            fragment.arguments = args

            return fragment
        }

        /**
         * Each preset is stored only when its id is non-null, so either side may be left for the
         * user to pick.
         */
        @JvmStatic
        fun showPredefinedContractsDialog(
            swappedPositionConidExch: String?,
            targetContractConidExch: String?,
            fragmentManager: FragmentManager?
        ) {
            if (canDisplayDialog(fragmentManager)) {
                val fragment = SwapBottomSheetDialogFragment()

                val args = Bundle()
                if (BaseUtils.isNotNull(swappedPositionConidExch)) {
                    args.putString("com.lannelor.activity.conidExchange", swappedPositionConidExch)
                }
                if (BaseUtils.isNotNull(targetContractConidExch)) {
                    args.putString("com.lannelor.activity.impact.preview.target_conidex", targetContractConidExch)
                }
                fragment.arguments = args

                fragment.show(fragmentManager)
            }
        }

        /**
         * Opens only when BaseFragmentLogic considers the manager safe and no copy is already
         * showing.
         */
        fun canDisplayDialog(fragmentManager: FragmentManager?): Boolean {
            return BaseFragmentLogic.isSafeToOpen(fragmentManager) && !alreadyDisplayed(fragmentManager)
        }

        /**
         * Checks both the static flag and the fragment tag, so a copy restored by the manager is
         * detected even after the flag was reset.
         */
        fun alreadyDisplayed(fragmentManager: FragmentManager?): Boolean {
            return m_isDisplaying || fragmentManager?.findFragmentByTag(TAG) is SwapBottomSheetDialogFragment
        }
    }
}
