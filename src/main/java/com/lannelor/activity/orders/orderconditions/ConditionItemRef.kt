/*
 * Wraps a condition item in a mutable holder with a fixed id, so every holder of the ref sees a
 * replaced value.
 */
package com.lannelor.activity.orders.orderconditions

class ConditionItemRef(
    val id: String,
    var value: IConditionItem,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConditionItemRef) return false

        if (id != other.id) return false
        // Equality and hashCode both include the current value, so they change whenever value is
        // reassigned.
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "ConditionItemRef(id=$id, value=$value)"
    }
}
