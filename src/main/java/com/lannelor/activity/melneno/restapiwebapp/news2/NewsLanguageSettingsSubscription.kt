package com.lannelor.activity.melneno.restapiwebapp.news2

import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder

/**
 * Language settings for news page
 */
class NewsLanguageSettingsSubscription(key: BaseSubscription.SubscriptionKey, initData: RestWebAppDataHolder)
    : BaseNewsSubscription(key, initData) {
    override fun newLogicInstance(): BaseNewsSubscription.NewsURLLogic =
            webAppInitData().apply {
                // fall back to the default relative url when none is set
                relUrl(relUrl() ?: "languages")
            }.let { BaseNewsSubscription.NewsURLLogic(this, it) }

    override fun loggerName(): String = "NewsLanguageSettingsSubscription"

    companion object {

    }
}
