/*
 * Shows the portfolio's live orders as a filterable, sortable list, with a placeholder, a progress
 * bar and links to transaction history. PortfolioOrdersSubscription owns the state: while the view
 * is STARTED its flow of PortfolioOrdersViewState is collected into render, and each one-shot
 * event field is acknowledged through the matching *Received call. UI actions (the filter pill,
 * the text field, the sort dialog and the config switches) only call into the subscription, and
 * their visible effect comes back through the next emitted state. Views are looked up once after
 * the view is created and stay null when the layout lacks an id. The sort dialog and the config
 * switches remove their dialogs by id so they are rebuilt on next show.
 */
package com.lannelor.activity.portfolio

import amc.datamodel.orders.ContractLiveOrdersLogic
import amc.datamodel.orders.LiveOrdersLogic
import amc.persistent.QuotePersistentItem

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.liveorders.OrdersFragment
import com.lannelor.activity.liveorders.OrdersTradesUtils
import com.lannelor.activity.portfolio.edit.PortfolioPagesEditActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.configmenu.PageConfigContext
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel
import com.lannelor.shared.activity.liveorders.LiveOrderRow
import com.lannelor.shared.activity.liveorders.LiveOrdersAdapter
import com.lannelor.shared.activity.root.IRootContainer
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.orderstrades.OrdersTradesPageType
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.OrdersTradesIntentBuilder
import com.lannelor.ui.manageitems.ManageItemsActivity
import com.lannelor.util.UIUtil
import com.connection.util.BaseUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout

import contract.ConidEx

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import orders.OrderStatus
import orders.OrdersStatusFilter

import utils.TwsLocalBroadcastObserver

class PortfolioOrdersFragment : OrdersFragment(), PortfolioOrdersSortBottomSheetDialog.OrdersSortBottomSheetListener, PortfolioOrdersAdapter.IPortfolioOrdersAdapterListener {

    /**
     * Every view field is filled by assignViewReferences and read with safe calls, so any of them
     * being absent only skips the related update.
     */
    private var listContainer: ViewGroup? = null
    private var etFilter: EditText? = null
    private var filterSortPanel: ViewGroup? = null
    private var filterPill: ImageView? = null
    private var sortPill: ViewGroup? = null
    private var sortText: TextView? = null
    private var placeholder: View? = null
    private var progressBar: ProgressBar? = null
    private var allTransactionsPill: TextView? = null
    private var tilFilter: TextInputLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var noOrderAllTransactionsContainer: LinearLayout? = null

