/*
 * Base fragment that builds a ContractDetails4SectionFragLogic from its arguments in onAttach and
 * routes subscription work through it. The subscription manager, the data passed to
 * createSubscriptionImpl and the conidEx suffix on subscription keys all come from that logic.
 * None of them can be used before onAttach, because fragmentLogic throws IllegalStateException
 * until then. onCreateGuarded fetches or creates the subscription, and creation ends in
 * createSubscriptionImpl.
 */
package com.lannelor.activity.contractdetails4

import android.content.Context
import android.os.Bundle
import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import com.lannelor.shared.activity.base.BaseSubscription

abstract class ContractDetails4BaseFragment<SubscT : BaseSubscription> : BaseFragment<SubscT>(), IContractDetailsFragment4 {
    private var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun subscriptionManager(): ICDSubscriptionsManager? {
        return fragmentLogic().subscriptionManager()
    }

    abstract fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsData,
        vararg extraData: Any?
    ) : SubscT

    fun fragmentLogic()  : ContractDetails4SectionFragLogic {
        return fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    override fun onAttach(context: Context) {
        // Built before super.onAttach, so anything the base class runs during attach can already
        // reach fragmentLogic().
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        getOrCreateSubscription()
    }

    /**
     * Final, so subclasses only supply createSubscriptionImpl, which always gets the frag logic
     * and its data.
     */
    final override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): SubscT? {
        // extraData is passed with the spread operator, so createSubscriptionImpl receives the
        // individual arguments.
        return createSubscriptionImpl(key, fragmentLogic(), fragmentLogic().cdData(), *extraData)
    }

    override fun createSubscriptionKeyImpl(className: String, key: BaseSubscription.SubscriptionKey?, cookie: Int): BaseSubscription.SubscriptionKey {
        // Fragments of the same class with a different conidEx get distinct keys; for example,
        // class X with conidEx 42 becomes X_42.
        return super.createSubscriptionKeyImpl("${className}_${fragmentLogic().conidEx}", key, cookie)
    }
}
