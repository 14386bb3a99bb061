/*
 * Drives the Explore web app: it registers with SubscriptionMgr on construction, builds the page
 * URL through its inner UrlLogic and intercepts custom messages from the page.
 * preProcessCustomSentData matches the action against ExploreTopDialects action names. Five of the
 * six handled actions send a server message through Control, paired with an ExploreJSONCommand
 * keyed by that message's request id. The stock scanner action instead opens a native screen
 * through HandleStockScannerAction. Each handled action returns null, and unmatched actions go to
 * the parent's handling.
 */
package com.lannelor.impact.explore

import android.app.Activity
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.melneno.IWebDrivenContextProvider
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.activity.melneno.restapiwebapp.lens.LensWebAppCommonSubscription
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppUrlLogic
import com.lannelor.handydsa.SubscriptionMgr
import com.lannelor.impact.search.scanner.ScannerFiltersSubscription
import com.lannelor.impact.search.scanner.ScannerInstrumentsActivity
import com.lannelor.impact.search.scanner.ScannerType
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.QueryContractStarter
import com.lannelor.shared.web.RestWebAppDataHolder

import control.Control

import org.json.JSONException
import org.json.JSONObject

import search.scanner.ScannerFiltersMessage

import ssoserver.RestWebAppSsoParamsMgr

import utils.BaseUrlLogic

import melneno.WebDrivenCommand
import melneno.WebDrivenExploreTopMessage

