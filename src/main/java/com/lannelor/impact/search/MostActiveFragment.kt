/*
 * Shows the most-active contracts inside a ViewFlipper, with a child quotes fragment for the list
 * itself. The fragment's MostActiveSubscription delivers results through setInstruments.
 * setInstruments turns the instruments into ContractSelectedParcelable items and picks a flipper
 * page: 0 for an error, 1 for no data, 2 for a list. It replaces the child quotes fragment only
 * when the contract ids differ from those already in that child's arguments. While the view
 * exists, a local broadcast receiver shows watchlist results as a snackbar. The layout, the child
 * fragment's class and its layout id all depend on AllowedFeatures.impactBuild().
 */
package com.lannelor.impact.search

import amc.persistent.QuotePersistentItem

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.quotes.QuotesPredefinedFragment
import com.lannelor.activity.quotes.SimpleQuotesFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.impact.quotes.ImpactQuotesUtils
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.google.android.material.snackbar.Snackbar

import contract.ConidEx

import control.AllowedFeatures

class MostActiveFragment : BaseFragment<MostActiveSubscription>() {
    companion object {
        private const val QUOTES_TAG = "most_active_quotes"
        private const val RESULT_KEY = "result"
        private const val OPTION_MODE_KEY = "option_mode"

        @JvmStatic
        fun createFragment(arguments: Bundle?, needResult: Boolean, optionMode: Boolean): MostActiveFragment {
            val fragment = MostActiveFragment()
            val bundle = arguments ?: Bundle()
            bundle.putBoolean(RESULT_KEY, needResult)
            bundle.putBoolean(OPTION_MODE_KEY, optionMode)
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Passed on to the child quotes fragment as its "redirect" flag.
     */
    private var m_startedForResult = false
    // can be of ImpactQuotesPredefinedFragment or QuotesPredefinedFragment
    private var m_quotesFragment: SimpleQuotesFragment<*>? = null
    /**
     * Null between the view being destroyed and the next one being created. Every use goes through
     * ?., so flipper updates do nothing during that time.
     */
    private var m_contentVF: ViewFlipper? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        val arguments = arguments ?: Bundle()
        m_startedForResult = arguments.getBoolean(RESULT_KEY, false)

        getOrCreateSubscription()

        // After recreation the fragment manager restores the child itself, so the reference is
        // found again by tag. Without it, the first setInstruments would see no earlier contracts
        // and would replace a child whose list has not changed.
        if (savedInstanceState != null) {
            m_quotesFragment = childFragmentManager
                .findFragmentByTag(QUOTES_TAG) as SimpleQuotesFragment<*>?
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(
            if(AllowedFeatures.impactBuild()) R.layout.impact_most_active_options_fragment else R.layout.most_active_fragment,
            container, false
        )
        m_contentVF = view.findViewById(R.id.contentViewFlipper)
        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Starts on page 1, the no-data page, until instruments or an error arrive.
        updateViewFlipper(null, false)

        // Registration is tied to the view's lifetime, matching the unregister in
        // onDestroyViewGuarded, so results are only shown while a view exists.
        m_broadcastReceiver.registerReceiver(LocalBroadcastManager.getInstance(requireActivity()))
    }

    override fun onDestroyViewGuarded() {
        m_broadcastReceiver.unregisterReceiver(LocalBroadcastManager.getInstance(requireActivity()))
        m_contentVF = null
        super.onDestroyViewGuarded()
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg initArgs: Any?
    ): MostActiveSubscription {
        // The option-mode flag decides which request the subscription sends.
        val arguments = arguments ?: Bundle()
        return MostActiveSubscription(
            key, arguments.getBoolean(OPTION_MODE_KEY, false)
        )
    }

    override fun createFragmentLogic(): BaseFragmentLogic {
        return object : BaseFragmentLogic(this) {
            override fun allowUnBindAtOnSaveInstanceState(): Boolean {
                return true
            }
        }
    }

    /**
     * Passes the text from watchlist result broadcasts to this fragment's snackbar helper.
     */
    private val m_broadcastReceiver =
        object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
            override fun makeSnackbar(text: String) {
                this@MostActiveFragment.makeSnackbar(text)
            }
        }

    private fun makeSnackbar(text: String) {
        // If there is no view, the message is dropped.
        view?.let {
            Snackbar.make(it, text, Snackbar.LENGTH_SHORT).show()
        }
    }

    fun setInstruments(instruments: ArrayList<MostActiveSubscription.Instrument>?, isError: Boolean) {
        // Runs on the UI thread because results come in through the subscription's command
        // callback.
        runOnUiThread {
            var m_contracts: Array<ContractSelectedParcelable?>? = null
            if(isError) {
                updateViewFlipper(null, isError)
                updateContractsFragment(null, isError)
            } else {
                // Reads the contracts that the current child was created with, so they can be
                // compared with the new ones.
                val args = m_quotesFragment?.arguments
                if(args != null) {
                    val parcelables = args.getParcelableArray("com.lannelor.quotes.contracts")
                    var typedParcelables: Array<ContractSelectedParcelable?>?
                    try {
                        @Suppress("UNCHECKED_CAST")
                        typedParcelables = parcelables as Array<ContractSelectedParcelable?>?
                    } catch (e: ClassCastException) {
                        // If the array stored in the child's arguments is not typed as
                        // ContractSelectedParcelable[], the cast throws. The elements are then
                        // copied into a correctly typed array.
                        typedParcelables = ContractSelectedParcelable.CREATOR.newArray(parcelables!!.size)
                        System.arraycopy(parcelables, 0, typedParcelables, 0, typedParcelables.size)
                    }

                    m_contracts = typedParcelables
                }

                val contracts = createContracts(instruments)
                updateViewFlipper(contracts, isError)
                // The child is rebuilt only when the ids or their order change, so a refresh with
                // the same list keeps the existing child. When the instruments are null and no
                // error is set, the contracts are null: an existing child is removed, and nothing
                // happens if there was none.
                if(!contractsEquals(m_contracts, contracts)) {
                    updateContractsFragment(contracts, isError)
                }
            }
        }
    }

    /**
     * Each instrument becomes a QuotePersistentItem with its conidEx, symbol and sec type. A null
     * list gives null, which selects page 1. An empty list gives an empty array, which selects
     * page 2 and an empty child list.
     */
    private fun createContracts(instruments: ArrayList<MostActiveSubscription.Instrument>?): Array<ContractSelectedParcelable?>?
    {
        if(instruments != null) {
            val size = instruments.size
            val contracts = arrayOfNulls<ContractSelectedParcelable>(size)
            for(i in 0 until size) {
                val contract = QuotePersistentItem(ConidEx(instruments[i].conidEx))
                contract.symbol(instruments[i].symbol)
                contract.secType(instruments[i].secType)
                contracts[i] = ContractSelectedParcelable(contract)
            }

            return contracts
        }

        return null
    }

    /**
     * Two nulls, or the same array, count as equal. If only one is null, they differ. Otherwise
     * the lengths and then each position's conidExchObj must match, so [A,B] and [B,A] differ.
     */
    private fun contractsEquals (
        c1: Array<ContractSelectedParcelable?>?,
        c2: Array<ContractSelectedParcelable?>?
    ): Boolean {
        if(c1 === c2) {
            return true
        }

        if(c1 == null || c2 == null) {
            return false
        }

        val l1 = c1.size
        val l2 = c2.size

        if(l2 != l1) {
            return false
        }

        for(i in 0 until l1) {
            if(!c1[i]!!.conidExchObj().equals(c2[i]!!.conidExchObj())) {
                return false
            }
        }

        return true
    }

    private fun updateViewFlipper(contracts: Array<ContractSelectedParcelable?>?, isError: Boolean) {
        if(isError){
            m_contentVF?.displayedChild = 0
        } else if(contracts == null) {
            m_contentVF?.displayedChild = 1
        } else {
            m_contentVF?.displayedChild = 2
        }
    }

    private fun updateContractsFragment(contracts: Array<ContractSelectedParcelable?>?, isError: Boolean) {
        // With no activity available, the current child is left in place and only an error is
        // logged.
        if (activityIfSafe == null) {
            logger().err(".updateContractsFragment(...) is called while Activity is finishing. This should not happen.")
            return
        }

        // The old child is always removed first, so only one child is ever tracked. After an
        // error, or with null contracts, nothing is added.
        removeQuotesFragmentIfPossible()

        if(!isError && contracts != null) {
            addQuoteListFragment(contracts)
        }
    }

    private fun removeQuotesFragmentIfPossible() {
        m_quotesFragment?.let {
            childFragmentManager
                .beginTransaction()
                .remove(it)
                .commit()
        }
        // The reference is cleared even when there was no child to remove.
        m_quotesFragment = null
    }

    private fun addQuoteListFragment(contracts: Array<ContractSelectedParcelable?>) {
        val quoteListFragment = if (AllowedFeatures.impactBuild()) {
            ImpactQuotesPredefinedFragment()
        } else {
            QuotesPredefinedFragment()
        }
        val bundle = Bundle()

        @Suppress("UNCHECKED_CAST")
        bundle.putParcelableArray("com.lannelor.quotes.contracts", contracts as Array<Parcelable?>)

        if(AllowedFeatures.impactBuild()) {
            bundle.putString("com.lannelor.layout_id", "MOST_ACTIVE_OPTIONS")

            bundle.putString("com.lannelor.quotes.pageName", "MostActiveOptionsList")
        } else {
            bundle.putString("com.lannelor.layout_id", "RECENT_CONTRACTS")

            bundle.putString("com.lannelor.quotes.pageName", "MostActiveOptionsList")
        }
        bundle.putBoolean("com.lannelor.show_logos", true)
        bundle.putBoolean("com.lannelor.quotes.KEEP_ACTIVITY", true)
        // Tells the child whether the fragment was started to return a result.
        bundle.putBoolean("com.lannelor.selectcontract.redirect", m_startedForResult)

        quoteListFragment.arguments = bundle

        // replace uses QUOTES_TAG so that onCreateGuarded can find this child again after
        // recreation.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.quotesFragmentContainer, quoteListFragment, QUOTES_TAG)
            .commit()

        // Kept so the next setInstruments can read this child's arguments and compare contracts.
        m_quotesFragment = quoteListFragment
    }

    override fun loggerName(): String {
        return "MostActiveFragment"
    }
}
