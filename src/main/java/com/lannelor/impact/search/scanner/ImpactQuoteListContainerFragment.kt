/*
 * Runs an Impact contract search screen in which a list of industries decides which contracts fill
 * a child list fragment. Picking an industry calls showLoading, which writes a disclaimer footer,
 * and then asks the ImpactQueryContractSubscription to load that industry's top companies. With no
 * selection, the screen falls back to recent searches or popular companies. onCreateGuarded copies
 * the swap, fund-family and filter arguments into fields before calling super, and those fields
 * later steer the header text, the adapter mode and the default selection. Loaded records come
 * back through displayContractListFragment, which wraps them as parcelables and commits
 * ImpactQuotesPredefinedFragment with a layout id picked by layoutId.
 */
package com.lannelor.impact.search.scanner

import amc.persistent.QuotePersistentItem
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.selectcontract.BaseQueryContractActivity
import com.lannelor.activity.selectcontract.BaseQuoteListContainerFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.impact.search.ImpactQueryContractSubscription
import com.lannelor.impact.search.ImpactSearchDisclaimerBottomSheetDialog
import com.lannelor.impact.search.IndustryAdapter
import com.lannelor.impact.search.TopImpactSwapSSOCallback
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.app.Analytics
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import control.AllowedFeatures
import control.Record
import java.util.ArrayList
import utils.S

/**
 * Quote list container for the Impact search: shows an industry filter and loads
 * the contracts of the selected industry (or recent / popular ones) into a child fragment.
 */
class ImpactQuoteListContainerFragment : BaseQuoteListContainerFragment() {
    private var m_industriesFooter: TextView? = null
    private var m_industriesFooterHolder: View? = null
    private var m_industryRecyclerView: RecyclerView? = null
    private var m_industryAdapter: IndustryAdapter? = null
    /**
     * Read from the "industry_filter" argument, which createArguments sets. When false,
     * loadContracts hides the industries header.
     */
    private var m_allowIndustryFilter = false
    /**
     * True for a swap contract search. It picks the swap layout ids in layoutId and turns on logos
     * in the child list.
     */
    private var m_isSwapContractSearch = false
    private var m_swapSymbol: String? = null
    /**
     * Nullable only because it stays null when the fragment has no arguments. getBoolean in
     * onCreateGuarded otherwise gives true or false.
     */
    private var m_isUsNativeFundSwap: Boolean? = null
    /**
     * Zero means no swap contract: the default "similar to" entry is not injected, and the adapter
     * is created in mode 0 instead of 1.
     */
    private var m_swapConid = 0
    /**
     * Fund family conidex from the arguments. When it is not null, loadContracts replaces the
     * header with a fund swap description.
     */
    private var m_fundFamilyConidex: String? = null

    /**
     * Sets the disclaimer footer for the industry being loaded, then lets the base class show its
     * loading state.
     */
    override fun showLoading(disclaimerData: IndustryAdapter.IndustryData) {
        m_industriesFooterHolder?.visibility = View.VISIBLE

        // Ids containing SIMILAR_TO mark "similar to" entries, such as the one industriesReceived
        // builds from createFromConid. These get a fixed disclaimer string with no bolded name.
        if (disclaimerData.m_id.contains(TopImpactSwapSSOCallback.SIMILAR_TO, ignoreCase = false)) {
            if(AllowedFeatures.globalTrader()) {
                m_industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
            } else {
                m_industriesFooter?.setText(R.string.IMPACT_SIMILAR_DISCLAIMER)
            }
        }
        else {
            if(AllowedFeatures.globalTrader()) {
                m_industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
            } else {
                // The ticker variant is used only when there is a swap conid and a symbol.
                // Otherwise the text names the industry.
                val disclaimerTicker = if ((m_swapConid != 0) && (m_swapSymbol != null)) {
                    R.string.IMPACT_INDUSTRY_DISCLAIMER_TICKER
                } else {
                    R.string.IMPACT_INDUSTRY_DISCLAIMER
                }
                // The same choice is repeated three times: the industry name with the industry
                // template, otherwise the swap symbol. For example, the name "Energy" is formatted
                // into the template, and its first occurrence in the message is found.
                val message =
                    String.format(L.getString(disclaimerTicker), (if (disclaimerTicker == R.string.IMPACT_INDUSTRY_DISCLAIMER) disclaimerData.m_name else m_swapSymbol))
                val ss = SpannableString(message)
                val start = message.indexOf(
                    (if (disclaimerTicker == R.string.IMPACT_INDUSTRY_DISCLAIMER) disclaimerData.m_name else m_swapSymbol)!!, 0, ignoreCase = false
                )
                // Bolds exactly the inserted word. If "Energy" starts at index 20, the span covers
                // indices 20 to 26.
                ss.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + (if (disclaimerTicker == R.string.IMPACT_INDUSTRY_DISCLAIMER) disclaimerData.m_name.length else m_swapSymbol!!.length),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                m_industriesFooter?.text = ss
            }
        }

        // Called after the footer text is set, so the base loading state shows with the disclaimer
        // already in place.
        super.showLoading(disclaimerData)
    }

