/*
 * Keeps partition data in an in-memory map keyed by partition id and fetches it through an
 * SSO-authenticated REST call when no usable entry exists. getOrRequestIAPartitionData first asks
 * getValidCachedData, which evicts entries created before the latest daily cutoff from
 * getLastInvalidationDate. On a miss it builds the request URL and passes an
 * IAPartitionDataSSOCallback to RestWebAppSsoParamsMgr. When the response arrives, the callback
 * parses it, stores the entry and reports the data or a failure to the caller's callback.
 */
package com.lannelor.shared.activity.partitions.ia

import android.content.Context

import com.lannelor.shared.logos.BaseSSOAuthCallback
import com.lannelor.shared.logos.BaseSSOAuthHttpCallback
import com.lannelor.shared.logos.CallbackProxy
import com.connection.util.BaseUtils

import control.LinksCache

import cqe.BaseHttpCallback
import cqe.BaseHttpCallbackResult
import cqe.HttpRequestExecutorProvider

import java.util.Calendar
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

import ssoserver.RestWebAppSsoParamsMgr

import utils.ICallback
import utils.S

internal object IAPartitionDataManager {
    @JvmField
    val m_partitionDataCache = HashMap<String, CacheEntry>()
    const val REST_API_PATH: String = "tws.proxy/impact/model/"
    const val BASE_URL = "https://service.example/"
    const val CACHE_INVALIDATION_HOUR = 23

    /**
     * Returns the entry whatever its age; getValidCachedData is the variant that applies the daily
     * cutoff.
     */
    fun getCachedIAPartitionData(partitionId: String): IAPartitionData? {
        val cachedData = m_partitionDataCache.get(partitionId)
        return if (cachedData != null) cachedData.data else null
    }

    fun getOrRequestIAPartitionData(
        context: Context,
        partitionId: String,
        callback: ICallback
    ) {
        val cachedData = getValidCachedData(partitionId)
        if (cachedData != null) {
            callback.done(cachedData)
        } else {
            val restApiLink = LinksCache.instance().getSingleLinkFromCache("rest_api")
            // Falls back to BASE_URL when no "rest_api" link is cached or BaseUtils.isNotNull
            // rejects its url.
            val baseUrl = (if (restApiLink != null && BaseUtils.isNotNull(restApiLink.url()))
                restApiLink.url() else BASE_URL)

            val requestUrl = baseUrl + REST_API_PATH + partitionId
            val ssoCallback = IAPartitionDataSSOCallback(requestUrl, callback)

            S.log("Requesting IAPartitionData for $partitionId", true)
            RestWebAppSsoParamsMgr.requestOrGetSsoParams(
                context,
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                ssoCallback
            )
        }
    }

    fun getValidCachedData(partitionId: String): IAPartitionData? {
        val cachedData = m_partitionDataCache.get(partitionId)
        if (cachedData == null) {
            // no cached data for this partition
            return null
        }

        // A stale entry is removed here as a side effect, so the next call for this id goes to the
        // network.
        if (cachedData.isOutdated(getLastInvalidationDate())) {
            // data is outdated, clear it
            m_partitionDataCache.remove(partitionId)
            return null
        }

        return cachedData.data
    }

    fun resetCacheIfNeeded() {
        val invalidationDate = getLastInvalidationDate()
        // Unlike getValidCachedData, this sweeps every outdated entry at once rather than only the
        // requested id.
        m_partitionDataCache.entries.removeAll { (_, value) ->
            value.isOutdated(invalidationDate)
        }
    }

    /**
     * Returns the most recent 23:00 that is not in the future. At 10:00 today's 23:00 is still
     * ahead, so yesterday 23:00 is returned; at 23:30 today 23:00 is returned.
     */
    fun getLastInvalidationDate(): Date {
        val now = Calendar.getInstance()
        val invalidationTime = Calendar.getInstance()
        invalidationTime.set(Calendar.HOUR_OF_DAY, CACHE_INVALIDATION_HOUR)
        invalidationTime.set(Calendar.MINUTE, 0)
        invalidationTime.set(Calendar.SECOND, 0)
        invalidationTime.set(Calendar.MILLISECOND, 0)

        if (invalidationTime.after(now)) {
            // if current time is before invalidation hour, use yesterday's date
            invalidationTime.add(Calendar.DAY_OF_YEAR, -1)
        }

        return invalidationTime.getTime()
    }

    class IAPartitionDataSSOCallback internal constructor(
        url: String,
        callback: ICallback
    ) : BaseSSOAuthCallback(
        "IAPartitionDataRequest",
        url,
        null,
        null,
        CallbackProxy(callback),
        HttpRequestExecutorProvider.RequestType.IA_PARTITION
    ) {
        override fun createHttpCallback(callbackOfTheWholeRequest: ICallback): BaseHttpCallback? {
            return object : BaseSSOAuthHttpCallback(
                "IAPartitionDataSSOCallback",
                callbackOfTheWholeRequest,
                this@IAPartitionDataSSOCallback
            ) {
                override fun isDownloadRequest(): Boolean {
                    return true
                }

                override fun done(result: BaseHttpCallbackResult) {
                    // Runs the base handling before parsing, so it happens even when parsing later
                    // fails.
                    super.done(result)

                    try {
                        // The constructor parses the body with JSONObject and throws JSONException
                        // on malformed JSON; the catch turns that into a fail call.
                        val data = IAPartitionData(result.responseData())
                        val id = data.id
                        val cacheEntry = CacheEntry(Date(), data)
                        // optString yields an empty string when "id" is missing, so such responses
                        // all share one key.
                        m_partitionDataCache.put(id, cacheEntry)

                        m_callback.done(data)

                        S.log("Received JSON: " + result.responseData())
                    } catch (e: JSONException) {
                        m_callback.fail("Service response (" + result.responseData() + ") processing error: " + e.message)
                    }
                }
            }
        }
    }

    class IAPartitionData(
        jsonString: String,
        val json: JSONObject = JSONObject(jsonString),
        val id: String = json.optString("id"),
        val name: String = json.optString("name"),
        val description: String = json.optString("description"),
        val iconURL: String = json.optString("icon"),
        val url: String = json.optString("url"),
        val managerName: String = json.optString("managerName"),
        val fee: String = json.optString("fee"),
        val riskScore: String = json.optString("riskScore"),
        val positionCount: String = json.optString("position_count"),
        val lastRebalance: String = json.optString("rebalance"),
    ) {
        companion object {
            @JvmStatic
            @Throws(JSONException::class)
            fun createFromJSON(jsonString: String): IAPartitionData {
                return IAPartitionData(jsonString)
            }
        }
    }

    class CacheEntry(val creationDate: Date, val data: IAPartitionData) {
        fun isOutdated(invalidationDate: Date): Boolean {
            // Strictly before: an entry created exactly at the cutoff counts as fresh.
            return creationDate.before(invalidationDate)
        }
    }
}
