/*
 * Backs the overnight trading ad web app. It creates URL logic with the build type, theme and
 * platform flags all turned on. When the web app exits, it hides the ad on order edit screens
 * before finishing.
 */
package com.lannelor.activity.orders

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder

class OvernightTradingAdSubscription(key: BaseSubscription.SubscriptionKey, webAppInitData: RestWebAppDataHolder?)
    : RestWebAppSubscription(key, webAppInitData) {
    override fun newLogicInstance(): RestWebAppUrlLogic {
        return OvernightTradingAd()
    }
    override fun exitFromWebApp(args: String?) {
        // Runs on the UI thread because it touches the activity's views; it does nothing when the
        // subscription has no activity.
        runOnUIThread{
            val activity = activity() as BaseActivity<*>?
            if(activity != null) {
                if (activity is BaseOrderEditActivity<*, *>){
                    // Only order edit activities host the ad, so other activities just finish the
                    // web app.
                    activity.hideAndSuppressOvernightTradingAd()
                }
                onFinishWebApp(activity)
            }
        }
    }
    /**
     * An inner class, so it can pass the outer init data and this subscription to the URL logic.
     */
    inner class OvernightTradingAd: RestWebAppUrlLogic(m_webAppInitData, this@OvernightTradingAdSubscription) {
        override fun addBuildType(): Boolean = true
        override fun addTheme(): Boolean = true
        override fun addPlatform() = true
    }
}
