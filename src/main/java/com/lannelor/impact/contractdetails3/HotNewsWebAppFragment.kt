/*
 * Hosts a login-only web app inside contract details through its own subscription type. The
 * fragment creates a HotNewsWebAppSubscription. That subscription supplies HotNewsUrlLogic, which
 * requires login and sends page code "CD". When the subscription reports the section visible, it
 * asks the fragment's container to show the section under the fragment's tag.
 */
package com.lannelor.impact.contractdetails3

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import k6.Subscription
import n0.ContractDetailsUrlLogic
import o9.SubscriptionCallback

class HotNewsWebAppFragment : ContractDetailsWebappFragment<HotNewsWebAppFragment.HotNewsWebAppSubscription>() {
    override fun newSubscriptionInstance(
        key: Subscription.SubscriptionKey,
        host: SubscriptionCallback?
    ): HotNewsWebAppSubscription {
        return HotNewsWebAppSubscription(key, host)
    }

    override fun loggerName(): String {
        return "HotNewsWebAppFragment"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Subscription for web app in contract details page
     * @param key SubscriptionKey
     * @param host SubscriptionCallback
     */
    class HotNewsWebAppSubscription(key: Subscription.SubscriptionKey, host: SubscriptionCallback?) : WebappSubscription(key, host) {

        /**
         * Only a visible report acts, and hidden reports do nothing. The tag!! throws if the
         * fragment was added without a tag.
         */
        override fun onSectionShown(visible: Boolean) {
            (host() as HotNewsWebAppFragment?)?.also { f ->
                if (visible) {
                    f.container()?.showSection(f.tag!!)
                }
            }
        }

        override fun createUrlLogic(): RestWebAppUrlLogic {
            // HotNewsUrlLogic is an inner class, so it receives this subscription as well as its
            // callback.
            return HotNewsUrlLogic(callback)
        }

        /**
         * URL logic for the hot news web app
         * @param host SubscriptionCallback
         */
        inner class HotNewsUrlLogic(host: SubscriptionCallback?) : ContractDetailsUrlLogic(host, this@HotNewsWebAppSubscription) {
            override fun requiresLogin(): Boolean {
                return true
            }

            override fun pageCode(): String {
                return "CD"
            }
        }
    }
}
