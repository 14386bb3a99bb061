/*
 * Loads A/B feature values for impact builds from a REST service into an in-memory map, backed by
 * the raw response saved in Config. requestFeaturesIfNeeded first merges the saved response into
 * the map. It then either answers the callback at once or, when the last check is more than a day
 * old, queues a worker task that sends the request. The pending flag, saved flag and listener list
 * from AbFeatures let callbacks that arrive during a request wait for the same response.
 * notifyListeners releases them on success and on failure.
 */
package com.lannelor.shared.app

import com.lannelor.shared.activity.login.LanguageManager
import com.lannelor.shared.persistent.Config
import com.connection.util.BaseUtils

import control.AllowedFeatures
import control.AppServiceType
import control.AppType

import http.BaseHTTPRequestTask
import http.HTTPRequester

import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

import utils.AbFeatures
import utils.BaseDeviceInfo
import utils.FeaturesHelper
import utils.ICallback

object RestFeaturesHelper : AbFeatures("RestFeaturesHelper->") {
    private val ONE_DAY = TimeUnit.DAYS.toMillis(1)
    private val ISO_DATE_TIME = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Filled from the saved Config response and from each successful HTTP response; entries are
     * only added or replaced, and only cleanupConfigSate removes them.
     */
    private val m_featuresMap = ConcurrentHashMap<String, String>()

    /**
     * Loads impact A/B features and returns them to callback
     */
    override fun requestFeaturesIfNeeded(callback: FeaturesHelper.IFeatureCallback) {
        if (!AllowedFeatures.impactBuild()) {
            callback.onReceiveData()
            return
        }

        loadFeaturesFromConfig()

        // A check time of 0, written after a failed request or a cleanup, always passes this test,
        // so the next call requests again.
        if ((System.currentTimeMillis() - Config.INSTANCE.impactWelcomeAbFeatureCheckTime()) > ONE_DAY) {
            AWorker.instance()?.addTask { performRequestFeatures(callback) }
        } else {
            callback.onReceiveData()
        }
    }

    private fun performRequestFeatures(callback: FeaturesHelper.IFeatureCallback) {
        try {
            // Starts a new request with this callback as a listener; if a request is already
            // pending, the callback only joins its listeners.
            if (shouldRequestFeatures()) {
                requestPending().set(true)
                addListener(callback)
                doHttpRequest()
            } else if (requestPending().get()) {
                logger().log("Adding AB features listener for pending request", true)
                addListener(callback)
            }

            // When features were saved earlier, the callback is answered now from them, even if it
            // was also added as a listener above.
            if (featuresSaved()) {
                logger().log("Returning saved AB features", true)
                callback.onReceiveData()
            }
            // if request is async, callback will be called when request completes
        } catch (e: Throwable) {
            logger().err("Failed.", e)
            callback.onReceiveData()
            cleanupConfigSate()
        }
    }

    private val m_resApiCallBack = object : ICallback {
        override fun done(bs: Any?) {
            val bs = bs as ByteArray?
            val res: String? = bs?.let { String(it, Charset.defaultCharset()) }
            logger().log("received A/B features (raw):" + (res ?: "Null"), true)
            res?.let {
                // An empty parse result leaves the map and check time untouched, yet the raw text
                // is still saved and featuresSaved is set.
                val parsedResponse: Map<String, String> = parseAbFeaturesResponse(it)
                if (!BaseUtils.isNull(parsedResponse)) {
                    m_featuresMap.putAll(parsedResponse)
                    Config.INSTANCE.impactWelcomeAbFeatureCheckTime(System.currentTimeMillis())

                    logger().log("received A/B features (parsed):")
                    parsedResponse.forEach { entry -> (logger().log("\t" + entry.key + " = " + entry.value)) }
                }

                requestPending().set(false)
                Config.INSTANCE.abFeatures(it)
                featuresSaved(true)
            }
            notifyListeners(true)
        }

        override fun fail(reason: String?) {
            logger().err("Failed to load AB features, reason: $reason")
            requestPending().set(false)
            // Zeroing the check time puts the next requestFeaturesIfNeeded call outside the
            // one-day window, so it retries.
            Config.INSTANCE.impactWelcomeAbFeatureCheckTime(0)
            notifyListeners(true)
        }
    }

