/*
 * Hosts a contract search screen: an industry picker sits above a child list of contracts, and the
 * list shows recent, popular or one industry's top-scored contracts. onCreateGuarded reads the
 * launch arguments, which createArguments builds, and these decide whether the industry filter is
 * allowed and whether the search is for a swap with a given contract id and symbol. A selection in
 * the industry adapter drops the current child list, sets the header and loading state, and asks
 * the ImpactSearchSubscription to load data. Public callbacks such as topImpactCompaniesReceived
 * then either show the no-results panel or put a new child fragment in place through
 * displayContractListFragment.
 */
package com.lannelor.impact.search.scanner

import logic.ImpactWebappSubscription
import textutils.StringUtils
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.selectcontract.BaseQueryContractActivity
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.impact.search.ImpactSearchDisclaimerBottomSheetDialog
import com.lannelor.shared.app.CrashReporter
import com.google.android.material.snackbar.Snackbar
import contractdetails.ContractDetailsData
import resources.ResourceStrings
import subscriptions.Subscription
import lens.LensHelper
import contractbuilder.ContractDetailsBuilder
import uiutils.RequestCodes
import uiutils.ViewUtils
import appcore.AppVariant
import appcore.MarketDataRecord
import logging.AppLogger
import impactsearch.ImpactSearchSubscription
import impactsearch.IndustryAdapter
import impactsearch.IndustryCodes

