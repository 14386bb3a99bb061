/*
 * Fetches a map of named URLs from a REST endpoint, adding one alias query parameter per requested
 * alias, and hands the result to the caller's callback. The request headers carry the build id, a
 * build type and, for white-labeled apps, a branding style. On success the callback gets the map,
 * then the update time and a sync flag are saved, then onDone is called. On failure the sync flag
 * is cleared and onRestFailed is called.
 */
package com.lannelor.shared.app

import com.lannelor.shared.persistent.Config

import connect.MiscUrls

import control.AllowedFeatures
import control.Control

import http.BaseHTTPRequestTask
import http.HTTPRequester

import org.json.JSONObject

import utils.BaseDeviceInfo
import utils.BaseUrlLogic
import utils.ICallback
import utils.S

object MiscUrlsAPI {
    @JvmStatic
    fun updateMiscUrls(callback: MiscUrls.IMiscUrlsCallback, vararg aliases: String) {
        val headers = HashMap<String, String>()
        headers["version"] = BaseDeviceInfo.instance().buildIdForExtSrv()
        // Global trader takes precedence over impact; any other build reports android.
        headers["buildType"] =
            if (AllowedFeatures.globalTrader()) "gt" else if (AllowedFeatures.impactNonGlobalTrader()) "impact" else "android"
        if (Control.whiteLabeled()) {
            headers["whiteBrandingStyle"] = "HandyKey"
        }

        val responseCallback = object : ICallback {
            override fun done(result: Any?) {
                // The response body arrives as bytes and is decoded with the platform default
                // charset.
                val result = result as ByteArray
                val res: String = String(result)
                if (S.extLogEnabled() || ADeviceInfo.isDailyOrDev()) {
                    S.log("MiscUrlsAPI.updateMiscUrls Misc urls updated: $res")
                }

                val json = JSONObject(res)

                // Every top-level key of the response object becomes one map entry, with its value
                // read as a string.
                val miscUrlsMap: Map<String, String> = json.keys().asSequence()
                    .map { key -> key to json.getString(key) }
                    .toMap()

                callback.onMiscUrls(miscUrlsMap)
                Config.INSTANCE.miscUrlsUpdateTime(System.currentTimeMillis())
                Config.INSTANCE.miscUrlsRestSync(true)
                callback.onDone()
            }

            override fun fail(reason: String?) {
                S.err("MiscUrlsAPI.updateMiscUrls failed to update Misc URLs. Reason: '$reason'")
                Config.INSTANCE.miscUrlsRestSync(false)
                callback.onRestFailed()
            }
        }

        val httpRequester = HTTPRequester.getInstance()
        val finalURL = StringBuilder("https://api.trading.example/tws.proxy/url-delivery/urls").apply {
            aliases.forEach { alias -> BaseUrlLogic.appendParam(this, "alias", alias) }
        }.toString()
        httpRequester.sendRequest(
            RestAPIAccessHTTPTask(
                httpRequester,
                finalURL,
                headers
            ), responseCallback
        )
    }

    /**
     * Only sets the logger name; it passes null for the base task's two middle arguments, so the
     * request is defined by url and headers.
     */
    class RestAPIAccessHTTPTask(
        requester: HTTPRequester,
        url: String,
        headers: Map<String, String>
    ) : BaseHTTPRequestTask(requester, url, null, null, headers) {
        override fun loggerName(): String = "MiscUrlAPI.RestAPIAccessHTTPTask"
    }
}
