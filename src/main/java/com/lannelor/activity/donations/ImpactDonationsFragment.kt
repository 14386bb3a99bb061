/*
 * Shows a list of donations and opens a receipt screen when the user taps a row that holds a
 * donation. onViewCreatedGuarded gets the subscription, builds and binds the adapter, and sets up
 * the scroll-position logic and the click handler. It must run before onResumeGuarded or
 * onSaveInstanceGuarded, because both read lateinit fields that it assigns. The scroll position is
 * saved into both the saved-state bundle and the fragment's arguments. On view creation it is
 * restored from the saved state, and on every resume from the arguments.
 */
package com.lannelor.activity.donations

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import c1.ContractDetails
import c1.DonationItem
import c1.DonationsAdapter

import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R

import i9.Layouts

import k6.Subscription.SubscriptionKey

import n9.ViewPortRestoreLogic
import n9.ViewUtils

import w3.SubscriptionKeys

class ImpactDonationsFragment : BaseFragment<ContractDetails>() {

    /**
     * Stays null until onViewCreatedGuarded runs, so the ?. calls in onDataSetChanged and
     * onResumeGuarded do nothing before the view exists.
     */
    private var adapter: DonationsAdapter? = null

    private lateinit var viewPortRestoreLogic: ViewPortRestoreLogic

    private lateinit var donationsList: ListView

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // no op
    }

    override fun createSubscriptionKey(): SubscriptionKey {
        return SubscriptionKeys.DONATIONS
    }

    /**
     * Callers may be on any thread, because the refresh is posted to the UI thread.
     */
    fun onDataSetChanged() {
        runOnUiThread { adapter?.refreshData() }
    }

    /**
     * Ignores params and builds the details from the key alone.
     */
    override fun createSubscription(key: SubscriptionKey, vararg params: Any?): ContractDetails {
        return ContractDetails(key)
    }

    public override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing a null parent means the root's layout_* attributes are not applied against the
        // container.
        return inflater.inflate(R.layout.transactions, null)
    }

    public override fun onResumeGuarded() {
        // post runs the restore later, after work already queued on the list's looper, rather than
        // before the list is ready.
        donationsList.post {
            viewPortRestoreLogic.restore(arguments)
        }
        adapter?.refreshData()
    }

    public override fun onSaveInstanceGuarded(outState: Bundle) {
        viewPortRestoreLogic.save(outState)
        // Also written into arguments, which stay with the fragment instance, so the restore in
        // onResumeGuarded sees the latest position.
        viewPortRestoreLogic.save(arguments)
        super.onSaveInstanceGuarded(outState)
    }

    public override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        getOrCreateSubscription()
        val strategy = Layouts.getImpactDonationsLayout()
        adapter = DonationsAdapter(this, R.layout.impact_cd_order_row, strategy)
        donationsList = view.findViewById(R.id.transactions_list)

        viewPortRestoreLogic = ViewPortRestoreLogic(donationsList)
        viewPortRestoreLogic.restore(savedInstanceState)

        donationsList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val donationItem = adapter?.getItem(position) as? DonationItem
            // Rows that are not a DonationItem, or whose donation() is null, ignore the tap.
            donationItem?.donation()?.let {
                openDonationDetails(donationItem)
            }
        }

        ViewUtils.setupListView(donationsList)
        ViewUtils.bindListAdapter(view, donationsList, adapter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun openDonationDetails(donationItem: DonationItem) {
        val intent = Intent(activity, ImpactDonationReceiptActivity::class.java)
        val receiptData = donationItem.donation()?.receiptData()
        intent.putExtra(
            "impact.donation.receipt.data",
            receiptData.toString()
        )

        // Sent as true so the receipt activity opens with the transparent flag set.
        intent.putExtra("com.lannelor.activity.transparent", true)
        startActivity(intent)
    }
}
