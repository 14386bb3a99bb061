/*
 * Registers for push after an app upgrade. It acts only when the platform reports
 * `UpgradeState.UPGRADE` and `Config` says the push id has not yet been reported to telemetry;
 * otherwise it does nothing. A successful registration logs the new-token analytics event, and a
 * failure is only written to the error log.
 */
package com.lannelor.activity.promotion

import com.lannelor.push.PushRegistrationManager
import com.lannelor.shared.app.Analytics
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.persistent.Config
import utils.S

abstract class PromotionPushManager {
    companion object {
        @JvmStatic
        fun registerForPushIfNeeded() {
            if ((BaseTwsPlatform.upgradeState() == BaseTwsPlatform.UpgradeState.UPGRADE) &&
                    !Config.INSTANCE.pushIdToTelemetryReported()) {
                PushRegistrationManager.instance().register(object : PushRegistrationManager.IRegistrationProcessor {
                    override fun onOk(result: PushRegistrationManager.RegistrationResult?) {
                        Analytics.logEventIfNeeded(Analytics.Event.FIREBASE_NEW_TOKEN)
                    }

                    override fun onError(error: String?) {
                        S.err("PromotionPushManager.registerForPushIfNeeded() error = $error")
                    }
                })
            }

        }

    }
}