class ExploreWebAppSubscription(key: BaseSubscription.SubscriptionKey, initData: RestWebAppDataHolder?) :
        LensWebAppCommonSubscription(key, initData) {
    companion object {}

    init {
        SubscriptionMgr.setSubscription(this)
    }

    override fun newLogicInstance(): RestWebAppUrlLogic  {
        return UrlLogic()
    }
    
    /**
     * Inner class so it can pass the enclosing subscription and its init data to the parent logic
     * when it is created.
     */
    inner class UrlLogic : ImpLensWebAppUrlLogic(this@ExploreWebAppSubscription, getOrCreateWebAppInitData()) {
        override fun allowSkipWebAppSsoForDemo() = IWebDrivenContextProvider.allowSkipSSOCommonCondition()

        override fun addShowFinLens() = Control.instance().allowedFeatures().allowFinLensForExplore()

        /**
         * Not an override; it only gates whether composeURL adds the supportsOpt parameter.
         */
        fun addSupportsOpt() = Control.instance().allowedFeatures().supportOptionWizardOnExplorePage()

        /**
         * Adds flags after the parent URL: showPopular and showScanner always, showIaAd only when
         * that ad feature is allowed. supportsOpt is added only when the Explore page supports the
         * option wizard, e.g. supported but wizard not allowed gives supportsOpt=blocked.
         */
        override fun composeURL(params: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
            val res = super.composeURL(params)
            if (Control.instance().allowedFeatures().allowIAAd())
                BaseUrlLogic.appendParam(res, "showIaAd", true)
            BaseUrlLogic.appendParam(res, "showPopular", true)
            BaseUrlLogic.appendParam(res, "showScanner", true)
            if (addSupportsOpt()) {
                val supportOpt = if( Control.instance().allowedFeatures().allowOptionWizard()) "true" else "blocked"
                BaseUrlLogic.appendParam(res, "supportsOpt", supportOpt)
            }
            return res
        }
    }

    override fun screenType() = WebDrivenCommand.Type.IMPACT_EXPLORE

    /**
     * Carries the scanner filter JSON from the page and opens the matching native scanner screen
     * when shown on an activity.
     */
    inner class HandleStockScannerAction(@JvmField val optionJson: JSONObject?) : SinglePassUiState() {
        override fun showImpl(activity: Activity) {
            if (optionJson != null) {
                var scannerOption = ArrayList<ScannerFiltersSubscription.Option>()
                // If the JSON cannot be parsed into an Option, the list is reset to empty, so the
                // stocks scanner still opens without a preset filter.
                try {
                    scannerOption.add(ScannerFiltersSubscription.Option(optionJson))
                } catch (e: JSONException) {
                    scannerOption = ArrayList<ScannerFiltersSubscription.Option>()
                }

                val intent = ScannerInstrumentsActivity.createStartIntent(
                        activity, ScannerType.STOCKS, scannerOption, false, false
                )
                activity.startActivity(intent)
            } else {
                // Without filter data, the stocks scanner tab of the contract query screen opens
                // instead.
                activity.startActivity(QueryContractStarter.queryContractStocksScannerTab(activity))
            }
        }
    }

    override fun preProcessCustomSentData(rawJsonMessage: JSONObject, action: String?): String? {
        // The context provider is only checked for null; when it is missing, each branch logs and
        // skips the work but still returns null, so the message is not passed on.
        val consumer = contextProvider()
        if (action == ExploreTopDialects.TOP_MARKET_MOVERS.actionName()) {
            // If "data" is absent the industry becomes null and the request goes out without an
            // industry filter.
            val input = rawJsonMessage.optJSONObject("data")

            val subTypeMessage = input?.optString("industry");

            if (consumer != null) {
                val message = IndustrySupportExploreTopMessage(subTypeMessage, ExploreTopDialects.TOP_MARKET_MOVERS)
                val command = ExploreJSONCommand(this, message.requestId(), ExploreTopDialects.TOP_MARKET_MOVERS)
                Control.instance().sendMessage(message, command)
            } else {
                logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
            }
            return null
        } else if (action == ExploreTopDialects.IPOS.actionName()) {
            if (consumer != null) {
                // IPOs take no industry filter, so the plain explore top message is enough.
                val message = WebDrivenExploreTopMessage(ExploreTopDialects.IPOS.codeName())
                val command = ExploreJSONCommand(this, message.requestId(), ExploreTopDialects.IPOS)
                Control.instance().sendMessage(message, command)
            } else {
                logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
            }
            return null
        } else if (action == ExploreTopDialects.TOP_ESG.actionName()) {
            val input = rawJsonMessage.optJSONObject("data")
            val subTypeMessage = input?.optString("industry");

            if (consumer != null) {
                val message = IndustrySupportExploreTopMessage(subTypeMessage, ExploreTopDialects.TOP_ESG)
                val command = ExploreJSONCommand(this, message.requestId(), ExploreTopDialects.TOP_ESG)
                Control.instance().sendMessage(message, command)
            } else {
                logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
            }
            return null
        } else if (action == ExploreTopDialects.SCANNER_FILTERS_STOCKS.actionName()) {
            if (consumer != null) {
                // Scanner filters use their own message type, but their replies still go through
                // an ExploreJSONCommand like the other requests.
                val message = ScannerFiltersMessage(ExploreTopDialects.SCANNER_FILTERS_STOCKS.codeName())
                val command = ExploreJSONCommand(this, message.requestId(), ExploreTopDialects.SCANNER_FILTERS_STOCKS)
                Control.instance().sendMessage(message, command)
            } else {
                logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
            }
            return null
        } else if (action == ExploreTopDialects.SCANNER_INSTRUMENTS_STOCKS.actionName()) {
            if (consumer != null) {
                // No server request here; the "data" object becomes the preset filter of the
                // native scanner screen.
                val option = rawJsonMessage.optJSONObject("data")
                HandleStockScannerAction(option).startAction()
            } else {
                logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
            }
            return null
        } else if (action == ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName()) {
            if (consumer != null) {
                val message = WebDrivenExploreTopMessage(ExploreTopDialects.MOST_ACTIVE_OPTIONS.codeName())
                val command = ExploreJSONCommand(this, message.requestId(), ExploreTopDialects.MOST_ACTIVE_OPTIONS)
                Control.instance().sendMessage(message, command)
            } else {
                logger().err(".preProcessCustomSentData() action $action was not processed due consumer is not available")
            }
            return null
        }

        // Any other action, including null, is left to the common lens handling.
        return super.preProcessCustomSentData(rawJsonMessage, action)
    }
}
