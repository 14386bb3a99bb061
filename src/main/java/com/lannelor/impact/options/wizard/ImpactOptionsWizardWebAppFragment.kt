/*
 * Hosts the option wizard web app. It keeps the instance across recreation and builds its
 * subscription from three string arguments: conid-exchange, leg security type and symbol. It also
 * handles one dialog of its own. For that dialog, both create and prepare read the JSON string
 * from the bundle and attach a runnable that asks the current subscription to exit the web app
 * with the parsed data message. All other dialog ids go to the superclass.
 */
package com.lannelor.impact.options.wizard

import android.app.Activity
import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import com.lannelor.activity.melneno.WebDrivenFragment
import com.lannelor.activity.melneno.action.WebAppBackActionConfirmation
import com.lannelor.shared.activity.base.BaseSubscription

import melneno.WebAppType

class ImpactOptionsWizardWebAppFragment : WebDrivenFragment<ImpactOptionsWizardWebAppSubscription>() {

    override fun webappType() = WebAppType.IServer

    override fun loggerName(): String {
        return "ImpactOptionsWizardWebAppFragment"
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Retained, so the same fragment and its subscription reference survive activity
        // recreation.
        retainInstance = true
    }

    /**
     * requireArguments() throws when no arguments bundle was set; a missing key yields null, which
     * the subscription stores as is.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): ImpactOptionsWizardWebAppSubscription {
        return ImpactOptionsWizardWebAppSubscription(key).apply {
            conidEx(requireArguments().getString("com.lannelor.activity.conidExchange"))
            legSecType(requireArguments().getString("com.lannelor.optionswizard.leg_sec_type"))
            symbol(requireArguments().getString("com.lannelor.optionswizard.symbol"))
        }
    }

    override fun onCreateDialog(dialogId: Int, bundle: Bundle?, activity: Activity): Dialog? {
        return when (dialogId) {
            // web app back action confirmation dialog
            196 -> {
                val dataMessage = bundle?.getString("WEB_APP_BACK_ACTION_JSON")
                // subscription is read when the runnable runs, not when the dialog is built; if it
                // is null by then, the exit call is skipped.
                WebAppBackActionConfirmation.createDialog(activity, Runnable { subscription?.exitFromWebApp(WebAppBackActionConfirmation.getDataMessage(dataMessage)) }, dataMessage)
            }
            else -> super.onCreateDialog(dialogId, bundle, activity)
        }
    }

    override fun onPrepareDialog(dialogId: Int, dialog: Dialog?, bundle: Bundle?): Boolean {
        return when (dialogId) {
            // The runnable is rebuilt from the current bundle, so a reused dialog picks up the
            // newest message rather than the one it was created with.
            196 -> {
                val dataMessage = bundle?.getString("WEB_APP_BACK_ACTION_JSON")
                val runnable = Runnable { subscription?.exitFromWebApp(WebAppBackActionConfirmation.getDataMessage(dataMessage)) }
                // The cast throws ClassCastException if the dialog for this id is not an
                // AlertDialog.
                WebAppBackActionConfirmation.updateDialog(dialog as AlertDialog, runnable, dataMessage)
            }
            else -> super.onPrepareDialog(dialogId, dialog, bundle)
        }
    }
}
