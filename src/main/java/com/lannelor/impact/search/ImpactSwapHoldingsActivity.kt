/*
 * Shows the user's swap holdings as a contract list to pick from, and returns the picked contract
 * to the caller as an activity result. The subscription getter finds an existing subscription or
 * makes a new one, and caches it in m_subscription. onCreateGuarded binds the views and starts in
 * the loading state. companiesReceived or companiesError then ends that state: with an empty list
 * it shows the no-results view, on error a snackbar, and otherwise it puts an
 * ImpactQuotesPredefinedFragment into the fragment frame. A selection from that fragment arrives
 * in exitActivity, which packs the contract into an Intent and finishes with RESULT_OK.
 */
package com.lannelor.impact.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lannelor.activity.base.BaseActivity
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.google.android.material.snackbar.Snackbar
import contractdetails.ContractDetailsData
import resources.ResourceStrings
import builder.ContractBuilder
import util.ViewUtils
import contract.SecType
import app.AppRegistry
import app.FeatureFlags
import app.MarketDataRecord
import logging.AppLogger
import subscriptions.ImpactSwapHoldingsSubscription

class ImpactSwapHoldingsActivity : BaseActivity<ImpactSwapHoldingsSubscription>(), ImpactQuotesPredefinedFragment.ContractSelectListener {
    /**
     * Backing cache for the subscription getter; it is null until the first read.
     */
    var m_subscription: ImpactSwapHoldingsSubscription? = null

    lateinit var m_contractListFragmentContainer: View
    lateinit var m_listLoading: View
    lateinit var m_noResultsView: View

    override val subscription: ImpactSwapHoldingsSubscription
        get() {
            // The getter prefers the result of locateSubscription and only builds a new
            // subscription from createSubscriptionKey when none is found. Either result is cached,
            // so later reads return the same instance.
            if (m_subscription == null) {
                val locatedSubscription = locateSubscription()
                if (locatedSubscription != null) {
                    m_subscription = locatedSubscription
                } else {
                    val subscriptionKey =
                            createSubscriptionKey()
                    m_subscription = ImpactSwapHoldingsSubscription(subscriptionKey)
                }
            }

            // The cast cannot fail, because both branches above assign a non-null value.
            return m_subscription as ImpactSwapHoldingsSubscription
        }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The title follows the account's swapHoldingsAvailable setting.
        setTitle(if (AppRegistry.instance().accountSettings().swapHoldingsAvailable()) R.string.IMPACT_SWAP_HOLDINGS else R.string.IMPACT_PORTFOLIO_LISTTITLE_MULTIACCOUNT)
        setContentView(R.layout.impact_swap_holdings)

        // These lateinit views must be bound before showLoading runs at the end of this method,
        // since it writes their visibility.
        m_contractListFragmentContainer = findViewById(R.id.contract_list_view)
        m_listLoading = findViewById(R.id.list_loading)
        m_noResultsView = findViewById(R.id.no_results)

