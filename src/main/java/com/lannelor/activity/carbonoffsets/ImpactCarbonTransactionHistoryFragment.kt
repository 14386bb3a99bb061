/*
 * Shows the carbon offset transaction list and opens a receipt screen when a row that holds a
 * transaction is tapped. View setup starts the subscription, then builds the adapter and list,
 * restores the scroll position and wires the click handler and empty view. The scroll position is
 * saved into both the outgoing bundle and the fragment arguments. onResume restores it from the
 * arguments, so coming back to this screen keeps the viewport. onDataSetChanged refreshes the
 * adapter on the UI thread.
 */
package com.lannelor.activity.carbonoffsets

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.handydsa.SubscriptionMgr
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.carbonoffsets.CarbonOffsetsDataManager
import com.lannelor.shared.ui.table.BaseLayoutManager
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ViewPortRestoreLogic

class ImpactCarbonTransactionHistoryFragment : BaseFragment<CarbonTransactionHistorySubscription>() {

    private lateinit var transactionsList: ListView
    private lateinit var viewPortRestoreLogic: ViewPortRestoreLogic
    private var adapter: CarbonOffsetsTransactionHistoryAdapter? = null

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): CarbonTransactionHistorySubscription = CarbonTransactionHistorySubscription(key)

    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey = SubscriptionMgr.CARBON_TRANSACTIONS

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.transactions, null)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        getOrCreateSubscription() // trigger subscription

        val layout = BaseLayoutManager.getImpactCarbonOffsetsLayout()
        // The adapter has to exist before bindEmptyView below, because that call is given this
        // same instance.
        adapter = CarbonOffsetsTransactionHistoryAdapter(this, R.layout.impact_cd_order_row, layout)

        transactionsList = view.findViewById(R.id.transactions_list)

        viewPortRestoreLogic = ViewPortRestoreLogic(transactionsList)
        viewPortRestoreLogic.restore(savedInstanceState)

        // Rows that are not CarbonTransactionHistoryTableRow, or that have no transaction, are
        // ignored, so a tap on them opens nothing.
        transactionsList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val baseRow = adapter?.getItem(position) as? CarbonTransactionHistoryTableRow
            baseRow?.transaction?.let {
                openTransactionDetails(baseRow)
            }
        }

        BaseUIUtil.removeDivider(transactionsList)
        BaseUIUtil.bindEmptyView(view, transactionsList, adapter)
    }

    private fun openTransactionDetails(row: CarbonTransactionHistoryTableRow) {
        val intent = Intent(activity, ImpactCarbonTransactionReceiptActivity::class.java)
        // These keys must match the ones ImpactCarbonTransactionReceiptFragment reads through
        // requireArguments(). The receipt activity copies its intent extras into those arguments.
        intent.putExtra("impact.carbon.transaction.receipt.data", row.transaction?.json.toString())
        intent.putExtra("impact.carbon.transaction.receipt.library", row.carbonLibrary?.json.toString())

        startActivity(intent)
    }

    override fun onResumeGuarded() {
        // The restore is posted to the list's queue, so it runs after the current pass instead of
        // during resume itself.
        transactionsList.post {
            viewPortRestoreLogic.restore(arguments)
        }
        adapter?.dataChanged()
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        viewPortRestoreLogic.save(outState)
        // Saving into the arguments as well as outState is what lets onResume restore the position
        // when no saved-instance bundle is delivered.
        viewPortRestoreLogic.save(arguments)
        super.onSaveInstanceGuarded(outState)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    fun onDataSetChanged() {
        // The adapter is touched only on the UI thread, so this method can be called from any
        // thread.
        runOnUiThread {
            adapter?.dataChanged()
        }
    }

}
