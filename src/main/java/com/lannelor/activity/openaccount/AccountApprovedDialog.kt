/*
 * Shows a non-cancelable alert dialog built from a custom layout, taking its message, optional
 * button titles and a target URL from the fragment arguments. The congratulation image depends on
 * the build type and, for impact builds, on the current theme. Both buttons use this fragment as
 * their click listener, and the listener it installs opens the URL in its first callback and
 * dismisses the dialog in its second.
 */
package com.lannelor.activity.openaccount

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.orders.ManualCancelTimeDialog
import com.lannelor.shared.ui.AlertDialogFragment
import com.lannelor.shared.util.TwsThemeUtils

import control.AllowedFeatures

class AccountApprovedDialog : AlertDialogFragment() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Back presses and taps outside do not close the dialog, so only its buttons end it.
        isCancelable = false
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.impact_account_approved_dialog, null)
        val message = requireArguments().getString("message")
        val positiveButtonTitle = requireArguments().getString("positiveButton")
        val negativeButtonTitle = requireArguments().getString("negativeButton")
        // Null when the argument is absent; the value is passed unchanged to openUrl.
        val url = requireArguments().getString(URL)
        val adBuilder = AlertDialog.Builder(requireContext())

        view.findViewById<TextView>(R.id.text).text = message
        // Impact builds pick the dark or light variant by theme, and other builds use a single
        // drawable.
        view.findViewById<ImageView>(R.id.image).setImageResource(if (AllowedFeatures.impactBuild()) {
            if (TwsThemeUtils.isDarkTheme(requireContext())) R.drawable.ic_congrats_impact_d else R.drawable.ic_congrats_impact_l
        } else {
            R.drawable.ic_congrats_ibkr_mobile
        })


        adBuilder.setView(view)
        // A button is added only when its title argument exists, so a dialog with neither title
        // has no buttons.
        positiveButtonTitle?.let {
            adBuilder.setPositiveButton(it, this)
        }

        negativeButtonTitle?.let {
            adBuilder.setNegativeButton(it, this)
        }
        setOnAlertDialogFragmentListener(
            ManualCancelTimeDialog.createOnAlertDialogFragmentListener({
                Client.instance().openUrl(url, true)
            }, {
                dialog!!.dismiss()
            }, null)
        )
        return adBuilder.create()
    }

    companion object {
        val URL = "url"
    }
}
