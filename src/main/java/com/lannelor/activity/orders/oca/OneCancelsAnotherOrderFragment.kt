/*
 * Shows one OCA group's orders in a plain RecyclerView and routes the list's actions. Discard goes
 * to the subscription, while edit and add open the order editor for the group. The subscription's
 * flow feeds the adapter with the order list, and record updates reach the adapter on the UI
 * thread. Adding a child takes two steps: a contract search is started through the registered
 * launcher, and its result goes through onContractSelected to openOrderEdit. Each editor launch
 * needs the parent order from OneCancelsAnotherDataManager and does nothing without one.
 */
package com.lannelor.activity.orders.oca

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.orders.BaseOrderEditFragment
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.md.IRecordListenable
import com.lannelor.shared.util.QueryContractStarter
import contract.SecType
import control.Record
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import orders.OneCancelsAnotherDataManager
import orders.OneCancelsAnotherOrder

/**
 * The OCA group screen: the parent order, its child orders and the group settings. A new child
 * order starts with a contract search, limited to the sec types the activity was started with,
 * and goes on to the order editor in OCA mode.
 */
class OneCancelsAnotherOrderFragment : BaseFragment<OneCancelsAnotherOrderSubscription>(),
    OneCancelsAnotherOrderAdapter.IOcaChildOrderListener, IRecordListenable {

    /**
     * Set in onCreateViewGuarded. The flow collector and updateFromRecord both use it, so reading
     * it before the view exists throws.
     */
    private lateinit var adapter: OneCancelsAnotherOrderAdapter

    /**
     * Declared as a field initializer because the Activity Result API requires launchers to be
     * registered before the fragment is started.
     */
    private val contractSearch = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        onContractSelected(result)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        adapter = OneCancelsAnotherOrderAdapter(this)
        return RecyclerView(inflater.context).also {
            it.layoutManager = LinearLayoutManager(inflater.context)
            it.adapter = adapter
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // repeatOnLifecycle stops collecting when the view drops below STARTED and starts again
        // when it returns. collectLatest drops an unfinished update when a newer state arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().getFlow().collectLatest { state -> adapter.updateOrders(state.orders) }
            }
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): OneCancelsAnotherOrderSubscription {
        return OneCancelsAnotherOrderSubscription(key)
    }

    override fun updateFromRecord(record: Record) {
        // The adapter update is posted through runOnUiThread, so it runs on the UI thread whatever
        // thread delivers the record. Only the record's conidExch key is handed over.
        runOnUiThread { adapter.updateRecordData(record.conidExch()) }
    }

    override fun discardOcaChildOrder(order: OneCancelsAnotherOrder) {
        // The subscription finds the child by its local order id alone.
        getOrCreateSubscription().discardChildOcaOrder(order.localOrderId())
    }

    override fun editOcaChildOrder(order: OneCancelsAnotherOrder) {
        val activity = activity ?: return
        val action = order.orderData().action
        // A null or empty action falls back to side 'B'; otherwise only its first character is
        // used, so "SELL" gives 'S'. The cast throws if the child's contract data is not a
        // ContractSelectedParcelable.
        openOrderEdit(activity, order.contractData() as ContractSelectedParcelable, if (action.isNullOrEmpty()) 'B' else action[0], order.localOrderId())
    }

    /**
     * The chosen side travels through the search and comes back with the selected contract.
     */
    override fun openOcaChildOrderScreen(side: Char) {
        val context = context ?: return
        // The sec types come from the fragment arguments. When they are missing, null is passed as
        // the search's sec type value.
        val secTypes = arguments?.getStringArray("com.lannelor.form.selectcontract.companySearchSecTypes")
        val intent = QueryContractStarter.inlineSearchIntent(context, null, null, secTypes?.let { SecType.encodeFromArray(it) })
        intent.putExtra("com.lannelor.form.selectcontract.returnToParent", true)
        // Stored under the same key that onContractSelected reads back, where 'B' is the default
        // if the key is absent.
        intent.putExtra("com.lannelor.act.contractdetails.orderSide", side)
        contractSearch.launch(intent)
    }

    override fun onGroupTypeUpdated() {
        getOrCreateSubscription().onGroupTypeUpdated()
    }

    override fun openFyiDialog(titleRes: Int, bodyRes: Int) {
        FyiBottomSheet.show(parentFragmentManager, titleRes, bodyRes)
    }

    private fun onContractSelected(result: ActivityResult) {
        // A result without data, or a fragment no longer attached, ends the flow silently.
        val data: Intent = result.data ?: return
        val activity = activity ?: return
        val contract = data.getParcelableExtra<ContractSelectedParcelable>("com.lannelor.contractdetails.data")
        // A cancelled search or a missing contract opens nothing.
        if (result.resultCode == Activity.RESULT_OK && contract != null) {
            openOrderEdit(activity, contract, data.getCharExtra("com.lannelor.act.contractdetails.orderSide", 'B'), null)
        }
    }

    /**
     * A null child id opens a new child order; the group id is the parent order's local id.
     */
    private fun openOrderEdit(activity: Activity, contract: ContractSelectedParcelable, side: Char, childOrderId: String?) {
        val parent = OneCancelsAnotherDataManager.instance().parentOrder() ?: return
        // onContractSelected passes a null child id, so the editor starts a new child;
        // editOcaChildOrder passes the existing child's id.
        startActivity(BaseOrderEditFragment.createIntentForOCAGroupOrder(activity, contract, side, parent.localOrderId(), childOrderId))
    }
}
