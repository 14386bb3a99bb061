/*
 * Holds the sort sheet's state in LiveData, seeded from the persisted last sort method, and
 * persists each new choice before publishing it.
 */
package trades

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

class TradesSortViewModel: ViewModel() {

    var state = MutableLiveData<TradesSortViewState>(
            TradesSortViewState(
                    selectedSortMethod = TradeSortMethod.getLastSortMethod(),
                    closeSortBottomSheetEvent = null))

    fun addStateObserver(lifecycleOwner: LifecycleOwner, observer: Observer<TradesSortViewState>) {
        state.observe(lifecycleOwner, observer)
    }

    val currentState: TradesSortViewState?
        get() = state.value

    fun setSortMethod(sortMethod: TradeSortMethod) {
        TradeSortMethod.saveLastSortMethod(sortMethod.id)
        // The close event makes observers dismiss the sheet; a null state stays null.
        state.value = state.value?.copy(
                selectedSortMethod = sortMethod,
                closeSortBottomSheetEvent = CloseSortBottomSheetEvent())
    }

    /**
     * Clears the event in place without notifying observers, so later deliveries of this state no
     * longer carry it.
     */
    fun closeSortBottomSheetEventReceived() {
        state.value?.let {
            it.closeSortBottomSheetEvent = null
        }
    }

    /**
     * Re-reads storage, and copy keeps the current event.
     */
    fun updateSelectedSortMethod() {
        state.value = state.value?.copy(
                selectedSortMethod = TradeSortMethod.getLastSortMethod())
    }

}
