/*
 * Provides the base bottom sheet that asks the user to finish an account application. Subclasses
 * supply the layout and the label of the action button. The layout has to contain the ids used
 * here and by ArgumentsLogic.initUi. Tapping the button closes the sheet and opens the application
 * page. On dismiss, while the activity is still alive, the sheet records the dialog through
 * Control when logged in and lets a feature-intro-aware activity continue its intro checks.
 */
package com.lannelor.impact.dialogs.openaccount

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

import com.lannelor.shared.R
import com.lannelor.shared.activity.alerts.AlertsDialogFactory
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

import control.Control

abstract class ImpactBaseFinishApplicationBottomSheet : TwsBottomSheetDialogFragment() {
    @LayoutRes abstract fun layoutId(): Int
    @StringRes abstract fun actionButtonLabel(): Int

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout has to contain a get_started TextView; the label comes from
        // actionButtonLabel.
        view.findViewById<TextView>(R.id.get_started).let {
            it.setText(actionButtonLabel())
            it.setOnClickListener { view ->
                dismiss()
                AssoAuthenticator.openCompleteApplicationSsoOrHttpsUrl(view.context)
            }
        }
        ArgumentsLogic.initUi(view)
    }

    override fun onDismiss(dialog: DialogInterface) {
        activity?.let {
            // Skipped while the activity is being destroyed or finishing, so no intro check starts
            // on a dying activity.
            if (!it.isDestroyed && !it.isFinishing) {
                val control = Control.instance()
                // Passes true to isCompleteApplicationDialogShown only when the user is logged in.
                if (control.isLoggedIn) control.isCompleteApplicationDialogShown(true)
                (it as? AlertsDialogFactory.IFeatureIntroAwareActivity)?.checkFeatureIntro()
            }
        }
        super.onDismiss(dialog)
    }
}
