/*
 * Supplies the manage-items model for the orders and trades pages. Each OrdersTradesPageType's
 * code name maps to its title and to whether it is enabled, and both are built once into cached
 * hash maps. No header items are given, and the hideable map is always empty. Reset writes the
 * default transaction ordering to user storage.
 */
package com.lannelor.ui.manageitems

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.orderstrades.OrdersTradesPageType
import com.lannelor.shared.persistent.IUserPersistentStorage
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.ui.manageitems.BaseManageItemsModel
import com.lannelor.shared.ui.manageitems.ManageItemsDefaults

class TransactionsManageItemsModel(storageKey: String) : BaseManageItemsModel(storageKey) {
    override fun pageTitle(): String = L.getString(R.string.MANAGE_TABS)
    override fun visibleHeaderItem() = null
    override fun availableHeaderItem() = null
    /**
     * The minimum is tied to the current number of visible items, so it follows that list's size.
     */
    override fun minVisibleItems(): Int = this.manageableList.visibleItems.size

    lateinit var savedIdToLabelMap: HashMap<String, String>
    lateinit var savedIdToAllowedMap: HashMap<String, Boolean>

    override fun idToLabelMap(): Map<String, String> {
        if (!::savedIdToLabelMap.isInitialized) {
            savedIdToLabelMap = HashMap()
            OrdersTradesPageType.values().forEach {
                // Code names are the keys, so a repeated code name keeps the last page's title.
                savedIdToLabelMap[it.codeName()] = it.title()
            }
        }
        return savedIdToLabelMap
    }

    override fun idToAllowedMap(): Map<String, Boolean> {
        if (!::savedIdToAllowedMap.isInitialized) {
            savedIdToAllowedMap = HashMap()
            OrdersTradesPageType.values().forEach {
                savedIdToAllowedMap[it.codeName()] = it.enabledWithFilter(false)
            }
        }
        return savedIdToAllowedMap
    }

    override fun idToHideableMap(): HashMap<String, Boolean> {
        // A new empty map is returned on each call, so no id is ever marked hideable.
        return HashMap()
    }

    override fun resetStorageToDefaults() {
        val storage: IUserPersistentStorage? = UserPersistentStorage.instance()
        // If there is no storage instance, reset does nothing.
        if (storage != null) {
            ManageItemsDefaults.setDefaultOrderingForTransactions(storage)
        }
    }
}
