/*
 * Disclaimer bottom sheet for the option chain that gives the base class its dialog id and layout.
 * newInstance creates a fresh sheet, and TAG holds the class's simple name.
 */
package com.lannelor.activity.contractdetails4

import com.lannelor.activity.combo.BaseOptionChainDisclaimerBottomSheet
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class OptionChainDisclaimerBottomSheet : BaseOptionChainDisclaimerBottomSheet() {
    companion object {
        @JvmStatic
        val TAG: String = OptionChainDisclaimerBottomSheet::class.java.simpleName

        @JvmStatic
        fun newInstance(): TwsBottomSheetDialogFragment = OptionChainDisclaimerBottomSheet()
    }

    override fun dialogId(): Int {
        return 195
    }

    override fun layoutId(): Int {
        return R.layout.option_chain_disclaimer_bottom_sheet
    }
}
