/*
 * Configures the REST web app fragment that renders Explore, with ExploreWebAppSubscription as its
 * subscription and the instance retained across configuration changes. It sends a refresh action
 * to the page after the lens settings screen returns. It also ties vertical scrolling of a
 * nested-scrolling web view to the launchpad activity's floating button, and splits back presses
 * between the web app and native handling by isNavigationRoot. Factory.getInstance builds
 * instances and passes the init bundle through as arguments.
 */
package com.lannelor.impact.explore

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

import com.lannelor.activity.base.BackPressAction
import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.activity.base.TradeLaunchpadActivity
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.component.NestedScrollingWebView
import com.lannelor.shared.util.ActivityRequestCodes
import com.lannelor.shared.util.WebHtmlUtil
import com.lannelor.shared.web.BaseDisplayRule
import com.lannelor.shared.web.RestWebAppDataHolder

import melneno.WebAppType

class ExploreWebAppFragment : RestWebAppFragment<ExploreWebAppSubscription>() {
    override fun webappType(): WebAppType? {
        return WebAppType.RestApi_SSO_JSI
    }

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        initData: RestWebAppDataHolder?
    ): ExploreWebAppSubscription {
        return ExploreWebAppSubscription(createSubscriptionKey(), initData)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Retaining the instance keeps the fragment, and with it the loaded web app state, alive
        // across activity recreation.
        retainInstance = true
    }

    override fun toolbarBehavior() = BaseFragmentActivity.ToolbarBehavior.ALPHA

    override fun getTitle(): String {
        val initData = WebHtmlUtil.webAppInitDataFromBundle(arguments)
        // With the HIGHLIGHT_HEADER_ITEMS display rule the title is empty; otherwise, including
        // when there is no init data, it is the localized Explore string.
        return if (BaseDisplayRule.isRulePresent(BaseDisplayRule.HIGHLIGHT_HEADER_ITEMS, initData?.displayRules())) {
            ""
        } else { L.getString(R.string.IMPACT_EXPLORE_) }
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        // The refresh is sent only once the page has loaded, so the web app can receive it; the
        // parent handler runs afterwards in every case.
        if (requestCode == ActivityRequestCodes.LENS_SETTING && pageLoaded()) {
            sendToWebApp("{\"action\":\"refresh\"}")
        }
        super.onActivityResultGuarded(requestCode, resultCode, data)
    }

    override fun onWebViewInstanceUpdated(view: WebView) {
        if (view is NestedScrollingWebView) {
            // Only nested-scrolling views report scroll changes; in an activity that is not a
            // TradeLaunchpadActivity the safe cast yields null and scrolling does nothing.
            view.setOnVerticalScrollChangeListener {
                (activity as? TradeLaunchpadActivity<*>)?.shrinkExpandFab(view)
            }
        }
    }

    override fun backPressActionForLoadedWebApp() = backPressAction


    /**
     * The two answers are always opposite: at the navigation root back is handled natively,
     * otherwise a back message goes to the web app.
     */
    private val backPressAction = object : BackPressAction() {
        override fun sendBackMsg()= !isNavigationRoot

        override fun processNativeBackPress() = isNavigationRoot
    }

    override fun getWebDrivenLayout() = R.layout.scrolling_web_driven_layout

    override fun loggerName() = "ExploreWebAppFragment"

    override fun privacyModeSupport() = true

    override fun supportsAccountChange() = true

    companion object Factory {
        fun getInstance(initData: Bundle?): ExploreWebAppFragment {
            val res = ExploreWebAppFragment()
            res.arguments = initData
            return res
        }
    }
}
