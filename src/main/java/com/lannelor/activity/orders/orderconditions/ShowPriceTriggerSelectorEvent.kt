/*
 * Event data for choosing a cell's price trigger method; selection may be null.
 */
package com.lannelor.activity.orders.orderconditions

class ShowPriceTriggerSelectorEvent(
    val cellRefId: String,
    val selectedPriceTriggerMethodId: String?,
    val availablePriceTriggerMethodIds: List<String>
)
