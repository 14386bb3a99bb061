/*
 * Runs the discover web app as an SSO REST web app and carries a container id from its argument
 * bundle into the subscription it creates. createArguments writes the id under ARGS_CONTAINER_ID
 * and newSubscriptionInstance reads it back, so the arguments must be set before the subscription
 * is created.
 */
package com.lannelor.activity.melneno.restapiwebapp.discover

import android.os.Bundle
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import melneno.WebAppType

class DiscoverFragment : RestWebAppFragment<DiscoverSubscription>() {
    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun loggerName(): String = "DiscoverFragment"

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        webAppDataHolder: RestWebAppDataHolder?,
    ): DiscoverSubscription =
        DiscoverSubscription(key, webAppDataHolder, requireArguments().getString(ARGS_CONTAINER_ID, ""))

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        // The instance is kept across configuration changes, so the subscription it holds survives
        // rotation.
        retainInstance = true
    }

    companion object {
        private const val ARGS_CONTAINER_ID = "DiscoverActivity.containerId"

        @JvmStatic
        fun createArguments(containerId: String?) =
            Bundle().apply {
                putString(ARGS_CONTAINER_ID, containerId)
            }
    }
}
