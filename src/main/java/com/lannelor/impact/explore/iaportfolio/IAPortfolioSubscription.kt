/*
 * Watches the messages the portfolio web app sends. When one asks to invest, it opens
 * IAInvestActivity with an IMPACT_INVEST SSO action that carries the chosen model. Every message
 * still goes on to the base class's processing.
 */
package com.lannelor.impact.explore.iaportfolio

import androidx.fragment.app.FragmentActivity
import com.lannelor.activity.portfolio.IAOpener
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppNoUrlParamsLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.impact.explore.iainvest.IAInvestActivity
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import org.json.JSONObject
import ssoserver.SsoAction

class IAPortfolioSubscription(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?): RestWebAppSubscription(key, holder) {
    /**
     * Holds the model from the last invest message. It is empty when the data object has no model
     * key.
     */
    private var m_selectedModel: String? = null

    override fun preProcessCustomSentData(rawMessage: JSONObject, actionName: String?): String? {
        // getString throws JSONException when the message has no action. getJSONObject throws when
        // an invest message has no data object.
        if(rawMessage.getString("action") == "invest") {
            m_selectedModel = rawMessage.getJSONObject("data").optString("model")
            (fragment()?.activity as? FragmentActivity)?.let { activity ->
                val action = SsoAction.IMPACT_INVEST.copy().extraParams(mapOf("model" to m_selectedModel))
                IAOpener.openIA(activity, action, IAInvestActivity::class.java)
            }
        }
        return super.preProcessCustomSentData(rawMessage, actionName)
    }

    override fun newLogicInstance(): RestWebAppUrlLogic = RestWebAppNoUrlParamsLogic(webAppInitData(), this)
}
