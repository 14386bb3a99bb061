/*
 * Gives the shared FYI fragment base the two parts it asks for: a FyiListLogic bound to this
 * fragment, and a FyiSubscription.
 */
package com.lannelor.activity.fyi

import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.fyi.BaseFyiListLogic
import com.lannelor.shared.fyi.FyiListLogic

class FyiFragment: BaseFyiFragment<FyiSubscription>() {
    override fun createListLogic(): BaseFyiListLogic {
        return FyiListLogic(this)
    }

    /**
     * extraData is accepted but never read; only the key reaches the subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): FyiSubscription {
        return FyiSubscription(key)
    }
}
