/*
 * Once a page has loaded, sends an invest event to the web app that carries the extra parameters
 * of the SSO action. URL building uses the logic without URL parameters.
 */
package com.lannelor.impact.explore.iainvest

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppNoUrlParamsLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import org.json.JSONObject

class IAInvestSubscription(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?): RestWebAppSubscription(key, holder) {

    override fun onPageLoaded(url: String?, httpStatus: Int?) {
        super.onPageLoaded(url, httpStatus)
        // The event is sent only when the load reports no HTTP status, so any reported status, 200
        // included, skips it.
        if(httpStatus ==  null){
            val jsonEvent = JSONObject()
            jsonEvent.put("action", "invest")
            // Forwards the SSO action's extra parameters to the web app
            jsonEvent.put("data", JSONObject(m_webAppInitData?.ssoAction()?.extraParams()?.toMap()))
            // When opened from IAPortfolioSubscription, the message looks like
            // {"action":"invest","data":{"model":"..."}}, because the model is the action's only
            // extra parameter.
            contextProvider()?.sendToWebApp(jsonEvent.toString())
        }
    }

    override fun newLogicInstance(): RestWebAppUrlLogic = RestWebAppNoUrlParamsLogic(m_webAppInitData, this)

}
