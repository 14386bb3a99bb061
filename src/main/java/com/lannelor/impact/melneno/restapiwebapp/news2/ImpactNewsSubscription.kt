/*
 * Gives the news subscription its URL logic, built from this subscription and its web-app init
 * data, and sets its logger name.
 */
package com.lannelor.impact.melneno.restapiwebapp.news2

import com.lannelor.activity.melneno.restapiwebapp.news2.BaseNewsSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder

class ImpactNewsSubscription(key: BaseSubscription.SubscriptionKey, initData: RestWebAppDataHolder) : BaseNewsSubscription(key, initData) {

    override fun newLogicInstance(): NewsURLLogic {
        // A new instance is built on each call; none is cached here.
        return NewsURLLogic(this, webAppInitData())
    }

    override fun loggerName(): String {
        return "ImpactNewsSubscription"
    }
}
