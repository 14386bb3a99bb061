/*
 * Shows the orders of one contract in a list whose view is found by listId(), which can be a
 * ListView or a RecyclerView. The list view is looked up lazily on first access. initOrdersList
 * builds the orders adapter once, links it to the model, attaches it to the ListView and binds the
 * table. Clicks on rows lead either to recurring-investment management or to opening the order
 * editor. onDestroyViewGuarded clears every cached view and the adapter, so the next view starts
 * over from initOrders and initOrdersList.
 */
package com.lannelor.shared.activity.orders

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.SharedBaseFragment
import com.lannelor.shared.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.contractdetails.ContractOrdersAdapter
import com.lannelor.shared.activity.liveorders.LiveOrderRecurringInvestmentRow
import com.lannelor.shared.activity.liveorders.LiveOrderRow
import com.lannelor.shared.activity.liveorders.LiveOrdersTableModel
import com.lannelor.shared.i18n.L
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter
import com.lannelor.shared.ui.table.BaseTableAdapter
import com.lannelor.shared.ui.table.BaseTableModelAdapter
import com.lannelor.shared.ui.table.IBaseTableModelAdapter
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import orders.OrderDataRecord

abstract class ContractOrdersFragment<T : BaseSubscription> : SharedBaseFragment<T?>(),
    IContractOrdersListener {
    /**
     * initList sets at most one of m_list and m_recyclerView, depending on the type of the view it
     * finds.
     */
    private var m_list: ListView? = null
    private var m_recyclerView: RecyclerView? = null
    private var m_ordersAdapter: ContractOrdersAdapter? = null
    private var m_ordersLabel: View? = null
    /**
     * Looks up the clicked row in the orders adapter by position. initOrdersList installs this
     * listener only after it has created that adapter.
     */
    private val m_ordersListItemClick = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
        onLiveOrderClick(
            m_ordersAdapter!!.getItem(position) as LiveOrderRow
        )
    }

    /**
     * Resource id of the view that initList looks up; it may point at a ListView or a
     * RecyclerView.
     */
    abstract fun listId(): Int

    /**
     * True only once an adapter exists and holds at least one row.
     */
    fun hasChildOrders(): Boolean {
        return m_ordersAdapter != null && m_ordersAdapter!!.getCount() > 0
    }

    /**
     * Resolves the views on first access. If no matching view is found, both fields stay null and
     * every later call runs initList again. Returns null when the view is a RecyclerView.
     */
    fun getList(): ListView? {
        if (m_list == null && m_recyclerView == null) {
            initList()
        }
        return m_list
    }

    fun getRecyclerView(): RecyclerView? {
        if (m_list == null && m_recyclerView == null) {
            initList()
        }

        return m_recyclerView
    }

    /**
     * Sizes the list to its adapter's content first, then shows the orders label only when there
     * is at least one order.
     */
    fun updateOrdersTableHeight() {
        BaseUIUtil.updateTableHeight(m_ordersAdapter, getList(), true)
        val hasChildOrders = hasChildOrders()
        BaseUIUtil.visibleOrGone(m_ordersLabel, hasChildOrders)
    }

    fun initOrders() {
        if (m_ordersLabel == null) {
            m_ordersLabel = findViewById(R.id.orders_label)
        }
    }

    /**
     * Only the first call after the view is created has any effect; later models are ignored until
     * onDestroyViewGuarded clears the adapter. The list view must be a ListView here.
     */
    open fun initOrdersList(ordersModel: LiveOrdersTableModel) {
        if (m_ordersAdapter == null) {
            m_ordersAdapter = createOrdersAdapter(ordersModel)
            // Links the model to the adapter so that changes in the model reach the list.
            ordersModel.adapter(m_ordersAdapter)
            val list = getList()
            list!!.adapter = m_ordersAdapter
            list.onItemClickListener = m_ordersListItemClick
            m_ordersAdapter!!.notifyDataSetChanged()
            // Binds the new adapter's model through the ListView branch of bindTable.
            bindTable()
        }
    }

    open fun createOrdersAdapter(ordersModel: LiveOrdersTableModel): ContractOrdersAdapter {
        return ContractOrdersAdapter(
            activity,
            ordersModel,
            this
        )
    }

    /**
     * Recurring-investment rows open their management screen only while the fragment is attached
     * to an activity. Other rows need a conidExch, or a toast is shown instead. The editor opens
     * only for statuses that OrderUtils allows.
     */
    open fun onLiveOrderClick(row: LiveOrderRow) {
        if (row is LiveOrderRecurringInvestmentRow) {
            val m_activity = activity
            if (m_activity != null) {
                RecurringInvestmentManager.manageRecurringInvestmentSso(
                    m_activity,
                    row.data().recurringInvestmentId(),
                    row.data().custAcctNumber()
                )
            }
        } else {
            val datum = row.record()
            if (BaseUtils.isNull(datum?.conidExch())) {
                logger().err(".onLiveOrderClick Click on order without conidExch: $datum")
                Toast.makeText(
                    activity,
                    L.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER),
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else if (datum != null && OrderUtils.allowOrderEditOpening(datum.orderStatus())) {
                openOrderEditActivity(datum, null)
            }
        }
    }

    abstract fun openOrderEditActivity(record: OrderDataRecord?, outsideRTH: Double?)

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        initOrders()
    }

    abstract fun childNavigation(enabled: Boolean)
    /**
     * Drops the cached views and the adapter so that a recreated view resolves them again.
     */
    override fun onDestroyViewGuarded() {
        m_list = null
        m_recyclerView = null
        m_ordersLabel = null
        m_ordersAdapter = null
        super.onDestroyViewGuarded()
    }

    /**
     * A found ListView loses its divider unless removeDivider() is overridden to return false. A
     * view of any other type leaves both fields unset.
     */
    open fun initList() {
        val view: View? = findViewById(listId())
        if (view != null && view is ListView) {
            if (removeDivider()) {
                BaseUIUtil.removeDivider(view)
            }
            m_list = view
        } else if (view is RecyclerView) {
            m_recyclerView = view
        }
    }

    /**
     * Uses the ListView when one is present and falls back to the RecyclerView otherwise; with
     * neither, nothing is bound.
     */
    fun bindTable() {
        val list = m_list
        if (list != null) {
            bindTable(list, adapter())
        } else {
            val recyclerView = m_recyclerView
            if (recyclerView != null) {
                bindTable(recyclerView, adapter())
            }
        }
    }

    /**
     * The adapter must be a BaseTableAdapter for a ListView; its model is bound even when the view
     * is null.
     */
    fun bindTable(view: ListView?, adapter: IBaseTableModelAdapter?) {
        if (view != null) {
            view.adapter =
                adapter as BaseTableAdapter
        }
        adapter!!.bindModel()
    }

    /**
     * The adapter must be a BaseFixedColumnTableModelAdapter for a RecyclerView.
     */
    fun bindTable(view: RecyclerView?, adapter: IBaseTableModelAdapter?) {
        if (view != null) {
            view
                .adapter =
                adapter as BaseFixedColumnTableModelAdapter
        }
        adapter!!.bindModel()
    }

    fun unbindTable() {
        unbindTable(adapter())
    }

    /**
     * Does nothing when no adapter exists yet.
     */
    fun unbindTable(adapter: IBaseTableModelAdapter?) {
        if (adapter != null) {
            adapter.unbindModel()
        }
    }

    fun adapter(): BaseTableModelAdapter? {
        return m_ordersAdapter
    }

    abstract override fun updateContactOrders()

    /**
     * Subclasses return false to keep the ListView's divider.
     */
    open fun removeDivider(): Boolean {
        return true
    }

    fun ordersLabel(): View? {
        return m_ordersLabel
    }
}
