/*
 * A row for one selectable condition type, with isFirst and isLast position flags and an optional
 * group and conIdEx, reported as AVAILABLE_CONDITION_ITEM. Equality and hashing are written out by
 * hand over all six properties.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.activity.orders.orderconditions.IConditionItem.ConditionItemType

class AvailableConditionItem(
    override val id: String,
    val groupId: String?,
    val orderConditionType: OrderConditionType,
    val isFirst: Boolean,
    val isLast: Boolean,
    val conIdEx: String?
) : IConditionItem {
    override fun type(): ConditionItemType {
        return ConditionItemType.AVAILABLE_CONDITION_ITEM
    }

    /**
     * Compares all six properties; a null groupId or conIdEx equals only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AvailableConditionItem) return false

        if (id != other.id) return false
        if (groupId != other.groupId) return false
        if (orderConditionType != other.orderConditionType) return false
        if (isFirst != other.isFirst) return false
        if (isLast != other.isLast) return false
        if (conIdEx != other.conIdEx) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // A null groupId or conIdEx adds 0, so two items that equals treats as equal, with both
        // values null, still get the same hash.
        result = 31 * result + (groupId?.hashCode() ?: 0)
        result = 31 * result + orderConditionType.hashCode()
        result = 31 * result + (if (isFirst) 1 else 0)
        result = 31 * result + (if (isLast) 1 else 0)
        result = 31 * result + (conIdEx?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "AvailableConditionItem(" +
            "id=$id, " +
            "groupId=$groupId, " +
            "orderConditionType=$orderConditionType, " +
            "isFirst=$isFirst, " +
            "isLast=$isLast, " +
            "conIdEx=$conIdEx" +
            ")"
}
