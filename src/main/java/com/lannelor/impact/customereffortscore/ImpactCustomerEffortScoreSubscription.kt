/*
 * Opens the customer effort score web app for one trigger id and closes it again. The URL logic
 * builds on the combinator link URL and adds a "type=effort" parameter and a Base64-encoded
 * request body from CesConfigurationManager, including the stored configuration for that trigger.
 * When the web app sends the "refetchConfig" action or finishes, the hosting fragment triggers a
 * new configuration fetch and then dismisses itself.
 */
package com.lannelor.impact.customereffortscore

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.customereffortscore.CustomerEffortScoreWebAppFragment
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription

import org.json.JSONException
import org.json.JSONObject

import ssoserver.RestWebAppSsoParamsMgr

import utils.Base64
import utils.BaseUrlLogic

import melneno.RestWebAppType

/**
 * The trigger id passed here becomes the configuration id that the URL logic embeds.
 */
class ImpactCustomerEffortScoreSubscription(key: BaseSubscription.SubscriptionKey, private val m_cesTrigger: String) :
    RestWebAppSubscription(key, null) {

    override fun newLogicInstance(): RestWebAppUrlLogic {
        return CustomerEffortScoreUrlLogic(this, m_cesTrigger)
    }

    @Throws(JSONException::class)
    override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? {
        // The "refetchConfig" action is handled here and yields null; all other actions go to the
        // base implementation.
        return if ("refetchConfig" == action) {
            // Only closes the fragment when an activity is attached; otherwise the action is only
            // absorbed.
            if (activity() != null) {
                finishWebApp(true)
            }
            null
        } else
            super.preProcessCustomSentData(rawMessage, action)
    }

    class CustomerEffortScoreUrlLogic(
        webAppProvider: RestWebAppUrlLogic.IRestWebappProvider,
        private val m_cesConfigurationId: String
    ) : CombinatorLinkRequesterURLLogic(webAppProvider, RestWebAppType.CES_and_RATING2, null) {

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
            // The two parameters are appended after the base URL has been composed by the
            // superclass.
            return super.composeURL(holder).also {
                BaseUrlLogic.appendParam(it, "type", "effort")
                BaseUrlLogic.appendParam(it, "cesProvision", createCesProvision())
            }
        }

        override fun addSourceParam(): Boolean {
            return true
        }

        fun createCesProvision(): String {
            // The stored configuration is looked up when the URL is composed, so it is left out of
            // the body if the map has been cleared by then.
            return Base64.encode(CesConfigurationManager.createRequestBody(m_cesConfigurationId).toString())
        }
    }

    override fun onFinishWebApp(activity: BaseActivity<*>) {
        finishWebApp(false)
    }

    /**
     * Does nothing without a fragment. The new fetch needs the fragment's context, so it is
     * started before the dismiss; bForce is passed through to the dismiss.
     */
    fun finishWebApp(bForce: Boolean) {
        val fragment = fragment() as CustomerEffortScoreWebAppFragment?
        if (fragment != null) {
            fragment.context?.let {
                CesConfigurationManager.requestConfigurations(it)
            }
            fragment.dismiss(bForce)
        }
    }
}
