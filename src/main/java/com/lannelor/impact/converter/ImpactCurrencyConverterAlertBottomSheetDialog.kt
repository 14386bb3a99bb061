/*
 * Shows an alert bottom sheet in the converter flow before the order preview. Both buttons close
 * the alert and open ImpactConverterPreviewBottomSheetDialog under its class-name tag, which is
 * the tag the activity's preview methods search for. The "don't show again" button also records a
 * suppression of the "converter_alert" message in persistent storage.
 */
package com.lannelor.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannelor.handydsa.R
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class ImpactCurrencyConverterAlertBottomSheetDialog : TwsBottomSheetDialogFragment() {
    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.impact_currency_converter_alert_bottom_sheet_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.dont_show_again).setOnClickListener {
            // The suppression is saved before navigating, so it is kept even though the preview
            // then opens exactly as with Continue.
            SharedFactory.getPersistentStorage()
                .suppressMessage("converter_alert")
            navigateToPreview()
        }

        view.findViewById<View>(R.id.continue_button).setOnClickListener {
            navigateToPreview()
        }
    }

    private fun navigateToPreview() {
        // The alert is dismissed first, and the preview is shown on the same parent fragment
        // manager, so the preview replaces the alert in the same host.
        this.dismiss()
        ImpactConverterPreviewBottomSheetDialog.newInstance().show(
            parentFragmentManager,
            "com.lannelor.impact.converter.ImpactConverterPreviewBottomSheetDialog"
        )
    }

    companion object {
        fun newInstance(): TwsBottomSheetDialogFragment {
            return ImpactCurrencyConverterAlertBottomSheetDialog()
        }
    }
}
