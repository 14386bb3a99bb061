/*
 * Condition list item of type INFO_BANNER that holds an id and a text string.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.activity.orders.orderconditions.IConditionItem.ConditionItemType

data class InfoBannerItem(override val id: String, val text: String) : IConditionItem {
    override fun type(): ConditionItemType {
       return ConditionItemType.INFO_BANNER
    }
}
