package com.lannelor.activity.melneno.restapiwebapp.tradeworldwide

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import org.json.JSONException
import org.json.JSONObject
import melneno.RestWebAppType

/**
 * Subscription for Trade Worldwide screen logic.
 */
class TradeWorldwideSubscription(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?)
    : RestWebAppSubscription(key, holder) {

    override fun newLogicInstance(): TradeWorldwideURLLogic {
        return TradeWorldwideURLLogic()
    }

    /**
     * Link requester logic bound to the TRADE_WORLDWIDE web app type.
     */
    inner class TradeWorldwideURLLogic : LinkRequesterURLLogic(this@TradeWorldwideSubscription, RestWebAppType.TRADE_WORLDWIDE) {
    }

    /**
     * Finishing from a pushed screen uses the default handling, while finishing from the
     * navigation root goes through the fragment's back press. With no fragment attached, or a
     * fragment of another type, nothing happens.
     */
    override fun onFinishWebApp(activity: BaseActivity<*>) {
        val fragmentObj: IBaseFragment? = fragment()
        if (null != fragmentObj && fragmentObj is TradeWorldwideFragment) {
            val f: TradeWorldwideFragment = fragmentObj
            if (!f.isNavigationRoot()) {
                super.onFinishWebApp(activity)
            } else {
                f.onFinishWebApp()
            }
        }
    }

    /**
     * @param rawMessage     json object
     * @param action         the action sent by the web app
     * @return custom data that will be expanded in custom data
     */
    @Throws(JSONException::class)
    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? {
        //test if session is invalid we can't do much until user will logout and login
        if(handleSsoValidationFailed(action)) {
            // After a failed session check nothing is passed on as custom data; the user has to
            // log out and back in first.
            return null
        }
        return super.preProcessCustomSentData(rawMessage, action)
    }
}
