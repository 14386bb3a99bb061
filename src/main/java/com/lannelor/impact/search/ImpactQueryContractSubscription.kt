/*
 * Holds the state behind a quote-search screen: the industry list, the selected industry and one
 * shared record list. It pushes results to whichever BaseQuoteListContainerFragment is bound when
 * a response arrives. onSubscribe fetches industries. loadTopImpactCompanies and
 * loadAdditionalTopImpactCompanies page through top companies for an industry, first resolving a
 * REST link and then making an SSO-backed request. loadPopularImpactCompanies fills the list from
 * a most-active request when no industry is chosen. Top-company callbacks run on the UI thread and
 * drop responses whose industry no longer matches m_selectedIndustry.
 */
package com.lannelor.impact.search

import android.app.Activity
import android.content.Context
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.selectcontract.BaseQuoteListContainerFragment
import com.lannelor.handydsa.TwsApp
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.app.BaseTwsPlatform
import com.connection.util.BaseUtils
import contract.ConidEx
import contract.IndustriesCommand
import contract.TopVolumeMessage
import control.AbstractRecord
import control.Record
import control.Control
import control.LinksCache
import links.ILinksProcessor
import links.LinkData
import messages.MessageProxy
import org.json.JSONArray
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.ICallback
import utils.S

open class ImpactQueryContractSubscription(
		key: SubscriptionKey,
		private val m_allowIndustryFilter: Boolean,
		private val m_requiredDerivative: String?) : BaseSubscription(key) {

	private val INDUSTRY_ARRAY = "industries"
	private val INDUSTRY_ID = "id"
	private val INDUSTRY_NAME = "name"
	private val INDUSTRY_ICON = "icon"
	private val COMPANIES_ARRAY = "companies"
	private val CONID = "conid"
	private val SYMBOL = "symbol"
	private val INDUSTRY = "industry"
	private val COMPANY_NAME = "company_name"
	private val ANALYST_RATING = "analyst_rating"
	private val NO_SETTINGS = "no_settings"

	/**
	 * Null means no industry filter; recordList and loadPopularImpactCompanies then show recent or
	 * popular companies instead of top ones.
	 */
	var m_selectedIndustry: String? = null
	var m_noSettings = false
	/**
	 * Filled by onSubscribe and replayed by bind to a newly bound fragment; onSubscribe skips the
	 * request while this list is non-empty.
	 */
	private val m_industryPairs = ArrayList<IndustryAdapter.IndustryData>()
	/**
	 * One list reused by every load path and handed by reference to the fragment and load-more
	 * listener, so each clear or append here changes what they hold.
	 */
	private val m_recordList = ArrayList<Record>()
	/**
	 * When true, the next loadTopImpactCompanies refetches even for the same industry; it is reset
	 * as soon as that reload starts.
	 */
	var m_forceLoad = false
	/**
	 * Starts true, so an initial loadTopImpactCompanies(null) matches the null selection, sees
	 * loading and does nothing.
	 */
	var m_isLoading = true
	private val m_recentHelper: RecentSearchHelper

	init {
		val context = TwsApp.instance().applicationContext
		m_recentHelper = RecentSearchHelper.getInstance(context, m_requiredDerivative)
	}

	/**
	 * Throws ClassCastException if the activity is not a BaseActivity.
	 */
	override fun bind(activity: Activity) {
		bind(activity as BaseActivity<*>)
	}

	override fun unbind(activity: Activity) {
		unbind(activity as BaseActivity<*>)
	}

	val quoteListFragment: BaseQuoteListContainerFragment?
		get() = fragment() as? BaseQuoteListContainerFragment

	open fun bind(activity: BaseActivity<*>) {

	}

	open fun unbind(activity: BaseActivity<*>) {

	}

	override fun onUnsubscribe() {

	}

	/**
	 * Every read queries the helper, runs its maintenance and closes it, so each access does
	 * database work; only records Control reports as not expired are kept.
	 */
	val recentlySearchedRecordList: List<Record>
		get() {
			val recentlySearchedRecords = m_recentHelper.recentRecords()
			// clean up the db
			m_recentHelper.maintainDb()
			m_recentHelper.close()
			val recentlySearchedRecordList = ArrayList<Record>()
			for (recentlySearchedRecord in recentlySearchedRecords) {
				val recordQ = Control.instance().getRecord(recentlySearchedRecord.conidex())
				if (!recordQ.expired()) {
					recentlySearchedRecordList.add(recordQ)
				}
			}
			return recentlySearchedRecordList
		}

	/**
	 * With no industry selected and recent searches present, the shared list is overwritten with
	 * them; otherwise it returns whatever the last load left there.
	 */
	val recordList: List<Record>
		get() {
			val recentlySearchedRecordList = recentlySearchedRecordList
			if (m_selectedIndustry == null && recentlySearchedRecordList.isNotEmpty()) {
				m_recordList.clear()
				m_recordList.addAll(recentlySearchedRecordList)
			}
			return m_recordList
		}

	override fun onSubscribe() {
		// A failed request adds nothing to m_industryPairs, so a later subscribe requests again.
		if (m_industryPairs.isEmpty() && m_allowIndustryFilter) {
			Control.instance().requestExploreIndustries(object : IndustriesCommand.IIndustriesProcessor {
				override fun onReceiveData(data: JSONObject?, proxy: MessageProxy?) {
					val industryArray = data?.optJSONArray(INDUSTRY_ARRAY)
					if (industryArray != null) {
						val arrayLen = industryArray.length()
						for (i in 0 until arrayLen) {
							val industry = industryArray.optJSONObject(i)
							if (industry != null) {
								val id = industry.optString(INDUSTRY_ID)
								val name = industry.optString(INDUSTRY_NAME)
								val icon = industry.optString(INDUSTRY_ICON)
								m_industryPairs.add(IndustryAdapter.IndustryData(id, name, icon))
							}
						}
					}
					// The fragment is looked up when the response arrives; if none is bound, the
					// data stays in m_industryPairs for bind to replay.
					val quoteListFragment = quoteListFragment
					quoteListFragment?.industriesReceived(m_industryPairs, m_selectedIndustry)
				}

				override fun onFail(s: String?) {
					quoteListFragment?.industriesError()
				}
			})
		}
	}

	override fun bind(fragment: IBaseFragment) {
		super.bind(fragment)
		// Throws if the bound fragment is not a BaseQuoteListContainerFragment.
		val quoteListFragment = fragment as BaseQuoteListContainerFragment
		if (m_industryPairs.isNotEmpty()) {
			quoteListFragment.industriesReceived(m_industryPairs, m_selectedIndustry)
		}
		// Cached popular companies are replayed only when no industry is selected and there are no
		// recent searches.
		if (m_selectedIndustry == null && recentlySearchedRecordList.isEmpty() && m_recordList.isNotEmpty()) {
			quoteListFragment.popularImpactCompaniesReceived(m_recordList, m_selectedIndustry)
		}
	}

	fun loadTopImpactCompanies(context: Context, industry: String?) {
		// Same industry without a forced reload: nothing is requested, and the cached list is
		// delivered only if no load is pending, leaving delivery to the pending callback
		// otherwise.
		if (industry == m_selectedIndustry && !m_forceLoad) {
			if (!m_isLoading) {
				quoteListFragment?.topImpactCompaniesReceived(m_recordList, m_noSettings)
			}
		} else {
			m_selectedIndustry = industry
			m_recordList.clear()
			m_noSettings = false
			m_forceLoad = false
			m_isLoading = true
			// The callback remembers the industry it was made for as m_code, which is compared
			// with the current selection on the UI thread.
			val callback: TopImpactCallback = object : TopImpactCallback(m_selectedIndustry) {
				override fun done(data: Any?) {
					// The loading flag is cleared before the UI-thread hop, even for responses
					// later discarded as stale.
					m_isLoading = false
					BaseTwsPlatform.invokeInUIThread {
						if (m_selectedIndustry == this.m_code) {
							m_recordList.clear()
							// Assumes data is a JSON string; any other type makes the cast or
							// parse throw.
							val jsonObject = JSONObject(data as String)
							m_noSettings = jsonObject.optBoolean(NO_SETTINGS)
							val companiesArray = jsonObject.optJSONArray(COMPANIES_ARRAY)
							if (companiesArray != null) {
								parseRecords(companiesArray)
							}
							quoteListFragment?.topImpactCompaniesReceived(m_recordList, m_noSettings)
						}
					}
				}

				override fun fail(data: String?) {
					m_isLoading = false
					BaseTwsPlatform.invokeInUIThread {
						if (m_selectedIndustry == this.m_code) {
							quoteListFragment?.topImpactCompaniesError()
						}
					}
				}
			}
			requestTopImpactCompanies(context, 0, callback)
		}
	}

	fun loadAdditionalTopImpactCompanies(context: Context, industry: String?, loadMoreListener: ImpactQuotesPredefinedFragment.ILoadMoreListener) {
		// Pages are fetched only for the current industry; for any other industry, the existing
		// list is echoed to the listener when nothing is loading.
		if (industry == m_selectedIndustry) {
			m_isLoading = true
			val callback: TopImpactCallback = object : TopImpactCallback(industry) {
				override fun done(data: Any?) {
					m_isLoading = false
					BaseTwsPlatform.invokeInUIThread {
						if (m_selectedIndustry == this.m_code) {
							val companiesArray = JSONObject(data as String).optJSONArray(COMPANIES_ARRAY)
							if (companiesArray != null) {
								// Appends to the existing records instead of clearing them, which
								// is how pages accumulate.
								parseRecords(companiesArray)
							}
							loadMoreListener.dataRefreshed(m_recordList)
						}
					}
				}

				override fun fail(data: String?) {
					m_isLoading = false
					BaseTwsPlatform.invokeInUIThread {
						if (m_selectedIndustry == this.m_code) {
							loadMoreListener.dataRefreshed(m_recordList)
						}
					}
				}
			}
			// The offset is the current list size, so with 20 records loaded the next page starts
			// at 20.
			requestTopImpactCompanies(context, m_recordList.size, callback)
		} else if (!m_isLoading) {
			loadMoreListener.dataRefreshed(m_recordList)
		}
	}

	/**
	 * Clearing first forces loadPopularImpactCompanies to refetch rather than deliver recent
	 * records that recordList may have copied into the shared list.
	 */
	fun swapRecentWithPopularCompanies() {
		m_recordList.clear()
		loadPopularImpactCompanies()
	}

	fun loadPopularImpactCompanies() {
		// The cached list counts as popular only when no industry is selected and the list is
		// non-empty.
		if (m_selectedIndustry == null && m_recordList.isNotEmpty()) {
			quoteListFragment?.popularImpactCompaniesReceived(m_recordList, m_selectedIndustry)
		} else {
			m_recordList.clear()
			m_selectedIndustry = null
			val requestMessage = TopVolumeMessage.createClientRequest()
			val callback = object : MostActiveCommand.MostActiveProcessor {
				override fun onInstrumentsReceivedSuccess(result: ArrayList<MostActiveSubscription.Instrument>) {
					BaseTwsPlatform.invokeInUIThread {
						m_recordList.clear()
						for (instrument in result) {
							// Each instrument's symbol, description and type are written into the
							// contract details of its shared record.
							val record = Control.instance().getRecord(ConidEx(instrument.conidEx))
							val details = record.getOrCreateContractDetails()
							details.underlying(instrument.symbol)
							details.description(instrument.description)
							details.secType(instrument.secType)
							m_recordList.add(record)
						}
						quoteListFragment?.popularImpactCompaniesReceived(m_recordList, m_selectedIndustry)
					}
				}

				override fun onInstrumentsReceivedFailure(errorMessage: String?) {
					m_isLoading = false
					BaseTwsPlatform.invokeInUIThread {
						quoteListFragment?.popularImpactCompaniesError(m_selectedIndustry)
					}
				}
			}
			Control.instance().sendMessage(requestMessage, MostActiveCommand(callback))
		}
	}

	fun parseRecords(companiesArray: JSONArray) {
		val numRecords = companiesArray.length()
		for (i in 0 until numRecords) {
			val record = companiesArray.optJSONObject(i)
			if (record != null) {
				// optInt yields 0 and optString yields an empty string when a key is missing, so
				// incomplete entries still produce records.
				val conidEx = ConidEx(record.optInt(CONID), null)
				val recordQ = Control.instance().getRecord(conidEx)
				recordQ.impactBackendSymbol(record.optString(SYMBOL))
				recordQ.impactBackendIndustry(record.optString(INDUSTRY))
				recordQ.impactBackendCompanyName(record.optString(COMPANY_NAME))
				recordQ.impactBackendAnalystRating(record.optString(ANALYST_RATING))
				m_recordList.add(recordQ)
			}
		}
	}

	fun requestTopImpactCompanies(context: Context, startWith: Int, callback: TopImpactCallback) {
		// Resolves the REST base URL first; if the lookup fails, it continues with a null URL so
		// the SSO step still runs.
		LinksCache.instance().requestLinks("rest_api", object : ILinksProcessor {
			override fun onLinks(links: Map<*, *>) {
				var restApi: String? = null
				val data = links["rest_api"] as List<LinkData>?
				if (S.isNotNull(data)) {
					// Only the first link's URL is used.
					restApi = data!![0]?.url()
				}
				requestTopImpactCompanies(context, startWith, callback, restApi)
			}

			override fun fail(s: String?) {
				requestTopImpactCompanies(context, startWith, callback, null)
			}
		})
	}

	fun requestTopImpactCompanies(context: Context, startWith: Int, callback: TopImpactCallback, restApi: String?) {
		// A callback code containing SIMILAR_TO selects the swap SSO callback; the account code is
		// null when Control has no account.
		RestWebAppSsoParamsMgr.requestOrGetSsoParams(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
				if (BaseUtils.notNull(callback.m_code).contains(TopImpactSwapSSOCallback.SIMILAR_TO)) {
					TopImpactSwapSSOCallback(Control.instance().account()?.accountCode(), restApi, callback, startWith)
				} else {
					TopImpactSSOCallback(Control.instance().account()?.accountCode(), restApi, callback, startWith)
				})
	}

	/**
	 * m_code holds the industry a request was made for, so callbacks can discard responses after
	 * the selection changes.
	 */
	abstract class TopImpactCallback(val m_code: String?) : ICallback
}