class QuoteListContainerFragment : BaseFragment<ImpactSearchSubscription>(),
		ImpactQuotesPredefinedFragment.Listener
{
	// Read from the arguments and also passed to the subscription in createSubscription. When it
	// is false, the industries header is hidden.
	private var m_allowIndustryFilter = false
	private var m_isSwapContractSearch = false
	// Placeholder until onAttachGuarded sets the theme's colorAccent. It colours the tappable
	// second part of the no-results message.
	private var m_accentColor = Color.MAGENTA
	// Zero means this is not a swap search. A nonzero id adds the "similar to" pseudo-industry and
	// the ticker form of the footer disclaimer.
	private var m_swapConid = 0
	// Can be null. The disclaimer text replaces a null with an empty string.
	private var m_swapSymbol : String? = null
	
	// The lateinit view fields are bound only in onViewCreatedGuarded, so any callback that
	// touches them before then throws UninitializedPropertyAccessException.
	lateinit var m_industryRecyclerView : RecyclerView
	lateinit var m_industryAdapter : IndustryAdapter
	lateinit var m_industriesFooterHolder : View
	lateinit var m_industriesFooter : TextView
	private lateinit var m_appbarLayout: View
	lateinit var m_recentHeader : TextView
	lateinit var m_listLoading : View
	lateinit var m_noResults : View
	lateinit var m_noResultsMessage : TextView
	
	override fun onAttachGuarded(context : Context)
	{
		super.onAttachGuarded(context)
		m_accentColor = ViewUtils.getThemeColor(context, R.attr.colorAccent)
	}
	
	override fun onCreateGuarded(savedInstanceState : Bundle?)
	{
		arguments?.run {
			// Passing the field as the default keeps it false when the key is absent.
			m_allowIndustryFilter = getBoolean("com.lannelor.impact.search.scanner.industry_filter", m_allowIndustryFilter)
			m_isSwapContractSearch = getBoolean("com.lannelor.form.selectcontract.swap_contract_search", false)
			// Bundle.getInt returns 0 for a missing key, which reads as "no swap".
			m_swapConid = getInt("com.lannelor.form.selectcontract.swap_conid")
			m_swapSymbol = getString("com.lannelor.form.selectcontract.swap_symbol")
		}
		// Runs after the fields are parsed, so a subscription built here through
		// createSubscription sees the final m_allowIndustryFilter.
		getOrCreateSubscription()
		
	}
	
	override fun onCreateViewGuarded(
			inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?
	) : View
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.impact_quote_list_container_fragment,
		                        container, false)
	}
	
	override fun onViewCreatedGuarded(view : View, savedInstanceState : Bundle?)
	{
		super.onViewCreatedGuarded(view, savedInstanceState)
		
		val header = view.findViewById<TextView>(R.id.industries_header)
		if (!m_allowIndustryFilter)
		{
			header.visibility = View.GONE
		}
		else
		{
			header.setText(
					if (AppVariant.isGlobal())
					{
						R.string.GLOBAL_TOP_SCORES_BY_INDUSTRY
					}
					else
					{
						R.string.IMPACT_TOP_SCORES_BY_INDUSTRY
					}
			               )
		}
		m_industryRecyclerView = view.findViewById(R.id.industry_list)
		m_industriesFooterHolder = view.findViewById(R.id.industries_footer_holder)
		m_industriesFooter = view.findViewById(R.id.industries_footer)
		m_recentHeader = view.findViewById(R.id.recent_header)
		m_listLoading = view.findViewById(R.id.list_loading)
		m_noResults = view.findViewById(R.id.no_results)
		m_noResultsMessage = m_noResults.findViewById(R.id.no_result_details)
		m_appbarLayout = view.findViewById(R.id.appBarLayout)
		
		// Stays hidden until industriesReceived hands the adapter its data and makes the list
		// visible.
		m_industryRecyclerView.visibility = View.GONE
		// The second argument is true only for swap searches, where m_swapConid is nonzero.
		m_industryAdapter = IndustryAdapter(view.context, m_swapConid != 0)
		m_industryRecyclerView.adapter = m_industryAdapter
		// Every selection change first removes the current list. A null selection falls back to
		// recents when the subscription has any, and to popular otherwise. A real industry shows
		// the loading footer and starts that industry's load.
		m_industryAdapter.setOnSelectionListener { adapter, _, _ ->
			val industry = (adapter as IndustryAdapter).selectedIndustry()
			// Assumes the subscription created in onCreateGuarded still exists.
			val subscription = subscription!!
			removeContractListFragment()
			if (industry == null)
			{
				if (subscription.recentContracts.isNotEmpty())
				{
					showRecents()
					subscription.selectedCode = null
					displayContractListFragment(subscription.recentContractList, true)
				}
				else // no recents yet, show popular
				{
					showPopular()
					subscription.loadPopular()
				}
			}
			else
			{
				showLoading(industry)
				subscription.loadIndustry(requireContext(), industry.code)
			}
		}
		
		// The footer opens the disclaimer only when an industry is selected. A tap that comes
		// before industries arrive is logged and reported instead.
		m_industriesFooterHolder.setOnClickListener {
			val industry = m_industryAdapter.selectedIndustry()
			if (industry != null)
			{
				showDisclaimerBottomSheet(industry)
			}
			else
			{
				AppLogger.error("At Search screen IndustriesFooter is clicked before any Industry is selected (Industries data didn't arrived yet.).")
				CrashReporter.log(
						CrashReporter.Level.EXCEPTION, NullPointerException(),
						"At Search screen IndustriesFooter is clicked before any Industry is selected (Industries data didn't arrived yet.)."
				                 )
			}
		}
		
		// Restores state when the view is rebuilt. A stored industry code is reselected and
		// reloaded, but if the adapter cannot resolve it yet, the list is only scrolled to the
		// top. With no code and no swap, recents or popular are shown. A swap search with no code
		// does nothing here, and industriesReceived picks the similar code later.
		var code : String?
		getOrCreateSubscription().let {
			code = it.industryCode
			if (code != null)
			{
				m_industryAdapter.selectCode(code!!)
				val newIndustry = m_industryAdapter.selectedIndustry()
				if (newIndustry != null)
				{
					showLoading(newIndustry)
					it.loadIndustry(view.context, newIndustry.code)
				}
				else
				{
					(m_industryRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
				}
			}
			else if (m_swapConid == 0)
			{
				if (it.recentContracts.isNotEmpty())
				{
					m_industryAdapter.clear()
					showRecents()
					(m_industryRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
					displayContractListFragment(it.recentContractList, true)
				}
				else
				{
					// A derivative sec type is required and there are no recents: hide the app bar
					if (arguments != null && arguments!!.containsKey("com.lannelor.selectcontract.required_derivative_sec_type"))
					{
						// Nothing is loaded in this branch, so the list area stays empty.
						m_appbarLayout.visibility = View.GONE
					}
					else
					{
						m_industryAdapter.clear()
						showPopular()
						it.loadPopular()
					}
				}
			}
		}
	}
	
	override fun onActivityResultGuarded(requestCode : Int, resultCode : Int, data : Intent?)
	{
		super.onActivityResultGuarded(requestCode, resultCode, data)
		// Only lens results are forwarded, and they are forwarded as true whatever the resultCode.
		if (requestCode == RequestCodes.LENS_SEARCH)
		{
			subscription?.onLensReturned(true)
		}
	}
	
	override fun onDestroyViewGuarded()
	{
		super.onDestroyViewGuarded()
		// The adapter is emptied with the view and rebuilt in onViewCreatedGuarded.
		m_industryAdapter.clear()
	}
	
	override fun onDestroyView()
	{
		super.onDestroyView()
	}
	
	// Called by the child list. It shows the popular header and spinner and clears results, but it
	// does not call loadPopular itself.
	override fun onAllQuotesInvalidated()
	{
		removeContractListFragment()
		showPopular()
		subscription?.clearResults()
	}
	
	private fun removeContractListFragment()
	{
		// commitNow makes the removal finish at once, before the caller changes headers or starts
		// a load. A later replace therefore never races a pending remove.
		childFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)?.let { contractFragment ->
			childFragmentManager.beginTransaction().run {
				remove(contractFragment)
				commitNow()
			}
		}
	}
	
	// Acts only while the host is a BaseQueryContractActivity that is not finishing. Otherwise
	// nothing changes and any loading spinner stays visible.
	private fun displayContractListFragment(contracts : List<MarketDataRecord?>, isRecent : Boolean)
	{
		activity?.let {
			if (it is BaseQueryContractActivity && !it.isFinishing)
			{
				m_listLoading.visibility = View.GONE
				m_noResults.visibility = View.GONE
				
				val resultsFragment =
						ImpactQuotesPredefinedFragment()
				val args = Bundle()
				// Index i of the array holds contracts[i]. A null record still gets an entry,
				// built with a null conid.
				val dataArray = arrayOfNulls<ContractDetailsData>(contracts.size)
				
				for (i in contracts.indices)
				{
					val contract = contracts[i]
					val details = ContractDetailsBuilder(contract?.conid)
					details.setContract(contract)
					dataArray[i] = ContractDetailsData(details)
				}
				
				// Layout id depends on the search mode and on the kind of list shown
				val locationID : String =  when
				{
					// The branches are checked in order. A required derivative sec type wins, then
					// a swap search, then return-on-exit, then recent versus industry, and every
					// branch except the first also splits by app variant. For example, a global
					// swap search that also returns on exit gets GLOBAL_SEARCH_CONTRACTS_FOR_SWAP.
					arguments != null && arguments!!.containsKey("com.lannelor.selectcontract.required_derivative_sec_type") ->
					{
						"IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS"
					}
					m_isSwapContractSearch ->
					{
						if (AppVariant.isGlobal())
						{
							"GLOBAL_SEARCH_CONTRACTS_FOR_SWAP"
						}
						else
						{
							"IMPACT_SEARCH_CONTRACTS_FOR_SWAP"
						}
					}
					it.getReturnOnExit() ->
					{
						if (isRecent)
						{
							if (AppVariant.isGlobal())
							{
								"GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD"
							}
							else
							{
								"IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD"
							}
						}
						else
						{
							if (AppVariant.isGlobal())
							{
								"GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
							}
							else
							{
								"IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
							}
						}
					}
					isRecent ->
					{
						if (AppVariant.isGlobal())
						{
							"GLOBAL_SEARCH_CONTRACTS_RECENT"
						}
						else
						{
							"IMPACT_SEARCH_CONTRACTS_RECENT"
						}
					}
					else ->
					{
						if (AppVariant.isGlobal())
						{
							"GLOBAL_SEARCH_CONTRACTS_INDUSTRY"
						}
						else
						{
							"IMPACT_SEARCH_CONTRACTS_INDUSTRY"
						}
					}
				}
				
				args.putParcelableArray("com.lannelor.quotes.contracts", dataArray)
				args.putString("com.lannelor.quotes.pageName", "")
				args.putString("com.lannelor.layout_id", locationID)
				// True when the activity returns on exit or has a non-empty redirect target.
				args.putBoolean(
						"com.lannelor.selectcontract.redirect",
						it.getReturnOnExit() || StringUtils.isNotEmpty(it.getRedirectTo())
				               )
				// Logos appear for swap searches and for every non-recent list. A plain recents
				// list is the only case without them.
				args.putBoolean(
						"com.lannelor.show_logos",
						m_isSwapContractSearch || !isRecent
				               )
				// A null industryCode is stored as null, for example for recents.
				args.putString("impact.search.industry_code", subscription!!.industryCode)
				resultsFragment.arguments = args
				resultsFragment.setOnImpactQuotesPredefinedFragmentListener(this)
				childFragmentManager.beginTransaction().run {
					replace(R.id.contract_list_fragment_frame, resultsFragment)
					// Synchronous, so the new list is showing before this method returns.
					commitNow()
				}
			}
		}
	}
	
	// The body text depends on whether the industry code contains the similar-companies marker and
	// on the app variant. Placeholders are replaced as literal text rather than through
	// String.format, so a text without them passes through unchanged.
	private fun showDisclaimerBottomSheet(industry : IndustryAdapter.Industry)
	{
		val disclaimer = ImpactSearchDisclaimerBottomSheetDialog()
		val args = Bundle()
		args.putString("com.lannelor.activity.title", industry.name)
		var text = if (industry.code.contains(IndustryCodes.similarCode()))
		{
			if (AppVariant.isGlobal())
			{
				ResourceStrings.get(R.string.GLOBAL_DISCLAIMER_TEXT_SIMILAR_)
			}
			else
			{
				ResourceStrings.get(R.string.IMPACT_DISCLAIMER_TEXT_SIMILAR)
			}
		}
		else
		{
			if (AppVariant.isGlobal())
			{
				ResourceStrings.get(R.string.GLOBAL_DISCLAIMER_TEXT_INDUSTRY_)
			}
			else
			{
				ResourceStrings.get(R.string.IMPACT_DISCLAIMER_TEXT_INDUSTRY)
			}
		}
		// For example, "Top in %1$s" with industry name "Energy" becomes "Top in Energy".
		if (text.contains("%1\$s", ignoreCase = true))
		{
			// Industry name
			text = text.replace("%1\$s", industry.name)
		}
		// A null swap symbol is replaced with an empty string.
		if (text.contains("%2\$s", ignoreCase = true))
		{
			// Swap symbol
			text = text.replace("%2\$s", m_swapSymbol ?: "")
		}
		args.putString("com.lannelor.activity.text", text)
		disclaimer.arguments = args
		// Shown on the parent fragment manager under the tag "DISCLAIMER".
		disclaimer.show(parentFragmentManager, "DISCLAIMER")
	}
	
	// Sets the footer text for the chosen industry, then hides the recents header and no-results
	// panel and shows the spinner until a result callback replaces it.
	private fun showLoading(industry : IndustryAdapter.Industry)
	{
		m_industriesFooterHolder.visibility = View.VISIBLE
		if (industry.code.contains(IndustryCodes.similarCode()))
		{
			// Global flavor shows its generic disclaimer here
			if (AppVariant.isGlobal())
			{
				m_industriesFooter.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
			}
			else
			{
				m_industriesFooter.setText(R.string.IMPACT_SIMILAR_DISCLAIMER)
			}
		}
		else
		{
			
			// sets text to Global text without any ticker.
			if (AppVariant.isGlobal())
			{
				m_industriesFooter.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
			}
			else
			{
				// Uses the ticker format only for a swap search that has a symbol. Otherwise it
				// uses the industry format and the industry name is substituted.
				var formatString : String
				var name = m_swapSymbol
				
				if ((m_swapConid != 0) && (name != null))
				{
					formatString = ResourceStrings.get(R.string.IMPACT_INDUSTRY_DISCLAIMER_TICKER)
				}
				else
				{
					formatString = ResourceStrings.get(R.string.IMPACT_INDUSTRY_DISCLAIMER)
					name = industry.name
				}
				
				formatString = String.format(formatString, name)
				
				val spannableString = SpannableString(formatString)
				// bold the symbol or industry name within the full text
				val swapSymbolStartIndex = formatString.indexOf(name, 0, false)
				val swapSymbolEndIndex = swapSymbolStartIndex + name.length
				spannableString.setSpan(
						StyleSpan(Typeface.BOLD), swapSymbolStartIndex,
						swapSymbolEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE
				                       )
				m_industriesFooter.text = spannableString
			}
		}
		m_recentHeader.visibility = View.GONE
		m_noResults.visibility = View.GONE
		m_listLoading.visibility = View.VISIBLE
	}
	
	// Only sets up the UI. Callers start the popular load themselves.
	private fun showPopular()
	{
		m_industriesFooterHolder.visibility = View.GONE
		m_recentHeader.visibility = View.VISIBLE
		m_recentHeader.setText(R.string.IMPACT_POPULAR)
		m_noResults.visibility = View.GONE
		m_listLoading.visibility = View.VISIBLE
	}
	
	// Leaves the loading and no-results views alone. displayContractListFragment hides them once
	// the list is shown.
	private fun showRecents()
	{
		m_industriesFooterHolder.visibility = View.GONE
		m_recentHeader.visibility = View.VISIBLE
		m_recentHeader.setText(R.string.IMPACT_RECENTLY_SEARCHED)
	}
	
	// An empty result shows the no-results panel, and a non-empty one becomes the industry list.
	// If the lens questionnaire is done, the message is two strings joined by a space, with the
	// accent colour starting at the first string's length, so the space and the second string are
	// coloured and the message opens the lens screen.
	fun topImpactCompaniesReceived(
			topContracts : List<MarketDataRecord>,
			isLensQuestionnaireCompleted : Boolean
	                              )
	{
		if (topContracts.isEmpty())
		{
			m_listLoading.visibility = View.GONE
			m_noResults.visibility = View.VISIBLE
			if (isLensQuestionnaireCompleted)
			{
				val text = ResourceStrings.get(R.string.IMPACT_PREFERENCE_NOT_SET_1)
				val suffix = text + " " + ResourceStrings.get(
						R.string.IMPACT_PREFERENCE_NOT_SET_2
				                                             )
				val spannableString = SpannableString(suffix)
				spannableString.setSpan(
						ForegroundColorSpan(m_accentColor), text.length,
						spannableString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
				                       )
				m_noResultsMessage.text = spannableString
				m_noResultsMessage.setOnClickListener {
					val intent = LensHelper.instance.getImpLensIntent(
							m_noResultsMessage.context
					                                                   )
					// The result comes back through onActivityResultGuarded with LENS_SEARCH.
					startActivityForResult(intent, RequestCodes.LENS_SEARCH)
				}
			}
			else
			{
				m_noResultsMessage.text = ResourceStrings.get(
						R.string.IMPACT_TRY_DIFFERENT_FILTER
				                                             )
				// Clears any lens click left from an earlier empty result.
				m_noResultsMessage.setOnClickListener(null)
			}
		}
		else
		{
			displayContractListFragment(topContracts, false)
		}
	}
	
	fun topImpactCompaniesError()
	{
		// Shows the same retry message as an empty unfiltered result, and with no click action.
		AppLogger.error("QuoteListContainerFragment - Could not load top movers.")
		m_listLoading.visibility = View.GONE
		m_noResults.visibility = View.VISIBLE
		m_noResultsMessage.text = ResourceStrings.get(R.string.IMPACT_TRY_DIFFERENT_FILTER)
		m_noResultsMessage.setOnClickListener(null)
	}
	
	fun industriesReceived(
			industries : ArrayList<IndustryAdapter.Industry?>,
			industryCode : String?
	                      )
	{
		// Works on the UI thread because it touches views and the adapter.
		runOnUiThread {
			// Similar Companies custom industry code for swap
			if (m_swapConid != 0)
			{
				// For swap searches, a synthetic "similar to" industry is inserted at the front of
				// the caller's list, unless an equal entry is already there.
				val code = IndustryCodes.codeFor(m_swapConid)
				var path = "ind_similar"
				val name = ResourceStrings.get(R.string.IMPACT_SIMILAR_TO) + " " + m_swapSymbol
				val newIndustry = IndustryAdapter.Industry(code, name, path)
				
				if (!industries.contains(newIndustry))
				{
					industries.add(0, newIndustry)
				}
			}
			m_industryAdapter.setIndustries(industries)
			m_industryRecyclerView.visibility = View.VISIBLE
			val subscription = subscription!!
			
			// An explicit code wins. Failing that, a swap search selects and loads its similar
			// code. With neither, the selection is left as it is.
			if (industryCode != null)
			{
				m_industryAdapter.selectCode(industryCode)
			}
			else if (m_swapConid != 0)
			{
				m_industryAdapter.selectCode(IndustryCodes.codeFor(m_swapConid))
				// Built with the same code, name and path as the inserted entry, so the footer
				// text matches the selected row.
				val localIndustry = IndustryAdapter.Industry(
						IndustryCodes.codeFor(m_swapConid), ResourceStrings.get(R.string.IMPACT_SIMILAR_TO) +
						" " + m_swapSymbol, "ind_similar"
				                            )
				showLoading(localIndustry)
				subscription.loadIndustry(requireContext(), IndustryCodes.codeFor(m_swapConid))
			}
			
			val positions = m_industryAdapter.selectedPositions()
			// Scrolls the first selected row into view, 35dp from the top.
			if (positions != null && positions.isNotEmpty())
			{
				(m_industryRecyclerView.layoutManager as LinearLayoutManager)
						.scrollToPositionWithOffset(positions[0], ViewUtils.dp(35))
			}
		}
	}
	
	fun industriesError()
	{
		AppLogger.error("QuoteListContainerFragment - Could not load industries.")
		// The snackbar is created on the UI thread, and makeSnackbar does nothing if the view is
		// already gone.
		runOnUiThread {
			makeSnackbar(ResourceStrings.get(R.string.IMPACT_COULD_NOT_LOAD_INDUSTRIES))
		}
	}
	
	fun popularImpactCompaniesReceived(contracts : List<MarketDataRecord>, errorText : String?)
	{
		// When errorText is non-null, this method changes nothing, and the loading state stays as
		// it was.
		if (errorText == null)
		{
			if (contracts.isEmpty())
			{
				m_noResults.visibility = View.VISIBLE
				m_listLoading.visibility = View.GONE
				// An empty popular list shows the panel with no message and no click action.
				m_noResultsMessage.text = ""
				m_noResultsMessage.setOnClickListener(null)
			}
			else
			{
				displayContractListFragment(contracts, false)
			}
		}
	}
	
	fun popularImpactCompaniesError(errorText : String?)
	{
		// Same rule as the success path: only a null errorText updates the views.
		if (errorText == null)
		{
			AppLogger.error("ImpactQueryContractActivity - Could not load popular.")
			m_listLoading.visibility = View.GONE
			m_noResults.visibility = View.VISIBLE
			m_noResultsMessage.text = ""
			m_noResultsMessage.setOnClickListener(null)
		}
	}
	
	override fun loadMore(
			errorText : String?,
			responseListener : ImpactQuotesPredefinedFragment.ResultsListener
	            )
	{
		// Passes the child's listener through to the subscription. If no subscription exists,
		// nothing happens.
		subscription?.loadMore(requireContext(), errorText, responseListener)
	}
	
	override fun createFragmentLogic() : ImpactWebappSubscription<ImpactSearchSubscription>
	{
		return object : ImpactWebappSubscription<ImpactSearchSubscription>(this) {
			/**
			 * The getter returns a constant true.
			 */
			override val isEnabled : Boolean
				get() = true
		}
	}
	
	fun makeSnackbar(message : String?)
	{
		view?.let {
			// The message must not be null. When the fragment has no view, nothing is shown.
			Snackbar.make(it, message!!, Snackbar.LENGTH_SHORT).show()
		}
	}
	
	override fun createSubscription(
			key : Subscription.SubscriptionKey,
			vararg extraData : Any?
	) : ImpactSearchSubscription
	{
		// Options case
		val requiredSecType = arguments?.getString("com.lannelor.selectcontract.required_derivative_sec_type")
		
		val subscription = ImpactSearchSubscription(key, m_allowIndustryFilter, requiredSecType)
		return subscription
	}
	
	companion object
	{
		// Returns null when the source bundle is null. Otherwise it returns a fresh bundle in
		// which showLists sets the industry filter and the swap keys are copied, with a missing
		// conid becoming 0 and a missing symbol null. The sec type key is copied only when
		// present, so the containsKey checks in the fragment stay false otherwise.
		@JvmStatic
		fun createArguments(
				arguments : Bundle?,
				showLists : Boolean
		                   ) : Bundle?
		{
			return arguments?.let { args ->
				Bundle().let { result ->
					result.putBoolean("com.lannelor.impact.search.scanner.industry_filter", showLists)
					result.putBoolean("com.lannelor.form.selectcontract.swap_contract_search", args.getBoolean("com.lannelor.form.selectcontract.swap_contract_search", false))
					result.putInt("com.lannelor.form.selectcontract.swap_conid", args.getInt("com.lannelor.form.selectcontract.swap_conid"))
					result.putString("com.lannelor.form.selectcontract.swap_symbol", args.getString("com.lannelor.form.selectcontract.swap_symbol"))
					if (args.containsKey("com.lannelor.selectcontract.required_derivative_sec_type"))
					{
						result.putString("com.lannelor.selectcontract.required_derivative_sec_type", args.getString("com.lannelor.selectcontract.required_derivative_sec_type"))
					}
					result
				}
			}
		}
	}
}
