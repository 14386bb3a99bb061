/*
 * Shows performance details for one contract id string as a bottom sheet dialog. The sheet hosts a
 * PerformanceDetailsWebAppFragment as a child inside its fragment_holder container. show() stores
 * the id in the arguments under the web app fragment's CONID key and shows the sheet under TAG.
 * onViewCreated then reads the id back and adds the child, passing HEIGHT_RATIO so that the child
 * sizes itself for the sheet.
 */
package com.lannelor.activity.performancedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class PerformanceDetailsBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.single_fragment, viewGroup, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The child is added only on first creation. On restore, the child fragment manager brings
        // back the existing child, so adding it again would stack a second web app fragment.
        if (savedInstanceState == null) {
            // If the arguments or the id are missing, the sheet stays empty instead of failing.
            val arguments = arguments ?: return
            val conidExStr = arguments.getString(PerformanceDetailsWebAppFragment.CONID) ?: return
            childFragmentManager.beginTransaction()
                    .add(R.id.fragment_holder, PerformanceDetailsWebAppFragment.create(conidExStr, HEIGHT_RATIO),
                            "PERFORMANCE_DETAILS_BOTTOM_SHEET_DIALOG_WEB_APP_FRAGMENT_TAG")
                    .commit()
        }
    }

    companion object {
        const val TAG = "PERFORMANCE_DETAILS_BOTTOM_SHEET"

        /**
         * This is the share of screen height given to the child's web view. For example, on a 2000
         * px screen, 0.80 gives a 1600 px height.
         */
        const val HEIGHT_RATIO = 0.80f

        @JvmStatic
        fun show(conidExStr: String, fragmentManager: FragmentManager) {
            val bundle = Bundle().apply {
                putString(PerformanceDetailsWebAppFragment.CONID, conidExStr)
            }
            val performanceDetailsBottomSheetDialogFragment = PerformanceDetailsBottomSheetDialogFragment().apply {
                arguments = bundle
            }
                performanceDetailsBottomSheetDialogFragment.show(fragmentManager, PerformanceDetailsBottomSheetDialogFragment.TAG)
                    }
    }
}
