/*
 * Event data carrying the condition cell item for the discard dialog.
 */
package com.lannelor.activity.orders.orderconditions

class ShowDiscardConditionDialogEvent(
    val item: ConditionCellItem
)
