/*
 * Describes an item of the order conditions list by its id, its ConditionItemType and whether it
 * is a cell item, which is false unless an implementation overrides it.
 */
package com.lannelor.activity.orders.orderconditions

interface IConditionItem {

    val id: String

    fun isCellItem(): Boolean = false

    fun type(): ConditionItemType

    /**
     * Each type carries its own int id, 0 to 13 in declaration order.
     */
    enum class ConditionItemType(val id: Int) {
        HEADER(0),
        GFIS_AD(1),
        MODIFICATION_DISCLAIMER(2),
        ALLOW_EXT_HOURS(3),
        INFO_BANNER(4),
        AVAILABLE_CONDITION_ITEM(5),
        AND_OR(6),
        CONDITION_CELL_PRICE(7),
        CONDITION_CELL_TOOL_WITH_LABEL(8),
        CONDITION_CELL_INSTRUMENT_TRADED(9),
        CONDITION_CELL_USER_METRICS(10),
        CONDITION_CELL_DATE_TIME(11),
        GROUP_VERTICAL_EDGE(12),
        PLACEHOLDER(13)
    }
}
