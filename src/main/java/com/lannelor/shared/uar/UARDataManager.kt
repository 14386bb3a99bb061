package com.lannelor.shared.uar

import android.content.Context

import com.lannelor.shared.web.ImpactRemoteAPI
import com.connection.util.BaseUtils

import control.Control
import control.LinksCache

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import links.ILinksProcessor
import links.LinkData
import links.LinkType
import links.LinksDescriptor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import utils.BaseUrlLogic
import utils.ICallback
import utils.S

/**
 * A helper class for managing UAR data from the API.
 */
object UARDataManager {

    /**
     * Stored copy of the [UARResponse] if we have one, not necessarily the latest.
     */
    private var uarResponse: UARResponse? = null

    /**
     * Flag indicating whether we have received a response or an error from the server.
     */
    private val responseReceived = AtomicBoolean(false)

    /**
     * A thread safe list of callbacks to invoke when we receive a response.
     */
    private val callbacks = CopyOnWriteArrayList<ICallback>()

    /**
     * A helper method that requests links from [LinksCache], first waiting for UAR response if applicable
     * and returns them to the given [ILinksProcessor].
     */
    fun getOrRequestLinks(linkType: String, linkProcessor: ILinksProcessor) {
        if (isUarProcessingAllowed(linkType)) {
            getOrWaitUAR(object : ICallback {
                override fun done(obj: Any?) {
                    // May be the stored fallback response. Filtering with a null or unsuccessful
                    // one removes all links of this type.
                    val response = obj as UARResponse?

                    LinksCache.instance().requestLinks(
                        linkType,
                        true,
                        object : ILinksProcessor {
                            override fun onLinks(linksMap: MutableMap<Any?, Any?>) {
                                // A missing entry is passed on unchanged; only a present list is
                                // replaced by its filtered copy.
                                val links = linksMap[linkType] as List<LinkData>?
                                if (S.isNotNull(links)) {
                                    val filteredLinks = removeWhiteBrandRestrictedLinks(links!!, response)
                                    linksMap[linkType] = filteredLinks
                                }
                                linkProcessor.onLinks(linksMap)
                            }

                            override fun fail(error: String) {
                                linkProcessor.fail(error)
                            }
                        }
                    )
                }

                override fun fail(error: String) {
                    // The caller's processor is told about this failure.
                    S.err("UARDataManager: failed to getOrRequestLinks. Reason: $error")
                    linkProcessor.fail(error)
                }
            })
        } else {
            // Without UAR processing the links are requested directly, with no waiting and no
            // filtering.
            LinksCache.instance().requestLinks(linkType, linkProcessor)
        }
    }

    fun getCachedLinks(linkType: String): List<LinkData>? {
        val map = LinksCache.instance().cache()
        val links = map[linkType] as List<LinkData>?

        if (!links.isNullOrEmpty()) {
            // The first entry's success flag and subtype decide filtering for the whole list. An
            // unsuccessful or empty list is returned as is.
            val linkData = links[0]
            if (linkData.isSuccess) {
                val linkSubType = linkData.subType()
                return if (isUarProcessingAllowed(linkSubType)) {
                    // Uses whatever response is stored now without waiting, so before any response
                    // arrives the empty list from the filter is returned.
                    removeWhiteBrandRestrictedLinks(links, uarResponse)
                } else {
                    links
                }
            }
        }

        return links
    }

    /**
     * A helper method that returns the UARResponse via the given [ICallback]. If there is no current response,
     * we wait until we receive a response, in which case the [ICallback] is called then. Successful response, failed response, or timeout
     * all considered the response.
     */
    fun getOrWaitUAR(callback: ICallback) {
        // The check and the enqueue happen under the same lock cleanUp takes, so a reset cannot
        // slip between reading the flag and adding the callback.
        synchronized(responseReceived) {
            if (!responseReceived.get()) {
                callbacks.add(callback)
                return
            }
        }
        // Reached only after a result was recorded; uarResponse may still be null here when no
        // response was ever parsed.
        callback.done(uarResponse)
    }

    /**
     * Method for checking whether the user has a particular permission by looking up the cached UAR response.
     * If it exists and does not have the given [UserAccessRight], it returns false, true otherwise.
     */
    fun checkPermission(userAccessRight: UserAccessRight): Boolean {
        val response = uarResponse
        // With no stored response every right is treated as granted, for example before init or
        // after cleanUp.
        return response == null || response.userAccessRights.contains(userAccessRight)
    }

