/*
 * Supplies the Impact maintenance bottom sheet by filling the base fragment's two hooks: a
 * maintenance icon drawable and a divider color read from the current theme's impact_border
 * attribute. newInstance returns it typed as the shared bottom sheet base.
 */
package com.lannelor.impact.login

import android.content.Context

import com.lannelor.handydsa.R
import com.lannelor.shared.activity.login.BaseMaintenanceBottomSheetFragment
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil

class ImpactMaintenanceBottomSheetFragment : BaseMaintenanceBottomSheetFragment() {
    override fun maintenanceIconResourceId(): Int = R.drawable.ic_impact_maintenance

    override fun dividerBackgroundColor(context: Context) : Int = BaseUIUtil.getColorFromTheme(context, R.attr.impact_border)

    companion object {
        fun newInstance(): TwsBottomSheetDialogFragment {
            return ImpactMaintenanceBottomSheetFragment()
        }
    }
}
