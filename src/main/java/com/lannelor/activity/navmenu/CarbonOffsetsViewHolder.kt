/*
 * Binds the carbon-offsets entry of the navigation menu on top of the basic item layout: with no
 * activity it shows only a fixed caption, otherwise the offset tonnage and a line naming the
 * current year.
 */
package com.lannelor.activity.navmenu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.Calendar

import com.lannelor.handydsa.R
import com.lannelor.impact.navigation.NavMenuCarbonOffsetsItem
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.SelectableAdapter

import utils.NumberUtils

class CarbonOffsetsViewHolder(
        inflater: LayoutInflater, parent: ViewGroup,
        adapter: SelectableAdapter<*, *>
) :
        NavMenuItemsAdapter.BasicViewHolder(inflater, parent, adapter, R.layout.nav_menu_item_basic_impact) {

    override fun onBindViewHolder(item: NavMenuItem?) {
        super.onBindViewHolder(item)
        // The cast throws if any other item type is bound to this holder.
        val carbonOffsetsItem = item as NavMenuCarbonOffsetsItem
        if (carbonOffsetsItem.noActivity()) {
            captionTV.setText(R.string.CARBON_OFFSETS)
            // Clearing the text as well as hiding the view leaves no stale value from an earlier
            // bind when the holder is reused.
            detailsTV.text = null
            detailsTV.visibility = View.GONE
        } else {
            // The tons are formatted with the default decimal format before being placed into the
            // localized string.
            captionTV.text =
                    L.getString(R.string.X_TONS, NumberUtils.getDefaultDecimalFormat().format(
                            carbonOffsetsItem.activitySummary?.amountTons))
            // The year comes from the device calendar at bind time, not from the item.
            detailsTV.text = L.getString(R.string.OFFSET_IN_YEAR,
                    Calendar.getInstance().get(Calendar.YEAR).toString())
            detailsTV.visibility = View.VISIBLE
        }
    }

}
