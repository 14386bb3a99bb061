/*
 * Builds the dialog's UI state as a StateFlow from the params found in the saved state, and turns
 * checkbox and button actions into new state copies. The fragment collects getFlow, calls the
 * action methods, and clears each dismiss event through dismissSuppressibleDialogEventReceived
 * once it has handled it. Suppression is persisted, keyed by the params id, only when OK is
 * pressed with the checkbox ticked.
 */
package utils.suppressible

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.lannelor.shared.interfaces.SharedFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class SuppressibleDialogFragmentViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val dialogId: String
    private val viewState: MutableStateFlow<SuppressibleDialogFragmentViewState>

    init {
        // The params must be stored under exactly this key; if they are absent, construction fails
        // with an exception.
        val params = savedStateHandle.get<SuppressibleDialogFragmentParams>("SUPPRESSIBLE_DIALOG_FRAGMENT_PARAMS")
        if (params == null) {
            throw RuntimeException("SuppressibleDialogFragmentParams must be provided!")
        } else {
            dialogId = params.id
            viewState =
                    MutableStateFlow(
                            SuppressibleDialogFragmentViewState(
                                    isNeverShowAgainChecked = false,
                                    title = params.dialogTitle,
                                    desc = params.desc,
                                    okText = params.okText,
                                    cancelText = params.cancelText,
                                    neverShowAgainText = params.neverShowAgainText,
                                    dismissSuppressibleDialogEvent = null
                            )
                    )
        }
    }

    /**
     * Returning the read-only Flow type means state changes can only come from this class.
     */
    fun getFlow(): Flow<SuppressibleDialogFragmentViewState> = viewState

    fun neverShowAgainCheckChanged(isChecked: Boolean) {
        // State is always replaced with a copy, because StateFlow emits only when the new value
        // differs from the current one.
        viewState.value = viewState.value.copy(isNeverShowAgainChecked = isChecked)
    }

    fun onCancelClicked() {
        // Cancel resets the checkbox and attaches a dismiss event, but nothing is persisted.
        viewState.value = viewState.value.copy(isNeverShowAgainChecked = false, dismissSuppressibleDialogEvent = DismissSuppressibleDialogEvent(0))
    }

    fun onOkClicked() {
        // The checkbox is read before the reset below, so its ticked value decides whether the
        // suppression is stored.
        if (viewState.value.isNeverShowAgainChecked) {
            SharedFactory.getPersistentStorage().suppressDialog(dialogId)
        }
        viewState.value = viewState.value.copy(isNeverShowAgainChecked = false, dismissSuppressibleDialogEvent = DismissSuppressibleDialogEvent(1))
    }

    fun dismissSuppressibleDialogEventReceived() {
        // The current state object is mutated in place rather than replaced with a copy, so
        // collectors receive no new emission here.
        viewState.value.dismissSuppressibleDialogEvent = null
    }
}
