/*
 * Adds customization on top of the fundamentals web section. Subscriptions built here load the
 * page with an allowCustomize=1 query parameter. They catch the "open_customize_menu" message sent
 * by the page and pass it to openCustomizeMenu, which each subclass supplies. The type parameter
 * ties createSubscriptionInstance to a subscription of this kind, so each concrete fragment pairs
 * with its own subscription subclass. All other page messages fall through to the parent's
 * handling.
 */
package com.lannelor.activity.contractdetails4.section

import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription
import control.Record
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlLogic

/**
 * Covers common stuff for sections that use customizable `/widgets` url param.
 */
abstract class ContractDetails4FundamentalsCustWebappFragment<SubsT: ContractDetails4FundamentalsCustWebappFragment.ContractDetails4FundamentalsCustWebappSubscription> :
    ContractDetails4FundamentalsWebappFragment() {

    /**
     * Narrows the return type to SubsT, so a concrete fragment must create a subscription that
     * implements openCustomizeMenu.
     */
    abstract override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey,
                                                     fragLogic: ContractDetails4SectionFragLogic,
                                                     sectionDescriptor: ContractDetails4SectionDescriptor,
                                                     record: Record,
                                                     stocksMode: Boolean): SubsT

    abstract class ContractDetails4FundamentalsCustWebappSubscription(key: BaseSubscription.SubscriptionKey,
                                                                      sectionDescriptor: ContractDetails4SectionDescriptor,
                                                                      record: Record,
                                                                      fragLogic: ContractDetails4SectionFragLogic,
                                                                      stocksMode: Boolean)
        : ContractDetails4FundamentalsWebappFragment.FundamentalsWebappSubscription(key, sectionDescriptor, record, fragLogic, stocksMode) {

        companion object {}

        /**
         * Replaces the parent's FundamentalsURLLogic with the subclass below, so the URL keeps the
         * widgets parameter and also gains allowCustomize.
         */
        override fun newLogicInstance(): RestWebAppUrlLogic {
            return ContractDetails4FundamentalsMainWebappURLLogic()
        }

        @Throws(JSONException::class)
        override fun preProcessCustomSentData(rawMessage: JSONObject, action: String?): String? {
            // The SSO check runs first. If it handles the action, null is returned and nothing
            // else runs, not even the customize menu.
            if (handleSsoValidationFailed(action)) {
                return null
            }
            // Returning null treats the message as consumed, so the parent's
            // preProcessCustomSentData is skipped for it.
            if (action == "open_customize_menu") {
                openCustomizeMenu()
                return null
            }
            return super.preProcessCustomSentData(rawMessage, action)
        }

        abstract fun openCustomizeMenu()

        inner class ContractDetails4FundamentalsMainWebappURLLogic : FundamentalsURLLogic() {
            @Throws(RestWebAppUrlLogic.URLComposeException::class)
            override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
                // super.composeURL has already appended widgets, so allowCustomize with value 1 is
                // appended after it.
                return BaseUrlLogic.appendParam(super.composeURL(holder), "allowCustomize", 1L)
            }
        }
    }
}
