/*
 * Bottom sheet that offers to request options trading permission. It inflates its layout, and the
 * request button opens the enable-trading page with the options security type, closes the sheet
 * and reports a telemetry event. The companion supplies a tag constant and a no-argument factory.
 */
package com.lannelor.impact.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lannelor.activity.contractdetails.TradingPermissionsTradingUtils
import com.lannelor.handydsa.R
import com.lannelor.shared.control.AExtReportTelemetryManager
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import contract.SecType

class OptionsTradingPermissionAdBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "OptionsTradingPermissionAdBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance() : OptionsTradingPermissionAdBottomSheetDialogFragment = OptionsTradingPermissionAdBottomSheetDialogFragment()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.impact_options_trading_permission_bottom_dialog_fragment,container,false).also {
            it.findViewById<Button>(R.id.request_permission).setOnClickListener {
                // The map tells the trading page which security type is being requested, here the
                // options key of SecType.
                TradingPermissionsTradingUtils.openEnableTradingPage(activity, mutableMapOf(
                    "sectype" to SecType.OPT.key()
                ))
                // The page is opened before the sheet is dismissed, while the activity reference
                // is still read from this fragment; telemetry is reported last.
                dismiss()
                AExtReportTelemetryManager.INSTANCE.reportTradingPermissionOptionsTapped()
            }
        }
    }
}
