/*
 * Supplies the Impact news screen to BaseNewsFragment: it creates the ImpactNewsSubscription,
 * names the default title and logger, and turns off notifications on the toolbar.
 * newSubscriptionInstance may overwrite the init data's relative URL from the fragment arguments
 * before the subscription receives that data.
 */
package com.lannelor.impact.melneno.restapiwebapp.news2

import com.lannelor.activity.melneno.restapiwebapp.news2.BaseNewsFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.melneno.restapiwebapp.news2.ImpactNewsSubscription as NewsSubscription
import com.lannelor.shared.activity.base.BaseSubscription as Subscription
import com.lannelor.shared.web.RestWebAppDataHolder

class ImpactNewsFragment : BaseNewsFragment<NewsSubscription>() {
    override fun allowNotificationsOnToolbar(): Boolean {
        return false
    }

    override fun newSubscriptionInstance(
        key: Subscription.SubscriptionKey,
        initData: RestWebAppDataHolder
    ): NewsSubscription {
        // The relative URL comes from the fragment arguments; without arguments or such key the
        // init data keeps its own.
        arguments?.getString("com.lannelor.impact.web.relativeurl", null)?.let { initData.relUrl(it) }
        // The subscription is built after the URL override, so it receives the adjusted init data.
        return NewsSubscription(key, initData)
    }

    override fun defaultTitleId(): Int = R.string.NEWS

    override fun loggerName(): String {
        return "ImpactNewsFragment"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
