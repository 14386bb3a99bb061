/*
 * Shows the FYI disclaimer in one of two ways, depending on where the request came from.
 */
package com.lannelor.impact.fyi

import com.lannelor.activity.fyi.BaseFyiSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.fyi.BaseFyiTableModelAdapter
import utils.S

class ImpactFyiSubscription(key: BaseSubscription.SubscriptionKey) : BaseFyiSubscription(key) {

    override fun updateDisclaimerText(
        adapter: BaseFyiTableModelAdapter,
        disclaimerText: String,
        origin: BaseFyiTableModelAdapter.Origin,
        severity: String?
    ) {
        // For a row click, the disclaimer is shown by expanding that row in the list.
        if (origin == BaseFyiTableModelAdapter.Origin.ROW_CLICK) {
            adapter.expandRowByOrigin(origin, severity)
        } else {
            (activity() as ImpactNotificationActivity?)?.let {
                ImpactDisclaimerBottomSheetDialog.newInstance(disclaimerText)
                    .show(it.supportFragmentManager, "")
            } ?: S.err("Disclaimer cannot be displayed due to missing activity.")
        }
    }

}
