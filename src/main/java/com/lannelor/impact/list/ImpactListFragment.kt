/*
 * Shows an impact list as a collapsing header above a quotes list built from contract records. The
 * view starts in a loading state. The public entry points companiesReceived, companiesError and
 * updateTitle then switch it to the list, the no-results view or an error snackbar, and fill the
 * header. The list is a child ImpactQuotesPredefinedFragment configured through a Bundle of
 * parcelable contracts. A local broadcast receiver, live from view creation to view destruction,
 * reports add-to-watchlist results through the same snackbar.
 */
package com.lannelor.impact.list

import amc.persistent.QuotePersistentItem
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.impact.quotes.ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver
import com.lannelor.shared.activity.base.BaseSubscription.SubscriptionKey
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.i18n.L
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import control.Record
import kotlin.math.abs
import utils.S

internal class ImpactListFragment : BaseFragment<ImpactListSubscription>(), AppBarLayout.OnOffsetChangedListener {
    /**
     * These are all assigned in onCreateViewGuarded; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_noResultsView: View
    lateinit var m_listLoading: View
    lateinit var m_contractListFragmentContainer: View
    lateinit var m_titleView: View
    lateinit var m_titleViewModel: ImpactListTitleViewModel

    /**
     * Only the subscription is obtained here; all view work waits for onCreateViewGuarded.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Setup subscription
        getOrCreateSubscription()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = layoutInflater.inflate(R.layout.impact_list_quotes, container, false)

        m_contractListFragmentContainer = view.findViewById(R.id.contract_list_view)
        m_listLoading = view.findViewById(R.id.list_loading)
        m_noResultsView = view.findViewById(R.id.no_results)
        m_titleView = view.findViewById(R.id.toolbarPanel)
        m_titleViewModel = ImpactListTitleViewModel(m_titleView)
        // activity is nullable, so a click after detachment does nothing.
        m_titleViewModel.setOnNavigationViewClickListener { activity?.onBackPressed() }

        val appBarLayout = view.findViewById<AppBarLayout>(R.id.appBarLayout)
        // The fragment itself is the listener, so onOffsetChanged can toggle the compact title.
        appBarLayout.addOnOffsetChangedListener(this)

        val noResultMessage = view.findViewById<TextView>(R.id.no_result_message)
        val noResultDetails = view.findViewById<TextView>(R.id.no_result_details)
        noResultMessage.text = L.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        noResultDetails.text = L.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)

        // Loading stays visible until companiesReceived or companiesError hides it.
        showLoading()

        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Both registration and removal use the hosting activity's LocalBroadcastManager, so the
        // receiver lives exactly as long as the view.
        m_broadcastReceiver.registerReceiver(LocalBroadcastManager.getInstance(requireActivity()))
    }

    override fun onDestroyViewGuarded() {
        m_broadcastReceiver.unregisterReceiver(LocalBroadcastManager.getInstance(requireActivity()))

        super.onDestroyViewGuarded()
    }

    /**
     * Sends watchlist result text to this fragment's snackbar, anchored on the contract list
     * container.
     */
    private val m_broadcastReceiver: SimpleAddToWatchlistResultBroadcastReceiver = object : SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun makeSnackbar(text: String) {
            this@ImpactListFragment.makeSnackbar(text)
        }
    }

    override fun createSubscription(key: SubscriptionKey, vararg extraData: Any?): ImpactListSubscription {
        return ImpactListSubscription(key)
    }

    /**
     * The compact title shows only at full collapse. For example, with totalScrollRange 300, i =
     * -300 gives offSet 300 and VISIBLE, while i = -299 gives GONE. A null appBarLayout throws at
     * the !! check.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, i: Int) {
        val collapsedView = m_titleView.findViewById<View>(R.id.target)
        val offSet = abs(i)
        if (offSet == appBarLayout!!.totalScrollRange) {
            collapsedView.visibility = View.VISIBLE
        } else {
            collapsedView.visibility = View.GONE
        }
    }

    fun updateTitle(dataModel: ImpactListDataModel) {
        m_titleViewModel.setData(dataModel)
    }

    /**
     * The loading indicator is hidden in both cases; an empty list shows the no-results view
     * instead of a child fragment.
     */
    fun companiesReceived(topContracts: List<Record?>) {
        m_listLoading.visibility = View.GONE
        if (topContracts.isEmpty()) {
            m_noResultsView.visibility = View.VISIBLE
        } else {
            displayContractListFragment(topContracts)
        }
    }

    /**
     * Hides loading but leaves the no-results view as it was, so the screen shows only the
     * snackbar message.
     */
    fun companiesError() {
        S.err("ImpactQueryContractActivity - Could not load top movers.")

        m_listLoading.visibility = View.GONE

        val errorMessage = L.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS)
        makeSnackbar(errorMessage)
    }

    fun makeSnackbar(text: String) {
        // Needs the container view from onCreateViewGuarded, so this cannot run before the view
        // exists.
        Snackbar.make(m_contractListFragmentContainer, text, Snackbar.LENGTH_SHORT).show()
    }

    private fun showLoading() {
        m_listLoading.visibility = View.VISIBLE
        m_noResultsView.visibility = View.GONE
    }

    private fun displayContractListFragment(topContracts: List<Record?>) {
        // The child fragment transaction is skipped while the hosting activity is finishing.
        if (requireActivity().isFinishing) {
            return
        }

        val contractListFragment: Fragment = ImpactQuotesPredefinedFragment()
        val arguments = Bundle()
        // Each record, null or not, becomes one ContractSelectedParcelable, so the array length
        // matches topContracts. A null record passes null to both conidExchObj's result and
        // updateFromRecord.
        arguments.putParcelableArray(
            "com.lannelor.quotes.contracts",
            topContracts.map {
                ContractSelectedParcelable(QuotePersistentItem(it?.conidExchObj()).apply {
                    updateFromRecord(it)
                })
            }.toTypedArray()
        )
        arguments.putString("com.lannelor.quotes.pageName", "")
        arguments.putString("com.lannelor.layout_id", "IMPACT_LIST_QUOTES")
        arguments.putBoolean("com.lannelor.show_logos", true)
        arguments.putBoolean("com.lannelor.quotes.KEEP_ACTIVITY", true)

        contractListFragment.arguments = arguments

        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.contract_list_fragment_frame, contractListFragment)
        // commitNow applies the replace at once. A repeated call swaps out the previous list
        // fragment in the same frame instead of stacking another.
        transaction.commitNow()
    }
}
