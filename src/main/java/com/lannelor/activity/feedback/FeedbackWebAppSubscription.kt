/*
 * Drives the feedback web app shown in a bottom sheet. FeedbackURLLogic composes its URL with
 * feedback-specific parameters. An "upload_logs" message from the page starts a log upload,
 * optionally with a screenshot, on the UI thread. When the upload completes, the file name is sent
 * back to the page and a confirmation snackbar is shown. A URL-open request sets delayClose, and
 * the sheet is dismissed only once the opened URL is shown; finishing the web app dismisses the
 * sheet directly.
 */
package com.lannelor.activity.feedback

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.melneno.WebDrivenFragment
import com.lannelor.activity.melneno.WebDrivenSubscription
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.app.ADeviceInfo
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedBaseActivityLogic
import com.lannelor.shared.log.Uploader
import com.lannelor.shared.web.RestWebAppDataHolder
import com.lannelor.util.UIUtil

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

import ssoserver.RestWebAppSsoParamsMgr

import utils.BaseDeviceInfo
import utils.BaseUrlLogic
import utils.S

import melneno.RestWebAppType

class FeedbackWebAppSubscription(key: BaseSubscription.SubscriptionKey, webAppInitData: RestWebAppDataHolder)
    : RestWebAppSubscription(key, webAppInitData) {

    /**
     * Set by processUrlOpenAction and cleared by getAndSet in the onShown callback, so each
     * URL-open request dismisses the sheet at most once.
     */
    @JvmField
    val delayClose = AtomicBoolean(false)

    /**
     * A missing init data holder is replaced by an empty one, so the URL can still be composed.
     */
    override fun newLogicInstance(): RestWebAppUrlLogic {
        var webAppInitData = m_webAppInitData
        if (webAppInitData == null) {
            logger().warning(".newLogicInstance no webapp init data. New one created")
            webAppInitData = RestWebAppDataHolder()
        }
        return FeedbackURLLogic(webAppInitData)
    }

    /**
     * Returns null on every path; a failed SSO validation stops processing before the action is
     * checked, and the action name is matched ignoring case.
     */
    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String): String? {
        if (handleSsoValidationFailed(action)) {
            return null
        }
        if (S.equalsIgnoreCase(ACTION_UPLOAD_LOGS, action)) {
            uploadLog(rawMessage)
        }
        return null
    }

    /**
     * Missing fields default to no screenshot and empty strings, so category "Bug" with desc
     * "crash" gives the text "Bug: crash", and two empty fields give ": ".
     */
    fun uploadLog(message: JSONObject) {
        val addScreenshot = message.optBoolean("add_screenshot", false)
        val category = message.optString("category", "")
        val desc = message.optString("desc", "")
        runOnUIThread {
            Uploader.uploadLogWithPreparedScreenshot(
                this.activity(),
                false,
                addScreenshot,
                "$category: $desc",
                Uploader.LogType.FEEDBACK,
                { onLogUploaded(it) },
                null
            )
        }
    }

    fun onLogUploaded(fileName: String) {
        // With no context provider the page is not told the file name, but the snackbar is still
        // attempted.
        if (contextProvider() != null) {
            try {
                val data = JSONObject().put("file_name", fileName)
                // Sends {"action":"upload_logs","data":{"file_name":...}} back to the page,
                // reusing the action name it sent.
                directSendMessageToWebApp(JSONObject()
                    .put("action", ACTION_UPLOAD_LOGS)
                    .put("data", data))
            } catch (e: JSONException) {
                logger().err(".onLogUploaded error occurred.", e)
            }
        }
        showSuccessfulUploadSnackbar()
    }

    fun showSuccessfulUploadSnackbar() {
        // No snackbar is shown unless the topmost activity is a BaseActivity, since only that type
        // supplies the snackbar view.
        val topmostActivity = SharedBaseActivityLogic.topMostActivity()
        if (topmostActivity is BaseActivity<*>) {
            UIUtil.showSnackbar(topmostActivity.snackBarView(), L.getString(R.string.RESPONSE_SUBMITTED))
        }
    }

    override fun onFinishWebApp(activity: BaseActivity<*>) {
        dismissDialog()
    }

    override fun processUrlOpenAction(urlData: JSONObject) {
        delayClose.set(true)
        super.processUrlOpenAction(urlData)
    }

    override fun createOpenUrlState(): WebDrivenSubscription.OpenUrlState {
        // Wraps the parent state so the dismissal waits until the opened URL is actually shown.
        return super.createOpenUrlState().onShown {
            if (delayClose.getAndSet(false)) {
                dismissDialog()
            }
        }
    }

    private fun dismissDialog() {
        // Does nothing unless the hosting fragment is a WebDrivenBottomSheet.
        val fragment = this.fragment()?.getFragment()
        if (fragment is WebDrivenFragment.WebDrivenBottomSheet) {
            fragment.dismissWebAppBottomSheet()
        }
    }

    override fun loggerName(): String {
        return "FeedbackWebAppSubscription"
    }

    companion object {
        private const val ACTION_UPLOAD_LOGS = "upload_logs"
    }

    /**
     * An inner class, so composeURL can read the enclosing subscription's init data for
     * srcProcess.
     */
    inner class FeedbackURLLogic(webAppInitData: RestWebAppDataHolder)
        : CombinatorLinkRequesterURLLogic(
        this@FeedbackWebAppSubscription, RestWebAppType.CES_and_RATING2, webAppInitData
    ) {
        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
            val url = super.composeURL(holder)
            // Gives "Android/Nightly/<build id>" on daily or dev builds and "Android/Prod/<build
            // id>" otherwise; the type is always "general".
            BaseUrlLogic.appendParam(url, "clientVersion", "Android/" +
                    (if (ADeviceInfo.isDailyOrDev()) "Nightly" else "Prod") +
                    "/" + BaseDeviceInfo.instance().buildIdForExtSrv())
            BaseUrlLogic.appendParam(url, "type", "general")
            BaseUrlLogic.appendParam(url, "srcProcess", this@FeedbackWebAppSubscription.getOrCreateWebAppInitData().srcProcess())
            return url
        }

        /**
         * Together with the next two overrides this adds source, originator and account; the six
         * below leave out environment, client info, leaf, sharing, convert-and-deposit and time
         * zone.
         */
        override fun addSourceParam(): Boolean {
            return true
        }

        override fun addOriginator(): Boolean {
            return true
        }

        override fun addAccount(): Boolean {
            return true
        }

        override fun addEnvironment(): Boolean {
            return false
        }

        override fun addClientInfo(): Boolean {
            return false
        }

        override fun addLeafSupports(): Boolean {
            return false
        }

        override fun addSharingSupports(): Boolean {
            return false
        }

        override fun addConvertAndDepositSupport(): Boolean {
            return false
        }

        override fun addTimeZone(): Boolean {
            return false
        }
    }
}
