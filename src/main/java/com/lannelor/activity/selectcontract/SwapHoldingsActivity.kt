/*
 * Lists the holdings offered for a swap and returns the one the user picks. On create, the
 * activity shows a loading indicator. Its SwapHoldingsSubscription, found again or created in
 * getSubscription, then calls companiesReceived or companiesError. Received records are wrapped as
 * parcelables and handed to an ImpactQuotesPredefinedFragment placed in the frame; an empty list
 * shows the no-positions view instead. When the fragment calls exitActivity, the chosen contract
 * goes back to the caller as RESULT_OK. The symbol, sec type and exchange extras and the incoming
 * mirror data go back with it.
 */
package com.lannelor.activity.selectcontract

import amc.persistent.QuotePersistentItem
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lannelor.activity.base.BaseActivity
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import com.google.android.material.snackbar.Snackbar
import contract.ContractInfo
import contract.SecType
import control.AllowedFeatures
import control.Control
import control.Record
import utils.S

class SwapHoldingsActivity : BaseActivity<SwapHoldingsSubscription?>(),
    ImpactQuotesPredefinedFragment.IQueryContractActivity {
    lateinit var m_contractListFragmentContainer: View
    /**
     * Holds the subscription once getSubscription has resolved it, so later calls return the same
     * object.
     */
    var m_subscription: SwapHoldingsSubscription? = null

    lateinit var m_listLoading: View
    lateinit var m_noResultsView: View

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Single-account setups get the swap-holdings title; otherwise the multi-account portfolio
        // title is used.
        setTitle(if (Control.instance().allocatDataHolder().singleAccountSetup()) R.string.IMPACT_SWAP_HOLDINGS else R.string.IMPACT_PORTFOLIO_LISTTITLE_MULTIACCOUNT)

        setContentView(R.layout.swap_holdings)
        m_contractListFragmentContainer = findViewById(R.id.contract_list_view)
        m_listLoading = findViewById(R.id.list_loading)
        m_noResultsView = findViewById(R.id.no_results)
        // The no-results texts are set up front but stay hidden until companiesReceived gets an
        // empty list.
        val message = findViewById<TextView>(R.id.no_result_message)
        val details = findViewById<TextView>(R.id.no_result_details)
        message.text = L.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        details.text = L.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)

        // The toolbar's navigation view, when present, acts as back.
        val toolbar = twsToolbar
        if (toolbar != null) {
            val navigationView = toolbar.navigationView
            if (navigationView != null) {
                navigationView.setOnClickListener { onBackPressed() }
            }
        }

        // Loading stays visible until the subscription reports data or an error.
        showLoading()
    }
    private fun showLoading() {
        m_listLoading.visibility = View.VISIBLE
        m_noResultsView.visibility = View.GONE
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_noom_back
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    /**
     * Reuses any subscription that locateSubscription returns and only creates a new one with a
     * fresh key when none is found.
     */
    override fun getSubscription(): SwapHoldingsSubscription {
        if (m_subscription == null) {
            val subscription = locateSubscription()
            m_subscription = subscription ?: SwapHoldingsSubscription(
                createSubscriptionKey()
            )
        }
        return m_subscription as SwapHoldingsSubscription
    }

    /**
     * Fragment work is skipped while the activity is finishing.
     */
    private fun displayContractListFragment(data: List<Record?>) {
        if (isFinishing) {
            return
        }

        val contractListFragment = ImpactQuotesPredefinedFragment()
        val args = Bundle()

        val contractsParcels =
            arrayOfNulls<ContractSelectedParcelable>(data.size)
        // Each record becomes a QuotePersistentItem built from its contract id and filled from the
        // record, so three records give three parcelables in the same order.
        for (i in contractsParcels.indices) {
            val quoteItem = QuotePersistentItem(data[i]?.conidExchObj())
            quoteItem.updateFromRecord(data[i])
            contractsParcels[i] = ContractSelectedParcelable(quoteItem)
        }

        args.putParcelableArray("com.lannelor.quotes.contracts", contractsParcels)
        args.putString(
            "com.lannelor.quotes.pageName",
            ""
        )

        // The fragment's layout id depends on whether the global trader feature is allowed.
        args.putString(
            "com.lannelor.layout_id",
            if (AllowedFeatures.globalTrader()) "GLOBAL_SWAP_HOLDINGS_CONTRACTS" else "IMPACT_SWAP_HOLDINGS_CONTRACTS"
        )

        args.putBoolean("com.lannelor.selectcontract.redirect", true)
        contractListFragment.arguments = args

        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()

        // Replace, not add, keeps one list fragment even if results are delivered more than once,
        // for example from preBind and again from loadCompanies.
        fragmentTransaction.replace(
            R.id.contract_list_fragment_frame,
            contractListFragment
        )

        // commitNow applies the change synchronously before this method returns.
        fragmentTransaction.commitNow()
    }

    private fun removeContractListFragment() {
        val contractListFragment =
            supportFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)
        if (null != contractListFragment) {
            val fm = supportFragmentManager
            val fragmentTransaction = fm.beginTransaction()

            fragmentTransaction.remove(contractListFragment)

            fragmentTransaction.commitNow()
        }
    }

    /**
     * An empty list leaves the frame untouched and shows the no-positions view; otherwise the
     * fragment is built.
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
     * On failure the loading indicator is hidden and a short snackbar is shown, while the
     * no-results view stays hidden.
     */
    fun companiesError() {
        S.err("ImpactQueryContractActivity - Could not load top movers.")
        m_listLoading.visibility = View.GONE
        makeSnackbar(L.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS))
    }

    /**
     * The snackbar is anchored to the contract list container, and a null message throws here
     * because of the non-null assertion.
     */
    fun makeSnackbar(s: String?) {
        val view: View = findViewById(R.id.contract_list_view)
        Snackbar.make(view, s!!, Snackbar.LENGTH_SHORT).show()
    }


    /**
     * The result carries the full parcelable plus separate extras, and echoes the mirror data
     * string from the launching intent, which is null if absent.
     */
    override fun exitActivity(contractSelected: ContractSelectedParcelable) {
        val intent = Intent()
        intent.putExtra(
            "com.lannelor.contractdetails.data",
            contractSelected
        )
        putContractExtras(intent, contractSelected)
        intent.putExtra(
            "com.lannelor.form.selectcontract.mirror_data",
            getIntent().extras?.getString("com.lannelor.form.selectcontract.mirror_data")
        )
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * The symbol extra is built by BaseUIUtil.buildSymbol from the contract's sec type, symbol,
     * descriptions and event-trading flag. The exchange extra is the quote item's exchange or
     * listing exchange.
     */
    private fun putContractExtras(intent: Intent, contractSelected: ContractSelectedParcelable) {
        val contractInfo: ContractInfo = contractSelected.contractInfo()
        val secType = contractInfo.secType()
        val symbol: String = BaseUIUtil.buildSymbol(
            contractSelected.conidExch(),
            SecType.get(secType),
            contractInfo.symbol(),
            contractInfo.description1(),
            contractInfo.description2(),
            contractInfo.description4(),
            contractInfo.isEventTrading
        )
        intent.putExtra("com.lannelor.activity.conidExchange", contractSelected.conidExch())
        intent.putExtra("com.lannelor.activity.secType", secType)
        intent.putExtra("com.lannelor.activity.symbol", symbol)
        val exchange = contractSelected.quoteItem().exchangeOrListingExchange
        intent.putExtra("com.lannelor.activity.exchange", exchange)
    }

}
