/*
 * Subscription behind the promotion web app. Its URL logic turns custom parameters on, and it
 * keeps working when the user is not logged in. It handles the "open_signup" action itself by
 * starting the sign-up screen and returning null. Every other action falls through to the base
 * `RestWebAppSubscription` handling.
 */
package com.lannelor.activity.promotion

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.impact.welcome.signup.SignUpActivity
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import org.json.JSONException
import org.json.JSONObject

class PromotionSubscriptionSubscription(key: BaseSubscription.SubscriptionKey, dataHolder: RestWebAppDataHolder?) : RestWebAppSubscription(key, dataHolder) {
    override fun newLogicInstance(): RestWebAppUrlLogic {
        return object : RestWebAppUrlLogic(webAppInitData(), this) {
            override fun addCustomParams() = true
        }
    }

    override fun subscribeWhenNotLoggedin() = true

    @Throws(JSONException::class)
    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? {
        if ("open_signup" == action) {
            // If the fragment or a usable activity is not available, sign-up is not started, but
            // the action is still consumed.
            fragment()?.activityIfSafe?.apply {
                SignUpActivity.startSignUp(this)
            }
            return null
        } else {
            return super.preProcessCustomSentData(rawMessage, action)
        }
    }
}
