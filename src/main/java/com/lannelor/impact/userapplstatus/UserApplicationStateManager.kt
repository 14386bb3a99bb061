/*
 * Tracks the user's account-application status and decides when to show a bottom sheet about it.
 * requestOrSetUserState either starts one remote status request or, when only the plus-pend
 * feature is allowed, sets IN_PROGRESS directly. Both paths go through userState, which marks the
 * request DONE and may swap in a debug-simulated state, and then through showBottomSheetDialog,
 * which moves to the UI thread and opens the sheet on the top activity if allowed. The shared
 * singleton holds the current state, a request flag and a dialogShown flag. Each
 * UserApplicationState value supplies the sheet's message, caption, hint, action and
 * cancellability.
 */
package com.lannelor.impact.userapplstatus

import android.app.Activity
import android.text.Html
import android.text.Spanned

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.shared.R
import com.lannelor.shared.activity.alerts.AlertsDialogFactory
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.web.ImpactRemoteAPI
import com.connection.util.BaseUtils

import control.AllowedFeatures
import control.Control

import cqe.CQEManager

import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.stream.Collectors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import ssoserver.SsoAction

import utils.ICallback
import utils.NamedLogger

class UserApplicationStateManager {

    /**
     * Replaced as a whole by userState on every result; reset also puts a fresh instance here.
     */
    var userStateAndData = UserApplicationStateAndData()
    /**
     * Read by allowToShowDialog to block a second sheet; within this class only reset writes it.
     */
    val dialogShown = AtomicBoolean(false)
    /**
     * Moves from UNKNOWN to IN_PROGRESS to DONE; only reset puts it back to UNKNOWN, so at most
     * one request starts per reset.
     */
    private val requestState = AtomicReference(RequestState.UNKNOWN)

    /**
     * Clears all state so the next requestOrSetUserState can start a new request and the sheet can
     * show again.
     */
    fun reset() {
        requestState.set(RequestState.UNKNOWN)
        dialogShown.set(false)
        userStateAndData = UserApplicationStateAndData()
    }

    /**
     * All three must hold. UNKNOWN's allowToShowUI returns false, so a state that was never
     * resolved never opens the sheet.
     */
    fun allowToShowDialog(fragmentManager: FragmentManager): Boolean {
        return BaseFragmentLogic.isSafeToOpen(fragmentManager) && !dialogShown.get() && userStateAndData.userAppState.allowToShowUI()
    }

    fun requestOrSetUserState(activity: Activity) {
        val allowedFeatures = Control.instance().allowedFeatures()
        when {
            allowedFeatures.allowRequestUserApplicationStatus() -> {
                // getAndSet claims the request atomically, so only the caller that finds UNKNOWN
                // sends it; calls made while IN_PROGRESS or after DONE find another value and send
                // nothing.
                val requestWasInProgress = requestState.getAndSet(RequestState.IN_PROGRESS) != RequestState.UNKNOWN
                if (!requestWasInProgress) {
                    requestUserState(activity)
                }
            }
            // Reached only when status requests are not allowed, so the state is set without any
            // network call.
            allowedFeatures.allowOpenPlusPend() -> {
                userStateAndData = userState(UserApplicationState.IN_PROGRESS, null)
                showBottomSheetDialog()
            }
        }
    }

    /**
     * Both callbacks store a new state through userState and then try to show the sheet, so a
     * failure still yields a sheet.
     */
    fun requestUserState(activity: Activity) {
        logger.log(".requestUserState", true)
        ImpactRemoteAPI.requestUserApplicationStatus(activity, CQEManager.platformValue(), object : ICallback {
            override fun done(result: Any?) {
                // stateName is null here, so the state is resolved from the response JSON.
                userStateAndData = userState(null, result as JSONObject)
                logger.log(".requestUserState.ICallback.done state = $userStateAndData", true)
                showBottomSheetDialog()
            }

            override fun fail(reason: String?) {
                // Forces FAILED with no response; FAILED borrows its texts from
                // PENDING_EMAIL_CONFIRMATION.
                userStateAndData = userState(UserApplicationState.FAILED, null)
                logger.err(".requestUserState.ICallback.fail request failed. Reason: $reason")
                showBottomSheetDialog()
            }
        })
    }

    fun showBottomSheetDialog() {
        // Posts to the UI thread because the sheet is opened through a FragmentManager. The top
        // activity must implement IFeatureIntroAwareActivity and allow the feature intro; it is
        // then cast to FragmentActivity.
        BaseTwsPlatform.invokeInUIThread {
            SharedFactory.topMostActivity()?.also { activity ->
                if (activity is AlertsDialogFactory.IFeatureIntroAwareActivity && activity.allowFeatureIntro()) {
                    (activity as FragmentActivity).also { fragmentActivity ->
                        if (allowToShowDialog(fragmentActivity.supportFragmentManager)) {
                            UserApplicationStateBottomSheet.show(fragmentActivity.supportFragmentManager)
                        }
                    }
                }
            }
        }
    }