        val noResultsMessage = findViewById<TextView>(R.id.no_result_message)
        val noResultsDetail = findViewById<TextView>(R.id.no_result_details)
        noResultsMessage.text = ResourceStrings.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        noResultsDetail.text = ResourceStrings.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)

        val toolbar = twsToolbar
        if (toolbar != null) {
            // The back arrow goes through onBackPressed, so the activity closes without calling
            // setResult.
            toolbar.navigationView?.setOnClickListener { onBackPressed() }
        }

        showLoading()
    }

    override fun showNavMenu(): Boolean {
        return false
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    private fun displayContractListFragment(contracts: List<MarketDataRecord?>) {
        // Returns early so that no fragment is built for an activity that is already finishing.
        if (isFinishing) return

        val fragment = ImpactQuotesPredefinedFragment()
        val arguments = Bundle()

        // Builds one entry per record, keeping the same order. A null record still yields an
        // entry, made from a builder whose id is null. For example, three records give an array of
        // three.
        val contractDetailsData = arrayOfNulls<ContractDetailsData>(contracts.size)
        for (ii in contracts.indices) {
            val contractRecord = contracts[ii]
            val contractBuilder = ContractBuilder(contractRecord?.contractId())
            contractBuilder.applyRecord(contractRecord)
            contractDetailsData[ii] = ContractDetailsData(contractBuilder)
        }

        arguments.putParcelableArray("com.lannelor.quotes.contracts", contractDetailsData)
        arguments.putString("com.lannelor.quotes.pageName", "")
        // The layout id depends only on whether global mode is on.
        arguments.putString(
                "com.lannelor.layout_id",
                if (FeatureFlags.isGlobalMode()) "GLOBAL_SWAP_HOLDINGS_CONTRACTS" else "IMPACT_SWAP_HOLDINGS_CONTRACTS"
        )
        arguments.putBoolean("com.lannelor.selectcontract.redirect", true)

        fragment.arguments = arguments
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.contract_list_fragment_frame, fragment)
        // commitNow applies the replace synchronously, so a list shown earlier is swapped out at
        // once.
        ft.commitNow()
    }

    /**
     * Does nothing when the frame holds no fragment.
     */
    private fun removeContractListFragment() {
        val fragment = supportFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)
        if (fragment != null) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            ft.remove(fragment)
            ft.commitNow()
        }
    }

    private fun showLoading() {
        m_listLoading.visibility = View.VISIBLE
        m_noResultsView.visibility = View.GONE
    }

    /**
     * Hides the spinner but leaves the no-results view hidden, so the snackbar is the only
     * feedback.
     */
    fun companiesError() {
        AppLogger.logError("ImpactQueryContractActivity - Could not load top movers.")
        m_listLoading.visibility = View.GONE
        makeSnackbar(ResourceStrings.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS))
    }

    /**
     * Both outcomes hide the spinner first. An empty list shows the no-results view and builds no
     * fragment.
     */
    fun companiesReceived(topContracts: List<MarketDataRecord?>) {
        m_listLoading.visibility = View.GONE
        if (topContracts.isEmpty()) {
            m_noResultsView.visibility = View.VISIBLE
        } else {
            displayContractListFragment(topContracts)
        }
    }

    /**
     * The result carries the whole parcelable plus flat extras. It also echoes back the launcher's
     * mirror_data string, which is null if the launching intent had none.
     */
    override fun exitActivity(contractSelected: ContractDetailsData) {
        val data = Intent()
        data.putExtra("com.lannelor.contractdetails.data", contractSelected)
        putContractExtras(data, contractSelected)
        val intentExtras = intent.extras
        data.putExtra(
            "com.lannelor.form.selectcontract.mirror_data",
            intentExtras?.getString("com.lannelor.form.selectcontract.mirror_data")
        )

        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun putContractExtras(data: Intent, contractDetailsData: ContractDetailsData) {
        val contract = contractDetailsData.contractInfo()
        val secType = contract.secType()
        val localSymbol = contract.localSymbol()
        // The display symbol is built from the contract's exchange id, security type, local
        // symbol, underlying, expiry, strike and right.
        val symbol = ViewUtils.buildSymbol(
            contractDetailsData.conidExchange(), SecType.fromCode(secType), localSymbol, contract.underlying(),
            contract.expiry(), contract.strike(), contract.right()
        )
        data.putExtra("com.lannelor.activity.conidExchange", contractDetailsData.conidExchange())
        data.putExtra("com.lannelor.activity.secType", secType)
        data.putExtra("com.lannelor.activity.symbol", symbol)
        val destination = contractDetailsData.destination()
        data.putExtra("com.lannelor.activity.exchange", destination.exchange())
    }

    fun makeSnackbar(message: String?) {
        val view = findViewById<View>(R.id.contract_list_view)
        // message!! throws if a null message is passed.
        Snackbar.make(view, message!!, Snackbar.LENGTH_SHORT).show()
    }
}
