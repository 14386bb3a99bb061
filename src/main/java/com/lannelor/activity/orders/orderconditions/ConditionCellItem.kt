/*
 * Holds the state shown by one condition cell: ids, mode and error flags, the typed input, the
 * chosen condition parameters and the market data parameters, plus a helper that spots
 * market-data-only updates.
 */
package com.lannelor.activity.orders.orderconditions

data class ConditionCellItem(
    override val id: String,
    val conditionItemRefId: String,
    val groupId: String,
    val isModifyMode: Boolean,
    var isError: Boolean,
    val conditionType: OrderConditionType,

    var inputCellValueString: String?,

    var uiOrderConditionParam: UIOrderConditionParam,

    var marketDataParam: OrderConditionMarketDataParam,
) : IConditionItem {

    override fun type(): IConditionItem.ConditionItemType {
        // The view type is derived from conditionType, unlike headers, whose type is fixed.
        return conditionType.itemViewType()
    }

    override fun isCellItem(): Boolean {
        return true
    }

    companion object {
        /**
         * True only when every field except marketDataParam matches and marketDataParam differs,
         * so identical items give false; items that differ only in their available trigger ids
         * give true.
         */
        fun equalsExceptForMarketData(oldItem: ConditionCellItem, newItem: ConditionCellItem): Boolean {
            return oldItem.let {
                    it.id == newItem.id &&
                    it.conditionItemRefId == newItem.conditionItemRefId &&
                    it.groupId == newItem.groupId &&
                    it.isModifyMode == newItem.isModifyMode &&
                    it.isError == newItem.isError &&
                    it.conditionType == newItem.conditionType &&
                    it.inputCellValueString == newItem.inputCellValueString &&
                    it.uiOrderConditionParam == newItem.uiOrderConditionParam &&
                    it.marketDataParam != newItem.marketDataParam
            }
        }
    }
}
