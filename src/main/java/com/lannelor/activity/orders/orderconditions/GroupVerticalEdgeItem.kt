/*
 * Condition list item of type GROUP_VERTICAL_EDGE that carries an id and an isTop flag.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.activity.orders.orderconditions.IConditionItem.ConditionItemType

data class GroupVerticalEdgeItem(override val id: String, val isTop: Boolean) : IConditionItem {
    override fun type(): ConditionItemType {
        return  ConditionItemType.GROUP_VERTICAL_EDGE
    }
}
