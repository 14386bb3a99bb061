/*
 * Configures a REST web app screen opened with single sign-on, with toolbar notifications and
 * global search turned off and closing on a nav menu click. The subscription it builds in
 * newSubscriptionInstance handles web app messages and, when the web app finishes on a
 * navigation-root screen, calls back into onFinishWebApp here.
 */
package com.lannelor.activity.melneno.restapiwebapp.tradeworldwide

import android.os.Bundle
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.navmenu.NavigationBase
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.web.RestWebAppDataHolder
import org.json.JSONException
import melneno.WebAppType

class TradeWorldwideFragment : RestWebAppFragment<TradeWorldwideSubscription>() {

    override fun loggerName(): String = "TradeWorldwideFragment"
    override fun webappType(): WebAppType = WebAppType.RestApi_SSO
    override fun allowNotificationsOnToolbar(): Boolean = false
    override fun getTitle(): String = L.getString(R.string.TRADE_WORLDWIDE)
    override fun closeOnNavMenuClick(): Boolean = true

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?): TradeWorldwideSubscription {
        return TradeWorldwideSubscription(key, holder)
    }

    override fun allowGlobalSearch(): Boolean = false

    /**
     * With no attached activity there is nothing to navigate, so the finish is only logged as an
     * error.
     */
    fun onFinishWebApp() {
        val activity: BaseActivity<*>? = getBaseActivity()
        if (null != activity) {
            NavigationBase.processNavRootActivityBackPress(activity, activity.navigationDrawer())
        } else {
            logger().err(".onFinishWebApp can't send back press due activity is null")
        }
    }

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Keeps this fragment instance across configuration changes, after the base setup has run.
        retainInstance = true
    }
}
