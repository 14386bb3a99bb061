/*
 * Holds the receipt screen's two child fragments and supplies each with its arguments as it
 * attaches. A web fragment gets a bundle whose relative URL is the disclosure page. The receipt
 * fragment gets this container's own arguments, so the donation data from the activity's intent
 * reaches it. The listener is registered in the create step and removed in the destroy step.
 * Dialog creation is offered to the receipt child first, then the disclosure child, then the base
 * class.
 */
package com.lannelor.activity.donations

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener

import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.give.GiveWebAppFragment

import subscription.Subscription
import subscription.Subscription.SubscriptionKey

class ImpactDonationReceiptContainerFragment : BaseFragment<Subscription<Activity>>() {

    companion object {
        /**
         * Sent as the relative URL of the disclosure web fragment.
         */
        const val DISCLAIMER = "short_disclosure"
    }

    /**
     * Set only by the attach listener, so it stays null until the receipt child attaches.
     */
    var donationReceiptFragment: ImpactDonationReceiptFragment? = null
        private set
    private var disclaimerFragment: GiveWebAppFragment? = null

    /**
     * Runs as each child attaches, which is before the receipt child reads its arguments in its
     * view setup; any other fragment type is ignored.
     */
    private val fragmentOnAttachListener = object : FragmentOnAttachListener {

        override fun onAttachFragment(fm: FragmentManager, fragment: Fragment) {
            when (fragment) {
                is GiveWebAppFragment -> {
                    disclaimerFragment = fragment
                    val args = Bundle()
                    args.putString("com.lannelor.impact.web.relativeurl", DISCLAIMER)
                    fragment.arguments = args
                }

                is ImpactDonationReceiptFragment -> {
                    donationReceiptFragment = fragment
                    fragment.arguments = arguments
                }
            }
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Registered before onCreateViewGuarded inflates the container layout, so children
        // attached from then on are caught.
        childFragmentManager.addFragmentOnAttachListener(fragmentOnAttachListener)
    }

    override fun createSubscription(key: SubscriptionKey, vararg extraKeys: Any?): Subscription<Activity> {
        // The container loads no data itself; its children own their subscriptions.
        return Subscription.NULL_SUBSCRIPTION
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val receiptContainer = inflater.inflate(R.layout.impact_donation_receipt_container, container, false)
        return receiptContainer
    }

    override fun onDestroyGuarded() {
        // Removed before the base teardown so the destroyed container no longer receives attach
        // callbacks.
        childFragmentManager.removeFragmentOnAttachListener(fragmentOnAttachListener)
        super.onDestroyGuarded()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * let children handle creating dialogs
     */
    override fun onCreateDialog(which: Int, args: Bundle?, data: Activity): Dialog? {
        // A child that is absent or returns null falls through to the next one, so a dialog id
        // known to neither child reaches super.
        return donationReceiptFragment?.onCreateDialog(which, args, data)
            ?: disclaimerFragment?.onCreateDialog(which, args, data)
            ?: super.onCreateDialog(which, args, data)
    }

}
