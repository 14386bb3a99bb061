/*
 * Runs the post-login messages web app and decides whether the user may leave it. onCreateGuarded
 * reads a feature flag once and sends an "open" telemetry event on first creation. Each back or
 * navigation hook then checks that flag. When the flag is exactly false, it sends a close event
 * and defers to the base class. Otherwise it blocks closing with a history-back action or a
 * toolbar with no navigation icon.
 */
package com.lannelor.activity.completelogin

import android.os.Bundle
import com.lannelor.activity.base.BackPressAction
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.ui.TwsToolbar
import com.lannelor.shared.web.RestWebAppDataHolder
import control.BaseTelemetryManager
import org.json.JSONObject
import utils.CoreSettings
import utils.FeaturesHelper
import utils.Optional

class CompleteLoginCQEMessagesFragment: Gen2WebViewFragment() {
    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        dataHolder: RestWebAppDataHolder?
    ) = Gen2WebViewSubscription(key, dataHolder)
    /**
     * This is null until onCreateGuarded runs. The checks use "== false", so null takes the same
     * prevent-close branch as true.
     */
    private var preventCloseOnBackPress: Boolean? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        preventCloseOnBackPress = FeaturesHelper.instance().preventCqeLoginMessagesClose()
        // savedInstanceState is non-null only when the fragment is being recreated, so the open
        // event is sent once per real opening and not again after a restore.
        if (savedInstanceState == null){
            reportOpenEvent()
        }
    }

    override fun navigationType(toolbar: TwsToolbar?): TwsToolbar.NavDefaultDrawable {
        // With the flag off, this sends a close event and then shows the default navigation icon.
        // With the flag on or unknown, no icon is shown, so the toolbar offers no way out.
        return if (preventCloseOnBackPress == false) {
            reportCloseEvent()
            super.navigationType(toolbar)
        } else {
            TwsToolbar.NavDefaultDrawable.NONE
        }
    }

    override fun backPressActionForLoadedWebApp(): BackPressAction {
        return if (preventCloseOnBackPress == false) {
            reportCloseEvent()
            super.backPressActionForLoadedWebApp()
        } else BACKPRESS_ACTION_PREVENT_CLOSE
    }

    override fun backPressAction(): Optional<BackPressAction> {
        return if (preventCloseOnBackPress == false) {
            reportCloseEvent()
            // The base result is cast to Optional<BackPressAction> so both branches return the
            // same type.
            super.backPressAction() as Optional<BackPressAction>
        } else Optional.of(BACKPRESS_ACTION_PREVENT_CLOSE)
    }

    private fun reportCloseEvent() {
        CoreSettings.provideLoginTelemetryMgr().sendRestTelemetry(
            BaseTelemetryManager.composeCloseWindowMessage("cqe_login_messages"),
            TELEMETRY_DEBUG_NAME
        )
    }

    private fun reportOpenEvent() {
        val jsonObject = JSONObject()
            .put("a", "open")
            .put("c", "cqe_login_messages")

        // The "f" field is added only when the flag is true, so events for the default behaviour
        // carry just "a" and "c".
        if (preventCloseOnBackPress == true) {
            jsonObject.put("f", FeaturesHelper.AbFeature.PREVENT_LOGIN_MESSAGES_CLOSE.tag())
        }

        CoreSettings.provideLoginTelemetryMgr().sendRestTelemetry(jsonObject, TELEMETRY_DEBUG_NAME)
    }

    override fun loggerName() = "CompleteLoginCQEMessagesFragment"
    companion object {
        /**
         * HISTORY_BACK_PREVENT_CLOSE is returned from both back-press hooks whenever closing is
         * blocked.
         */
        private val BACKPRESS_ACTION_PREVENT_CLOSE = BackPressAction.HISTORY_BACK_PREVENT_CLOSE
        private const val TELEMETRY_DEBUG_NAME = "CQE Login messages"
    }
}
