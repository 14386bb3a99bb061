/*
 * Hosts the promo web app. Each subscription it creates is given the promo type read from the
 * fragment arguments.
 */
package com.lannelor.impact.promo

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import melneno.WebAppType

class ImpactPromoWebAppFragment : RestWebAppFragment<ImpactPromoWebAppSubscription>() {

    companion object {
        const val PROMO_TYPE = "promoType"
    }

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        url: RestWebAppDataHolder?
    ): ImpactPromoWebAppSubscription {
        // requireArguments() throws if no arguments were set, and the cast fails if PROMO_TYPE is
        // absent. The fragment therefore has to be built with its type, as
        // ImpactPromoBottomSheetDialogFragment.newInstance does.
        val instance = ImpactPromoWebAppSubscription(key, url)
        val promoType =
            requireArguments().getSerializable(PROMO_TYPE) as ImpactPromoWebAppType
        instance.type(promoType)
        return instance
    }

    override fun loggerName(): String {
        return "ImpactPromoWebAppFragment"
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi
    }

    override fun isSubscriptionValid(): Boolean {
        return false
    }
}
