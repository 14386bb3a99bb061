package com.lannelor.activity.orders.orderconditions

data class InfoBannerItem(override val id: String, val text: String) : IConditionItem {
    override fun type(): ConditionItemType {
       return ConditionItemType.INFO_BANNER
    }
}