    /**
     * Builds the child list for the given records. It does nothing unless the host is a
     * BaseQueryContractActivity that is not finishing.
     */
    override fun displayContractListFragment(items: List<Record>, showAddBtn: Boolean) {
        val activity = this.activity

        if (activity != null && activity is BaseQueryContractActivity) {
            // Ignore certain states of the activity
            if (activity.isFinishing) return

            m_listLoading?.visibility = View.GONE
            m_noResults?.visibility = View.GONE

            val fragment = ImpactQuotesPredefinedFragment()

            val args = Bundle()

            // One slot per record. Each record becomes a QuotePersistentItem keyed by its
            // conidExchObj, is filled from the record, and is wrapped for the Bundle.
            val parcelableArray = arrayOfNulls<ContractSelectedParcelable>(items.size)

            for (i in parcelableArray.indices) {
                val record = items[i]
                val quotePersistentItem =
                    QuotePersistentItem(record?.conidExchObj())
                quotePersistentItem.updateFromRecord(record)

                parcelableArray[i] =
                    ContractSelectedParcelable(quotePersistentItem)
            }

            args.putParcelableArray("com.lannelor.quotes.contracts", parcelableArray as Array<Parcelable?>)
            args.putString("com.lannelor.quotes.pageName", "")
            // The layout id string depends on the search kind, the add button, returnOnExit and
            // globalTrader. See layoutId.
            args.putString("com.lannelor.layout_id", layoutId(showAddBtn))
            // The child is told to redirect if the activity returns on exit or has its own
            // redirect.
            args.putBoolean("com.lannelor.selectcontract.redirect", (activity.returnOnExit || activity.hasRedirect()))
            // Logos show for swap searches and for lists without the add button, which are the
            // industry and popular lists. Recents pass showAddBtn as true.
            args.putBoolean("com.lannelor.show_logos",  m_isSwapContractSearch || !showAddBtn)
            // The current industry code travels with the list, so the child can pass it back when
            // it asks loadMore for more rows.
            val sub = subscription as ImpactQueryContractSubscription
            sub.also {
                args.putString("impact.search.industry_code", it.m_selectedIndustry)
            }
            fragment.arguments = args
            // This fragment receives the child's callbacks, including loadMore. commitNow replaces
            // the frame synchronously, so the old list is gone before this method returns.
            fragment.setOnImpactQuotesPredefinedFragmentListener(this)

            // Commit contract list fragment
            childFragmentManager.beginTransaction()
                .replace(R.id.contract_list_fragment_frame, fragment)
                .commitNow()
        }
    }


    override fun layoutRes(): Int {
        return R.layout.impact_quote_list_container_fragment
    }

