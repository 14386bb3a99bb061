/*
 * A condition-list item of type PLACEHOLDER that holds its own id plus the id of a condition item
 * ref; equality and hashing use both strings, so two placeholders match only when both ids are
 * equal.
 */
package com.lannelor.activity.orders.orderconditions

class PlaceholderItem(
    override val id: String,
    val conditionItemRefId: String
) : IConditionItem {
    override fun type(): IConditionItem.ConditionItemType {
        return IConditionItem.ConditionItemType.PLACEHOLDER
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlaceholderItem) return false

        if (id != other.id) return false
        if (conditionItemRefId != other.conditionItemRefId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Standard 31-multiplier combination of the two id hashes.
        result = 31 * result + conditionItemRefId.hashCode()
        return result
    }

    override fun toString(): String {
        return "PlaceholderItem(id=$id, conditionItemRefId=$conditionItemRefId)"
    }


}
