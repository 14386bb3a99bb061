/*
 * Holds the state of an order conditions screen in one value: the contract string, the items to
 * show, flags for mode, animation and readiness, and nullable event fields that the code can set
 * or clear in place.
 */
package com.lannelor.activity.orders.orderconditions

/**
 * The var properties are constructor properties, so the generated equals, hashCode and copy
 * include them, and changing one in place changes equality. itemsToDisplay is List<Any>, so it can
 * hold items of mixed types.
 */
data class OrderConditionsViewState(
    val contractConidEx: String,
    val hasConditions: Boolean,
    var itemsToDisplay: List<Any>,
    val useListAnimations: Boolean,
    val isModifyMode: Boolean,
    val startedWithEmptyList: Boolean,
    val isScreenReadyToDisplay: Boolean,

    var attemptToAddConditionOverMaxLimitEvent: AttemptToAddConditionOverMaxLimitEvent?,
    var showPriceTriggerSelectorEvent: ShowPriceTriggerSelectorEvent?,
    var showDatePickerEvent: ShowDatePickerEvent?,
    var showTimePickerEvent: ShowTimePickerEvent?,
    var showContractSearchEvent: ShowContractSearchEvent?,
    var showDiscardConditionDialogEvent: ShowDiscardConditionDialogEvent?,
    var closeSoftKeyboardEvent: CloseSoftKeyboardEvent?,
    var showNotAllCellsFilledErrorEvent: ShowNotAllCellsFilledErrorEvent?,
    var showStandaloneLteTimeConditionErrorEvent: ShowStandaloneLteTimeConditionErrorEvent?,
    var showSelectedDateTimeOccurInThePastErrorEvent: ShowSelectedDateTimeOccurInThePastErrorEvent?
)
