/*
 * Maps a storage key to its manage-items model: each of the two known keys gets its own model
 * class, and any other key throws IllegalArgumentException.
 */
package com.lannelor.ui.manageitems

import com.lannelor.shared.ui.manageitems.BaseManageItemsModel

object ManageItemsFactory {
    fun createManageItemsModel(storageKey: String): BaseManageItemsModel =
        when(storageKey) {
            "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY" ->
                PortfolioRibbonManageItemsModel(storageKey)
            "ORDERS_TRADES_PAGES" ->
                TransactionsManageItemsModel(storageKey)
            else ->
                throw IllegalArgumentException("Storage key not mapped to model class")
        }
}
