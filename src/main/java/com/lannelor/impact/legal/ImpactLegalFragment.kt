/*
 * Sets up a REST web-app screen whose subscription is built on a holder's "disclosure" relative
 * URL. Each override gives its base class a fixed answer: the SSO web-app type, native back
 * handling and closing on nav-menu clicks.
 */
package com.lannelor.impact.legal

import com.lannelor.activity.base.BackPressAction
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import melneno.WebAppType

internal class ImpactLegalFragment : RestWebAppFragment<ImpactLegalSubscription>() {
    override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO
    }

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        holder: RestWebAppDataHolder?
    ): ImpactLegalSubscription {
        // A null holder is replaced by a fresh RestWebAppDataHolder, so the subscription is always
        // built on a non-null holder.
        return ImpactLegalSubscription(
            key,
            holder ?: RestWebAppDataHolder()
        )
    }

    override fun backPressActionForLoadedWebApp(): BackPressAction {
        return BackPressAction.NATIVE_BACK
    }

    override fun closeOnNavMenuClick(): Boolean {
        return true
    }

    override fun isNavigationRoot(): Boolean {
        return false
    }

    override fun loggerName(): String {
        return "ImpactLegalFragment"
    }
}