    /**
     * Priority is simulated state first, then an explicit stateName, then the state resolved from
     * JSON. For example, fail passes FAILED and null, which gives FAILED, unless simulation is set
     * to PENDING_FUNDING; then the result is PENDING_FUNDING with its simulationData.
     */
    fun userState(stateName: UserApplicationState?, responseJSON: JSONObject?): UserApplicationStateAndData {
        // Marks DONE on every path, including plus-pend, so later calls skip the request until
        // reset.
        requestState.set(RequestState.DONE)
        return simulateResponseState?.let { UserApplicationStateAndData(it, it.simulationData()) }
            ?: UserApplicationStateAndData(stateName ?: UserApplicationState.resolveApplicationStatus(responseJSON), responseJSON)
    }

    companion object {

        // Debug override: when set, every resolved state is replaced by this state with its simulated response
        private var simulateResponseState: UserApplicationState? = null

        /**
         * The one shared manager; instance() exposes it to Java as a static method.
         */
        val instance = UserApplicationStateManager()
        val logger = NamedLogger("UserApplicationStateManager")

        @JvmStatic
        fun instance() = instance

        /**
         * Passing null turns simulation off.
         */
        fun setSimulateResponseState(state: UserApplicationState?) {
            simulateResponseState = state
        }
    }

    enum class RequestState {
        UNKNOWN, IN_PROGRESS, DONE
    }

    /**
     * codeName is compared with the response's applicationStatus string; UNKNOWN matches "unk".
     */
    enum class UserApplicationState(val codeName: String) {

        PENDING_EMAIL_CONFIRMATION("PENDING_EMAIL_CONFIRMATION") {
            override fun message(): Spanned? {
                // Under the HSBC UI this state shows no message, only the caption and hint.
                return if (!AllowedFeatures.useHsbcUi()) {
                    Html.fromHtml(L.getString(R.string.APPLICANT_USER_PENDING_EMAIL_CONFIRMATION), Html.FROM_HTML_MODE_LEGACY)
                } else {
                    null
                }
            }
            override fun captionOfAction(): String = L.getString(if (AllowedFeatures.useHsbcUi()) R.string.IMPACT_FINISH_APPLICATION else R.string.APPLICANT_USER_OPEN_TRADING)
            override fun hintOfAction(): String = L.getString(R.string.APPLICANT_USER_OPEN_TRADING_ACCOUNT_HINT_1)
            // Returns null so the simulated response for this state has no incompleteTaskCount.
            override fun simulationDataIncompleteTasksCount(): Int? = null
        },
        IN_PROGRESS("IN_PROGRESS") {
            override fun message(): Spanned = Html.fromHtml(L.getString(if (control.Control.instance().allowedFeatures().allowOpenPlusPend()) R.string.APPLICANT_USER_IN_PROGRESS_USER_MESSAGE_HSBC else R.string.APPLICANT_USER_IN_PROGRESS_USER_MESSAGE), Html.FROM_HTML_MODE_LEGACY)
            override fun captionOfAction(): String = L.getString(if (control.Control.instance().allowedFeatures().allowOpenPlusPend()) R.string.IMPACT_FINISH_APPLICATION else R.string.APPLICANT_USER_FINISH_YOUR_APPLICATION)
            override fun hintOfAction(): String = L.getString(R.string.APPLICANT_USER_OPEN_TRADING_ACCOUNT_HINT_1)
        },
        PENDING_TASKS("PENDING_TASKS") {
            override fun tasksCounter(responseJSON: JSONObject?): Int? {
                return if (isResponseValid(responseJSON)) {
                    // Reads payload.user.incompleteTaskCount. optInt gives 0 when the key is
                    // missing or not numeric, and null comes back when payload or user is absent
                    // or the response is invalid.
                    responseJSON?.optJSONObject("payload")?.optJSONObject("user")?.optInt("incompleteTaskCount")
                } else {
                    null
                }
            }
            override fun message(): Spanned? = null
            override fun captionOfAction(): String = L.getString(R.string.APPLICANT_USER_COMPLETE_PENDING_TASKS)
            override fun hintOfAction(): String = L.getString(R.string.APPLICANT_USER_COMPLETE_PENDING_TASKS_HINT)
        },
        PENDING_FUNDING("PENDING_FUNDING") {
            // Opens the funding page instead of the default complete-application page.
            override fun executeAction(activity: Activity) {
                AssoAuthenticator.openBrowser(activity, SsoAction.FUND_ACCOUNT)
            }
            override fun message(): Spanned = Html.fromHtml(L.getString(R.string.APPLICANT_USER_PENDING_FUNDING_USER_MESSAGE), Html.FROM_HTML_MODE_LEGACY)
            override fun isUIcancellable() = true
            override fun captionOfAction(): String = L.getString(R.string.APPLICANT_USER_FUND_YOUR_ACCOUNT)
            override fun hintOfAction(): String = L.getString(R.string.APPLICANT_USER_FUND_YOUR_ACCOUNT_HINT_2)
        },
        FUNDED("FUNDED") {
            override fun message(): Spanned = Html.fromHtml(L.getString(R.string.APPLICANT_USER_PENDING_FUNDED_MSG), Html.FROM_HTML_MODE_LEGACY)
            override fun isUIcancellable() = true
            override fun captionOfAction(): String = L.getString(R.string.APPLICANT_USER_PENDING_FUNDED)
            override fun hintOfAction(): String = L.getString(R.string.APPLICANT_USER_PENDING_FUNDED_HINT)
        },
        FAILED("FAILED") {
            // Cancellable unless the HSBC UI is in use.
            override fun message() = PENDING_EMAIL_CONFIRMATION.message()
            override fun isUIcancellable() = !AllowedFeatures.useHsbcUi()
            override fun captionOfAction() = PENDING_EMAIL_CONFIRMATION.captionOfAction()
            override fun hintOfAction() = PENDING_EMAIL_CONFIRMATION.hintOfAction()
        },
        UNKNOWN("unk") {
            // Never shows UI, which makes allowToShowDialog false for this state.
            override fun allowToShowUI() = false
            override fun isUIcancellable() = true
            override fun captionOfAction() = ""
            override fun hintOfAction() = ""
        };

