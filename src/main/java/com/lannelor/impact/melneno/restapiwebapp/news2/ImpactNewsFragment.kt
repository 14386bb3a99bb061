package com.lannelor.impact.melneno.restapiwebapp.news2

import com.lannelor.activity.melneno.restapiwebapp.news2.BaseNewsFragment
import com.lannelor.impact.melneno.restapiwebapp.news2.ImpactNewsSubscription as NewsSubscription
import com.lannelor.shared.activity.base.BaseSubscription as Subscription
import com.lannelor.shared.web.RestWebAppDataHolder

class ImpactNewsFragment : BaseNewsFragment<NewsSubscription>() {
    override fun allowNotificationsOnToolbar(): Boolean {
        return false
    }

    override fun newSubscriptionInstance(
        key: Subscription.SubscriptionKey,
        callback: SubscriptionCallback?
    ): NewsSubscription {
        // The relative URL comes from the fragment arguments and is null when no arguments or no
        // such key were given.
        return NewsSubscription(
            key,
            callback,
            arguments?.getString("com.lannelor.impact.web.relativeurl", null)
        )
    }

    override fun loggerName(): String {
        return "ImpactNewsFragment"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
