/*
 * Supplies the manage-items model for portfolio ribbon metrics, giving labels and allowed and
 * hideable flags keyed by metric id. Both maps are built from PortfolioRibbonData on first call
 * and cached in the lateinit fields, with static entries left out. Reset writes the ribbon
 * defaults to user storage.
 */
package com.lannelor.ui.manageitems

import com.lannelor.activity.account.PortfolioRibbonData
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.IUserPersistentStorage
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.ui.manageitems.BaseManageItemsModel
import com.lannelor.shared.ui.manageitems.ManageItemsDefaults

class PortfolioRibbonManageItemsModel(storageKey: String) : BaseManageItemsModel(storageKey) {
    override fun pageTitle(): String = L.getString(R.string.RIBBON_MANAGE_METRICS)
    override fun availableHeaderLabel() : String = L.getString(R.string.HIDDEN)
    /**
     * At least one metric must stay visible.
     */
    override fun minVisibleItems(): Int = 1

    lateinit var savedIdToLabelMap: Map<String, String>
    lateinit var savedIdToAllowedMap: Map<String, Boolean>

    override fun idToLabelMap(): Map<String, String> {
        if (!::savedIdToLabelMap.isInitialized) {
            // Labels come only from the allowed values, and a missing long label becomes an empty
            // string; with associate, a repeated id keeps its last entry.
            savedIdToLabelMap = PortfolioRibbonData.getAllowedValues().filter { !it.isStatic }.associate {
                it.id to (it.longLabel ?: "")
            }
        }
        return savedIdToLabelMap
    }

    override fun idToAllowedMap(): Map<String, Boolean> {
        if (!::savedIdToAllowedMap.isInitialized) {
            // This map covers all values, not just allowed ones, so it can hold ids that have no
            // label.
            savedIdToAllowedMap = PortfolioRibbonData.values().filter { !it.isStatic }.associate { it.id to it.allowed() }
        }
        return savedIdToAllowedMap
    }

    override fun idToHideableMap(): Map<String, Boolean> {
        //mapping is the same as allowed
        return idToAllowedMap()
    }

    override fun resetStorageToDefaults() {
        val storage: IUserPersistentStorage? = UserPersistentStorage.instance()
        // If there is no storage instance, reset does nothing.
        if (storage != null) {
            ManageItemsDefaults.setDefaultOrderingAndVisibilityForRibbon(storage)
        }
    }
}
