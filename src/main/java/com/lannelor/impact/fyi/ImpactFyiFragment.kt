/*
 * Builds the Impact FYI list fragment by supplying the Impact list logic and a subscription. The
 * subscription is built from the key alone.
 */
package com.lannelor.impact.fyi

import com.lannelor.activity.fyi.BaseFyiFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.fyi.BaseFyiListLogic

class ImpactFyiFragment : BaseFyiFragment<ImpactFyiSubscription>() {
    override fun createListLogic(): BaseFyiListLogic {
        return ImpactFyiListLogic(this)
    }

    /**
     * Any extraData passed in is not used.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): ImpactFyiSubscription {
        return ImpactFyiSubscription(key)
    }
}
