/*
 * Shows most-active options in a ViewFlipper: child 0 for FX, child 1 when there is no contract
 * list, and child 2 when a list exists. setInstruments is the entry point. It turns subscription
 * items into ContractDetailsData and compares them, by contract key, with the array stored in the
 * current child quotes fragment's arguments. The child fragment is replaced only when that
 * comparison fails. A local broadcast receiver, registered from view creation until view
 * destruction, shows watchlist-add results as snackbars and refreshes the quote list's adapter.
 */
package com.lannelor.impact.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.impact.quotes.ImpactQuotesUtils
import com.google.android.material.snackbar.Snackbar
import fragmentlogic.ImpactWebappSubscription
import contractdetails.ContractDetailsData
import subscription.Subscription
import builder.ContractBuilder
import contract.ContractId
import subscriptions.MostActiveOptionsSubscription

class MostActiveOptionsFragment : BaseFragment<MostActiveOptionsSubscription>() {

    /**
     * Read from the RESULT_KEY argument and passed to the child list as its redirect flag.
     */
    private var m_startedForResult = false

    override fun createFragmentLogic(): ImpactWebappSubscription {
        return object : ImpactWebappSubscription(this@MostActiveOptionsFragment) {
            override fun isActive(): Boolean {
                return true
            }
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        val arguments = arguments ?: Bundle()
        m_startedForResult = arguments.getBoolean(RESULT_KEY, false)
        // The property is read only for its side effect of obtaining the subscription.
        orCreateSubscription
        // After recreation the child fragment manager restores the quotes fragment itself. Finding
        // it again by tag keeps m_quotesFragment pointing at it, so a later update removes it
        // rather than adding a second list on top.
        if (savedInstanceState != null) {
            m_quotesFragment = childFragmentManager.findFragmentByTag(
                QUOTES_TAG
            ) as ImpactQuotesPredefinedFragment?
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.most_active_options_fragment, container, false)
        m_contentVF = root.findViewById(R.id.contentViewFlipper)
        return root
    }

    override fun onDestroyViewGuarded() {
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        m_contentVF = null
        super.onDestroyViewGuarded()
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // The view starts on child 1, the no-list state, until data arrives.
        updateViewFlipper(null, false)
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    private fun addQuoteListFragment(contracts: Array<ContractDetailsData>?) {
        val newFragment = ImpactQuotesPredefinedFragment()
        val arguments = Bundle()
        arguments.putParcelableArray("com.lannelor.quotes.contracts", contracts)
        arguments.putString("com.lannelor.layout_id", "MOST_ACTIVE_OPTIONS")
        arguments.putString("com.lannelor.quotes.pageName", "MostActiveOptionsList")
        arguments.putBoolean( "com.lannelor.show_logos", true)
        arguments.putBoolean("com.lannelor.impact.quotes.KEEP_ACTIVITY", true)
        arguments.putBoolean("com.lannelor.selectcontract.redirect", m_startedForResult)
        newFragment.arguments = arguments
        // commit runs later, but m_quotesFragment is set at once so the next setInstruments reads
        // this fragment's arguments.
        childFragmentManager.beginTransaction().add(R.id.quotesFragmentContainer, newFragment,
                QUOTES_TAG).commit()
        m_quotesFragment = newFragment
    }

    fun setInstruments(
        optionArrayList: ArrayList<MostActiveOptionsSubscription.Item>?, isFx: Boolean
    ) {
        // The work is posted to the UI thread because it changes views and child fragments.
        runOnUiThread {
            if (isFx) {
                // FX shows child 0 and removes any existing list without adding a new one.
                updateViewFlipper(null, isFx)
                updateContractsFragment(null, isFx)
            } else {
                // The array is null when there is no quotes fragment.
                val parcelables = m_quotesFragment?.arguments
                    ?.getParcelableArray("com.lannelor.quotes.contracts")
                // The stored array may not be a typed one; copy it into a typed array then
                val current: Array<ContractDetailsData>? = try {
                    parcelables as Array<ContractDetailsData>?
                } catch (e: ClassCastException) {
                    // Only a non-null array reaches this copy, because casting null never throws.
                    // The entries are copied into an array created by ContractDetailsData.CREATOR.
                    val copy = ContractDetailsData.CREATOR.newArray(parcelables!!.size) as Array<ContractDetailsData>
                    System.arraycopy(parcelables, 0, copy, 0, copy.size)
                    copy
                }
                val next: Array<ContractDetailsData>? =
                        createContracts(optionArrayList)
                // The flipper is updated on every call, but the fragment is rebuilt only when the
                // keys differ. A refresh with identical contracts therefore keeps the existing
                // list.
                updateViewFlipper(next, isFx)
                if (!contractsEquals(current, next)) {
                    updateContractsFragment(next, isFx)
                }
            }
        }
    }

    /**
     * Two null arrays, or the same array, count as equal; exactly one null does not. Otherwise the
     * arrays must match in size and in contract key at each index. For example, [A, B] against [B,
     * A] is false.
     */
    private fun contractsEquals(
        firstArray: Array<ContractDetailsData>?, secondArray: Array<ContractDetailsData>?
    ): Boolean {
        if (firstArray === secondArray) {
            return true
        }

        if (firstArray == null || secondArray == null) {
            return false
        }

        val size = firstArray.size
        if (secondArray.size != size) {
            return false
        }

        for (ii in 0 until size) {
            if (!firstArray[ii].contractKey().equals(secondArray[ii].contractKey())) {
                return false
            }
        }

        return true
    }

    private fun createContracts(
        movers: ArrayList<MostActiveOptionsSubscription.Item>?
    ): Array<ContractDetailsData>? {
        val contracts: Array<ContractDetailsData>?
        if (movers != null) {
            // Each item keeps only its conid, symbol and description. An empty item list gives a
            // zero-length array, which still selects child 2 and adds a list with no rows.
            contracts = Array(movers.size) {

                val contractId = ContractId(movers[it].conid())
                val contractBuilder = ContractBuilder(contractId)
                contractBuilder.setSymbol(movers[it].symbol())
                contractBuilder.setDescription(movers[it].description())
                ContractDetailsData(contractBuilder)
            }
        } else
            contracts = null

        return contracts
    }

    private val m_broadcastReceiver: ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver =
        object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {

            override fun showMessage(text: String) {
                makeSnackbar(text)
            }

            // After the message, the adapter is notified so rows can redraw their watchlist state.
            override fun onAddedToWatchlist(message: String) {
                showMessage(message)
                val quotesFragment = m_quotesFragment
                if (quotesFragment != null) {
                    val adapter = quotesFragment.currentAdapter
                    adapter?.notifyDataSetChanged()
                }
            }
        }

    private fun makeSnackbar(message: String) {
        // The view is null once the fragment's view is destroyed, and the message is then dropped.
        val activityView = view
        if (activityView != null) {
            Snackbar.make(activityView, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun updateContractsFragment(
        contracts: Array<ContractDetailsData>?, isFx: Boolean
    ) {
        // Without a usable activity the method logs and returns, leaving the fragments untouched.
        if (activityIfSafe == null) {
            logger().err(
                ".updateContractsFragment(...) is called while Activity is finishing. This should not happen.")
            return
        }

        // The old list is always removed before a new one is added, so at most one quotes fragment
        // is tracked.
        removeQuotesFragmentIfPossible()
        if (!isFx && contracts != null) {
            addQuoteListFragment(contracts)
        }
    }

    private fun removeQuotesFragmentIfPossible() {
        val quotesFragment = m_quotesFragment
        if (quotesFragment != null) {
            childFragmentManager.beginTransaction().remove(quotesFragment).commit()
        }
        // Cleared even when there was nothing to remove.
        m_quotesFragment = null
    }

    private fun updateViewFlipper(contracts: Array<ContractDetailsData>?, isFx: Boolean) {
        if (isFx) {
            m_contentVF?.displayedChild = 0
        } else {
            if (contracts == null) {
                m_contentVF?.displayedChild = 1
            } else
                m_contentVF?.displayedChild = 2
        }
    }

    override fun loggerName(): String = "MostActiveOptionsFragment"

    override fun createSubscription(
        key: Subscription.SubscriptionKey, vararg extraData: Any?
    ): MostActiveOptionsSubscription {
        return MostActiveOptionsSubscription(key)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private var m_contentVF: ViewFlipper? = null
    private  var m_quotesFragment: ImpactQuotesPredefinedFragment? = null

    companion object {
        private const val RESULT_KEY = "result"
        private const val QUOTES_TAG = "most_active_quotes"

        @JvmStatic
        fun createFragment(isFx: Boolean): MostActiveOptionsFragment {
            val fragment = MostActiveOptionsFragment()
            val args = Bundle()
            args.putBoolean(RESULT_KEY, isFx)
            fragment.arguments = args
            return fragment
        }
    }
}
