/*
 * Shows an overnight trading ad as a REST single-sign-on web app inside a section layout. The
 * factory stores the ad URL in the fragment arguments as a web app data holder. A subscription is
 * created from that holder, and scrollbars are hidden once the web view exists.
 */
package com.lannelor.activity.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder

import melneno.WebAppType

class OvernightTradingAdFragment: RestWebAppFragment<OvernightTradingAdSubscription>() {
    override fun loggerName(): String = "OvernightTradingAdFragment"

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        webAppData: RestWebAppDataHolder?
    ): OvernightTradingAdSubscription {
        // Each subscription receives the key and the data holder built from the fragment
        // arguments.
        return OvernightTradingAdSubscription(key, webAppData)
    }

    companion object {
        @JvmStatic
        val TAG = "OvernightTradingAdFragmentTag"
        /**
         * The URL is wrapped in a RestWebAppDataHolder as its base URL and stored as a parcelable
         * under the web app URL data key.
         */
        @JvmStatic
        fun newInstance(url: String) = OvernightTradingAdFragment().apply {
            arguments = Bundle().apply {
                val urlHolder = RestWebAppDataHolder().also {
                    it.baseUrl(url)
                }
                putParcelable("com.lannelor.activity.webapp.url.data", urlHolder)
            }
        }
    }
    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        // Skipped when the superclass created no web view.
        webView()?.let {
            it.isHorizontalScrollBarEnabled = false
            it.isVerticalScrollBarEnabled = false
        }
        return view
    }
    override fun getWebDrivenLayout(): Int = R.layout.web_driven_layout_section
}
