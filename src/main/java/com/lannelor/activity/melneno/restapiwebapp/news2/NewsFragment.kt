/*
 * Supplies BaseNewsFragment with a NewsSubscription factory, the NEWS string as default title and
 * a logger name.
 */
package com.lannelor.activity.melneno.restapiwebapp.news2

import com.lannelor.handydsa.R
import com.lannelor.shared.web.RestWebAppDataHolder
import com.lannelor.shared.activity.base.BaseSubscription as Subscription

class NewsFragment : BaseNewsFragment<NewsSubscription>() {

    /**
     * Builds each NewsSubscription from the given key and RestWebAppDataHolder unchanged.
     */
    override fun newSubscriptionInstance(
        key: Subscription.SubscriptionKey,
        initData: RestWebAppDataHolder
    ): NewsSubscription {
        return NewsSubscription(key, initData)
    }

    override fun defaultTitleId(): Int = R.string.NEWS

    override fun loggerName() = "NewsFragment"

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
