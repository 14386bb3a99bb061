/*
 * Tracks, per condition cell, whether its input is still waiting to be prefilled from market data.
 * A cell whose input is empty starts loading and gets a 1.5 second timeout; the first market data
 * update that prefills it, or else the timeout, ends loading and notifies the listener. Loading
 * state is read through getStateForCellRef, and both maps are keyed by the cell ref id.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.shared.app.BaseTwsPlatform
import java.util.Timer
import java.util.TimerTask

class MarketDataInitialValueCellManager(private val listener: IMarketDataManagerListener) : IConditionCellMarketDataManager, RecordConditionCellMarketDataManger.IRecordConditionCellMarketDataMangerListener {

    private companion object {
        const val INITIAL_PREFILL_TIME_OUT_DELAY = 1500L
    }

    private val cellRefIdToInitialValueStateMap: MutableMap<String, InitialValueState> = mutableMapOf()
    private val cellRefIdToTimerTaskMap: MutableMap<String, TimerTask> = mutableMapOf()
    /**
     * One Timer thread runs the timeouts of all cells; each task hops to the UI thread before
     * touching the maps.
     */
    private val prefillTimer = Timer()

    // ===============================================
    // region Interface methods
    // ===============================================
    override fun onCellAdded(conditionCellRef: ConditionItemRef) {
        val conditionCellItem: ConditionCellItem = conditionCellRef.value as? ConditionCellItem ?: return
        // A null result from isInputCellFilled counts as not filled, so the cell starts loading.
        val isLoading = conditionCellItem.conditionType.isInputCellFilled(conditionCellItem.uiOrderConditionParam) != true
        val initialValueState = InitialValueState(conditionCellRef, isLoading)
        cellRefIdToInitialValueStateMap[conditionCellRef.id] = initialValueState

        if (!isLoading) {
            return // Nothing to do - already has input value and should be displayed immediately.
        }

        // Prepare time_out for the input cell to prefill from marketData.
        val timerTask = object : TimerTask() {
            override fun run() {
                BaseTwsPlatform.invokeInUIThread {
                    // The map holds the latest task for this ref; a task that was replaced or
                    // removed finds a different entry or none and stops here.
                    if (cellRefIdToTimerTaskMap[conditionCellRef.id] !== this) {
                        return@invokeInUIThread
                    }
                    // On timeout the prefill is attempted once more, and loading ends whether or
                    // not it succeeds.
                    tryPrefillInputCellFromMarketData(conditionCellRef)
                    cellRefIdToInitialValueStateMap[conditionCellRef.id]?.isLoading = false
                    listener.onMarketDataChanged()
                }
            }
        }
        prefillTimer.schedule(timerTask, INITIAL_PREFILL_TIME_OUT_DELAY)
        cellRefIdToTimerTaskMap[conditionCellRef.id] = timerTask
    }

    override fun onCellRemoved(item: ConditionCellItem) {
        // The task is cancelled; if it has already fired, it finds the row gone and does nothing.
        cellRefIdToInitialValueStateMap.remove(item.conditionItemRefId)
        cellRefIdToTimerTaskMap.remove(item.conditionItemRefId)?.cancel()
    }

    override fun subscribeIfNeeded() {}

    override fun unsubscribe() {}
    // endregion

    // ===============================================
    // region Callbacks
    // ===============================================
    override fun onMarketDataChangedForCellRef(cellRef: ConditionItemRef) {
        // A cell with no state, such as one never added, still gets a prefill attempt below.
        val initialValueState = cellRefIdToInitialValueStateMap[cellRef.id]
        // Initial prefill already done.
        if (initialValueState != null && !initialValueState.isLoading) {
            return
        }

        // Only a successful prefill ends loading early; otherwise the cell keeps loading until the
        // timeout or a later update.
        if (tryPrefillInputCellFromMarketData(cellRef)) {
            cellRefIdToTimerTaskMap[cellRef.id]?.cancel()
            cellRefIdToInitialValueStateMap[cellRef.id]?.isLoading = false
            listener.onMarketDataChanged()
        }
    }
    // endregion

    fun getStateForCellRef(cellRefId: String): InitialValueState? {
        return cellRefIdToInitialValueStateMap[cellRefId]
    }

    /**
     * @return
     *  - `true` if tryPrefillInitialValueBasedOnCurrentMarketData returns `true`
     *  - otherwise `false`
     */
    private fun tryPrefillInputCellFromMarketData(conditionCellRef: ConditionItemRef): Boolean {
        val conditionCellItem = conditionCellRef.value as ConditionCellItem
        return conditionCellItem.conditionType.tryPrefillInitialValueBasedOnCurrentMarketData(conditionCellItem)
    }

    /**
     * isLoading is changed in place by the manager, so a reference returned by getStateForCellRef
     * sees later changes.
     */
    data class InitialValueState(val cellRef: ConditionItemRef, var isLoading: Boolean)

}
