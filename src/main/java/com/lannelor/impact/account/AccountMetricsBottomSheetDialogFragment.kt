/*
 * Shows the account-metrics explanations in a bottom sheet dialog. The guarded create-view step
 * inflates the sheet layout, then onViewCreated attaches a new AccountMetricsAdapter to the
 * sheet's RecyclerView.
 */
package com.lannelor.impact.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class AccountMetricsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.impact_account_metrics_bottom_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the adapter is set here. A new adapter is created each time the view is created, so
        // the rows follow the flag value at that moment.
        view.findViewById<RecyclerView>(R.id.account_metrics).apply {
            adapter = AccountMetricsAdapter()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): AccountMetricsBottomSheetDialogFragment {
            return AccountMetricsBottomSheetDialogFragment()
        }
    }
}
