/*
 * Supplies NewsLanguageSettingsSubscription to the news fragment base, using a fresh
 * RestWebAppDataHolder when none is given, with LANGUAGE as the default title.
 */
package com.lannelor.activity.melneno.restapiwebapp.news2

import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder

class NewsLanguageSettingsFragment : BaseNewsFragment<NewsLanguageSettingsSubscription>() {
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?): NewsLanguageSettingsSubscription =
            NewsLanguageSettingsSubscription(key, holder ?: RestWebAppDataHolder())

    override fun defaultTitleId(): Int = R.string.LANGUAGE

    override fun loggerName(): String = "NewsLanguageSettingsFragment"
}
