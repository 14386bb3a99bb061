/*
 * Sets up the fragment for the invest web app, a plain REST API web app that uses native back
 * handling and builds an IAInvestSubscription for each subscription key the base fragment passes
 * in.
 */
package com.lannelor.impact.explore.iainvest

import com.lannelor.activity.base.BackPressAction
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import melneno.WebAppType

class IAInvestFragment: RestWebAppFragment<IAInvestSubscription>() {
    override fun webappType() = WebAppType.RestApi

    override fun backPressActionForLoadedWebApp() = BackPressAction.NATIVE_BACK

    override fun loggerName() = "IAInvestFragment"

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?) = IAInvestSubscription(key, holder)

    /**
     * Returning true makes a navigation menu click close this screen, whereas the portfolio
     * fragment first tries to go back.
     */
    override fun closeOnNavMenuClick() = true
}