    /**
     * Check whether the cached UAR response grants any of the account management permissions.
     * Returns true when no UAR response is cached.
     */
    fun isAccountManagementAvailable(): Boolean {
        val response = uarResponse
        if (response != null) {
            // True if at least one held right is in the account management set. A response with no
            // rights gives false.
            return response.userAccessRights.any { UserAccessRight.ACCOUNT_MANAGEMENT_PERMISSIONS.contains(it) }
        }
        // If we don't have rights loaded but this is called, show the UI.
        return true
    }

    /**
     * Schedules a task that processes the UAR request timeout.
     */
    private fun runTimeoutTask() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                processFail("User Access Rights request timed out.")
                timer.cancel()
            }
        }, 2000) // check 2 seconds after processing the request. So we have an upper limit on when we can continue using cached data.
    }

    /**
     * A helper method for parsing UAR JSON response into a list of [UserAccessRight] objects.
     */
    fun parseUserAccessRights(userAccessRightsArray: JSONArray?): List<UserAccessRight> {
        val accessRights = mutableListOf<UserAccessRight>()

        if (userAccessRightsArray != null) {
            val count = userAccessRightsArray.length()
            if (count > 0) {
                for (i in 0 until count) {
                    // getJSONObject throws JSONException if an element is not an object. Codes
                    // that getByKey does not recognise are skipped, so the list can be shorter
                    // than the array.
                    val rightCode = userAccessRightsArray.getJSONObject(i).optString("rightCode")
                    val accessRight = UserAccessRight.getByKey(rightCode)
                    if (accessRight != null) {
                        accessRights.add(accessRight)
                    }
                }
            }
        }

        return accessRights
    }

    private fun isUarProcessingAllowed(linkType: String): Boolean {
        // All three must hold: the feature is allowed, the app is white labeled, and the link type
        // is marked as UAR applicable.
        return Control.instance().allowedFeatures().allowUarLinksProcessing() &&
                Control.whiteLabeled() &&
                linkTypeRequiresUarProcessing(linkType)
    }

    /**
     * Small helper method that checks whether this [LinkType] needs UAR processing.
     */
    private fun linkTypeRequiresUarProcessing(linkType: String): Boolean {
        val type = LinkType.getByLinkType(linkType)
        // Unknown link types are never UAR processed.
        return type != null && type.isUarApplicable
    }

    /**
     * A helper method for removing restricted white brand items from a list of links.
     * It compares the given [UARResponse] to the
     * [links.LinksDescriptor] to check whether this link requires a specific [UserAccessRight].
     * If so, it checks that the item is present in the user's UAR response and removes it if not.
     */
    private fun removeWhiteBrandRestrictedLinks(list: List<LinkData>?, response: UARResponse?): List<LinkData> {
        // When the response is missing, unsuccessful or grants no rights, this returns an empty
        // list, so every link is hidden rather than shown unfiltered.
        if (list != null && response != null && response.isSuccess && response.userAccessRights.isNotEmpty()) {
            return list.filter {
                val linkDescriptor = LinksDescriptor.getByLinkKey(it.id())
                // A link with no descriptor is dropped. A descriptor with no required right keeps
                // the link; otherwise the user must hold that right.
                linkDescriptor != null && (linkDescriptor.uar() == null || response.userAccessRights.contains(linkDescriptor.uar()))
            }.toMutableList()
        }

        return mutableListOf()
    }

    private fun saveUARResponse(response: UARResponse) {
        val userPersistentStorage = com.lannelor.shared.persistent.UserPersistentStorage.instance()
        userPersistentStorage?.let {
            // TODO: rather than all or nothing way, get a bitfield of which sections have updated
            // since last call and can skip processing those that match last call

            // TODO: also figure out how to handle this if myaccount.init is true. Does it matter?
            it.userAccessRightsData(response.jsonString)
        }
    }

    /**
     * Initiate requesting UAR data.
     */
    fun init(context: Context) {
        // Outside white-labeled builds with the feature allowed, nothing is requested and the flag
        // stays false.
        if (Control.instance().allowedFeatures().allowUarLinksProcessing() && Control.whiteLabeled()) {
            val jsonString = com.lannelor.shared.persistent.UserPersistentStorage.instance()?.userAccessRightsData()

            if (BaseUtils.isNotNull(jsonString)) {
                // Loaded before the network request so processFail has a stored response to fall
                // back on if the request fails or times out.
                uarResponse = UARResponse(jsonString)
            }

            // Without a user name no request or timeout is started, so getOrWaitUAR callers stay
            // queued until a later init.
            if (BaseUtils.isNotNull(BaseUrlLogic.userName())) {
                // Response is marked as received when success or fail occurs in processing, or timeout task runs.
                responseReceived.set(false)

                // Started before the request, so callers waiting in getOrWaitUAR are released
                // after at most 2000 ms even if the API never calls back.
                runTimeoutTask()

                // request UAR from ImpactRemoteAPI
                ImpactRemoteAPI.requestUAR(context, object : ICallback {
                    override fun done(o: Any?) {
                        val jsonString = o as String?

                        try {
                            // Throws JSONException on malformed text, which is routed to
                            // processFail below. A null string gives a response with isSuccess
                            // false and no rights.
                            val response = UARResponse(jsonString)
                            if (!response.isSuccess && uarResponse != null) {
                                // Keep the stored response as the fallback rather than replacing it.
                                processFail("Service response ($jsonString) was not successful.")
                                return
                            }
                            uarResponse = response
                            // Waiting callbacks are served before the response is persisted.
                            processSuccess(response)
                            saveUARResponse(response)

                            // Log json from API when full logging is enabled
                            if (Control.logAll()) {
                                S.log("Received UAR JSON: $jsonString", true)
                            }

                        } catch (e: JSONException) {
                            processFail("Service response ($jsonString) processing error: ${e.message}")
                        }
                    }

                    override fun fail(error: String) {
                        processFail("UARDataManager: failed to get UAR data from the API. Reason: $error")
                    }
                })
            }
        }
    }

    /**
     * A helper method for marking the UAR response as received, then iterate the queued callbacks from [getOrWaitUAR] if any,
     * triggering them and passing in the [UARResponse].
     */
    private fun processSuccess(response: UARResponse?) {
        // Only the first of success, failure or timeout gets past this compareAndSet, so queued
        // callbacks are invoked exactly once per request cycle. A later timeout after a success
        // does nothing.
        if (synchronized(responseReceived) { responseReceived.compareAndSet(false, true) }) {
            // mark as received, so any post init requests run immediately
            // clear the queued callbacks and trigger them with the response
            for (callback in callbacks) {
                callback.done(response)
            }
            callbacks.clear()
        }
    }

    /**
     * A helper method for marking the UAR response as received, then iterate the queued callbacks from [getOrWaitUAR] if any,
     * triggering them with the stored [UARResponse] if there is one, or with the failure otherwise.
     */
    private fun processFail(error: String) {
        // Shares the same once-only gate as processSuccess. The timer's call lands here when the
        // API has not answered within 2 seconds, and an API reply arriving afterwards then changes
        // nothing for already-served callers.
        if (synchronized(responseReceived) { responseReceived.compareAndSet(false, true) }) {
            // mark as received, so any post init requests run immediately

            // Just in case the API failed, we fall to using any stored UAR data from a previous successful request
            if (uarResponse != null) {
                // clear the queued callbacks and trigger them with the cached response
                for (callback in callbacks) {
                    callback.done(uarResponse)
                }
                callbacks.clear()

                // If we reach here, there was an error in the UAR request but we have cached UAR data.
                S.err("UARDataManager: requesting UAR failed. Using stored UAR Response.")
                S.err(error)
            } else {
                // If we reach here, we were unable to load the UAR response from the API, and we
                // don't have a previous successfully loaded response to use as a fallback.
                // Proceeding with fail
                S.err("UARDataManager: requesting UAR failed. No stored UAR response. Proceeding with fail.")

                // clear the queued callbacks and trigger them with the fail
                for (callback in callbacks) {
                    callback.fail(error)
                }
                callbacks.clear()
            }
        }
    }

    /**
     * Clean up after a logout by clearing any internal data built from the UAR JSON responses.
     */
    fun cleanUp() {
        // Resets the flag so the next init waits again. Callbacks still queued are dropped without
        // being invoked.
        synchronized(responseReceived) {
            // Clear internal data
            responseReceived.set(false)
            callbacks.clear()
            uarResponse = null
        }
    }

    /**
     * Class for parsing and holding UAR JSON feed from the API.
     */
    class UARResponse(
        jsonString: String?,
        val json: JSONObject? = if (jsonString != null) JSONObject(jsonString) else null,
        val isSuccess: Boolean = json?.optBoolean("success") ?: false,
        val payload: JSONObject? = json?.optJSONObject("payload"),
        val user: JSONObject? = payload?.optJSONObject("user"),
        userAccessRightsArray: JSONArray? = user?.optJSONArray("userHasAccessRights"),
        val userAccessRights: List<UserAccessRight> = parseUserAccessRights(userAccessRightsArray),
    ) {
        /**
         * Kept as a property so saveUARResponse can persist the exact received text.
         */
        val jsonString: String? = jsonString
    }

}