        open fun tasksCounter(responseJSON: JSONObject?): Int? = null
        open fun executeAction(activity: Activity) {
            AssoAuthenticator.openCompleteApplicationSsoOrHttpsUrl(activity)
        }

        open fun allowToShowUI(): Boolean = true
        open fun isUIcancellable(): Boolean = false
        /**
         * By default every simulated state reports 4 incomplete tasks.
         */
        open fun simulationDataIncompleteTasksCount(): Int? = 4
        private fun simulationDataMessages() = listOf("Message1", "Message2", "Message3")
        /**
         * Builds
         * {"success":true,"payload":{"user":{"applicationStatus":codeName,"incompleteTaskCount":4}},"messages":[...]}.
         * This passes isResponseValid and resolves back to the same state; for PENDING_TASKS,
         * tasksCounter then returns 4.
         */
        open fun simulationData(): JSONObject {
            val payload = JSONObject()
            val user = JSONObject()
            user.put("applicationStatus", codeName)
            this.simulationDataIncompleteTasksCount()?.also { user.put("incompleteTaskCount", it) }
            payload.put("user", user)
            val messages = JSONArray()
            simulationDataMessages().forEach { messages.put(it) }
            return JSONObject().also { responseJSON ->
                responseJSON.put("success", true)
                responseJSON.put("payload", payload)
                responseJSON.put("messages", messages)
            }
        }

        open fun message(): Spanned? = null

        abstract fun captionOfAction(): String
        abstract fun hintOfAction(): String

        companion object {

            @JvmStatic
            fun setDebugState(stateCodeName: String) {
                // A name matching no codeName is ignored and leaves any earlier simulation in
                // place.
                values().firstOrNull { it.codeName == stateCodeName }?.also { setSimulateResponseState(it) }
            }

            @JvmStatic
            fun statesNames(): List<String> = Arrays.stream(values()).map { it.codeName }.collect(Collectors.toList())

            /**
             * Falls back to FAILED when the response is invalid, when BaseUtils.isNull rejects the
             * status, or when no codeName matches. For example, "FUNDED" gives FUNDED, and "XYZ"
             * gives FAILED.
             */
            fun resolveApplicationStatus(responseJSON: JSONObject?): UserApplicationState {
                return try {
                    if (isResponseValid(responseJSON)) {
                        // getJSONObject throws JSONException if payload or user is missing, and
                        // that is caught below as FAILED; optString yields an empty string for a
                        // missing status.
                        val status = responseJSON!!.getJSONObject("payload").getJSONObject("user").optString("applicationStatus")
                        if (!BaseUtils.isNull(status)) {
                            values().firstOrNull { it.codeName == status }
                        } else {
                            null
                        }
                    } else {
                        null
                    } ?: UserApplicationState.FAILED
                } catch (e: JSONException) {
                    logger.err(".States.resolveState JSON exception occurred. Reason: ${e.message}")
                    UserApplicationState.FAILED
                }
            }

            /**
             * True only when success reads as true. A null response gives false; a missing or
             * non-boolean success throws JSONException, which is logged and treated as false.
             */
            fun isResponseValid(responseJSON: JSONObject?): Boolean = try {
                responseJSON?.getBoolean("success") ?: false
            } catch (e: JSONException) {
                logger.err(".States.isResponseValid JSON exception occurred. Reason: ${e.message}")
                false
            }
        }
    }
}
