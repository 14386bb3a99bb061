/*
 * Contract search screen built on the shared query-contract activity, with an editor, a type-ahead
 * result list with loading and no-results views, and a container of instrument suggestions shown
 * for recent searches. Its behaviour comes from intent extras (swap search, required derivative
 * sec type, fund family, redirect), which are read again on each access. The base class drives the
 * flow through query, redirect, setListViewModeUi and typeAheadLoaded, and these overrides switch
 * which views are visible. The watchlist broadcast receiver is registered from onStart to onStop,
 * and the logo callback from onCreateGuarded to onDestroy.
 */
package com.lannelor.impact.search

import amc.persistent.QuotePersistentItem

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.selectcontract.BaseQueryContractActivity
import com.lannelor.activity.selectcontract.BaseQuoteListContainerFragment
import com.lannelor.activity.selectcontract.QueryContractSubscription
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.impact.quotes.ImpactQuotesUtils
import com.lannelor.impact.search.scanner.ImpactQuoteListContainerFragment
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.IOptionsUserCapabilitiesHelper
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.selectcontract.RedirectTarget
import com.lannelor.shared.ui.table.DividerItemDecoration
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.ui.AsciiEditText
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import contract.ContractMessage
import contract.ContractSelector
import contract.SecType
import contract.TypeGroupObject

import control.Control

import java.util.ArrayList

import ixrivik.BaseRemoteFileDownloader

class ImpactQueryContractActivity : BaseQueryContractActivity(), ImpactQuotesPredefinedFragment.IQueryContractActivity {
    /**
     * True only when there is no required derivative extra and no fund family extra, and either
     * the swap search flag is set or a redirect exists; for example, swap search with no other
     * extras gives true. This flag is passed to the quote list fragment as allowIndustryFilter.
     */
    private val m_allowIndustryFilter: Boolean
        get() = intent.hasExtra("com.lannelor.selectcontract.required_derivative_sec_type").not() &&
                (intent.getBooleanExtra("com.lannelor.form.selectcontract.swap_contract_search", false) ||
                        hasRedirect()) &&
                intent.hasExtra("com.lannelor.form.selectcontract.fund_family_conidex").not()

    private val m_swapContractSearch: Boolean
        get() = intent.getBooleanExtra("com.lannelor.form.selectcontract.swap_contract_search", false)

    private val m_hasRequiredDerivative: Boolean
        get() = intent.hasExtra("com.lannelor.selectcontract.required_derivative_sec_type")

    /**
     * These lateinit views are assigned in onCreateGuarded, and reading one earlier throws. The
     * adapter is assigned only after super.onCreateGuarded returns.
     */
    lateinit var m_editor: AsciiEditText
    lateinit var m_typeAheadRecyclerView: RecyclerView
    lateinit var m_typeAheadNoResults: View
    lateinit var m_typeAheadAdapter: ImpactTypeAheadResultAdapter
    lateinit var m_instrumentSuggestionsContainer: View
    lateinit var m_typeAheadLoading: View

    /**
     * The download result and logo arguments are ignored, and every callback just refreshes the
     * visible type-ahead rows.
     */
    private val m_companyLogoCallback = BaseRemoteFileDownloader.IRemoteFileDownloadCallback { result, logo -> onCompanyLogoUpdate() }

    override fun allowShowNavMenu(): Boolean = false

    /**
     * Because && binds tighter than ||, this reads as requiredDerivative || (!swap && !redirect).
     * So swap search with a required derivative still allows tabs, while swap search alone does
     * not.
     */
    override fun allowTabs(): Boolean = m_hasRequiredDerivative ||
            intent.getBooleanExtra("com.lannelor.form.selectcontract.swap_contract_search", false).not() &&
            hasRedirect().not()

    override fun customTitleLayoutId(): Int = R.layout.window_title_impact_search

    override fun loggerName() = "ImpactQueryContractActivity"

    override fun showFeedbackButton(): Boolean = false

    override fun supportsTheming(): Boolean = true

    override fun supportsWideScreen(): Boolean = true

    override fun executeSearch() {}

    override fun query(text: String, by: ContractMessage.SearchBy, filter: String?, type: ContractMessage.SearchType, exchange: String?, currency: String?) {
        // Swap searches always send "*" as the exchange filter, whatever exchange the caller
        // passed.
        val currentFilter = if (m_swapContractSearch) "*" else exchange

        super.query(text, by, filter, type, currentFilter, currency)
    }

