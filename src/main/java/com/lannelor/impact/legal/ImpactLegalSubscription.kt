/*
 * Subscription for the legal web-app screen. It passes the holder's "disclosure" relative URL to
 * its base and supplies ImpLensWebAppUrlLogic as its URL logic.
 */
package com.lannelor.impact.legal

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription.SubscriptionKey
import com.lannelor.shared.web.RestWebAppDataHolder

/**
 * initData is a plain constructor parameter, not a property, so it is used only to derive the base
 * URL.
 */
internal class ImpactLegalSubscription(
        key: SubscriptionKey,
        initData: RestWebAppDataHolder
) : RestWebAppSubscription(key, initData.relUrl("disclosure")) {
    override fun newLogicInstance(): RestWebAppUrlLogic {
        // The logic gets getOrCreateWebAppInitData() from the base class, not the constructor's
        // initData.
        return ImpLensWebAppUrlLogic(this, getOrCreateWebAppInitData())
    }

    companion object {}
}
