/*
 * Shows a bottom sheet with one of three HTML legal disclosure texts, chosen from an "is exchange"
 * flag passed in the arguments bundle and from whether the app is white-labeled. The companion's
 * openLegalDisclosure writes the flag under the same key that onCreateViewGuarded reads, then
 * shows the sheet; if the two key strings ever differ, the flag silently reads as false.
 */
package com.lannelor.shared.orders.swap

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import control.Control

/*
* Bottom sheet fragment to display legal disclosures
* */
class SwapLegalDisclosuresBottomSheetFragment: TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        BaseUIUtil.setVDRComplianceBackgroundHiding(dialog)

        val root = inflater.inflate(R.layout.swap_legal_disclosures, container, false)

        // requireArguments throws when no bundle was set, so create the sheet through
        // openLegalDisclosure; a bundle without the key yields false.
        val isExchange = requireArguments().getBoolean("com.lannelor.mfund.exchange.disclosure.isexchange", false)

        // Branch order matters: an exchange disclosure wins even in a white-labeled build.
        val id = when {
            isExchange -> R.string.MFUND_EXCHANGE_LEGAL_DISCLOSURE_2
            Control.whiteLabeled() ->  R.string.IMPACT_SWAP_LEGAL_DISCLOSURES_WL
            else -> R.string.IMPACT_SWAP_LEGAL_DISCLOSURES_4
        }

        // The backslash stops Kotlin string templating, so the literal characters ${mobileTws} are
        // passed through.
        val s = Html.fromHtml(L.getWhiteLabeledString(id, "\${mobileTws}"))
        root.findViewById<TextView>(R.id.swap_legal_disclosures_text).setText(s, TextView.BufferType.SPANNABLE)

        return root
    }

    companion object {

        fun openLegalDisclosure(fragmentManager: FragmentManager, isExchange: Boolean) {
            val disclosure = SwapLegalDisclosuresBottomSheetFragment()
            val args = Bundle()
            args.putBoolean("com.lannelor.mfund.exchange.disclosure.isexchange", isExchange)
            disclosure.arguments = args
            disclosure.show(fragmentManager, "")
        }
    }
}