    @Throws(JSONException::class)
    fun doHttpRequest() {
        // The path depends on whether Config reports a public network.
        val ur = "https://api.trading.example" + if (Config.INSTANCE.isPublicNetwork()) "/tws.proxy/abtesting2/features" else "/public/abtesting/features"
        val payLoad = createPayLoad()
        // Kotlin encodes in UTF-8 here, so Content-Length is the UTF-8 byte count, which exceeds
        // the character count for non-ASCII text.
        val byteArray: ByteArray = payLoad.toByteArray()

        val headers: Map<String, String> = mapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            "User-Agent" to "Mozilla/5.0",
            "Content-Length" to byteArray.size.toString()
        )
        logger().log("requestABFeatures: $ur->$payLoad", true)
        val requester = HTTPRequester.getInstance()
        requester.sendRequest(
            BaseHTTPRequestTask(
                requester, ur, payLoad, headers, null
            ), m_resApiCallBack
        )
    }

    @Throws(JSONException::class)
    fun createPayLoad(): String {
        val currentLocale = LanguageManager.getCurrentLocale()
        return JSONObject().apply {
            put("type", "featuresMsg")
            // The pattern appends a literal 'Z', and the formatter uses the UTC time zone.
            put("datetime", ISO_DATE_TIME.format(Date()))
            put("context", JSONObject().apply {
                put("applicationId", AppType.currentApp().nameForExternalService(AppServiceType.AB_FEATURE_REST))
                put("userId", Config.INSTANCE.adid())
            })
            put("applicationFilters", JSONObject().apply {
                put("language", currentLocale.language)
                put("country", getCountry(currentLocale))
                put("buildVersion", BaseDeviceInfo.instance().buildIdForExtSrv())
            })
        }.toString()
    }

    fun parseAbFeaturesResponse(response: String): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        try {
            // Expects the features under context.features: for {"context":{"features":{"a":"1"}}}
            // the result is {a=1}. Any failure is logged, and whatever was read before it is
            // returned, possibly an empty map.
            val features = JSONObject(response)
                .getJSONObject("context")
                .getJSONObject("features")
            for (key in features.keys()) {
                val value = features.getString(key)
                map[key] = value
            }
        } catch (e: Throwable) {
            logger().err("Failed to parse $response", e)
        }
        return map
    }

    fun loadFeaturesFromConfig() {
        val stringFromConfig = Config.INSTANCE.abFeatures()
        // Saved text is parsed the same way as a fresh response and merged over the map.
        if (!BaseUtils.isNull(stringFromConfig)) {
            val parseAbFeaturesResponse = parseAbFeaturesResponse(stringFromConfig!!)
            if (!BaseUtils.isNull(parseAbFeaturesResponse)) {
                m_featuresMap.putAll(parseAbFeaturesResponse)
            }
        }
    }

    fun getCountry(locale: Locale): String {
        return try {
            // isO3Country throws when the country has no three-letter code, and USA is used then;
            // an empty country gives an empty string.
            locale.isO3Country
        } catch (e: Exception) {
            logger().warning(e.toString())
            "USA"
        }
    }

    /**
     * Clearing both the saved response and the check time means the next requestFeaturesIfNeeded
     * starts with an empty map and sends a request.
     */
    fun cleanupConfigSate() {
        Config.INSTANCE.abFeatures("")
        Config.INSTANCE.impactWelcomeAbFeatureCheckTime(0)
        m_featuresMap.clear()
        featuresSaved(false)
        clearListeners()
    }

}
