/*
 * An immutable AND/OR row, linked by conditionItemRefId to another item and by groupId to its
 * group, with data-class equality over all six fields.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.activity.orders.orderconditions.IConditionItem.ConditionItemType

data class AndOrItem(
    override val id: String,
    val conditionItemRefId: String,
    val isAnd: Boolean,
    val isClicked: Boolean,
    val groupId: String,
    val isModifyMode: Boolean
) : IConditionItem {
    override fun type(): ConditionItemType {
        return ConditionItemType.AND_OR
    }
}