    /**
     * The layout is inflated with a null parent, so layout params from the root element are not
     * resolved against the container.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.portfolio_orders_fragment, null)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        assignViewReferences()

        // repeatOnLifecycle cancels collection below STARTED and restarts it on return, and
        // collectLatest drops a render still in progress when a newer state arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.flow.collectLatest { state ->
                    render(state)
                }
            }
        }

        // The keyboard is hidden and focus cleared before the sort sheet opens; dialog id 205 is
        // the one handled in onCreateDialog.
        sortPill?.setOnClickListener {
            BaseUIUtil.hideSoftKeyboard(activity ?: run { logger().err("FragmentActivity was null inside " + loggerName()); null })
            etFilter?.clearFocus()
            showDialog(205)
        }
        // Shows the stored sort type at once, before any updateSortEvent arrives.
        sortText?.text = Config.INSTANCE.portfolioOrdersSortType().displayName()

        viewLifecycleOwner.lifecycle.addObserver(TwsLocalBroadcastObserver(listOf("com.lannelor.SCROLL_UP_ACTION")) { _: android.content.Context, _: android.content.Intent ->
            list?.smoothScrollToPosition(-10)
        })
        
        // The footer pill and the empty-state transactions link are wired only when hosted by
        // PortfolioContainerFragment; otherwise allTransactionsPill stays null and render leaves
        // it alone.
        if (parentFragment is PortfolioContainerFragment) {
            val allTransactionsFooter = layoutInflater.inflate(R.layout.portfolio_orders_all_transactions_pill, null)
            val background = allTransactionsFooter.findViewById<LinearLayout>(R.id.background)
            allTransactionsPill = allTransactionsFooter.findViewById<TextView>(R.id.portfolio_orders_all_transactions_pill)
            allTransactionsPill?.setOnClickListener {
                openTransactions()
            }
            list?.addFooterView(allTransactionsFooter)
            // Only the footer background is disabled; the pill inside it keeps its own click
            // listener.
            background.isEnabled = false
            // From the empty state the link opens the TRADES page, while the footer pill opens the
            // default ORDERS page.
            noOrderAllTransactionsContainer?.findViewById<TextView>(R.id.portfolio_orders_all_transactions_pill)?.run {
                visibility = View.VISIBLE
                setOnClickListener {
                    openTransactions(OrdersTradesPageType.TRADES)
                }
            }
        }
        
        // The start icon only drops the keyboard and focus; it leaves the text and search mode
        // unchanged.
        tilFilter?.setStartIconOnClickListener {
            BaseUIUtil.hideSoftKeyboard(activity ?: run { logger().err("FragmentActivity was null inside " + loggerName()); null })
            etFilter?.clearFocus()
        }
        // Clearing the text fires afterTextChanged, so the list is refiltered before search mode
        // is turned off.
        tilFilter?.setEndIconOnClickListener {
            etFilter?.setText("")
            subscription.setLocalSearchModeState(false)
        }
        // Only the search action is consumed; returning false lets other IME actions fall through
        // to default handling.
        etFilter?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                BaseUIUtil.hideSoftKeyboard(activity ?: run { logger().err("FragmentActivity was null inside " + loggerName()); null })
                etFilter?.clearFocus()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        etFilter?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // The adapter is refiltered locally first, then the subscription is told so it can
            // emit a filterTextChangedEvent.
            override fun afterTextChanged(p0: Editable?) {
                adapter()?.calculateFilteredRowsAndNotify()
                subscription.filterTextChanged()
            }

        })
        // Entering search mode happens through the subscription; render then expands nothing,
        // focuses the field and shows the keyboard.
        filterPill?.setOnClickListener {
            subscription.setLocalSearchModeState(true)
        }
    }

    //HORA de detectar si los ordenes vienen vacios y mostrar un placehorder
    private fun render(state: PortfolioOrdersViewState) {
        // The app bar collapses while searching and expands when search ends; the event is
        // acknowledged so the next emission does not repeat the focus change.
        state.localSearchModeSetEvent?.let {
            appBarLayout?.setExpanded(!state.localSearchMode, true)
            if (state.localSearchMode) {
                etFilter?.requestFocus()
                BaseUIUtil.showSoftKeyboard(etFilter)
            } else {
                BaseUIUtil.hideSoftKeyboard(activity ?: run { logger().err("FragmentActivity was null inside " + loggerName()); null })
                etFilter?.clearFocus()
            }
            subscription.localSearchModeSetEventReceived()
        }
        // These two events need no UI work here and are only acknowledged.
        state.extraListenerEmitEvent?.let {
            subscription.extraListenerEmitEventReceived()
        }
        state.filterTextChangedEvent?.let {
            subscription.filterTextChangedEventReceived()
        }
        // Sorting only rescrolls when updateSortType reports a change, so reopening the sheet
        // without a new choice keeps the scroll position.
        state.updateSortEvent?.run {
            (adapter() as? PortfolioOrdersAdapter)?.let {
                val sortType = Config.INSTANCE.portfolioOrdersSortType()
                if (it.updateSortType(sortType)) {
                    sortText?.text = sortType.displayName()
                    list?.smoothScrollToPosition(0)
                }
                subscription.updateSortEventReceived()
            }
            // A sort event ends the render early, so visibilities are not recomputed for that
            // state.
            return
        }
        adapter()?.calculateFilteredRowsAndNotify()
        // Auxiliary rows are excluded, so only real orders count as data.
        val dataRows = subscription.model().rows().orEmpty().filterIsInstance<LiveOrderRow>().filter { !it.auxiliary() }
        // The second check uses the adapter's rows after refiltering: with two real orders both
        // hidden by the filter text, hasDataRows is false while dataRows is not empty.
        val hasDataRows = dataRows.isNotEmpty() && adapter().sortedRows.any { !(it as LiveOrderRow).auxiliary() }
        // In that case, once orders are received, the placeholder replaces the list but the filter
        // and sort panel stays visible so the filter can be changed.
        val showPlaceholder = state.ordersReceived && !hasDataRows
        val showFilterSortPanel = dataRows.isNotEmpty()
        listContainer?.visibility = if (showPlaceholder) View.GONE else View.VISIBLE
        placeholder?.visibility = if (showPlaceholder) View.VISIBLE else View.GONE
        filterSortPanel?.visibility = if (showFilterSortPanel) View.VISIBLE else View.GONE
        // Before the first orders arrive only the progress bar shows, and the transactions pill is
        // hidden.
        progressBar?.visibility = if (!state.ordersReceived) View.VISIBLE else View.GONE
        allTransactionsPill?.visibility = if (state.ordersReceived) View.VISIBLE else View.GONE
        // The text field and the filter pill are mutually exclusive, and both stay hidden when the
        // screen is scoped to one contract or symbol.
        tilFilter?.visibility = if (shouldShowFilterField()) View.VISIBLE else View.GONE
        filterPill?.visibility = if (shouldShowFilterPill()) View.VISIBLE else View.GONE
    }

    override fun configItemsPresent() = true

    /**
     * Builds the page menu by context. For example, hosted by the container and not searching by
     * symbol, it yields transactions, cancel all, separator, optional manage metrics, manage tabs,
     * privacy item, separator, show filled, show cancelled; a symbol search outside the container
     * yields only the two switches.
     */
    override fun configItemsList(): MutableList<PageConfigContext> {
        val items = mutableListOf<PageConfigContext>()
        // A single-contract screen gets only cancel-all and the two visibility switches, with no
        // separators.
        if (isSearchByConIdEx) {
            addCancelAllOrdersConfigItem(items)
            addShowFilledOrdersConfigItem(items)
            addShowCancelledOrdersConfigItem(items)
            return items
        }
        
        // Being hosted by PortfolioContainerFragment is what marks the global portfolio case.
        val isSearchByGlobalButton = parentFragment is PortfolioContainerFragment
        
        if (isSearchByGlobalButton) {
            items.add(PageConfigContext(
                R.string.ALL_TRANSACTION,
                PageConfigContext.PageConfigType.ACTION,
                {
                    openTransactions()
                },
                null,
                "TransactionHistory",
                R.drawable.ic_transactions
            ))
        }
        
        if (!OrdersTradesUtils.isSearchBySymbol(arguments)) {
            addCancelAllOrdersConfigItem(items)
        }
        
        if (isSearchByGlobalButton) {
            items.add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).apply {
                addSeparatorMarginTop(true)
                addSeparatorMarginBottom(true)
            })
            // A null visibility counts as not visible, so manage metrics is then omitted.
            if (PortfolioTotalsManager.INSTANCE.isVisible() == true) {
                items.add(PageConfigContext(
                    R.string.RIBBON_MANAGE_METRICS,
                    PageConfigContext.PageConfigType.ACTION,
                    {
                        SharedFactory.topMostActivity()?.let {
                            ManageItemsActivity.start(
                                it,
                                "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY",
                                true
                            )
                            dismissPageConfigurationDialog()
                        }
                    },
                    null,
                    "ManageMetrics",
                    R.drawable.ic_settings
                ))
            }
            items.add(PageConfigContext(
                R.string.MANAGE_TABS,
                PageConfigContext.PageConfigType.ACTION,
                {
                    (activity ?: run { logger().err("FragmentActivity was null inside " + loggerName()); null })?.let {
                        startActivity(PortfolioPagesEditActivity.createStartIntent(it))
                    }
                },
                null,
                "ManageTabs",
                R.drawable.ic_manage_tabs
            ))
            // Privacy-mode items are appended only when an activity is attached.
            activity?.let { UIUtil.setupPrivacyModeMenuItem(it as BaseActivity<*>, items) }
        }
        
        // This separator divides the action items from the switches and is added whenever any
        // action item was added above.
        if (isSearchByGlobalButton || !OrdersTradesUtils.isSearchBySymbol(arguments)) {
            items.add(PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR).apply {
                addSeparatorMarginTop(true)
            })
        }
        
        addShowFilledOrdersConfigItem(items)
        addShowCancelledOrdersConfigItem(items)
        return items
    }
    
    private fun addShowFilledOrdersConfigItem(items: MutableList<PageConfigContext>) {
        // With no storage instance the switch shows as on.
        val fillConfigShown = UserPersistentStorage.instance()?.showFilledOrdersOnOrdersScreen() ?: true
        items.add(PageConfigContext(
            L.getString(R.string.SHOW_FILLED_ORDERS),
            PageConfigContext.PageConfigType.SWITCH,
            {
                // Dialog 205 is removed so the next sort sheet is rebuilt with current settings;
                // the subscription does the actual toggling.
                activity?.removeDialog(205)
                subscription.toggleShowFilledOrders()
            },
            fillConfigShown,
            "ShowFilledOrders"
        ))
    }

    private fun addShowCancelledOrdersConfigItem(items: MutableList<PageConfigContext>) {
        val cancelConfigShown = UserPersistentStorage.instance()?.showCancelledOrdersOnOrdersScreen() ?: true
        items.add(PageConfigContext(
            L.getString(R.string.SHOW_CANCELLED_ORDERS),
            PageConfigContext.PageConfigType.SWITCH,
            {
                activity?.removeDialog(205)
                subscription.toggleShowCancelledOrders()
            },
            cancelConfigShown,
            "ShowCancelledOrders"
        ))
    }

    /**
     * Rerenders from the latest state without waiting for a new emission.
     */
    fun onExitFromSearch() {
        render(subscription.currentState)
    }

    /**
     * With no argument it opens ORDERS; other page types are ignored.
     */
    private fun openTransactions(type: OrdersTradesPageType = OrdersTradesPageType.ORDERS) {
        if (type == OrdersTradesPageType.ORDERS || type == OrdersTradesPageType.TRADES) {
            val intent = OrdersTradesIntentBuilder(type)
                .openInRoot(false)
                .transparent(false)
                .build(requireContext())
            // Inside a root container with transactions in the bottom navigation, the page is
            // switched in place using the intent's extras; otherwise a separate activity starts.
            if (activity is IRootContainer) {
                if (UserPersistentStorage.instance()?.bottomNavMenuHasTransactions() == true) {
                    (activity as IRootContainer).switchPage(
                        SharedFactory.getClassProvider().getOrdersTradesFragment(),
                        intent.extras
                    )
                } else {
                    startActivity(intent)
                }
            } else {
                startActivity(intent)
            }
        }
    }

    /**
     * Sheet callbacks remove dialog 82 before toggling, mirroring the config switches.
     */
    override fun onShowCancelledToggled() {
        activity?.removeDialog(82)
        subscription.toggleShowCancelledOrders()
    }

    override fun onShowFilledToggled() {
        activity?.removeDialog(82)
        subscription.toggleShowFilledOrders()
    }

    /**
     * Clears the local filter and leaves search mode when the global search takes over.
     */
    fun onOrdersTradesGlobalSearchEntered() {
        etFilter?.setText("")
        subscription.setLocalSearchModeState(false)
    }

    override fun onItemClickInternal(view: View?, row: LiveOrderRow?) {
        // Clicks without a view or row are ignored.
        view ?: return
        row ?: return
        if (OrderStatus.orderFilled(row.status)) { // open Trades page instead of order details
            // Any missing detail aborts the click silently, so no Trades page opens with partial
            // contract data.
            val ctx = context ?: return
            val record = row.record() ?: return
            val conIdEx = record.conidExch() ?: return
            val symbol = record.symbol() ?: return
            val secType = record.secType() ?: return
            val orderId = row.orderId() ?: return
            val eventTrading = record.isEventTrading
            val intent = OrdersTradesIntentBuilder(OrdersTradesPageType.TRADES)
                .conIdEx(conIdEx)
                .symbol(symbol)
                .secType(secType)
                .orderId(orderId)
                .contractDetails(ContractSelectedParcelable(QuotePersistentItem.Builder(ConidEx(conIdEx)).symbol(symbol).secType(secType).description(record.contractDescription1(), record.contractDescription2(), record.contractDescription3(), record.contractDescription4()).isEventTrading(eventTrading)
                    .build()))
                .transparent(false)
                .build(ctx)
            (activity ?: run { logger().err("FragmentActivity was null inside " + loggerName()); null })?.startActivity(intent)
        } else {
            // Unfilled orders keep the base behaviour.
            super.onItemClickInternal(view, row)
        }
    }

    /**
     * Base-class hooks read the search state and text from this fragment's subscription and field.
     */
    override fun isLocalSearchModeEnabled(): Boolean {
        return subscription.currentState.localSearchMode
    }

    override fun currentLocalSearchText(): String {
        return etFilter?.text?.toString().orEmpty()
    }

    override fun onShowAllSwitch(isChecked: Boolean) {
        // Returns early when the model has no helper; otherwise the status filter widens to ALL
        // and data is resubscribed only when the switch is checked.
        val orderLiveLogic: LiveOrdersLogic = (getOrCreateSubscription().model().helper() as ContractLiveOrdersLogic?) ?: return
        orderLiveLogic.ordersStatusFilter(OrdersStatusFilter.ALL)
        if (isChecked) {
            orderLiveLogic.subscribeData()
        }
    }

    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        // On dismiss the subscription rereads the sort type and the dialog is removed so its state
        // is not reused.
        if (id == 205) {
            val dialog = PortfolioOrdersSortBottomSheetDialog(this, activity, true)
            dialog.setOnDismissListener {
                subscription.updateSort()
                activity.removeDialog(205)
            }
            return dialog
        }
        return super.onCreateDialog(id, args, activity)
    }

    /**
     * Sort and status filter are reread on each resume, so changes made elsewhere apply on return.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        subscription.updateSort()
        subscription.updateStatusFilterTypeAndResubscribeIfNeeded()
    }

    /**
     * Keyboard and focus are dropped so the field does not reopen focused.
     */
    override fun onPauseGuarded() {
        super.onPauseGuarded()
        BaseUIUtil.hideSoftKeyboard(activity)
        etFilter?.clearFocus()
    }

    /**
     * The conidExchange argument scopes the subscription to one contract when BaseUtils.isNotNull
     * accepts it; otherwise null is passed.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) = PortfolioOrdersSubscription(arguments?.getString("com.lannelor.activity.conidExchange")?.takeIf { BaseUtils.isNotNull(it) }?.let { ConidEx(it) }, key)
    /**
     * Each access goes through getOrCreateSubscription and casts to the type created by
     * createSubscription.
     */
    private val subscription: PortfolioOrdersSubscription
        get() = getOrCreateSubscription() as PortfolioOrdersSubscription
    private val currentState: PortfolioOrdersViewState
        get() = subscription.currentState

    private fun shouldShowFilterPill(): Boolean = !currentState.localSearchMode && !isSearchByConIdEx && !OrdersTradesUtils.isSearchBySymbol(arguments)
    private fun shouldShowFilterField(): Boolean = currentState.localSearchMode && !isSearchByConIdEx && !OrdersTradesUtils.isSearchBySymbol(arguments)
    /**
     * Runs after the view exists; the app bar belongs to the parent fragment and is looked up only
     * there.
     */
    private fun assignViewReferences() {
        view?.apply {
            listContainer = findViewById(R.id.list_container)
            etFilter = findViewById(R.id.etFilter)
            filterSortPanel = findViewById(R.id.filterSortPanel)
            filterPill = findViewById(R.id.ivFilter)
            tilFilter = findViewById(R.id.tilFilter)
            sortPill = findViewById(R.id.sortPill)
            sortText = findViewById(R.id.tvSortText)
            placeholder = findViewById(R.id.placeholder)
            progressBar = findViewById(R.id.progressBar)
            noOrderAllTransactionsContainer = findViewById(R.id.noOrdersAllTransactions)
            (parentFragment as? PortfolioContainerFragment)?.let {
                appBarLayout = it.findViewById(R.id.appBarLayout) as AppBarLayout?
            }
        }
    }
    /**
     * The specific status filter is set on the helper before the adapter is built, and this
     * fragment serves as both the adapter's context and its listener.
     */
    override fun createAdapter(model: ContractLiveOrdersTableModel): LiveOrdersAdapter {
        (model.helper() as ContractLiveOrdersLogic).ordersStatusFilter(OrdersStatusFilter.buildSpecificFilter())
        return PortfolioOrdersAdapter(this, model, this)
    }

}
