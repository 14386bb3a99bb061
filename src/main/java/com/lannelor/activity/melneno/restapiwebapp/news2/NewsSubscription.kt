/*
 * Runs the main news web app subscription, whose URL logic defaults the relative URL to "news",
 * and can refresh its init data in place from a Bundle.
 */
package com.lannelor.activity.melneno.restapiwebapp.news2

import android.os.Bundle

import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.WebHtmlUtil
import com.lannelor.shared.web.RestWebAppDataHolder

class NewsSubscription(key: BaseSubscription.SubscriptionKey, initData: RestWebAppDataHolder)
    : BaseNewsSubscription(key, initData) {

    /**
     * Returns true only when the bundle yields init data, which is then merged into the existing
     * data with the true flag; a null or unparseable bundle returns false and changes nothing.
     */
    fun updateDataFromBundle(bundle: Bundle?): Boolean = WebHtmlUtil.webAppInitDataFromBundle(bundle)?.let {
        webAppInitData().update(it, true)
        true
    } ?: false

    override fun newLogicInstance(): BaseNewsSubscription.NewsURLLogic =
            webAppInitData().apply {
                // fall back to the default relative url when none is set
                relUrl(relUrl() ?: "news")
            }.let { BaseNewsSubscription.NewsURLLogic(this, it) }


    companion object {

    }
}
