/*
 * Shows the carbon offsets web app as a REST SSO web app that supports privacy mode and account
 * change. onCreateGuarded keeps the fragment instance and gets or creates its subscription, which
 * newSubscriptionInstance builds with the account Control holds at that moment. Back presses go to
 * the loaded web app, and a nav menu click closes the fragment.
 */
package com.lannelor.impact.carbonoffsets

import android.os.Bundle

import com.lannelor.activity.base.BackPressAction
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder

import control.Control

import org.json.JSONException

import melneno.WebAppType

class CarbonOffsetsWebAppFragment :
    RestWebAppFragment<CarbonOffsetsWebAppSubscription>() {
    override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO
    }

    override fun privacyModeSupport(): Boolean {
        return true
    }

    override fun supportsAccountChange(): Boolean {
        return true
    }

    override fun newSubscriptionInstance(
            key: BaseSubscription.SubscriptionKey,
    holder: RestWebAppDataHolder?
    ): CarbonOffsetsWebAppSubscription {
        // The key parameter is not used; a new key from createSubscriptionKey is passed instead,
        // and the account is read from Control when the subscription is built.
        return CarbonOffsetsWebAppSubscription(createSubscriptionKey(),
            holder, Control.instance().account())
    }

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Runs after the base setup in super.onCreateGuarded; the retained instance is kept across
        // configuration changes.
        setRetainInstance(true)
        getOrCreateSubscription()
    }

    override fun backPressActionForLoadedWebApp(): BackPressAction {
        return BackPressAction.SEND_ACTION_TO_WEB_APP
    }

    override fun getWebDrivenLayout(): Int = R.layout.scrolling_web_driven_layout

    override fun closeOnNavMenuClick(): Boolean {
        return true
    }

    override fun loggerName(): String {
        return "CarbonOffsetsWebAppFragment"
    }

    companion object {
        @JvmStatic
        fun getInstance(args: Bundle?): CarbonOffsetsWebAppFragment {
            // The bundle is set unchanged, so null arguments are allowed here.
            val fragment = CarbonOffsetsWebAppFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
