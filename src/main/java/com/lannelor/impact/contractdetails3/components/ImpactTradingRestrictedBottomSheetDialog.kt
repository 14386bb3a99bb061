/*
 * Bottom sheet dialog that explains why trading is restricted, using its own layout plus a button
 * that dismisses it. newInstance stores the reasons text as the only argument, under the
 * TRADING_INELIGIBILITY_REASONS key.
 */
package com.lannelor.impact.contractdetails3.components

import android.os.Bundle
import android.view.View

import com.lannelor.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog
import com.lannelor.handydsa.R

class ImpactTradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog()
{
    override fun layoutResource() = R.layout.impact_trading_restriction_bottom_sheet_dialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The view is looked up without a null check, so the layout must contain an element with
        // the dismiss id.
        view.findViewById<View>(R.id.dismiss).setOnClickListener {
            dismiss()
        }
    }

    companion object
    {
        @JvmStatic
        fun newInstance(tradeIneligibilityReasons: CharSequence) : BaseTradingRestrictedBottomSheetDialog
        {
            val fragment = ImpactTradingRestrictedBottomSheetDialog()

            val b = Bundle()
            b.putCharSequence("TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons)

            fragment.arguments = b
            return fragment
        }
    }
}
