package com.lannelor.impact.melneno.restapiwebapp.news2

import news.NewsSubscription
import com.lannelor.activity.melneno.restapiwebapp.news2.BaseNewsFragment
import subscription.Subscription
import listeners.SubscriptionCallback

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
