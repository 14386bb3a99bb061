/*
 * A bottom sheet offering to open an account, built on the shared finish-application base with its
 * own layout and button label. After the base sets up the view, the title is replaced with a
 * white-labeled string.
 */
package com.lannelor.impact.dialogs.openaccount

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class ImpactNonClientOpenAccountBottomSheetDialog : ImpactBaseFinishApplicationBottomSheet() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val openAccountTitle = view.findViewById<TextView>(R.id.open_account_title)
        // The ${'$'} escape yields the literal text ${mobileTws} instead of a Kotlin string
        // template, so L receives the placeholder unexpanded.
        val openNewImpactAccountLabel = L.getWhiteLabeledString(R.string.OPEN_IMPACT_ACCOUNT, "${'$'}{mobileTws}")
        openAccountTitle.text = openNewImpactAccountLabel
    }

    override fun actionButtonLabel(): Int {
        return R.string.OPEN_ACCOUNT
    }

    override fun layoutId(): Int {
        return R.layout.impact_non_client_open_account_bottom_sheet_dialog
    }

    companion object {
        @JvmStatic
        fun newInstance(): TwsBottomSheetDialogFragment {
            return ImpactNonClientOpenAccountBottomSheetDialog()
        }
    }
}
