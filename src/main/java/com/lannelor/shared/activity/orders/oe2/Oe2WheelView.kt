/*
 * Drop-down wheel that only swaps the drawable shown behind the selected item for the order-entry
 * selected-item shape.
 */
package com.lannelor.shared.activity.orders.oe2

import android.view.View
import android.view.ViewGroup

import com.lannelor.shared.R
import com.lannelor.shared.ui.component.WheelViewForDropDown

class Oe2WheelView(container: ViewGroup,
                   wheelItemClickListener: View.OnClickListener,
                   selectedItem: String) : WheelViewForDropDown(container, wheelItemClickListener, selectedItem) {

    override fun selectedItemDrawableRes(): Int {
        return R.drawable.impact_wheel_selected_item_shape
    }
}
