/*
 * Tells RecyclerView's diffing how ribbon entries correspond between list updates. Items must
 * share a type; regular entries then match on data id and placeholder flag, and any two
 * funds-on-hold or metrics entries count as the same item. Contents use data-class equality across
 * all fields.
 */
package com.lannelor.activity.account

import androidx.recyclerview.widget.DiffUtil

object RibbonElementComparator : DiffUtil.ItemCallback<IRibbonElement>() {
    override fun areItemsTheSame(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        if(oldItem.type() != newItem.type()) {
            return false
        }
        if(oldItem is RibbonElement && newItem is RibbonElement) {
            // Same id but a differing placeholder flag counts as different items, so it diffs as
            // remove plus insert.
            return oldItem.portfolioRibbonData.id == newItem.portfolioRibbonData.id && oldItem.isPlaceHolder == newItem.isPlaceHolder
        }
        else if(oldItem is RibbonFundsOnHoldElement && newItem is RibbonFundsOnHoldElement
                || oldItem is RibbonNlvAndPnlMetricsElement && newItem is RibbonNlvAndPnlMetricsElement) {
            return true
        }
        return false
    }

    override fun areContentsTheSame(oldItem: IRibbonElement, newItem: IRibbonElement): Boolean {
        if(oldItem is RibbonElement && newItem is RibbonElement) {
            return oldItem == newItem
        } else if(oldItem is RibbonFundsOnHoldElement && newItem is RibbonFundsOnHoldElement) {
            return oldItem == newItem
        } else if(oldItem is RibbonNlvAndPnlMetricsElement && newItem is RibbonNlvAndPnlMetricsElement) {
            return oldItem == newItem
        }
        return false
    }
}
