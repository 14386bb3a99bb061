/*
 * Keeps the option-exercise filter choice in LiveData and turns user picks into saved preferences
 * plus one-shot events. When it is built, it first migrates any legacy stored filter index. It
 * then reads the saved filter ID to build the first state. filterSelected and selectExpiringInDays
 * write to UserPersistentStorage before publishing a copied state that carries new event objects.
 * The matching Received methods null those events in place. If storage is unavailable, both update
 * methods return and the state stays as it was.
 */
package com.lannelor.activity.exercise

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.lannelor.shared.persistent.UserPersistentStorage

import control.Control

internal class OptionExerciseFilterViewModel : ViewModel() {
    /**
     * Assigned in init. Updates replace the value with a copy so observers fire, but the Received
     * methods change the current value without notifying.
     */
    var m_state: MutableLiveData<OptionExerciseFilterViewState>

    fun addStateObserver(
        lifecycleOwner: LifecycleOwner,
        observer: Observer<OptionExerciseFilterViewState>
    ) {
        m_state.observe(lifecycleOwner, observer)
    }

    fun getCurrentState(): OptionExerciseFilterViewState? {
        return m_state.value
    }

    fun filterSelected(filter: OptionFilter) {

        // Any filter except EXP_IN_DAYS gets a fresh close event. EXP_IN_DAYS carries over the
        // current one, which is null once closeFilterBottomSheetEventReceived has run, so then no
        // close is signalled.
        val closeFilterBottomSheetEvent: CloseFilterBottomSheetEvent?

        if (filter != OptionFilter.EXP_IN_DAYS) {
            closeFilterBottomSheetEvent = CloseFilterBottomSheetEvent()
        } else {
            // Keep the existing close event instead of issuing a new one
            val state = m_state.value
            closeFilterBottomSheetEvent = state?.closeFilterBottomSheetEvent
        }

        // With no storage, the selection is neither saved nor published.
        val prefs = UserPersistentStorage.instance() ?: return
        prefs.selectedOptionFilterID(filter.id)

        // If the current value were null, this would assign null rather than a new state.
        m_state.value = m_state.value?.copy(
            selectedOptionFilter = filter,
            applyOptionFilterEvent = ApplyOptionFilterEvent(),
            closeFilterBottomSheetEvent = closeFilterBottomSheetEvent
        )
    }

    fun applyOptionFilterEventReceived() {
        // Mutates the state in place without setValue, so observers are not notified, and later
        // copies no longer carry this event.
        m_state.value?.applyOptionFilterEvent = null
    }

    fun closeFilterBottomSheetEventReceived() {
        m_state.value?.closeFilterBottomSheetEvent = null
    }

    /**
     * Saves the day count and signals both apply and close, leaving selectedOptionFilter
     * unchanged.
     */
    fun selectExpiringInDays(newDays: Int) {
        val prefs = UserPersistentStorage.instance() ?: return
        prefs.optionExerciseExpiringInDays(newDays)

        m_state.value = m_state.value?.copy(
            applyOptionFilterEvent = ApplyOptionFilterEvent(),
            closeFilterBottomSheetEvent = CloseFilterBottomSheetEvent()
        )
    }

    // Convert legacy states to new states. The legacy state is removed when read. A legacy state the user is not
    // allowed is skipped.
    fun setLegacyUpgradeStateSelectedFilter() {
        val prefs = UserPersistentStorage.instance() ?: return

        val selectedFilterIndex = prefs.getAndRemoveLegacyOptionExerciseSelectedFilterIndex()
        // A value of -1 means there is nothing to migrate.
        if (selectedFilterIndex == -1) {
            return
        }

        // Index 3 and any unlisted index leave the stored filter ID unchanged. Index 4 maps to
        // STRATEGY only while option roll is allowed.
        when (selectedFilterIndex) {
            0 -> prefs.selectedOptionFilterID(OptionFilter.LONG_AND_SHORT.id)
            1 -> prefs.selectedOptionFilterID(OptionFilter.UPCOMING_EXP_AND_DIV.id)
            2 -> prefs.selectedOptionFilterID(OptionFilter.EXP_IN_DAYS.id)
            4 -> if (Control.instance().allowedFeatures().allowOptionRoll()) {
                prefs.selectedOptionFilterID(OptionFilter.STRATEGY.id)
            }
        }
    }

    init {
        // Runs before selectedOptionFilterID is read, so a migrated value is used in the first
        // state.
        setLegacyUpgradeStateSelectedFilter()

        // The default is kept only when storage is missing. getOptionFilterById also falls back to
        // the default for unknown or disallowed IDs.
        var currentFilter = OptionFilter.getDefaultFilter()
        UserPersistentStorage.instance()?.let {
            currentFilter =
                OptionFilter.getOptionFilterById(it.selectedOptionFilterID())
        }

        m_state = MutableLiveData(
            OptionExerciseFilterViewState(
                selectedOptionFilter = currentFilter,
                applyOptionFilterEvent = null,
                closeFilterBottomSheetEvent = null
            )
        )
    }
}
