/*
 * Recycler adapter that shows market-hours choices with the shared selectable ViewHolder, binding
 * each item after the base class has done its own binding.
 */
package com.lannelor.shared.activity.orders.oe2

import android.view.ViewGroup

class Oe2MarketHoursSelectableAdapter : Oe2ControlSelectableAdapter<Oe2ControlSelectableAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent, this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Each item must be an Oe2MarketHoursType; any other type in the data fails the cast.
        getData(position).let { model ->
            holder.bind(model as Oe2MarketHoursType)
            holder.setContentDescription()
        }
    }
}
