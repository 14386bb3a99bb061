/*
 * Shows a single text message in a bottom sheet. A companion factory stores the message in the
 * fragment's arguments bundle, and onViewCreated reads it back into the layout's text view after
 * the base class setup. Because the message lives in the arguments rather than in a field, it is
 * restored when the system recreates the fragment.
 */
package com.lannelor.shared.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L

class AlertBottomSheetDialog : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.alert_bottom_sheet_dialog,
            container, false
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The lookup is nullable, so a layout without R.id.text simply shows no message instead of
        // failing.
        val message: TextView? = view.findViewById(R.id.text)
        if (message != null) {
            message.text = arguments?.getString(MESSAGE)
        }
    }

    companion object {

        @JvmStatic
        fun createFragment(stringId: Int): AlertBottomSheetDialog? {
            // Resolves the string resource through L, then builds the fragment with the String
            // overload.
            return createFragment(L.getString(stringId))
        }

        private const val MESSAGE = "message"

        @JvmStatic
        fun createFragment(message: String?): AlertBottomSheetDialog? {
            val fragment = AlertBottomSheetDialog()
            val args = Bundle()
            args.putString(MESSAGE, message)
            fragment.arguments = args
            return fragment
        }
    }
}
