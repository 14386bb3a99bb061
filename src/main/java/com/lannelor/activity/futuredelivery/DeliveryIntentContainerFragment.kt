/*
 * Hosts DeliveryIntentFragment under an account selector. The child fragment is created from this
 * container's own arguments. Every account is accepted, and the chooser allocations value is fixed
 * at 1L.
 */
package com.lannelor.activity.futuredelivery

import account.Account

import com.lannelor.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector

class DeliveryIntentContainerFragment: ContainerForWebAppWithAccountSelector<DeliveryIntentFragment>() {

    override fun createChildWebAppFragment(): DeliveryIntentFragment {
        return DeliveryIntentFragment.createFragmentInstance(arguments)
    }

    override fun accountAcceptable(account: Account): Boolean {
        return true
    }

    override fun accountChooserAllocations(): Long {
        return 1L
    }
}
