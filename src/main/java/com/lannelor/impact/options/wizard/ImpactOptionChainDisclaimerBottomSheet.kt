/*
 * Impact variant of the base option chain disclaimer sheet that supplies only its own layout and
 * dialog id. TAG holds the simple class name.
 */
package com.lannelor.impact.options.wizard

import com.lannelor.activity.combo.BaseOptionChainDisclaimerBottomSheet
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class ImpactOptionChainDisclaimerBottomSheet : BaseOptionChainDisclaimerBottomSheet() {

    override fun layoutId() = R.layout.impact_option_chain_disclaimer_bottom_sheet

    // option chain disclaimer bottom sheet dialog id
    override fun dialogId(): Int = 192

    companion object {
        val TAG: String = ImpactOptionChainDisclaimerBottomSheet::class.java.simpleName

        /**
         * Returns the base TwsBottomSheetDialogFragment type, so callers do not need the subclass.
         */
        fun newInstance(): TwsBottomSheetDialogFragment {
            return ImpactOptionChainDisclaimerBottomSheet()
        }
    }
}
