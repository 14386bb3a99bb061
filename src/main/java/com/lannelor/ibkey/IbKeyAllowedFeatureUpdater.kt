/*
 * Refreshes the IB key allowed features: each updateIbKeyAllowedFeatures call starts a new
 * instance, whose runGuarded, when active() holds, asks a freshly created model to update them and
 * logs what the callback receives.
 */
package com.lannelor.ibkey

import com.connection.dumper.ThreadDumpable
import com.ib.ibkey.model.IbKeyBaseTransactionModel

import utils.S

class IbKeyAllowedFeatureUpdater private constructor() : ThreadDumpable("IbKeyAllowedFeatureUpdater") {

    override fun runGuarded() {
        if (active()) {
            IbKeyBaseTransactionModel.createIBKeyInstance()
                .updateAllowedFeatures(IbKeyBaseTransactionModel.moreLogs()) { t ->
                    S.log(t.toString(), true)
                }
        }
    }

    companion object {

        @JvmStatic
        fun updateIbKeyAllowedFeatures() {
            IbKeyAllowedFeatureUpdater().start()
        }
    }
}
