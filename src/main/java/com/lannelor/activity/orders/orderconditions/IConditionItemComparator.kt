/*
 * DiffUtil callback that matches condition items by id and compares their contents by equality. A
 * cell change that touches only market data is tagged with the MARKET_DATA payload.
 */
package com.lannelor.activity.orders.orderconditions

import androidx.recyclerview.widget.DiffUtil

object IConditionItemComparator : DiffUtil.ItemCallback<IConditionItem>() {
        override fun areItemsTheSame(oldItem: IConditionItem, newItem: IConditionItem): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: IConditionItem, newItem: IConditionItem): Boolean {
           return oldItem == newItem
        }

        override fun getChangePayload(oldItem: IConditionItem, newItem: IConditionItem): Any? {
            // Both items must be cell items before the casts; any other difference falls back to
            // the default payload, which asks for a full rebind.
            if(oldItem.isCellItem() && newItem.isCellItem() && ConditionCellItem.equalsExceptForMarketData(oldItem as ConditionCellItem, newItem as ConditionCellItem))
                return ConditionCellChangePayloadType.MARKET_DATA
            else
            return super.getChangePayload(oldItem, newItem)
        }
    }