    /**
     * Argument fields are read before super.onCreateGuarded, so they are set before the base class
     * goes on with its own setup.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        arguments?.let { args ->
            m_allowIndustryFilter = args.getBoolean("com.lannelor.impact.search.scanner.industry_filter", m_allowIndustryFilter)
            m_isSwapContractSearch = args.getBoolean("com.lannelor.form.selectcontract.swap_contract_search", false)
            m_isUsNativeFundSwap = args.getBoolean("com.lannelor.mfund.exchange.isusnativefundswap")
            // A missing key gives 0, which the rest of the class treats as "no swap".
            m_swapConid = args.getInt("com.lannelor.form.selectcontract.swap_conid")
            m_swapSymbol = args.getString("com.lannelor.form.selectcontract.swap_symbol")
            m_fundFamilyConidex = args.getString("com.lannelor.form.selectcontract.fund_family_conidex")
        }
        super.onCreateGuarded(savedInstanceState)
    }


    /**
     * Sets up the header, the industry list and its listeners, then restores the previous
     * selection or picks a default list to load.
     */
    override fun loadContracts(view: View) {
        val recentHeader = view.findViewById<TextView>(R.id.industries_header)
        if(!m_allowIndustryFilter) {
            recentHeader.visibility = View.GONE
        } else {
            val recentHeaderText = if(AllowedFeatures.globalTrader()) R.string.GLOBAL_TOP_SCORES_BY_INDUSTRY else R.string.IMPACT_TOP_SCORES_BY_INDUSTRY
            recentHeader.setText(recentHeaderText)
        }
        // A fund family swap replaces the industry header with a fund description.
        // LinkMovementMethod makes its clickable spans respond to taps. The no-results area then
        // shows an "enter search criteria" prompt instead of a list.
        if (BaseUtils.isNotNull(m_fundFamilyConidex)) {
            recentHeader.text = BaseUIUtil.getSpannableMFundDescription(
                    if(m_isUsNativeFundSwap == true) {
                        R.string.IMPACT_SWAP_ORDER_DESCRIPTION_FUND
                    } else {
                        R.string.IMPACT_SWAP_ORDER_DESCRIPTION_ORIGIN_SELECTED_NON_US_FUND
                    }, m_swapSymbol, this)
            recentHeader.movementMethod = LinkMovementMethod.getInstance()
            recentHeader.visibility = View.VISIBLE
            m_noResultsText?.visibility = View.INVISIBLE
            m_noResultsMessage?.visibility = View.VISIBLE
            m_noResultsMessage?.setText(R.string.HSBC_PLEASE_ENTER_SEARCH_CRITERIA)
            m_listLoading?.visibility = View.INVISIBLE
            m_recentHeader?.visibility = View.INVISIBLE
        }

        m_industryRecyclerView = view.findViewById(R.id.industry_list)
        m_industriesFooterHolder = view.findViewById(R.id.industries_footer_holder)
        m_industriesFooter = view.findViewById(R.id.industries_footer)
        m_industryRecyclerView?.visibility = View.GONE
        // The adapter takes mode 1 when a swap conid is present and 0 otherwise. It stays hidden
        // until industriesReceived fills it.
        m_industryAdapter = IndustryAdapter(view.context, if (m_swapConid != 0) 1 else 0)
        m_industryRecyclerView?.adapter = m_industryAdapter

        // On every change of selection, the current child list is removed first, so stale rows
        // never show while new ones load.
        m_industryAdapter?.setOnItemSelectedListener { adapter, _, _ ->
                val adapter = adapter as IndustryAdapter
                val selection = adapter.selection as IndustryAdapter.IndustryData?
                val sub = subscription as ImpactQueryContractSubscription

                removeContractListFragment()

                if (selection == null) {
                    // Clearing the selection goes back to recents when there are any.
                    // m_selectedIndustry is nulled so a later restore will not reselect an
                    // industry.
                    if (!sub.recentlySearchedRecordList.isEmpty()) {
                        showRecents()
                        sub.m_selectedIndustry = null
                        // Load queried quotes list
                        displayContractListFragment(sub.recordList, true)
                    } else {
                        // With no recents, the screen shows the popular header and a loading
                        // indicator, and asks the subscription for popular companies.
                        showPopular()
                        sub.loadPopularImpactCompanies()
                    }
                } else {
                    // Load top Impact companies of the selected industry
                    showLoading(selection)
                    sub.loadTopImpactCompanies(requireContext(), selection.m_id)
                }
        }
        // The footer opens the disclaimer for the selected industry. Before industries arrive
        // there is no selection, so the tap is only logged and reported as an exception.
        m_industriesFooterHolder?.setOnClickListener{
            val selectionPosition: IndustryAdapter.IndustryData? = m_industryAdapter?.selection as IndustryAdapter.IndustryData?
            if(selectionPosition != null)
            {
                showDisclaimerBottomSheet(selectionPosition)
            }
            else{
                S.err("At Search screen IndustriesFooter is clicked before any Industry is selected (Industries data didn't arrived yet.).")
                Analytics.logCrashlyticsEvent(Analytics.Event.EXCEPTION,
                    NullPointerException(),
                    "At Search screen IndustriesFooter is clicked before any Industry is selected (Industries data didn't arrived yet.)."
                )
            }
        }
        // Restore previous selection
        val sub = getOrCreateSubscription() as ImpactQueryContractSubscription
        // Restoring works only if the adapter can match the stored id. If it cannot, the list just
        // scrolls to the top, and industriesReceived can restore the selection later from
        // selectedIndustryId.
        if (sub.m_selectedIndustry != null) {
            m_industryAdapter?.restoreSelection(sub.m_selectedIndustry)
            val selectionPosition: IndustryAdapter.IndustryData? = m_industryAdapter?.selection as IndustryAdapter.IndustryData?
            if (selectionPosition != null) {
                showLoading(selectionPosition)
                sub.loadTopImpactCompanies(view.context, selectionPosition.m_id)
            } else {
                val llm: LinearLayoutManager = m_industryRecyclerView?.layoutManager as LinearLayoutManager
                llm.scrollToPosition(0)
            }
        } else {
            // restore recently searched if any
            // default to popular companies
            if (m_swapConid == 0) {
                if (!sub.recentlySearchedRecordList.isEmpty()) {
                    m_industryAdapter?.clearActivation()
                    showRecents()

                    val llm: LinearLayoutManager = m_industryRecyclerView?.layoutManager as LinearLayoutManager
                    llm.scrollToPosition(0)

                    // Load queried quotes list
                    displayContractListFragment(sub.recordList, true)
                } else if (arguments != null && requireArguments().containsKey("com.lannelor.selectcontract.required_derivative_sec_type")) {
                    // Hide the app bar
                    val appBarLayout: View = view.findViewById(R.id.appBarLayout)
                    appBarLayout.visibility = View.GONE
                } else {
                    m_industryAdapter?.clearActivation()
                    showPopular()
                    // load popular quotes list
                    sub.loadPopularImpactCompanies()
                }
            }
        }
    }

