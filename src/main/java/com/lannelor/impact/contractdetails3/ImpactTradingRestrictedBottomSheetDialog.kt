/*
 * Bottom sheet that lists the reasons trading is restricted, using the impact layout, with a
 * button that closes it. The newInstance factory is how callers build it: it puts the reasons text
 * into the arguments bundle before returning the dialog.
 */
package com.lannelor.impact.contractdetails3

import android.os.Bundle
import android.view.View
import com.lannelor.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog
import com.lannelor.handydsa.R

class ImpactTradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Buttons
        view.findViewById<View>(R.id.dismiss).setOnClickListener { dismiss() }
    }

    override fun layoutResource(): Int {
        return R.layout.impact_trading_restriction_bottom_sheet_dialog
    }

    companion object {
        @JvmStatic
        fun newInstance(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog {
            val instance = ImpactTradingRestrictedBottomSheetDialog()
            val args = Bundle()
            // The reasons are stored under this key in the arguments, so they survive the fragment
            // being re-created.
            args.putCharSequence("TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons)
            instance.arguments = args
            return instance
        }
    }
}
