/*
 * Fetches carbon offset data over REST and parses the JSON replies into small model classes. Each
 * public request asks LinksCache for the "rest_api" links and hands over a processor that carries
 * the arguments. The internal send methods take a resolved base link, append a path and query, and
 * start an SSO-authenticated request through RestWebAppSsoParamsMgr. Each SSO callback builds the
 * matching HTTP callback for its reply. The models read every field with opt* calls, so absent
 * fields become defaults instead of throwing.
 */
package com.lannelor.shared.carbonoffsets

import android.content.Context
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.logos.BaseSSOAuthCallback
import com.lannelor.shared.logos.CallbackProxy
import control.LinksCache
import cqe.BaseHttpCallback
import cqe.HttpRequestExecutorProvider
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.ICallback
import java.util.Date

/**
 * Carbon offsets REST requests: each first resolves the "rest_api" link, then sends an SSO
 * authenticated request whose parsed response reaches the caller's callback.
 */
object CarbonOffsetsDataManager {
    /**
     * The paths have no leading slash and are appended directly after the link, so the link must
     * supply the separator.
     */
    private const val ACTIVITY_SUMMARY_PATH = "tws.proxy/impact/carbon/summary"
    private const val LIBRARY_PATH = "tws.proxy/impact/carbon/library"
    private const val TRANSACTIONS_PATH = "tws.proxy/impact/carbon/transactions"

    fun requestActivitySummary(context: Context, account: String, year: Int, callback: ICallback) {
        LinksCache.instance().requestLinks("rest_api", ActivitySummaryLinksProcessor(context, account, year, callback))
    }

    fun requestLibrary(context: Context, account: String, callback: ICallback) {
        LinksCache.instance().requestLinks("rest_api", LibraryLinksProcessor(context, account, callback))
    }

    fun requestTransactionHistory(context: Context, account: String, callback: ICallback) {
        LinksCache.instance().requestLinks("rest_api", TransactionHistoryLinksProcessor(context, account, callback))
    }

    /**
     * Account and year are inserted unencoded. For account "A1" the query becomes
     * "?acctId=A1&year=" followed by the year number.
     */
    internal fun sendActivitySummaryRequest(link: String, context: Context, account: String, year: Int, callback: ICallback) {
        requestSso(context, CarbonActivitySummarySSOCallback("$link$ACTIVITY_SUMMARY_PATH?acctId=$account&year=$year", callback))
    }

    internal fun sendLibraryRequest(link: String, context: Context, account: String, callback: ICallback) {
        requestSso(context, CarbonLibrarySSOCallback("$link$LIBRARY_PATH?acctId=$account", callback))
    }

    internal fun sendTransactionHistoryRequest(link: String, context: Context, account: String, callback: ICallback) {
        requestSso(context, TransactionHistorySSOCallback("$link$TRANSACTIONS_PATH?acctId=$account", callback))
    }

    /**
     * All three requests use the same web-app SSO type; the SSO callback then issues the HTTP
     * request.
     */
    private fun requestSso(context: Context, ssoCallback: BaseSSOAuthCallback) {
        RestWebAppSsoParamsMgr.requestOrGetSsoParams(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, ssoCallback)
    }

    /**
     * The caller's callback is wrapped in a CallbackProxy and tagged with RequestType.CARBON.
     * createHttpCallback passes this SSO callback on to the reply handler it builds.
     */
    class CarbonActivitySummarySSOCallback(url: String, callback: ICallback) :
        BaseSSOAuthCallback("CarbonActivitySummaryRequest", url, null, null, CallbackProxy(callback), HttpRequestExecutorProvider.RequestType.CARBON) {
        override fun createHttpCallback(callback: ICallback): BaseHttpCallback = ActivitySummaryHttpCallback(callback, this)
    }

