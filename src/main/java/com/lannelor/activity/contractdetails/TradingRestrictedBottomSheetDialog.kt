/*
 * Supplies the layout for the trading-restriction bottom sheet and builds it with the
 * ineligibility reasons stored in its arguments.
 */
package com.lannelor.activity.contractdetails

import android.os.Bundle

import com.lannelor.shared.R

class TradingRestrictedBottomSheetDialog : BaseTradingRestrictedBottomSheetDialog() {
    override fun layoutResource(): Int {
        return R.layout.trading_restriction_bottom_sheet_dialog
    }

    companion object {
        @JvmStatic
        fun newInstance(tradeIneligibilityReasons: CharSequence): BaseTradingRestrictedBottomSheetDialog {
            val frag = TradingRestrictedBottomSheetDialog()
            val args = Bundle()
            // The reasons are placed in the fragment's arguments, so they survive when Android
            // recreates the fragment.
            args.putCharSequence("TRADING_INELIGIBILITY_REASONS", tradeIneligibilityReasons)
            frag.arguments = args
            return frag
        }
    }
}
