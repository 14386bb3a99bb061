/*
 * Keeps condition cells filled with the price trigger methods their record offers. Cells arriving
 * through onCellAdded are indexed by their condition conIdEx. Both additions and market data
 * changes go through the same prefill step. That step reads the record through Control, writes a
 * copied item back into the shared ref and then notifies the listener. Removal drops the indexed
 * ref by item id, and the subscription hooks do nothing.
 */
package com.lannelor.activity.orders.orderconditions

import control.Control
import utils.addToEntries
import utils.removeFromEntries

class AvailablePriceTriggerMethodMarketDataManager(
    private val listener: IMarketDataManagerListener,
) : IConditionCellMarketDataManager,
    RecordConditionCellMarketDataManger.IRecordConditionCellMarketDataMangerListener {

    /**
     * Maps a condition conIdEx to each cell ref added under it; several cells can share one
     * conIdEx, so the values are sets.
     */
    private val conIdExToCellRefs = mutableMapOf<String, MutableSet<ConditionItemRef>>()

    override fun onCellAdded(conditionCellRef: ConditionItemRef) {
        // Track the cell by its condition conIdEx and fill in its price trigger methods
        val cellItem = conditionCellRef.value as? ConditionCellItem ?: return
        val conditionCondIdEx = cellItem.uiOrderConditionParam.conditionCondIdEx ?: return
        conIdExToCellRefs.addToEntries(conditionCondIdEx, conditionCellRef)

        tryPrefillAvailablePriceTriggerMethodsForCellItem(conditionCellRef)
    }

    private fun tryPrefillAvailablePriceTriggerMethodsForCellItem(cellRef: ConditionItemRef) {
        // Casts without a check, so callers must pass refs holding a ConditionCellItem;
        // onCellAdded guarantees this, while onMarketDataChangedForCellRef relies on its caller.
        val cellItem = cellRef.value as ConditionCellItem

        // A null list leaves the cell unchanged and skips the listener call.
        @Suppress("UNCHECKED_CAST")
        val priceTriggerMethods = Control.instance().getRecord(cellItem.uiOrderConditionParam.conditionCondIdEx).availablePriceTriggerMethodIds() as List<String>?
        if (priceTriggerMethods != null) {
            val newMarketDataParam = cellItem.marketDataParam.copy(
                availablePriceTriggerMethodIds = priceTriggerMethods
            )
            // A trigger method that is already chosen is kept, and only an unset one defaults to
            // the first id; for example, [A, B] with a null selection gives A, and an empty list
            // leaves it null.
            cellRef.value = cellItem.copy(
                uiOrderConditionParam = if (cellItem.uiOrderConditionParam.triggerMethodId == null)
                    cellItem.uiOrderConditionParam.copy(
                        triggerMethodId = priceTriggerMethods.firstOrNull()
                    )
                else
                    cellItem.uiOrderConditionParam,
                marketDataParam = newMarketDataParam
            )
            // Fires after every non-null read, even when the list equals what the cell already
            // held.
            listener.onMarketDataChanged()
        }
    }

    override fun onCellRemoved(item: ConditionCellItem) {
        // Cells without a conIdEx were never tracked, so there is nothing to remove; matches by
        // item id because the ref's value may have been replaced since it was added.
        val conditionCondIdEx = item.uiOrderConditionParam.conditionCondIdEx ?: return
        conIdExToCellRefs.removeFromEntries(conditionCondIdEx) { it.value.id == item.id }
    }

    override fun onMarketDataChangedForCellRef(cellRef: ConditionItemRef) {
        tryPrefillAvailablePriceTriggerMethodsForCellItem(cellRef)
    }

    override fun subscribeIfNeeded() {}

    override fun unsubscribe() {
    }

}
