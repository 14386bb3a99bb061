/*
 * Maintenance bottom sheet that supplies the maintenance drawable and the theme's rules_gray
 * divider colour; newInstance returns it typed as the base TwsBottomSheetDialogFragment.
 */
package com.lannelor.shared.activity.login

import android.content.Context
import com.lannelor.shared.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil

class MaintenanceBottomSheetFragment: BaseMaintenanceBottomSheetFragment() {

    override fun maintenanceIconResourceId(): Int = R.drawable.ic_atws_maintenance

    override fun dividerBackgroundColor(context: Context): Int =
        BaseUIUtil.getColorFromTheme(context, R.attr.rules_gray)

    companion object {
        @JvmStatic
        fun newInstance(): TwsBottomSheetDialogFragment = MaintenanceBottomSheetFragment()
    }
}
