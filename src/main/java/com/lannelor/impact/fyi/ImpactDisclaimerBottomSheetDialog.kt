/*
 * Shows a disclaimer message in a bottom sheet with an OK button that closes it. The message goes
 * in through newInstance as a fragment argument. onViewCreated reads it back and shows it as
 * styled text.
 */
package com.lannelor.impact.fyi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil

class ImpactDisclaimerBottomSheetDialog : TwsBottomSheetDialogFragment() {

    companion object {
        const val DISCLAIMER_MESSAGE_KEY = "BUNDLE_KEY_DISCLAIMER_MESSAGE"

        /**
         * Keeping the message in arguments means the framework restores it when the dialog is
         * recreated, for example after rotation.
         */
        fun newInstance(disclaimerMessage: String) : TwsBottomSheetDialogFragment {
            return ImpactDisclaimerBottomSheetDialog()
                    .apply {
                        arguments = Bundle()
                                .apply {
                                    putString(DISCLAIMER_MESSAGE_KEY, disclaimerMessage)
                                }
                    }
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_fyi_disclaimer_bottom_sheet_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.ok_button)
                .setOnClickListener {
                    dismiss()
                }

        // requireArguments throws if no arguments were set, so create the dialog only through
        // newInstance; the stored message may still be null.
        val message = requireArguments().getString(DISCLAIMER_MESSAGE_KEY)

        // SPANNABLE keeps the spans from the styled text so its formatting is shown.
        view.findViewById<TextView>(R.id.fyi_disclaimer_text)
                .setText(BaseUIUtil.convertToStyledText(message), TextView.BufferType.SPANNABLE)
    }

}
