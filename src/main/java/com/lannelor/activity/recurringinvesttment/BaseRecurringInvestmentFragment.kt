/*
 * Shows the recurring investments of a subscription in a list, or a placeholder when the caller
 * asks for one. onViewCreatedGuarded creates the subscription and the adapter, wires the views,
 * and restores the scroll position from saved state. onResumeGuarded then rebuilds the rows, asks
 * the manager for fresh data, and applies or clears a per-contract filter taken from the
 * arguments. onDataSetChanged and onRecordChanged switch to the UI thread before they touch the
 * adapter. Subclasses choose the row layout, the placeholder icon and whether the list divider is
 * removed.
 */
package com.lannelor.activity.recurringinvesttment

import amc.datamodel.orders.SymbolFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.handydsa.SubscriptionMgr
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.table.Layout
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ViewPortRestoreLogic
import com.connection.util.BaseUtils
import control.AllowedFeatures
import control.Record
import utils.TwsLocalBroadcastObserver

abstract class BaseRecurringInvestmentFragment : BaseFragment<RecurringInvestmentSubscription>() {

    /**
     * Created in onViewCreatedGuarded; until then, every adapter call made through ?. does
     * nothing.
     */
    private var adapter: RecurringInvestmentAdapter? = null
    private lateinit var recurringInvestmentList: ListView

    private lateinit var transactionsContainer: View
    private lateinit var placeholderContainer: View

    /**
     * Subclass hooks, each read once while the view is being set up.
     */
    abstract fun rowLayoutRes(): Int
    abstract fun rowLayout(): Layout
    abstract fun placeHolderIconRes(): Int
    abstract fun removeDivider(): Boolean
    /**
     * The scroll position is saved into both the outState bundle and the fragment arguments. It is
     * restored from savedInstanceState at view creation and from the arguments on each resume.
     */
    private lateinit var viewPortRestoreLogic: ViewPortRestoreLogic

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // Creates the subscription before the adapter exists, because
        // RecurringInvestmentAdapter.dataChanged dereferences fragment.subscription with !!.
        getOrCreateSubscription()

        // The adapter's constructor finds the list itself and sets itself as that list's adapter.
        adapter = RecurringInvestmentAdapter(this, rowLayoutRes(), rowLayout())

        recurringInvestmentList = view.findViewById(R.id.transactions_list)
        transactionsContainer = view.findViewById(R.id.transactions_container)
        placeholderContainer = view.findViewById(R.id.placeholder_container)

        viewPortRestoreLogic = ViewPortRestoreLogic(recurringInvestmentList)
        viewPortRestoreLogic.restore(savedInstanceState)

        // A tap looks up the row at that position. If the row carries a recurring investment, the
        // tap opens SSO management for that investment's id and customer account number; otherwise
        // it is ignored.
        recurringInvestmentList.setOnItemClickListener { _, itemView, position, _ ->
            val recurringInvestmentData = (adapter?.getItem(position) as RecurringInvestmentTableRow?)?.recurringInvestment
            recurringInvestmentData?.let {
                RecurringInvestmentManager.manageRecurringInvestmentSso(itemView.context, it.recurringInvestmentId(), it.custAcctNumber())
            }
        }

        if (removeDivider()) {
            BaseUIUtil.removeDivider(recurringInvestmentList)
        }

        BaseUIUtil.bindEmptyView(view, recurringInvestmentList, adapter)

        val learnMore: View = view.findViewById<View>(R.id.learn_more)!!
        learnMore.apply {
            // Hidden when the HSBC UI feature is on; otherwise a tap opens the browser with the
            // manager's prepared SSO action.
            visibility = if (AllowedFeatures.useHsbcUi()) View.GONE else View.VISIBLE
            setOnClickListener {
                AssoAuthenticator.openBrowser(it.context, RecurringInvestmentManager.prepareSSOAction())
            }
        }

        val placeholderImage = view.findViewById<ImageView>(R.id.placeholder_image)
        placeholderImage.setImageResource(placeHolderIconRes())

        // Scrolls the list back to the top when a scroll-up broadcast arrives
        viewLifecycleOwner.lifecycle.addObserver(TwsLocalBroadcastObserver(listOf("com.lannelor.SCROLL_UP_ACTION")) { _: android.content.Context, _: android.content.Intent ->
            recurringInvestmentList.smoothScrollToPosition(-10)
        })
    }

    /**
     * When isHide is true, the transactions are hidden and the placeholder is shown. Exactly one
     * of the two containers is visible after each call.
     */
    fun showHidePlaceholder(isHide: Boolean) {
        transactionsContainer.visibility = if (isHide) View.GONE else View.VISIBLE
        placeholderContainer.visibility = if (isHide) View.VISIBLE else View.GONE
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.recurring_investment_fragment, null)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) = RecurringInvestmentSubscription(key)

    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey = SubscriptionMgr.RECURRING

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Posted to the UI thread, so it runs after this method returns. The adapter has then
        // already been repopulated by dataChanged below, before the saved position is applied.
        recurringInvestmentList.post {
            viewPortRestoreLogic.restore(arguments)
        }
        adapter?.dataChanged()
        RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(requireContext())

        // A non-null value restricts the subscription to that contract. With no value, only a
        // filter of the RecurringInvestmentFilter type is cleared, and any other filter is left as
        // is. Neither path forces a refresh.
        val conidExchange = arguments?.getString("com.lannelor.activity.conidExchange")
        if (BaseUtils.isNotNull(conidExchange)) {
            val recurringInvestmentFilter = RecurringInvestmentFilter(conidExchange!!)
            getOrCreateSubscription().setFilter(recurringInvestmentFilter, false)
        } else if (filter() is RecurringInvestmentFilter) {
            getOrCreateSubscription().setFilter(null, false)
        }
    }

    fun filter(filter: SymbolFilter?, forceRefresh: Boolean) = getOrCreateSubscription().setFilter(filter, forceRefresh)

    fun filter(): SymbolFilter? = getOrCreateSubscription().filter()

    override fun onSaveInstanceGuarded(outState: Bundle) {
        viewPortRestoreLogic.save(outState)
        // Also written into the arguments so that onResumeGuarded can restore the position when no
        // saved-state bundle comes back.
        viewPortRestoreLogic.save(arguments)
        super.onSaveInstanceGuarded(outState)
    }

    fun onDataSetChanged() {
        runOnUiThread {
            adapter?.dataChanged()
        }
    }

    fun onRecordChanged(record: Record) {
        runOnUiThread {
            adapter?.recordChanged(record)
        }
    }

}
