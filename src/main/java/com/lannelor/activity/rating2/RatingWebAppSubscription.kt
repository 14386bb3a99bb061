/*
 * Subscription behind the rating web app. It builds the web app URL and intercepts two custom
 * actions. "request_rating" turns on suppression and then runs the Play in-app review flow,
 * dismissing the sheet when that flow ends or its request fails. "request_rating_dismissed" stores
 * the suppression flag taken from the message's data. Any other action goes to the superclass.
 * Errors make the sheet cancelable, and finishing the web app dismisses it.
 */
package com.lannelor.activity.rating2

import androidx.fragment.app.Fragment
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.melneno.WebDrivenFragment
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.persistent.Config
import com.connection.util.BaseUtils
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlLogic
import utils.S
import melneno.RestWebAppType

class RatingWebAppSubscription(key: BaseSubscription.SubscriptionKey) : RestWebAppSubscription(key, null) {

    /**
     * Set through trigger() by newSubscriptionInstance, and read by RatingURLLogic when composing
     * the URL.
     */
    var m_trigger: String? = null

    override fun newLogicInstance(): RestWebAppUrlLogic {
        return RatingURLLogic(this)
    }

    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? {
        // The two rating actions are handled here and return null instead of reaching the
        // superclass.
        return if (ACTION_REQUEST_RATING == action) {
            processRequestRatingAction()
            null
        } else if (ACTION_REQUEST_RATING_DISMISSED == action) {
            processDismissAction(rawMessage)
            null
        } else super.preProcessCustomSentData(rawMessage, action)
    }

    fun processRequestRatingAction() {
        // Suppression is written first, so it still holds when no activity is attached and the
        // method returns early, or when the review request fails.
        Config.INSTANCE.suppressRatingWizard(true)
        val activity = fragment()?.activity ?: return
        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        // Both the success branch and the failure branch end by dismissing the sheet, so the user
        // is not left with it open.
        request.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                val reviewInfo = request.result
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener {
                    S.log("In-app review in Play is completed.", true)
                    // fragment() is read again when the callback runs, not captured earlier; if it
                    // is null, nothing is dismissed.
                    dismissDialog(fragment()?.fragment)
                }
            } else {
                S.err("There was some problem while requesting in-app review from Play. Error = ${request.exception?.message}")
                dismissDialog(fragment()?.fragment)
            }
        }
    }

    fun processDismissAction(message: JSONObject) {
        val data = message.optJSONObject("data")
        if (data != null) {
            // getBoolean throws if "infinite" is missing or not a boolean. A message without
            // "data" leaves suppression unchanged, while {"data":{"infinite":false}} stores false.
            val infinite = data.getBoolean(SUPPRESS_INFINITE)
            Config.INSTANCE.suppressRatingWizard(infinite)
        }
    }

    override fun onFinishWebApp(activity: BaseActivity<*>) {
        dismissDialog(fragment()?.fragment)
    }

    fun dismissDialog(fragment: Fragment?) {
        // Only fragments implementing WebDrivenBottomSheet can close the sheet; null or any other
        // fragment is ignored.
        if (fragment != null && fragment is WebDrivenFragment.WebDrivenBottomSheet) {
            fragment.dismissWebAppBottomSheet()
        }
    }

    override fun errorHandle(code: Int, message: String?): Boolean {
        val fragment = fragment()
        // Any error makes the sheet cancelable so the user can close it; the result still comes
        // from the superclass.
        if (fragment is RatingWebAppFragment) {
            fragment.setBottomSheetCancelable()
        }
        return super.errorHandle(code, message)
    }

    fun trigger(trigger: String?) {
        m_trigger = trigger
    }

    inner class RatingURLLogic(webAppProvider: RestWebAppUrlLogic.IRestWebappProvider) :
        CombinatorLinkRequesterURLLogic(webAppProvider, RestWebAppType.CES_and_RATING2, null) {
        /**
         * Appends type=requestRating, then srcProcess=Rating Wizard, then trigger when one is
         * present, after the base URL.
         */
        override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
            val url: StringBuilder = super.composeURL(holder)
            val subscription = this@RatingWebAppSubscription
            BaseUrlLogic.appendParam(url, "type", "requestRating")
            BaseUrlLogic.appendParam(url, "srcProcess", "Rating Wizard")
            // The trigger parameter is added only when BaseUtils.isNotNull accepts m_trigger.
            if (BaseUtils.isNotNull(subscription.m_trigger)) {
                BaseUrlLogic.appendParam(url, "trigger", subscription.m_trigger)
            }
            return url
        }

        override fun addSourceParam(): Boolean = true
    }

    companion object {
        private const val ACTION_REQUEST_RATING = "request_rating"
        private const val ACTION_REQUEST_RATING_DISMISSED = "request_rating_dismissed"
        private const val SUPPRESS_INFINITE = "infinite"
    }
}
