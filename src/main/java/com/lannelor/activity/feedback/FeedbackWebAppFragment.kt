/*
 * Hosts the feedback web app as a REST web app fragment inside FeedbackBottomSheet. It supplies
 * the web app type and builds its subscription from the given init data. It also creates a
 * processor with the log-upload and feedback-tool options enabled. When the web app asks to close,
 * it passes the dismissal to the parent sheet.
 */
package com.lannelor.activity.feedback

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.lannelor.activity.melneno.WebDrivenFragment
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder

import melneno.WebAppType

/**
 * A [Fragment] that opens the feedback web app.
 */
class FeedbackWebAppFragment : RestWebAppFragment<FeedbackWebAppSubscription>(),
    WebDrivenFragment.WebDrivenBottomSheet {

    companion object {
        private const val SUPPORTS_UPLOAD_LOGS_OPTION = "supportsUploadLogs"
        private const val SUPPORTS_FBK_TOOL_OPTION = "supportsFbkTool"
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Keeps this instance across configuration changes instead of recreating it.
        retainInstance = true
    }

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        initData: RestWebAppDataHolder?
    ): FeedbackWebAppSubscription =
        FeedbackWebAppSubscription(
            key,
            initData ?: throw IllegalArgumentException("initData is null")
        )

    override fun createWebDrivenWebAppProcessor(): Gen2BaseWebAppProcessor =
        Gen2BaseWebAppProcessor.createProcessor(
            this,
            hashMapOf(
                SUPPORTS_UPLOAD_LOGS_OPTION to true,
                SUPPORTS_FBK_TOOL_OPTION to true
            ),
            null
        )

    override fun dismissWebAppBottomSheet() {
        // A null parent fails the is check and falls through to the error log, as does a parent of
        // any other type.
        parentFragment.let {
            if (it is FeedbackBottomSheet) {
                it.onFinishWebApp()
            } else {
                logger().err("CES webapp fragment's parent fragment is not available.")
            }
        }
    }
}