    /**
     * Only options targets are handled here; for any other target this override does nothing.
     */
    override fun redirect(intent: Intent, parcelable: ContractSelectedParcelable?, target: RedirectTarget?) {
        if (handleRedirect(target)) {
            // When the feature flag is set, the screen stays open and asks for option permissions
            // and an account through the subscription instead of exiting.
            if (Control.instance().allowedFeatures().disableOptionExercise()) {
                (subscription as IOptionsUserCapabilitiesHelper).requestOptionsPermissionsWithAccountSelectionIfNeeded()

                return
            }

            finishExit(intent, target, returnOnExit)
        }
    }

    override fun requiredDerivativeSecType(): SecType = SecType.get(intent.getStringExtra("com.lannelor.selectcontract.required_derivative_sec_type"))

    override fun requiredDerivativeString(): String? = intent.getStringExtra("com.lannelor.selectcontract.required_derivative_sec_type")

    override fun editor(): AsciiEditText = m_editor

    override fun typeAheadAdapter(): ImpactTypeAheadResultAdapter = m_typeAheadAdapter

    /**
     * The views are looked up before super.onCreateGuarded, and the adapter, list decoration and
     * initial mode are set up after it.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setContentView(R.layout.impact_search)

        m_typeAheadRecyclerView = findViewById<View>(R.id.type_ahead_result_list) as RecyclerView
        m_typeAheadLoading = findViewById<View>(R.id.type_ahead_loading)
        m_instrumentSuggestionsContainer = findViewById<View>(R.id.instrumentSuggestionsContainer)
        m_editor = findViewById<View>(R.id.EditTextContractSelect) as AsciiEditText
        // The editor reports rejected characters, and each rejection shows a long toast.
        m_editor.setInvalidCharacterListener { Toast.makeText(this, L.getString(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_LONG).show() }

        (findViewById<View>(R.id.search_symbols) as TextInputLayout).setEndIconOnClickListener {
            m_editor.setText("")
            BaseUIUtil.hideVK(this, m_editor.windowToken)
        }

        m_editor.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                BaseUIUtil.hideVK(this, m_editor.windowToken)
            }
        }

        m_typeAheadNoResults = findViewById<View>(R.id.type_ahead_no_results)

        super.onCreateGuarded(savedInstanceState)

        // The lambda given to the adapter asks the subscription to show restricted sec types.
        m_typeAheadAdapter = ImpactTypeAheadResultAdapter(this) {
            subscription.showRestrictedSecTypes(true)
        }

        m_typeAheadRecyclerView.adapter = m_typeAheadAdapter
        m_typeAheadRecyclerView.addItemDecoration(DividerItemDecoration(this))

        // The screen starts in recent-search mode, which shows the suggestions and hides the
        // type-ahead views.
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH)

        // This registration is paired with the unregister in onDestroy.
        CompanyLogoLoader.instance().registerCallback(m_companyLogoCallback)
        m_editor.requestFocus()
    }

    /**
     * After a watchlist change, rows are redrawn only while the type-ahead list is the active
     * mode, and snackbars are sent through this activity.
     */
    private val m_broadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun onWatchlistChanged(message: String) {
            super.onWatchlistChanged(message)

            if (listViewMode() == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH) {
                m_typeAheadAdapter.notifyDataSetChanged()
            }
        }

