/*
 * Shows a row of counters for orders, trades, in-the-money options and recurring investments, and
 * sends a tap on each one to the matching screen. onCreateGuarded obtains the view model.
 * onViewCreatedGuarded attaches the adapter and, while the view is resumed, collects view-model
 * states and passes each one to render, which rebuilds the whole column list. Taps come back from
 * the adapter through the listener interface into onTradePageCounterClicked. From there a tap
 * switches a root-container page, navigates the drawer, starts an activity or opens a browser
 * sign-on action.
 */
package com.lannelor.activity.tradelaunchpad

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.portfolio.PortfolioContainerFragment
import com.lannelor.activity.portfolio.PortfolioPages
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.root.IRootContainer
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.orderstrades.OrdersTradesPageType
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.OrdersTradesIntentBuilder
import com.connection.util.BaseUtils
import control.Control
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class TradePageCounterFragment : BaseFragment<BaseSubscription>(), TradePageCounterColumnAdapterListener {
    /**
     * Assigned in onViewCreatedGuarded before collection starts, so render always finds it set.
     */
    private lateinit var m_tradePageCounterColumnAdapter: TradePageCounterColumnAdapter

    companion object {
        /**
         * Appended to every counter label; render picks the north-west form when the layout is
         * right-to-left.
         */
        const val ARROW = " \u2197"      // North East arrow for LTR
        const val ARROW_RTL = " \u2196"  // North West arrow for RTL
    }

    /**
     * Scoped to this fragment and built by a saved-state factory that receives the fragment
     * arguments as default state.
     */
    internal lateinit var m_viewModel : TradePageCounterFragmentViewModel

    override fun allowGlobalSearch(): Boolean = false

    /**
     * A transparent orders/trades intent is always built. Its extras are handed to switchPage only
     * when the host is an IRootContainer and the stored user settings report a transactions tab in
     * the bottom menu. With no stored settings, no such tab, or another host, the intent starts a
     * new activity instead. When the fragment is detached, activity is null and nothing happens.
     */
    private fun openTransactionsScreen(type: OrdersTradesPageType) {
        activity?.let {
            val intent = OrdersTradesIntentBuilder(type).transparent(true).build(it)

            if (it is IRootContainer) {
                val userStorage = UserPersistentStorage.instance()
                if (userStorage != null && userStorage.bottomNavMenuHasTransactions()) {
                    (it as IRootContainer).switchPage(SharedFactory.getClassProvider().ordersTradesFragment, intent.extras)
                } else {
                    it.startActivity(intent)
                }
            } else {
                it.startActivity(intent)
            }
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Each resume asks the manager to refresh recurring investment data; the view model is
        // registered with the manager as a data listener.
        activity?.let { activity ->
            RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(activity)
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        val factory = SavedStateViewModelFactory(requireActivity().application, this, arguments)
        m_viewModel = ViewModelProvider(this, factory).get(TradePageCounterFragmentViewModel::class.java)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.trade_page_counter_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.rvTradePageCounter)
        m_tradePageCounterColumnAdapter = TradePageCounterColumnAdapter(this)
        recyclerView.adapter = m_tradePageCounterColumnAdapter

        // repeatOnLifecycle starts a fresh collection on every resume and cancels it on pause. The
        // flow is backed by a StateFlow, so each new collection at once delivers the latest state,
        // and the list is rebuilt on every resume.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                m_viewModel.flow.collectLatest {
                    render(it)
                }
            }
        }
    }

    /**
     * Orders and trades are always listed. The options and recurring columns appear only when
     * their strings are non-null, and each brings its own preceding separator, so separators only
     * ever sit between two shown counters.
     */
    internal fun render(viewState: TradePageCounterFragmentViewState) {
        val trailingText = if (BaseUIUtil.isInRtl()) ARROW_RTL else ARROW

        val elements = arrayListOf<TradePageCounterColumn>()

        val isVisibleList = listOf(
            !BaseUtils.isNull(viewState.tradeCountStr),
            !BaseUtils.isNull(viewState.orderCountStr),
            !BaseUtils.isNull(viewState.itmOptionCountStr),
            !BaseUtils.isNull(viewState.recurringInvestmentCountStr)
        )

        // Counts the four fields that BaseUtils.isNull rejects. Example: only orders and trades
        // present gives 2, so the flag is true. With all four present, the flag is false only in
        // portrait on a non-tablet. The same flag is passed to every element.
        val shouldAddDummyItem = isVisibleList.filter { it }.size <= 2 || !BaseUIUtil.inPortraitNow(activity) || BaseUIUtil.isTablet()

        elements.add(
            TradePageCounter(viewState.orderCountStr, L.getString(R.string.ORDERS) + trailingText, TradePageCounterType.ORDERS, shouldAddDummyItem)
        )
        // The separator ids 1, 2 and 3 keep the separators distinct within the submitted list.
        elements.add(Separator(1, shouldAddDummyItem))
        elements.add(
            TradePageCounter(viewState.tradeCountStr, L.getString(R.string.TRADES) + trailingText, TradePageCounterType.TRADES, shouldAddDummyItem)
        )

        viewState.itmOptionCountStr?.let { itmOptionCountStr ->
            elements.add(Separator(2, shouldAddDummyItem))
            elements.add(
                TradePageCounter(itmOptionCountStr, L.getString(R.string.OPTIONS_ITM) + trailingText, TradePageCounterType.ITM_OPTIONS, shouldAddDummyItem)
            )
        }

        viewState.recurringInvestmentCountStr?.let { recurringInvestmentCountStr ->
            elements.add(Separator(3, shouldAddDummyItem))
            elements.add(
                TradePageCounter(recurringInvestmentCountStr, L.getString(R.string.RECURRING) + trailingText, TradePageCounterType.RECURRING, shouldAddDummyItem)
            )
        }
        m_tradePageCounterColumnAdapter.submitList(elements)
    }

    override fun onTradePageCounterClicked(tradePageCounterType: TradePageCounterType) {
        when (tradePageCounterType) {
            TradePageCounterType.ORDERS -> {
                openTransactionsScreen(OrdersTradesPageType.ORDERS)
            }
            TradePageCounterType.TRADES -> {
                openTransactionsScreen(OrdersTradesPageType.TRADES)
            }
            TradePageCounterType.ITM_OPTIONS -> {
                // The options portfolio tab is used only when the feature is allowed and the page
                // is enabled. It also needs a BaseActivity host with a navigation drawer; if
                // either is missing, the tap does nothing.
                if (Control.instance().allowedFeatures().allowOptionsAsPortfolioTab() && PortfolioPages.pageEnabled(PortfolioPages.OPTIONS)) {
                    activity?.let { activity ->
                        if (activity is BaseActivity<*>) {
                            val drawer = activity.navigationDrawer()
                            drawer?.let {
                                val bundle = Bundle().apply {
                                    // The bundle asks the portfolio container to open in root on
                                    // the options page, identified by its symbol.
                                    putBoolean("open_in_root", true)
                                    putString("com.lannelor.activity.tabbed.page.name", PortfolioPages.OPTIONS.symbol())
                                }

                                val intent = Intent().apply {
                                    putExtras(bundle)
                                }

                                it.navigateAway(PortfolioContainerFragment::class.java, intent)
                            }
                        }
                    }
                }
                else {
                    // Otherwise the option exercise list opens as a separate activity, with
                    // open_in_root set to false.
                    val optionListIntent = Intent(activity, SharedFactory.getClassProvider().optionExerciseListActivity)
                    optionListIntent.putExtra("open_in_root", false)
                    activity?.startActivity(optionListIntent)
                }
            }
            TradePageCounterType.RECURRING -> {
                // A count of zero opens the sign-on browser action instead of an empty recurring
                // list. activityIfSafe returning null skips it.
                if (RecurringInvestmentManager.instance().recurringInvestmentCount() == 0) {
                    activityIfSafe?.let {
                        val action = RecurringInvestmentManager.prepareSSOAction()
                        AssoAuthenticator.openBrowser(it, action)
                    }
                } else {
                    openTransactionsScreen(OrdersTradesPageType.RECURRING)
                }
            }
        }
    }

    override fun createSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        vararg param: Any?
    ): BaseSubscription {
        // No subscription is needed, since all data arrives through the view model.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun loggerName() : String {
        return "TradePageCounterFragment"
    }
}
