/*
 * A condition list item holding only an id, always reporting the MODIFICATION_DISCLAIMER item
 * type.
 */
package com.lannelor.activity.orders.orderconditions

data class ModificationDisclaimerItem(
        override val id: String,
) : IConditionItem {

    override fun type(): IConditionItem.ConditionItemType {
        return IConditionItem.ConditionItemType.MODIFICATION_DISCLAIMER
    }
}
