/*
 * Basic menu item of type CARBON_OFFSETS that also holds the latest carbon-offsets activity
 * summary, replaced whole by each update call.
 */
package com.lannelor.impact.navigation

import com.lannelor.activity.navmenu.NavMenuItem
import com.lannelor.shared.carbonoffsets.CarbonOffsetsDataManager

class NavMenuCarbonOffsetsItem(
    menuItemBasicHolder: MenuItemBasicHolder,
) : NavMenuBasicItem(menuItemBasicHolder, NavMenuItem.Type.CARBON_OFFSETS) {

    var activitySummary: CarbonOffsetsDataManager.ActivitySummary? = null
        private set

    /**
     * The let also runs on a null summary. So a missing summary, a null amountTons and a NaN
     * amountTons all count as no activity.
     */
    fun noActivity(): Boolean = activitySummary?.amountTons.let { it == null || it.isNaN() }

    fun update(activitySummary: CarbonOffsetsDataManager.ActivitySummary?) {
        this.activitySummary = activitySummary
    }
}
