/*
 * A condition-list row with a fixed id, a mutable isChecked and a fixed isAllowed, which reports
 * ALLOW_EXT_HOURS as its type.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.activity.orders.orderconditions.IConditionItem.ConditionItemType

class AllowExtHoursItem(
    override val id: String,
    var isChecked: Boolean, val isAllowed: Boolean,
) : IConditionItem {
    override fun type(): ConditionItemType {
        return ConditionItemType.ALLOW_EXT_HOURS
    }

    /**
     * Equal only when id, isChecked and isAllowed all match. Because isChecked is mutable,
     * changing it also changes equality and the hash of an item already placed in a hashed
     * collection.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AllowExtHoursItem) return false

        if (id != other.id) return false
        if (isChecked != other.isChecked) return false
        if (isAllowed != other.isAllowed) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Each boolean folds in as 1 or 0. For example, an id hash h with checked true and allowed
        // false gives 31*(31*h+1)+0.
        result = 31 * result + (if (isChecked) 1 else 0)
        result = 31 * result + (if (isAllowed) 1 else 0)
        return result
    }

    override fun toString(): String =
        "AllowExtHoursItem(id=$id, isChecked=$isChecked, isAllowed=$isAllowed)"
}