    class CarbonLibrarySSOCallback(url: String, callback: ICallback) :
        BaseSSOAuthCallback("CarbonLibraryRequest", url, null, null, CallbackProxy(callback), HttpRequestExecutorProvider.RequestType.CARBON) {
        override fun createHttpCallback(callback: ICallback): BaseHttpCallback = LibraryHttpCallback(callback, this)
    }

    class TransactionHistorySSOCallback(url: String, callback: ICallback) :
        BaseSSOAuthCallback("TransactionHistoryRequest", url, null, null, CallbackProxy(callback), HttpRequestExecutorProvider.RequestType.CARBON) {
        override fun createHttpCallback(callback: ICallback): BaseHttpCallback = TransactionHistoryHttpCallback(callback, this)
    }

    /**
     * Tons offset in the requested year; NaN when the server sends none.
     */
    class ActivitySummary(jsonString: String) {
        val json = JSONObject(jsonString)
        /**
         * optDouble gives NaN when the key is absent or not numeric.
         */
        val amountTons: Double = json.optDouble("amountTons")
    }

    /**
     * The offset categories, keyed by category code.
     */
    class CarbonLibrary(jsonString: String) {
        val json = JSONObject(jsonString)
        val categories: Map<String, Category>

        init {
            val map = HashMap<String, Category>()
            val array = json.optJSONArray("categories")
            // When "categories" is absent the range is empty, so array!! is reached only when the
            // array exists.
            for (i in 0 until (array?.length() ?: 0)) {
                val category = Category(array!!.getJSONObject(i))
                // Categories sharing a code overwrite each other, so the last one wins. A missing
                // "category" gives the key "".
                map[category.code] = category
            }
            categories = map
        }
    }

    /**
     * categoryShortNameId is the string resource named by "shortName"; null when the app has no
     * such string.
     */
    class Category(json: JSONObject) {
        val code: String = json.optString("category")
        val amountTons: Double = json.optDouble("amountTons")
        val categoryShortNameId: Int? = json.optString("shortName").let { name ->
            val app = SharedFactory.getTwsApp().instance()
            // getIdentifier returns 0 for an unknown name. For example, shortName "X" with no
            // string resource "X" gives 0 and then null, and an empty name skips the lookup.
            val id = if (name.isEmpty()) 0 else app.resources.getIdentifier(name, "string", app.packageName)
            if (id != 0) id else null
        }
    }

    class Transaction(val json: JSONObject) {
        /**
         * Lets a single transaction be built from raw text as well as from an element of the
         * response array.
         */
        constructor(jsonString: String) : this(JSONObject(jsonString))

        val category: String = json.optString("category")
        /**
         * The null fallback makes absent text fields null rather than empty strings.
         */
        val retailRequestState: String? = json.optString("retailRequestState", null)
        val amountTons: Double = json.optDouble("amountTons")
        /**
         * Read as epoch milliseconds; a missing value gives 0, the start of the epoch.
         */
        val retailRequestCreationDate = Date(json.optLong("retailRequestCreationDate"))
        val priceWithCurrency: String? = json.optString("priceWithCurrency", null)
        val commissionWithCurrency: String? = json.optString("commissionWithCurrency", null)
        val totalCashWithCurrency: String? = json.optString("totalCashWithCurrency", null)
        val totalCostWithCurrency: String? = json.optString("totalCostWithCurrency", null)
    }

    /**
     * The transactions as sent, or the error the server reports instead.
     */
    class TransactionsResponse(jsonString: String) {
        val json = JSONObject(jsonString)
        /**
         * These two stay null when the reply carries no error keys.
         */
        val errorCode: String? = json.optString("errorCode", null)
        val errorMessage: String? = json.optString("errorMessage", null)
        /**
         * The list keeps the server's order and is empty when "transactions" is absent.
         */
        val transactions: List<Transaction> = json.optJSONArray("transactions").let { array ->
            (0 until (array?.length() ?: 0)).map { Transaction(array!!.getJSONObject(it)) }
        }
    }
}
