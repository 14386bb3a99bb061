/*
 * Keeps the customer effort score question configurations fetched from the server, keyed by their
 * ccid, together with which triggers have already been shown in this session.
 * requestConfigurations empties the map and refills it asynchronously on the UI thread, so
 * showForKey answers false until the response arrives. A caller should check showForKey, display
 * the question and then call markAsShown. createRequestBody is also used by the web-app URL logic
 * to embed the stored configuration. The navigation survey keeps its own session clock and screen
 * counter, and cleanup resets everything.
 */
package com.lannelor.impact.customereffortscore

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.lannelor.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet
import com.lannelor.shared.activity.login.LanguageManager
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.web.ImpactRemoteAPI

import control.AllowedFeatures
import control.LoginTelemetryManager

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import ssoserver.RestWebAppSsoParamsMgr

import utils.BaseDeviceInfo
import utils.ICallback
import utils.S
import utils.iterator

/**
 * An object to handle all configurations for (CES) service.
 */
object CesConfigurationManager {
    /**
     * Configurations keyed by ccid; emptied at the start of every fetch and filled only by a
     * successful response.
     */
    private val m_configurations = LinkedHashMap<String, JSONObject>()
    /**
     * Triggers already shown; not touched by requestConfigurations, so a refetch does not bring
     * back a question that was already shown.
     */
    private val m_shown = LinkedHashMap<String, Boolean>()
    /**
     * Time of the first navigation check in milliseconds; -1 means that no check has happened yet.
     */
    private var m_sessionStart: Long = -1L
    private var m_visitedScreens: Int = 0

    fun requestConfigurations(context: Context) {
        // Cleared before the request, so after a failed fetch no trigger qualifies until the next
        // successful fetch.
        m_configurations.clear()

        if (RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed) {
            ImpactRemoteAPI.fetchCESConfiguration(context, createRequestBody().toString(), object : ICallback {
                override fun done(data: Any?) {
                    // The response is expected to be a JSONArray of objects, each with a "ccid"
                    // string.
                    val result = data as JSONArray
                    // The map is written on the UI thread, the same thread as the readers that
                    // show the bottom sheets.
                    BaseTwsPlatform.invokeInUIThread {
                        if (S.extLogEnabled()) {
                            S.log("CES configuration response: $result", true)
                        }
                        for (backElement in result) {
                            val responseJSON = backElement
                            // A duplicate ccid replaces the earlier object while keeping its
                            // original position in the map.
                            m_configurations[responseJSON.getString("ccid")] = responseJSON
                        }
                    }
                }

                override fun fail(errMessage: String?) {
                    S.err("Customer effort score configuration fetch failed. Reason: ${errMessage ?: ""}")
                }
            })
        }
    }

    fun createRequestBody(ccid: String? = null): JSONObject {
        val body = JSONObject()
        body.put("sstm", System.currentTimeMillis())
        body.put("lang", LanguageManager.getCurrentAppLang())
        body.put("device", LoginTelemetryManager.deviceName())
        body.put("version", BaseDeviceInfo.instance().buildId())

        // attach the stored configuration for the given id
        ccid?.let {
            // A missing id makes getConfigurationById return null, and org.json's put with a null
            // value removes the key, so the body is then sent without "cesConfig".
            body.put("cesConfig", getConfigurationById(it))
        }

        return body
    }

    fun cleanup() {
        m_configurations.clear()
        m_shown.clear()
        m_sessionStart = -1L
        m_visitedScreens = 0
    }

    /**
     * the question should be shown only if the trigger key exists in the configuration and not been shown before
     */
    fun showForKey(trigger: String): Boolean {
        // For example, after a fetch returns ccid "A", showForKey("A") is true until
        // markAsShown("A") runs, and it stays false after later refetches until cleanup.
        return m_configurations.containsKey(trigger) && !m_shown.containsKey(trigger)
    }

    fun markAsShown(trigger: String) {
        m_shown[trigger] = true
    }

    fun getConfigurationById(configId: String): JSONObject? = m_configurations[configId]

    //***************************************** Navigation Customer Effort Score *****************************************//

    fun displayNavigationCESIfNeeded(manager: FragmentManager) {
        // Because of the short-circuit, impact builds never call isNavigationCesRequestsMet, so
        // their screens are not counted.
        if (AllowedFeatures.impactBuild().not() && isNavigationCesRequestsMet()) {
            BaseCustomerEffortScoreBottomSheet.showIfTriggerMatches(
                "593637324",
                manager
            )
        }
    }

    /**
     * Each call counts as one visited screen and starts the session clock on the first call, so it
     * should be called once per screen visit.
     */
    fun isNavigationCesRequestsMet(): Boolean {
        val timeNow = Calendar.getInstance().timeInMillis
        if (m_sessionStart < 0L) {
            m_sessionStart = timeNow
        }
        m_visitedScreens += 1

        // For example, with the first call at time 0 and the 8th call at 300000 ms, the session is
        // 300000 ms long and the count is 8, so the result is true. The same 8th call at 200000 ms
        // gives false, and the check is repeated on the next screen.
        val isLongSession = timeNow - m_sessionStart > 240000L // Session is longer than 4 minutes.
        val enoughActivity = m_visitedScreens >= 8 // At least 8 screens visited.

        return isLongSession && enoughActivity
    }

    @Suppress("unused")
    @Throws(JSONException::class)
    fun injectMockDataForTesting() {
        // Each entry is keyed by the same ccid that appears inside its JSON. The third key matches
        // the trigger used by displayNavigationCESIfNeeded.
        m_configurations["367669969"] =
            JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"place_an_order\",\"text\":\"It was easy to place an order.\"},\"aq\":\"MAX 3\",\"ccid\":\"367669969\"}")

        m_configurations["367669982"] =
            JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"add_scanner_to_watchlist\",\"text\":\"It was easy to add a new scanner to my watchlist.\"},\"aq\":\"MAX 3\",\"ccid\":\"367669982\"}")

        //Navigation CES phase_3
        m_configurations["593637324"] =
            JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"nav_phase_3\",\"text\":\"It was easy to find this - phase_3.\"},\"aq\":\"MAX 3\",\"ccid\":\"593637324\"}")
    }
}
