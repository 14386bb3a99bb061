/*
 * A subscription for the sign-up web view. It builds its URL logic with
 * RestWebAppNoUrlParamsLogic, sends every custom message from the page to
 * SignupLogic.handleOpenLogin, and subscribes even when no user is logged in.
 */
package com.lannelor.activity.signup

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppNoUrlParamsLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import org.json.JSONObject

class TwsSignUpSubscription(subKey: BaseSubscription.SubscriptionKey, webAppInitData: RestWebAppDataHolder?) : Gen2WebViewSubscription(subKey, webAppInitData) {
    override fun newLogicInstance(): RestWebAppUrlLogic {
        return RestWebAppNoUrlParamsLogic(m_webAppInitData, this)
    }

    /**
     * Returns null whatever message arrives; the only effect is the open_login handling in
     * SignupLogic.
     */
    override fun preProcessCustomSentData(jse: JSONObject, messaage: String?): String? {
        SignupLogic.handleOpenLogin(jse, messaage, activity())
        return null
    }

    /**
     * Returning true makes the subscription start even when no one is logged in.
     */
    override fun subscribeWhenNotLoggedin(): Boolean {
        return true
    }
}
