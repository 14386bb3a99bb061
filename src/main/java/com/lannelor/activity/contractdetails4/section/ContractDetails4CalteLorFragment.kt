/*
 * Hosts the CalteLor screen as a contract-details section. The fragment creates a
 * ContractDetails4SectionFragLogic on attach, forwards view lifecycle calls to it and drops it on
 * destroy. Subscriptions are built from the fragment arguments and register themselves with the
 * logic's subscription manager at the logic's carouselIndex. Subscription keys get conidEx
 * appended, so keys for different contracts differ.
 */
package com.lannelor.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.View

import com.lannelor.activity.contractdetails.ICDSubscriptionsManager
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4
import com.lannelor.activity.caltelor.CalteLorFragment
import com.lannelor.activity.caltelor.CalteLorParams
import com.lannelor.activity.caltelor.CalteLorSubscription
import com.lannelor.shared.activity.base.BaseSubscription

class ContractDetails4CalteLorFragment : CalteLorFragment(), IContractDetailsFragment4 {
    /**
     * Null before onAttach and after onDestroy; callers that need it non-null go through
     * fragmentLogic(), which throws instead.
     */
    var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun loggerName(): String {
        return "ContractDetails4FutureSpreadFragment"
    }

    override fun subscriptionManager(): ICDSubscriptionsManager? {
        return fragLogic?.subscriptionManager()
    }

    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        return fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun onAttach(context: Context) {
        // Built before super.onAttach, so the logic already exists while the base attach runs; it
        // reads the fragment arguments as they are at attach time.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        fragLogic?.onViewCreatedGuarded(view)
    }

    override fun onDestroyViewGuarded() {
        // Teardown order mirrors setup: the logic is torn down before the base view teardown and
        // set up after the base view setup.
        fragLogic?.onDestroyViewGuarded()
        super.onDestroyViewGuarded()
    }

    override fun onDestroy() {
        fragLogic?.onDestroy()
        // Cleared so later subscriptionManager() calls return null instead of reaching a destroyed
        // logic.
        fragLogic = null
        super.onDestroy()
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg data: Any): CalteLorSubscription {
        // Throws when the fragment has no arguments, since CalteLorParams are read from that
        // bundle; fragLogic may be null here, and then the subscription only logs.
        return arguments?.let { args ->
            ContractDetails4CalteLorSubscription(key, CalteLorParams.fromBundle(args), fragLogic)
        } ?: throw IllegalArgumentException("Can not create ContractDetails4CalteLorSubscription")
    }

    override fun createSubscriptionKeyImpl(className: String, realKey: BaseSubscription.SubscriptionKey?, requestId: Int): BaseSubscription.SubscriptionKey {
        // Example: className "X" with a conidEx printing as "123" gives "X_123". Throws
        // IllegalStateException if called while fragLogic is null.
        return super.createSubscriptionKeyImpl("${className}_${fragmentLogic().conidEx}", realKey, requestId)
    }

    class ContractDetails4CalteLorSubscription constructor(key: BaseSubscription.SubscriptionKey,
                                                               calteLorParams: CalteLorParams, fragLogic: ContractDetails4SectionFragLogic?) :
            CalteLorSubscription(key, calteLorParams) {
        override fun loggerName(): String {
            return "ContractDetails4FutureSpreadSubscription"
        }

        init {
            // apply returns the manager, so the error is logged only when the logic or its manager
            // is null; the subscription then exists but stays unregistered.
            fragLogic?.subscriptionManager()?.apply { registerSubscription(this@ContractDetails4CalteLorSubscription, fragLogic.carouselIndex) }
                    ?: logger().err(".constructor can't register subscription. CD subscription manager was not found")
        }
    }
}
