/*
 * Web-app fragment that the promotion bottom sheet embeds. It fixes the web-app type to
 * `RestApi_READYMSG` and names its logger. When the base class asks for a subscription, it builds
 * a `PromotionSubscriptionSubscription` from the key and data holder it is given.
 */
package com.lannelor.activity.promotion

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import melneno.WebAppType

class PromotionWebAppFragment : RestWebAppFragment<PromotionSubscriptionSubscription>() {
    override fun webappType(): WebAppType? {
        return WebAppType.RestApi_READYMSG
    }

    override fun loggerName() = "PromotionWebAppFragment"
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, dataHolder: RestWebAppDataHolder?): PromotionSubscriptionSubscription {
        return PromotionSubscriptionSubscription(key, dataHolder)
    }
}
