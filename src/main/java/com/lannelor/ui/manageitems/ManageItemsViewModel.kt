package com.lannelor.ui.manageitems

import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.lannelor.shared.ui.manageitems.BaseManageItemsModel
import utils.TwsLocalBroadcastObserver

/**
 * A view model holding the manage-items model for the
 * storage key taken from the saved state.
 */
class ManageItemsViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    /**
     * The key comes from the fragment arguments via SavedStateViewModelFactory; without it
     * construction fails.
     */
    val storageKey: String = savedStateHandle.get(ManageItemsFragment.STORAGE_KEY_ARGUMENT) ?:
        throw IllegalArgumentException("Storage key must be provided.")

    val model: BaseManageItemsModel = ManageItemsFactory.createManageItemsModel(storageKey)

    /**
     * Saving happens only when the view model is cleared, when its owner is finished rather than
     * on a configuration change, so edits persist on leaving the screen.
     */
    override fun onCleared() {
        super.onCleared()
        //save whatever is in the list as the state to UserPersistentStorage
        model.saveCurrentStateToStorage()
        //notify listeners through a broadcast that the items were saved
        TwsLocalBroadcastObserver.sendBroadcastForAction(
            "com.lannelor.MANAGE_ITEMS_SAVED",
            bundleOf("com.lannelor.MANAGE_ITEMS_SAVED_STORAGE_KEY" to storageKey))
    }
}