        override fun makeSnackbar(text: String) {
            this@ImpactQueryContractActivity.makeSnackbar(text)
        }
    }

    override fun onStart() {
        super.onStart()
        // This registration is paired with the unregister in onStop, so broadcasts arrive only
        // while the screen is started.
        m_broadcastReceiver.registerReceiver(LocalBroadcastManager.getInstance(this))
    }

    override fun onStop() {
        m_broadcastReceiver.unregisterReceiver(LocalBroadcastManager.getInstance(this))
        super.onStop()
    }

    override fun onDestroy() {
        CompanyLogoLoader.instance().unregisterCallback(m_companyLogoCallback)
        super.onDestroy()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        val subscription = subscription

        // A subscription with no current state is pushed through onTypeGroupLoaded on each resume.
        if (subscription.currentState() == null) {
            subscription.onTypeGroupLoaded()
        }
    }

    fun onCompanyLogoUpdate() {
        if (listViewMode() == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH) {
            typeAheadAdapter().notifyDataSetChanged()
        }
    }

    override fun createSubscription(): QueryContractSubscription {
        val contractSubscription = super.createSubscription()
        // Inline search mode is turned off on the subscription built by the base class.
        contractSubscription.inlineSearchMode(false)
        return contractSubscription
    }

    /**
     * Visibility here is driven by setListViewModeUi, setTypeAheadLoading and the load callbacks,
     * not by text edits.
     */
    override fun toggleVisibilities(s: Editable?) {
        // nop
    }

    override fun handleRedirect(target: RedirectTarget?) = RedirectTarget.isOptions(target)

    /**
     * Starting a load forces the list visible and hides no-results. Stopping a load only hides the
     * spinner and leaves the list and no-results views as they are.
     */
    override fun setTypeAheadLoading(loading: Boolean) {
        m_typeAheadLoading.visibility = if (loading) View.VISIBLE else View.GONE

        if (loading) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
        }
    }

    /**
     * Each branch acts only when the requested mode differs from listViewMode(), so asking for the
     * current mode again changes nothing.
     */
    override fun setListViewModeUi(mode: QueryContractSubscription.ListViewMode) {
        when (mode) {
            QueryContractSubscription.ListViewMode.RECENT_SEARCH -> {
                if (listViewMode() != mode) {
                    setTypeAheadLoading(false)
                    m_typeAheadRecyclerView.visibility = View.GONE
                    m_typeAheadNoResults.visibility = View.GONE
                    m_instrumentSuggestionsContainer.visibility = View.VISIBLE
                }
            }

            QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH -> {
                if (listViewMode() != mode) {
                    // No-results is shown only when the adapter is empty and no load is in
                    // progress; an empty adapter during a load keeps the list visible behind the
                    // spinner.
                    if (m_typeAheadAdapter.isEmpty && m_typeAheadLoading.visibility == View.GONE) {
                        m_typeAheadRecyclerView.visibility = View.GONE
                        m_typeAheadNoResults.visibility = View.VISIBLE
                    } else {
                        m_typeAheadRecyclerView.visibility = View.VISIBLE
                        m_typeAheadNoResults.visibility = View.GONE
                    }

                    m_instrumentSuggestionsContainer.visibility = View.GONE
                }
            }

            else -> logger().warning("Unsupported ListViewMode arrived. $mode")
        }
    }

    override fun typeAheadLoaded(result: ArrayList<TypeGroupObject>?) {
        // A null result scrolls the list back to the top before the base class handles it. The
        // layout manager must already be set, or the !! throws.
        if (result == null) {
            val layoutManager = m_typeAheadRecyclerView.layoutManager!!
            layoutManager.scrollToPosition(0)
        }

        super.typeAheadLoaded(result)

        // A non-empty result shows the list and announces the item count. An empty result leaves
        // the visibility to the other methods.
        if (!m_typeAheadAdapter.isEmpty) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
            editor().announceForAccessibility(L.getString(R.string.X_RESULTS_FOUND, typeAheadAdapter().itemCount))
        }
    }

    fun typeAheadFailed() {
        // The work is posted to the UI thread, so this may be called from another thread.
        runOnUiThread {
            m_typeAheadRecyclerView.visibility = View.GONE
            m_typeAheadNoResults.visibility = View.VISIBLE
            editor().announceForAccessibility(L.getString(R.string.IMPACT_NO_RESULTS_FOUND))
        }
    }

    override fun makeSnackbar(message: String?) {
        val contentView = contentView()
        // A null message throws here because of the !!.
        Snackbar.make(contentView, message!!, Snackbar.LENGTH_SHORT).show()
    }

    override fun instrumentSuggestionContainer(): ViewGroup {
        return m_instrumentSuggestionsContainer as ViewGroup
    }

    override fun quickAddToWatchlist(contractList: MutableList<out QuotePersistentItem>, quickAddToWatchlist: ContractSelector.QuickAddToWatchlist) {
        ImpactQuotesUtils.addToWatchlist(contractList, quickAddToWatchlist, LocalBroadcastManager.getInstance(this))
    }

    override fun exitActivity(contractSelectedParcelable: ContractSelectedParcelable) {
        exitActivity(contractSelectedParcelable, null)
    }

    override fun quoteListContainerFragment(state: Bundle?): BaseQuoteListContainerFragment {
        val fragment = ImpactQuoteListContainerFragment()

        // Saved state, or a new empty Bundle, is passed on together with the industry filter flag
        // worked out from the intent.
        val arguments = state ?: Bundle()

        fragment.arguments = ImpactQuoteListContainerFragment.createArguments(arguments, allowIndustryFilter = m_allowIndustryFilter)

        return fragment
    }
}
