/*
 * Hosts the ads web app in a fragment. It uses the SSO REST web-app type and creates an
 * AdsSubscription from its init data. The instance is kept across configuration changes and the
 * web view's scroll bars are hidden. Its page processor is built with the user name pair as the
 * only entry of its parameter map.
 */
package com.lannelor.activity.melneno.restapiwebapp.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannelor.activity.melneno.WebDrivenSubscription
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import org.json.JSONException
import melneno.WebAppType

class AdsFragment : RestWebAppFragment<AdsSubscription>() {

    override fun webappType() = WebAppType.RestApi_SSO

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey,
            webAppDataHolder: RestWebAppDataHolder?) = AdsSubscription(key, webAppDataHolder)

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstance : Bundle?) {
        super.onCreateGuarded(savedInstance)
        retainInstance = true
    }

    override fun onCreateViewGuarded(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return super.onCreateViewGuarded(inflater, container, savedInstanceState).also {
            // The web view may be absent, in which case the scroll bar settings are skipped.
            webView()?.apply {
                isHorizontalScrollBarEnabled = false
                isVerticalScrollBarEnabled = false
            }
        }
    }

    override fun createWebDrivenWebAppProcessor(): Gen2BaseWebAppProcessor  {
        val userName = WebDrivenSubscription.getUserName()
        // The pair's first item becomes the map key and its second the value, so the map always
        // holds exactly one entry.
        return Gen2BaseWebAppProcessor.createProcessor(this, mapOf(userName.first to userName.second), null)
    }

    override fun getWebDrivenLayout() = R.layout.web_driven_layout_section

    override fun loggerName() = "AdsFragment"

    override fun privacyModeSupport() = true
}
