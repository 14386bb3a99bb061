/*
 * Condition list item of type GFIS_AD, identified only by its id.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.activity.orders.orderconditions.IConditionItem.ConditionItemType

data class GFISItem(override val id: String) : IConditionItem {
    override fun type(): ConditionItemType {
       return  ConditionItemType.GFIS_AD
    }

}
