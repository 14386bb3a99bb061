/*
 * Describes the condition list header, carrying its cancellation and modify-mode flags; its view
 * type is always HEADER.
 */
package com.lannelor.activity.orders.orderconditions

data class ConditionHeaderItem(
    override val id: String,
    val isCancelOrder: Boolean,
    val allowConditionalCancellation: Boolean,
    val isModifyMode: Boolean,
) : IConditionItem {

    override fun type(): IConditionItem.ConditionItemType {
        return IConditionItem.ConditionItemType.HEADER
    }

}
