/*
 * Handles a disclaimer update by expanding the adapter row that matches origin and secondaryParam;
 * the disclaimer text itself goes unused.
 */
package com.lannelor.activity.fyi

import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.fyi.BaseFyiTableModelAdapter

class FyiSubscription(key: BaseSubscription.SubscriptionKey): BaseFyiSubscription(key) {
    override fun updateDisclaimerText(adapter: BaseFyiTableModelAdapter, disclaimerText: String, origin: BaseFyiTableModelAdapter.Origin, secondaryParam: String?) {
        adapter.expandRowByOrigin(origin, secondaryParam)
    }
}