    /**
     * Quote taps are deliberately ignored by this container.
     */
    override fun onQuoteSelected(record: Record) {
        // do nothing
    }


    /**
     * Deactivation runs after the base class has torn down its views.
     */
    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        m_industryAdapter?.clearActivation()
    }

    /**
     * Picks the layout id from a fixed decision table. A derivative search comes first, then a
     * swap search, and then returnOnExit crossed with showAddBtn, with each case split by
     * globalTrader. For example, not derivative, not swap, returnOnExit true, showAddBtn false and
     * no globalTrader gives "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD".
     */
    fun layoutId(showAddBtn: Boolean): String {
        var layoutId: String
        val args = arguments
        val activity = this.activity
        val isDerivativeOptionsSearch = args != null && args.containsKey("com.lannelor.selectcontract.required_derivative_sec_type")

        layoutId = if(isDerivativeOptionsSearch) {
            "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS"
        } else if (m_isSwapContractSearch) {
            if(AllowedFeatures.globalTrader()) {
                "GLOBAL_SEARCH_CONTRACTS_FOR_SWAP"
            } else {
                "IMPACT_SEARCH_CONTRACTS_FOR_SWAP"
            }
        } else {
            // This cast is reached only in the non-derivative, non-swap branch, and expects a
            // BaseQueryContractActivity host.
            val returnOnExit = (activity as BaseQueryContractActivity).returnOnExit

            if (returnOnExit) {
                if (showAddBtn) {
                    if(AllowedFeatures.globalTrader()) {
                        "GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD"
                    } else {
                        "IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD"
                    }
                } else {
                    if(AllowedFeatures.globalTrader()) {
                        "GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
                    } else {
                        "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
                    }
                }
            } else {
                // showAddBtn true is the recents list, and false is an industry or popular list.
                if (showAddBtn) {
                    if(AllowedFeatures.globalTrader()) {
                        "GLOBAL_SEARCH_CONTRACTS_RECENT"
                    } else {
                        "IMPACT_SEARCH_CONTRACTS_RECENT"
                    }
                } else {
                    if(AllowedFeatures.globalTrader()) {
                        "GLOBAL_SEARCH_CONTRACTS_INDUSTRY"
                    } else {
                        "IMPACT_SEARCH_CONTRACTS_INDUSTRY"
                    }
                }
            }
        }
        return layoutId
    }

    /**
     * Opens a bottom sheet titled with the industry name. It uses the "similar" or the industry
     * disclaimer text, each in an Impact or a global variant.
     */
    private fun showDisclaimerBottomSheet(industryData: IndustryAdapter.IndustryData)
    {
        val disclaimer = ImpactSearchDisclaimerBottomSheetDialog();
        val disclaimerBundle = Bundle()

        disclaimerBundle.putString("com.lannelor.activity.title", industryData.m_name)
        val disclaimerId = if(industryData.m_id.contains(TopImpactSwapSSOCallback.SIMILAR_TO, ignoreCase = false))
        {
            if(AllowedFeatures.globalTrader()) {
                R.string.GLOBAL_DISCLAIMER_TEXT_SIMILAR_
            } else {
                R.string.IMPACT_DISCLAIMER_TEXT_SIMILAR
            }
        }
        else{
            if(AllowedFeatures.globalTrader()) {
                R.string.GLOBAL_DISCLAIMER_TEXT_INDUSTRY_
            } else {
                R.string.IMPACT_DISCLAIMER_TEXT_INDUSTRY
            }
        }
        // Placeholders are swapped in with plain text replacement rather than String.format. A
        // template without "%1$s" or "%2$s" therefore passes through unchanged, and a missing swap
        // symbol becomes an empty string.
        var bottomSheetText = L.getString(disclaimerId)
        if(bottomSheetText.contains("%1\$s",ignoreCase = true)){
            bottomSheetText = bottomSheetText.replace("%1\$s",industryData.m_name,ignoreCase = false)
        }
        if(bottomSheetText.contains("%2\$s",ignoreCase = true)){
            bottomSheetText = bottomSheetText.replace("%2\$s",m_swapSymbol ?: "",ignoreCase = false)
        }
        disclaimerBundle.putString("com.lannelor.activity.text", bottomSheetText)
        disclaimer.arguments = disclaimerBundle
        disclaimer.show(parentFragmentManager, "DISCLAIMER")
    }

    /**
     * Shows the popular header with a loading indicator. The indicator stays until the base class
     * receives the popular list.
     */
    fun showPopular() {
        m_recentHeader?.visibility = View.VISIBLE
        m_recentHeader?.setText(R.string.IMPACT_POPULAR)

        m_noResults?.visibility = View.GONE
        m_listLoading?.visibility = View.VISIBLE
    }

    /**
     * Runs its body on the UI thread, so it can be called from any thread with the loaded
     * industries.
     */
    override fun industriesReceived(industries: ArrayList<IndustryAdapter.IndustryData>, selectedIndustryId: String?) {
        runOnUiThread {
            // select and load swap by default
            if(m_swapConid != 0) {
                // Builds the "similar to SYMBOL" entry from the swap conid. The contains check
                // depends on IndustryData equality to avoid inserting it twice, and the entry is
                // placed first in the list.
                val swapData = IndustryAdapter.IndustryData(
                    TopImpactSwapSSOCallback.createFromConid(m_swapConid),
                    "${L.getString(R.string.IMPACT_SIMILAR_TO)} ${m_swapSymbol}",
                    "ind_similar"
                )
                if (!industries.contains(swapData)) {
                    industries.add(0, swapData)
                }
            }
            m_industryAdapter?.setIndustries(industries)
            m_industryRecyclerView?.visibility = View.VISIBLE
            val sub = subscription as ImpactQueryContractSubscription

            // A selection id from the caller takes priority. Otherwise a swap search selects the
            // "similar to" entry and starts loading it, with showLoading setting its footer first.
            if(selectedIndustryId != null) {
                // Set selection
                m_industryAdapter?.restoreSelection(selectedIndustryId)
            } else if(m_swapConid != 0) {
                // Set selection as Similar stocks
                m_industryAdapter?.restoreSelection(TopImpactSwapSSOCallback.createFromConid(m_swapConid))
                // Load top Impact companies similar to the swapped contract
                showLoading(IndustryAdapter.IndustryData(
                    TopImpactSwapSSOCallback.createFromConid(m_swapConid),
                    "${L.getString(R.string.IMPACT_SIMILAR_TO)} ${m_swapSymbol}",
                    "ind_similar"
                ))
                sub.loadTopImpactCompanies(requireContext(), TopImpactSwapSSOCallback.createFromConid(m_swapConid))
            }

            // Scroll recycler view on selected industry
            val selectionPosition: IntArray? = m_industryAdapter?.selectionPosition

            // Scrolls the first selected position into view, offset by 35dp from the start.
            if (selectionPosition != null && selectionPosition.isNotEmpty()) {
                val llm: LinearLayoutManager = m_industryRecyclerView?.layoutManager as LinearLayoutManager

                llm.scrollToPositionWithOffset(selectionPosition[0], BaseUIUtil.convertDpToPx(35))
            }
        }
    }

    /**
     * Logs the failure, then shows a snackbar on the UI thread.
     */
    override fun industriesError() {
        S.err("QuoteListContainerFragment - Could not load industries.")

        runOnUiThread {
            makeSnackbar(L.getString(R.string.IMPACT_COULD_NOT_LOAD_INDUSTRIES))
        }
    }

    /**
     * Drops the current list and shows the popular loading state. It then asks the subscription to
     * replace recents with popular companies.
     */
    override fun onAllQuotesInvalidated() {
        removeContractListFragment()

        showPopular()

        subscription?.swapRecentWithPopularCompanies()
    }

    /**
     * The child list calls this for paging. The subscription loads more top companies for that
     * industry id and reports back through the listener.
     */
    override fun loadMore(currentIndustryId: String?, listener: ImpactQuotesPredefinedFragment.ILoadMoreListener) {
        subscription?.loadAdditionalTopImpactCompanies(requireContext(), currentIndustryId, listener)
    }

    override fun allowIndustryFilter(): Boolean {
        return m_allowIndustryFilter
    }

    /**
     * createArguments copies into a new Bundle only the keys this fragment reads, adding the
     * filter flag. It returns null when the source is null, and keys missing from the source
     * become false, 0 or null.
     */
    companion object {
        @JvmStatic
        fun createArguments(originalArgs: Bundle?, allowIndustryFilter: Boolean): Bundle? {
            return if (originalArgs == null) {
                null
            } else Bundle().apply {
                putBoolean("com.lannelor.impact.search.scanner.industry_filter", allowIndustryFilter)
                putBoolean(
                    "com.lannelor.form.selectcontract.swap_contract_search",
                    originalArgs.getBoolean("com.lannelor.form.selectcontract.swap_contract_search", false)
                )
                putBoolean(
                    "com.lannelor.mfund.exchange.isusnativefundswap",
                    originalArgs.getBoolean("com.lannelor.mfund.exchange.isusnativefundswap")
                )
                putInt(
                    "com.lannelor.form.selectcontract.swap_conid",
                    originalArgs.getInt("com.lannelor.form.selectcontract.swap_conid")
                )
                putString(
                    "com.lannelor.form.selectcontract.swap_symbol",
                    originalArgs.getString("com.lannelor.form.selectcontract.swap_symbol")
                )
                putString(
                    "com.lannelor.form.selectcontract.fund_family_conidex",
                    originalArgs.getString("com.lannelor.form.selectcontract.fund_family_conidex")
                )
                // The derivative key is copied only when present, because loadContracts and
                // layoutId test for the key itself rather than its value.
                if (originalArgs.containsKey("com.lannelor.selectcontract.required_derivative_sec_type")) {
                    putString(
                        "com.lannelor.selectcontract.required_derivative_sec_type",
                        originalArgs.getString("com.lannelor.selectcontract.required_derivative_sec_type")
                    )
                }
            }
        }
    }
}
